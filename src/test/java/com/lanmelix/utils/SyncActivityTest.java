/*
 * Runs the SyncActivity import screen the way a user would: open lists the download folder, pick
 * long-presses a file's row, and press clicks a button of the newest dialog. Each import is
 * checked through the history row, the distance and the GPX and TCX files written under the
 * workout's start time. The screen field holds the only live activity; open and the @After method
 * both end it, so successive opens within one test never overlap. The order pick, then press,
 * matters because press acts on whichever dialog was shown last.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.lanmelix.bluetooth.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

	private ListView list;
	private ActivityController<SyncActivity> screen;

	/** Opens the import screen, leaving the one before it as a user does with Back. */
	private ListView open() {
		// Ends the previous screen first, as repeatedImportsEachSaveTheirOwnWorkout opens the
		// screen three times.
		back();
		screen = Robolectric.buildActivity(SyncActivity.class).setup();
		list = screen.get().getListView();
		// Builds the row views, so that getChildAt in pick returns rows and not null.
		shadowOf(list).populateItems();
		return list;
	}

	@After
	public void back() {
		if (screen != null) screen.pause().stop().destroy();
	}

	/** Long press on the row of the file with this suffix, as a user picks a new file. */
	private void pick(String suffix) {
		// Every row whose path ends with the suffix is long-pressed, so a suffix matching two
		// files picks both.
		for (int i = 0; i < list.getCount(); i++)
			if (((Item) list.getItemAtPosition(i)).getPath().endsWith(suffix))
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gpxAndTcxMergeIntoNewWorkout() throws Exception {
		File dl = WorkoutFiles.downloads();
		WorkoutFiles.write(dl, "track.gpx", WorkoutFiles.gpx("Outdoor Running", 12, true));
		WorkoutFiles.write(dl, "heart.tcx", WorkoutFiles.tcx(12, 6));
		// Three rows: ".." and the two files written above.
		assertEquals(3, open().getCount());

		pick(".tcx");
		press(DialogInterface.BUTTON_NEGATIVE); // Add Other File
		pick(".gpx");
		press(DialogInterface.BUTTON_POSITIVE); // Save: the stop dialog opens
		press(DialogInterface.BUTTON_POSITIVE); // Ok

		// Both files start at T0, so the merged workout is keyed by T0.
		String start = String.valueOf(WorkoutFiles.T0);
		assertEquals(start, MyApplication.mydb.getWorkout(start));
		Cursor c = MyApplication.mydb.getData(start);
		c.moveToFirst();
		assertEquals("Run", c.getString(c.getColumnIndex("type")));
		// Twelve points one minute apart span minutes 0 to 11, which gives "00:11:00".
		assertEquals("00:11:00", c.getString(c.getColumnIndex("duration")));
		c.close();
		assertTrue(new File(dl, start + ".tcx").exists());
		MyGPXParser saved = new MyGPXParser(new File(dl, start + ".gpx"));
		assertTrue(saved.GpxParser());
		assertEquals(12, saved.mylocations.size());
	}

	/**
	 * One run of the app: a two-lap TCX, a GPX alone, then a one-lap TCX whose distance is its lap's;
	 * each saves its own history row with its own laps and distance.
	 */
	@Test
	public void repeatedImportsEachSaveTheirOwnWorkout() throws Exception {
		File dl = WorkoutFiles.downloads();
		// Every timestamp moves from 10h to 11h UTC, so this workout starts at T0 + 3600000.
		WorkoutFiles.write(dl, "two.tcx", WorkoutFiles.tcx(12, 6).replace("T10:", "T11:"));
		WorkoutFiles.write(dl, "track.gpx", WorkoutFiles.gpx("Outdoor Running", 8, true));
		// With lap equal to n no split marker is written, and the regex strips the trackpoint
		// distances only (the lap's distance is followed by "</Lap>"), leaving the lap's 100.0 as
		// the only distance.
		WorkoutFiles.write(dl, "one.tcx", WorkoutFiles.tcx(12, 12).replace("T10:", "T12:")
				.replaceAll("<DistanceMeters>\\d+\\.0</DistanceMeters>\n<Position>", "<Position>"));
		String[] picks = {"two.tcx", "track.gpx", "one.tcx"};
		long[] starts = {WorkoutFiles.T0 + 3600000L, WorkoutFiles.T0, WorkoutFiles.T0 + 7200000L};
		int[] laps = {2, 1, 1};
		// The expected 600 equals the sum of two.tcx's lap distances, 500 + 100, and not its last
		// trackpoint's 1100.
		String[] distances = {"600", "775.3", "100"};
		for (int i = 0; i < 3; i++) {
			open();
			pick(picks[i]);
			press(DialogInterface.BUTTON_POSITIVE); // Save: the stop dialog opens
			press(DialogInterface.BUTTON_POSITIVE); // Ok
			String start = String.valueOf(starts[i]);
			assertEquals(picks[i], start, MyApplication.mydb.getWorkout(start));
			String tcx = new String(Files.readAllBytes(new File(dl, start + ".tcx").toPath()));
			// Counts the "<Lap " openings in the saved TCX as the number of pieces minus one.
			assertEquals(picks[i], laps[i], tcx.split("<Lap ").length - 1);
			assertEquals(picks[i], distances[i], MyApplication.mydb.getDistance(start));
		}
	}

	@Test
	public void unreadableFileIsRefused() throws Exception {
		WorkoutFiles.write(WorkoutFiles.downloads(), "notes.gpx", "not a track");
		open();
		pick(".gpx");
		assertEquals("Invalid GPX/TCX file...", ShadowToast.getTextOfLatestToast());
	}
}
