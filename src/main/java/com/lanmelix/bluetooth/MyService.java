/*
 * A bound foreground Android service that receives GPS fixes during a workout, filters them and
 * keeps running totals of distance, moving time and pause time in the MyApplication object held in
 * AGV. onCreate registers the location listeners through initlocation and schedules a repeating
 * alarm broadcast to ServiceWatcher. onStartCommand enters the foreground once per instance and
 * starts a 30-second toast loop. Each GPS fix goes through GpsListener.onLocationChanged, which
 * checks its age, accuracy and distance moved. Accepted fixes are then passed to addPoint, written
 * to the database and announced by broadcast. onDestroy removes the GPS listeners, then either
 * calls AGV.RestartService(30) or cancels the alarm, and saves the last position to preferences.
 */
package com.lanmelix.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v13.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.lanmelix.database.DBHelper;
import com.lanmelix.utils.MyGPXParser;
import com.lanmelix.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyService extends Service {
	/**
	 * AGV is assigned in onCreate and set back to null at the end of onDestroy, so the methods
	 * here that use it rely on onCreate having run. MyApp is fetched once, when the class loads,
	 * from the same getInstance call.
	 */
	static MyApplication AGV = null;
	static MyApplication MyApp = MyApplication.getInstance();
	
	NumberFormat myFormat = NumberFormat.getInstance();

	long Tsecs=0;
	/**
	 * Static, so the value survives from one service instance to the next within the process. When
	 * Tdis exceeds sync_gap by more than sync_distance, the GPS points are read back from the
	 * database and sync_gap moves up to the current Tdis.
	 */
	static Integer sync_distance=500;			// every 500 mtrs sinchronize cache with database
	static Integer sync_gap=0;

	/**
	 * Example: altitude_gap 60 and Tdis 130 gives 70 > 50, so the altitude is recomputed and
	 * altitude_gap becomes 130; the next recompute needs Tdis above 180.
	 */
	static Integer new_altitude_distance = 50; 	// for each 50 mtrs check altitude
	static Integer altitude_gap = 0;			


	  
	/**
	 * Guards onStartCommand so the foreground call and the status loop run once per instance;
	 * onCreate resets it to false.
	 */
	Boolean servicestarted = false;
	Boolean routestarted = false;
	/**
	 * Holds the index one past the previous stored point. addPoint reads it without setting it, so
	 * the caller must refresh it from MyLocationGPS just before the call.
	 */
	Integer size_ = 0;

	Context context;
	String MyProvider;
	Location NetLocation;
	Intent checkservice;
	
	
	
	LocationManager NetLocManager;
	LocationManager GpsLocManager;
	

	PendingIntent ServiceWatcherPI;
	AlarmManager alarmCheckService;
	PendingIntent Pintent;
   	/**
   	 * Created while the service is constructed, so StatusChecker callbacks run on that thread's
   	 * looper.
   	 */
   	Handler mHandler = new Handler();
    Bundle extras;
    private Messenger messageHandler;

    SharedPreferences sharedPrefs;
    SharedPreferences.Editor _prefsEditor;
    

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
    };


   /**
    * Checks the four permissions one by one. If any is missing, it requests all four at once with
    * request code 1, and the answer goes to the activity's permission-result callback.
    */
   private static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
		int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
		int permission3 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permission != PackageManager.PERMISSION_GRANTED
				|| permission1 != PackageManager.PERMISSION_GRANTED
				|| permission2 != PackageManager.PERMISSION_GRANTED
				|| permission3 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

   
   
	/**
	 * Returned for every bind; in-process clients cast it to LocalBinder and call getService to
	 * reach this instance directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
		
	}
	
	  @Override
      public void onLowMemory() {
            Log.d("inicio metodo service","onLowMemory");
            if (AGV.getstarted()) {  
                }
            super.onLowMemory();
      }
	
	  @Override
      public void onTrimMemory(int level) {
            if (AGV.getstarted()) {  
                }
            
            
            super.onTrimMemory(level);
      }
	  
   @Override
   public void onTaskRemoved(Intent rootIntent) {
         Log.d("inicio metodo service","ontaskremoved");
         // Removing the app's task while a workout is running triggers a restart request, so
         // recording can go on.
         if (AGV.getstarted()) {
                AGV.RestartService(30);
         }
         
         super.onTaskRemoved(rootIntent);
   }
   
   
	public class LocalBinder extends Binder {
		MyService getService() {
			
			return MyService.this;
		}

	}
	
	@Override
	public void onDestroy() {
		// The removals throw SecurityException when location permission is missing; that case is
		// ignored so the rest of the shutdown still runs.
		try {
			GpsLocManager.removeGpsStatusListener(GpsStatusListener);
			GpsLocManager.removeUpdates(GpsListener);

		}
		catch (SecurityException e) {

		}
		
		Log.d("MyService", "ondestroy");
		 // The status loop is only posted once onStartCommand has set servicestarted, so it is
		 // only removed in that case.
		 if (servicestarted) {
			stopStatusChecker();
		 }
		
		// While a workout is started the watcher alarm is left running next to the restart
		// request; otherwise the alarm is cancelled.
		if (AGV.getstarted()) {
			AGV.RestartService(30);
		}
		else {
			stopServiceWatcher();
		}
		// The coordinates are stored as strings under "LastLat" and "LastLong"; commit writes them
		// synchronously before the service goes away.
		if(AGV.lastKnownLocation!=null) {
			_prefsEditor.putString("LastLat", String.valueOf(AGV.lastKnownLocation.getLatitude()));
			_prefsEditor.putString("LastLong", String.valueOf(AGV.lastKnownLocation.getLongitude()));
			_prefsEditor.commit();
		}
		
		AGV=null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY is returned on every path, so the system may recreate the service and call
		// this again with a null intent. In that case the service enters the foreground, but
		// servicestarted stays false and the loop is not started, so a later start tries again.
		super.onStartCommand(intent, flags, startId);
		Log.d("inicio metodo service","onstart cmd");

		if (!servicestarted) {
			try {
				// Uses the notification held in AGV.note; onCreate creates one through
				// Utils.CreateNotification when MyApp.note is null. If this call throws, the catch
				// below only logs it and servicestarted stays false.
				startForeground(AGV.nid, AGV.note.getNotification());
				

			    if (intent != null) {
			    	startStatusChecker();
			    	servicestarted = true;

			        // The MESSENGER extra supplies the Messenger that sendMessage later sends
			        // through.
			        if ( intent.hasExtra("MESSENGER")) {
			        	extras = intent.getExtras();
			            messageHandler = (Messenger) extras.get("MESSENGER");
			            Log.d("service", "started from activity");
			        }
			        else {
			        	Log.d("service", "started from itself or android");
			        }
			    }  
				}
				catch (Exception e) {
					Log.d("service", e.toString());
				}
		}
		else
		{
			Log.d("service", "already started");
		}
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("inicio metodo service","oncreate");
		servicestarted = false;
		// The preference editor must exist before any location or destroy path commits to it.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	_prefsEditor = sharedPrefs.edit();
		AGV = MyApplication.getInstance();
		if (AGV.ExtDir==null) {AGV.ExtDir = this.getExternalFilesDir(null);}
		// context must be set before initlocation, since that method and the listeners use it for
		// toasts.
		context = this;
		Log.d("file", AGV.ExtDir.toString());
		AGV.getstarted();
		// When no activity class was chosen, ControlActivity is used; the launcher intent and
		// Pintent are built from it with request code 0 and no flags.
		if (AGV.myclass==null) {AGV.myclass = ControlActivity.class;}

		AGV.intent = new Intent(this.context,AGV.myclass);
		AGV.intent.addCategory(Intent.CATEGORY_LAUNCHER);
		Pintent = PendingIntent.getActivity(this, 0, AGV.intent, 0);
		if (MyApp.note==null) {
			 Utils.CreateNotification("iMax Time", "Service Started");
		}
		
		initlocation();
		startServiceWatcher();
		Log.d("MyService", "fim metodo oncreate");
	}

	private void startServiceWatcher() {
	    // setPackage limits delivery to this app. FLAG_UPDATE_CURRENT reuses any matching
	    // PendingIntent, so stopServiceWatcher can cancel it through the stored ServiceWatcherPI.
	    Intent ServiceWatcher = new Intent(AGV.appcontext, ServiceWatcher.class);
	    ServiceWatcher.setPackage(getPackageName());
	    ServiceWatcherPI = PendingIntent.getBroadcast(this, 0, ServiceWatcher, PendingIntent.FLAG_UPDATE_CURRENT);

	    alarmCheckService = (AlarmManager) AGV.appcontext.getSystemService(ALARM_SERVICE);
	    // Fires first right away, then every 60000 ms of elapsed time, waking the device; since
	    // API 19 the system may deliver repeating alarms inexactly.
	    alarmCheckService.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	            SystemClock.elapsedRealtime(), 60000L, ServiceWatcherPI);
	  }

	  private void stopServiceWatcher() {
	    alarmCheckService.cancel(ServiceWatcherPI);
	  }
	
	
	/**
	 * Runs only while a workout is started. When AllPoints_ is empty, it rebuilds the start time
	 * and pause seconds from preferences, resets the totals and parses "<start millis>.gpx". Each
	 * parsed location is copied into a new Location. LocIni and LocEnd become the first and last
	 * parsed points, and Tdis becomes the parser's distance. Example: a file with 120 points shows
	 * "points to restore : 120" and then "restored points : 120". If AllPoints_ already has
	 * points, it only reports their count.
	 */
	private void RestoreFromGpx() {
		Log.d("MyService", "RestoreWorkout");
		if (AGV.getstarted()) {
			if(AGV.AllPoints_==null) {AGV.AllPoints_ = new ArrayList<Location>();}
			if (AGV.AllPoints_.isEmpty()) {
				AGV.workout_start_time_mils = sharedPrefs.getLong("start_time", 0);
				AGV.secsinpause = sharedPrefs.getLong("secsinpause", 0);
		    	AGV.workout_start_time 	= Calendar.getInstance();
		    	AGV.workout_start_time.setTimeInMillis(AGV.workout_start_time_mils);
		        AGV.workout_start_time_date = AGV.workout_start_time.getTime();
		        AGV.LocIni = AGV.getLocation();
		        AGV.LocIni.setTime(AGV.workout_start_time_mils);
		    	AGV.Tdis = 0;
		         AGV.Tsecs = 0;
		         String fileName = AGV.workout_start_time_mils + ".gpx";
			      MyGPXParser MyGPX = new MyGPXParser(fileName);
			        // Parse the data:
			      MyGPX.GpxParser();
			     
			      Integer AllLocations = MyGPX.locations.size();
			      if (AllLocations > 0) { 
			    	  Toast.makeText(context, "points to restore : " + AllLocations, Toast.LENGTH_SHORT).show();
			    	 
			    	  for (int i=0;i<AllLocations;i++) {
			    		  	Location l = new Location(MyProvider);
			    		  	l.set(MyGPX.locations.get(i));
			    		  	AGV.AllPoints_.add(l);
					  }  
			    	  
			    	  AGV.LocIni = MyGPX.locations.get(0);
			    	  AGV.LocEnd = MyGPX.locations.get(AllLocations-1);
			    	  AGV.Tdis = MyGPX.distance.floatValue();
			    	  Toast.makeText(context, "restored points : " + AGV.AllPoints_.size(), Toast.LENGTH_SHORT).show();
			       }
			      else
			      {
			    	 Toast.makeText(context, "no points to restore", Toast.LENGTH_SHORT).show(); 
			      }
			}
			else
			{
			
					Toast.makeText(context, "active points : " + AGV.AllPoints_.size(), Toast.LENGTH_SHORT).show(); 
			}
			AGV.DisplayNotification("iMax " + AGV.PrefExercice + " time:", "Distance: " + AGV.getDistance() + " Km");
		}
		else
		{
			Toast.makeText(context, "workout not started", Toast.LENGTH_SHORT).show(); 
			
		}
			
	}
	
	
	
	private Runnable StatusChecker = new Runnable() {
		@Override 
		public void run() {
			try {
			
				if (AGV.moved) {
					Toast.makeText(context, String.valueOf(AGV.MyLocationGPS.size()) + " GPS points", Toast.LENGTH_SHORT).show();
	
				}
			else
			{
				Toast.makeText(context, "No GPS Points", Toast.LENGTH_SHORT).show();
			}
			} 
			finally {
				// Reposting in finally keeps the 30-second loop going even if a toast throws; only
				// removeCallbacks in stopStatusChecker ends it.
				mHandler.postDelayed(StatusChecker, 30000);
			}
		}
	};

	private void startStatusChecker() {

		// The first round runs at once on the calling thread; later rounds come through mHandler.
		StatusChecker.run(); 
	}

	private void stopStatusChecker() {
		mHandler.removeCallbacks(StatusChecker);
	}

	public void sendMessage(Integer value) {
		if (servicestarted) {
		    // Message.obtain takes a message from the shared pool; the value travels in arg1. A
		    // RemoteException means the receiving side is gone, and it is only printed.
		    Message msg = Message.obtain();
		    msg.arg1 = value;
		    try {
		        this.messageHandler.send(msg);
		    } catch (RemoteException e) {
		        e.printStackTrace();
		    }
		}
	}
	
	
	int LastLocation;
	public void initlocation() {
		Log.d("inicio metodo service","initlocation");
		LastLocation = 0;
		
		// Both fields get the same system LocationManager; the two names only separate the network
		// and GPS requests.
		NetLocManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		GpsLocManager = (LocationManager) getSystemService(
				Context.LOCATION_SERVICE);
		// The location calls below throw a SecurityException without their permission: the GPS
		// ones need the fine location permission, the network one either of the two.
		boolean fine = checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		// The status listener needs fine location permission, so it is added only when that is
		// granted.
		if (fine) {GpsLocManager.addGpsStatusListener(GpsStatusListener);}
		List<String> providers = GpsLocManager.getProviders(true);

		for (int i=0; i<providers.size(); i++)
			Log.d("location test", "provider " + i + ": " + providers.get(i));

		// Order sets the priority: passive by default, network if enabled, and GPS last so it
		// wins. With both network and GPS enabled, MyProvider ends up as GPS.
		MyProvider = LocationManager.PASSIVE_PROVIDER;
		if (GpsLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			MyProvider = LocationManager.NETWORK_PROVIDER;
		}
		
		// Gps Provider
		if (GpsLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			MyProvider = LocationManager.GPS_PROVIDER;
		}
		
		boolean coarse = checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		// A single network fix is requested through NetListener, which ignores it. Continuous
		// updates come only from GPS, every AGV.GpsTime seconds (converted to ms) and
		// AGV.GpsDistance metres, delivered on this thread's looper.
		if (fine || coarse) {NetLocManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, NetListener, null);}
		if (fine) {GpsLocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,AGV.GpsTime*1000L,AGV.GpsDistance,GpsListener);}
		
		
		Toast.makeText(context, "Service Location Provider is " + MyProvider,
				Toast.LENGTH_SHORT).show();

		Location lastKnownLocation = AGV.getLocation();
		// Stays false until GpsListener accepts a fresh fix.
		AGV.isfixed = false;   // not fixed until Gps or Network update

		// Initialize the location fields
		if (!lastKnownLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
				&& !lastKnownLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			
			Toast.makeText(context, "Unable to get your Location " + MyProvider,
					Toast.LENGTH_SHORT).show();
		} else {
			
			Toast.makeText(
					context,
					"Your Location is from " + lastKnownLocation.getProvider(),
					Toast.LENGTH_SHORT).show();
		}
		

	}
	LocationListener NetListener = new LocationListener() {
		public void onLocationChanged(Location loc) {	
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	
	LocationListener GpsListener = new LocationListener() {
		public void onLocationChanged(Location loc) {
			try {
            // Cleared on every fix and set true only when a point is stored; it gates the database
            // write and broadcast below and is read by StatusChecker.
            AGV.moved = false;

            long milis = System.currentTimeMillis();
			long diff = 0;
            // diff stays 0 for a null or non-GPS location, so milis - diff is far above 60000 and
            // such input is rejected as too old. The later code never sees a null loc. Example: a
            // GPS fix stamped 45 s ago passes; one stamped 61 s ago is rejected.
            if ( loc!=null && loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {diff = loc.getTime();}

						// no use old locations
			if(milis - diff>60000) {
				AGV.showText(null,"Location too old");

			}
			else
			{
				// calculate the new gps Altitude if change more than new_altitude_distance
	            if (AGV.Tdis - altitude_gap > new_altitude_distance) {
	            	loc.setAltitude(AGV.getAltitude(loc));
	            	altitude_gap = Math.round(AGV.Tdis);

	            	// calculate also grade if need calculate power from gps

	            	if (AGV.calculate_power_from_gps) {MyApp.getGrade();}
	            }

	            //	if gps altitude is not default update with new one
				if(AGV.Altitude!=0) { loc.setAltitude(AGV.Altitude); }

				if (AGV.autocalculate_grade) {
					MyApp.getGrade(5);
				}

				// Set for every fresh fix, even if it is later filtered out of the stored points.
				AGV.isfixed = true;
	        	AGV.lastKnownLocation = loc;
	            AGV.LocEnd = loc;
	            MyApp.ConnectedGPS = true;
	            String TAG = "GPS";
			
	           
	            
	            size_ = AGV.MyLocationGPS.size();
	            int cscsize_ = AGV.MyLocationCSC.size();

	            long cscdiff = 0;
	            // A stored point is tagged "GPS_CSC" once at least one CSC record exists.
	            if (cscsize_>0) {
	            	TAG += "_CSC";
	            	milis = System.currentTimeMillis();
	            	cscdiff = AGV.MyLocationCSC.get(cscsize_-1).timestamp;
					cscdiff = Math.abs((milis - cscdiff)/1000);
				}

	           

	            if (size_ == 0) {
					// The first point must be under 50 m accuracy. Until one arrives, fixes are
					// dropped and the totals are not reset.
					if (loc.getAccuracy() < 50) {     // test gps accuracy at start
						sync_gap = 0;

						AGV.LocIni = loc;
						AGV.Tsecs = 0;
						AGV.Tdis = 0;
						AGV.secsinpause = 0;

						AGV.MyLocationGPS.add(new MyApplication.MyLocation(TAG, loc,AGV.LastHR, 0.0,AGV.Tdis));
						AGV.AllPoints_.add(loc);
						AGV.moved = true;
					}
	            	}
	            else {
					// With check_accuracy on, a fix with no accuracy or accuracy at or above
					// GpsAccuracy is still stored if it comes over 120000 ms after the last stored
					// point. The 5 m check does not apply on this path. Example: GpsAccuracy 20, a
					// fix of 35 m coming 150 s later is stored; 60 s later it is not.
					if (AGV.check_accuracy && (!loc.hasAccuracy() || !(loc.getAccuracy() < AGV.GpsAccuracy))) {
						// with bad accuracy, still record the point if more than 120 secs passed since the last one
						if (loc.getTime()-AGV.MyLocationGPS.get(AGV.MyLocationGPS.size()-1).location.getTime()>120000) {

							addPoint(TAG,loc);

						}
						else {
							AGV.showText(null,loc.getProvider() + " BAD GPS accuracy = "+ String.valueOf(loc.getAccuracy()));
						}
					}
					else
					{
						float tmpdist = loc.distanceTo(AGV.MyLocationGPS.get(size_-1).location);
						
						// Example: 3.2 m from the last stored point is rejected; 7 m goes to
						// addPoint.
						if (tmpdist < 5) {
							AGV.showText(null,"Seems you move only " + AGV.formatter.format(tmpdist) + " mts");
							
						}
						else
						{
							addPoint(TAG,loc);
						}
					}
	            }
	            
				// store and announce a newly added location
				if (AGV.moved) {


					// moved is only set after an append, so the last element is the point just
					// stored.
					AGV.mydb.writePoint(AGV.MyLocationGPS.get(AGV.MyLocationGPS.size()-1));
					final Intent i = new Intent(AGV.ACTION_GPS_NEWLOCATION);
					sendBroadcast(i);
				}

	            // Runs whether or not a point was stored. Example: sync_gap 0 and Tdis 512 gives
	            // 512 > 500, so the points are read and counted, and sync_gap becomes 512; the
	            // next sync needs Tdis above 1012.
	            if (AGV.Tdis - sync_gap > sync_distance) {
	            	int newpoints = AGV.mydb.readPoints("GPS");
	            	sync_gap = Math.round(AGV.Tdis);
	            	Toast.makeText(AGV.appcontext,String.valueOf(newpoints)  + " GPS Points Saved...",Toast.LENGTH_SHORT).show();

	            }
			}
			}		
			catch (Exception e) {
				// Any exception is shown as text and swallowed, so later fixes are still
				// delivered.
				AGV.showText(null,"Error adding new location :" + e.getMessage());
			}
			 
 
		}

	    public void onLocationChangedOri(Location loc) {
	    	   AGV.isfixed = true;
	    	   AGV.lastKnownLocation = loc;
	           AGV.LocEnd = loc;
	           AGV.ConnectedGPS = true;
	            String TAG = "GPS";
				
				if (AGV.getstarted()) {
					// dont record when not acurate
					if (AGV.check_accuracy?(loc.hasAccuracy() && loc.getAccuracy() < AGV.GpsAccuracy):true)
					{				
						// addlocation updates AllPoints_ and the totals; only if it accepts the
						// fix is a record with the average heart rate added to MyLocationGPS. The
						// broadcast below goes out for every accurate fix.
						if (addlocation(loc)) {
			                AGV.newLocation = true;

							int Hr = AGV.getHrAvg();
							if(AGV.MyLocationCSC.size()>0) {TAG = "GPS_CSC";}
		                	AGV.MyLocationGPS.add(new MyApplication.MyLocation(TAG, loc,Hr, AGV.getSpeed(0), AGV.Tdis));
					    }

					    final Intent i = new Intent(AGV.ACTION_GPS_NEWLOCATION);
					    sendBroadcast(i);
					}
					else if(AGV.MyLocationGPS.isEmpty()){
										
						AGV.MyLocationGPS.add(new MyApplication.MyLocation(TAG, loc,AGV.LastHR,AGV.getSpeed(0), AGV.Tdis));
					}

					else if (loc.getTime()-AGV.MyLocationGPS.get(AGV.MyLocationGPS.size()-1).location.getTime()>30000) {

						AGV.MyLocationGPS.add(new MyApplication.MyLocation(TAG, loc,AGV.LastHR,AGV.getSpeed(0), AGV.Tdis));
					}
					else
					{
						Toast.makeText(AGV.appcontext,loc.getProvider() + "BAD GPS accuracy = "+ String.valueOf(loc.getAccuracy()),Toast.LENGTH_LONG).show();
					}
				}
	            
	    }

		public void onProviderDisabled(String provider) {
			 
			AGV.showText(null,"Service GPS disbled");
			AGV.isfixed = false;   // not fixed until Gps or Network update
		}

		public void onProviderEnabled(String provider) {
			 
			 AGV.showText(null,"Service GPS enabled");
			 try {
				// Switches only when GPS is not already the provider. Requesting updates again
				// with the same listener replaces its earlier request. A SecurityException from
				// missing permission is ignored.
				if (!MyProvider.equals(LocationManager.GPS_PROVIDER) &&
				    GpsLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					// switch to the gps provider
					MyProvider = LocationManager.GPS_PROVIDER;
					GpsLocManager.requestLocationUpdates(MyProvider,AGV.GpsTime*1000L, AGV.GpsDistance,GpsListener);
					Toast.makeText(context, "service provider changed to " + MyProvider, Toast.LENGTH_SHORT).show();
				}
			}
			catch (SecurityException e) {
			
			}
		}

		// The text ends up in AGV.gpsstatus. Only out-of-service and temporarily-unavailable clear
		// isfixed and show a message.
		public void onStatusChanged(String provider, int status, Bundle extras) {
			String statusReason="";
		    switch (status) {
		    case LocationProvider.OUT_OF_SERVICE:
		    	statusReason = "GPS Out of Service";
		    	AGV.isfixed = false;   // not fixed until Gps or Network update
		    	AGV.showText(null,statusReason);
		        break;
		    case LocationProvider.TEMPORARILY_UNAVAILABLE:
		    	statusReason = "GPS Temporary Unavailabe";
		    	AGV.isfixed = false;   // not fixed until Gps or Network update
		    	AGV.showText(null,statusReason);
		        break;
		    case LocationProvider.AVAILABLE:
		    	statusReason = "GPS Available";
		        break;
		    default:
		    	statusReason = "GPS Available";
		        break;
		    }
			
		    AGV.gpsstatus= statusReason;
		}
		
	};
	
	
	
	/**
	 * Returns false for null. The first point starts the workout and resets the totals. Later
	 * points under 5 m from the previous one are rejected. Accepted points add their distance and
	 * time gap to the totals, and Tsecs and secsinpause are committed to preferences.
	 */
	private boolean addlocation(Location tmploc) {
		boolean added = false;
        if(tmploc!=null) {
            		
            if(AGV.AllPoints_==null) {AGV.AllPoints_ = new ArrayList<Location>();}

            size_ = AGV.AllPoints_.size();

    		if (size_ == 0) {    // first location same for start and end
    			AGV.LocIni = tmploc;
    			AGV.AllPoints_.add(tmploc);
    			sync_gap = 0;
    			AGV.Tsecs = 0;
    			AGV.Tdis = 0;
    			AGV.secsinpause = 0;
    			added = true;
            }
            else {
            	
            	// calculate distance between last two points
            	float tmpdist = tmploc.distanceTo(AGV.AllPoints_.get(size_-1));

				// if less than 5 mts dont add to locations
				if (tmpdist < 5) {
					Toast.makeText(AGV.appcontext,"Seems you move only " + AGV.formatter.format(tmpdist) + " mts", Toast.LENGTH_SHORT).show();
					
				}
				else
				{
				    added = true;

					AGV.AllPoints_.add(tmploc);
					AGV.dis = AGV.AllPoints_.get(size_).distanceTo(AGV.AllPoints_.get(size_-1));

					// check if paused and add secs to total seconds if not
					AGV.secs = (AGV.AllPoints_.get(size_).getTime() - AGV.AllPoints_.get(size_-1).getTime())/1000;
					// A gap counts as moving time only if it is at most 1800 s and either short
					// (at most stoped_time) or long in distance (at least stoped_distance).
					// Example with stoped_time 10 and stoped_distance 20: 8 s/6 m is moving, 40
					// s/15 m is pause, 40 s/100 m is moving, 2000 s is always pause. Both sides of
					// the & are evaluated.
					if (AGV.secs <= 1800 & ( (AGV.secs <= AGV.stoped_time) || !(AGV.dis < AGV.stoped_distance) ) ) {
						AGV.Tsecs += AGV.secs;
					 }
					 else
					 {
					   AGV.secsinpause += AGV.secs; 
					 }

					 AGV.Tdis += AGV.dis;

					 if (AGV.Tdis - sync_gap > sync_distance) {
							Toast.makeText(context, String.valueOf(size_) + " GPS Points Saved...", Toast.LENGTH_SHORT).show();		            	
					        sync_gap = Math.round(AGV.Tdis);
					}

					AGV.DisplayNotification("iMax " + AGV.PrefExercice + " time:", "Distance: " + AGV.getDistance() + " Km");
				}
            }
            	if (added) {
            		_prefsEditor.putLong("Tsecs", AGV.Tsecs);
                	_prefsEditor.putLong("secsinpause", AGV.secsinpause);
                	_prefsEditor.commit();
            	}
        }
          
        return added;
	}
	
	
	
    
    /**
     * Precondition: size_ equals MyLocationGPS.size() and is above 0; the caller sets it just
     * before. Uses the same moving/pause rule as addlocation, but time spent in pause also writes
     * lap records.
     */
    private void addPoint(String TAG,Location loc) {
    	
        AGV.dis = loc.distanceTo(AGV.MyLocationGPS.get(size_-1).location);

        AGV.secs = (loc.getTime() - AGV.MyLocationGPS.get(size_-1).location.getTime())/1000;
        if (AGV.secs <= 1800 & ( (AGV.secs <= AGV.stoped_time) || !(AGV.dis < AGV.stoped_distance) ) ) {
            AGV.Tsecs += AGV.secs;
        }
        else
        {
            AGV.secsinpause += AGV.secs;
            // returning from a pause: record a lap
            AGV.MyLocationLap.add(new MyApplication.MyLocation("GPSLAP",loc,AGV.MyLocationGPS.get(AGV.MyLocationGPS.size()-1).timestamp+10,AGV.LastHR,AGV.LastCad,AGV.LastSpeed,AGV.LastPower,AGV.Tdis));
            AGV.mydb.writePoint(AGV.MyLocationLap.get(AGV.MyLocationLap.size()-1));
            AGV.MyLocationLap.add(new MyApplication.MyLocation("GPSLAP",AGV.lastKnownLocation,AGV.LastHR,AGV.getSpeed(0),AGV.Tdis));
            AGV.mydb.writePoint(AGV.MyLocationLap.get(AGV.MyLocationLap.size()-1));

            AGV.showText(null, "Lap Added as return from pause");
        }
        AGV.Tdis += AGV.dis;


		// Tdis is updated first, so speed and power come from totals that include this point.
		// Cadence is derived only for workout types containing "Run", while power is computed for
		// every type.
		if (AGV.WorkoutType.contains("Run")) {
			AGV.LastSpeed = AGV.getSpeed(5);
			AGV.LastCad = MyApp.getRunCadence(AGV.LastSpeed);
			}
		AGV.LastPower = MyApp.getPowerforOutdoor(AGV.getSpeed(5));
        AGV.MyLocationGPS.add(new MyApplication.MyLocation(TAG, loc,AGV.LastHR,AGV.getSpeed(5), AGV.Tdis));
		AGV.AllPoints_.add(loc);
        AGV.moved = true;
        
    }
	

	
	/**
	 * Registered in initlocation when fine permission is granted and removed in onDestroy; only
	 * the first-fix event produces output.
	 */
	public final GpsStatus.Listener GpsStatusListener
	  = new GpsStatus.Listener(){

	 public void onGpsStatusChanged(int event) {
	  switch(event){
	   case GpsStatus.GPS_EVENT_FIRST_FIX:
	    AGV.showText(null,"Service GPS fixed");
	    break;
	   case GpsStatus.GPS_EVENT_STARTED:
	    break;
	   case GpsStatus.GPS_EVENT_STOPPED:
	    break;
	   case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    break;
	  } 
	 }
	};


	

	
}
