/*
 * Runs an indoor workout panel: a dialog, built from a layout inflated once into static fields,
 * lets the user set a speed with preset buttons, a slider or typed text, or derive it from step
 * cadence. Starting it runs the Counter task at once and then every (wMin * 60 + wSec) seconds on
 * CounterHandler. Each run adds distance for the current speed, stores a virtual "VRUN" point in
 * memory and in the database, broadcasts "IndoorReceiver" and shows the new distance. All state
 * lives in static fields and in the shared MyApp object, so an instance only sets the context, the
 * host activity and the interval. The constructor must run before show(), because show() builds
 * its dialog on WI; before the constructor runs, wMin and wSec are zero, and Counter then runs
 * once without repeating.
 */
package com.lanmelix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.lanmelix.bluetooth.GattServerService;
import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Indoor {
    static MyApplication MyApp = MyApplication.getInstance();
    /**
     * Built from wMin and wSec as they stand when this field initializer runs, which is before the
     * constructor body assigns them; its onFinish only advances laps.
     */
    final MyCount counter = new MyCount((wMin * 60 + wSec) * 1000, 1000);
    /**
     * Together with wSec this sets the delay between Counter runs; the constructor sets 0 min 2 s,
     * and with both at zero Counter is not posted again.
     */
    static int wMin;
    static int wSec;
    static Context c;
    static ProgressDialog progressDialog;
    static String internalId;
    /**
     * Holds the application context at class load, so the inflater below uses it; the constructor
     * later replaces it with the caller's context.
     */
    static Context ctx = MyApp.appcontext;
    static Activity WI;
    static LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    /**
     * Inflated once per process and shared by every show() call, so the widgets found below keep
     * their state between dialogs.
     */
    static final View convertView = inflater.inflate(R.layout.indoor, null);
    static final Button btnstart = convertView.findViewById(R.id.start);
    static final Button btnlap = convertView.findViewById(R.id.lap);
    static final Button btnstop = convertView.findViewById(R.id.stop);
    private static final SeekBar speed_bar = convertView.findViewById(R.id.speed_bar);
    static final TextView lapdisplay = convertView.findViewById(R.id.lapdisplay);
    static final Chronometer chronolap = convertView.findViewById(R.id.chronolap);
    static final EditText tspeed = convertView.findViewById(R.id.tspeed_value);
    static final CheckBox  auto_speed = convertView.findViewById(R.id.auto_speed);
    static final Switch footpod = convertView.findViewById(R.id.footpod);
    /**
     * Twelve slots, filled by show() with the preset speed buttons.
     */
    static Button[] button_speed = {null,null,null,null,null,null,null,null,null,null,null,null};
    static LinearLayout speed_control = convertView.findViewById(R.id.speed_control);
    static AlertDialog.Builder b;
    static AlertDialog alert;
    static final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_RING, 100);
    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class, so
     * reposted Counter runs execute on that thread.
     */
    static Handler CounterHandler = new Handler();
    private static Runnable Counter = new Runnable() {
        public void run() {    // repeated every (wMin * 60 + wSec) seconds
            try {

                // Without a positive manual speed or auto speed nothing is recorded, but the
                // finally block still schedules the next run.
                if(!(MyApp.LastSpeed>0 || MyApp.auto_speed_value)){return;}
                if(MyApp.auto_speed_value){
                    // If no step has been seen for 10 s or more, the speed drops to 0.
                    if((MyApp.getNow()-MyApp.step_timestamp)/1000>=10){
                        MyApp.LastSpeed = 0;
                    } else  {
                        // Speed is steps per minute times stride length over 60, times 3.6 (m/s to
                        // km/h if the stride is in metres); below 140 steps/min the stride counts
                        // at 60 %. Example: cadence 160 and stride 1.2 give 160*1.2/60*3.6 =
                        // 11.52; cadence 120 gives 120*0.72/60*3.6 = 5.184.
                        if(MyApp.stride_cadence<140){
                            MyApp.LastSpeed=MyApp.stride_cadence*(MyApp.stride_lenght*0.6)/60*3.6;
                        } else {
                            MyApp.LastSpeed = MyApp.stride_cadence * MyApp.stride_lenght / 60 * 3.6;
                        }
                    }
                }
                // Adds whatever MyApp.getDistance returns for the current speed and the wSec
                // value.
                MyApp.LastDist += MyApp.getDistance(MyApp.LastSpeed, wSec);
                if(MyApp.WorkoutType.contains("Run")) {
                    MyApp.LastCad = MyApp.getRunCadence(MyApp.LastSpeed);
                }
                // The new point carries the last real location, heart rate, cadence from speed,
                // speed and running distance; the last list entry, which is this point, is then
                // written to the database.
                MyApp.MyLocationVirtual.add(new MyApplication.MyLocation("VRUN", MyApp.lastKnownLocation, MyApp.getNow(), MyApp.LastHR,MyApp.getRunCadence(MyApp.LastSpeed), MyApp.LastSpeed, 0D, MyApp.LastDist));
                MyApp.mydb.writePoint(MyApp.MyLocationVirtual.get(MyApp.MyLocationVirtual.size() - 1));
                sendB();
                // LastDist is divided by 1000 and printed with two decimals, so 1500 shows as
                // "Distance 1.50".
                lapdisplay.setText("Distance " + String.format(Locale.ROOT, "%.2f", MyApp.LastDist / 1000.0f));

            } finally {
                // Reposting in finally keeps the loop alive after an early return or an exception
                // in the body.
                if(wMin > 0 || wSec > 0) CounterHandler.postDelayed(Counter, (wMin * 60 + wSec) * 1000);
            }
        }
    };
    static ShowUrl SU = new ShowUrl();
    static Boolean r = false;
    static final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.appcontext);
    private static final SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
    static final Handler handler = new Handler();
    static int laps =0;

    /**
     * Broadcasts an intent with action "IndoorReceiver" after each recorded point so receivers can
     * refresh.
     */
    final static void sendB() {
        MyApp.appcontext.sendBroadcast(new Intent("IndoorReceiver"));
    }

    /**
     * All fields are static, so the most recently built instance sets the context, the activity
     * used by show() and the 2 s interval for everyone.
     */
    public Indoor(Context context,Activity WorkoutIntent) {
        ctx = context;
        WI = WorkoutIntent;

        wMin = 0;
        wSec = 2;
    }

    /**
     * Runs the task directly on the calling thread, so the first point is recorded at once and
     * repeats follow from the finally block.
     */
    public static void startCounter(){
        Counter.run();
    }

    /**
     * Removes only a pending run; a run already executing still finishes and reposts itself.
     */
    public static void stopCounter(){
        CounterHandler.removeCallbacks(Counter);
    }

    /**
     * Listeners are set again on each call. The shared view is reused; the dialog is built again
     * on the activity WI, whose window it is shown in.
     */
    public static void show() {
        // Used by the preset speed buttons for a 500 ms vibration on each press.
        final Vibrator vibrator = (Vibrator) MyApp.appcontext.getSystemService(Context.VIBRATOR_SERVICE);//enablevibration

        // This loop relies on the generated ids s1 to s12 being consecutive integers; j indexes
        // the twelve-slot array.
        int j=0;
        // ids of the speed buttons, from R.id.s1 up to the last one
        for(int i=R.id.s1;i<=R.id.s12;i++){
            button_speed[j] = convertView.findViewById(i);
            button_speed[j].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button b = (Button) v;
                    // The button label is the speed; for a label "8.5" the bar goes to progress
                    // 85, and if the value changes, the bar listener sets LastSpeed back to 85 /
                    // 10 = 8.5.
                    MyApp.LastSpeed = Double.parseDouble(b.getText().toString());
                    tspeed.setText(String.format(Locale.ROOT, "%.2f", MyApp.LastSpeed));
                    speed_bar.setProgress((int) (MyApp.LastSpeed * 10));
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    vibrator.vibrate(500);
                }
            });
            j++;
        }
        auto_speed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning auto speed on disables typing, hides the manual controls and zeroes
                // LastSpeed so Counter derives speed from cadence.
                MyApp.auto_speed_value = isChecked;
                tspeed.setEnabled(!isChecked);
                if(Indoor.auto_speed.isChecked()){
                    speed_control.setVisibility(View.GONE);
                    Log.d("E","checked");
                    MyApp.LastSpeed = 0;
                } else {
                    speed_control.setVisibility(View.VISIBLE);
                    Log.d("E","not checked");
                }
            }
        });

        // Starts or stops the GattServerService directly from the switch, independent of the start
        // and stop buttons.
        footpod.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(footpod.isChecked()){
                    Log.d("E","checked");
                    MyApp.GattServerServiceIntent = new Intent(MyApplication.appcontext, GattServerService.class);
                    MyApp.appcontext.startService(MyApp.GattServerServiceIntent);
                } else {
                    Log.d("E","not checked");
                    MyApp.appcontext.stopService(new Intent(MyApp.appcontext, GattServerService.class));
               }
            }
        });

        // Progress is speed in tenths, so 0..200 covers speeds 0.0 to 20.0.
        speed_bar.setMax(200);
        speed_bar.setKeyProgressIncrement(1);
        speed_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, from the user or from setProgress, overwrites LastSpeed;
                // typed 12.345 becomes progress 123 and then LastSpeed 12.3.
                MyApp.LastSpeed = progress / 10.0;
                tspeed.setText(String.format(Locale.ROOT, "%.2f", MyApp.LastSpeed));
                if(MyApp.WorkoutType.equals("Swim")) {
                    MyApp.showText(seekBar.getRootView(), "Swim Pace is " + MyApp.getSwimPace(MyApp.LastSpeed) + " min/100m");
                } else {
                    MyApp.showText(seekBar.getRootView(), "Run Pace is " + String.format(Locale.ROOT, "%.2f", MyApp.getPace(MyApp.LastSpeed)) + " min/km");
                }
            }
        });
        tspeed.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event != null &&
                                event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Shift+Enter is not taken as finishing the entry.
                    if (event == null || !event.isShiftPressed()) {
                        // the user is done typing.
                        String spv = tspeed.getText().toString();
                        if (!spv.isEmpty()) {
                            // Text that is no number, such as a lone ".", leaves the speed as it was.
                            try {
                                // Values above 20 are clamped to the bar maximum of 20.
                                if (Double.valueOf(spv) > 20) {
                                    spv = "20";
                                }
                                MyApp.LastSpeed = Double.valueOf(spv);
                                speed_bar.setProgress((int) (MyApp.LastSpeed * 10));
                            } catch (NumberFormatException e) {
                            }
                        }

                        handled = true; // consume.
                    }
                }
                return handled; // pass on to other listeners.
            }
        });
        tspeed.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.d("INDOOR", s.toString());
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
                Log.d("INDOOR", s.toString());
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                Log.d("INDOOR", s.toString());
            }
        });

        // The shared view leaves the dialog of an earlier call before it joins the new one.
        if (convertView.getParent() != null) ((ViewGroup) convertView.getParent()).removeView(convertView);
        // The dialog is themed on the host activity WI, so the constructor must have set it;
        // cancelable false leaves the Close button as the only way out.
        b = new AlertDialog.Builder(new ContextThemeWrapper(WI, R.style.Theme_AppCompat));
        alert = b.create();
        alert.setView(Indoor.convertView);
        alert.setCancelable(false);
        chronolap.setBase(SystemClock.elapsedRealtime());

        lapdisplay.setText("Distance " + String.format(Locale.ROOT, "%.2f", MyApp.LastDist / 1000.0f));

        // Before any lap the chronometer base is set back by the time since the workout start, so
        // a workout started 90 s ago shows 01:30; if none is started the offset is 0.
        if (MyApp.lap == 0) {
            long timeShutdown = 0;
            if (MyApp.getstarted()) {
                Calendar cal = Calendar.getInstance();
                long now = cal.getTimeInMillis();
                timeShutdown = now - MyApp.workout_start_time_mils;
            }
            long timeAfterShutdown = SystemClock.elapsedRealtime() - timeShutdown;
            chronolap.setBase(timeAfterShutdown);
        } else {
            Calendar cal = Calendar.getInstance();
            long now = cal.getTimeInMillis();
            // After a lap the time counts from the timestamp of the last lap point, so
            // MyLocationLap must hold at least one entry whenever lap is nonzero.
            long timeShutdown = now - MyApp.MyLocationLap.get(MyApp.MyLocationLap.size() - 1).timestamp;
            long timeAfterShutdown = SystemClock.elapsedRealtime() - timeShutdown;
            chronolap.setBase(timeAfterShutdown);
        }

        // Shows Stop or Start to match whether Counter is running from an earlier dialog.
        if (MyApp.indoor_running) {
            btnstop.setVisibility(View.VISIBLE);
            btnstart.setVisibility(View.GONE);
        } else {
            btnstop.setVisibility(View.GONE);
            btnstart.setVisibility(View.VISIBLE);
        }

        if (MyApp.getstarted()) {
            chronolap.start();
        }
        // Closing resets the buttons and stops the chronometer but does not stop Counter, so
        // points keep being recorded after the dialog closes.
        alert.setButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                btnstop.setVisibility(View.GONE);
                btnlap.setVisibility(View.GONE);
                btnstart.setVisibility(View.VISIBLE);
                chronolap.stop();
                alert.dismiss();
            }
        });
        btnstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recording starts only once the workout itself has started; the foot pod service
                // is started here when MyApp.footpod is set.
                if (MyApp.getstarted()) {
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    MyApp.indoor_running = true;
                    startCounter();
                    btnlap.setVisibility(View.GONE);
                    btnstop.setVisibility(View.VISIBLE);
                    btnstart.setVisibility(View.GONE);
                    if(MyApp.footpod){
                        Log.d("FootPod","checked");
                        MyApp.GattServerServiceIntent = new Intent(MyApp.appcontext, GattServerService.class);
                        MyApp.appcontext.startService(MyApp.GattServerServiceIntent);
                    }
                } else {
                    MyApp.showText(v, "Workout isn't started");
                }
            }
        });
        btnstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.indoor_running = false;
                stopCounter();
                // The service is stopped only if an intent was stored by an earlier start.
                if(MyApp.GattServerServiceIntent!=null){
                    MyApp.appcontext.stopService(new Intent(MyApp.appcontext, GattServerService.class));
                }
                btnlap.setVisibility(View.GONE);
                btnstop.setVisibility(View.GONE);
                btnstart.setVisibility(View.VISIBLE);
            }
        });
        btnlap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the pending run and running at once records a point immediately and
                // restarts the interval timing.
                stopCounter();
                startCounter();
            }
        });
        alert.show();
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Increments the static lap count shared by all instances.
            laps++;
        }
    }
}
