/*
 * Before each test, a workout is recorded and saved through ControlActivity. This leaves the
 * save's follow-up dialog as the latest one, the start time in start, and the .csv, .gpx and .tcx
 * files in Downloads. Two tests press that dialog's buttons: neutral shares the files and positive
 * opens the upload dialog. The third opens the history's options list and works through items 0,
 * 1, 2 and 4, ending in deletion. assertSends checks each chooser the way a receiving app would
 * see it, querying every content URI for the name and size of its file.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/** A saved workout's files shared, handed to Drive, and the workout deleted. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutFilesTest {
    Application app;
    ControlActivity activity;
    /**
     * Downloads on the emulated external storage, where the saved files are looked up.
     */
    File downloads;
    /**
     * The workout's start in milliseconds, as text; it is the base name of each saved file.
     */
    String start;

    /** A workout recorded and saved through the launcher, as ControlActivityTest does. */
    @Before
    public void recordAndSave() throws Exception {
        app = ControlActivityTest.prepareDevice();
        downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        // FileProvider keeps its roots for the process; each test here has a storage folder of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(ControlActivity.class).setup().get();
        // Flags 0 and start id 1 deliver one start command to the newly created service.
        Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        shadowOf(activity).clickMenuItem(ControlActivity.START);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        // Twelve fixes 5 s apart, with the first argument growing by 0.0002 each time, so the last
        // comes 55 s after the first.
        for (int i = 0; i < 12; i++) {
            shadowOf(lm).simulateLocation(ControlActivityTest.fix(i * 0.0002, 8, now + i * 5000));
        }
        // Runs the posted location callbacks before the workout is stopped.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(ControlActivity.STOP);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        start = String.valueOf(MyApplication.workout_start_time_mils);
        // Drops the intents started while recording, so each test's getNextStartedActivity sees
        // only what that test triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void shareAfterSaveSendsTheThreeFiles() throws Exception {
        // The latest dialog once recordAndSave has finished.
        AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(share.getWindow().getAttributes().token);    // in the activity's window
        share.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // The share button lists .tcx, .gpx, .csv, the reverse of the options list's order;
        // assertSends checks the URIs in the order given.
        assertSends(shadowOf(app).getNextStartedActivity(), ".tcx", ".gpx", ".csv");
    }

    @Test
    public void syncAfterSaveOpensTheUploadDialog() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's click show its dialog before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper();
        AlertDialog sync = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(sync.findViewById(R.id.spinner_apps));
        assertNotNull(sync.getWindow().getAttributes().token);
    }

    @Test
    public void optionsOfASavedWorkout() throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idles so the page switch completes before pages[2] is read.
        ShadowLooper.idleMainLooper();
        ListView history = ((ListActivityFragment) activity.pages[2]).getListView();
        // A long click on history row 0 starts the options activity, and that intent is used as is
        // to build ActivityOptions.
        history.getOnItemLongClickListener().onItemLongClick(history, history, 0, 0);
        ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = options.getListView();

        // Items 0 to 2 in turn: 0 shows a dialog with the app spinner, 1 a share chooser, and 2 a
        // chooser whose inner send intent is bound to a single package.
        shadowOf(list).performItemClick(0);
        assertNotNull(ShadowAlertDialog.getLatestDialog().findViewById(R.id.spinner_apps));
        shadowOf(list).performItemClick(1);
        assertSends(shadowOf(options).getNextStartedActivity(), ".csv", ".gpx", ".tcx");
        shadowOf(list).performItemClick(2);
        Intent drive = shadowOf(options).getNextStartedActivity();
        assertEquals("com.google.android.apps.docs",
                ((Intent) drive.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertSends(drive, ".csv", ".gpx", ".tcx");
        // "View GPS Route" (3): ViewRouteTest

        shadowOf(list).performItemClick(4);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmation, the database has no rows left, all three files are gone and the
        // options screen is finishing.
        ShadowLooper.idleMainLooper();
        assertEquals(0, MyApplication.mydb.numberOfRows());
        for (String ext : new String[]{".csv", ".gpx", ".tcx"}) {
            assertFalse(ext, new File(downloads, start + ext).exists());
        }
        assertTrue(options.isFinishing());
    }

    /** A chooser over ACTION_SEND_MULTIPLE whose content URIs resolve to the workout's files. */
    void assertSends(Intent chooser, String... exts) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Without the read grant flag, the receiving app could not open the content URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly one URI per extension, matched by position: uris.get(i) belongs with exts[i].
        assertEquals(exts.length, uris.size());
        for (int i = 0; i < exts.length; i++) {
            Uri uri = uris.get(i);
            assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
            // The query goes through the app's ContentResolver to the provider named by the URI's
            // authority, as a receiver's query would.
            try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
                c.moveToFirst();
                assertEquals(start + exts[i], c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // The file on disk must be non-empty, and the size the provider reports must equal
                // it.
                long size = new File(downloads, start + exts[i]).length();
                assertTrue(size > 0);
                assertEquals(size, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }
}
