/*
 * Builds the app's settings screen as a list of headers, where each header opens a nested
 * PreferenceFragment that loads its own XML and attaches listeners to its items. Most change
 * listeners copy the new value into fields of the shared MyApplication object in MyApp, and they
 * return true so the preference also stores it. The nested fragments are static and reach the
 * activity only through the static ctx, which is set in onCreate; they use it to open dialogs and
 * to start device scans. Some items start other activities with a request code and read the result
 * back. The connect_ methods start account sign-in flows.
 */
package com.lanmelix.bluetooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.utils.GetUserPass;
import com.lanmelix.utils.ShowUrl;
import com.lanmelix.utils.SyncGpx;
import com.lanmelix.utils.Utils;

import java.util.List;
import java.util.Locale;

/**
 * The static fields below are shared with the nested fragment classes, which are static and hold
 * no reference to an activity instance.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Fetched once when the class loads, so every fragment reads and writes the same application
     * object.
     */
    static MyApplication MyApp = MyApplication.getInstance();
    /**
     * Set in CSCPreferenceFragment.onCreate and null until that page has been opened; the HR
     * switch below is set the same way by its page.
     */
    static SwitchPreference autoconnect_csc;
    static SwitchPreference distance_csc;
    static SwitchPreference autoconnect_hr;
    /**
     * Holds the activity that fragments use as the context for dialogs and scan intents.
     */
    static Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Overwritten by each new instance, so it refers to the most recently created settings
        // activity. The Up handling in every fragment creates such a new instance.
        ctx = this;
        setupActionBar();
    }

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out only the size bits of screenLayout. SCREENLAYOUT_SIZE_XLARGE is the largest
        // size constant, so the test is true only for extra-large screens and false for small,
        // normal, large and undefined sizes.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Sets the summary according to the preference type and never vetoes the change.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // A null value would throw here, so bindPreferenceSummaryToValue passes "" as the
            // default instead of null.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue matches against entryValues and returns -1 when the value is
                // absent. For example, a stored value that is no longer in the list gives -1, and
                // the summary is cleared to null instead of indexing out of bounds.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            }

            else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // The value is parsed as a URI. getRingtone returns null when it cannot
                    // resolve it, and that case is handled below.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference keep and store the new value once the summary is
            // updated.
            return true;
        }

    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference
                        .getContext()).getString(preference.getKey(), ""));
    }

    /**
     * Set up the action bar, if one is available.
     */
    private void setupActionBar() {
        // getSupportActionBar may return null when the theme provides no action bar; the check
        // avoids calling methods on null.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the Up arrow. Each fragment's onOptionsItemSelected handles android.R.id.home
            // when it is pressed.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // A two-pane layout is used only on extra-large screens; elsewhere the header list and
        // each page are shown one at a time.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // The header entries, and the fragment each one opens, come from the pref_headers XML.
        // Every fragment named there must also pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications. Make sure
     * to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Returns true only for these exact class names, so any other fragment class named by a
        // header or an intent is refused. A new preference page must be added here as well.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || HRPreferenceFragment.class.getName().equals(fragmentName)
                || CSCPreferenceFragment.class.getName().equals(fragmentName)
                || GPSRoutePreferenceFragment.class.getName().equals(fragmentName)
                || VPowerPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * This fragment shows virtual power / barometer preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class VPowerPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_vpower);
            // Needed so that onOptionsItemSelected receives the Up item.
            setHasOptionsMenu(true);

            // Both switches are final so that each listener can uncheck the other. The casts
            // assume the XML defines these keys as SwitchPreferences.
            final SwitchPreference autocalculate_grade = (SwitchPreference) this.findPreference("autocalculate_grade");
            final SwitchPreference calculate_power_from_gps = (SwitchPreference) this.findPreference("calculate_power_from_gps");
            autocalculate_grade.setDefaultValue(false);
            // Grade auto-calculation can be turned on only when MyApp reports a barometer.
            autocalculate_grade.setEnabled(MyApp.has_barometer);
            autocalculate_grade.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    // A SwitchPreference passes its new value as a Boolean, which the cast
                    // unboxes.
                    MyApp.autocalculate_grade = (boolean) newvalue;
                    // The two modes exclude each other. Turning grade calculation on writes false
                    // for the GPS power key and commits it, clears the in-memory flag, and
                    // unchecks the other switch, so the stored, in-memory and on-screen states
                    // agree.
                    if (MyApp.autocalculate_grade) {
                        MyApp._prefsEditor.putBoolean("calculate_power_from_gps", false);
                        MyApp._prefsEditor.commit();
                        MyApp.calculate_power_from_gps = false;
                        calculate_power_from_gps.setChecked(false);
                    } else if (!MyApp.calculate_power_from_gps) {
                        MyApp.grade = 0;
                    }
                    return true;
                }
            });

            calculate_power_from_gps.setDefaultValue(true);
            calculate_power_from_gps.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    MyApp.calculate_power_from_gps = (boolean) newvalue;
                    // Mirrors the grade listener: turning GPS power on turns auto grade off in
                    // storage, in memory and on screen.
                    if (MyApp.calculate_power_from_gps) {
                        MyApp._prefsEditor.putBoolean("autocalculate_grade", false);
                        MyApp._prefsEditor.commit();
                        MyApp.autocalculate_grade = false;
                        autocalculate_grade.setChecked(false);
                    } else if (!MyApp.autocalculate_grade) {
                        MyApp.grade = 0;
                    }
                    return true;
                }
            });

            Preference calibrate_barometer = findPreference("calibrate_barometer");
            // Calibration also needs a barometer, so this item is disabled without one.
            calibrate_barometer.setEnabled(MyApp.has_barometer);
            calibrate_barometer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Calibrates against the latest pressure reading held in MyApp. Its boolean
                    // result becomes the click result, and true marks the click as handled.
                    return MyApp.calibratePressure(MyApp.pressure_value);
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The Up arrow starts a new SettingsActivity that shows the header list, and returning
            // true stops further handling. The other fragments handle Up the same way.
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * This fragment shows GPS / Route Preferences
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GPSRoutePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_gps);
            setHasOptionsMenu(true);
            Preference gps_settings = findPreference("gps_settings");
            gps_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the GPS dialog with the activity context from ctx. Returning false
                    // leaves the click to the preference's default handling.
                    Utils.DialogGPS(ctx);
                    return false;
                }
            });

            Preference virtual_route = findPreference("virtual_route");
            // The summary shows the current route name from MyApp in brackets.
            virtual_route.setSummary("[" + MyApp.virtual_route + "]");
            virtual_route.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Starts the route-sync screen with request code 100. onActivityResult below
                    // refreshes the summary when that screen returns.
                    startActivityForResult(new Intent(MyApp.appcontext, SyncGpx.class), 100);
                    return false;
                }
            });

            SwitchPreference use_virtual_route = (SwitchPreference) this.findPreference("use_virtual_route");
            use_virtual_route.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    // Only the in-memory flag is set here; returning true lets the switch store
                    // the value itself.
                    MyApp.use_virtual_route = (boolean) newvalue;
                    return true;
                }
            });

            SwitchPreference use_guided_route = (SwitchPreference) this.findPreference("use_guided_route");
            use_guided_route.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    MyApp.use_guided_route = (boolean) newvalue;
                    return true;
                }
            });
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The refresh depends only on the result code. The summary is re-read from
            // MyApp.virtual_route only when the launched screen finishes with result 100; any
            // other result leaves the old summary showing.
            if (resultCode == 100) {
                Preference virtual_route = findPreference("virtual_route");
                virtual_route.setSummary("[" + MyApp.virtual_route + "]");
            }
        }
    }

    /**
     * This fragment shows CSC / Wheel Size Preferences
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class CSCPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_csc);
            setHasOptionsMenu(true);
            // Kept in the static field of the outer class rather than in a local variable.
            autoconnect_csc = (SwitchPreference) this.findPreference("autoconnect_csc");
            // The title shows the remembered sensor name in brackets instead of a fixed label.
            autoconnect_csc.setTitle("[" + MyApp.mDeviceCSCName + "]");
            autoconnect_csc.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    Intent i;
                    // Only switching on starts a device scan. Request code 99 is used both as the
                    // request code and as an extra the scan screen can read; switching off only
                    // clears the flag.
                    if ((boolean) newvalue) {
                        i = new Intent(ctx, ScanActivity.class);
                        i.putExtra("requestCode", 99);
                        startActivityForResult(i, 99);
                    }
                    // startActivityForResult returns at once, so the flag is already true before
                    // any device has been chosen in the scan.
                    MyApp.autoconnect_csc = (boolean) newvalue;
                    return true;
                }
            });
            autoconnect_csc.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(ctx, ScanActivity.class);
                    return false;
                }
            });
            distance_csc = (SwitchPreference) this.findPreference("distance_csc");
            distance_csc.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    MyApp.distance_csc = (boolean) newvalue;
                    return true;
                }
            });
            // Final so that the change listener can set its value.
            final ListPreference WheelSize = (ListPreference) this.findPreference("prefWheelSize");
            // The summary shows MyApp's current wheel size in brackets, not the label of a list
            // entry.
            WheelSize.setSummary("["+String.valueOf(MyApp.wheel_size)+"]");
            WheelSize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Parses the chosen entry value as a whole number, so every entry value in the
                    // list must be numeric text; for example, "2096" becomes 2096.
                    MyApp.wheel_size = Integer.valueOf(newValue.toString());
                    WheelSize.setValue(newValue.toString());
                    // The summary shows the raw entry value, e.g. "[2096]", rather than the
                    // entry's label.
                    preference.setSummary("["+newValue.toString()+"]");
                    preference.setDefaultValue(newValue.toString());
                    return true;
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows Heart Rate Preferences
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HRPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_hr);
            setHasOptionsMenu(true);
            autoconnect_hr = (SwitchPreference) findPreference("autoconnect_hr");
            // The title shows the remembered heart-rate sensor name in brackets.
            autoconnect_hr.setTitle("[" + MyApp.mDeviceHRName + "]");
            autoconnect_hr.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    Intent i;
                    // Uses the same scan flow as the CSC switch, with request code 98 so the scan
                    // screen can tell the two sensors apart through the extra.
                    if ((boolean) newvalue) {
                        i = new Intent(ctx, ScanActivity.class);
                        i.putExtra("requestCode", 98);
                        startActivityForResult(i, 98);
                    }
                    MyApp.autoconnect_hr = (boolean) newvalue;
                    return true;
                }
            });
            autoconnect_hr.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(ctx, ScanActivity.class);
                    return false;
                }
            });
            Preference antplus = findPreference("antplus");
            // The summary shows the ANT+ device name in brackets. The click listener returns
            // false, so only the default handling runs.
            antplus.setSummary("[" + MyApp.mANTHRName + "]");
            antplus.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return false;
                }
            });

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * This fragment shows general preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            final EditTextPreference biker_w = (EditTextPreference) this.findPreference("biker_w");
            biker_w.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    // An empty or non-whole entry is refused, so the stored text stays a whole
                    // number that MyApplication.initialize reads back; the same holds for the
                    // other numeric fields here.
                    try {
                        MyApp.biker_w = Integer.valueOf(newvalue.toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    return true;
                }
            });
            final EditTextPreference bike_w = (EditTextPreference) this.findPreference("bike_w");
            bike_w.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    try {
                        MyApp.bike_w = Integer.valueOf(newvalue.toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    return true;
                }
            });

            final EditTextPreference stride_lenght = (EditTextPreference) this.findPreference("stride_lenght");
            // Two decimals with Locale.ROOT, so the decimal separator is always "." whatever the
            // device language.
            stride_lenght.setSummary("[" + String.format(Locale.ROOT, "%.2f", MyApp.stride_lenght) + "]");

            final EditTextPreference stride_distance = (EditTextPreference) this.findPreference("stride_distance");
            stride_distance.setSummary("[" + MyApp.stride_distance + "]");
            stride_distance.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    try {
                        MyApp.stride_distance = Integer.valueOf(newvalue.toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // Recomputes the derived stride length as distance over steps. The double cast
                    // makes this a floating division: distance 100 and steps 130 give 0.769...,
                    // shown as "[0.77]". Zero steps gives Infinity rather than an exception.
                    MyApp.stride_lenght = (double) MyApp.stride_distance / MyApp.stride_steps;
                    stride_lenght.setSummary("[" + String.format(Locale.ROOT, "%.2f", MyApp.stride_lenght) + "]");
                    // Shows the raw accepted text, which the parse above has already checked to be
                    // a whole number.
                    stride_distance.setSummary("[" + newvalue.toString() + "]");
                    return true;
                }
            });
            final EditTextPreference stride_steps = (EditTextPreference) this.findPreference("stride_steps");
            stride_steps.setSummary("[" + MyApp.stride_steps + "]");
            stride_steps.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newvalue) {
                    try {
                        MyApp.stride_steps = Integer.valueOf(newvalue.toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // Same derivation as for distance, using the step count just parsed.
                    MyApp.stride_lenght = (double) MyApp.stride_distance / MyApp.stride_steps;
                    stride_lenght.setSummary("[" + String.format(Locale.ROOT, "%.2f", MyApp.stride_lenght) + "]");
                    stride_steps.setSummary("[" + newvalue.toString() + "]");
                    return true;
                }
            });
            SwitchPreference footpod = (SwitchPreference) this.findPreference("footpod");
            // Below API 21 the foot-pod switch is disabled and forced off. setChecked also stores
            // false, but the listener is attached afterwards, so MyApp.footpod is not changed
            // here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                footpod.setEnabled(false);
                footpod.setChecked(false);
            }
            footpod.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.footpod = (boolean) newValue;
                    return true;
                }
            });
            SwitchPreference show_pace = (SwitchPreference) this.findPreference("show_pace");
            show_pace.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    MyApp.show_pace = (boolean) newValue;
                    return true;
                }
            });

            final Preference connect_accounts = findPreference("connect_accounts");
            connect_accounts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the account-connection dialog with the activity context.
                    Utils.DialogConnect(ctx);
                    return false;
                }
            });

            // Fills the list entries from MyApp.AllUsernames before the page is shown.
            final ListPreference prefUsername = this.prefUsernameData((ListPreference) findPreference("prefUsername"));
            // Starts as the bare name; after a change, the listener shows the name in brackets.
            prefUsername.setSummary(MyApp.username);
            prefUsername.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Rebuilds the entries from MyApp.AllUsernames on each click.
                    prefUsernameData(prefUsername);
                    return false;
                }
            });
            prefUsername.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary("[" + newValue.toString() + "]");
                    // Saves the chosen name into MyApp; returning true lets the list store it too.
                    MyApp.username = newValue.toString();
                    return true;
                }
            });
        }
        /**
         * Copies MyApp.AllUsernames into two arrays, so each entry's shown label and stored value
         * are the same name. An empty list gives a preference with no choices. The same object is
         * returned so the call can be chained.
         */
        private static ListPreference prefUsernameData(ListPreference lp) {
            CharSequence[] entries = MyApp.AllUsernames.toArray(new CharSequence[MyApp.AllUsernames.size()]);
            CharSequence[] entryValues = MyApp.AllUsernames.toArray(new CharSequence[MyApp.AllUsernames.size()]);
            lp.setEntries(entries);
            lp.setEntryValues(entryValues);
            return lp;
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * The View parameter matches the signature Android requires for an android:onClick handler in
     * a layout. Each of these methods passes a fixed service key to GetUserPass.get with this
     * activity as the context.
     */
    public void connect_garmin(View view) {
        GetUserPass.get(this, "garmin");
    }
    public void connect_runtastic(View view) {
        GetUserPass.get(this, "runtastic");
    }
    public void connect_endomondo(View view) {
        GetUserPass.get(this, "endomondo");
    }
    public void connect_mapmyrun(View view) {
        GetUserPass.get(this, "mapmyrun");
    }
    public void connect_strava(View view) {
        ShowUrl SU = new ShowUrl();
        // Shows a dialog, owned by this activity, with a title, an authorization URL that asks for
        // a code with write scope, and a key naming this action.
        SU.showUrlDlg(this, "Connect with Strava", "https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=http://auth.example/apps/token_strava.php&scope=write&approval_prompt=auto", "connect_strava");
    }
}
