/*
 * Sets a lap interval of 1 min 30 s, starts a workout and opens ControlActivity's lap dialog from
 * menu item 2. Start marks lap 1 at once, a timer adds a lap every 90 s, and a hand lap restarts
 * that interval. Stop marks a last lap with no timer after it. assertLaps checks each mark's
 * source, displayed number, tone and spoken text, and the saved TCX is then counted for laps.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.media.ToneGenerator;
import android.os.Looper;
import android.widget.TextView;

import com.lanmelix.bluetooth.ControlActivity;
import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.MyService;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

// Lap counting from the dashboard menu, by hand and every set time, into the saved TCX.
@RunWith(RobolectricTestRunner.class)
public class LapCountingTest {

    @Test
    public void lapsByHandAndByTimerAreRecordedAndAnnounced() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.clearLocations();
        // The lap number is static, so it is reset to 0 here.
        MyApplication.lap = 0;
        // 1 min and 30 s give the 90 s interval that the idling below follows.
        app.sharedPrefs.edit().putString("prefLapMin", "1").putString("prefLapSec", "30").commit();
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class).setup().get();
        Robolectric.buildService(MyService.class).create();   // the recorder that the launch starts
        shadowOf(control).clickMenuItem(0);                 // "Start" the workout
        shadowOf(control).clickMenuItem(2);                 // "Lap"
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.getWindow().getAttributes().token);   // in the activity's window

        dialog.findViewById(R.id.start).performClick();     // lap 1 at once
        // 90 s after start, the timer gives lap 2.
        idleFor(90);                                        // lap 2 by the timer
        assertLaps(2, dialog);
        idleFor(30);
        // This hand lap comes at 120 s and restarts the interval, so the next timer lap falls at
        // 210 s: 89 s later there are still three laps, and one more second gives four.
        dialog.findViewById(R.id.lap).performClick();       // lap 3 by hand restarts the interval
        idleFor(89);
        assertLaps(3, dialog);
        idleFor(1);
        assertLaps(4, dialog);

        dialog.findViewById(R.id.stop).performClick();      // a closing lap, no more timer laps
        // Two whole intervals pass after stop with no lap added.
        idleFor(180);
        assertEquals(5, MyApplication.lap);
        assertEquals(5, MyApplication.MyLocationLap.size());
        // The tone count stays at four, so the closing lap adds none.
        assertEquals(4, ShadowToneGenerator.getPlayedTones().size());
        dialog.dismiss();
        shadowOf(control).clickMenuItem(2);                 // opened again: the same view, a new dialog
        // Reopened, the dialog still shows lap 5.
        assertEquals("Lap 5", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lapdisplay)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // stopped and saved: the lap before the first mark and one after each of the five marks
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        shadowOf(control).clickMenuItem(1);                 // "Stop"
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String tcx = new String(Files.readAllBytes(new File(downloads, MyApplication.workout_start_time_mils + ".tcx").toPath()));
        // Splitting on the tag yields one piece more than there are occurrences, so subtracting 1
        // counts the laps.
        assertEquals(6, tcx.split("<Lap StartTime").length - 1);
    }

    /**
     * Checks the newest of n lap marks: its source, the dialog text, the tone at index n - 1 and
     * the last text spoken by Utils.AGV.tts.
     */
    private static void assertLaps(int n, Dialog dialog) {
        assertEquals(n, MyApplication.MyLocationLap.size());
        assertEquals("LAP", MyApplication.MyLocationLap.get(n - 1).source);
        assertEquals("Lap " + n, ((TextView) dialog.findViewById(R.id.lapdisplay)).getText().toString());
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(n - 1).type());
        assertEquals("Starting Lap " + n, shadowOf(Utils.AGV.tts).getLastSpokenText());
    }

    /**
     * Moves the looper clock forward, running the timer tasks that fall due.
     */
    private static void idleFor(int s) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s));
    }
}
