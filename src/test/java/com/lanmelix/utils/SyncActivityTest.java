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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {

	private ListView list;

	private ListView open() {
		list = Robolectric.buildActivity(SyncActivity.class).setup().get().getListView();
		shadowOf(list).populateItems();
		return list;
	}

	/** Long press on the row of the file with this suffix, as a user picks a new file. */
	private void pick(String suffix) {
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
		assertEquals(3, open().getCount());

		pick(".tcx");
		press(DialogInterface.BUTTON_NEGATIVE); // Add Other File
		pick(".gpx");
		press(DialogInterface.BUTTON_POSITIVE); // Save: the stop dialog opens
		press(DialogInterface.BUTTON_POSITIVE); // Ok

		String start = String.valueOf(WorkoutFiles.T0);
		assertEquals(start, MyApplication.mydb.getWorkout(start));
		Cursor c = MyApplication.mydb.getData(start);
		c.moveToFirst();
		assertEquals("Run", c.getString(c.getColumnIndex("type")));
		assertEquals("00:11:00", c.getString(c.getColumnIndex("duration")));
		c.close();
		assertTrue(new File(dl, start + ".tcx").exists());
		MyGPXParser saved = new MyGPXParser(new File(dl, start + ".gpx"));
		assertTrue(saved.GpxParser());
		assertEquals(12, saved.mylocations.size());
	}

	@Test
	public void unreadableFileIsRefused() throws Exception {
		WorkoutFiles.write(WorkoutFiles.downloads(), "notes.gpx", "not a track");
		open();
		pick(".gpx");
		assertEquals("Invalid GPX/TCX file...", ShadowToast.getTextOfLatestToast());
	}
}
