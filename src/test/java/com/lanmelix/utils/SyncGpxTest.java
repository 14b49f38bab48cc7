/*
 * Checks that SyncGpx lists only GPX files, stores the one clicked as "virtual_route" and closes
 * with result code 100. It then clears the app's parsed virtual and guided routes and calls
 * initialize, which must rebuild both from that stored path, each with the file's 12 points.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncGpxTest {

	@Test
	public void pickedGpxIsTheRouteAfterRestart() throws Exception {
		File dl = WorkoutFiles.downloads();
		// a route made elsewhere, with times without milliseconds
		File route = WorkoutFiles.write(dl, "route.gpx", WorkoutFiles.gpx("Route", 12, false));
		WorkoutFiles.write(dl, "hr.tcx", WorkoutFiles.tcx(12, 6));
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// Both route preferences are turned on so that initialize loads both routes.
		MyApplication._prefsEditor.putBoolean("use_virtual_route", true).putBoolean("use_guided_route", true).commit();

		SyncGpx act = Robolectric.buildActivity(SyncGpx.class).setup().get();
		ListView lv = act.getListView();
		shadowOf(lv).populateItems();
		assertEquals(2, lv.getCount()); // ".." and the gpx only
		assertEquals("route", ((TextView) lv.getChildAt(1).findViewById(R.id.TextView01)).getText().toString());
		lv.performItemClick(lv.getChildAt(1), 1, 1);

		assertEquals(100, shadowOf(act).getResultCode());
		assertTrue(act.isFinishing());
		assertEquals(route.getAbsolutePath(), app.sharedPrefs.getString("virtual_route", "none"));

		// Emptying the fields before initialize makes the sizes below prove that the file was
		// parsed again.
		app.myGPXVirtual = app.myGPXRoute = null;
		app.initialize();
		assertEquals(12, app.myGPXVirtual.mylocations.size());
		assertEquals(12, app.myGPXRoute.mylocations.size());
	}
}
