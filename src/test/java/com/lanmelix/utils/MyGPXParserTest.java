/*
 * Writes a 12-point GPX into the app's external files folder, set as MyApplication.ExtDir, then
 * parses it by bare file name. The test checks the name, points, heart rate, start time, duration,
 * distance and climb.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bluetooth.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MyGPXParserTest {

	/** The restore path of MyService: a saved "<start>.gpx" named by the String constructor. */
	@Test
	public void readsSavedGpxByName() throws Exception {
		WorkoutFiles.downloads();
		MyApplication.ExtDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		WorkoutFiles.write(MyApplication.ExtDir, "123.gpx", WorkoutFiles.gpx("Outdoor Running", 12, true));

		MyGPXParser p = new MyGPXParser("123.gpx");
		assertTrue(p.GpxParser());
		assertEquals("Outdoor Running", p.mname);
		assertEquals(12, p.mylocations.size());
		assertEquals(105, p.mylocations.get(5).hr);
		assertEquals(WorkoutFiles.T0, (long) p.time1);
		// Twelve points give eleven gaps of 60000 ms each.
		assertEquals(11 * 60000L, (long) p.duration);
		// Eleven legs of about 110.75 m make about 1218.25 m, accepted within 2 m.
		assertEquals(11 * 110.75, p.distance, 2);
		// only the six climbs of 10 m count
		assertEquals(60.0, p.elevation, 0.01);
	}
}
