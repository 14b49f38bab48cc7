/*
 * Receives batched fused-location results through an intent and folds the newest fix into the
 * track kept in the shared MyApplication singleton. The first fix starts the track and resets the
 * totals. Later fixes are kept or dropped by accuracy, age and distance, and each later kept fix
 * adds to total distance and to either moving or paused time. The accurate-fix path broadcasts
 * ACTION_GPS_NEWLOCATION for listeners such as the map fragment. Every result batch is also stored
 * and shown as a notification through Utils.
 */
package com.lanmelix.bluetooth;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationResult;
import com.lanmelix.utils.Utils;

import java.util.List;

/**
 * Handles incoming location updates and displays a notification with the location data.
 */
public class LocationUpdatesIntentService extends IntentService {

    private static final String TAG = LocationUpdatesIntentService.class.getSimpleName();
    /**
     * onHandleIntent ignores any intent whose action is not exactly this string.
     */
    public static final String ACTION_PROCESS_UPDATES =
            "com.google.android.gms.location.sample.locationupdatespendingintent" +
                    ".action" + ".PROCESS_UPDATES";

    /**
     * Singleton holding the track, the totals and the flags that this service writes and other
     * components read.
     */
    MyApplication MyApp = MyApplication.getInstance();

    /**
     * Track length before the new fix is added; after an add, index size_ is the new point and
     * size_ - 1 is the one before it.
     */
    public int size_ = 0;
    boolean added = false;

    /**
     * IntentService uses this name for its worker thread, on which onHandleIntent runs one intent
     * at a time.
     */
    public LocationUpdatesIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PROCESS_UPDATES.equals(action)) {
                // extractResult returns null when the intent carries no location result, and then
                // all the processing below is skipped.
                LocationResult result = LocationResult.extractResult(intent);
                new Utils(MyApplication.appactivity);
                if (result != null) {
                    Location loc = result.getLastLocation();
                    if( loc != null ){
                        // The fix becomes the last known and end location before any acceptance
                        // check, so this happens even when the fix is not stored in the track.
                        MyApp.isfixed = true;
                        MyApp.lastKnownLocation = loc;
                        MyApp.LocEnd = loc;
                        MyApp.ConnectedGPS = true;

                        String TProv = "GPS";
                        // The provider tag marks points recorded while the MyLocationCSC list
                        // holds entries.
                        if( MyApp.MyLocationCSC.size() > 0 ){
                            TProv = "GPS_CSC";
                        }

                        size_ = MyApp.MyLocationGPS.size();

                        // The first fix starts a new track: it becomes the start location, and the
                        // time, distance and pause totals restart from zero.
                        if( MyApp.MyLocationGPS.isEmpty() ) {
                            MyApp.LocIni = loc;
                            MyApp.Tsecs = 0;
                            MyApp.Tdis = 0;
                            MyApp.secsinpause = 0;
                            MyApp.MyLocationGPS.add(new MyApplication.MyLocation(TProv, loc, MyApp.LastHR, MyApp.getSpeed(0), MyApp.Tdis));
                            MyApp.AllPoints_.add(loc);
                            added = true;
                        }else if (MyApp.check_accuracy && !( loc.hasAccuracy() && (loc.getAccuracy() < MyApp.GpsAccuracy))) {
                            // Inaccurate fix: keep it only if the last point is older than 30 seconds
                            if ((loc.getTime() - MyApp.MyLocationGPS.get(MyApp.MyLocationGPS.size()-1).location.getTime()) > (1000*30)){
                                // Example: with three points stored, size_ is 3, so the new fix
                                // lands at index 3 and the distance and time below are measured
                                // against index 2.
                                MyApp.MyLocationGPS.add(new MyApplication.MyLocation(TProv, loc, MyApp.LastHR, MyApp.getSpeed(0), MyApp.Tdis));
                                MyApp.AllPoints_.add(loc);
                                added = true;

                                // Distance from last point
                                MyApp.dis = MyApp.MyLocationGPS.get(size_).location.distanceTo(MyApp.MyLocationGPS.get(size_ - 1).location);

                                // Time between points
                                MyApp.secs = (MyApp.MyLocationGPS.get(size_).location.getTime() - MyApp.MyLocationGPS.get(size_ - 1).location.getTime()) / 1000;

                                // if pause
                                if (MyApp.secs > 1800 || (MyApp.secs > MyApp.stoped_time && MyApp.dis < MyApp.stoped_distance)) {
                                    // A gap over 1800 seconds always counts as pause; a shorter
                                    // gap counts as pause only when it exceeds stoped_time while
                                    // covering less than stoped_distance. Example: a 2000-second
                                    // gap goes to secsinpause whatever the distance.
                                    MyApp.secsinpause += MyApp.secs;
                                } else {
                                    // Moving time; the millisecond difference is divided as an
                                    // integer, so a 1999 ms gap adds 1 second.
                                    MyApp.Tsecs += MyApp.secs;
                                }
                                // Total Distance
                                MyApp.Tdis += MyApp.dis;

                                // Average metres per stored point; for example, 1500 m over 10
                                // points gives 150, which is above 100 and shows the toast.
                                if (MyApp.Tdis / MyApp.MyLocationGPS.size() > 100) {
                                    Toast.makeText(MyApp.appcontext, String.valueOf(size_) + " GPS Points Saved...", Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                // An inaccurate fix within 30 seconds of the last point is
                                // dropped; the toast shows its provider and its accuracy in
                                // metres.
                                Toast.makeText(MyApp.appcontext, loc.getProvider()+" BAD GPS accuracy = "+String.valueOf(loc.getAccuracy()), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            // Accurate fix: its distance in metres from the last stored point
                            // decides whether it counts as movement.
                            float tmpdist = loc.distanceTo( MyApp.MyLocationGPS.get(size_ - 1).location );
                            if( tmpdist < 5){
                                // Fixes less than 5 m away are not stored; for example, a 3.2 m
                                // move only shows this toast.
                                Toast.makeText(MyApp.appcontext, "Seems you move only "+MyApp.formatter.format(tmpdist)+" mts", Toast.LENGTH_SHORT).show();
                            }else {
                                MyApp.MyLocationGPS.add(new MyApplication.MyLocation(TProv, loc, MyApp.LastHR, MyApp.getSpeed(0), MyApp.Tdis));
                                MyApp.AllPoints_.add(loc);
                                added = true;

                                // Distance from last point
                                MyApp.dis = MyApp.MyLocationGPS.get(size_).location.distanceTo(MyApp.MyLocationGPS.get(size_ - 1).location);

                                // Time between points
                                MyApp.secs = (MyApp.MyLocationGPS.get(size_).location.getTime() - MyApp.MyLocationGPS.get(size_ - 1).location.getTime()) / 1000;

                                // if pause
                                if (MyApp.secs > 1800 || (MyApp.secs > MyApp.stoped_time && MyApp.dis < MyApp.stoped_distance)) {
                                    MyApp.secsinpause += MyApp.secs;
                                } else {
                                    MyApp.Tsecs += MyApp.secs;
                                }
                                // Total Distance
                                MyApp.Tdis += MyApp.dis;

                                if (MyApp.Tdis / MyApp.MyLocationGPS.size() > 100) {
                                    Toast.makeText(MyApp.appcontext, String.valueOf(size_) + " GPS Points Saved...", Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Sent after the checks above whether or not this fix was stored, so
                            // listeners redraw from the track as it now stands.
                            this.sendBroadcast(new Intent(MyApp.ACTION_GPS_NEWLOCATION));
                        }

                    }

                    // The whole batch, not only the last fix, is saved and announced through
                    // Utils, and this runs even when the last location was null.
                    List<Location> locations = result.getLocations();
                    Utils.setLocationUpdatesResult(this, locations);
                    Utils.sendNotification(this, Utils.getLocationResultTitle(this, locations));
                    Log.i(TAG, Utils.getLocationUpdatesResult(this));
                }
            }
        }
    }
}
