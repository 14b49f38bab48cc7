package com.lanmelix.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.bluetooth.save.MainActivity2;
import com.lanmelix.utils.Indoor;
import com.lanmelix.utils.LapCounting;
import com.lanmelix.utils.SetWorkoutType;
import com.lanmelix.utils.StopActivity;
import com.lanmelix.utils.SyncActivity;
import com.lanmelix.utils.Utils;

import java.util.Calendar;

/**
 * The launcher: the dashboard, map and history pages, and the menu that starts, stops and laps a
 * workout and opens the other screens. The work itself is done by the classes it calls.
 */
public class ControlActivity extends AppCompatActivity {
    static MyApplication MyApp = MyApplication.getInstance();
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] MENU = {"Start", "Stop", "Lap", "Indoor", "Lock", "Sport",
            "Settings", "Preferences", "Workout settings", "Sync", "Map", "Mi Band 2"};
    static final int START = 0, STOP = 1, LAP = 2, INDOOR = 3, LOCK = 4, SPORT = 5, SETTINGS = 6,
            PREFERENCES = 7, USER_SETTINGS = 8, SYNC = 9, MAP = 10, MIBAND = 11;

    final Fragment[] pages = {new ControlFragment(), new MapFragment(), new ListActivityFragment()};
    private int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        MyApplication.appactivity = this;
        MyApplication.act = this;
        new Utils(this);
        ViewPager pager = findViewById(R.id.pager);
        MyApplication.mainview = pager;
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return new String[]{"Dashboard", "Map", "History"}[position];
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((FragmentLifecycle) pages[currentPage]).onPauseFragment();
                ((FragmentLifecycle) pages[position]).onResumeFragment();
                currentPage = position;
            }
        });
        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        startService(new Intent(this, MyService.class));
        MyApplication.showSensor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < MENU.length; i++) {
            MenuItem item = menu.add(Menu.NONE, i, i, MENU[i]);
            if (i <= LAP) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case START:
                startWorkout();
                return true;
            case STOP:
                stopWorkout();
                return true;
            case LAP:
                new LapCounting(this, this);
                LapCounting.DialogLap();
                return true;
            case INDOOR:
                new Indoor(this, this);
                Indoor.show();
                return true;
            case LOCK:
                Utils.DialogLock(this);
                return true;
            case SPORT:
                startActivityForResult(new Intent(this, SetWorkoutType.class), 3);
                return true;
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case PREFERENCES:
                startActivity(new Intent(this, MyPreferencesActivity.class));
                return true;
            case USER_SETTINGS:
                startActivity(new Intent(this, UserSettingActivity.class));
                return true;
            case SYNC:
                startActivity(new Intent(this, SyncActivity.class));
                return true;
            case MAP:
                startActivity(new Intent(this, MapsActivity.class));
                return true;
            case MIBAND:
                // the band console talks to the band saved as the heart-rate sensor
                if (MyApplication.getInstance().mDeviceHRAddress == null) {
                    MyApplication.showText(null, "Pick the band as heart-rate sensor first");
                    return true;
                }
                startActivity(new Intent(this, MainActivity2.class).putExtra("device",
                        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MyApplication.getInstance().mDeviceHRAddress)));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A new workout: its start time, empty point lists, its first elevation lookup after 50 m
     * and the started flag; then the notification and the chronometers start.
     */
    void startWorkout() {
        if (MyApplication.getstarted()) {
            MyApplication.showText(null, "Workout already started");
            return;
        }
        MyApp.workout_start_time = Calendar.getInstance();
        MyApp.workout_start_time_mils = MyApp.workout_start_time.getTimeInMillis();
        MyApp.workout_start_time_date = MyApp.workout_start_time.getTime();
        MyApp.clearLocations();
        MyService.altitude_gap = 0;
        MyApp.setstarted(true);
        MyApplication.DisplayNotification("iMax " + MyApp.PrefExercice + " time:", "Distance: " + MyApp.getDistance() + " Km");
        sendBroadcast(new Intent("start_chrono").setPackage(getPackageName()));
    }

    /**
     * The end time, then the stop dialog, which saves the workout (Save closes the last lap
     * itself) and clears the started flag.
     */
    void stopWorkout() {
        if (!MyApplication.getstarted()) {
            MyApplication.showText(null, "Workout isn't started");
            return;
        }
        MyApp.workout_end_time = Calendar.getInstance();
        MyApp.workout_end_time_mils = MyApp.workout_end_time.getTimeInMillis();
        MyApp.workout_end_time_date = MyApp.workout_end_time.getTime();
        new StopActivity(this, this);
        StopActivity.stopDialog();
        sendBroadcast(new Intent("stop_chrono").setPackage(getPackageName()));
    }
}
