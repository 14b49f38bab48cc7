/*
 * Shows live workout readings (heart rate, cadence, power, speed, distance, elevation, altitude
 * and grade) by listening for app-wide broadcasts and copying values from the shared MyApp object
 * into its views. onCreateView looks up the views and sets up the grade bar and chronometer.
 * onResume registers six receivers on the application context and onStop unregisters the same six,
 * so the two must stay paired. When services are discovered, the heart rate and cadence/speed
 * receivers collect the matching GATT characteristics and pass them to StartNotify, which reads
 * them and turns on notifications through the services held in MyApp. Speed and distance come from
 * GPS, the CSC sensor or indoor data, depending on which broadcast arrives and whether the newest
 * CSC speed sample is less than 10000 ms old.
 */
package com.lanmelix.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Chronometer;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.dsi.ant.antplus.pluginsampler.heartrate.HrCollectorService;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.google.android.gms.internal.zzagz;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

//Fragment that shows live heart rate, cadence/speed, GPS and indoor workout data
public class ControlFragment extends Fragment implements FragmentLifecycle{
	private final static String TAG = ControlFragment.class.getSimpleName();
	private TextView mConnectionStateHR;
	private TextView mConnectionStateCSC;
	private TextView mConnectionStateANTHR;
	private ImageView mStateHR;
	private ImageView mStateCSC;
	private ImageView mStateANTHR;
	private BluetoothGatt mBluetoothGatt;
	private TextView mDataField;
	private TextView SpeedField;
	private TextView AvgSpeedField;
	private TextView DistField;
	private TextView CadField;
    private TextView PowerField;
	private TextView ElevationField;
	private TextView GradeField;
	private TextView AltitudeField;
	private SeekBar grade_elevation_bar;
	private String mDeviceCSCName;
	private String mDeviceCSCAddress;
	private String mDeviceHRName;
	private String mDeviceHRAddress;
	private ExpandableListView mGattServicesList;
	HrCollectorService.HrCollectorSrvcBinder mHrClctSrvcBinder;
	/**
	 * The shared application object; most displayed values and connection flags are read from it
	 * and written to it, so they outlive this fragment.
	 */
	static MyApplication MyApp = MyApplication.getInstance();
	/**
	 * Holds one inner list per matching heart rate service, with every characteristic of that
	 * service in discovery order; StartNotify uses only the first item of the first list.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mHRCharacteristics = 
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * Holds one inner list per matching CSC or power service, with only its measurement
	 * characteristics, so an inner list can be empty; StartNotify skips empty lists.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mCSCCharacteristics = 
			new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
	/**
	 * These are local copies of the connection flags; onResume restores the status views from the
	 * copies kept in MyApp instead.
	 */
	private boolean mHRConnected = false;
	private boolean mCSCConnected = false;
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;
	private BluetoothGattCharacteristic mNotifyCSCCharacteristic = null;
	private BluetoothGattCharacteristic mNotifyHRCharacteristic = null;
	private final String LIST_NAME = "NAME";
	private final String LIST_UUID = "UUID";
	static boolean hascsc = false;
	static boolean hasgps = false;
	private static final int HEALTH_PROFILE_SOURCE_DATA_TYPE = 0x1007;
	private static final int REQUEST_ENABLE_BT = 1;
    /**
     * The root view inflated in onCreateView; the receivers and onResume look up views through it,
     * so they rely on onCreateView having run first.
     */
    View thisview;
    private Chronometer chronometer;
    private ImageView startB;
    private LinearLayout power_cadence;
    private ImageView cadimg;
    /**
     * A short fade used to flash a label each time its value is refreshed from a particular
     * source.
     */
    AlphaAnimation anim;
    private TextView tcad;
    private TextView tspeed;
    private TextView tdist;
    private TextView TDistField;
    public static final byte[] START_HEART_RATE_SCAN = { 0x15, 0x01, 0x01 };
    public AntPlusHeartRatePcc hrPcc = null;
    protected PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;
    /**
     * On start_chrono, moves the chronometer base back by the time since
     * MyApp.workout_start_time_mils, so the display shows the whole workout rather than starting
     * at zero. For example, a workout started 90000 ms ago gives a base of elapsedRealtime() -
     * 90000, and the display reads 01:30.
     */
    private final BroadcastReceiver StartStop = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("start_chrono")) {
                long now = Calendar.getInstance().getTimeInMillis();
                long workout_time = now - MyApp.workout_start_time_mils;
                chronometer.setBase(SystemClock.elapsedRealtime() - workout_time);
                chronometer.start();
                MyApp.chronobase = chronometer.getBase();
                displayDataGPS();
            }
            else if (action.equals("stop_chrono")) {
                chronometer.stop();
            }
        }
    };
    /**
     * The context saved in onAttach; onResume uses it to start the sensor services.
     */
    Context ctx;

    @Override
    public void onPauseFragment() {
        Log.i(TAG, "onPauseFragment()");
    }

    @Override
    public void onResumeFragment() {
        Log.i(TAG, "onResumeFragment()");
    }

	/**
	 * Only new-location broadcasts refresh the display; the connected broadcast changes nothing.
	 */
	private final BroadcastReceiver GPSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (MyApplication.ACTION_GPS_CONNECTED.equals(action)) {
				// nothing to update on connect
			} else if (MyApplication.ACTION_GPS_NEWLOCATION.equals(action)) {
                displayDataGPS();
			}
		}
	};

	/**
	 * Any broadcast on the IndoorReceiver action refreshes the indoor speed and distance; nothing
	 * from the intent is read.
	 */
	private final BroadcastReceiver IndoorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			displayDataIndoor();
		}
	};

	/**
	 * Both kinds of ANT message share one action. The HR.EXTRA_DATA extra separates a heart rate
	 * value, sent as a string in HR, from a state change, sent as a string resource id in HR that
	 * defaults to connected when absent.
	 */
	private final BroadcastReceiver ANTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("HR".equals(intent.getStringExtra("HR.EXTRA_DATA"))) {
                displayDataHR(intent.getStringExtra("HR"));
				Log.d("new hr=", String.valueOf(intent.getStringExtra("HR")));
            }
			else if("STATE".equals(intent.getStringExtra("HR.EXTRA_DATA"))) {
				updateANTHRConnectionState( intent.getIntExtra("HR",R.string.connected) );
			}
		}
	};

    /**
     * Connection broadcasts update both flag copies and the status views, service discovery starts
     * the characteristic scan, and data broadcasts carry cadence, speed, average speed and
     * distances as preformatted strings.
     */
    private final BroadcastReceiver CSCReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("CSC.ACTION_GATT_CONNECTED".equals(action)) {
                MyApp.mDeviceCSCConnected = true;
				mCSCConnected = true;
				updateCSCConnectionState(R.string.connected);
			    // The address view is given the saved device name.
			    TextView cscaddressView = thisview.findViewById(R.id.devicecsc_address);
                cscaddressView.setText(MyApp.mDeviceCSCName);
			} else if ("CSC.ACTION_GATT_DISCONNECTED".equals(action)) {
                MyApp.mDeviceCSCConnected = false;
			    mCSCConnected = false;
				updateCSCConnectionState(R.string.disconnected);
			} else if ("CSC.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				displayCSCServices(MyApp.mBluetoothCSCLeService.getSupportedGattServices());
			} else if ("CSC.ACTION_DATA_AVAILABLE".equals(action)) {
				// Only data tagged CSC in CSC.EXTRA_DATA is shown; other data on this action is
				// ignored.
				if("CSC".equals(intent.getStringExtra("CSC.EXTRA_DATA"))) {
					String cad = intent.getStringExtra("CAD");
					String speed = intent.getStringExtra("SPEED");
					String avgspeed = intent.getStringExtra("AVGSPEED");
					String dist = intent.getStringExtra("DIS");
					String tdist = intent.getStringExtra("TDIS");
					displayDataCSC(cad, speed, avgspeed, dist, tdist);
				}
			}
		}
	};

	/**
	 * Follows the same steps as CSCReceiver, for the heart rate sensor, with the HR-prefixed
	 * actions.
	 */
	private final BroadcastReceiver HRReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			Log.d("HRReceiver", "action = " + action);
			if ("HR.ACTION_GATT_CONNECTED".equals(action)) {
                MyApp.mDeviceHRConnected = true;
				mHRConnected = true;
				updateHRConnectionState(R.string.connected);
			    TextView hraddressView = thisview.findViewById(R.id.devicehr_address);
                hraddressView.setText(MyApp.mDeviceHRName);
			} else if ("HR.ACTION_GATT_DISCONNECTED".equals(action)) {
                MyApp.mDeviceHRConnected = false;
				mHRConnected = false;
				updateHRConnectionState(R.string.disconnected);
			} else if ("HR.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// The service list comes from the service object kept in MyApp; displayHRServices
				// returns at once if the list is null.
				displayHRServices(MyApp.mBluetoothHRLeService.getSupportedGattServices());
			} else if ("HR.ACTION_DATA_AVAILABLE".equals(action)) {
				if("HR".equals(intent.getStringExtra("HR.EXTRA_DATA"))) {
                    displayDataHR(intent.getStringExtra("HR"));
                }
			}
		}
	};
		

	/**
	 * These actions must match the strings CSCReceiver compares, so a new action has to be added
	 * in both places.
	 */
	private static IntentFilter makeCSCIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("CSC.ACTION_GATT_CONNECTED");
		intentFilter.addAction("CSC.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("CSC.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("CSC.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * These actions must match the strings HRReceiver compares, so a new action has to be added in
	 * both places.
	 */
	private static IntentFilter makeHRIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("HR.ACTION_GATT_CONNECTED");
		intentFilter.addAction("HR.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("HR.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("HR.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	private static IntentFilter makeGPSIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MyApplication.ACTION_GPS_CONNECTED);
		intentFilter.addAction(MyApplication.ACTION_GPS_NEWLOCATION);
		return intentFilter;
	}
	
	/**
	 * Registers on the application context rather than the fragment. On TIRAMISU and later, the
	 * receiver is marked not exported, so broadcasts from other apps are not delivered to it.
	 */
	private static void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			MyApplication.appcontext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			MyApplication.appcontext.registerReceiver(receiver, filter);
		}
	}

	private static IntentFilter makeStartStopIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("start_chrono");
		intentFilter.addAction("stop_chrono");
		return intentFilter;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onAttach(final Context context) {
		Log.d(getClass().getSimpleName(), "onAttach");
		super.onAttach(context);
		ctx=context;
	}


	/**
	 * Registers each of the six receivers once per resume; onStop unregisters exactly these, so
	 * adding a receiver here means adding its unregister call there.
	 */
	@Override
	public void onResume() {
		Log.d(getClass().getSimpleName(), "onResume");

		registerAppReceiver(GPSReceiver, makeGPSIntentFilter());
		registerAppReceiver(HRReceiver, makeHRIntentFilter());
		registerAppReceiver(CSCReceiver, makeCSCIntentFilter());
		registerAppReceiver(ANTReceiver,
				new IntentFilter("ANTReceiver"));
		registerAppReceiver(IndoorReceiver,
				new IntentFilter("IndoorReceiver"));
		registerAppReceiver(StartStop,
				makeStartStopIntentFilter());

		// Fills the GPS readings at once instead of waiting for the next location broadcast.
		displayDataGPS();

		// The device name is restored here and the saved sensor is (re)connected by starting its
		// service. The connected state is restored from the MyApp flags below.
		if (MyApp.autoconnect_hr && MyApp.mDeviceHRName != null) {
			TextView hraddressView = thisview.findViewById(R.id.devicehr_address);
			hraddressView.setText(MyApp.mDeviceHRName);
			ctx.startService(new Intent(ctx, BluetoothHRLeService.class));
		}
		if (MyApp.autoconnect_csc && MyApp.mDeviceCSCName != null) {
			TextView cscaddressView = thisview.findViewById(R.id.devicecsc_address);
			cscaddressView.setText(MyApp.mDeviceCSCName);
			ctx.startService(new Intent(ctx, BluetoothCSCLeService.class));
		}
        // Connection broadcasts sent while the receivers were unregistered are missed, so the
        // status views are restored from the MyApp flags.
        if(MyApp.mDeviceHRConnected)
		    updateHRConnectionState(R.string.connected);
        if(MyApp.mDeviceCSCConnected)
		    updateCSCConnectionState(R.string.connected);

        // A Ride shows the power row and labels cadence as RPM with a crank icon; any other
        // workout type hides power and uses SPM with a footpod icon.
        if(MyApp.WorkoutType.equals("Ride")) {
            power_cadence.setVisibility(View.VISIBLE);
            tcad.setText("RPM");
            cadimg.setImageResource(R.drawable.crank);
        }
        else {
            power_cadence.setVisibility(View.GONE);
            tcad.setText("SPM");
            cadimg.setImageResource(R.drawable.footpodx50);
        }

		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(getClass().getSimpleName(), "onPause");
		super.onPause();

	}

	/**
	 * Unregisters the six receivers registered in onResume; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, so this relies on onResume
	 * having run.
	 */
	@Override
	public void onStop() {
		Log.d(getClass().getSimpleName(), "onStop");
		MyApplication.appcontext.unregisterReceiver(GPSReceiver);
		MyApplication.appcontext.unregisterReceiver(HRReceiver);
		MyApplication.appcontext.unregisterReceiver(CSCReceiver);
		MyApplication.appcontext.unregisterReceiver(ANTReceiver);
		MyApplication.appcontext.unregisterReceiver(IndoorReceiver);
		MyApplication.appcontext.unregisterReceiver(StartStop);
		super.onStop();
	}
	
	
	/**
	 * Looks up every view that the display and state methods write to; those fields stay null
	 * until this has run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thisview = inflater.inflate(R.layout.control_fragment, container, false);
		mConnectionStateHR = thisview.findViewById(R.id.connectionhr_state);
		mConnectionStateCSC = thisview.findViewById(R.id.connectioncsc_state);
		mConnectionStateANTHR = thisview.findViewById(R.id.connectionant_state);
		mStateHR = thisview.findViewById(R.id.statehr);
		mStateCSC = thisview.findViewById(R.id.statecsc);
		mStateANTHR = thisview.findViewById(R.id.stateant);
		mDataField = thisview.findViewById(R.id.data_value);
		SpeedField = thisview.findViewById(R.id.speed_value);
		AvgSpeedField = thisview.findViewById(R.id.avgspeed_value);
		DistField = thisview.findViewById(R.id.dist_value);
		ElevationField= thisview.findViewById(R.id.gainelevation_value);
		GradeField = thisview.findViewById(R.id.grade_value);
		AltitudeField = thisview.findViewById(R.id.elevation_value);
		PowerField = thisview.findViewById(R.id.power_value);
		CadField = thisview.findViewById(R.id.cad_value);
		chronometer = thisview.findViewById(R.id.chronometer1);
		power_cadence = thisview.findViewById(R.id.power);
		// The power row stays hidden until onResume decides from the workout type.
		power_cadence.setVisibility(View.GONE);
		cadimg = thisview.findViewById(R.id.cadimg);
		// A base of now makes a stopped chronometer read zero until a running workout moves the
		// base back below.
		chronometer.setBase(SystemClock.elapsedRealtime());


		grade_elevation_bar = thisview.findViewById(R.id.grade_elevation_bar);
		// The range is 0 to 30 in half steps of grade: the listener stores progress / 2, so
		// progress 7 gives 3.5 and a full bar gives 15.
		grade_elevation_bar.setMax(30);
		grade_elevation_bar.setKeyProgressIncrement(1);

        grade_elevation_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}


			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {


			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Casting before the division keeps the half; progress 7 gives 3.5, shown as 3.50.
				MyApp.grade = (double) progress / 2;
				GradeField.setText(String.format(Locale.ROOT, "%.2f", MyApp.grade));

			}
		});

		tcad = thisview.findViewById(R.id.tcad);
		tspeed = thisview.findViewById(R.id.tspeed);
		tdist = thisview.findViewById(R.id.tdist);
	
		anim = new AlphaAnimation( 0.0f, 1.0f );
	    anim.setDuration(100);
	    anim.setStartOffset(20);
    	// With REVERSE and a repeat count of 1, the animation fades in and then back out, each
    	// pass 100 ms long.
    	anim.setRepeatMode(Animation.REVERSE);
	    anim.setRepeatCount(1);
	    LinearLayout csc = thisview.findViewById(R.id.layoutcsc);
	    csc.setVisibility(View.VISIBLE);

	    LinearLayout power_cad = thisview.findViewById(R.id.power_cadence);
	    power_cad.setVisibility(View.VISIBLE);
		// If a workout is already running when the view is rebuilt, the chronometer continues from
		// the real elapsed time, in the same way as the start_chrono broadcast.
		if (MyApplication.getstarted()) {
		    long now = Calendar.getInstance().getTimeInMillis();
		    long workout_time = now - MyApp.workout_start_time_mils;
		    chronometer.setBase(SystemClock.elapsedRealtime() - workout_time);
			chronometer.start();
			MyApp.chronobase = chronometer.getBase();
		}
	    else {
			chronometer.stop();
	    }

        displayDataGPS();

		// On versions newer than FROYO, permitAll lifts every thread policy check for the thread
		// running onCreateView, so later disk or network use on that thread is not flagged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		return thisview;
	}


	/**
	 * Power, cadence, elevation, grade and altitude are written on every call; speed and distance
	 * are written only when GPS is the speed source.
	 */
	private void displayDataGPS() {
		PowerField.setText(String.format(Locale.ROOT, "%.0f", MyApp.LastPower));
        CadField.setText(String.valueOf(MyApp.LastCad));

		boolean speed_from_gps = true;
		// CSC takes over speed only when CSC distance is enabled and the newest speed sample is
		// under 10000 ms old. For example, a sample 12 s old leaves GPS as the source.
		if(MyApp.ListSpeed.size()>0 && MyApp.distance_csc && MyApplication.getNow()-MyApp.ListSpeed.get(MyApp.ListSpeed.size() -1).timestamp<10000)
			speed_from_gps = false;
		if(speed_from_gps) {
			tdist.setText("GPS Distance");
			tdist.startAnimation(anim);
			// Pace replaces speed only for Run workouts with show_pace set.
			if(MyApplication.show_pace && MyApp.WorkoutType.equals("Run")) {
				tspeed.setText(" GPS Pace Min/Km");
				SpeedField.setText(String.format(Locale.ROOT, "%.2f", MyApp.getPace()));
				AvgSpeedField.setText(String.format(Locale.ROOT, "%.2f", MyApp.getPaceAvg()));
			}
			else {
				tspeed.setText(" GPS Speed Km/h");
				SpeedField.setText(String.format(Locale.ROOT, "%.1f", MyApp.getSpeed()));
				AvgSpeedField.setText(String.format(Locale.ROOT, "%.1f", MyApp.getSpeedAvg()));
			}
			tspeed.startAnimation(anim);
			// Tdis is divided by 1000 and shown with two decimals, so 2500 shows as 2.50.
			DistField.setText(String.format(Locale.ROOT, "%.2f", MyApp.Tdis / 1000.0f));
		}
		ElevationField.setText(String.format(Locale.ROOT, "%.1f", MyApp.gainelevation));
		GradeField.setText(String.format(Locale.ROOT, "%.1f", MyApp.grade));
		AltitudeField.setText(String.format(Locale.ROOT, "%.1f", MyApp.Altitude));
        // setProgress calls the listener when the value changes, which rewrites MyApp.grade as
        // progress / 2. A grade of 3.7 becomes progress 7 and then 3.5. A grade of 0 or below sets
        // progress 0, and values above 15 are held at the bar's maximum of 30.
        if (MyApp.grade > 0)
            grade_elevation_bar.setProgress((int) (MyApp.grade * 2));
        else
            grade_elevation_bar.setProgress(0);
	}

	/**
	 * Labels speed and distance as indoor, shows LastSpeed as it is, and works out the average
	 * from LastDist and the workout time.
	 */
	private void displayDataIndoor() {
		tspeed.setText(" Indoor Speed");
		tspeed.startAnimation(anim);
		tdist.setText("Indoor Distance");
		tdist.startAnimation(anim);
		final float dis = MyApp.LastDist;
		// The elapsed time is in whole seconds. Distance divided by seconds, times 3.6, converts
		// m/s to km/h. For example, 1800 m in 600 s gives 10.8; within the first second it is 0.
		long workout_time = (MyApp.getNow() - MyApp.workout_start_time_mils) / 1000;
		double spdavg = workout_time > 0 ? (dis / workout_time) * 3.6 : 0;

		// Pace is shown only for Run workouts with show_pace set; getPace and getPaceAvg are given
		// the indoor values instead of reading the GPS ones.
		if(MyApplication.show_pace && MyApp.WorkoutType.equals("Run")) {
			SpeedField.setText(String.format(Locale.ROOT, "%.2f", MyApp.getPace(MyApp.LastSpeed)));
			AvgSpeedField.setText(String.format(Locale.ROOT, "%.2f", MyApp.getPaceAvg(spdavg)));
		}
		else {
			SpeedField.setText(String.format(Locale.ROOT, "%.1f", MyApp.LastSpeed));
			AvgSpeedField.setText(String.format(Locale.ROOT, "%.1f", spdavg));
		}

		// LastDist is divided by 1000 and shown with two decimals, so 1800 shows as 1.80.
		DistField.setText(String.format(Locale.ROOT, "%.2f", MyApp.LastDist / 1000));
	}
	
	/**
	 * Cadence is shown exactly as received. Speed, average speed and distance replace the GPS
	 * values only when the same CSC freshness test that displayDataGPS makes also passes here.
	 */
	private void displayDataCSC(String cad, String speed, String avgspeed, String dis, String total_dist) {
		CadField.setText(cad);
		// The cadence label flashes only when the newest cadence sample is under 10000 ms old.
		if(MyApp.ListCadence.size()>0 && MyApplication.getNow()-MyApp.ListCadence.get(MyApp.ListCadence.size() -1).timestamp<10000) {
			tcad.startAnimation(anim);}


        PowerField.setText(String.format(Locale.ROOT, "%.0f", MyApp.LastPower));

        if(MyApp.distance_csc && MyApp.ListSpeed.size()>0 && MyApplication.getNow()-MyApp.ListSpeed.get(MyApp.ListSpeed.size() -1).timestamp<10000) {
			tspeed.setText(" CSC Speed Km/h");
			tspeed.startAnimation(anim);
			tdist.setText("CSC Distance");
			tdist.startAnimation(anim);
			// Speed and average speed are shown exactly as the broadcast formatted them.
			SpeedField.setText(speed);
			AvgSpeedField.setText(avgspeed);
			DistField.setText(String.format(Locale.ROOT, "%.2f", MyApp.LastDist / 1000));
		}
		ElevationField.setText(String.format(Locale.ROOT, "%.1f", MyApp.gainelevation));
		GradeField.setText(String.format(Locale.ROOT, "%.1f", MyApp.grade));
        // As in displayDataGPS, this setProgress can call the listener and round MyApp.grade to
        // the nearest lower half step.
        if (MyApp.grade > 0)
            grade_elevation_bar.setProgress((int) (MyApp.grade * 2));
        else
            grade_elevation_bar.setProgress(0);
	}
	
	/**
	 * A null value leaves the last reading on screen.
	 */
	private void displayDataHR(String data) {
		if (data != null) {
			mDataField.setText(data);
		}
	}
	
	/**
	 * Any resource id other than disconnected shows the connected icon; the view changes are
	 * handed to zzagz.runOnUiThread as a Runnable.
	 */
	private void updateHRConnectionState(final int resourceId) {		
		zzagz.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionStateHR.setText(resourceId);
				if(resourceId==R.string.disconnected)
					mStateHR.setBackgroundResource(R.drawable.disconnected);
				else
					mStateHR.setBackgroundResource(R.drawable.connected);
			}
		});
	}

	/**
	 * Works the same way as the BLE state updates, but uses the ANT icons, the red one for
	 * disconnected.
	 */
	private void updateANTHRConnectionState(final int resourceId) {
		zzagz.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionStateANTHR.setText(resourceId);
				if(resourceId==R.string.disconnected)
					mStateANTHR.setBackgroundResource(R.drawable.ant_32_red);
				else
					mStateANTHR.setBackgroundResource(R.drawable.ant_32);
			}
		});
	}

	/**
	 * Any resource id other than disconnected shows the connected icon.
	 */
	private void updateCSCConnectionState(final int resourceId) {		
		zzagz.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mConnectionStateCSC.setText(resourceId);
				if(resourceId==R.string.disconnected)
					mStateCSC.setBackgroundResource(R.drawable.disconnected);
				else
					mStateCSC.setBackgroundResource(R.drawable.connected);
			}
		});
	}

	/**
	 * Keeps only the heart rate service. The list data holds only its measurement characteristic,
	 * but mHRCharacteristics gets every characteristic of that service, in order.
	 */
	private void displayHRServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		String unknownServiceString = getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// The list is replaced, so a new discovery drops characteristics kept from an earlier
		// connection.
		mHRCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
		
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			if(uuid.equals(SampleGattAttributes.HEART_RATE_SERVICE)) {
				currentServiceData.put(LIST_NAME, SampleGattAttributes.lookup(uuid,
						unknownServiceString));
				currentServiceData.put(LIST_UUID, uuid);
				gattServiceData.add(currentServiceData);
				ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
					HashMap<String, String> currentCharaData = new HashMap<String, String>();
					uuid = gattCharacteristic.getUuid().toString();
					if(uuid.equals(SampleGattAttributes.HEART_RATE_MEASUREMENT)) {
						currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid,
								unknownCharaString));	
						currentCharaData.put(LIST_UUID, uuid);
						gattCharacteristicGroupData.add(currentCharaData);					
					}
				}
				mHRCharacteristics.add(charas);
				gattCharacteristicData.add(gattCharacteristicGroupData);
			}
		}
	
        SimpleExpandableListAdapter mGattServicesAdapter = new SimpleExpandableListAdapter(
                MyApplication.appcontext, gattServiceData,
                android.R.layout.simple_expandable_list_item_2,
                new String[] { LIST_NAME, LIST_UUID },
                new int[] { android.R.id.text1, android.R.id.text2 },
                gattCharacteristicData,
                android.R.layout.simple_expandable_list_item_2,
                new String[] { LIST_NAME, LIST_UUID },
                new int[] { android.R.id.text1, android.R.id.text2 }
        );
        

        // Called after mHRCharacteristics is rebuilt, because StartNotify reads that list.
        StartNotify("hr");
	}

	/**
	 * Keeps the CSC and power services and only their measurement characteristics. Each matching
	 * service adds one inner list, possibly empty, in discovery order, and that order sets the
	 * delay used by nCSC.
	 */
	private void displayCSCServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		String unknownServiceString = getResources().getString(R.string.unknown_service);
		String unknownCharaString = getResources().getString(R.string.unknown_characteristic);
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		mCSCCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
		
		for (BluetoothGattService gattService : gattServices) {
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			uuid = gattService.getUuid().toString();
			if(uuid.equals(SampleGattAttributes.CSC_SERVICE) || uuid.equals(SampleGattAttributes.POWER_SERVICE)) {
				currentServiceData.put(LIST_NAME, SampleGattAttributes.lookup(uuid,
						unknownServiceString));
				currentServiceData.put(LIST_UUID, uuid);
				gattServiceData.add(currentServiceData);
				ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					HashMap<String, String> currentCharaData = new HashMap<String, String>();
					uuid = gattCharacteristic.getUuid().toString();
					if(uuid.equals(SampleGattAttributes.UUID_CHAR_CSCMEASUREMENT) || uuid.equals(SampleGattAttributes.UUID_CHAR_POWERMEASUREMENT)) {
						charas.add(gattCharacteristic);
						// Shows the name of each measurement characteristic found through
						// MyApplication.showText.
						MyApplication.showText(null, SampleGattAttributes.lookup(uuid, unknownCharaString));
						currentCharaData.put(LIST_NAME, SampleGattAttributes.lookup(uuid,
								unknownCharaString));	
						currentCharaData.put(LIST_UUID, uuid);
						gattCharacteristicGroupData.add(currentCharaData);
					}
				}
				mCSCCharacteristics.add(charas);
				gattCharacteristicData.add(gattCharacteristicGroupData);
			}
			
		}
	
		SimpleExpandableListAdapter mGattServicesAdapter = new SimpleExpandableListAdapter(
				MyApplication.appcontext, gattServiceData,
				android.R.layout.simple_expandable_list_item_2,
				new String[] { LIST_NAME, LIST_UUID },
				new int[] { android.R.id.text1, android.R.id.text2 },
				gattCharacteristicData,
				android.R.layout.simple_expandable_list_item_2,
				new String[] { LIST_NAME, LIST_UUID },
				new int[] { android.R.id.text1, android.R.id.text2 }
				);
				StartNotify("csc");
		}
	
	/**
	 * Only "hr" selects the heart rate path; any other string, such as "csc", takes the CSC path.
	 */
	private void StartNotify(String sensor) {
		if (sensor.equals("hr")) {
			BluetoothGattCharacteristic HRcharacteristic = null;
			int HRcharaProp;
			try {
				if (MyApp.mBluetoothHRLeService != null) { 
					// If no heart rate service or characteristic was found, get(0) throws, and the
					// catch below ends the call with nothing enabled.
					HRcharacteristic = mHRCharacteristics.get(0).get(0);      // first characteristic of the heart rate service
					HRcharaProp = HRcharacteristic.getProperties();

					// A readable characteristic first turns off notification on any characteristic
					// enabled earlier and is then read; a notifying one is then stored and
					// enabled. One characteristic can go through both steps.
					if ((HRcharaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
						if (mNotifyHRCharacteristic != null) {
							MyApp.mBluetoothHRLeService.setCharacteristicNotification(mNotifyHRCharacteristic, false);
							mNotifyHRCharacteristic = null;
						}
						MyApp.mBluetoothHRLeService.readCharacteristic(HRcharacteristic);
					}
					if ((HRcharaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
						mNotifyHRCharacteristic = HRcharacteristic;
						MyApp.mBluetoothHRLeService.setCharacteristicNotification(HRcharacteristic, true);
					}
				}
			} catch (Exception e) { }
		}
		else { 
			BluetoothGattCharacteristic CSCcharacteristic = null;
			int CSCcharaProp;

			try {
				if (MyApp.mBluetoothCSCLeService != null) {
					// Each non-empty list adds its first characteristic. The list at index 0 is
					// enabled now, and later ones go through nCSC after i * 3000 ms, so the list
					// at index 1 waits 3 s.
					for(int i = 0; i< mCSCCharacteristics.size(); i++) {
						if(!mCSCCharacteristics.get(i).isEmpty())
						{
							CSCcharacteristic = mCSCCharacteristics.get(i).get(0);
							CSCcharaProp = CSCcharacteristic.getProperties();

							if ((CSCcharaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
								MyApplication.showText(null, SampleGattAttributes.lookup(CSCcharacteristic.getUuid().toString(), "unknownChar"));
								MyApp.mBluetoothCSCLeService.readCharacteristic(CSCcharacteristic);
							}
							if ((CSCcharaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
								// After the loop, this holds the last notifying characteristic
								// that was handled.
								mNotifyCSCCharacteristic = CSCcharacteristic;
								if(i==0)
									MyApp.mBluetoothCSCLeService.setCharacteristicNotification(CSCcharacteristic, true);
								else
									 nCSC( CSCcharacteristic, i);
							}
						}
					}
				}
			} catch (Exception e) { }
		}
	}

	// enables notification for further CSC characteristics with a staggered delay
	private void nCSC(final BluetoothGattCharacteristic CSCcharacteristic, final int i) {
		// The delay grows with the list index: i = 1 waits 3000 ms and i = 2 waits 6000 ms.
		// MyApp.mBluetoothCSCLeService is read when the Runnable runs, not when it is posted.
		CounterHandler.postDelayed(new Runnable() {
			public void run() {
				try {
					MyApp.mBluetoothCSCLeService.setCharacteristicNotification(CSCcharacteristic, true);
				}catch (Exception e) { }
		}},i*3000);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * nCSC posts its delayed enables there.
	 */
	static Handler CounterHandler = new Handler();



}
