/*
 * Writes TCX files with WorkoutFiles and parses them with ReadTCX. The results come back through
 * static lists and fields of MyApplication and static getters of ReadTCX. The lists are cleared
 * before each parse because they are static and may still hold points from earlier tests.
 */
package com.lanmelix.gpxparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.utils.WorkoutFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReadTCXTest {

	@Test
	public void readsLapsAndHeartRateOfSavedTcx() throws Exception {
		File f = WorkoutFiles.write(WorkoutFiles.downloads(), "123.tcx", WorkoutFiles.tcx(12, 6));
		MyApplication.MyLocationIHR.clear();
		MyApplication.MyLocationILap.clear();

		assertTrue(new ReadTCX(f.getPath()).parse());
		assertEquals("Running", ReadTCX.getSport());
		assertEquals("2020-01-01T10:00:00.000Z", ReadTCX.getStartTime());
		assertEquals(2, MyApplication.MyLocationILap.size());
		// The second lap is stamped 5 min 1 s after T0, that is T0 + 301000 ms.
		assertEquals(WorkoutFiles.T0 + 5 * 60000L + 1000, MyApplication.MyLocationILap.get(1).timestamp);
		assertEquals(12, MyApplication.MyLocationIHR.size());
		// Point 7 lies 7 min after T0, at 700 m, with heart rate 147.
		assertEquals(147, MyApplication.MyLocationIHR.get(7).hr);
		assertEquals(WorkoutFiles.T0 + 7 * 60000L, MyApplication.MyLocationIHR.get(7).timestamp);
		assertEquals(700f, MyApplication.MyLocationIHR.get(7).distance, 0.01);
	}

	/** Three laps of 300, 400 and 400 m: each lap is marked at the distance covered before it. */
	@Test
	public void marksEachLapAtItsStartDistance() throws Exception {
		// The first replace closes the lap before the 10:08 point at 400 m and opens a lap
		// starting at 10:07:01. The second replace raises the file's final lap from 100 to 400 m.
		String tcx = WorkoutFiles.tcx(12, 4).replace("\n<Trackpoint><Time>2020-01-01T10:08:", "</Track>\n<DistanceMeters>400.0</DistanceMeters></Lap>\n"
				+ "<Lap StartTime=\"2020-01-01T10:07:01.000Z\">\n<Track>\n<Trackpoint><Time>2020-01-01T10:08:")
				.replace("<DistanceMeters>100.0</DistanceMeters>\n</Lap>", "<DistanceMeters>400.0</DistanceMeters>\n</Lap>");
		File f = WorkoutFiles.write(WorkoutFiles.downloads(), "laps.tcx", tcx);
		MyApplication.MyLocationIHR.clear();
		MyApplication.MyLocationILap.clear();
		// Reset here because the final total is checked against it at the end.
		MyApplication.LastDist = 0;

		assertTrue(new ReadTCX(f.getPath()).parse());
		assertEquals(3, MyApplication.MyLocationILap.size());
		assertEquals(0f, MyApplication.MyLocationILap.get(0).distance, 0.01);
		assertEquals(300f, MyApplication.MyLocationILap.get(1).distance, 0.01);
		assertEquals(700f, MyApplication.MyLocationILap.get(2).distance, 0.01);
		// 300 + 400 + 400 = 1100 m, while the lap marks are the running sums before each lap: 0,
		// 300 and 700.
		assertEquals(1100f, MyApplication.LastDist, 0.01);
	}
}
