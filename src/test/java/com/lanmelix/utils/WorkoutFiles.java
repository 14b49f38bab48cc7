/*
 * Builds the workout files that the import and upload tests read: downloads picks and creates the
 * folder the app exports to, write stores a string there, and gpx and tcx produce the XML. Every
 * timestamp comes from T0 plus whole minutes through time, formatted in UTC, so the tests can
 * predict start keys and durations.
 */
package com.lanmelix.utils;

import android.os.Environment;

import com.lanmelix.bluetooth.MyApplication;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * GPX and TCX files shaped like the ones StopActivity.Save writes: one point a minute from t0,
 * 0.001 degree (about 111 m) apart, elevation going 700, 710, 700 ..., heart rate 100 + i.
 */
public class WorkoutFiles {

	/**
	 * Every point time is T0 + i * 60000, so the value also serves as the start key the tests
	 * expect.
	 */
	public static final long T0 = 1577872800000L; // 2020-01-01T10:00:00Z

	/**
	 * Downloads on mounted storage as MyApplication.ExpDir; on a phone the public Downloads folder
	 * is the one StopActivity writes to (storage + "/Download"), under Robolectric only the latter.
	 */
	public static File downloads() {
		// The storage has to be marked mounted before the directory is read, so the app sees
		// usable external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Sets ExpDir for the whole app, so later exports and uploads use this folder; the result
		// of mkdirs is not checked.
		MyApplication.ExpDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
		MyApplication.ExpDir.mkdirs();
		return MyApplication.ExpDir;
	}

	public static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		// FileWriter replaces an existing file and uses the platform's default charset.
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	static String time(long t, boolean millis) {
		// With millis the literal ".000" is written; the times are whole minutes, so no digits are
		// lost either way.
		SimpleDateFormat f = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.000'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// UTC makes T0 print as 10:00:00, which the "T10:" replacements in SyncActivityTest rely
		// on.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(t);
	}

	public static String gpx(String name, int n, boolean millis) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"test\" version=\"1.1\">\n<trk><name>" + name + "</name><trkseg>\n");
		// Latitude rises by 0.001 per point, i % 2 * 10 means (i % 2) * 10 so the elevation
		// alternates 700 and 710, and the heart rate appears both as gpxtpx:hr and as a plain
		// heartrate tag.
		for (int i = 0; i < n; i++)
			s.append("<trkpt lat=\"" + (-23.5 + i * 0.001) + "\" lon=\"-46.6\"><ele>" + (700.0 + i % 2 * 10) + "</ele><time>" + time(T0 + i * 60000L, millis) + "</time>\n"
					+ "<extensions>\n<gpxtpx:TrackPointExtension>\n<gpxtpx:hr>" + (100 + i) + "</gpxtpx:hr><gpxtpx:cad>80</gpxtpx:cad><heartrate>" + (100 + i) + "</heartrate>\n"
					+ "</gpxtpx:TrackPointExtension>\n</extensions>\n</trkpt>\n");
		return s.append("\n</trkseg></trk></gpx>").toString();
	}

	/** n running trackpoints with heart rate 140 + i, 100 m apart; a lap marker before point lap. */
	public static String tcx(int n, int lap) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TrainingCenterDatabase\n  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n"
				+ "  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
				+ "\n<Activities><Activity Sport=\"Running\">\n\n<Notes>Outdoor Running</Notes>\n<Id>" + time(T0, true) + "</Id>\n<Lap StartTime=\"" + time(T0, true) + "\">\n<Track>");
		for (int i = 0; i < n; i++) {
			// For lap = 3 this closes the first lap with 120 s and 200.0 m and starts the next lap
			// one second after minute 2; with lap at n or above, no split is written.
			if (i == lap)
				s.append("</Track>\n<TotalTimeSeconds>" + (lap - 1) * 60 + "</TotalTimeSeconds>\n<DistanceMeters>" + (lap - 1) * 100 + ".0</DistanceMeters></Lap>\n"
						+ "\n<Lap StartTime=\"" + time(T0 + (lap - 1) * 60000L + 1000, true) + "\">\n<Track>");
			// The cumulative distance is i * 100, e.g. 1100.0 at the twelfth point.
			s.append("\n<Trackpoint><Time>" + time(T0 + i * 60000L, true) + "</Time>\n<DistanceMeters>" + i * 100 + ".0</DistanceMeters>\n"
					+ "<Position><LatitudeDegrees>-23.5</LatitudeDegrees><LongitudeDegrees>-46.6</LongitudeDegrees></Position>\n"
					+ "<Extensions>\n<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" CadenceSensor=\"Footpod\">\n<Speed>1.67</Speed>\n<RunCadence>80</RunCadence>\n</TPX></Extensions>\n"
					+ "<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\"><Value>" + (140 + i) + "</Value></HeartRateBpm>\n</Trackpoint>\n");
		}
		// The closing lap always reports 60 s and 100.0 m, whatever n and lap are.
		return s.append("</Track>\n<TotalTimeSeconds>60</TotalTimeSeconds>\n<DistanceMeters>100.0</DistanceMeters>\n</Lap>\n"
				+ "      <Creator xsi:type=\"Device_t\">\n        <Name>x</Name>\n      </Creator>\n</Activity></Activities></TrainingCenterDatabase>").toString();
	}
}
