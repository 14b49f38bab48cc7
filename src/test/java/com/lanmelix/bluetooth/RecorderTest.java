/*
 * Robolectric tests that run the launcher activity, the recording service and the location intent
 * service together, then check what the app records and shows. They cover map lines drawn from
 * simulated GPS fixes, fused location results filtered by distance and accuracy, a workout rebuilt
 * when a new application object is created, the alarm-driven watcher that restarts the recorder,
 * and the lock dialog. Most tests begin with launchAndStart and then feed fixes through record or
 * straight into the intent service's handler. MyApplication's static lists and totals are the
 * state these steps share, which is why newProcess clears them before it builds a fresh
 * application.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Polyline;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;

/** Maps, fused updates, the recorder kept alive and restored, the lock. */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * Set before each test. Only tests that call launchAndStart or build the activity themselves
     * fill in activity and service.
     */
    Application app;
    ControlActivity activity;
    MyService service;
    /**
     * Base time for the fix timestamps: fix i is stamped t0 + i * 5000 ms, so consecutive fixes
     * are 5 s apart.
     */
    final long t0 = System.currentTimeMillis();

    @Before
    public void permissions() throws Exception {
        app = ControlActivityTest.prepareDevice();
    }

    /** The launcher, a started workout and the recorder, as the app runs them. */
    void launchAndStart() {
        // The activity is fully set up first, so its menu exists when the start item is clicked
        // below.
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // The service is created and given a start command with startId 1 before the workout
        // starts, so the recorder is already running when the start item is clicked.
        service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        shadowOf(activity).clickMenuItem(ControlActivity.START);
    }

    /**
     * GPS fixes i = from .. to-1, 22 m and 5 s apart, each handled on its own as on a device: the
     * stored points are keyed by the clock's millisecond when they are handled.
     */
    void record(int from, int to) throws InterruptedException {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With from = 0 and to = 12, fixes 0..11 are sent, and the last lies 11 * 0.0002 degrees
        // north of the first.
        for (int i = from; i < to; i++) {
            shadowOf(lm).simulateLocation(ControlActivityTest.fix(i * 0.0002, 8, t0 + i * 5000));
            // Idling after each fix delivers it before the next one is simulated, so no two fixes
            // are handled in one batch.
            ShadowLooper.idleMainLooper();
            // The 2 ms pause moves the wall clock on, so consecutive points get distinct
            // millisecond keys and none overwrites another.
            Thread.sleep(2);
        }
    }

    /**
     * Returns the first polyline that has both the colour and exactly that point count. The count
     * separates the full track from the one-segment extensions drawn later in the same colour.
     * Fails with the colour in hex when no line matches.
     */
    static Polyline line(GoogleMap map, int color, int points) {
        for (Polyline p : map.polylines) {
            if (p.options.color == color && p.options.points.size() == points) return p;
        }
        throw new AssertionError("no line of " + points + " points in color " + Integer.toHexString(color));
    }

    static double lastLat(Polyline p) {
        // Throws if the line has no points.
        return p.options.points.get(p.options.points.size() - 1).latitude;
    }

    @Test
    public void mapsDrawTrackAndGuidedRoute() throws Exception {
        File route = new File(app.getFilesDir(), "route.gpx");
        try (FileWriter w = new FileWriter(route)) {
            w.write("<?xml version=\"1.0\"?><gpx><trk><name>r</name><trkseg>");
            for (int i = 0; i < 3; i++) {
                // Three route points at latitudes 38.71, 38.711 and 38.712 on one longitude, so
                // the route's last point is 38.712.
                w.write("<trkpt lat=\"" + (38.71 + i * 0.001) + "\" lon=\"-9.1\"><ele>5</ele><time>2020-05-01T10:0"
                        + i + ":00Z</time></trkpt>");
            }
            w.write("</trkseg></trk></gpx>");
        }
        // The commit must finish before initialize, because initialize reads the route path and
        // the guided flag from these preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("virtual_route", route.getPath())
                .putBoolean("use_guided_route", true).commit();
        ((MyApplication) app).initialize(); // the route is read when the app starts
        // one application per process: the maps' static reference may hold an earlier test's
        MapFragment.MyApp = MapsActivity.MyApp = (MyApplication) app;
        launchAndStart();
        record(0, 12);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // Page 1 of the pager is the map fragment. It gets its map only after the page is selected
        // and the looper idled.
        GoogleMap map = ((MapFragment) activity.pages[1]).mMapView.getMap();
        // The magenta track holds all 12 fixes and ends at 38.7 + 11 * 0.0002 = 38.7022. The blue
        // guided route holds the 3 GPX points and ends at 38.712.
        assertEquals(38.7 + 11 * 0.0002, lastLat(line(map, Color.MAGENTA, 12)), 1e-9);
        assertEquals(38.712, lastLat(line(map, Color.BLUE, 3)), 1e-9);

        shadowOf(activity).clickMenuItem(ControlActivity.MAP);
        // The intent that the MAP item started is reused, so the standalone map is built exactly
        // as the launcher asked for it.
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        GoogleMap standalone = ((MapView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getMap();
        line(standalone, Color.MAGENTA, 12);
        assertEquals("Here I am", standalone.markers.get(0).options.title);

        // After fix 12, the newest line on each map has two points, from the previous fix to the
        // new one, and ends at 38.7 + 12 * 0.0002 = 38.7024.
        record(12, 13); // a new fix: each map extends the track by one segment
        for (GoogleMap m : new GoogleMap[]{map, standalone}) {
            Polyline last = m.polylines.get(m.polylines.size() - 1);
            assertEquals(2, last.options.points.size());
            assertEquals(38.7 + 12 * 0.0002, lastLat(last), 1e-9);
        }
        // The pager map's camera follows the newest fix.
        assertEquals(38.7 + 12 * 0.0002, map.getCameraPosition().target.latitude, 1e-9);

        // a fix that reaches a new standalone map before its map is handed over, as a device's may
        MapsActivity early = Robolectric.buildActivity(MapsActivity.class).create().start().resume().get();
        // Delivers the new-location broadcast straight to every receiver declared inside
        // MapsActivity, before the looper is idled. The early map must still end with the full
        // 13-point track.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver.getClass().getEnclosingClass() == MapsActivity.class)
                w.broadcastReceiver.onReceive(app, new Intent(MyApplication.ACTION_GPS_NEWLOCATION));
        ShadowLooper.idleMainLooper();
        line(((MapView) early.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getMap(), Color.MAGENTA, 13);
        ((MyApplication) app).myGPXRoute = null;
    }

    @Test
    public void mapPageWithoutLocationPermissionSurvivesTurnsAndLeaving() {
        // Denied before the activity is built, so the map page is created without location access
        // from the start.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<ControlActivity> launcher = Robolectric.buildActivity(ControlActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // a device's map throws when its location layer is turned on without the permission
        assertFalse(((MapFragment) launcher.get().pages[1]).mMapView.getMap().myLocationEnabled);

        launcher.recreate(); // the screen turned on the dashboard
        ((ViewPager) launcher.get().findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        launcher.recreate(); // turned on the map page: shown before the new map is handed over
        ShadowLooper.idleMainLooper();
        launcher.pause().stop().destroy(); // left on the map page
        // After the activity is destroyed, no receiver declared inside MapFragment may still be
        // registered with the application.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            assertNotEquals(MapFragment.class, w.broadcastReceiver.getClass().getEnclosingClass());
    }

    /**
     * Builds the intent that fused location delivery sends: the intent service's action, plus a
     * LocationResult holding one location under the Play services extra key.
     */
    static Intent update(Location loc) {
        return new Intent(LocationUpdatesIntentService.ACTION_PROCESS_UPDATES)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                        LocationResult.create(Collections.singletonList(loc)));
    }

    @Test
    public void fusedUpdatesAreRecordedAndNotified() {
        launchAndStart();
        // Only created, with no start command. Each update is passed to onHandleIntent directly on
        // the test thread, so it is handled at once without idling a looper.
        LocationUpdatesIntentService fused = Robolectric.buildService(LocationUpdatesIntentService.class).create().get();
        for (int i = 0; i < 3; i++) {
            fused.onHandleIntent(update(ControlActivityTest.fix(i * 0.0002, 8, t0 + i * 5000)));
        }
        fused.onHandleIntent(update(ControlActivityTest.fix(2 * 0.0002 + 0.00002, 8, t0 + 20000))); // 2 m
        fused.onHandleIntent(update(ControlActivityTest.fix(4 * 0.0002, 80, t0 + 25000)));         // inaccurate
        // Only fixes 0, 1 and 2 are stored. The fix about 2 m past fix 2 is too close, and the one
        // with 80 in place of 8 is inaccurate, yet that last one still becomes lastKnownLocation.
        assertEquals(3, MyApplication.MyLocationGPS.size());
        float step = ControlActivityTest.fix(0, 8, 0).distanceTo(ControlActivityTest.fix(0.0002, 8, 0));
        // Three stored points make two segments, each the distance covered by 0.0002 degrees of
        // latitude, checked to within 0.5 m.
        assertEquals(2 * step, MyApplication.Tdis, 0.5f);
        assertEquals(38.7 + 4 * 0.0002, MyApplication.lastKnownLocation.getLatitude(), 1e-9);

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyApplication.nid);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("1 location reported: "));
    }

    /** What a new process has: preferences and database, but none of the old memory. */
    static void newProcess() {
        // Clears the static data a process death would lose. The new MyApplication is attached to
        // the same base context, so its onCreate sees the preferences and database the earlier one
        // wrote.
        MyApplication.MyLocationGPS = new ArrayList<>();
        MyApplication.MyLocationLap = new ArrayList<>();
        MyApplication.MyLocationHR = new ArrayList<>();
        MyApplication.MyLocationCSC = new ArrayList<>();
        MyApplication.AllPoints_ = new ArrayList<>();
        MyApplication.Tdis = 0;
        MyApplication.workout_start_time_mils = 0;
        MyApplication fresh = new MyApplication();
        fresh.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
        fresh.onCreate();
    }

    @Test
    public void newProcessRestoresRunningWorkoutOrFlagsUnsavedOne() throws Exception {
        launchAndStart();
        record(0, 12);
        // Captured before the restart so the restored values can be compared with them.
        long start = MyApplication.workout_start_time_mils;
        float distance = MyApplication.Tdis;

        newProcess();
        assertTrue(MyApplication.getstarted());
        assertEquals(start, MyApplication.workout_start_time_mils);
        assertEquals(12, MyApplication.MyLocationGPS.size());
        // The restored distance may differ from the recorded one by up to 1 m.
        assertEquals(distance, MyApplication.Tdis, 1f);
        assertEquals("Active workout restored...", ShadowToast.getTextOfLatestToast());
        // no step counted yet in the new process: a restored run point's cadence comes from its speed
        MyApplication.MyLocation last = MyApplication.MyLocationGPS.get(11);
        assertTrue(last.cadence > 0);
        // km/h divided by 3.6 gives m/s, times 60 gives metres per minute, and divided by stride
        // length gives strides per minute, truncated to int before halving. For example, 15.84
        // km/h with a stride of 1.1 gives 4.4 * 60 / 1.1 = 240, so the cadence is 120.
        assertEquals((int) (last.speed / 3.6 * 60 / MyApplication.stride_lenght) / 2, last.cadence);

        // The workout is stopped without being saved. The next new process keeps the start time
        // and reports the unsaved workout instead of restoring it.
        MyApplication.getInstance().setstarted(false); // stopped, then the process died before saving
        newProcess();
        assertFalse(MyApplication.getstarted());
        assertEquals(start, MyApplication.workout_start_time_mils);
        assertEquals("last workout was not saved:saving...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watcherRestartsRecorderWhileWorkoutRuns() {
        launchAndStart();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm watch = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The watcher alarm is the one repeating every 60000 ms. If several match, the last
            // one wins; if none does, watch stays null and the next line throws.
            if (a.getIntervalMs() == 60000L) watch = a;
        }
        Intent tick = shadowOf(watch.operation).getSavedIntent();
        assertEquals(ServiceWatcher.class.getName(), tick.getComponent().getClassName());
        // Clearing the started services first means the next started service is one the alarm
        // started.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(watch);
        ShadowLooper.idleMainLooper();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the recorder killed mid-workout brings the launcher back in 10 s
        service.onDestroy();
        Intent back = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).isActivityIntent()) back = shadowOf(a.operation).getSavedIntent();
        }
        assertEquals(ControlActivity.class.getName(), back.getComponent().getClassName());

        MyApplication.getInstance().setstarted(false); // no workout: the watcher leaves it stopped
        // Delivers the saved tick by hand. With the workout stopped, the watcher starts nothing.
        new ServiceWatcher().onReceive(app, tick);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyedRecorderNoLongerListensToGpsStatus() {
        launchAndStart();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one GPS status listener is registered once the workout runs, and it is the
        // service's own. After onDestroy, the list must be empty.
        assertEquals(Collections.singletonList(service.GpsStatusListener), shadowOf(lm).getGpsStatusListeners());
        service.onDestroy();
        assertTrue(shadowOf(lm).getGpsStatusListeners().isEmpty());
    }

    @Test
    public void lockHoldsTheScreen() {
        // The lock needs neither the recorder nor a started workout.
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(ControlActivity.LOCK);
        Dialog lock = ShadowDialog.getLatestDialog();
        assertTrue(lock.isShowing());
        assertFalse(shadowOf(lock).isCancelable());
        // Volume down is consumed, so dispatchKeyEvent returns true, and the dialog stays up. Back
        // then closes it, even though the dialog is not cancelable.
        assertTrue(lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(lock.isShowing());
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isShowing());
    }
}
