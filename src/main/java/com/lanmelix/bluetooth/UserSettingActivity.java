/*
 * Builds the app's settings screen. The activity loads the default shared preferences through the
 * application context and, when the platform has a fragment manager, swaps its content for a PF
 * fragment. PF inflates the preference XML, fills summaries from fields on the shared application
 * object, and attaches change listeners that copy each accepted value back into those fields, so
 * they track the user's choices. The username list is refilled from the application's username
 * collection when the screen opens and on each click of that entry. The static fields sharedPrefs,
 * uri and ringtone are shared by the activity and the nested fragment, so sharedPrefs has to be
 * set in the activity's onCreate before PF runs.
 */
package com.lanmelix.bluetooth;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.lanmelix.bluetooth.bluetoothlegatt.R;

public class UserSettingActivity extends  PreferenceActivity {


    /**
     * Resource id of the preference XML that PF inflates; changing it swaps the whole settings
     * layout, and every findPreference key used below must exist in it.
     */
    private static int prefs = R.xml.mypreferences;
    /**
     * Shared application object; the listeners below write each accepted setting into its fields,
     * and its appcontext is used for preference and ringtone lookups.
     */
    static final MyApplication AGV = MyApplication.getInstance();
    static SharedPreferences.OnSharedPreferenceChangeListener PrefChangeListener;
    /**
     * Static so the nested static PF class can read stored ringtone URIs from it; assigned in
     * onCreate.
     */
    static SharedPreferences sharedPrefs;
    /**
     * Scratch value reused by every ringtone lookup in PF, so it only ever holds the URI of the
     * most recent lookup.
     */
    static Uri uri;
    /**
     * Scratch value like uri; it may be null when RingtoneManager cannot resolve the URI, which is
     * why each title read is guarded.
     */
    static Ringtone ringtone;
    SharedPreferences.Editor prefsEditor;

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before the fragment is created, because PF.onCreate reads the stored ringtone
        // URIs through this static field.
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AGV.appcontext);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        // getFragmentManager exists only from API 11, so on older platforms the reflective lookup
        // throws NoSuchMethodException and no fragment, and so no preference, is added.
        try {
              getClass().getMethod("getFragmentManager");
              AddResourceApi11AndGreater();
            } catch (NoSuchMethodException e) {
             } // API 11 
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void AddResourceApi11AndGreater() {
        // Replaces the activity's root content with a new PF; commit is asynchronous, so
        // PF.onCreate runs after this method returns.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PF()).commit();
    }

    /**
     * Copies the application's username collection into both the shown labels and the stored
     * values, so the value saved is the username text itself. An empty collection gives an empty
     * list; the same lp is returned so the call can wrap findPreference directly.
     */
    private static ListPreference prefUsernameData(ListPreference lp) {
        // imposto i dati della listPreference
        // passo i valori come CharSequence[]
        CharSequence[] entries =
                AGV.AllUsernames.toArray(new CharSequence[AGV.AllUsernames.size()]);
        CharSequence[] entryValues =
                AGV.AllUsernames.toArray(new CharSequence[AGV.AllUsernames.size()]);
        lp.setEntries(entries);
        lp.setEntryValues(entryValues);

        return lp;

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PF extends PreferenceFragment {
        // costruisco qui il Preference Fragment

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Has to come before the findPreference calls below, which can only return entries
            // defined by this XML.
            addPreferencesFromResource(prefs );
            // listener per GpsDistance
            ListPreference GpsDistance = (ListPreference) findPreference("GpsDistance");
            // Converts the chosen entry to a long for the application object; "50", for example,
            // becomes 50L. Returning true also lets the preference store the new value, and a
            // non-numeric value would throw NumberFormatException.
            GpsDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AGV.GpsDistance =  Long.valueOf(newValue.toString());
                    return true;
                }
            });

            // listener per GpsTime
            ListPreference GpsTime = (ListPreference) findPreference("GpsTime");
            // Same string-to-long conversion as the distance listener, for the time setting.
            GpsTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AGV.GpsTime = Long.valueOf(newValue.toString());
                    return true;
                }
            });

            // listener per GpsAccuracy
            ListPreference GpsAccuracy = (ListPreference) findPreference("GpsAccuracy");
            // Same conversion again, for the accuracy setting.
            GpsAccuracy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    AGV.GpsAccuracy =  Long.valueOf(newValue.toString())  ;
                    return true;
                }
            });


            // listener per prefDistance
            final Preference prefDistance = findPreference("prefDistance");
            // listener per prefUsername
            final ListPreference prefUsername = prefUsernameData((ListPreference) findPreference("prefUsername"));

            // Initial summary is the username held by the application object, shown without
            // brackets; after a change the listener below shows it in brackets.
            prefUsername.setSummary(AGV.username);
            // Refilling the entries on every click picks up usernames added since the fragment was
            // created; returning false leaves the click unhandled so the default list dialog still
            // opens.
            prefUsername.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            //aggiorno lista utenti
                           UserSettingActivity.prefUsernameData(prefUsername);
                            return false;
                        }

                    }
            );

            // Picking "runner1", for example, sets the summary to "[runner1]" and the application
            // username to "runner1".
            prefUsername.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary("["+newValue.toString()+"]");
                    AGV.username = newValue.toString();
                    return true;
                }
            });

            // off ruonkeeper
            Preference runtasticok = findPreference("prefRuntasticOk");
            // Six service-link preferences are disabled here, so they stay visible but cannot be
            // changed.
            runtasticok.setEnabled(false);
            Preference endomondook = findPreference("prefEndomondoOk");
            endomondook.setEnabled(false);
            Preference strava = findPreference("prefStravaOk");
            strava.setEnabled(false);
            Preference runkeeper = findPreference("prefRunkeeperOk");
            runkeeper.setEnabled(false);
            Preference mapmyrun = findPreference("prefMapmyrunOk");
            mapmyrun.setEnabled(false);
            Preference garmin = findPreference("prefGarminOk");
            garmin.setEnabled(false);

            // Summary shows the workout distance from the application object in brackets; the
            // listener updates summary and field together on each change.
            prefDistance.setSummary("["+AGV.WorkoutDistance+"]");
            prefDistance.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary("["+newValue.toString()+"]");
                    AGV.WorkoutDistance = newValue.toString();
                    Log.d("distance ",AGV.WorkoutDistance);
                    return true;
                }
            });


            findPreference("prefAutoLapTime");

            // The summary starts as the current workout set in brackets and follows each new
            // choice, which is also copied into the application object.
            ListPreference prefExercise = (ListPreference) findPreference("prefExercise");
            // imposto il summary al nome delle impostazioni  relative all'exerace
            prefExercise.setSummary("["+AGV.WorkoutSet + "]");
            prefExercise.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary("["+newValue.toString()+"]");
                    AGV.WorkoutSet = newValue.toString();
                    return true;
                }
            });

            // imposto le ringtone preference
            Preference ringtonePrefExercise = findPreference("ringtonePrefExercise");
            // Falls back to the system default ringtone URI when nothing is stored yet, so a first
            // run shows that ringtone's title.
            uri = Uri.parse(sharedPrefs.getString("ringtonePrefExercise",
                    Settings.System.DEFAULT_RINGTONE_URI.toString()));
            ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);

            // getRingtone returns null for a URI it cannot resolve (silent, or a sound since
            // deleted); the summary is then left blank.
            ringtonePrefExercise.setSummary("[" + (ringtone == null ? "" : ringtone.getTitle(AGV.appcontext)) + "]");

            // Same lookup as for the exercise sound, for the lap sound; it overwrites the static
            // uri and ringtone.
            Preference ringtonePrefLap = findPreference("ringtonePrefLap");
            uri = Uri.parse(sharedPrefs.getString("ringtonePrefLap",
                    Settings.System.DEFAULT_RINGTONE_URI.toString()));
            ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);

            ringtonePrefLap.setSummary("[" + (ringtone == null ? "" : ringtone.getTitle(AGV.appcontext)) + "]");

            // Same lookup again, for the third sound.
            Preference ringtonePrefInt = findPreference("ringtonePrefInt");
            uri = Uri.parse(sharedPrefs.getString("ringtonePrefInt",
                    Settings.System.DEFAULT_RINGTONE_URI.toString()));
            ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);
            ringtonePrefInt.setSummary("[" + (ringtone == null ? "" : ringtone.getTitle(AGV.appcontext)) + "]");

            // Set up a listener whenever a key changes
            ringtonePrefExercise.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the URI string picked in the ringtone dialog; the summary shows
                    // its title, and the shared static uri and ringtone now refer to this last
                    // change.
                    uri = Uri.parse(newValue.toString() );
                    ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);
                    preference.setSummary("[" + (ringtone == null ? "" : ringtone.getTitle(AGV.appcontext)) + "]");

                    return true;
                }
            });
            // Same handling as the exercise sound listener, for the lap sound.
            ringtonePrefLap.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    uri = Uri.parse(newValue.toString() );
                    ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);
                    preference.setSummary("[" + (ringtone == null ? "" : ringtone.getTitle(AGV.appcontext)) + "]");

                    return true;
                }
            });
            // Same handling again, for the third sound.
            ringtonePrefInt.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    uri = Uri.parse(newValue.toString() );
                    ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);
                    preference.setSummary("[" + (ringtone == null ? "" : ringtone.getTitle(AGV.appcontext)) + "]");

                    return true;
                }
            });

            // registro l'evento listener
            sharedPrefs.registerOnSharedPreferenceChangeListener( PrefChangeListener);
        }

    }

}
