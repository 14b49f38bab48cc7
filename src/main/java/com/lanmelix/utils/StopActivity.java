/*
 * Ends a workout, writes its recorded samples to .gpx, .tcx and .csv files in the Downloads
 * folder, and records a summary row through MyApp.mydb. It has two paths. XstopDialog asks for
 * sport and distance, and its Ok handler calls XSave, which writes the files and offers to upload
 * or share them. stopDialog counts each sample source, lets the user keep or drop each one, and
 * its Ok handler calls Save, which merges the chosen sources with the lap marks by timestamp and
 * writes laps into the TCX. All state passes through static fields and the MyApplication
 * singleton, so the constructor must run first to set MyApp, ctx and act.
 */
package com.lanmelix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.MyApplication.MyLocation;
import com.lanmelix.library.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

public class StopActivity {

	/**
	 * Static so that the static dialogs and their listeners can reach them; the constructor sets
	 * them, and each new instance replaces the previous values for every caller.
	 */
	static Context ctx;
	static MyApplication MyApp;
	/**
	 * stopDialog sets these flags from the sample counts, its Ok handler updates them from the
	 * checkboxes, and Save reads them to decide which lists to merge.
	 */
	static boolean hasgps, hascsc, hashr;
	static Activity act;

	/**
	 * Only stores the context, the activity and the singleton; without it the static methods would
	 * use null ctx and MyApp.
	 */
	public StopActivity(Context c, Activity a) {
		MyApp = MyApplication.getInstance();
		ctx = c;
		act = a;
	}

	public static void XstopDialog() {
		// The end time is kept in three forms (Calendar, millis, Date); the millis form is the one
		// the duration and file code read.
		MyApp.workout_end_time = Calendar.getInstance();
		MyApp.workout_end_time_mils = MyApp.workout_end_time.getTimeInMillis();
		MyApp.workout_end_time_date = MyApp.workout_end_time.getTime();
		// Outdoor with zero distance is the default; the indoor branch below overrides it.
		MyApp.indoor = "0";
		MyApp.WorkoutDistance = "0";
		// Fewer than 10 GPS fixes count as indoor. Clearing the list makes the isEmpty checks at
		// 107 and 116 treat the run as indoor. Tsecs then comes from the wall clock: a start of
		// 1,000,000 ms and an end of 1,600,000 ms give 600 s. The distance is taken from the last
		// CSC sample, if any.
		if (MyApp.MyLocationGPS.size() < 10) {
			MyApp.MyLocationGPS.clear();
			MyApp.indoor = "1";
			MyApp.Tsecs = (MyApp.workout_end_time_mils - MyApp.workout_start_time_mils) / 1000;
			if (!MyApp.MyLocationCSC.isEmpty())
				MyApp.WorkoutDistance = MyApp.formatter
						.format(MyApp.MyLocationCSC.get(
								MyApp.MyLocationCSC.size() - 1).distance);
		} else
			MyApp.WorkoutDistance = MyApp.formatter.format(MyApp.Tdis);
		// The finished flag is committed before the dialog shows, so it persists even if the
		// dialog is never answered; XSave checks it before offering to share.
		MyApp.workout_finished = true;
		MyApp._prefsEditor.putBoolean("workout_finished", MyApp.workout_finished);
		MyApp._prefsEditor.commit();
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		// With no negative button and no cancel, Ok is the only way out, so the save always runs.
		alert.setCancelable(false);
		alert.setTitle("Activity Type");

		LinearLayout layoutDistance = new LinearLayout(ctx);
		LinearLayout layoutSet = new LinearLayout(ctx);
		LinearLayout layout = new LinearLayout(ctx);
		layoutDistance.setOrientation(LinearLayout.HORIZONTAL);
		layoutSet.setOrientation(LinearLayout.HORIZONTAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView label_input1 = new TextView(ctx);
		final Spinner workout_type = new Spinner(ctx);

		// Creating adapter for spinner
		ArrayList<String> arrayList1 = new ArrayList<String>();
		// The order of these labels fixes the spinner indices used in the preselection below.
		arrayList1.add("Running");
		arrayList1.add("Biking");
		arrayList1.add("Other");
		ArrayAdapter<String> adp = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_spinner_dropdown_item, arrayList1);
		workout_type.setAdapter(adp);

		// Preselect the current workout type
		if (MyApp.WorkoutType.equals("Run")) {
			// The stored type uses short codes ("Run", "Ride") while the spinner shows long
			// labels; any other code selects "Other" at index 2.
			workout_type.setSelection(0);
		} else if (MyApp.WorkoutType.equals("Ride"))
			workout_type.setSelection(1);
		else
			workout_type.setSelection(2);
		final EditText input1 = new EditText(ctx);
		input1.setText(MyApp.WorkoutDistance);
		// Number input accepts digits only, so the typed distance is whole meters.
		input1.setInputType(InputType.TYPE_CLASS_NUMBER);
		label_input1.setText("Distance(meters): ");
		layoutDistance.addView(label_input1);
		layoutDistance.addView(input1);
		layoutSet.addView(workout_type);
		layout.addView(layoutSet);
		layout.setPadding(20, 20, 20, 20);
		alert.setView(layout);
		// The editable distance row appears only when there are neither GPS nor CSC samples;
		// otherwise the field still holds the computed distance and is read back unchanged.
		if (MyApp.MyLocationGPS.isEmpty() && MyApp.MyLocationCSC.isEmpty())
			layout.addView(layoutDistance);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MyApp.WorkoutDistance = input1.getText().toString();
				// An emptied distance field counts as no distance.
				if (MyApp.WorkoutDistance.isEmpty()) MyApp.WorkoutDistance = "0";
				// The long spinner label is stored here. It is mapped back to a short code only
				// after a successful save at 134, so XSave writes the long label into the files.
				MyApp.WorkoutType = workout_type.getSelectedItem().toString();
				MyApp.WorkoutSet = "Outdoor" + " " + MyApp.WorkoutType;
				// With no GPS fixes, two points are built from the current location and stamped
				// with the start and end times, so the GPX and TCX each get a start and an end
				// point.
				if (MyApp.MyLocationGPS.isEmpty()) {
					MyApp.WorkoutSet = "Indoor" + " " + MyApp.WorkoutType;
					MyApp.LocIni = MyApp.getLocation();
					MyApp.LocIni.setTime(MyApp.workout_start_time_mils);
					MyApp.LocEnd = MyApp.getLocation();
					MyApp.LocEnd.setTime(MyApp.workout_end_time_mils);
					MyApp.MyLocationGPS.add(new MyLocation(MyApp.LocIni));
					MyApp.MyLocationGPS.add(new MyLocation(MyApp.LocEnd));
					// A starting HR sample is added only when none was recorded, so real HR data
					// is not preceded by a synthetic one.
					if (MyApp.MyLocationHR.isEmpty()) {
						MyApp.MyLocationHR.add(new MyLocation("HR", MyApp.LocIni, MyApp.workout_start_time_mils, MyApp.LastHR, 0));
					}
					// The "passive" provider marks the end point so XSave writes its trackpoint
					// without a Position.
					MyApp.LocEnd.setProvider("passive");
					// This parses the typed distance, "0" when the field was emptied.
					MyApp.MyLocationHR.add(new MyLocation("HR", MyApp.LocEnd, MyApp.LastHR, MyApp.getSpeed(0), Float.parseFloat(MyApp.WorkoutDistance)));
				}
				// The started/finished flags and the database row change only when all files were
				// written; on failure the workout stays in its current state.
				if (XSave(ctx)) {
					MyApp.setstarted(false);
					MyApp.setfinished(true);
					if (MyApp.WorkoutType.equals("Biking")) {
						MyApp.WorkoutType = "Ride";
					} else if (MyApp.WorkoutType.equals("Running"))
						MyApp.WorkoutType = "Run";
					// Tsecs is in seconds and is multiplied by 1000 for Utils.getTime; for outdoor
					// workouts this path leaves Tsecs at whatever value it already had.
					MyApp.mydb.insertWorkout(MyApp.WorkoutType,
							MyApp.WorkoutSet, Utils.getTime(MyApp.Tsecs * 1000),
							String.valueOf(MyApp.workout_start_time_mils),
							String.valueOf(MyApp.workout_end_time_mils),
							MyApp.WorkoutDistance, MyApp.indoor);
				}
			}
		});
		alert.show();
	}

	/**
	 * Returns false after a toast if any step throws, true otherwise. The TCX and CSV come from
	 * one list, the GPX from the GPS list.
	 */
	public static boolean XSave(Context ctx) {
		// A local flag, separate from the static hascsc, recording whether real CSC samples exist;
		// it turns off the speed/power/cadence extensions when another list stands in.
		boolean hascsc = true;
		// While the workout is still running, the end time is refreshed to now so the fallback
		// duration below covers it.
		if (MyApp.getstarted()) {
			MyApp.workout_end_time_mils = System.currentTimeMillis();
		}
		// Falls back to wall-clock time when Tsecs is zero; integer division drops the remainder,
		// so 90,500 ms gives 90 s.
		int dur = (int) MyApp.Tsecs;
		if (dur == 0) {
			dur = (int) ((MyApp.workout_end_time_mils - MyApp.workout_start_time_mils) / 1000);
		}
		// All three files share the start time in millis as their base name; FileWriter truncates,
		// so saving again for the same start overwrites them.
		MyApp.start = String.valueOf(MyApp.workout_start_time_mils);
		File gps = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, MyApp.start + ".gpx");
		File tcx = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, MyApp.start + ".tcx");
		File csv = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, MyApp.start + ".csv");
		Toast.makeText(ctx,
				"Try to saved:" + Environment.DIRECTORY_DOWNLOADS + "/"
						+ MyApp.start, Toast.LENGTH_SHORT).show();
		try {
			FileWriter fwgps = new FileWriter(gps.getAbsoluteFile());
			BufferedWriter bwgps = new BufferedWriter(fwgps);
			FileWriter fwtcx = new FileWriter(tcx.getAbsoluteFile());
			BufferedWriter bwtcx = new BufferedWriter(fwtcx);
			FileWriter fwcsv = new FileWriter(csv.getAbsoluteFile());
			BufferedWriter bwcsv = new BufferedWriter(fwcsv);
			bwcsv.write("timestamp,latitude,longitute,elevation,speed,cadence,power,heartrate"
					+ "\n");

			// Setting the zone to UTC makes the literal 'Z' suffix correct; timestamps keep their
			// real milliseconds.
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			bwgps.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n");
			bwgps.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"iMax\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\">\n");
			bwgps.write("<trk>" + "<name>" + MyApp.WorkoutType + "</name>"
					+ "<trkseg>" + "\n");
			bwtcx.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<TrainingCenterDatabase xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">"
					+ "\n");
			bwtcx.write("<Activities><Activity Sport=\"" + MyApp.WorkoutType
					+ "\">" + "\n");
			bwtcx.write("<Notes>" + MyApp.WorkoutSet + "</Notes>" + "\n");
			bwtcx.write("<Id>"
					+ format.format(MyApp.workout_start_time_mils) + "</Id>"
					+ "\n");
			bwtcx.write("<Lap StartTime=\""
					+ format.format(MyApp.workout_start_time_mils) + "\">"
					+ "\n");

			bwtcx.write("<TotalTimeSeconds>" + String.valueOf(dur)
					+ "</TotalTimeSeconds>" + "\n");
			bwtcx.write("<DistanceMeters>" + MyApp.WorkoutDistance
					+ "</DistanceMeters>" + "\n");
			bwtcx.write("<Track>" + "\n");
			Toast.makeText(MyApp.appcontext,
					"HeartRate points = " + String.valueOf(MyApp.MyLocationHR.size()),
					Toast.LENGTH_SHORT).show();
			// Without CSC samples, the HR list or else the GPS list is assigned in its place. This
			// is a reference assignment, so MyLocationCSC then names that same list object for the
			// rest of the app.
			Location l;
			if (MyApp.MyLocationCSC.isEmpty()) {
				hascsc = false;
				if (!MyApp.MyLocationHR.isEmpty()) {
					MyApp.MyLocationCSC = MyApp.MyLocationHR;
				} else
					MyApp.MyLocationCSC = MyApp.MyLocationGPS;
			}
			for (int i = 0; i < MyApp.MyLocationCSC.size(); i++) {
				l = MyApp.MyLocationCSC.get(i).location;
				// Samples with no location are left out of the CSV, and get no Position in the TCX.
				if (l != null) {
					bwcsv.write(String.format("%d", MyApp.MyLocationCSC.get(i).timestamp)
							+ ","
							+ String.valueOf(l.getLatitude())
							+ ","
							+ String.valueOf(l.getLongitude())
							+ ","
							+ String.valueOf(l.getAltitude()) + ","
							+ String.valueOf(MyApp.MyLocationCSC.get(i).speed)+ ","
							+ String.valueOf(MyApp.MyLocationCSC.get(i).cadence)+ ","
							+ String.valueOf(MyApp.MyLocationCSC.get(i).power)+ ","
							+ String.valueOf(MyApp.MyLocationCSC.get(i).hr)+ ","
							+ "\n");
				}
				// Dividing by 3.6 converts km/h to m/s: 36 becomes 10.
				String speed = MyApp.formatter.format(MyApp.MyLocationCSC.get(i).speed / 3.6);

				bwtcx.write("<Trackpoint><Time>" + format.format(MyApp.MyLocationCSC.get(i).timestamp) + "</Time>" + "\n");
				// Each trackpoint carries its sample's own distance, not a running maximum as in
				// Save.
				bwtcx.write("<DistanceMeters>"+ MyApp.formatter.format(MyApp.MyLocationCSC.get(i).distance)+ "</DistanceMeters>" + "\n");
				if (hascsc) {
					bwtcx.write("<Extensions>"
							+ "\n"
							+ "<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" CadenceSensor=\"Bike\">"
							+ "\n" + "<Speed>" + speed + "</Speed>" + "\n"
							+ "<Watts>"
							+ String.valueOf((int) MyApp.MyLocationCSC.get(i).power)
							+ "</Watts>" + "\n" + "</TPX>" + "</Extensions>" + "\n"
							+ "<Cadence>" + String.valueOf(MyApp.MyLocationCSC.get(i).cadence)
							+ "</Cadence>" + "\n");
				}
				// Zero or negative heart rates are left out rather than written as 0 bpm.
				if (MyApp.MyLocationCSC.get(i).hr > 0) {
					bwtcx.write("<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">"
							+ "<Value>"
							+ String.valueOf(MyApp.MyLocationCSC.get(i).hr)
							+ "</Value></HeartRateBpm>" + "\n");
				}
				// Points from the "passive" provider, or with no location, are written without a
				// Position.
				if (l != null && !l.getProvider().equals("passive")) {
					bwtcx.write("<Position>" + "<LatitudeDegrees>"
							+ String.valueOf(l.getLatitude())
							+ "</LatitudeDegrees>"
							+ "<LongitudeDegrees>"
							+ String.valueOf(l.getLongitude())
							+ "</LongitudeDegrees>" + "</Position>" + "\n");
				}
				bwtcx.write("</Trackpoint>" + "\n");
			}
			bwtcx.write("\n</Track></Lap></Activity></Activities></TrainingCenterDatabase>");
			// The TCX and CSV are closed before the GPX loop starts, so they stay complete even if
			// that loop throws.
			bwtcx.close();
			bwcsv.close();
			// The GPX is built only from the GPS list, so for indoor workouts it holds just the
			// two synthetic points from the dialog. Each entry's location is dereferenced, and its
			// time comes from the Location rather than the sample timestamp.
			for (int i = 0; i < MyApp.MyLocationGPS.size(); i++) {
				l = MyApp.MyLocationGPS.get(i).location;
				int hr = MyApp.MyLocationGPS.get(i).hr;
				bwgps.write("<trkpt lat=\"" + String.valueOf(l.getLatitude())
						+ "\" lon=\"" + String.valueOf(l.getLongitude())
						+ "\">" + "<ele>"
						+ String.valueOf(l.getAltitude()) + "</ele>" + "<time>"
						+ format.format(l.getTime()) + "</time>\n"
						+ "<extensions>\n" + "<gpxtpx:TrackPointExtension>\n"
						+ "<gpxtpx:hr>" + String.valueOf(hr)+"</gpxtpx:hr>"
						+ "<heartrate>" + String.valueOf(hr)+"</heartrate>\n"
						+ "</gpxtpx:TrackPointExtension>\n"
						+ "</extensions>\n" + "</trkpt>\n");
			}
			bwgps.write("</trkseg></trk></gpx>");
			bwgps.close();
			Toast.makeText(ctx,
					"File saved:" + Environment.DIRECTORY_DOWNLOADS + "/" + MyApp.start,
					Toast.LENGTH_SHORT).show();

			// The share prompt is built only after all three files are closed.
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("Share Workout Files ?");
			alertDialog.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog.setPositiveButton("Sync TCX",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new Utils(MyApp.act);
							Utils.DialogUpload(ctx, tcx);
						}
					});
			alertDialog.setNeutralButton("Share",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Sharing sends the TCX and GPX files; the CSV is not included.
							ArrayList<Uri> uris = new ArrayList<Uri>();
							uris.add(Uri.fromFile(tcx));
							uris.add(Uri.fromFile(gps));
							ShareFiles.send(ctx, uris);
						}
					});
			// The prompt shows only when the finished flag is set, which XstopDialog does before
			// calling here.
			if (MyApp.workout_finished)
				alertDialog.show();
		} catch (Exception e) {
			Toast.makeText(ctx, "Error saving file " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * Shows the source-selection dialog; its Ok handler calls Save and then Utils.DialogShare.
	 */
	public static void stopDialog() {
		// The flags are reset on each call, so counts from an earlier dialog do not carry over.
		hasgps = hascsc = hashr = false;		
		// A source counts only with more than 10 samples, that is 11 or more.
		if (MyApp.MyLocationHR.size() > 10) hashr = true;
		if(MyApp.MyLocationGPS.size() > 10){	
			hasgps = true;
		}else {
			MyApp.LocIni = MyApp.getLocation();			
			MyApp.WorkoutDistance = "0";
			MyApp.Tsecs = (MyApp.workout_end_time_mils - MyApp.workout_start_time_mils ) / 1000;
			MyApp.LocEnd = MyApp.getLocation();
			MyApp.LocEnd.setTime(MyApp.workout_end_time_mils);
			MyApp.LocIni.setTime(MyApp.workout_start_time_mils);
		}
		// When enough CSC samples exist, the duration spans the first to the last sample:
		// 1,000,000 ms to 4,600,000 ms gives 3600 s, replacing the wall-clock value.
		if (MyApp.MyLocationCSC.size() > 10) {
			MyApp.Tsecs = (MyApp.MyLocationCSC.get(MyApp.MyLocationCSC.size()-1).timestamp - 
					MyApp.MyLocationCSC.get(0).timestamp) / 1000;
			hascsc = true;
		}
		// This only ever sets hasvirtual to true; an earlier true value is not cleared here.
		if (MyApp.MyLocationVirtual.size() > 10) 
			MyApp.hasvirtual = true;
		// The larger of the two distance totals is offered as the default, so the smaller source
		// is ignored.
		if (MyApp.Tdis > MyApp.LastDist)
			MyApp.WorkoutDistance = MyApp.formatter.format (MyApp.Tdis);
		else
			MyApp.WorkoutDistance = MyApp.formatter.format (MyApp.LastDist);
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setCancelable(false);
		alert.setTitle("Activity Type");

		LinearLayout layoutDistance = new LinearLayout(ctx);
		LinearLayout layoutSet = new LinearLayout(ctx);
		LinearLayout layout = new LinearLayout(ctx);
		LinearLayout layoutPoints = new LinearLayout(ctx);
		layoutDistance.setOrientation(LinearLayout.HORIZONTAL);
		layoutSet.setOrientation(LinearLayout.HORIZONTAL);
		layoutPoints.setOrientation(LinearLayout.VERTICAL);
		layout.setOrientation(LinearLayout.VERTICAL);
		final TextView label_input1 = new TextView(ctx);
		final Spinner workout_type = new Spinner(ctx);
		
		// Each checkbox starts checked exactly when its source passed the threshold; a hidden box
		// stays unchecked, so Ok turns that source's flag off.
		final CheckBox usegps = new CheckBox(ctx);
		usegps.setChecked(hasgps);
		if (!hasgps)
			usegps.setVisibility(View.GONE);
		else usegps.setText("Use GPS "+String.valueOf(MyApp.MyLocationGPS.size())+" Points ");
		final CheckBox usecsc = new CheckBox(ctx);
		usecsc.setChecked(hascsc);
		if (!hascsc)
			usecsc.setVisibility(View.GONE);
		else usecsc.setText("Use CSC "+String.valueOf(MyApp.MyLocationCSC.size())+" Points");
		final CheckBox usehr = new CheckBox(ctx);
		usehr.setChecked(hashr);
		if (!hashr)
			usehr.setVisibility(View.GONE);
		else usehr.setText("Use HR "+String.valueOf(MyApp.MyLocationHR.size())+" Points");
		final CheckBox usevirtual = new CheckBox(ctx);
		usevirtual.setChecked(MyApp.hasvirtual);
		if (!MyApp.hasvirtual)
			usevirtual.setVisibility(View.GONE);
		else usevirtual.setText("Use Virtual "+String.valueOf(MyApp.MyLocationVirtual.size())+" Points");
		
		layoutPoints.addView(usegps);
		layoutPoints.addView(usecsc);
		layoutPoints.addView(usehr);
		layoutPoints.addView(usevirtual);
		// Creating adapter for spinner
		ArrayList<String> arrayList1 = new ArrayList<String>();
		// Four labels here, so the preselection below uses index 3 for "Other" and 2 for "Swim".
		arrayList1.add("Running");
		arrayList1.add("Biking");
		arrayList1.add("Swimming");
		arrayList1.add("Other");
		ArrayAdapter<String> adp = new ArrayAdapter<String>(ctx,
				android.R.layout.simple_spinner_dropdown_item, arrayList1);
		workout_type.setAdapter(adp);

		// Preselect the current workout type
		if (MyApp.WorkoutType.equals("Run")) {
			workout_type.setSelection(0);
		} else if (MyApp.WorkoutType.equals("Ride"))
			workout_type.setSelection(1);
		else if (MyApp.WorkoutType.equals("Swim"))
			workout_type.setSelection(2);
		else workout_type.setSelection(3);
		final EditText input1 = new EditText(ctx);
		input1.setText(MyApp.WorkoutDistance);
		input1.setInputType(InputType.TYPE_CLASS_NUMBER);
		label_input1.setText("Distance (meters): ");
		layoutDistance.addView(label_input1);
		layoutDistance.addView(input1);
		layoutSet.addView(workout_type);
		layout.addView(layoutSet);
		layout.setPadding(20, 20, 20, 20);
		layoutPoints.setPadding(20, 20, 20, 20);
		layout.addView(layoutPoints);		
		// Unlike XstopDialog, the distance row is always shown here.
		layout.addView(layoutDistance);

		alert.setView(layout);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				MyApp.WorkoutDistance = input1.getText().toString();
				// An emptied distance field counts as no distance.
				if (MyApp.WorkoutDistance.isEmpty()) MyApp.WorkoutDistance = "0";
				MyApp.WorkoutType = workout_type.getSelectedItem().toString();
				// The Ok handler turns each checkbox into the flag Save reads; the toasts only
				// report what was dropped.
				if (!usecsc.isChecked()) {
					hascsc = false;
					Toast.makeText(MyApp.appcontext,
							"Discarting CSC Points", 
							Toast.LENGTH_SHORT).show();	
				}else hascsc = true;
				// Unchecking GPS makes the workout indoor for its label and its database row.
				if (!usegps.isChecked()) {
					MyApp.WorkoutSet = "Indoor" + " " + MyApp.WorkoutType;
					MyApp.indoor = "1";
					hasgps = false;
					Toast.makeText(MyApp.appcontext,
							"Discarting GPS Points", 
							Toast.LENGTH_SHORT).show();					
				}else {
					MyApp.WorkoutSet = "Outdoor" + " " + MyApp.WorkoutType;
					MyApp.indoor = "0";
					hasgps = true;
				}
				if (!usehr.isChecked()) {
					hashr = false;
					Toast.makeText(MyApp.appcontext,
							"Discarting HR Points", 
							Toast.LENGTH_SHORT).show();					
				}else hashr = true;	
				if (!usevirtual.isChecked()) {
					MyApp.hasvirtual = false;
					Toast.makeText(MyApp.appcontext,
							"Discarting Virtual Points", 
							Toast.LENGTH_SHORT).show();					
				}else MyApp.hasvirtual = true;				
				// The share dialog is offered only after Save returns true.
				if (Save()) {
					new Utils(act);
					Utils.DialogShare();
				}
			}
		});
		alert.show();
	}

	/**
	 * Merges the selected sources and lap marks into MyLocationAll, writes the three files with
	 * one TCX Lap per lap mark, then inserts the database row and marks the workout finished.
	 * Returns false after a toast on any exception.
	 */
	public static boolean Save() {
		MyApplication MyApp = MyApplication.getInstance();
		String start = String.valueOf(MyApp.workout_start_time_mils);
		// Without GPS, two "GPS"-sourced points stand in: one at the start and one a second after
		// the end, carrying the typed distance. The started flag is on only while they are built;
		// the write loop below keeps only entries whose isstarted is true.
		if(!hasgps){
			MyApp.setstarted(true);
			MyApp.MyLocationAll.add(new MyLocation("GPS",MyApp.LocIni,MyApp.workout_start_time_mils,MyApp.LastHR,0));
			MyApp.MyLocationAll.add(new MyLocation("GPS",MyApp.LocEnd,MyApp.workout_end_time_mils+1000,MyApp.LastHR, Float.parseFloat(MyApp.WorkoutDistance)));
			MyApp.setstarted(false);
		}else{			
			Toast.makeText(MyApp.appcontext,
					"GPS points = "+String.valueOf(MyApp.MyLocationGPS.size()), 
					Toast.LENGTH_SHORT).show();	
			MyApp.MyLocationAll.addAll(MyApp.MyLocationGPS);
		}
		if(hascsc){
			Toast.makeText(MyApp.appcontext,
					"CSC points = "+String.valueOf(MyApp.MyLocationCSC.size()), 
					Toast.LENGTH_SHORT).show();		
			MyApp.MyLocationAll.addAll(MyApp.MyLocationCSC);
		}
		if (hashr){
			Toast.makeText(MyApp.appcontext,
					"HR points = "+String.valueOf(MyApp.MyLocationHR.size()), 
					Toast.LENGTH_SHORT).show();	
			MyApp.MyLocationAll.addAll(MyApp.MyLocationHR);
		}
		if(MyApp.hasvirtual){
			Toast.makeText(MyApp.appcontext,
					"Virtual points = "+String.valueOf(MyApp.MyLocationVirtual.size()), 
					Toast.LENGTH_SHORT).show();
			MyApp.MyLocationAll.addAll(MyApp.MyLocationVirtual);
			MyApp.WorkoutSet = "Virtual" + " " + MyApp.WorkoutSet;
			MyApp.indoor = "0";
		}
		// Lap marks are always merged. Collections.sort is stable, so samples with equal
		// timestamps keep their merge order: GPS, CSC, HR, virtual, then laps.
		MyApp.MyLocationAll.addAll(MyApp.MyLocationLap);
		Collections.sort(MyApp.MyLocationAll, new Comparator<MyLocation>(){
	        public int compare(MyLocation o1, MyLocation o2) {
	            return o1.timestamp<o2.timestamp?-1:o1.timestamp>o2.timestamp?1:0;
	        }
	    });
		
		int dur = (int) MyApp.Tsecs;
		if (MyApp.Tsecs == 0) {
			dur = (int) ((MyApp.workout_end_time_mils - MyApp.workout_start_time_mils ) / 1000);
		}
		String sport = MyApp.WorkoutType;
		// Swimming goes into the TCX Sport attribute as "Other"; the Notes and the GPX name still
		// say Swimming.
		if(MyApp.WorkoutType.contains("Swim")) sport = "Other"; 
		File gps = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, start + ".gpx");
		File tcx = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, start + ".tcx");
		File csv = new File(Environment.getExternalStorageDirectory() + "/"
				+ Environment.DIRECTORY_DOWNLOADS, start + ".csv");
		Toast.makeText( MyApp.getApplicationContext(),
				"Try to saved:" + Environment.DIRECTORY_DOWNLOADS + "/"
						+ start, Toast.LENGTH_SHORT).show();
		try {
			FileWriter fwgps = new FileWriter(gps.getAbsoluteFile());
			BufferedWriter bwgps = new BufferedWriter(fwgps);
			FileWriter fwtcx = new FileWriter(tcx.getAbsoluteFile());
			BufferedWriter bwtcx = new BufferedWriter(fwtcx);
			FileWriter fwcsv = new FileWriter(csv.getAbsoluteFile());
			BufferedWriter bwcsv = new BufferedWriter(fwcsv);
			bwcsv.write("timestamp,latitude,longitute,elevation,speed,cadence,power,heartrate,distance,source" + "\n");
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			bwgps.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"\n");
			bwgps.write("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" creator=\"iMax\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\">\n");			
			bwgps.write("<trk>" + "<name>"+ MyApp.WorkoutSet + "</name>" + "<trkseg>" + "\n");
			bwtcx.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					"<TrainingCenterDatabase\n"+
					  "  xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2"+
					  " http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"\n"+
					  "  xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n"+
					  "  xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n"+
					  "  xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n"+
					  "  xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n"+
					  "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
					  "xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\">");
			bwtcx.write("\n<Activities><Activity Sport=\""+ sport + "\">\n");
			bwtcx.write("\n<Notes>" + MyApp.WorkoutSet + "</Notes>");
			bwtcx.write("\n<Id>" + format.format( MyApp.workout_start_time_mils) + "</Id>");
			bwtcx.write("\n<Lap StartTime=\""+ format.format(MyApp.workout_start_time_mils)+ "\">");
			bwtcx.write("\n<Track>");
			Toast.makeText(MyApp.appcontext,"HR points = "+String.valueOf(MyApp.MyLocationHR.size()), Toast.LENGTH_SHORT).show();
			Toast.makeText(MyApp.appcontext,"CSC points = "+String.valueOf(MyApp.MyLocationCSC.size()), Toast.LENGTH_SHORT).show();
			Toast.makeText(MyApp.appcontext,"GPS points = "+String.valueOf(MyApp.MyLocationGPS.size()), Toast.LENGTH_SHORT).show();
			Toast.makeText(MyApp.appcontext,"Laps = "+String.valueOf(MyApp.MyLocationLap.size()), Toast.LENGTH_SHORT).show();
			Toast.makeText(MyApp.appcontext,"All points = "+String.valueOf(MyApp.MyLocationAll.size()), Toast.LENGTH_SHORT).show();
			// A virtual route with fewer than 10 GPS fixes replaces the merged list entirely. This
			// drops the laps and other sources gathered above. The label is tagged once: a
			// virtual source already chosen has tagged it.
			if ((MyApp.use_virtual_route) && (!MyApp.MyLocationVirtual.isEmpty()) && (MyApp.MyLocationGPS.size()<10)) {
				MyApp.MyLocationAll = MyApp.MyLocationVirtual;
				if (!MyApp.hasvirtual) MyApp.WorkoutSet = "Virtual"+" "+ MyApp.WorkoutSet;
				MyApp.indoor = "0";
			}
			// dist is the largest distance seen so far and never goes down; dist_lap is its value
			// at the start of the current lap, so a lap's distance is their difference.
			float dist_lap = 0;
			float dist = 0;
			long lap_timestamp = MyApp.workout_start_time_mils;
			// The step count at the first lap mark; with no lap marked the base is 0.
			int step_lap = MyApp.MyLocationLap.isEmpty() ? 0 : MyApp.MyLocationLap.get(0).steps;
			for (int i = 0; i < MyApp.MyLocationAll.size(); i++) {
				MyLocation ml = MyApp.MyLocationAll.get(i);	
				if (ml.isstarted) {
				Location l = ml.location;
				if (ml.distance > dist)					
					dist = ml.distance;
				// LAP marks always close a lap, while GPSLAP marks do so only when GPS is in use.
				// The current Track is closed, the lap totals are written, and a new Lap is opened
				// one second after the mark.
				if(ml.source.equals("LAP") || (ml.source.equals("GPSLAP") && hasgps) ){
					bwtcx.write("\n</Track>");
					// The lap time runs from the lap start to the entry just before the mark: a
					// start of 1,000,000 ms and a previous entry at 1,300,000 ms give 300 s.
					int lapdur = (int)((MyApp.MyLocationAll.get(i-1).timestamp-lap_timestamp)/1000);
					bwtcx.write("\n<TotalTimeSeconds>" + String.valueOf(lapdur)+"</TotalTimeSeconds>");
					bwtcx.write("\n<DistanceMeters>" + String.valueOf(dist-dist_lap)+"</DistanceMeters>");
					// Lap step counts are the difference from the count at the previous mark,
					// written only for running.
					if (MyApp.WorkoutType.contains("Run")){
						bwtcx.write("        <Extensions>\n"+
						"          <ns3:LX>\n"+
						"            <ns3:Steps>" + String.valueOf(ml.steps - step_lap) + "</ns3:Steps>\n"+
						"          </ns3:LX>\n"+
						"        </Extensions>");
					}
					bwtcx.write("</Lap>\n");
					bwtcx.write("\n<Lap StartTime=\""+format.format(ml.timestamp+1000)+	"\">\n<Track>");
					dist_lap = dist;
					step_lap = ml.steps;
					lap_timestamp = MyApp.MyLocationAll.get(i).timestamp;
				}else {
					// GPSLAP marks that do not close a lap are dropped, not written as
					// trackpoints.
					if (ml.source.equals("GPSLAP")) continue;
					// A non-GPS sample that falls in the same whole second as the entry before it, or
					// as a GPS sample after it, is skipped, so one of them is kept. For example,
					// 1000500 ms and 1000900 ms both give 1000. GPS samples are never skipped by this
					// check.
					if (i>0 && !MyApp.MyLocationAll.get(i).source.contains("GPS")) {
						int t1 = (int)(MyApp.MyLocationAll.get(i).timestamp/1000);
						int t2 = (int)(MyApp.MyLocationAll.get(i - 1).timestamp/1000);
						if (t1 == t2) continue;
						}
					if (i < MyApp.MyLocationAll.size()-1 && !MyApp.MyLocationAll.get(i).source.contains("GPS") && MyApp.MyLocationAll.get(i + 1).source.contains("GPS")) {
						int t1 = (int)(MyApp.MyLocationAll.get(i).timestamp/1000);
						int t2 = (int)(MyApp.MyLocationAll.get(i + 1).timestamp/1000);
						if (t1 == t2) continue;
						}
						
					// Rows also carry distance and source, and like XSave each row ends with a
					// trailing comma.
					if (l != null) {
						bwcsv.write(String.format("%d", MyApp.MyLocationAll.get(i).timestamp)						
								+ ","
								+ String.valueOf(l.getLatitude())
								+ ","
								+ String.valueOf(l.getLongitude())
								+ ","
								+ String.valueOf(l.getAltitude()) + ","
								+ String.valueOf(ml.speed)
						+ ","+ String.valueOf(ml.cadence)
						+ ","+ String.valueOf(ml.power)
						+ ","+ String.valueOf(ml.hr)
						+ ","+ String.valueOf(ml.distance)
						+ ","+ ml.source 
						+ ",\n");
					}
					bwtcx.write("\n<Trackpoint><Time>"
							+ format.format(ml.timestamp) + "</Time>");
					// Each trackpoint gets the running maximum distance rather than its own
					// sample's value, so the TCX distance never drops.
					bwtcx.write("\n<DistanceMeters>"
							+ MyApp.formatter.format(dist) + "</DistanceMeters>");
					// Only GPS-sourced samples get a Position and a GPX trkpt, including the
					// synthetic "GPS" points built at the top of this method.
					if (MyApp.MyLocationAll.get(i).source.contains("GPS")) {
						bwtcx.write("\n<Position>"
								+ "<LatitudeDegrees>"
								+ String.valueOf(l.getLatitude())
								+ "</LatitudeDegrees>"
								+ "<LongitudeDegrees>"
								+ String.valueOf(l.getLongitude())
								+ "</LongitudeDegrees>" + "</Position>" + "\n");
						bwgps.write("<trkpt lat=\"" + String.valueOf(l.getLatitude())
						+ "\" lon=\"" + String.valueOf(l.getLongitude())
						+ "\">" + "<ele>"
						+ String.valueOf(l.getAltitude()) + "</ele>" + "<time>"
						+ format.format(ml.timestamp) + "</time>\n"
						+ "<extensions>\n" + "<gpxtpx:TrackPointExtension>\n"
						+ "<gpxtpx:hr>" + String.valueOf(ml.hr)+"</gpxtpx:hr>"
						+ "<gpxtpx:cad>" + String.valueOf(ml.cadence)+"</gpxtpx:cad>"
						+ "<heartrate>" + String.valueOf(ml.hr)+"</heartrate>\n"
						+ "</gpxtpx:TrackPointExtension>\n"
						+ "</extensions>\n" + "</trkpt>\n");	
					}
					// The type here is still the long spinner label ("Biking", "Running"), which
					// these substring checks match; other sports get no extensions. Locale.US
					// forces a '.' decimal separator, so 36 km/h is written as 10.00.
					if (MyApp.WorkoutType.contains("Bik")) {
						String speed = String.format(Locale.US, "%1$.2f", ml.speed / 3.6);
						bwtcx.write("\n<Extensions>"
								+ "<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" CadenceSensor=\"Bike\">"
								+ "\n" + "<Speed>" + speed + "</Speed>" + "\n"
								+ "<Watts>"
								+ String.valueOf((int) ml.power) + "</Watts>"
								+ "\n" + "</TPX>" + "</Extensions>" 
								+ "\n"+ "<Cadence>" + String.valueOf(ml.cadence)
								+ "</Cadence>" + "\n");
					} else if (MyApp.WorkoutType.contains("Run")) {
						String speed = String.format(Locale.US, "%1$.2f", ml.speed / 3.6);
						bwtcx.write("<Extensions>\n"
								+ "<TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\" CadenceSensor=\"Footpod\">\n"
								+ "<Speed>"+ speed + "</Speed>\n"
								+ "<RunCadence>" + String.valueOf(ml.cadence)+ "</RunCadence>\n"
								+ "</TPX></Extensions>\n");						
					}
					// As in XSave, only positive heart rates are written.
					if (ml.hr > 0) {
						bwtcx.write("<HeartRateBpm xsi:type=\"HeartRateInBeatsPerMinute_t\">"
								+ "<Value>" + String.valueOf(ml.hr) + "</Value></HeartRateBpm>" + "\n");
					}
					bwtcx.write("</Trackpoint>" + "\n");
					}
				}
			}
			// The final lap is closed after the loop, and its time runs to the last merged entry
			// whether or not that entry was written.
			bwtcx.write("</Track>");	
			int lapdur = (int)((MyApp.MyLocationAll.get(MyApp.MyLocationAll.size()-1).timestamp-lap_timestamp)/1000);
			bwtcx.write("\n<TotalTimeSeconds>" + String.valueOf(lapdur)+"</TotalTimeSeconds>");
			bwtcx.write("\n<DistanceMeters>" + String.valueOf(dist-dist_lap)+"</DistanceMeters>");
			if (MyApp.WorkoutType.contains("Run")){
				bwtcx.write("        <Extensions>\n"+
						"          <ns3:LX>\n"+
						"            <ns3:Steps>" + String.valueOf(MyApp.MyLocationAll.get(MyApp.MyLocationAll.size()-1).steps - step_lap) + "</ns3:Steps>\n"+
						"          </ns3:LX>\n"+
						"        </Extensions>");
			}
			// The Creator block names the device with the app's own name resource.
			bwtcx.write("\n</Lap>\n"+
			"      <Creator xsi:type=\"Device_t\">\n"+
			"        <Name>" + MyApp.appcontext.getResources().getString(R.string.app_name) + "</Name>\n"+
			"        <UnitId>1</UnitId>\n"+
			"        <ProductID>1</ProductID>\n"+
			"        <Version>\n"+
			"          <VersionMajor>2</VersionMajor>\n"+
			"          <VersionMinor>0</VersionMinor>\n"+
			"          <BuildMajor>2</BuildMajor>\n"+
			"          <BuildMinor>2</BuildMinor>\n"+
			"        </Version>\n"+
			"      </Creator>\n"+
			"</Activity>"+
			"</Activities>" +
			"</TrainingCenterDatabase>");
			bwgps.write("\n</trkseg></trk></gpx>");			
			bwgps.close();
			bwtcx.close();
			bwcsv.close();
			
		    // Long labels become short codes for the database, and anything unrecognised becomes
		    // "Other"; this also sets the preselection for the next dialog.
		    if (MyApp.WorkoutType.equals("Swimming")) MyApp.WorkoutType = "Swim";
		    else
		    if (MyApp.WorkoutType.equals("Biking")) MyApp.WorkoutType = "Ride";
		    else 
		    	if (MyApp.WorkoutType.equals("Running"))MyApp.WorkoutType = "Run";
		    else MyApp.WorkoutType = "Other";
		    
			// The row is inserted only after all files were written; an exception before this
			// point skips it and the state changes below.
			MyApp.mydb.insertWorkout(MyApp.WorkoutType, MyApp.WorkoutSet,
		          	Utils.getTime(MyApp.Tsecs*1000), String.valueOf(MyApp.workout_start_time_mils),
		          	String.valueOf(MyApp.workout_end_time_mils), MyApp.WorkoutDistance, MyApp.indoor);
			MyApp.setstarted(false);
			MyApp.setfinished(true);

			Toast.makeText(
					MyApp.appcontext,
					"File saved:" + Environment.DIRECTORY_DOWNLOADS + "/" + start,
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(MyApp.appcontext, "Error saving file " + e.getMessage(),
					Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}
}
