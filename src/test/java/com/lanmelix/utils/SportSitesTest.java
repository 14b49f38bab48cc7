/*
 * Drives the upload and account-connect dialogs of Utils against StubServer and checks what each
 * sport site ends up holding. setUp starts the server, points every app's site preference at one
 * base, stores the shared user and password, writes a GPX and a TCX named after KEY and inserts
 * the matching history row. upload then walks the sync dialog to one app and returns either the
 * page the app opened or the text of its message dialog. uploaded compares that page with the
 * workout SportSites.latest reports for the site. connect does the same for the log-in dialogs
 * reached from SettingsActivity.
 */
package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.SettingsActivity;
import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.stubserver.SportSites;
import com.lanmelix.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;

/** Connecting the sport-site accounts, uploading a saved workout to each site. */
@RunWith(RobolectricTestRunner.class)
public class SportSitesTest {

	/**
	 * T0 as a decimal string, "1577872800000", which serves as both the base name of the exported
	 * files and the start key of the history row.
	 */
	static final String KEY = String.valueOf(WorkoutFiles.T0);
	/**
	 * Each name builds preference keys by suffix, so "strava" gives "stravaSite", "stravaUser" and
	 * "stravaPass".
	 */
	static final String[] APPS = {"strava", "garmin", "runtastic", "endomondo", "mapmyrun"};
	Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		sites("http://apps.elevation.example/");
		credentials(SportSites.PASSWORD);
		// downloads() also sets MyApplication.ExpDir, and upload looks for the files in ExpDir, so
		// the files written here are the ones sent.
		File dl = WorkoutFiles.downloads();
		// Five points one minute apart, with times without milliseconds.
		WorkoutFiles.write(dl, KEY + ".gpx", WorkoutFiles.gpx("Morning run", 5, false));
		// Five trackpoints with a lap marker before point 3, so the file holds two laps.
		WorkoutFiles.write(dl, KEY + ".tcx", WorkoutFiles.tcx(5, 3));
		// The end time T0 + 240000 is four minutes after the start, matching points at minutes 0
		// to 4 of the files above.
		MyApplication.mydb.insertWorkout("Running", "Morning run", "240", KEY, String.valueOf(WorkoutFiles.T0 + 240000), "0.4", "0");
		activity = Robolectric.setupActivity(Activity.class);
		new Utils(activity);
	}

	static void sites(String base) {
		// The site addresses go to the default preferences of the application context, while
		// credentials writes through Utils.sharedPrefs.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MyApplication.appcontext).edit();
		for (String app : APPS)
			e.putString(app + "Site", base + app);
		// commit writes synchronously, so the next upload reads the new addresses.
		e.commit();
	}

	/** Stored where the uploads read them. */
	static void credentials(String password) {
		SharedPreferences.Editor e = Utils.sharedPrefs.edit();
		for (String app : APPS)
			e.putString(app + "User", SportSites.USER).putString(app + "Pass", password);
		e.commit();
	}

	/**
	 * Sync of the saved workout's file to the app in the upload dialog; returns what the user
	 * then sees: the page opened, or the message dialog's title and text.
	 */
	String upload(String ext, String app) throws Exception {
		// ext chooses which of the two files written in setUp is offered for the upload.
		Utils.DialogUpload(activity, new File(MyApplication.ExpDir, KEY + "." + ext));
		AlertDialog sync = ShadowAlertDialog.getLatestAlertDialog();
		// If no entry equals app, the spinner keeps its current selection; if several match, the
		// last one wins.
		Spinner apps = (Spinner) sync.findViewById(R.id.spinner_apps);
		for (int i = 0; i < apps.getCount(); i++)
			if (apps.getItemAtPosition(i).equals(app))
				apps.setSelection(i);
		sync.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each round sleeps 50 ms of real time and moves the main looper clock on by one second,
		// giving background work up to 15 s of real time and 300 s of looper time before this
		// gives up.
		for (int i = 0; i < 300 && Utils.progressDialog.isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // Runtastic waits 10 s
		}
		// A started activity means success, and its data string is the address of the uploaded
		// workout.
		Intent page = shadowOf(activity).getNextStartedActivity();
		if (page != null)
			return page.getDataString();
		// Without a started activity, the newest alert dialog is the error message, e.g. "Garmin
		// upload | <p>Invalid username or password.</p>".
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		WebView text = ShowUrlTest.find(message.getWindow().getDecorView(), WebView.class, null);
		return shadowOf(message).getTitle() + " | " + shadowOf(text).getLastLoadDataWithBaseURL().data;
	}

	/** Uploads; the page opened is link (with the kept id when link ends in '/'). */
	void uploaded(String ext, String app, String site, String link, String type) throws Exception {
		String page = upload(ext, app);
		SportSites.Workout kept = SportSites.latest(site);
		assertEquals(link.endsWith("/") ? link + kept.id : link, page);
		assertEquals(type + " Morning run", kept.type + " " + kept.name);
		// The server must hold exactly the bytes of the exported file, read as UTF-8.
		assertEquals(new String(Files.readAllBytes(new File(MyApplication.ExpDir, KEY + "." + ext).toPath()), "UTF-8"), kept.file);
	}

	static String stravaToken() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://auth.example/oauth/authorize?response_type=code"
				+ "&redirect_uri=http://auth.example/apps/token_strava.php").openConnection();
		// Redirects are turned off so the Location header can be read; its address is then opened
		// and the first whitespace-separated word of the reply is the token. Without that header,
		// new URL(null) throws MalformedURLException.
		c.setInstanceFollowRedirects(false);
		return new Scanner(new URL(c.getHeaderField("Location")).openStream()).next();
	}

	@Test
	public void workoutGoesUpToEachSite() throws Exception {
		// Strava authorizes through this token and not through the stored password.
		MyApplication.stravatoken = stravaToken();
		uploaded("gpx", "Strava", "strava", "https://www.strava.com/activities/", "run");
		uploaded("tcx", "MapMyRun", "mapmyrun", "https://www.mapmyrun.com/workout/", "Run");
		uploaded("tcx", "Garmin Connect", "garmin", "https://connect.garmin.com/modern/activity/embed/", "running");
		// Endomondo's code for a plain "Run" is 0
		uploaded("gpx", "Endomondo", "endomondo", "https://www.endomondo.com/users/1001/workouts/latest", "0");
		// The Runtastic page is built on the configured site base, with the user's slug and the
		// kept id appended after the final '/'.
		uploaded("tcx", "Runtastic", "runtastic", "http://apps.elevation.example/runtastic/en/users/pat-runner/sport-sessions/", "1");
	}

	@Test
	public void failuresAreShownWithTheirReason() throws Exception {
		// Overwrites the GPX with zero points so the Endomondo import fails for lack of track
		// points.
		WorkoutFiles.write(MyApplication.ExpDir, KEY + ".gpx", WorkoutFiles.gpx("Morning run", 0, false));
		assertEquals("Endomondo upload | <p>Workout Run imported Failed No track points.</p>", upload("gpx", "Endomondo"));

		// Every app now has the wrong password, but the Strava case below fails through the token
		// instead.
		credentials("wrong");
		assertEquals("Garmin upload | <p>Invalid username or password.</p>", upload("tcx", "Garmin Connect"));
		assertEquals("Runtastic upload | <p>Workout Run imported Failed ! Please check at username and password</p>",
				upload("tcx", "Runtastic"));
		MyApplication.stravatoken = "0123456789abcdef0123456789abcdef01234567"; // never issued
		assertEquals("Strava upload | <p>Activity Run imported Failed ! Authorization Error</p>", upload("tcx", "Strava"));

		// Port 1 makes both apps fail to connect, and each message names the site address built as
		// base plus app name.
		sites("http://apps.elevation.example:1/"); // nothing listens there
		assertEquals("Strava upload | <p>Activity Run imported Failed ! Unable to reach http://apps.elevation.example:1/strava</p>",
				upload("tcx", "Strava"));
		assertEquals("Garmin upload | <p>Unable to reach http://apps.elevation.example:1/garmin</p>", upload("tcx", "Garmin Connect"));
	}

	/** Connect dialog, the app's button, then Ok in its log-in dialog; returns the toast. */
	static String connect(SettingsActivity settings, String app, String password) {
		// Clears earlier toasts so that the toast read at the end comes from this connection.
		ShadowToast.reset();
		Utils.DialogConnect(settings);
		ShowUrlTest.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class, app).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		// The log-in view holds rows of label and field: child 1 of row 0 is the user field and
		// child 1 of row 1 is the password field.
		ViewGroup rows = (ViewGroup) shadowOf(login).getView();
		((EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).setText(SportSites.USER);
		((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the Ok click posted to the main thread, which includes showing the toast.
		shadowOf(Looper.getMainLooper()).idle();
		// When " is now" is absent, indexOf gives -1, Math.max turns it into 0, and the whole
		// toast is returned, as in "Unable to connect ! Check user and password".
		String toast = ShadowToast.getTextOfLatestToast();
		// from " is now Connected": the part after the app's name
		return toast.substring(Math.max(0, toast.indexOf(" is now")));
	}

	@Test
	public void accountsConnectThroughTheirLogInDialogs() {
		// setup() carries SettingsActivity through create, start and resume, so the dialogs have a
		// live activity to attach to.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals(" is now Connected to Garmin userid:1001:Pat Runner", connect(settings, "Garmin Connect", SportSites.PASSWORD));
		assertEquals(" is now Connected to Runtastic userid:1001:pat-runner", connect(settings, "Runtastic", SportSites.PASSWORD));
		assertEquals(" is now Connected to Endomondo userid athlete@example.com:1001", connect(settings, "Endomondo", SportSites.PASSWORD));
		assertEquals(" is now Connected to mapmyrun", connect(settings, "MapMyRun", SportSites.PASSWORD));
		for (String ok : new String[] {"prefGarminOk", "prefRuntasticOk", "prefEndomondoOk", "prefMapmyrunOk"})
			assertTrue(ok, prefs.getBoolean(ok, false));
		// A successful connection keeps the password under the "mapmyrunPass" key.
		assertEquals(SportSites.PASSWORD, prefs.getString("mapmyrunPass", ""));

		assertEquals("Unable to connect ! Check user and password", connect(settings, "MapMyRun", "wrong"));
		// The default passed here is true, so the assert passes only if the failed reconnect
		// stored false.
		assertFalse(prefs.getBoolean("prefMapmyrunOk", true));
	}
}
