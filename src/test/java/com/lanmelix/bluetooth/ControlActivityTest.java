/*
 * Drives ControlActivity under Robolectric with native graphics, so views draw real pixels. Before
 * each test the device is prepared, the activity is set up and the main looper is idled. Each test
 * then feeds the activity menu clicks, dialog taps and simulated GPS fixes and heart-rate samples.
 * It checks the static state in MyApplication, the files written to Downloads and the workout
 * database. The recording test depends on order: the recorder is started, fixes arrive, STOP is
 * confirmed, and only then is the history page read. The static helpers climb, fix and
 * okWithDistance build the fixes and fill in the stop dialog.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.stubserver.StubServer;
import com.lanmelix.stubserver.WebSites;
import com.lanmelix.utils.StopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** Launch, record a GPS workout, stop and save it, the history list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlActivityTest {
    /**
     * Set by launch before each test, after setup and one idle of the main looper.
     */
    ControlActivity activity;

    /**
     * What the app finds on a device: the stand-in servers, the location and storage permissions
     * granted, and the Downloads folder.
     */
    static Application prepareDevice() throws Exception {
        // Started first, so the elevation lookups triggered by fixes get answers that match
        // WebSites.elevation, which climb uses for its expected heights.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its location and storage work runs with these
        // permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The stop step writes the .gpx, .tcx and .csv exports here, so the folder must exist; if
        // it already does, mkdirs just returns false.
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        return app;
    }

    @Before
    public void launch() throws Exception {
        prepareDevice();
        // setup() runs create, start, resume and makes the window visible, so the decor view is
        // laid out when the tests read its size.
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchShowsDashboardAndStartsRecorder() throws Exception {
        assertNotNull(activity.findViewById(R.id.chronometer1));
        assertNotNull(MyApplication.mainview);
        assertEquals(MyService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this step also relies on the layout
        // done by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A non-empty PNG shows that drawing and compressing both worked; NATIVE graphics mode
            // is what gives real pixels here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
    }

    @Test
    public void recordStopSaveAndEditFromHistory() throws Exception {
        // A separate recorder instance is built and given one start command; it is destroyed by
        // hand at the end of the test.
        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(activity).clickMenuItem(ControlActivity.START);
        assertTrue(MyApplication.getstarted());
        Chronometer chrono = activity.findViewById(R.id.chronometer1);
        Notification note = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyApplication.nid);
        // The notification's RemoteViews are inflated so their text can be read; before any fix
        // the distance reads 0 Km.
        View noteView = note.contentView.apply(activity.getApplicationContext(), null);
        assertEquals("iMax Run time:", ((TextView) noteView.findViewById(R.id.notiftitle)).getText().toString());
        assertEquals("Distance: 0 Km", ((TextView) noteView.findViewById(R.id.notiftext)).getText().toString());

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Base time for the fixes: climb uses now to now+55000 ms, and the two extra fixes come
        // after it at +60 s and +65 s.
        long now = System.currentTimeMillis();
        climb(lm, now);
        // 0.00002° of latitude is about 2.2 m past the last climb fix, so it is too close to
        // count.
        shadowOf(lm).simulateLocation(fix(11 * 0.0002 + 0.00002, 8, now + 60000)); // 2 m: dropped
        shadowOf(lm).simulateLocation(fix(13 * 0.0002, 80, now + 65000));          // bad accuracy
        ShadowLooper.idleMainLooper();
        // Neither extra fix is kept, so only the twelve climb fixes are stored.
        assertEquals(12, MyApplication.MyLocationGPS.size());
        // Eleven gaps of 0.0002° (about 22 m each) give roughly 244 m, checked to within 1 m.
        float expected = 11 * fix(0, 8, 0).distanceTo(fix(0.0002, 8, 0));
        assertEquals(expected, MyApplication.Tdis, 1f);
        TextView dist = activity.findViewById(R.id.dist_value);
        // The field's text is the failure message; the check is that it shows something and does
        // not start with 0.00.
        assertTrue(dist.getText().toString(), dist.getText().length() > 0 && !dist.getText().toString().startsWith("0.00"));

        shadowOf(activity).clickMenuItem(ControlActivity.STOP);
        AlertDialog stop = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming STOP saves the workout, and the idle lets that saving run before the files
        // are checked.
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The export file names and the database key are the workout's start in milliseconds.
        String start = String.valueOf(MyApplication.workout_start_time_mils);
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        for (String ext : new String[]{".gpx", ".tcx", ".csv"}) {
            assertTrue(ext, new File(downloads, start + ext).length() > 0);
        }
        String gpx = new String(Files.readAllBytes(new File(downloads, start + ".gpx").toPath()));
        // Splitting on the tag and subtracting one counts its occurrences: twelve track points, so
        // the extra fixes are absent from the export too.
        assertEquals(12, gpx.split("<trkpt").length - 1);
        String tcx = new String(Files.readAllBytes(new File(downloads, start + ".tcx").toPath()));
        assertEquals(1, tcx.split("<Lap ").length - 1);     // no lap marked: one lap with every point
        assertEquals(12, tcx.split("<Trackpoint>").length - 1);
        // Recording is off after saving, and exactly one row was stored.
        assertTrue(!MyApplication.getstarted());
        assertEquals(1, MyApplication.mydb.numberOfRows());

        // history page: the saved row, then its description edited
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // The idle lets the history page's fragment be created before its list is read.
        ShadowLooper.idleMainLooper();
        ListView list = ((ListActivityFragment) activity.pages[2]).getListView();
        assertEquals(1, list.getAdapter().getCount());
        // The edit dialog is opened directly with the workout's start as its key.
        com.lanmelix.utils.Utils.DialogEdit(activity, start);
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.WorkoutSet)).setText("Morning run");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Polls for up to 5 s (50 × 100 ms), because the new description is not necessarily stored
        // when the looper goes idle.
        for (int i = 0; i < 50 && !"Morning run".equals(MyApplication.mydb.getDesc(start)); i++) {
            Thread.sleep(100);
        }
        assertEquals("Morning run", MyApplication.mydb.getDesc(start));
        assertNotNull(list);
        assertNotNull(chrono);

        // the same climb again: its own lookups from 50 m on, and only its own gain
        shadowOf(activity).clickMenuItem(ControlActivity.START);
        // Offset by 100 s so the second climb's fix times come after the first workout's; climb's
        // own asserts check the new altitude and gain.
        climb(lm, now + 100000);
        // Destroyed by hand because this instance was built outside the activity.
        service.onDestroy();
    }

    @Test
    public void historyEditOpensForEachStoredType() {
        // Each pair is a stored type and the spinner label expected for it; an empty type shows as
        // Other.
        String[][] types = {{"", "Other"}, {"Running", "Run"}, {"Biking", "Ride"}};
        for (int i = 0; i < types.length; i++) {
            // The keys are "1000", "1001" and "1002", and DialogEdit uses the same strings to find
            // each row.
            MyApplication.mydb.insertWorkout(types[i][0], "Morning run", "240", "100" + i, "200" + i, "0.4", "0");
            com.lanmelix.utils.Utils.DialogEdit(activity, "100" + i);
            Spinner sports = ShadowAlertDialog.getLatestDialog().findViewById(R.id.spinner_sports);
            assertEquals(types[i][1], sports.getSelectedItem());
        }
    }

    /** Without GPS, distance field emptied: saved as 0; of two heart-rate samples in one second one is kept. */
    @Test
    public void emptiedDistanceSavesZeroAndOneSampleASecond() throws Exception {
        start();
        // Start rounded down to a whole second, plus 10 s; for example, a start of 1234567 ms
        // gives 1244000.
        long t = (MyApplication.workout_start_time_mils / 1000 + 10) * 1000;
        // The samples fall one per second from t to t+11000, except the sixth at t+4300, in the
        // same second as the fifth at t+4000.
        for (int i = 0; i < 12; i++)                     // the 6th 300 ms after the 5th
            MyApplication.MyLocationHR.add(new MyApplication.MyLocation("HR", null, i == 5 ? t + 4300 : t + i * 1000, 120, 0f));
        shadowOf(activity).clickMenuItem(ControlActivity.STOP);
        String start = okWithDistance("");
        assertEquals("0", MyApplication.mydb.getDistance(start));
        File tcx = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), start + ".tcx");
        // Eleven of the thirteen points are the heart-rate seconds: twelve samples minus the one
        // that shares a second.
        assertEquals(2 + 11, new String(Files.readAllBytes(tcx.toPath())).split("<Trackpoint>").length - 1);
    }

    /** The indoor stop dialog, distance field emptied, a heart-rate sample without a location. */
    @Test
    public void indoorStopWithEmptiedDistanceAndSampleWithoutLocationSaves() throws Exception {
        start();
        // The heart-rate sample has a null location, one second after the start.
        MyApplication.MyLocationHR.add(new MyApplication.MyLocation("HR", null, MyApplication.workout_start_time_mils + 1000, 120, 0f));
        new StopActivity(activity, activity);
        // Opens the indoor stop dialog, which okWithDistance then finds as the latest dialog.
        StopActivity.XstopDialog();
        assertEquals("0", MyApplication.mydb.getDistance(okWithDistance("")));
    }

    /** The recorder that the launch starts, then "Start". */
    private void start() {
        // Only create is run, with no start command.
        Robolectric.buildService(MyService.class).create();
        shadowOf(activity).clickMenuItem(ControlActivity.START);
    }

    /** Types this distance in the open stop dialog and taps Ok; returns the workout's start. */
    static String okWithDistance(String distance) {
        AlertDialog stop = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ViewGroup layout = (ViewGroup) shadowOf(stop).getView();
        ((EditText) ((ViewGroup) layout.getChildAt(layout.getChildCount() - 1)).getChildAt(1)).setText(distance);
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The returned string is both the export file name and the database key.
        return String.valueOf(MyApplication.workout_start_time_mils);
    }

    /**
     * Twelve fixes 22 m apart up a hill; the elevation is looked up once the distance before a fix
     * passes 50 m since the last lookup (fixes 4, 7, 10), so the gain is the rise from 4 to 10.
     */
    static void climb(LocationManager lm, long t) {
        // Twelve fixes 0.0002° north of each other, 5 s apart, each with 8 m accuracy.
        for (int i = 0; i < 12; i++) {
            shadowOf(lm).simulateLocation(fix(i * 0.0002, 8, t + i * 5000));
        }
        // The idle delivers the fixes and runs the lookups they trigger.
        ShadowLooper.idleMainLooper();
        double h4 = WebSites.elevation(38.7 + 4 * 0.0002, -9.1), h10 = WebSites.elevation(38.7 + 10 * 0.0002, -9.1);
        // Fix 11 is only about 22 m past the lookup at fix 10, so the current altitude is still
        // the height at fix 10.
        assertEquals(h10, MyApplication.Altitude, 0.01);
        assertEquals(h10 - h4, MyApplication.gainelevation, 0.01);
    }

    /**
     * Builds a GPS fix at 38.7° plus the given northward offset and -9.1°; 0.0002° is about 22 m,
     * and the elapsed-realtime stamp is the clock's current value.
     */
    static Location fix(double north, float accuracy, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(38.7 + north);
        l.setLongitude(-9.1);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
