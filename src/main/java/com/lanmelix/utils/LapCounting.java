/*
 * Runs a lap timer for a workout, in a dialog and on an automatic schedule. Starting runs the
 * saver once to record a lap: it beeps, raises MyApp.lap, appends and stores a "LAP" location,
 * announces the lap and restarts the lap chronometer. The saver then posts itself on
 * CounterHandler after the interval read from prefLapMin and prefLapSec, and stopCounter removes
 * that pending post. The buttons and MyApp.is_lap_counting track whether counting is on. DialogLap
 * uses the activity stored by the constructor, so a LapCounting must be created first.
 */
package com.lanmelix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Lap timing dialog whose view and buttons are static and built once at class load, so every
 * instance shares one view and one auto-lap schedule; the dialog is built on the activity WI each
 * time it opens.
 */
public class LapCounting {

    // Built from the interval values held before the constructor reloads the preferences
    final MyCount counter = new MyCount((wMin * 60 + wSec) * 1000, 1000);
    /**
     * The one Runnable that records a lap and reposts itself; removeCallbacks in stopCounter
     * matches this same instance.
     */
    private static Runnable saver;
    static Handler CounterHandler;
    static final SharedPreferences sharedPrefs;
    static MyApplication MyApp = MyApplication.getInstance();
    static ProgressDialog progressDialog;
    /**
     * wMin and wSec form the auto-lap interval in minutes and seconds, reread from preferences
     * before each repost; laps counts finished MyCount timers.
     */
    static int wMin, wSec, laps;
    static Context c;
    static Context ctx = MyApplication.appcontext;
    static final Handler handler;
    /**
     * The activity set by the most recent constructor call; DialogLap builds its dialog on it.
     */
    static Activity WI;
    static Boolean r = false;
    static ShowUrl SU = new ShowUrl();
    static String internalId;
    private final static SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
    static LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    static final View convertView = inflater.inflate(R.layout.lap_counting, null);
    static final Button btnstart = convertView.findViewById(R.id.start);
    static final Button btnlap = convertView.findViewById(R.id.lap);
    static final Button btnstop = convertView.findViewById(R.id.stop);
    static final TextView lapdisplay =  convertView.findViewById(R.id.lapdisplay);
    static final Chronometer chronolap = convertView.findViewById(R.id.chronolap);
    static AlertDialog.Builder b;
    static AlertDialog alert;
    /**
     * Beeps on the ring stream at volume 100, the top of ToneGenerator's 0 to 100 range.
     */
    static final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_RING, 100);




    static {
        CounterHandler = new Handler();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appcontext);
        handler = new Handler();
        laps = 0;

        saver = new Runnable() {
            public void run() {
                // The try/finally means the next lap is still scheduled if recording this one
                // throws.
                try {
                    toneG.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    MyApp.lap++;
                    MyApp.MyLocationLap.add(new MyApplication.MyLocation("LAP", MyApp.lastKnownLocation, MyApp.LastHR, MyApp.getSpeed(0), MyApp.LastDist));
                    // Writes the entry just appended, which is the last element of MyLocationLap.
                    MyApp.mydb.writePoint(MyApp.MyLocationLap.get(MyApp.MyLocationLap.size() - 1));
                    Utils.speak("Starting Lap " + String.valueOf(MyApp.lap) );
                    lapdisplay.setText("Lap " + String.valueOf(MyApp.lap));
                    // Stopping, rebasing to now and restarting makes the chronometer count the new
                    // lap from zero.
                    chronolap.stop();
                    chronolap.setBase(SystemClock.elapsedRealtime());
                    chronolap.start();
                    Toast.makeText(MyApp.appcontext, "Lap " + String.valueOf(MyApp.lap)  , Toast.LENGTH_LONG).show();
                }
                finally{
                    // Reschedule the next automatic lap if an interval is configured
                    wMin = Integer.valueOf(MyApp.sharedPrefs.getString("prefLapMin", "0"));
                    wSec = Integer.valueOf(MyApp.sharedPrefs.getString("prefLapSec", "0"));
                    // For example, 1 min and 30 s gives (60 + 30) * 1000 = 90000 ms. When both are
                    // 0, nothing is posted, so startCounter records a single lap.
                    if (wMin > 0 || wSec > 0) CounterHandler.postDelayed(saver,  (wMin * 60 + wSec) * 1000);

                }
            }



        };

    }

    /**
     * A countdown that adds one to laps when it finishes and does nothing on each tick.
     */
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            laps++;
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
    }




    public LapCounting(Context context, Activity wi) {
        // Replaces the static context and activity, so all instances use the ones from the latest
        // call.
        ctx = context;
        WI = wi;

        wMin = Integer.valueOf(MyApp.sharedPrefs.getString("prefLapMin", "0"));
        wSec = Integer.valueOf(MyApp.sharedPrefs.getString("prefLapSec", "0"));

    }


    public static void startCounter() {
        // Records a lap right away on the calling thread; the saver itself schedules any later
        // laps.
        saver.run();
    }

    public static void stopCounter() {
        // Cancels only the pending automatic lap; laps already recorded stay in MyApp.
        CounterHandler.removeCallbacks(saver);
    }

    public static void DialogLap(){
        // The shared view leaves the dialog of an earlier call before it joins the new one.
        if (convertView.getParent() != null) ((ViewGroup) convertView.getParent()).removeView(convertView);
        b = new AlertDialog.Builder(WI);
        alert = b.create();
        convertView.setBackgroundColor(WI.getResources().getColor(R.color.gray_transparent));
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.alpha(WI.getResources().getColor(R.color.gray_transparent))));
        alert.setView(convertView);
        alert.setCancelable(false);
        chronolap.setBase(SystemClock.elapsedRealtime());
        lapdisplay.setText("Lap " + String.valueOf(MyApp.lap));

        // With no lap yet, the chronometer shows time since workout start, or 0 if the workout has
        // not started. Otherwise it shows time since the last LAP entry. For example, a last lap
        // at 12:00:00 seen at 12:03:20 gives 200000 ms, so the base moves back that far and the
        // display reads 03:20.
        if (MyApp.lap == 0) {
            long started = 0;
            if (MyApp.getstarted()) started = Calendar.getInstance().getTimeInMillis() - MyApp.workout_start_time_mils;
            chronolap.setBase(SystemClock.elapsedRealtime() - started);
        }
        else {
            long lapnow = Calendar.getInstance().getTimeInMillis() - MyApp.MyLocationLap.get(MyApp.MyLocationLap.size() - 1).timestamp;
            chronolap.setBase(SystemClock.elapsedRealtime() - lapnow);
        }

        // If the workout has not started, the chronometer shows its frozen value.
        if (MyApp.getstarted() ) chronolap.start();


        // The dialog is not cancelable, so this button closes it. It also turns auto laps off and
        // leaves only the start button showing.
        alert.setButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MyApp.is_lap_counting = false ;
                stopCounter();
                btnstop.setVisibility(View.GONE);
                btnlap.setVisibility(View.GONE);
                btnstart.setVisibility(View.VISIBLE);
                chronolap.stop();
                alert.dismiss();
            }
        });
        btnstart.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyApp.is_lap_counting = true ;
            // The first lap is recorded at the moment counting starts.
            startCounter();
            btnlap.setVisibility(View.VISIBLE);
            btnstop.setVisibility(View.VISIBLE);
            btnstart.setVisibility(View.GONE);
        }
    });

        btnstop.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.is_lap_counting = false ;
                stopCounter();

                // The pre-increment raises lap by exactly one. The final lap is stored directly,
                // without the beep, speech or display update the saver gives.
                MyApp.lap = ++MyApp.lap;
                MyApp.MyLocationLap.add(new MyApplication.MyLocation("LAP", MyApp.lastKnownLocation, MyApp.LastHR, MyApp.getSpeed(0), MyApp.LastDist));
                MyApp.mydb.writePoint(MyApp.MyLocationLap.get(MyApp.MyLocationLap.size() - 1));
                btnlap.setVisibility(View.GONE);
                btnstop.setVisibility(View.GONE);
                btnstart.setVisibility(View.VISIBLE);
                chronolap.stop();
            }
        });



        btnlap.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending post is removed before the saver runs, so the next automatic lap is
                // timed from this manual one.
                stopCounter();
                startCounter();
            }
        });



        alert.show();
    }
}
