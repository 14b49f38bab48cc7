/*
 * Checks the options screen of a workout saved under a phone-number username. Clicking list
 * position 3 starts an activity whose data URL, opened while StubServer runs, returns a page
 * listing the GPX track. The same click with the server stopped starts nothing. The GPX is written
 * to Downloads under the same start time that is passed to the screen as its "start" extra.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.lanmelix.stubserver.StubServer;
import com.lanmelix.utils.WorkoutFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** The history's "View GPS Route" for a phone-number username, and with the trainer site away. */
@RunWith(RobolectricTestRunner.class)
public class ViewRouteTest {

    @Test
    public void routePageListsUploadedTrackElseNothingOpens() throws Exception {
        StubServer.start();
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The file name matches the "start" extra below, so both name the same workout.
        WorkoutFiles.write(dir, "1577872800000.gpx", WorkoutFiles.gpx("Run", 3, false));
        MyApplication.username = "+351912345678"; // MyApplication falls back to the phone number
        ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class,
                new Intent().putExtra("start", "1577872800000")).setup().get();

        shadowOf(options.getListView()).performItemClick(3);
        String page;
        // getNextStartedActivity also takes that intent off the queue, so the check at the end
        // sees only what the second click starts.
        try (InputStream in = new URL(shadowOf(options).getNextStartedActivity().getDataString()).openStream()) {
            page = new String(in.readAllBytes());
        }
        assertTrue(page, page.contains("<p>3 track points</p>"));
        assertTrue(page, page.contains("<td>1</td><td>-23.5</td><td>-46.6</td><td>700.0</td><td>2020-01-01T10:00:00Z</td>"));

        StubServer.stop();
        try {
            shadowOf(options.getListView()).performItemClick(3);
        } finally {
            // Restarting in finally keeps the server up for later tests even when the click
            // throws.
            StubServer.start();
        }
        // Null here means the click with the server stopped started no activity at all.
        assertNull(shadowOf(options).getNextStartedActivity());
    }
}
