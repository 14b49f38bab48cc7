/*
 * Robolectric tests that change the app's preference screens as a user would. Each then checks
 * that the values reach MyApplication's static fields and the shared preferences that initialize
 * reads back. page and fragmentOf open a screen and return its preference fragment, change
 * imitates a preference's own commit, and click and pick tap list rows and spinner entries. Most
 * tests clear a field, call initialize again and compare, so a value written under one key but
 * read under another fails. The barometer test stops and restarts StubServer to cover calibration
 * with and without the elevation service.
 */
package com.lanmelix.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.library.numberpickerdialog;
import com.lanmelix.stubserver.StubServer;
import com.lanmelix.stubserver.WebSites;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Settings screens, time picker, GPS dialog, and the barometer calibration. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    MyApplication app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The application's own preferences object, used to check the keys directly.
        prefs = app.sharedPrefs;
    }

    /** One of SettingsActivity's header pages, opened the way its header opens it. */
    private PreferenceFragment page(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open that fragment directly instead of
        // its header list.
        Intent i = new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return fragmentOf(Robolectric.buildActivity(SettingsActivity.class, i).setup().get());
    }

    private static PreferenceFragment fragmentOf(PreferenceActivity a) {
        // Idling lets the pending fragment transaction run. The page is taken as the activity's
        // first fragment.
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
    }

    /** What a preference's own dialog or toggle does: ask the change listener, then store. */
    private static void change(Preference p, Object value) {
        // If the listener refuses the value, the assertion fails and nothing is stored. A
        // preference with no listener throws here.
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, value));
        // Any type other than a list or text preference is cast to TwoStatePreference, and a value
        // of the wrong type throws ClassCastException.
        if (p instanceof ListPreference)
            ((ListPreference) p).setValue((String) value);
        else if (p instanceof EditTextPreference)
            ((EditTextPreference) p).setText((String) value);
        else
            ((TwoStatePreference) p).setChecked((Boolean) value);
    }

    /** A tap on the preference's row. */
    private static void click(PreferenceFragment f, String key) {
        // Rows are matched by identity with the fragment's own Preference object, and
        // performItemClick gets the row as both position and id. A key with no row fails the test
        // with that key.
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == f.findPreference(key)) {
                list.performItemClick(null, i, i);
                return;
            }
        fail(key);
    }

    private static void pick(Dialog d, int spinner, String value) {
        Spinner s = (Spinner) d.findViewById(spinner);
        // If several entries match, the last one stays selected. If none matches, the selection is
        // left as it was, and nothing reports it.
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(value))
                s.setSelection(i);
    }

    @Test
    public void settingsPagesWriteWhatInitializeReads() {
        SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The header list has exactly five entries.
        assertEquals(5, headers.getListAdapter().getCount());

        change(page(SettingsActivity.GeneralPreferenceFragment.class).findPreference("biker_w"), "85");
        assertEquals(85, MyApplication.biker_w);
        Preference wheel = page(SettingsActivity.CSCPreferenceFragment.class).findPreference("prefWheelSize");
        change(wheel, "2155");
        assertEquals(2155, MyApplication.wheel_size);
        // Summaries show the stored value in square brackets.
        assertEquals("[2155]", wheel.getSummary());
        assertEquals("[" + app.mANTHRName + "]",
                page(SettingsActivity.HRPreferenceFragment.class).findPreference("antplus").getSummary());
        change(page(SettingsActivity.GPSRoutePreferenceFragment.class).findPreference("use_guided_route"), true);

        // grade from the barometer and power from GPS exclude each other, on screen and stored
        MyApplication.has_barometer = true;
        PreferenceFragment vpower = page(SettingsActivity.VPowerPreferenceFragment.class);
        SwitchPreference power = (SwitchPreference) vpower.findPreference("calculate_power_from_gps");
        assertTrue(power.isChecked());
        change(vpower.findPreference("autocalculate_grade"), true);
        // Switching grade on turns the GPS power switch off on screen, and the store matches, as
        // initialize shows below.
        assertFalse(power.isChecked());

        // Zeroed so that only initialize, reading the stored keys, can bring back 85 and 2155.
        MyApplication.biker_w = MyApplication.wheel_size = 0;
        app.initialize();
        assertEquals(85, MyApplication.biker_w);
        assertEquals(2155, MyApplication.wheel_size);
        assertTrue(app.use_guided_route);
        assertTrue(MyApplication.autocalculate_grade);
        assertFalse(MyApplication.calculate_power_from_gps);
    }

    @Test
    public void dialogGpsSavesItsFourValuesAndKeepsThePickedUsername() throws Exception {
        // Set before the GPS dialog saves, so the dialog's write must leave the username as
        // picked.
        change(page(SettingsActivity.GeneralPreferenceFragment.class).findPreference("prefUsername"), "bob");
        click(page(SettingsActivity.GPSRoutePreferenceFragment.class), "gps_settings");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) d.findViewById(R.id.check_accuracy)).setChecked(false);
        pick(d, R.id.spinner_accuracy, "10");
        pick(d, R.id.spinner_meters, "20");
        pick(d, R.id.spinner_seconds, "2");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog saves on a thread of its own
        for (int i = 0; i < 200 && !prefs.contains("GpsAccuracy"); i++)
            Thread.sleep(25);
        ShadowLooper.idleMainLooper();
        assertEquals("10 20 2 false", MyApplication.GpsAccuracy + " " + MyApplication.GpsDistance + " "
                + MyApplication.GpsTime + " " + MyApplication.check_accuracy);

        // Reading the preferences again gives the same four values, so the dialog wrote them under
        // the keys initialize reads.
        app.initialize();
        assertEquals("10 20 2 false", MyApplication.GpsAccuracy + " " + MyApplication.GpsDistance + " "
                + MyApplication.GpsTime + " " + MyApplication.check_accuracy);
        assertEquals("bob", MyApplication.username);
    }

    @Test
    public void olderScreensWriteWeightWheelGpsAndLapTime() {
        MyPreferencesActivity a = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
        PreferenceFragment f = fragmentOf(a);
        change(f.findPreference("bike_w"), "12");
        change(f.findPreference("prefWheelSize"), "2000");
        assertEquals(12, MyApplication.bike_w);
        assertEquals(2000, MyApplication.wheel_size);

        // lap time: the picker stores what LapCounting reads; cancel stores nothing
        click(f, "prefAutoLapTime");
        // The lap-time row starts the picker activity. Its intent is reused for both the saving
        // picker and the cancelled one.
        Intent lap = shadowOf(a).getNextStartedActivity();
        numberpickerdialog np = Robolectric.buildActivity(numberpickerdialog.class, lap).setup().get();
        ((NumberPicker) np.findViewById(R.id.numberPicker1)).setValue(2);
        ((NumberPicker) np.findViewById(R.id.numberPicker2)).setValue(30);
        // btn1 saves the picked 2 min 30 s and closes the picker.
        np.findViewById(R.id.btn1).performClick();
        assertTrue(np.isFinishing());
        np = Robolectric.buildActivity(numberpickerdialog.class, lap).setup().get();
        ((NumberPicker) np.findViewById(R.id.numberPicker1)).setValue(7);
        // btn2 closes without storing, so the 7 is lost and the stored values stay 2, 30 and
        // "2:30".
        np.findViewById(R.id.btn2).performClick();
        assertTrue(np.isFinishing());
        assertEquals("2 30 2:30", prefs.getString("prefLapMin", null) + " "
                + prefs.getString("prefLapSec", null) + " " + prefs.getString("prefLapTime", null));

        // a device with a default ringtone, which the screen names in its sound entries
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo());
        // The older user settings screen, opened after the default ringtone has media info.
        PreferenceFragment u = fragmentOf(Robolectric.buildActivity(UserSettingActivity.class).setup().get());
        change(u.findPreference("GpsDistance"), "10");
        assertEquals(10, MyApplication.GpsDistance);
        // Zeroed so initialize must restore 10 from this screen and 12 from the older screen
        // above.
        MyApplication.GpsDistance = MyApplication.bike_w = 0;
        app.initialize();
        assertEquals(10, MyApplication.GpsDistance);
        assertEquals(12, MyApplication.bike_w);
    }

    @Test
    public void emptyOrDecimalNumbersAndSilentSoundsKeepTheScreensOpen() {
        PreferenceFragment general = page(SettingsActivity.GeneralPreferenceFragment.class);
        PreferenceFragment older = fragmentOf(Robolectric.buildActivity(MyPreferencesActivity.class).setup().get());
        // Sets a known value first, so the check below shows that refused input never overwrites
        // it.
        change(general.findPreference("stride_steps"), "50");
        // an emptied or decimal field is refused, so what initialize reads stays a whole number
        for (Preference p : new Preference[]{general.findPreference("biker_w"), general.findPreference("bike_w"),
                general.findPreference("stride_distance"), general.findPreference("stride_steps"),
                older.findPreference("biker_w"), older.findPreference("bike_w")})
            for (String typed : new String[]{"", "72.5"})
                assertFalse(p.getOnPreferenceChangeListener().onPreferenceChange(p, typed));
        // Every empty and decimal entry on both screens was refused, so stride_steps still holds
        // 50.
        assertEquals(50, MyApplication.stride_steps);

        // silence picked for the lap sound, and a sound since deleted for the interval one
        prefs.edit().putString("ringtonePrefLap", "")
                .putString("ringtonePrefInt", "content://media/internal/audio/media/99").commit();
        // Opened after the sound keys are written. A sound that no longer exists shows as "[]",
        // and an empty choice is accepted.
        PreferenceFragment u = fragmentOf(Robolectric.buildActivity(UserSettingActivity.class).setup().get());
        assertEquals("[]", u.findPreference("ringtonePrefInt").getSummary());
        Preference exercise = u.findPreference("ringtonePrefExercise");
        assertTrue(exercise.getOnPreferenceChangeListener().onPreferenceChange(exercise, ""));
    }

    @Test
    public void calibrateBarometerWithAndWithoutElevationServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // A last known GPS position at 0.01, 0.02 that calibration can look up once location
        // permission is granted.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0.01);
        here.setLongitude(0.02);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MyApplication.has_barometer = false;
        // Without a barometer, the calibration row is disabled.
        assertFalse(page(SettingsActivity.VPowerPreferenceFragment.class).findPreference("calibrate_barometer").isEnabled());
        MyApplication.has_barometer = true;
        // 1000 hPa for the barometer. By standard atmosphere this is about 111 m.
        MyApplication.pressure_value = 1000f;
        PreferenceFragment vpower = page(SettingsActivity.VPowerPreferenceFragment.class);

        // no elevation service: standard atmosphere
        StubServer.stop();
        click(vpower, "calibrate_barometer");
        assertEquals(0, MyApplication.calibrationPressure, 0);
        assertEquals(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, 1000f),
                MyApplication.Altitude, 0.01);

        // With StubServer running, the elevation at the stored position becomes the altitude. The
        // current 1000 hPa becomes the calibration pressure, and the altitude is also stored under
        // calibrationAltitude.
        StubServer.start();
        click(vpower, "calibrate_barometer");
        assertEquals(1000f, MyApplication.calibrationPressure, 0);
        assertEquals(WebSites.elevation(0.01, 0.02), MyApplication.Altitude, 0.01);
        assertEquals(MyApplication.Altitude, prefs.getFloat("calibrationAltitude", 0), 0);
    }
}
