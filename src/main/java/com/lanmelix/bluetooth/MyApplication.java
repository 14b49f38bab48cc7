/*
 * Holds one workout's shared state in static fields and exposes helper methods over it. The state
 * covers sensor samples, per-source point lists, running totals and preferences. onCreate runs
 * initialize, which loads settings, restores an unfinished workout from the database or recovers
 * its start time, and sets up location, sensor and speech services. Other components append
 * timestamped samples and MyLocation points to the static lists. The speed, cadence, grade, power
 * and pace helpers read the newest entries of those lists together with Tdis and Tsecs. Progress
 * is written to shared preferences as semicolon-separated lines per list, and each matching
 * restore method returns false when the list it fills already holds entries.
 */
package com.lanmelix.bluetooth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.database.DBHelper;
import com.lanmelix.utils.InternetAccess;
import com.lanmelix.utils.MyGPXParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyApplication extends Application{

    /**
     * Set to the running application object by initialize, and returned from then on by
     * getInstance.
     */
    private static MyApplication sInstance = null;
    public static AntPlusHeartRatePcc hrPcc;
    public static Context appcontext;
    public static Activity appactivity;
    public static Activity act;
    public BluetoothHRLeService mBluetoothHRLeService;
    public BluetoothCSCLeService mBluetoothCSCLeService;
    public static String mapmyruntoken;
    public static String runkeepertoken;
    public static String username;
    public static String mapmyrunuser;
    public static String garminuser;
    public static String endomondouser;
    public static String runtasticuser;
    /**
     * Static text with no reader in this class.
     */
    public static String nome_da_musica = "Hello from application singleton!";
    public String mDeviceHRAddress;
    public String mDeviceHRName;
    public String mDeviceCSCAddress;
    public String mDeviceCSCName;
    public String mANTHRAddress;
    public String mANTHRName;
    public static String FILENAME="workout.csv";
    public static String CountryCode;
    /**
     * Keys for intent extras that carry device details and readings between components.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_HR = "HR";
    public static final String EXTRAS_CSC = "CSC";
    public static final String EXTRAS_DISTANCE = "DIS";
    public static final String EXTRAS_CADENCE = "CAD";
    public static final String EXTRAS_SPEED = "SPEED";
    public static final String EXTRAS_TOTAL_DISTANCE = "TDIS";
    public static final String EXTRAS_AVGSPEED = "AVGSPEED";
    public static String ACTION_GPS_CONNECTED="ACTION_GPS_CONNECTED";
    public static String ACTION_GPS_NEWLOCATION="ACTION_GPS_NEWLOCATION";
    /**
     * Connected devices and the GATT server object, shared statically so any component can reach
     * them.
     */
    public static ArrayList<BluetoothDevice> mConnectedDevices;
    public static BluetoothGattServer mBluetoothGattServer;
    /**
     * Android colour resource ids, not ARGB values.
     */
    public static int red = android.R.color.holo_red_light;
    public static int green = android.R.color.holo_green_light;
    /**
     * "unset" is the placeholder until real values are stored; setUsername falls back to number
     * and then imei only when they are not null.
     */
    public static String TZ = "unset";
    public static String imei = "unset";
    public static String SN = "unset";
    public static String number = "unset";
    /**
     * Filled by getAllUsernames, which adds "none" when no account exists, so the list always has
     * at least one entry for the username fallback in initialize.
     */
    public static List<String> AllUsernames = new LinkedList<String>();
    public static Boolean runtasticok = false;
    public static Boolean endomondook = false;
    public static Boolean garminok = false;
    public static Boolean mapmyrunok = false;
    public static Boolean show_pace = false;
    public static String stravatoken;
    public static Boolean isfixed = false;
    public static Boolean workout_finished = false;
    public static Boolean  newLocation = false;
    public static Boolean appactive = false;
    public static Boolean moved = false;
    public static String gpsstatus = "none";
    public static Intent intent;
    public static NotificationManager notifManager;
    /**
     * HTML header row with the four columns Lap, Time, Distance and Total, for tables of lap
     * splits.
     */
    public static String split_head = "" +
            "<tr style=\"background:black;color:cyan;font-family:Helvetica;font-size:12px;\">" +
            "<td valign=\"top\" nowrap=\"nowrap\">Lap</td>" +
            "<td valign=\"top\" nowrap=\"nowrap\">Time</td>" +
            "<td valign=\"top\" nowrap=\"nowrap\">Distance</td>" +
            "<td valign=\"top\" nowrap=\"nowrap\">Total</td>" +
            "</tr>";
    public static Bundle savedInstanceState = null;
    public Boolean mDeviceHRConnected = false;
    public Boolean mDeviceCSCConnected = false;
    public Boolean mANTHRConnected = false;
    public int mDevices = 0;
    public boolean ConnectedCSC = false;
    public boolean ConnectedHR = false;
    public boolean ConnectedGPS = false;
    public boolean autoconnect_hr;
    public boolean autoconnect_csc;
    public boolean autoconnect_miband2;
    public PendingIntent Pintent;
    public PendingIntent ServiceWatcherPI;
    public String start;
    /**
     * Mirrors the "isstarted" preference; setstarted writes both the field and the preference, so
     * the value survives a process restart.
     */
    private static boolean started=false;
    /**
     * Lap counter; restorePointsFromDB and restoreLapPoints set it to the number of lap markers,
     * and each new MyLocation copies it into nlap.
     */
    public static int lap=0;
    /**
     * A fixed id, so each DisplayNotification call replaces the previous notification and "remove"
     * cancels it.
     */
    public static final Integer nid=9997;
    public static final Integer nid_footpod=9998;
    public static String SDCARD = Environment.getExternalStorageDirectory().getPath();
    /**
     * Pause rule used by the restore methods: a gap longer than stoped_time seconds that moved
     * less than stoped_distance metres counts as paused time.
     */
    public static long stoped_time = 60;
    public static float Tdis = 0;
    public static float dis = 0;
    public static float stoped_distance = 100;//100 mt
    public static long Tsecs = 0;//0 seconds
    public static long secs = 0;//0 seconds
    /**
     * Sum of paused seconds, subtracted from or kept out of Tsecs.
     */
    public static long secsinpause = 0;//0 seconds
    public static long GpsTime = 0;
    /**
     * Defaults only; initialize overwrites GpsDistance, GpsTime and GpsAccuracy from preferences,
     * with a GpsDistance default of 5 there instead of 10.
     */
    public static long GpsDistance = 10;
    public static long GpsAccuracy = 30;
    public static boolean check_accuracy=true;
    public static boolean distance_csc = false;
    public static String PrefExercice="Run";
    public static String PrefDescription="Indoor ";
    public static String WorkoutType = "";
    public static String WorkoutSet = "";
    public static String WorkoutTime = "";
    public static String WorkoutDistance = "";
    public static String WorkoutLapTime="";
    public static String indoor="0";
    /**
     * Workout start in epoch milliseconds; getBase, setBase, getDuration and clearLocations read
     * it.
     */
    public static long workout_start_time_mils = 0;
    public static Calendar workout_start_time;
    public static Calendar  workout_end_time;
    public static Date workout_start_time_date;
    public static Date  workout_end_time_date;
    public static long workout_end_time_mils = 0;
    /**
     * Wheel circumference in millimetres; getMaxSpeed and getMinSpeed divide by 1000 to get metres
     * per wheel turn.
     */
    public static int wheel_size = 2096;
    public static CharSequence[] WheelSize;
    /**
     * Index 0 pairs the large chainring with cassete[0], the small cog, for the top gear; index 1
     * pairs the small chainring with cassete[1] for the lowest gear.
     */
    public static int[] crank={53,39};
    public static int[] cassete={11,25};
    public static double grade = 0;
    public double lastdist;
    /**
     * Rolling-resistance coefficients; getPowerforOutdoor uses index 0, which is 0.005.
     */
    public static double[] tireValues = {0.005, 0.004, 0.012};
    /**
     * Frontal-area values in square metres; getPowerforOutdoor uses index 4, which is 0.233.
     */
    public static double[] aeroValues = {.388, .445, .42, .300, 0.233, 0.200};
    /**
     * -1 means no climb is recorded yet; the first detected rise resets it to 0 and later rises
     * add to it.
     */
    public static float gainelevation =-1;
    /**
     * Size of MyLocationGPS when the barometer last wrote an altitude, so each new GPS point gets
     * at most one barometer altitude.
     */
    public static int altitude_change_position=0;
    public double gap;
    public static boolean autocalculate_grade=true;
    /**
     * Chronometer base in the elapsedRealtime time scale, set by setBase for the notification
     * chronometer.
     */
    public static long chronobase=0;
    public static long AutoLapTime=0;
    /**
     * initialize limits this to one fraction digit with no grouping, so getDistance shows
     * kilometres as for example "12.3".
     */
    public static NumberFormat formatter= DecimalFormat.getInstance(Locale.US);
    public static NumberFormat myFormat = NumberFormat.getInstance(Locale.US);
    public static Uri uriLap=null;
    public static Uri uriInt=null;
    public static Uri uriExercise=null;
    public static NotificationCompat.Builder note = null;
    public static NotificationCompat.Builder note_footpod = null;
    public static boolean is_lap_counting=false;
    public TextToSpeech tts;
    public HashMap<String, String> ttsparam;
    public static int HRInterval=2000;
    public static View mainview = null;
    public boolean ConnectedPower;
    public static Class myclass=null;
    public static int GpsStatus=-1;
    /**
     * -1 in either value means the barometer is not calibrated yet; the pressure listener checks
     * calibrationPressure for it.
     */
    public static float calibrationAltitude = -1;
    public static float calibrationPressure = -1;
    public static float pressure_value = 0;
    public static boolean has_barometer=false;
    public static boolean hasvirtual=false;
    /**
     * Steps per minute from the step counter; getRunCadence halves it.
     */
    public static int stride_cadence=0;
    public static boolean calculate_power_from_gps=false;
    public static Location lastKnownLocation;
    public static boolean canGetLocation = false;
    public static boolean open_gps=false;
    public static String language;
    public static boolean has_stepcounter=false;
    public static boolean auto_speed_value =false;
    /**
     * -1 means the step listener has no baseline count yet.
     */
    public static float step_count=-1;
    public static long step_timestamp=0;
    public static boolean indoor_running = false;

    public static Location LocCountry;
    public static Location LocIni;
    public static Location LocEnd;
    public static InternetAccess IA;
    public static final String CHANNEL_ID = "channel_01" ;


    public static boolean onStop;

    public static int biker_w,bike_w,stride_distance;
    public static int stride_steps;
    /**
     * Metres per step, set in initialize as stride_distance divided by stride_steps.
     */
    public static Double stride_lenght;
    public static boolean footpod;
    public static int sync_distance;
    public static int sync_gap;
    static LocationManager MyLM;
    public static Intent GattServerServiceIntent = null;
    public static File ExtDir;
    public static File ExpDir;
    public static int theme;
    public MyGPXParser myGPXVirtual;
    public MyGPXParser myGPXRoute;
    public boolean use_guided_route;
    public boolean use_virtual_route;
    public String virtual_route;
    public static int LastHR;
    public static int LastCad;
    public static int LastStep;
    public static double LastSpeed;
    public static double LastPower;
    public static float  LastDist;
    public static float  SavedCSCDist;
    /**
     * Timestamped sample buffers; the average helpers read their newest entries and check their
     * age against getNow.
     */
    public static final ArrayList<Hr> ListHr = new ArrayList<Hr>();
    public static final ArrayList<Speed> ListSpeed = new ArrayList<Speed>();
    public static final ArrayList<Cadence> ListCadence = new ArrayList<Cadence>();
    public static ArrayList<Location> ListElevation = new ArrayList<Location>();
    public static final ArrayList<Power> ListPower = new ArrayList<Power>();
    /**
     * Points grouped by source; restorePointsFromDB routes each database row into one of these
     * lists by its source column.
     */
    public static ArrayList<MyLocation> MyLocationLap = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationAll = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationCSC = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationGPS = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationHR = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationIHR = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationILap = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationIGPS = new ArrayList<MyLocation>();
    public static ArrayList<MyLocation> MyLocationVirtual = new ArrayList<MyLocation>();
    public static ArrayList<Lap> MyLap = new ArrayList<Lap>();
    /**
     * Raw GPS fixes in arrival order; the restore methods measure segment distance and time
     * between neighbouring entries here.
     */
    public static ArrayList<Location> AllPoints_ = new ArrayList<Location>();
    public static MyLocation LastLocationCSC=null;
    public static float Altitude = 0;
    /**
     * Editor shared by all save and flag methods; the save methods replace it with a fresh editor
     * before writing.
     */
    public static SharedPreferences.Editor _prefsEditor;
    public SharedPreferences sharedPrefs;
    private static MyApplication MyInstace;
    public static DBHelper mydb;

    /**
     * Installs multidex before any other work, so that classes kept in secondary dex files can
     * load.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static boolean getstarted(){
        return   started;
    }

    /**
     * commit writes synchronously, so the flag is on disk before the call returns.
     */
    public void setfinished(boolean status){
        _prefsEditor.putBoolean("workout_finished", status);
        _prefsEditor.commit();

    }
    /**
     * Reads workout_start_time_mils or workout_end_time_mils, so the caller must set the matching
     * time before calling. Starting also clears workout_finished, which makes a later startup
     * without a save take the recovery branch in initialize.
     */
    public void setstarted(boolean new_status){
        started=new_status;
        _prefsEditor.putBoolean("isstarted", started);
        if (new_status==true) {
            _prefsEditor.putLong("start_time", workout_start_time_mils);
            _prefsEditor.putBoolean("workout_finished", false);
        }else
            _prefsEditor.putLong("end_time", workout_end_time_mils);

        _prefsEditor.commit();

     }

    /**
     * Returns the object stored by initialize; a new object is made only if nothing was stored
     * yet.
     */
    public static MyApplication getInstance(){
        if (sInstance == null){
            sInstance = new MyApplication();
        }
        return sInstance;
    }

    public void deleteInstance(){
        MyApplication.sInstance = null;
    }

    public void onCreate() {
        super.onCreate();
        initialize();
    }

    /**
     * Order matters here: appcontext is needed for the Toasts below, preferences must be loaded
     * before any setting is read, MyLM must exist before getLocation, and mydb must exist before
     * restorePointsFromDB. getAllUsernames must also run before the username fallback.
     */
    public void initialize() {

        //Context
        setContext();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        _prefsEditor = sharedPrefs.edit();

        // Restores whether a workout was running when the process last ended.
        started=sharedPrefs.getBoolean("isstarted", false);

        MyLM = (LocationManager) getSystemService(LOCATION_SERVICE);
        notifManager = (NotificationManager) getSystemService(getApplicationContext().NOTIFICATION_SERVICE);

        // Kept in a static field, because showSensor and the listeners below use it and do nothing
        // useful before this assignment.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mSensorManager.getSensorList(Sensor.TYPE_ALL);
        lastKnownLocation = getLocation();

        sInstance = this;

        //distance
        gap=0;
        // Distance bookkeeping starts from zero at every application start.
        lastdist=0;
        mDevices=0;
        mydb=new DBHelper(this);

        // External directories are looked up only when storage is mounted; otherwise ExtDir and
        // ExpDir stay null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                ExtDir = getExternalFilesDir(null);
                ExpDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
            } catch (NullPointerException e) {
            } catch (Exception e) {
            }
        }

        // US locale as the default gives a dot as the decimal separator for later number
        // formatting and string conversions.
        Locale.setDefault(Locale.US);
        formatter.setMaximumFractionDigits(1);
        formatter.setGroupingUsed(false);

        getAllUsernames();
        mDeviceHRAddress = sharedPrefs.getString("mDeviceHRAddress",null);
        mDeviceHRName = sharedPrefs.getString("mDeviceHRName","");
        // Names longer than 17 characters are cut to their first 16; an 18-character name becomes
        // 16 characters, while a 17-character name is kept whole.
        if (mDeviceHRName.length()>17)
            mDeviceHRName=mDeviceHRName.substring(0,16);

        mDeviceCSCAddress = sharedPrefs.getString("mDeviceCSCAddress",null);
        mDeviceCSCName = sharedPrefs.getString("mDeviceCSCName","");
        if (mDeviceCSCName.length()>17)
            mDeviceCSCName=mDeviceCSCName.substring(0,16);

        // "none" is the stored default for the ANT heart-rate address and name.
        mANTHRAddress = sharedPrefs.getString("mANTHRAddress","none");
        mANTHRName = sharedPrefs.getString("mANTHRName","none");

        autoconnect_hr = sharedPrefs.getBoolean("autoconnect_hr", false);
        autoconnect_csc= sharedPrefs.getBoolean("autoconnect_csc", false);
        distance_csc= sharedPrefs.getBoolean("distance_csc", false);
        autoconnect_miband2= sharedPrefs.getBoolean("autoconnect_miband2", true);
        // A Mi Band 2 picked as heart rate sensor: its service authenticates the band and keeps
        // it measuring, so the heart rate service can read the values.
        android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // The service is started only when a heart-rate address was saved and the device has a
        // Bluetooth adapter; the saved address is turned into a device object and passed as the
        // "device" extra.
        if (autoconnect_miband2 && mDeviceHRAddress != null && bt != null)
            startService(new Intent(this, MiBand2ServiceNew.class).putExtra("device", bt.getRemoteDevice(mDeviceHRAddress)));
        autocalculate_grade= sharedPrefs.getBoolean("autocalculate_grade", false);
        calculate_power_from_gps=sharedPrefs.getBoolean("calculate_power_from_gps",true);


        // Weights and stride settings are stored as strings, so Integer.valueOf throws
        // NumberFormatException if a stored value is not a whole number.
        biker_w=Integer.valueOf(sharedPrefs.getString("biker_w", "70"));
        bike_w=Integer.valueOf(sharedPrefs.getString("bike_w", "10"));
        stride_distance=Integer.valueOf(sharedPrefs.getString("stride_distance", "100"));
        stride_steps=Integer.valueOf(sharedPrefs.getString("stride_steps", "80"));
        // The cast to double avoids integer division: 100 over 80 gives 1.25 metres per step
        // instead of 1.
        stride_lenght=(double)stride_distance/stride_steps;
        footpod=sharedPrefs.getBoolean("footpod",true);
        // The footpod option is forced off below API level 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            footpod=false;
        // No step is counted yet, so getRunCadence estimates from speed until the step counter
        // reports.
        step_timestamp=0;
        // Zero cadence plus a zero timestamp make getRunCadence use its speed-based estimate at
        // first.
        stride_cadence=0;

        show_pace = sharedPrefs.getBoolean("show_pace", false);
        // Wheel size is also stored as a string, for example "2096", and parsed to millimetres.
        String s=sharedPrefs.getString("prefWheelSize", "2096");
        wheel_size = Integer.valueOf(s);
        WheelSize=getResources().getStringArray(R.array.WheelSize);

        //use_virtual_route
        use_virtual_route = sharedPrefs.getBoolean("use_virtual_route", false);
        // The same route file feeds two parsers: myGPXVirtual when the virtual route option is on,
        // and myGPXRoute when the guided route option is on. Either parse runs only when a path
        // other than "none" is stored.
        use_guided_route = sharedPrefs.getBoolean("use_guided_route", false);
        virtual_route = sharedPrefs.getString("virtual_route", "none");
        if (!virtual_route.equals("none") && use_virtual_route) {
            File vrfile = new File(virtual_route);
            myGPXVirtual = new MyGPXParser(vrfile);
            myGPXVirtual.GpxParser();
        }

        if (!virtual_route.equals("none") && use_guided_route) {
            File vrfile = new File(virtual_route);
            myGPXRoute = new MyGPXParser(vrfile);
            myGPXRoute.GpxParser();
        }

        //get username
        username = sharedPrefs.getString("prefUsername","none");
        // If no username was chosen, the first account name (or "none") is taken and saved, so
        // later starts read it directly.
        stravatoken= sharedPrefs.getString("prefStravaToken","unset");
        if (username.equals("none")) {
            username = AllUsernames.get(0);
            _prefsEditor.putString("prefUsername", username);
            _prefsEditor.commit();
        }
        WorkoutType=sharedPrefs.getString("prefExercise", "Run");
        WorkoutDistance=sharedPrefs.getString("prefDistance", "0");
        // The set label is "Indoor " plus the exercise type, for example "Indoor Run".
        WorkoutSet="Indoor "+WorkoutType;

        check_accuracy = sharedPrefs.getBoolean("check_accuracy", true);
        GpsDistance=Long.valueOf(sharedPrefs.getString("GpsDistance", "5"));
        GpsTime=Long.valueOf(sharedPrefs.getString("GpsTime", "0"));
        GpsAccuracy=Long.valueOf(sharedPrefs.getString("GpsAccuracy", "30"));
        // The default of true makes a first start a clean startup rather than a recovery.
        workout_finished = sharedPrefs.getBoolean("workout_finished", true);

        // There are three cases. A running workout reloads its start time, pause time and points.
        // A stopped but unsaved workout only rebuilds its start time as Calendar and Date objects,
        // so it can still be saved. Otherwise the start time is reset to 0.
        if (started){
            Log.d("AGV", "workout was started:restoring...");
            workout_start_time_mils = sharedPrefs.getLong("start_time",0);
            start =String.valueOf( workout_start_time_mils);
            secsinpause=sharedPrefs.getLong("secsinpause",0);
            // The message is shown only when the database returned a cursor.
            if (restorePointsFromDB())
                Toast.makeText(appcontext, "Active workout restored...", Toast.LENGTH_LONG).show();

        }else{
            if (!workout_finished) {
                Log.d("AGV", "workout wasnt saved:saving...");
                Toast.makeText(appcontext, "last workout was not saved:saving...", Toast.LENGTH_LONG).show();
                workout_start_time_mils = sharedPrefs.getLong("start_time", 0);
                workout_start_time = Calendar.getInstance();
                workout_start_time.setTimeInMillis(workout_start_time_mils);
                workout_start_time_date = workout_start_time.getTime();
            }else {
                Log.d("AGV", "clean startup");
                workout_start_time_mils=0;
            }
        }
        setLocCountry();
        // TZ falls back to "GMT" if the default time-zone id is null.
        TZ=TimeZone.getDefault().getID();
        if (TZ==null)
            TZ="GMT";
        language=Locale.getDefault().getLanguage();

        LocCountry=getLocation();

        /////////////////////////////////////////////////////////
        ttsparam = new HashMap<String, String>();
        ttsparam.put("streamType", String.valueOf(AudioManager.STREAM_NOTIFICATION));
        ttsparam.put("volume", String.valueOf(1));

        // The listener refers to the tts field assigned by this same statement. The language is
        // set to US English only after the engine reports an init status other than ERROR.
        tts = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status != TextToSpeech.ERROR) {
                            tts.setLanguage(Locale.US);
                        }
                    }
                });


    }

    /**
     * Builds the best last-known fix without requesting updates. The network fix is read first and
     * the GPS fix second, so a GPS fix replaces a network one when both exist. With no manager, no
     * enabled provider or no stored fix, it returns a passive Location whose coordinates are 0. A
     * SecurityException on the network provider returns at once, without reading GPS.
     */
    public static Location getLocation() {

        // This placeholder is the result whenever no stored fix is found.
        Location tmploc = new Location(LocationManager.PASSIVE_PROVIDER);

        if (MyLM == null) {

        } else {
            try {
                canGetLocation = false;
                // getting GPS status
                Boolean checkGPS = MyLM.isProviderEnabled(LocationManager.GPS_PROVIDER);

                // getting network status
                Boolean checkNetwork = MyLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // canGetLocation reports whether any provider is enabled, not whether a fix was
                // found.
                if (checkGPS || checkNetwork) {
                    canGetLocation = true;

                    if (checkNetwork) {
                        try {
                            Log.d("Network", "Network");
                            Location location = MyLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                tmploc = location;
                            }
                        } catch (SecurityException e) {
                            return tmploc;
                        }
                    }

                    if (checkGPS) {
                        try {
                            Log.d("GPS Enabled", "GPS Enabled");
                            Location location = MyLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                tmploc = location;
                            }
                        } catch (SecurityException e) {
                        }
                    }
                } else
                    Toast.makeText(sInstance, "No Service Provider Available", Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
            }
        }
        return tmploc;
    }

    /**
     * Resets all per-workout lists, last readings, totals and lap data, empties the preference
     * snapshots and clears the database points, for a new workout. The lists are replaced with new
     * objects, so code still holding an old list reference keeps seeing the old points.
     */
    public void clearLocations() {//delecta todos os pontos

        AllPoints_ = new ArrayList<Location>();
        AllPoints_.clear();
        MyLocationCSC = new ArrayList<MyLocation>();
        MyLocationCSC.clear();
        MyLocationLap= new ArrayList<MyLocation>();
        MyLocationLap.clear();
        MyLocationHR = new ArrayList<MyLocation>();
        MyLocationHR.clear();
        MyLocationGPS = new ArrayList<MyLocation>();
        MyLocationGPS.clear();
        MyLocationVirtual= new ArrayList<MyLocation>();
        MyLocationVirtual.clear();
        MyLocationAll = new ArrayList<MyLocation>();
        MyLocationAll.clear();

        LastCad = 0;
        LastDist=0;
        LastPower=0;
        LastSpeed=0;
        LastHR=0;
        SavedCSCDist=0;

        ListHr.clear();
        ListSpeed.clear();
        ListCadence.clear();
        ListPower.clear();
        ListElevation.clear();

        LastStep=0;

        lap=0;
        MyLap.clear();
        WorkoutDistance="0";
        WorkoutTime="0";
        Tdis = 0;
        Tsecs = 0;
        secsinpause = 0;
        lastdist = 0;
        gap = 0;
        // Back to -1, so the first rise of the new workout restarts the climb total at 0.
        gainelevation=-1;
        Altitude=0;
        altitude_change_position=0;

        ConnectedHR=false;
        ConnectedCSC=false;
        ConnectedGPS=false;

        // LocIni takes workout_start_time_mils as its time, so the start time should be set before
        // this method is called.
        LocIni=getLocation();
        LocIni.setTime(workout_start_time_mils);

        // Empty strings, not removed keys, make each preference restore method return false
        // through its "size is 0" branch.
        _prefsEditor.putString("AllPoints", "");
        _prefsEditor.putString("MyLocationHR", "");//forca o salvamento
        _prefsEditor.putString("MyLocationCSC", "");//forca o salvamento
        _prefsEditor.putString("MyLocationLap", "");//forca o salvamento
        _prefsEditor.commit();

        mydb.clearPoints();
    }


    public void setLocCountry() {

        CountryCode = "br"; // default Country code
    }

    public void setContext() {
        appcontext = getApplicationContext();
    }

    public static void setInstance(MyApplication instance) {
        MyInstace = instance;
    }

    /**
     * Username fallback order: the part before "@" of the first collected account name, then
     * number, then imei.
     */
    public void setUsername() {
        username = "none";
        AccountManager.get(this);
        Account[] accounts = null;
        List<String> possibleEmails = new LinkedList<String>();
        if (accounts != null) {
            for (Account account : accounts) {
                possibleEmails.add(account.name);
            }
        }
        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            String email = possibleEmails.get(0);
            String[] parts = email.split("@");
            if (parts.length > 0 && parts[0] != null) {
                username = parts[0];
            }
        }
        if (username.equals("none")) {
            if (number != null) {
                username = number;
            } else if (imei != null) {
                username = imei;
            }
        }

    }

    /**
     * Collects the part before "@" of every com.google account name, so an address like name@host
     * adds "name"; adds "none" when there is no account.
     */
    private void getAllUsernames() {
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.google");

        for (Account account : accounts) {
            String[] parts = account.name.split("@");
            if (parts.length > 0 && parts[0] != null) {
                AllUsernames.add(parts[0]);
            }
        }

        if (AllUsernames.isEmpty())
            AllUsernames.add("none");

    }

    /**
     * Gives a Chronometer base so the display shows wall-clock time since workout_start_time_mils.
     * For example, a workout started 90,000 ms ago with elapsedRealtime at 1,000,000 gives
     * 910,000, and the chronometer shows 1:30. When no workout is running, the base is now and the
     * display starts at 0.
     */
    public long getBase() {

     long   elapsed=0;
        if (MyApplication.getstarted()) {
            elapsed = Calendar.getInstance().getTimeInMillis()-workout_start_time_mils;
        }

        return SystemClock.elapsedRealtime() - (elapsed);
    }

    /**
     * Same calculation as getBase, but static, and it keeps the result in chronobase for
     * DisplayNotification.
     */
    public static long setBase(){

        long   elapsed=0;

        if (MyApplication.getstarted()) {
            elapsed = Calendar.getInstance().getTimeInMillis()-workout_start_time_mils;
        }
        chronobase = SystemClock.elapsedRealtime()-(elapsed);
        return chronobase;
    }

    public static long getNow(){
        return System.currentTimeMillis();
    }

    /**
     * Tdis is in metres; 12,345 m becomes "12.3" through formatter.
     */
    public String getDistance(){
        return formatter.format(Tdis/1000);
    }



    /**
     * Distance in metres covered at kmh over secs: 18 km/h is 5 m/s, so 10 s gives 50 m.
     */
    public float getDistance(double kmh, long secs){
        return (float) (kmh/3.6)*secs;
    }

    /**
     * Averages the heart-rate samples buffered since the last call and then empties the buffer, so
     * each call covers a fresh window. With no samples it returns LastHR. Integer division
     * truncates, so 140 and 141 give 140.
     */
    public int getHrAvg(){

        if (ListHr.isEmpty())
            return LastHR;

        long sum=0;
        int s = ListHr.size();
        for (int i = 0 ; i<s ; i++)
            sum=sum+ListHr.get(i).hr;
        ListHr.clear();
        return (int) (sum/s);
    }

    /**
     * Mean of the newest max cadence samples. It returns 0 when there are no samples or when the
     * newest sample is more than 60 s old; a max above the sample count is lowered to the count.
     */
    public static int getCadAvg(int max){

        int s = ListCadence.size();
        if (s==0)
            return 0;

        if (max>s)
            max=s;

        if ((getNow() - ListCadence.get(s - 1).timestamp)/1000 > 60 * 1)
            return 0;

        long sum=0;
        // Walks backwards over the newest max samples; with max=3 and 10 samples it reads indexes
        // 9, 8 and 7.
        for (int i = s  ; i>s-max ; i--)
            sum=sum+ListCadence.get(i-1).cadence;

        return  (int) (sum/max);
    }

    /**
     * Cadence-sensor speed averaged over the newest max samples. With no sensor samples it falls
     * back to GPS speed through getSpeed(max), and a newest sample more than 60 s old gives 0.
     */
    public static double getCsCSpeedAvg(int max){

        double speed;

        int s = ListSpeed.size();
        if (s==0)
            speed= getSpeed(max);
        else {

            if (s < max) max = s;

            if ((getNow() - ListSpeed.get(s - 1).timestamp) / 1000 > 60 * 1)
                speed = 0;
            else {

                double sum = 0;
                for (int i = s; i > s - max; i--)
                    sum = sum + ListSpeed.get(i - 1).speed;

                speed = sum / max;
            }
        }
        return  speed;
    }

    /**
     * Reads the speed stored on CSC points, not the ListSpeed sample buffer.
     */
    public static double getAvgSpeedAvg(int max){

        double avgspeed;

        int s = MyLocationCSC.size();
        if (s==0)
            avgspeed=0;
        else {
            // Averages the speed of the last max CSC locations; asking for more than exist uses all
            // of them.
            if (max>s) max=s;

            double sum=0;
            for (int i = s  ; i> s - max ; i--)
                sum=sum+MyLocationCSC.get(i-1).speed;

            avgspeed=sum/max;
        }
        return  avgspeed;
    }

    /**
     * Whole-workout mean in km/h from Tdis metres and Tsecs seconds: 5000 m in 1500 s is 3.33 m/s,
     * or 12 km/h.
     */
    public double getSpeedAvg(){//all workout

        double speed=0;
        if (Tsecs>0 && Tdis>0)
            speed=(Tdis/Tsecs)*3.6;
        return speed;
    }

    public static double getSpeed(){

        return getSpeed(5);
    }

    /**
     * With max 0 it uses only the last restored segment (dis over secs). Otherwise it divides the
     * summed distance by the summed time over the last m points, which span m-1 segments. For
     * example, 5 points covering 40 m in 10,000 ms give 4 m/s, or 14.4 km/h. Fewer than two
     * points, or zero distance or time, leave 0.
     */
    public static double getSpeed(int max){

        double speed=0;

        int s = MyLocationGPS.size();

        if (s==0)
            speed=0;
        else
        if (max==0)
            speed=(dis/secs)*3.6;
        else {
            float d=0;
            long ss=0;
            int m=max>s?s:max;
            // Times come from each Location's own fix time, not from MyLocation.timestamp.
            for (int i = s - m; i < s - 1; i++) {
                d=d+MyLocationGPS.get(i).location.distanceTo(MyLocationGPS.get(i + 1).location);
                ss=ss+(MyLocationGPS.get(i + 1).location.getTime()-MyLocationGPS.get(i ).location.getTime());
            }
            if (d > 0 && ss > 0) {
                double sec = (double) ss / 1000;
                double mXs = d / sec;
                speed = mXs * 3.6;
            }
        }
        return speed;
    }


    /**
     * Top-gear speed at a cadence in rpm. At 90 rpm: 2.096 m times 53/11 (4.818) times 1.5 turns
     * per second is 15.15 m/s, or about 54.5 km/h.
     */
    public static double getMaxSpeed( int cad) {
        //calculate Speed

        double tire = (double)wheel_size/1000;
        double ratio = (double)crank[0]/cassete[0];
        double rev = (double)cad/60;
        return (tire * ratio * rev)*3.6;

    }

    /**
     * Lowest-gear speed: at 90 rpm, 2.096 m times 39/25 (1.56) times 1.5 is 4.90 m/s, or about
     * 17.7 km/h.
     */
    public static double getMinSpeed( int cad){
        //calculate Speed

        double tire = (double)wheel_size/1000;
        double ratio = (double)crank[1]/cassete[1];
        double rev = (double)cad/60;
        return (tire * ratio * rev)*3.6;
    }


    /**
     * With fewer than 20 GPS points, power comes from the trainer curve. Otherwise, when there are
     * more than 10 speed samples, a speed sample older than 10 s is replaced by GPS speed. A
     * cadence sample under 10 s old then either returns 0 power for zero cadence or clamps the
     * speed into the range the gears allow at that cadence. The outdoor model then uses the
     * current grade.
     */
    public double getPowerforSensor(double sp){

        double power;

        if(MyLocationGPS.size()<20)
            power = getPowerforTrainer(sp);
        else{

            if(ListSpeed.size()>10){
                Speed lastspeed = ListSpeed.get(ListSpeed.size()-1);
                if (getNow() - lastspeed.timestamp > 10*1000)
                    sp=getSpeed();

                if(ListCadence.size()>0 ) {

                    Cadence cad = ListCadence.get(ListCadence.size() - 1);

                    if (getNow() - cad.timestamp < 10 * 1000) {

                        if (cad.cadence == 0)
                            return 0;

                        double spmax = getMaxSpeed(cad.cadence);
                        double spmin = getMinSpeed(cad.cadence);

                        // Clamping keeps speed plausible for the pedalling rate; at 90 rpm a value
                        // of 60 km/h is cut to about 54.5 km/h.
                        if (sp > spmax)
                            sp = spmax;
                        else
                        if (sp < spmin)
                            sp = spmin;

                    }
                }
            }
            power = getPowerforOutdoor(sp, grade);
        }

        return  power;
    }

    /**
     * The given speed is replaced by the 5-sample sensor average only when there are more than 10
     * samples and the newest one is under 10 s old.
     */
    public double getPowerforOutdoor(double sp){

        if(ListSpeed.size()>10){
            Speed lastspeed = ListSpeed.get(ListSpeed.size()-1);
            if (getNow() - lastspeed.timestamp < 10*1000)
                sp=getCsCSpeedAvg(5);
        }

        return  getPowerforOutdoor(sp, grade);
    }

    /**
     * Computes P = (v * W * (atan(grade/100) + Crr) + v * tv^2 * 0.5 * A * rho) / 0.95, floored at
     * 0. Here W is 9.8 times the rider and bike weight, Crr is 0.005 and A is 0.233. For example,
     * at 30 km/h (8.33 m/s) on a flat road with 70 + 10 kg: rolling gives 8.33 * 784 * 0.005 =
     * 32.7, air gives 578.7 * 0.1387 = 80.3, and the total divided by 0.95 is about 119 W.
     */
    public double getPowerforOutdoor(double speed, double grade){
        // Power needed against rolling resistance, air resistance (with headwind) and slope

        //default values
        int rweightv = biker_w;
        // Fixed inputs: 20 degrees, 100 m elevation, metric units and no headwind, so every units
        // factor below is 1 and tv equals v.
        int bweightv = bike_w;
        int temperature = 20;
        int elevation = 100;
        boolean units = false;
        int headwind = 0;


        // Power Variables */
        int theTire = 0;
        double rollingRes = tireValues[theTire];

        int theAero = 4;
        double frontalArea = aeroValues[theAero];

        double gradev = Math.atan(grade * 0.01);
        double headwindv = ((units ? 1.609 : 1) * headwind) / 3.6;

        double d = Tdis;
        d = d * (units ? 1.609 : 1);

        double v = 0;

        double twt = 0; // Total Weight
        double A2 = 0;
        double temperaturev = temperature;
        double elevationv = elevation;
        double temcelc = temperaturev - (units ? 32.0 : 0.0);
        double temkel = temcelc * (units ? 0.5555 : 1.0);
        double transv = 0.95; //
        // Air density falls with temperature and elevation: (1.293 - 0.00426 * 20) *
        // exp(-100/7000) is about 1.19 kg/m^3.
        double rho = ((1.293 - 0.00426 * temkel)) * Math.exp(-elevationv / 7000);
        double tres = 0;
        double tv = 0;
        double Pv = 0;
        double a2 = 0;

        double P = 0;


        v = (speed / 3.6) * (units ? 1.609 : 1);
        tv = v + headwindv;
        twt = (9.8 * (rweightv + bweightv));
        A2 = 0.5 * frontalArea * rho;
        // The air term changes sign when tv is not positive, so a tailwind faster than the rider
        // would reduce power.
        a2 = tv > 0 ? A2 : -A2;
        tres = twt * (gradev + rollingRes);
        Pv = (v * tres + v * tv * tv * a2) / transv;
        // Negative results, for example on a steep descent, are reported as 0.
        P = Pv < 0 ? 0 : Pv;

        return  P;
    }

    /**
     * Trainer curve: km/h divided by 1.6 gives mph, raised to the power 1.78. For example, 32 km/h
     * is 20 mph, which gives about 207 W.
     */
    public double getPowerforTrainer(double sp){

        double trainer_expoent=1.78;
        double spd_mph=sp/1.6;

        return Math.pow(spd_mph,trainer_expoent);
    }


    /**
     * Builds a "lat,lng|lat,lng" path from the last max GPS points and asks calculateElevation for
     * the net height change along it. The grade is that change divided by the summed segment
     * distance, times 100; a 12 m rise over 400 m gives 3%. It needs more than max points, the GPS
     * power option on, a non-zero distance and a result other than -1000. Otherwise it returns 0
     * and leaves grade unchanged.
     */
    public double getGradefromGPS(int max){
        // sends the path to the elevation service and derives the grade from it
        double newgrade=0;
        // Points from s-max to s-2 go into the loop; the last point is added separately in the
        // call below, so max points are sent in all.
        String locations="";
        if (calculate_power_from_gps) {

            int s = MyLocationGPS.size();

            float d1 = 0;
            if (s > max) {
                for (int i = s - max; i < s-1; i++) {
                    d1 = d1 + MyLocationGPS.get(i).location.distanceTo(MyLocationGPS.get(i + 1).location);
                    if (locations.length()==0)
                        locations = MyLocationGPS.get(i).location.getLatitude() + "," + MyLocationGPS.get(i).location.getLongitude();//append location to path
                    else
                        locations = locations + "|" + MyLocationGPS.get(i).location.getLatitude() + "," + MyLocationGPS.get(i).location.getLongitude();//append location to path
                }
                double a = calculateElevation(locations  +"|"+ MyLocationGPS.get(s-1).location.getLatitude() + "," + MyLocationGPS.get(s-1).location.getLongitude());
                if (d1 != 0 && a!=-1000) {
                    grade = (a / d1) * 100;
                    newgrade=grade;
                }
            }
        }

        return  newgrade;
    }

    /**
     * Grade from the two newest ListElevation entries, which the barometer listener and
     * getAltitude append; a 2 m rise over 50 m sets grade to 4. It returns false when neither
     * grade option is on, when there are fewer than two entries, or when the points coincide.
     */
    public boolean getGrade(){

        if (!autocalculate_grade && !calculate_power_from_gps)
            return false;

        int s = ListElevation.size();

        if (s<2)
            return false;

        float d = ListElevation.get(s -1).distanceTo(ListElevation.get(s -2));
        double a = ListElevation.get(s-1).getAltitude() -ListElevation.get(s-2).getAltitude();
        if (d == 0)
            return false;

        grade = (a / d) * 100;

        return true;
    }

    /**
     * Grade between a new fix and the newest stored GPS point, computed before the fix is added to
     * the list.
     */
    public boolean getGrade(Location loc){

        if (!autocalculate_grade && !calculate_power_from_gps)
            return false;

        int s = MyLocationGPS.size();

        if (s==0)
            return false;

        float d = loc.distanceTo(MyLocationGPS.get(s-1).location);
        double a = loc.getAltitude() -MyLocationGPS.get(s-1).location.getAltitude();
        if (d == 0)
            return false;

        grade = (a / d) * 100;

        return true;
    }

    /**
     * Sums distance and height change over the last max GPS points. It requires more than max
     * points, so it returns false when the list has exactly max points.
     */
    public boolean getGrade(int max){

        if (!autocalculate_grade && !calculate_power_from_gps)
            return false;

        int s = MyLocationGPS.size();

        if (s<=max)
            return false;

        float d=0;
        double a=0;
        for (int i=s-max;i<s-1;i++) {
            d=d+MyLocationGPS.get(i+1).location.distanceTo(MyLocationGPS.get(i).location);
            a=a+(MyLocationGPS.get(i+1).location.getAltitude()-MyLocationGPS.get(i).location.getAltitude());
        }

        if (d == 0)
            return false;

        grade = (a / d) * 100;

        return true;
    }

    /**
     * Converts the whole-workout km/h to a minutes-per-km figure whose decimals read as seconds.
     * At 11 km/h, 60/11 = 5.4545 gives 5 + 0.4545 * 0.6 = 5.27, meaning 5:27. At 12 km/h the
     * result is exactly 5.0.
     */
    public double getPaceAvg(){

        double speedavg_ = getSpeedAvg();

        if (speedavg_!=0) {

            double paceavg_ = 60 / speedavg_;
            int pacemin = (int) (60 / speedavg_);
            double pacesec = (paceavg_ % 1) * .6;
            return pacemin + pacesec;
        }else
            return  0;
    }

    public double getPaceAvg(double speedavg_){

        if (speedavg_!=0) {

            double paceavg_ = 60 / speedavg_;
            int pacemin = (int) (60 / speedavg_);
            double pacesec = (paceavg_ % 1) * .6;
            return pacemin + pacesec;
        }else
            return  0;
    }

    /**
     * Same conversion as getPaceAvg, applied to the current 5-point GPS speed.
     */
    public double getPace(){

        double speed=getSpeed();

        if (speed!=0) {

            double pace_ = 60 / speed;
            int pacemin = (int) (60 / speed);
            double pacesec = (pace_ % 1) * .6;
            return pacemin + pacesec;
        }else
            return  0;
    }

    public double getPace(Double speed){

        if (speed!=0) {

            double pace_ = 60 / speed;
            int pacemin = (int) (60 / speed);
            double pacesec = (pace_ % 1) * .6;
            return pacemin + pacesec;
        }else
            return  0;
    }

    /**
     * Seconds per 100 m: 3.6 km/h is 1 m/s, which gives 100 s, so minutes 1 and seconds 40 are
     * joined as "1:40". The minutes wrap at 60 through the modulo.
     */
    public String getSwimPace(Double speed){

        double pace_;
        int pacemin,pacesec;
        String pace="0:00";

        if (speed!=0) {

            pace_ = 100 /(speed/3.6);
            pacemin = (int) (pace_ /60)%60;
            pacesec = (int) pace_ %60;

            pace=myFormat.format(pacemin).toString()+":"+myFormat.format(pacesec).toString();
        }

        return pace;

    }

    /**
     * Wall-clock time since the start, pauses included. For example, 3725 s splits into hours 1,
     * minutes 2 and seconds 5, each formatted by myFormat.
     */
    public String getDuration () {
        String time="00:00:00";
        if (MyApplication.getstarted()) {
            long Tsplit_time=(Calendar.getInstance().getTimeInMillis()-workout_start_time_mils)/1000;
            long Tsplite_seconds = Tsplit_time % 60;
            long Tsplite_minutes = (Tsplit_time / 60) % 60;
            long Tsplite_hours = Tsplit_time / 3600;

            time = myFormat.format(Tsplite_hours).toString()
                    + ":" + myFormat.format(Tsplite_minutes).toString()
                    + ":" + myFormat.format(Tsplite_seconds).toString();

        }
        return time;
    }

    /**
     * Within 30 s of the last step-counter update, it returns half the measured steps per minute.
     * Otherwise it estimates from speed: 10.8 km/h is 180 m/min, divided by 1.25 m per step gives
     * 144 steps, halved to 72.
     */
    public int getRunCadence(double speed){//speed is km/h
        if ((getNow()-step_timestamp)/1000<30)
         return stride_cadence/2;
        else
        return (int)(speed/3.6*60/stride_lenght)/2;
    }

    /**
     * Shows nothing until mainview is set; a null view falls back to mainview.
     */
    public static void showText(View v, String t){
        getInstance();

        View mView;

        if (mainview!=null) {
            if (v == null)
                mView=mainview;
            else
                mView=v;

            Snackbar.make(mView, t, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.ok, null).show();
        }
    }

    public static SensorManager mSensorManager;

    /**
     * Registers listeners for the temperature, pressure and step-counter sensors the device has,
     * and sets has_barometer and has_stepcounter. It must run after initialize has set
     * mSensorManager.
     */
    public static void showSensor(){

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE) == null){
        }
        else{
            showText(null,"Temperature is present");
            mSensorManager.registerListener(mSensorTListener, mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE), SensorManager.SENSOR_DELAY_NORMAL);
        }


        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) == null){
        }
        else{
            showText(null,"Barometer is present");
            has_barometer=true;
            mSensorManager.registerListener(mSensorPListener, mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) == null){

        }
        else{
            showText(null,"Step Counter is present");
            has_stepcounter = true;
            mSensorManager.registerListener(mSensorStepListener, mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) == null){
        }
        else{
            showText(null,"Step Detector is present");
        }
    }

    public static SensorEventListener mSensorTListener  = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // Each temperature reading is shown as a Toast with one decimal.
        public void onSensorChanged(SensorEvent event) {

            Locale.setDefault(Locale.US);
            DecimalFormat precision = new DecimalFormat("#.#");


            if (Sensor.TYPE_AMBIENT_TEMPERATURE == event.sensor.getType()) {

                float temperature_value=event.values[0];

                Toast.makeText(appcontext,"Temperature = " + String.format(Locale.ROOT,"%.1f", temperature_value),Toast.LENGTH_SHORT).show();

            }

        }


    };

    public static SensorEventListener mSensorPListener  = new SensorEventListener() {

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // On the first reading, it tries to calibrate against the elevation service and falls back
        // to the reading itself as the reference pressure. Altitude is then calibrationAltitude
        // plus the standard-atmosphere height difference between the current and the reference
        // pressure. Near sea level, a drop of 1 hPa adds roughly 8 m.
        public void onSensorChanged(SensorEvent event) {

            Locale.setDefault(Locale.US);
            DecimalFormat precision = new DecimalFormat("#.#");

            if (Sensor.TYPE_PRESSURE == event.sensor.getType()) {

                pressure_value=event.values[0];

                //if incial, calibrate
                if (calibrationPressure==-1 && ! calibratePressure(pressure_value)) {
                    //if dont have Internet : use barometer
                    calibrationPressure=pressure_value;
                }

                float baro_a1 = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure_value);
                float baro_a0 = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, calibrationPressure);
                float baro_a=baro_a1-baro_a0;
                float a =calibrationAltitude+baro_a;

                // Runs only with automatic grade on and a GPS point newer than the last one
                // updated. A change of more than 0.7 m that goes up adds to gainelevation, and the
                // first such rise only resets the total from -1 to 0. The newest GPS point
                // receives the altitude and is appended to ListElevation, where getGrade() reads
                // it.
                if (autocalculate_grade && altitude_change_position<MyLocationGPS.size()) {

                    if (Math.abs(Altitude - a) > .7) {
                        if (Altitude < a) {
                            if (gainelevation<0) {
                                gainelevation = 0;
                            } else
                            gainelevation += a - Altitude;
                        }
                    }

                    Altitude = a;
                    MyLocationGPS.get(MyLocationGPS.size()-1).location.setAltitude(Altitude);

                    ListElevation.add(MyLocationGPS.get(MyLocationGPS.size()-1).location);
                    altitude_change_position=MyLocationGPS.size();
                }
            }
        }
    };

    public static SensorEventListener mSensorStepListener  = new SensorEventListener() {

        // The counter reports a running total, so cadence comes from the difference to the stored
        // baseline. Events less than 10 whole seconds after the baseline only update LastStep. For
        // example, 25 steps over 10 s give 25 * 6 = 150 steps per minute, and the baseline then
        // moves to the current count and time.
        public void onSensorChanged(SensorEvent event) {

            LastStep=(int) event.values[0];

            if (step_count==-1) {
                step_count=event.values[0];
                step_timestamp=getNow();
                stride_cadence=0;
            } else if ((getNow()-step_timestamp)/1000>9) {
                // steps per minute over the elapsed interval
                stride_cadence=(int) Math.round((event.values[0]-step_count)*(60.0/((getNow()-step_timestamp)/1000)));
                // The seconds value is an integer division, so 10.9 s counts as 10 s in the
                // formula above.
                showText(null,"Stride Cadence is " + String.valueOf(stride_cadence) + " Steps=" + String.valueOf(event.values[0]-step_count));
                step_count=event.values[0];
                step_timestamp=getNow();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Looks up the ground elevation at the current location. On an HTTP 200 reply with status
     * "OK", the last result's elevation becomes Altitude and calibrationAltitude, p becomes
     * calibrationPressure, and both are saved to preferences before it returns true. Any other
     * status, an empty body or a non-200 reply returns false. On an exception, it sets
     * calibrationAltitude from p using the standard atmosphere and returns false.
     */
    public static boolean calibratePressure(Float p){//retorna false se nao consegutiu usar a api, da erro qndo nao tem internet

        String lt = String.valueOf(MyApplication.getLocation().getLatitude());
        String lg = String.valueOf(MyApplication.getLocation().getLongitude());
        String url = "http://apps.elevation.example/getelevationpath.php?locations="+lt+","+lg;

        String response = "";
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        // Making HTTP Request
        try {
            // The request runs on the calling thread and blocks it until the reply arrives.
            HttpResponse hResponse = client.execute(httpGet);
            int statusCode = hResponse.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                HttpEntity entity = hResponse.getEntity();
                InputStream content = entity.getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    response += s;
                }

                if (!response.isEmpty()) {
                    JSONObject JO = new JSONObject(response);

                    String status = JO.getString("status");
                    if (status.equals("OK")) {
                    } else {
                        return false;
                    }
                    //pega a lista dos resultados --> results
                    JSONArray JA = JO.getJSONArray("results");

                    float e1;

                    JSONObject JO1 = JA.getJSONObject(0);
                    e1 = Float.valueOf(JO1.getString("elevation"));
                    float elevation = 0;
                    for (int j = 1; j < JA.length(); j++) {
                        JSONObject JO2 = JA.getJSONObject(j);
                        float e2 = Float.valueOf(JO2.getString("elevation"));
                        if(e2>e1)
                            elevation += e2-e1;
                        e1=e2;
                    }

                    Altitude = e1;
                    calibrationAltitude = e1;
                    calibrationPressure = p;
                    _prefsEditor.putFloat("calibrationAltitude",e1);
                    _prefsEditor.putFloat("calibrationPressure",p);
                    _prefsEditor.commit();
                    Toast.makeText(appcontext,"Calibrated Altitute = " + String.format(Locale.ROOT,"%.1f", MyApplication.Altitude),Toast.LENGTH_SHORT).show();

                    return  true;
                }
            }else {
                return false;
            }
        } catch (Exception e) {
            calibrationPressure=0;
            calibrationAltitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, p);
            Altitude = calibrationAltitude;
            Toast.makeText(appcontext,"Barometer Altitute = " + String.format(Locale.ROOT,"%.1f", MyApplication.Altitude),Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns the net height change along the path, because the signed differences add up to the
     * last elevation minus the first. Only rises are added to gainelevation, and Altitude becomes
     * the last elevation. For example, 100, 104 and 102 give 2 and add 4 to the gain. Any failure
     * returns -1000, which callers check for.
     */
    public static float calculateElevation(String path){


        // The path is URL-encoded, so its "," and "|" separators survive in the query string.
        try{path = URLEncoder.encode(path, "UTF-8");}catch (Exception e) {};

        float a=0;

        String url = "http://apps.elevation.example/getelevationpath.php?locations="+path;
        String response = "";
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        // Making HTTP Request
        try {
            HttpResponse hResponse = client.execute(httpGet);
            int statusCode = hResponse.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                HttpEntity entity = hResponse.getEntity();
                InputStream content = entity.getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    response += s;
                }


                if (!response.isEmpty()) {
                    JSONObject JO = new JSONObject(response);

                    String status = JO.getString("status");
                    if (status.equals("OK")) {
                    } else {
                        a = -1000;//server error
                        return a;
                    }
                    //pega a lista dos resultados --> results
                    JSONArray JA = JO.getJSONArray("results");

                    a=0;
                    float e1;

                    JSONObject JO1 = JA.getJSONObject(0);
                    e1 = Float.valueOf(JO1.getString("elevation"));

                    for (int j = 1; j < JA.length(); j++) {
                        JSONObject JO2 = JA.getJSONObject(j);
                        float e2 = Float.valueOf(JO2.getString("elevation"));
                        if ( e2 > e1) {
                            a = a + (e2-e1);
                            gainelevation = gainelevation + (e2-e1);
                        }else
                            a = a - (e1-e2);
                        e1=e2;
                    }

                    Altitude = e1;

                } else
                    a = -1000;//server error
            }else {
                a = -1000;//server error
            }
        } catch (Exception e) {
            e.printStackTrace();
            a = -1000;//server error
        }

        return a;
    }

    /////////////////////////////////////////////////////
    public static double getAltitude(Location loc){

        // Without the GPS power option, the fix keeps its own altitude and no request is made.
        if (!calculate_power_from_gps) {
            return loc.getAltitude();
        }
        float a=0;

        String path = loc.getLatitude()+","+loc.getLongitude();
        try{path = URLEncoder.encode(path, "UTF-8");}catch (Exception e) {};

        String url = "http://apps.elevation.example/getelevationpath.php?locations=" + path;
        String response = "";
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

// Making HTTP Request
        try {
            HttpResponse hResponse = client.execute(httpGet);
            int statusCode = hResponse.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                HttpEntity entity = hResponse.getEntity();
                InputStream content = entity.getContent();
                BufferedReader buffer = new BufferedReader(
                        new InputStreamReader(content));
                String s = "";
                while ((s = buffer.readLine()) != null) {
                    response += s;
                }


                if (!response.isEmpty()) {
                    JSONObject JO = new JSONObject(response);

                    String status = JO.getString("status");
                    if (status.equals("OK")) {
                    } else {
                        return loc.getAltitude();
                    }
                    //pega a lista dos resultados --> results
                    JSONArray JA = JO.getJSONArray("results");

                    a=0;
                    float e1;

                    JSONObject JO1 = JA.getJSONObject(0);
                    e1 = Float.valueOf(JO1.getString("elevation"));

                    // A single point returns a single result, so this loop does not run and e1 is
                    // that point's elevation.
                    for (int j = 1; j < JA.length(); j++) {
                        JSONObject JO2 = JA.getJSONObject(j);
                        float e2 = Float.valueOf(JO2.getString("elevation"));
                        if ( e2 > e1) {
                            a = a + (e2-e1);
                            gainelevation = gainelevation + (e2-e1);
                        }else
                            a = a - (e1-e2);
                        e1=e2;
                    }

                    // A rise over the last Altitude adds to the climb total; the first rise only
                    // resets the total from -1 to 0.
                    if (e1>Altitude)
                        if (gainelevation<0) {
                            gainelevation = 0;
                        } else
                            gainelevation += e1-Altitude;

                    // The looked-up elevation is written into the fix and appended to
                    // ListElevation for getGrade().
                    Altitude = e1;
                    loc.setAltitude(e1);
                    ListElevation.add(loc);

                    return e1;

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure keeps the fix's own altitude.
            return loc.getAltitude();
        }
        return loc.getAltitude();
    }

    public void RestartService(int secs){
        //CRIA NOVAMENTE UM INTENT
        Intent intent = new Intent(
                getApplicationContext(),
                this.getClass());

        //CRIA UM PENDING INTENT
        Intent restartService = new Intent(appcontext, myclass);
        // myclass must be set before this call. The pending intent opens that activity once, 10 s
        // from now, on the elapsedRealtime clock, and the alarm does not wake a sleeping device.
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getActivity(
                appcontext,1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        //RETORNA UMA INSTÂNCIA DE ALARMMANAGER
        AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        //DEFINE 10 SEGUNDOS A PARTIR DO INSTANTE ATUAL PARA REINICIAR O SERVIÇO
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10 * 1000 , restartServicePI);
    }

    /**
     * Matches by fully qualified class name against the services the system reports as running.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service: manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("RunningServiceInfo", serviceClass.getName()+" is active");
                return true;
            }
        }
        return false;
    }

    /**
     * "remove" cancels the notification. Any other message updates the custom layout of note, so
     * note must already be built. The chronometer counts from chronobase and runs only while a
     * workout is started.
     */
    public static void DisplayNotification(String title,String message){

        if (message.equals("remove")) {
            notifManager.cancel(nid);
        }else{
            MyApplication.setBase();
            MyApplication.note.getContentView().setTextViewText(R.id.notiftitle, title);
            MyApplication.note.getContentView().setTextViewText(R.id.notiftext, message);
            MyApplication.note.getContentView().setChronometer(R.id.notechrono,chronobase,null,MyApplication.getstarted());
            MyApplication.note.setSound(null);

            // using the same tag and Id causes the new notification to replace an existing one
            notifManager.notify(nid, note.build());
        }
    }

    /**
     * Rebuilds a running workout from database rows, sorting each row into a list by its source
     * column. GPS rows also get a recomputed speed, power when the stored power is 0, run cadence,
     * and a running distance. Tsecs ends as the span from the first fix to the last, minus
     * detected pauses, and lap becomes the number of lap markers. A null cursor returns false and
     * restores nothing.
     */
    public boolean restorePointsFromDB() {

        Cursor c = mydb.readPoints();

        if (c ==null)
            return false;
        else
            secsinpause =0;

        for (int i = 0; i < c.getCount(); i++) {

            Location loc = new Location(LocationManager.GPS_PROVIDER);

            c.moveToPosition(i);
            long ts = c.getLong(c.getColumnIndex("timestamp"));
            String source =  c.getString(c.getColumnIndex("source"));
            int nlap = c.getInt(c.getColumnIndex("nlap"));
            int hr = c.getInt(c.getColumnIndex("hr"));
            int cad = c.getInt(c.getColumnIndex("cadence"));
            double speed = c.getDouble(c.getColumnIndex("speed"));
            double power = c.getDouble(c.getColumnIndex("power"));
            float distance = c.getFloat(c.getColumnIndex("distance"));

            loc.setTime(ts);
            loc.setLatitude(c.getDouble(c.getColumnIndex("lt")));
            loc.setLongitude(c.getDouble(c.getColumnIndex("lg")));
            loc.setAltitude(c.getDouble(c.getColumnIndex("ele")));
            lastKnownLocation=loc;

            MyLocation myloc = new MyLocation(source, loc, ts, hr, cad, speed, power, distance);

            if (source.equals("LAP"))
                MyLocationLap.add(myloc);
            else
            if (source.equals("CSC")) {
                MyLocationCSC.add(myloc);
                // The last CSC row's values become the current sensor state, so new CSC distance
                // continues from SavedCSCDist.
                LastDist=distance;
                LastCad=cad;
                LastSpeed=speed;
                LastPower=power;
                SavedCSCDist=distance;
            }
            else
            if (source.equals("HR") || source.equals("HR_CSC"))
                MyLocationHR.add(myloc);
            else
            if (source.equals("GPS") || source.equals("GPS_CSC")) {
                int last_point = MyLocationGPS.size();
                MyLocationGPS.add(myloc);

                // The point is added before its speed is computed, so the 5-point speed includes
                // it.
                myloc.speed=getSpeed(5);

                if (myloc.power==0)//if no sensor
                    myloc.power=getPowerforOutdoor(myloc.speed,0);//if no sensor

                // For run workouts, cadence is replaced by the stride estimate from the recomputed
                // speed.
                if (WorkoutType.contains("Run"))
                    myloc.cadence=getRunCadence(myloc.speed);//stride cadence

                MyLocationGPS.set(last_point,myloc);


                AllPoints_.add(loc);//workaround,para nao altera o processo de baixo(entra no if )
                int s = AllPoints_.size();

                if (s > 1) {

                    dis = AllPoints_.get(s -1).distanceTo(AllPoints_.get(s-2));
                    secs = (AllPoints_.get(s -1).getTime() - AllPoints_.get(s-2).getTime()) / 1000;

                    Tdis = Tdis + dis;
                    // Tsecs covers the whole span here; the pauses summed below are subtracted
                    // once after the loop.
                    Tsecs=(AllPoints_.get(s -1).getTime() - AllPoints_.get(0).getTime()) / 1000;

                    myloc.distance = Tdis;
                    MyLocationGPS.set(last_point,myloc);

                    // A segment counts as a pause when it lasts over 1800 s, or over stoped_time
                    // with less than stoped_distance moved. For example, 120 s and 40 m is a
                    // pause, while 120 s and 300 m is not.
                    if ( (secs > 1800) || ( (secs > stoped_time) && (dis < stoped_distance)) ) {
                        secsinpause = secsinpause + secs;

                        // Two markers bracket the pause: one 10 ms after the previous point and
                        // one at the current point, both holding the distance so far.
                        MyLocation mylap = new MyLocation("GPSLAP", loc, MyLocationGPS.get(MyLocationGPS.size() - 2).timestamp + 10, LastHR, LastCad, LastSpeed, LastPower, Tdis);
                        MyLocationLap.add( mylap );
                        mylap = new MyLocation("GPSLAP", loc, MyLocationGPS.get(MyLocationGPS.size() - 1).timestamp, LastHR, LastCad, LastSpeed, LastPower, Tdis);
                        MyLocationLap.add( mylap );
                    }
                }
            }
        }
        c.close();
        Tsecs=Tsecs-secsinpause;

        lap=MyLocationLap.size();

        return true;
    }

    /////////////////////////////////////////////////////
    private void populateDB(){
        try {

            File fromDir = new File(MyApplication.ExtDir.toString());
            File[] children = fromDir.listFiles();
            FileInputStream fis = new FileInputStream(new File(getFilesDir(),this.FILENAME));
            InputStreamReader inputreader = new InputStreamReader(fis);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = buffreader.readLine();

            while (line != null) {

                String[] _line=line.split(",");
                File fgx = new File(ExtDir,_line[4]+".txt");

                line = buffreader.readLine();
            }
            fis.close();

        } catch (Exception e) {}

    }

    /**
     * Writes every GPS point as one line of 11 semicolon-separated fields: fix time, latitude,
     * longitude, altitude, timestamp, hr, distance, cadence, speed, power and source.
     * restorePoints reads the same layout back. Points without a Location are skipped, and an
     * empty or null list returns false without writing.
     */
    public boolean savePoints(){
        // save all GPS points
        if(MyLocationGPS == null || MyLocationGPS.size()==0){

            return false;
        }else{

            _prefsEditor=sharedPrefs.edit();

            StringBuilder sb= new StringBuilder();
            MyLocation ml;

            /////////////////////////////////////////////////////////
            int s = MyLocationGPS.size();
            for( int i = 0 ; i<s ; i++ ) {
                ml=MyLocationGPS.get(i);
                Location l = ml.location;
                if (l != null) {
                    sb.append((l.getTime() + ";"
                                    + l.getLatitude() + ";"
                                    + l.getLongitude() + ";"
                                    + l.getAltitude() + ";"
                                    + ml.timestamp + ";"
                                    + ml.hr + ";"
                                    + ml.distance + ";"
                                    + ml.cadence + ";"
                                    + ml.speed + ";"
                                    + ml.power + ";"
                                    + ml.source
                    ).concat("\n"));
                }
            }
            _prefsEditor.putString("AllPoints", sb.toString());
            _prefsEditor.commit();

            return true;
        }
    }

    /**
     * Reads an older line layout in which the fifth field is heart rate, and rebuilds AllPoints_
     * and the GPS list. It zeroes the totals, adds only active segments to Tsecs, and sums pauses
     * into secsinpause. Reading stops at the first line without a ";".
     */
    public boolean restorePointsOLD(){
        //restore location data from last workout
        //find GPS locations saved on preferences
        String sb=sharedPrefs.getString("AllPoints", null);

        if (sb == null){
            Log.d("restore points","Allpoints is null");
            return false;
        }else if(sb.length()==0){
            Log.d("restore points","Allpoints size is 0");
            return false;
        } else if(AllPoints_.size()>0) {
            return false;
        }else{

            //read saved points
            if(sb != null || sb.length()!=0) {
                String[] lines = sb.split("\n");
                List<String> AllPoints = Arrays.asList(lines);
                Integer AllLocations = AllPoints.size();
                //
                String[] line;
                Tdis = 0;
                Tsecs = 0;
                secsinpause=0;
                dis = 0;
                secs = 0;
                for ( int i = 0 ; i<AllLocations && AllPoints.get(i).contains(";") ; i++ ) {//

                    line = AllPoints.get(i).split(";");

                    Location l = new Location("gps");
                    l.setTime(Long.parseLong(line[0]));
                    l.setLatitude(Double.parseDouble(line[1]));
                    l.setLongitude(Double.parseDouble(line[2]));
                    l.setAltitude(Double.parseDouble(line[3]));
                    int hr = Integer.parseInt(line[4]);

                    AllPoints_.add(l);

                    // As in restorePoints, entry i compares i with i-1. Unlike that method, this
                    // one zeroes the totals first.
                    if(i > 0){
                        dis = AllPoints_.get(i).distanceTo(AllPoints_.get(i-1));
                        Tdis = Tdis + dis ;
                        secs = (AllPoints_.get(i).getTime() - AllPoints_.get(i-1).getTime())/1000;

                        if ( (secs > 1800) || ( (secs > stoped_time) && (dis < stoped_distance)) ){
                            secsinpause=secsinpause+secs;
                        }else{
                            Tsecs=Tsecs+secs;
                        }
                    }
                    MyLocationGPS.add(new MyLocation("GPS",l, l.getTime(), hr,Tdis));
                }
                // LocIni and LocEnd frame the restored track, and the last fix time becomes the
                // workout end time.
                LocIni = AllPoints_.get(0);
                LocEnd = AllPoints_.get(AllPoints_.size()-1);
                workout_end_time_mils =   LocEnd.getTime();
                Log.d("restore points","Allpoints size is "+AllLocations);
                Log.d("restore points","Distance is "+String.valueOf(Tdis));
                Log.d("restore points","Active is "+String.valueOf(Tsecs));
            }
        }
        return true;
    }


    /**
     * Reads the 11-field lines written by savePoints back into MyLocationGPS and AllPoints_, and
     * adds each segment to either the active or the paused total. Entry i of AllPoints_ is paired
     * with line i, so AllPoints_ is expected to be empty beforehand. A malformed number throws
     * NumberFormatException.
     */
    public boolean restorePoints(){
        //restore location data from last workout
        //find GPS locations saved on preferences
        String sb=sharedPrefs.getString("AllPoints", null);

        if (sb == null){
            Log.d("restore points","Allpoints is null");
            return false;
        }else if(sb.length()==0){
            Log.d("restore points","Allpoints size is 0");
            return false;
        } else if(MyLocationGPS.size()>0) {
            return false;
        }else{

            //read saved points
            if(sb != null || sb.length()!=0) {
                String[] lines = sb.split("\n");
                List<String> MyLocationGPS_ = Arrays.asList(lines);
                Integer AllLocations = MyLocationGPS_.size();
                //
                String[] line;
                for ( int i = 0 ; i<AllLocations && MyLocationGPS_.get(i).contains(";") ; i++ ) {//

                    line = MyLocationGPS_.get(i).split(";");

                    Location l = new Location("gps");
                    l.setTime(Long.parseLong(line[0]));
                    l.setLatitude(Double.parseDouble(line[1]));
                    l.setLongitude(Double.parseDouble(line[2]));
                    l.setAltitude(Double.parseDouble(line[3]));

                    long t = Long.parseLong(line[4]);
                    int hr = Integer.parseInt(line[5]);
                    Float d=Float.parseFloat(line[6]);
                    int cad=Integer.parseInt(line[7]);
                    Double speed=Double.parseDouble(line[8]);
                    Double power=Double.parseDouble(line[9]);
                    String TAG=line[10];

                    AllPoints_.add(l);

                    // Each pass measures the segment between entries i-1 and i, the one ending at
                    // the newest entry. Tdis, Tsecs and secsinpause are added to, not reset, in
                    // this method.
                    if(i > 0){
                        dis = AllPoints_.get(i).distanceTo(AllPoints_.get(i-1));
                        Tdis = Tdis + dis ;
                        secs = (AllPoints_.get(i).getTime() - AllPoints_.get(i-1).getTime())/1000;

                        // Pause test: over 1800 s, or over stoped_time with less than
                        // stoped_distance moved.
                        if ( (secs > 1800) || ( (secs > stoped_time) && (dis < stoped_distance)) ){
                            secsinpause=secsinpause+secs;
                        }else{
                            Tsecs=Tsecs+secs;
                        }
                    }
                    MyLocationGPS.add(new MyLocation(TAG,l, t, hr, cad, speed, power,d));
                }
                LocIni = AllPoints_.get(0);
                LocEnd = AllPoints_.get(AllPoints_.size()-1);
                workout_end_time_mils =   LocEnd.getTime();
                Log.d("restore points","Allpoints size is "+AllLocations);
                Log.d("restore points","Distance is "+String.valueOf(Tdis));
                Log.d("restore points","Active is "+String.valueOf(Tsecs));
            }
        }
        return true;
    }


    /**
     * Same 11-field line layout as savePoints, under the "MyLocationHR" key.
     */
    public boolean saveHrPoints(){

        if(MyLocationHR == null || MyLocationHR.size()==0){

            return false;
        }else{
            _prefsEditor=sharedPrefs.edit();
            StringBuilder sb= new StringBuilder();
            MyLocation ml;
            for( int i = 0 ; i<MyLocationHR.size() ; i++ ) {
                ml=MyLocationHR.get(i);
                Location l = ml.location;
                if (l != null) {
                    sb.append((l.getTime() + ";"
                                    + l.getLatitude() + ";"
                                    + l.getLongitude() + ";"
                                    + l.getAltitude() + ";"
                                    + ml.timestamp + ";"
                                    + ml.hr + ";"
                                    + ml.distance + ";"
                                    + ml.cadence + ";"
                                    + ml.speed + ";"
                                    + ml.power + ";"
                                    + ml.source
                    ).concat("\n"));

                }
            }
            _prefsEditor.putString("MyLocationHR", sb.toString());


            _prefsEditor.commit();

            return true;
        }
    }

    /**
     * Lines must have exactly 11 fields; the first line that does not ends the restore, and any
     * points before it are kept. Totals are not touched.
     */
    public boolean restoreHrPoints(){
        //restore location data from last workout
        String sb=sharedPrefs.getString("MyLocationHR", null);

        if (sb == null){
            Log.d("restore points","MyLocationHR is null");
            return false;
        }else if(sb.length()==0){
            Log.d("restore points","MyLocationHR size is 0");
            return false;
        } else if(MyLocationHR.size()>0) {
            return false;
        }else{

            //read saved points
                String[] lines = sb.split("\n");
                List<String> MyLocationHR_ = Arrays.asList(lines);
                Integer AllLocations = MyLocationHR_.size();
                String[] line;
                for ( int i = 0 ; i<AllLocations && MyLocationHR_.get(i).contains(";") ; i++ ) {//
                    line = MyLocationHR_.get(i).split(";");
                    if(line.length!=11)
                        break;

                    Location l = new Location(LocationManager.PASSIVE_PROVIDER);
                    l.setTime(Long.parseLong(line[0]));
                    l.setLatitude(Double.parseDouble(line[1]));
                    l.setLongitude(Double.parseDouble(line[2]));
                    l.setAltitude(Double.parseDouble(line[3]));

                    long t = Long.parseLong(line[4]);
                    int hr = Integer.parseInt(line[5]);
                    Float d=Float.parseFloat(line[6]);
                    int cad=Integer.parseInt(line[7]);
                    Double speed=Double.parseDouble(line[8]);
                    Double power=Double.parseDouble(line[9]);
                    String TAG=line[10];

                    MyLocationHR.add(new MyLocation(TAG,l, t, hr, cad, speed, power,d));
                }
                Log.d("restore points","MyLocationHR size is "+AllLocations);
        }
        return true;
    }



    /**
     * Same 11-field layout, stored under "MyLocationCSC".
     */
    public boolean saveCSCPoints(){

        if(MyLocationCSC == null || MyLocationCSC.isEmpty()){

            return false;
        }else{
            _prefsEditor=sharedPrefs.edit();
            StringBuilder sb= new StringBuilder();
            for( int i = 0 ; i<MyLocationCSC.size() ; i++ ) {
                Location l = MyLocationCSC.get(i).location;
                if (l != null) {
                    sb.append((l.getTime() + ";" +
                                    l.getLatitude() + ";" +
                                    l.getLongitude() + ";" +
                                    l.getAltitude() + ";" +
                                    MyLocationCSC.get(i).timestamp + ";" +
                                    MyLocationCSC.get(i).hr + ";" +
                                    MyLocationCSC.get(i).distance + ";" +
                                    MyLocationCSC.get(i).cadence + ";" +
                                    MyLocationCSC.get(i).speed + ";" +
                                    MyLocationCSC.get(i).power + ";" +
                                    MyLocationCSC.get(i).source
                    ).concat("\n"));
                }
            }
            _prefsEditor.putString("MyLocationCSC", sb.toString());
            _prefsEditor.commit();
            return true;
        }
    }

    /**
     * Lines are not checked for field count. Each row overwrites the Last* values, so the final
     * row becomes the current sensor state, as in restorePointsFromDB.
     */
    public boolean restoreCSCPoints(){
        //restore location data from last workout
        String sb=sharedPrefs.getString("MyLocationCSC", null);

        if (sb == null){
            Log.d("restore points","MyLocationCSC is null");
            return false;
        }else if(sb.length()==0){
            Log.d("restore points","MyLocationCSC size is 0");
            return false;
        } else if(MyLocationCSC.size()>0) {
            return false;
        }else{

            //read saved points
            String[] lines = sb.split("\n");
            List<String> MyLocationCSC_ = Arrays.asList(lines);
            Integer AllLocations = MyLocationCSC_.size();
            String[] line;
            for ( int i = 0 ; i<AllLocations && MyLocationCSC_.get(i).contains(";") ; i++ ) {//
                line = MyLocationCSC_.get(i).split(";");

                Location l = new Location(LocationManager.PASSIVE_PROVIDER);
                l.setTime(Long.parseLong(line[0]));
                l.setLatitude(Double.parseDouble(line[1]));
                l.setLongitude(Double.parseDouble(line[2]));
                l.setAltitude(Double.parseDouble(line[3]));

                long t = Long.parseLong(line[4]);
                int hr = Integer.parseInt(line[5]);
                Float d=Float.parseFloat(line[6]);
                int cad=Integer.parseInt(line[7]);
                Double speed=Double.parseDouble(line[8]);
                Double power=Double.parseDouble(line[9]);
                String TAG=line[10];

                MyLocationCSC.add(new MyLocation(TAG,l, t, hr, cad, speed, power,d));
                LastDist=d;
                LastCad=cad;
                LastSpeed=speed;
                LastPower=power;
                SavedCSCDist=d;
            }
            Log.d("Restored CSC points","MyLocationCSC size is " + String.valueOf(MyLocationCSC.size()));
        }
        return true;
    }

    /**
     * Lap lines have 10 fields with no source field, which is how restoreLapPoints tells them
     * apart.
     */
    public boolean saveLapPoints(){

        if(MyLocationLap == null || MyLocationLap.size()==0){

            return false;
        }else{
            _prefsEditor=sharedPrefs.edit();
            StringBuilder sb= new StringBuilder();
            MyLocation ml;
            for( int i = 0 ; i<MyLocationLap.size() ; i++ ) {
                ml=MyLocationLap.get(i);
                Location l = ml.location;
                if (l != null) {
                    sb.append((l.getTime()+";"+
                            l.getLatitude()+";"+
                            l.getLongitude()+";"+
                            l.getAltitude()+";"+
                            ml.timestamp+";"+
                            ml.hr
                            +";"+
                            ml.distance
                            +";"+
                            ml.cadence
                            +";"+
                            ml.speed
                            +";"+
                            ml.power
                    ).concat("\n"));
                }
            }
            _prefsEditor.putString("MyLocationLap", sb.toString());
            _prefsEditor.commit();
            return true;
        }
    }

    /**
     * Accepts only 10-field lines and tags every point "LAP". lap is then set to the number of
     * lines in the stored string.
     */
    public boolean restoreLapPoints(){
        //restore location data from last workout
        String sb=sharedPrefs.getString("MyLocationLap", null);

        if (sb == null){

            Log.d("restore points","MyLocationLap is null");

            return false;
        }else if(sb.length()==0){
            Log.d("restore points","MyLocationLap size is 0");
            return false;
        } else if(MyLocationLap.size()>0) {
            return false;
        }else{

            //read saved points
            String[] lines = sb.split("\n");
            List<String> MyLocationLap_ = Arrays.asList(lines);
            Integer AllLocations = MyLocationLap_.size();
            String[] line;
            String TAG;
            for ( int i = 0 ; i<AllLocations && MyLocationLap_.get(i).contains(";") ; i++ ) {//
                line = MyLocationLap_.get(i).split(";");

                //lap split
                if(line.length!=10)
                    break;

                TAG="LAP";

                Location l = new Location(LocationManager.PASSIVE_PROVIDER);
                l.setTime(Long.parseLong(line[0]));
                l.setLatitude(Double.parseDouble(line[1]));
                l.setLongitude(Double.parseDouble(line[2]));
                l.setAltitude(Double.parseDouble(line[3]));

                long t = Long.parseLong(line[4]);
                int hr = Integer.parseInt(line[5]);
                Float d=Float.parseFloat(line[6]);
                int cad=Integer.parseInt(line[7]);
                Double speed=Double.parseDouble(line[8]);
                Double power=Double.parseDouble(line[9]);

                MyLocationLap.add(new MyLocation(TAG,l, t, hr, cad, speed, power,d));

            }
            lap=AllLocations;
            Log.d("restore points","MyLocationLap size is "+AllLocations);
        }
        return true;
    }

    ///////////////////////////////////////////////////////////////////
    public static final class MyLocation {
        /**
         * Field initialisers copy the global state when an object is built, including started,
         * lap, the Last* readings, grade, LastStep and a fresh 5-sample speed average. Those
         * globals must be updated before a point is created if the point should carry them.
         * Constructors then overwrite only the fields they receive.
         */
        public boolean isstarted=started;
        public int nlap=lap;
        public String source=null;
        public int hr=LastHR;
        public int cadence=LastCad;
        public double speed=getCsCSpeedAvg(5);
        public double power=LastPower;
        public long timestamp=0;
        public float distance=LastDist;
        public double _grade=grade;
        public int steps=LastStep;
        public Location location;

        /**
         * A heart-rate point, stamped with the given time t.
         */
        public MyLocation(Location l,int h, long t){
            source="HR";
            location=l;
            hr=h;
            timestamp=t;
        }

        /**
         * A CSC point, stamped with the current wall-clock time.
         */
        public MyLocation(Location l,int h, int c, double s, double p,float d){
            source="CSC";
            location=l;
            hr=h;
            cadence=c;
            speed=s;
            power=p;
            distance=d;
            timestamp=System.currentTimeMillis();
        }

        public MyLocation(Location l){
            source="GPS";
            location=l;
            timestamp = System.currentTimeMillis();
        }

        public MyLocation(Location l, long t){
            source="GPS";
            location=l;
            timestamp = t;
        }

        public MyLocation(String s,Location l,long t, int h,float d){
            source=s;
            location=l;
            hr=h;
            distance=d;
            timestamp = t;
        }

        public MyLocation(String s,Location l, int h){
            source=s;
            location=l;
            hr=h;
            timestamp = System.currentTimeMillis();
        }

        public MyLocation(String s,Location l, int h, double sp, float d){
            source=s;
            location=l;
            hr=h;
            speed=sp;
            distance=d;
            timestamp = System.currentTimeMillis();
        }


        /**
         * Parameter sp is the speed and p is the power.
         */
        public MyLocation(String s,Location l, long t, int h, int c, double sp,double p,float d){
            // Full constructor used by the restore paths, so every stored value is kept instead of
            // the global defaults.
            source=s;
            location=l;
            hr=h;
            cadence=c;
            speed=sp;
            power=p;
            distance=d;
            timestamp = t;
        }
    }

    public static final class Lap {
        /**
         * Lap, Hr, Speed, Cadence and Power timestamps are epoch milliseconds, compared with
         * getNow() to find stale samples.
         */
        long timestamp=0;
        int index=0;

        public Lap(long t, int i){
            timestamp=t;
            index=i;
        }
    }

    public static final class Hr {
        long timestamp=0;
        int hr=0;

        public Hr(long t, int h){
            timestamp=t;
            hr=h;
        }
    }

    public static final class Speed {
        long timestamp=0;
        double speed=0;

        public Speed(long t, double s){
            timestamp=t;
            speed=s;
        }
    }

    public static final class Cadence {
        long timestamp=0;
        int cadence=0;

        public Cadence(long t, int c){
            timestamp=t;
            cadence=c;
        }
    }

    public static final class Power {
        long timestamp=0;
        double power=0;

        public Power(long t, double p){
            timestamp=t;
            power=p;
        }
    }

}
