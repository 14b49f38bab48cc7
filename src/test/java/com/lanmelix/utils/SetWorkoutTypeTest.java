/*
 * Picks the third sport in SetWorkoutType's list. The test checks that the activity finishes and
 * that "Swim" is kept both in MyApplication.WorkoutType and in the "prefExercise" preference.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.lanmelix.bluetooth.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetWorkoutTypeTest {

	@Test
	public void pickedSportIsKept() {
		SetWorkoutType act = Robolectric.buildActivity(SetWorkoutType.class).setup().get();
		ListView lv = act.getListView();
		// Builds the row views so getChildAt(2) returns a view to click.
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(2), 2, 2);

		assertTrue(act.isFinishing());
		assertEquals("Swim", MyApplication.WorkoutType);
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The default "Run" makes a missing preference fail the check.
		assertEquals("Swim", app.sharedPrefs.getString("prefExercise", "Run"));
	}
}
