/*
 * Drives the indoor dialog that ControlActivity's menu item 3 opens once the workout has started.
 * Speed is set by a button, by the seek bar and by typed text. Points are added on a 2 s timer
 * while running. Speed then comes from MyApplication's step cadence fields, and the workout is
 * stopped and saved. The state lives in MyApplication statics and the app, so tearDown stops the
 * counter, turns auto speed off, dismisses the dialog and marks the workout not started for later
 * tests.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmelix.bluetooth.ControlActivity;
import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.MyService;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.time.Duration;

// Indoor workout opened from the dashboard menu, speed by hand or from the step cadence, then saved.
@RunWith(RobolectricTestRunner.class)
public class IndoorTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    /**
     * Set by the test and read by tearDown and text.
     */
    private Dialog dialog;

    @After
    public void tearDown() {
        Indoor.stopCounter();
        ((CompoundButton) dialog.findViewById(R.id.auto_speed)).setChecked(false);
        dialog.dismiss();
        app.setstarted(false);
    }

    @Test
    public void speedIsSetByButtonsAndBarAndDistanceGrowsWhileRunning() {
        // Starts from no points so the counts below are exact.
        app.clearLocations();
        MyApplication.WorkoutType = "Run";
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        Robolectric.buildService(MyService.class).create();   // the recorder that the launch starts
        shadowOf(control).clickMenuItem(0);                 // "Start" the workout
        shadowOf(control).clickMenuItem(3);                 // "Indoor"
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.getWindow().getAttributes().token);   // in the activity's window

        dialog.findViewById(R.id.s4).performClick();        // "10"
        assertEquals(10.0, MyApplication.LastSpeed, 0);
        // The bar holds the speed times ten: 10 km/h is 100, and progress 90 below gives 9.0.
        assertEquals(100, ((SeekBar) dialog.findViewById(R.id.speed_bar)).getProgress());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
        ((SeekBar) dialog.findViewById(R.id.speed_bar)).setProgress(90);
        assertEquals(9.0, MyApplication.LastSpeed, 0);
        assertEquals("9.00", text(R.id.tspeed_value));
        TextView typed = dialog.findViewById(R.id.tspeed_value);
        typed.setText(".");                                 // no number: the speed stays
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(9.0, MyApplication.LastSpeed, 0);

        dialog.findViewById(R.id.start).performClick();     // one point now, then one every 2 s
        idleFor(4);
        // Points come at 0, 2 and 4 s; 9 km/h is 2.5 m/s, so each adds 5 m.
        assertEquals(3, MyApplication.MyLocationVirtual.size());
        assertEquals(15.0, MyApplication.LastDist, 0.01);   // 3 x 9 km/h x 2 s
        // 15 m is shown in kilometres with two decimals.
        assertEquals("Distance 0.01", text(R.id.lapdisplay));
        // The same three points are stored in the database under "VRUN".
        assertEquals(3, MyApplication.mydb.readPoints("VRUN"));

        // speed from the step cadence: 160 steps/min x 1.25 m = 12 km/h
        dialog.findViewById(R.id.auto_speed).performClick();
        // Auto speed hides the manual speed controls.
        assertEquals(View.GONE, dialog.findViewById(R.id.speed_control).getVisibility());
        MyApplication.stride_cadence = 160;
        // Both are set before the next 2 s tick, which then derives the speed from them.
        MyApplication.step_timestamp = MyApplication.getNow();
        idleFor(2);
        assertEquals(12.0, MyApplication.LastSpeed, 0.001);
        // One more point at 12 km/h, about 3.33 m/s over 2 s, adds 6.67 m, for about 21.67 m in
        // all.
        assertEquals(15.0 + 12 / 3.6 * 2, MyApplication.LastDist, 0.01);

        dialog.findViewById(R.id.stop).performClick();
        idleFor(6);
        // Four points remain, three from manual speed and one from cadence; 6 s of idling after
        // stop adds none.
        assertEquals(4, MyApplication.MyLocationVirtual.size());

        // stopped and saved like an outdoor workout: its files and an indoor history row
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // Created so the save has a folder to write into.
        downloads.mkdirs();
        shadowOf(control).clickMenuItem(1);                 // "Stop"
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String start = String.valueOf(MyApplication.workout_start_time_mils);
        assertTrue(new File(downloads, start + ".tcx").exists());
        // The history row for this start time is flagged indoor with "1".
        assertEquals("1", MyApplication.mydb.getIndoor(start));
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Advances the looper's clock by s seconds, running every task that falls due in that time.
     */
    private static void idleFor(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }
}
