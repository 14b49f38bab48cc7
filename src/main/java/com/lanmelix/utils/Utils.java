/*
 * Static helpers run the app's workout screens: spoken and ringtone feedback, dialogs to share,
 * edit and upload a stored workout, GPS settings, notifications, stored location reports and time
 * formatting. State is shared through static fields. WI, set by the constructor, hosts the dialogs
 * and runs upload results on its UI thread. progressDialog is opened by DialogUpload and closed by
 * the upload helper, Cancel or failure path that ends the sync. A sync goes from DialogShare or
 * another caller into DialogUpload, whose Sync button starts a worker thread that saves the edited
 * fields and calls the upload helpers chosen by the apps spinner, which post their outcome back to
 * the UI. DownloadWebPageTask fetches URLs off the main thread, then stores the tokens or shows
 * the results it gets back.
 */
package com.lanmelix.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.endomondo.EndomondoFunctions;
import com.lanmelix.garmin.GarminFunctions;
import com.lanmelix.mapmyrun.MapMyRunFunctions;
import com.lanmelix.runtastic.RuntasticFunctions;
import com.lanmelix.strava.StravaFunctions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state. Creating an instance only records the activity in WI, which DialogShare
 * and the upload helpers that post results need, so an instance must exist before those are
 * called.
 */
public class Utils {

	/**
	 * AGV and MyApp are both taken from MyApplication.getInstance() when the class loads. Workout
	 * fields, settings and tokens are read and written through them.
	 */
	static MyApplication AGV = MyApplication.getInstance();
	static MyApplication MyApp = MyApplication.getInstance();
	/**
	 * SU shows the failure and result dialogs of the upload helpers and of DownloadWebPageTask.
	 */
	static ShowUrl SU = new ShowUrl();
	static Boolean r = false;
	static Activity WI;
	/**
	 * c holds the context last passed to DialogEdit or DialogUpload. DownloadWebPageTask uses it
	 * for its Strava result dialogs, so it is only set once one of those has run.
	 */
	static Context c;
	/**
	 * DialogUpload shows this dialog. The upload helpers, DialogUpload's Cancel and
	 * DownloadWebPageTask dismiss it. A second DialogUpload replaces the reference.
	 */
	static ProgressDialog progressDialog;
	static String internalId;
	////
	final static String KEY_LOCATION_UPDATES_REQUESTED = "location-updates-requested";
	/**
	 * This key and the one above name the default-preference entries that hold the
	 * location-request flag and the last location report.
	 */
	final static String KEY_LOCATION_UPDATES_RESULT = "location-update-result";

	/**
	 * Static fields initialize in textual order, so AGV is already set when this reads
	 * AGV.appcontext. The upload helpers read stored credentials from these preferences, with
	 * 'unset' as the default.
	 */
	final static SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AGV.appcontext);

	/**
	 * Only stores the activity in the static WI, so the most recently created instance decides
	 * which activity later dialogs and result callbacks use.
	 */
	public Utils(Activity Invoke)
	{
		WI = Invoke;
	}


	/**
	 * Uses the pre-Lollipop speak overload. QUEUE_FLUSH drops anything still queued, so only the
	 * newest text is spoken.
	 */
	@SuppressWarnings("deprecation")
	private static void ttsUnder20(String text) {

		AGV.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Lollipop overload, called with a null Bundle and a null utterance id; it flushes the queue
	 * the same way.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static void ttsGreater21(String text) {

		AGV.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}

	/**
	 * Chooses the speak overload by API level. The TextToSpeech in AGV.tts must already be created
	 * before any call.
	 */
	public static void speak(String t) {		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			ttsGreater21(t);
		}else{
			ttsUnder20(t);
		}	
	}

    /**
     * Plays the ringtone for the given URI and stops it after ringDelay, 2*1000 = 2000 ms, on a
     * Timer thread. With a null URI nothing is played or scheduled, though the Ringtone is still
     * looked up first.
     */
    public static void playringtone(Uri uri)
    {
    	final Ringtone ringtone = RingtoneManager.getRingtone(AGV.appcontext, uri);

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				ringtone.stop();
			}
		};
		long ringDelay = 2*1000;
		if(uri!=null){
			ringtone.play();
			// Each call makes its own Timer, so overlapping calls each stop their own ringtone.
			Timer timer = new Timer();
			timer.schedule(task, ringDelay);
		}
    }
	
	/**
	 * Builds the GPX, TCX and CSV paths of the current workout in the public Downloads directory,
	 * named after MyApp.workout_start_time_mils, so a start of 1500000000000 gives
	 * 1500000000000.tcx. It then offers to sync the TCX or share all three. The files are not
	 * checked for existence here.
	 */
	public static void DialogShare()
	{
		
		String filename = String.valueOf(MyApp.workout_start_time_mils);
    	
    	String gpx_file_dir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
    	String gpx_file_complete = filename + ".gpx";
        File gps = new File(gpx_file_dir,gpx_file_complete);
        
        String tcx_file_dir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
    	String tcx_file_complete = filename + ".tcx";
        final File tcx = new File(tcx_file_dir,tcx_file_complete);

		String csv_file_dir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
		String csv_file_complete = filename + ".csv";
		final File csv = new File(csv_file_dir,csv_file_complete);
        
        // The builder uses the activity WI, whose window the dialog is shown in.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(WI);
		   alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		   alertDialog.setTitle("Share Workout Files ?");
		   alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			});
		 
		
		  // Sync TCX hands the TCX file to DialogUpload, which uses the part of the name before
		  // the dot as the database key.
		  alertDialog.setPositiveButton("Sync TCX", new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int which) {
				  DialogUpload(WI,tcx);
			  }
		   });
		  // Captured for the Share listener. It is the application context, not WI.
		  Context shareContext = MyApp.appcontext;
		  // Share turns each file into a content URI through the FileProvider authority from
		  // resources, then passes the list to ShareFiles.send. getUriForFile throws for a file
		  // outside the provider's configured paths.
		  alertDialog.setNeutralButton("Share",new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface arg0, int id) {
				  ArrayList<Uri> uris = new ArrayList<Uri>();
				  // The URIs are handed to the share in this order: TCX, GPX, CSV.
				  ArrayList<File> files = new ArrayList<File>(Arrays.asList(tcx, gps, csv));
				  for (File file : files) {
					  Uri uri = FileProvider.getUriForFile(
                              MyApp.appcontext,
                              MyApp.appcontext.getString(R.string.file_provider_authority),
                              file);
					  uris.add(uri);
				  }
				  ShareFiles.send(shareContext, uris);

			  }
		  });

		  alertDialog.show();
		  
		  return;
		 
	}
	
	/**
	 * Loads the description, type and indoor flag stored under start into AGV and shows them in
	 * the sport_details layout. On Save, the edited description and type are written back on a
	 * worker thread. An empty description is shown as 'My Activity'.
	 */
	public static void DialogEdit(Context context, final String start)
	{
		c = context;
		AGV.WorkoutSet=MyApp.mydb.getDesc(start);
		AGV.WorkoutType=MyApp.mydb.getType(start);
		AGV.indoor=MyApp.mydb.getIndoor(start);
		if(AGV.WorkoutSet.length()==0)AGV.WorkoutSet="My Activity";
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	    final View convertView = inflater.inflate(R.layout.sport_details, null);
	    AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    alert.setView(convertView);
	    
	    final EditText ET = convertView.findViewById(R.id.WorkoutSet);
	    ET.setText(AGV.WorkoutSet);
	    
	    final Switch ST = convertView.findViewById(R.id.outdoor);
	    // An empty or '1' indoor value turns the outdoor switch off. Any other value leaves the
	    // switch in the layout's default state.
	    if(AGV.indoor.length()==0 || AGV.indoor.equals("1"))
	    {
	    	ST.setChecked(false);
	    }
	   
	    // An empty type and the stored names "Running" and "Biking" are mapped as in DialogUpload.
	    if(AGV.WorkoutType.length()==0)AGV.WorkoutType="Other";
	    if(AGV.WorkoutType.equals("Running"))AGV.WorkoutType="Run";
	    else if(AGV.WorkoutType.equals("Biking"))AGV.WorkoutType="Ride";

	    final Spinner SPs = convertView.findViewById(R.id.spinner_sports);
	    // Steps through the spinner until its item text equals AGV.WorkoutType, so the type, after
	    // the mapping above, must be one of the spinner's entries. A stored 'Biking' stops the
	    // loop on the 'Ride' entry.
	    SPs.setSelection(0);
		int x=0;
		while (SPs.getSelectedItem().toString().equals(AGV.WorkoutType) == false) {
		    x++;
		    SPs.setSelection(x);
		}
		
		final Spinner SPa = convertView.findViewById(R.id.spinner_apps);
	    // The app chooser is hidden because editing only saves locally.
	    SPa.setVisibility(View.GONE);
	    

        alert.setCancelable(true);
	    alert.setTitle("Edit Activity");
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				  
                public void onClick(DialogInterface dialog, int whichButton) {
                	// AGV is updated along with the database, so a later upload reads the edited
                	// values.
                	new Thread() { // run in a background thread
                		public void run() {
                		
                			try{
                				AGV.WorkoutSet=ET.getText().toString();
                				AGV.WorkoutType=SPs.getSelectedItem().toString();
                				// start keys both updates, the same key the loads above used.
                				MyApp.mydb.updateWorkoutDesc(start, AGV.WorkoutSet);
						        MyApp.mydb.updateWorkoutType(start, AGV.WorkoutType);
                				
                			}
                			catch (Exception e){
                				// Log.e rejects a null message, so the exception itself is logged.
                				Log.e("tag",e.toString());
                			}
                			return;
                		}
                	}.start();
                   
                }
                    
        });
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
    		  public void onClick(DialogInterface dialog, int whichButton) {
    			  dialog.cancel();
    		  }
    	});
         
        
        alert.show();
	}
	
	
	/**
	 * Shows a full-screen, non-cancelable dialog with a transparent window and the blank layout.
	 * DialogKeyListener closes it when Back is pressed.
	 */
	public static void DialogLock(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.blank, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context, android.R.style.Theme_Holo_NoActionBar_TranslucentDecor);
        alert.setView(convertView);
        alert.setCancelable(false);
        convertView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FLAG_FULLSCREEN));
        alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
      		  public void onClick(DialogInterface dialog, int whichButton) {
      			  dialog.cancel();
      		  }
      	    });
        
        // With no title and a transparent window background, the blank layout fills the dialog.
        Dialog alertDialog = new Dialog(context);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.blank);
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Because the dialog is not cancelable, Back reaches this listener, which dismisses it.
        // Keys other than Back and Home are consumed.
        alertDialog.setOnKeyListener(new DialogKeyListener());
        
        alertDialog.show();
	}
	
	/**
	 * Shows the GPS filter settings held in AGV and lets the user change them. On Save, the new
	 * values go into AGV and preferences from a worker thread, and a toast shows the new
	 * configuration.
	 */
	public static void DialogGPS(final Context context)
	{
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	    final View convertView = inflater.inflate(R.layout.gps_settings, null);
	    AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    alert.setView(convertView);
	    final Switch CA = convertView.findViewById(R.id.check_accuracy);
	    if(AGV.check_accuracy)
	    {
	    	CA.setChecked(true);
	    }
	    else
	    {
	    	CA.setChecked(false);
	    }
	    
	    final Spinner SA = convertView.findViewById(R.id.spinner_accuracy);
	    SA.setSelection(0);
		int x=0;
		// Advances the selection until the numeric value of the entry matches AGV.GpsAccuracy.
		// Every entry must parse as a number, and the stored value must be among them. With
		// entries 5, 10, 20 and a setting of 20, the loop stops at index 2.
		while (Long.valueOf(SA.getSelectedItem().toString()) != AGV.GpsAccuracy) {
		    x++;
		    SA.setSelection(x);
		}
	  
	    final Spinner SM = convertView.findViewById(R.id.spinner_meters);
	    
	    SM.setSelection(0);
		x=0;
		while (Long.valueOf(SM.getSelectedItem().toString()) != AGV.GpsDistance) {
		    x++;
		    SM.setSelection(x);
		}
		
		final Spinner SS = convertView.findViewById(R.id.spinner_seconds);
	    SS.setSelection(0);
		x=0;
		while (Long.valueOf(SS.getSelectedItem().toString()) != AGV.GpsTime) {
		    x++;
		    SS.setSelection(x);
		}
	    
        alert.setCancelable(true);
        alert.setTitle("GPS Settings");
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				  
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// Shown on the UI thread before the worker starts. It is dismissed at the end
                	// of the worker, after a failure too.
                	final ProgressDialog progressDialog = ProgressDialog.show(context, "", "Saving...");
                	new Thread() { // run in a background thread
                		public void run() {
                		
                			try{
                				
                				AGV.check_accuracy=CA.isChecked();
				                AGV.GpsAccuracy=Long.parseLong(SA.getSelectedItem().toString());
				                AGV.GpsTime=Long.parseLong(SS.getSelectedItem().toString());
				        		AGV.GpsDistance=Long.parseLong(SM.getSelectedItem().toString());
				        		
				        		// The numbers are stored as strings, taken from the spinner text,
				        		// while the accuracy check is stored as a boolean. commit writes
				        		// synchronously here on the worker thread, not on the UI thread.
				        		AGV._prefsEditor.putBoolean("check_accuracy", AGV.check_accuracy);
				        		AGV._prefsEditor.putString("GpsDistance", SM.getSelectedItem().toString());
				        		AGV._prefsEditor.putString("GpsTime", SS.getSelectedItem().toString());
				        		AGV._prefsEditor.putString("GpsAccuracy", SA.getSelectedItem().toString());
						        AGV._prefsEditor.commit();
						        
						        // With the check off, accuracy is shown as None. For example, 5
						        // meters, 2 seconds and the check off give 'Gps
						        // Configuration:\nMeters:5\nSeconds:2\nAccuracy:None'.
						        String accuracy = "None";
						        if(AGV.check_accuracy)
						        {
						        	accuracy = String.valueOf(AGV.GpsAccuracy);
						        }
						        	
                				// This thread has no Looper, so the toast is made on the main
                				// thread through handler.
                				final String message = "Gps Configuration:\nMeters:"+String.valueOf(AGV.GpsDistance)+"\nSeconds:"+String.valueOf(AGV.GpsTime)+"\nAccuracy:"+accuracy;
                				handler.post(new Runnable() {
                					public void run() {
                						Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                					}
                				});
                			}
                			catch (Exception e){
                				Log.e("tag",e.toString());
                			}

                			progressDialog.dismiss();
                			return;
                		}
                	}.start();
                   
                }
                    
        });
        // Cancel changes nothing and only toasts the configuration already held in AGV.
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
    		  public void onClick(DialogInterface dialog, int whichButton) {
			      String accuracy = "None";
		          if(AGV.check_accuracy)
		          {
		        	  accuracy = String.valueOf(AGV.GpsAccuracy);
		          }
		        	
      				Toast.makeText(context, "Gps Configuration:\nMeters:"+String.valueOf(AGV.GpsDistance)+"\nSeconds:"+String.valueOf(AGV.GpsTime)+"\nAccuracy:"+accuracy, Toast.LENGTH_LONG).show();        
    		  }
    	});
       
        alert.show();
	}
	
	
    /**
     * Shows the conn_apps layout in a cancelable dialog that its Close button dismisses.
     */
    public static void DialogConnect(Context context)
    {
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.conn_apps, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(convertView);
        alert.setCancelable(true);
        alert.setIcon(R.drawable.btnendomondo);
        
        alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
  		  public void onClick(DialogInterface dialog, int whichButton) {
  			  dialog.cancel();
  		  }
  	    });
        
       
        alert.show();
    	
    }
	
	/**
	 * Opens the sync dialog for a workout file. The part of the name before the first dot keys the
	 * database, the extension picks the preselected file type, and Sync uploads from a worker
	 * thread to the services named in the apps spinner. The Loading dialog stays up until an
	 * upload helper, Cancel or a failure dismisses it.
	 */
	public static void DialogUpload(Context context,final  File file_to_open)
	{
		c = context;
		// Shown first, so it covers the time the dialog takes to build, and it stays open under
		// the sync dialog.
		progressDialog = ProgressDialog.show(c, "", "Loading...");
	    
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
	    final View convertView = inflater.inflate(R.layout.sport_details, null);
	    final RadioGroup radiofiletype = convertView.findViewById(R.id.radiofiletype);
	    ImageView app_icon = convertView.findViewById(R.id.app_icon);
	    app_icon.setVisibility(View.VISIBLE);
	  
	    LinearLayout layout = convertView.findViewById(R.id.distance_layout);
	  
	    
	    final EditText DistanceValue = convertView.findViewById(R.id.distance_value);
	    AlertDialog.Builder alert = new AlertDialog.Builder(context);
	    alert.setView(convertView);
	    
	    // Splits on literal dots, so '1500000000000.tcx' gives ['1500000000000', 'tcx']. The name
	    // must contain a dot. With more than one dot, only the part after the first is read as the
	    // type.
	    final String filename[] = file_to_open.getName().split("\\.");

		// Any extension other than gpx or tcx preselects FIT.
		if(filename[1].equals("gpx"))
		{
			radiofiletype.check(R.id.radiogpx);
		}
		else if(filename[1].equals("tcx"))
		{
			radiofiletype.check(R.id.radiotcx);
		}
		else
		{
			radiofiletype.check(R.id.radiofit);
		}
	    
		// Every lookup uses filename[0], the start-time key that DialogShare also uses when it
		// names files.
		AGV.WorkoutSet=MyApp.mydb.getDesc(filename[0]);
		AGV.WorkoutType=MyApp.mydb.getType(filename[0]);
		AGV.indoor=MyApp.mydb.getIndoor(filename[0]);
		AGV.WorkoutDistance=MyApp.mydb.getDistance(filename[0]);
		
	    // A workout with no stored description hides the file-type choice and starts the distance
	    // at 0.
	    if(AGV.WorkoutSet.length()==0){
	    	AGV.WorkoutSet="My Activity";
		    radiofiletype.setVisibility(View.GONE);
		    DistanceValue.setText("0");
	    }
	    else
	    {
	    	DistanceValue.setText(AGV.WorkoutDistance);
	    }
		
	    if(AGV.WorkoutType.length()==0)AGV.WorkoutType="Other";
	    
	    if(AGV.WorkoutType.equals("Running"))
		{
			AGV.WorkoutType="Run";
		}
		else if(AGV.WorkoutType.equals("Biking"))
		{
			AGV.WorkoutType="Ride";
		}
	    
	    final EditText ET = convertView.findViewById(R.id.WorkoutSet);
	    ET.setText(AGV.WorkoutSet);
	    
	    final Switch ST = convertView.findViewById(R.id.outdoor);
	    if(AGV.indoor.length()==0 || AGV.indoor.equals("1"))
	    {
	    	ST.setChecked(false);
	    }
	   
	    final Spinner SPs = convertView.findViewById(R.id.spinner_sports);
	    SPs.setSelection(0);
		int x=0;
		while (SPs.getSelectedItem().toString().equals(AGV.WorkoutType) == false) {
		    x++;
		    SPs.setSelection(x);
		}
		
		
	    final Spinner SPa = convertView.findViewById(R.id.spinner_apps);
	    // Only changes the icon next to the chooser. A name not listed keeps the last image.
	    SPa.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        

	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				String selectedApp = SPa.getItemAtPosition(position).toString();
				if(selectedApp.equals("Strava")){
					app_icon.setImageResource(R.drawable.btn_strava);
				}else if(selectedApp.equals("MapMyRun")){
					app_icon.setImageResource(R.drawable.btn_mapmyrun);
				}else if(selectedApp.equals("Garmin Connect")){
					app_icon.setImageResource(R.drawable.btn_garmin);
				}else if(selectedApp.equals("Endomondo")){
					app_icon.setImageResource(R.drawable.btn_endomondo);
				}else if(selectedApp.equals("Runtastic")){
					app_icon.setImageResource(R.drawable.btn_runtastic);
				}
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {
			}
	    });

	    
	    final ProgressBar progressBar=convertView.findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.INVISIBLE);
        alert.setCancelable(false);
        alert.setTitle("Syncronize Activity");
        alert.setIcon(android.R.drawable.ic_menu_upload);
        
        alert.setPositiveButton("Sync", new DialogInterface.OnClickListener() {
				  
                public void onClick(DialogInterface dialog, int whichButton) {
                	new Thread() { // run in a background thread
                		public void run() {
                			try{
                				
                				// The file is rebuilt from AGV.ExpDir when GPX is chosen, or TCX
                				// for a file that is no TCX. Otherwise (a TCX, or FIT, of which no
                				// file is written) the file that was passed in is used.
                				File file = file_to_open;
                				int selectedId = radiofiletype.getCheckedRadioButtonId();
                			    if (selectedId == R.id.radiogpx) {
                			    		file = new File(AGV.ExpDir,filename[0]+".gpx");
                			    }
                			    else if (selectedId == R.id.radiotcx && !filename[1].equals("tcx")) {
                			    		file = new File(AGV.ExpDir,filename[0]+".tcx");
                			    }
                			    
                			    // The edited text, type and distance are copied into AGV, where
                			    // the upload helpers read them. Only the type and description are
                			    // written to the database.
                			    AGV.WorkoutSet=ET.getText().toString();
                				AGV.WorkoutType=SPs.getSelectedItem().toString();
                				AGV.WorkoutDistance=DistanceValue.getText().toString();
				                
						        MyApp.mydb.updateWorkoutType(filename[0], AGV.WorkoutType);
				                MyApp.mydb.updateWorkoutDesc(filename[0], AGV.WorkoutSet);
					
            				    String app = SPa.getSelectedItem().toString();
            				    // Strava is tried separately from the chain below, with the type
            				    // as edited and the outdoor switch state passed along.
            				    if(app.contains("Strava"))
            				    {
            				    	upload_strava(context,file,ST.isChecked());
            				    }
            				    // After the Strava call, an unchecked outdoor switch appends
            				    // 'Indoor', so the other helpers see types such as 'RunIndoor' or
            				    // 'RideIndoor'.
            				    if(!ST.isChecked())AGV.WorkoutType=AGV.WorkoutType+"Indoor";
            				    // At most one of these services runs. Each is matched by a
            				    // substring of the spinner text, tested in this order.
            				    if(app.contains("Garmin"))
            				    {
            				    	upload_garmin(context,file);
            				    }
            				    else if(app.contains("Runtastic"))
            				    {
            				    	upload_runtastic(context,file);
            				    }
            				    else if(app.contains("Endomondo"))
            				    {
            				    	upload_endomondo(context,file);
            				    }
            				    else if(app.contains("MapMyRun"))
            				    {
            				    	upload_mapmyrun(context,file);
            				    }
            				    
                			}
                			catch (Exception e){
                				// A failure anywhere in the worker closes the Loading dialog
                				// without showing a message.
                				progressDialog.dismiss();
                			}
                			
                			return;
                		}
                	}.start();
                   
                }
                    
        });
        // Cancel dismisses both the Loading dialog and this one.
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
	      		  public void onClick(DialogInterface dialog, int whichButton) {
	      			  progressDialog.dismiss();
	      			  dialog.cancel();
	      		  }
	      });
         
        
        alert.show();
        
    }
	
	/**
	 * Runs on the Sync worker thread and uploads with the type from AGV. Then, on WI's UI thread,
	 * a returned id updates the activity with type and description and opens its page, while null
	 * shows GarminFunctions.data.error. progressDialog is dismissed in both cases.
	 */
	public static void upload_garmin(Context c,File f)
	{
		// Credentials come from preferences and fall back to 'unset'. The upload itself goes
		// through static GarminFunctions methods.
		GarminFunctions GF = new GarminFunctions(sharedPrefs.getString("garminUser", "unset"),sharedPrefs.getString("garminPass", "unset"));
		final String internalId = GarminFunctions.uploadGarminWorkout(AGV.appcontext, f,AGV.WorkoutType);
		WI.runOnUiThread(new Runnable() {
	        public void run() {
	        	if(internalId!=null)
		        {
	        		GarminFunctions.updateGarminWorkout(AGV.appcontext, internalId,AGV.WorkoutType,AGV.WorkoutSet);
	        		Uri uri = Uri.parse("https://connect.garmin.com/modern/activity/embed/"+internalId);
	        		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	        		c.startActivity(intent);
		        }
		        else
		        {
		        	SU.showUrlDlg(c, "Garmin upload", GarminFunctions.data.error, "garmin_upload");
		        }
	        	
	        	progressDialog.dismiss();
	        }
		});
		
		    return;
	}
	
	
	/**
	 * Maps AGV.WorkoutType to an activity code. Later checks override earlier ones, and an
	 * unmatched type keeps '0'. For example, 'RideIndoor' becomes '21', while 'Run' stays '0'.
	 */
	public static void upload_endomondo(Context c,File f)
	{
		String act="0";
        if(AGV.WorkoutType.equals("RunIndoor"))act="88";
        if(AGV.WorkoutType.equals("Ride"))act="2";
        if(AGV.WorkoutType.equals("RideIndoor"))act="21";
        if(AGV.WorkoutType.contains("Swim"))act="20";
        if(AGV.WorkoutType.contains("Walk"))act="18";
        if(AGV.WorkoutType.contains("Workout"))act="22";
		
		EndomondoFunctions EF = new EndomondoFunctions(sharedPrefs.getString("endomondoUser", "unset"),sharedPrefs.getString("endomondoPass", "unset"));
		final String id = EF.uploadEndomondoWorkout(AGV.appcontext, f, act);
		// A null id is reported as a credentials problem, '0' as a failed import with the
		// service's error text, and any other id opens the user's latest workouts page.
		WI.runOnUiThread(new Runnable() {
	        public void run() {
	        	if(id!=null)
		        {
	        		if(!id.equals("0"))
	        		{
	        			Uri uri = Uri.parse("https://www.endomondo.com/users/"+EF.data.getUserId()+"/workouts/latest");
		        		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		        		c.startActivity(intent);
	        		}
	        		else
	        		{
	        			SU.showUrlDlg(c, "Endomondo upload","Workout "+AGV.WorkoutType+ " imported Failed "+EF.data.getError(), "endomondo_upload");
	        		}
	        		
		        }
		        else
		        {
		        	SU.showUrlDlg(c, "Endomondo upload","Workout "+AGV.WorkoutType+ " imported Failed ! Please check at username and password", "endomondo_upload");
		        }
	        	
	        	progressDialog.dismiss();
	        }
		});
		
		return;
	}

	/**
	 * Created when the class initializes, so it is bound to the Looper of the thread that first
	 * loads Utils. Posts from DialogGPS and upload_runtastic run on that thread.
	 */
	static final Handler handler = new Handler();

	/**
	 * Order matters here. The 'Run' test comes last among the substring tests, and the exact
	 * indoor names override it. 'RunIndoor' goes from 5 to 1 and then to 14, while 'Workout', like
	 * any unmatched type, ends at 5.
	 */
	public static void upload_runtastic(Context c,File f)
	{
		String act="5";
        if(AGV.WorkoutType.contains("Ride"))act="3";
        if(AGV.WorkoutType.contains("Swim"))act="18";
        if(AGV.WorkoutType.contains("Walk"))act="19";
        if(AGV.WorkoutType.contains("Workout"))act="5";
        if(AGV.WorkoutType.contains("Run"))act="1";

        if(AGV.WorkoutType.equals("RunIndoor"))act="14";
        if(AGV.WorkoutType.equals("RideIndoor"))act="15";

		// Copied to a final local so the delayed Runnable can read it.
		final String actCode = act;
		
		RuntasticFunctions RF = new RuntasticFunctions(sharedPrefs.getString("runtasticUser", "unset"),sharedPrefs.getString("runtasticPass", "unset"));
		// The upload runs immediately on the calling thread. Only the handling of its result is
		// delayed.
		final String internalId = RuntasticFunctions.uploadRuntasticWorkout(AGV.appcontext, f,actCode);

		// handle the upload result after 10 s
		handler.postDelayed(new Runnable() {
			public void run() {
				// handler's thread need not be WI's UI thread, so the handling is passed to WI.
				// runOnUiThread runs it at once when already on that thread.
				WI.runOnUiThread(new Runnable() {
					public void run() {
						if (internalId != null) {
							// A non-'0' id is updated with the code and opened through its track
							// link, falling back to the user's sessions page when no link is
							// found. A '0' id looks the activity up by file name and shows it in a
							// ShowHtml dialog titled with the error text.
							if (!internalId.equals("0")) {
								RuntasticFunctions.updateTrackRuntastic(AGV.appcontext, internalId, actCode);

								String link = RuntasticFunctions.getRuntasticActivity(AGV.appcontext, internalId, "trackid");
								if (link == null) {
									link = "https://www.runtastic.com/en/users/" + RF.data.getCompleteUserName() + "/sport-sessions/";
								}

								Uri uri = Uri.parse(link);
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								c.startActivity(intent);
							} else {
								String fileName = f.getName();
								String rid = RuntasticFunctions.getRuntasticActivity(AGV.appcontext, fileName, "file");
								RuntasticFunctions.updateActivityRuntastic(AGV.appcontext, rid, actCode);
								SU.showUrlDlg(c, RF.getData().getError(), rid, "ShowHtml", true);
							}
						} else {
							SU.showUrlDlg(c, "Runtastic upload", "Workout " + AGV.WorkoutType + " imported Failed ! Please check at username and password", "runtastic_upload");
						}
						progressDialog.dismiss();
					}
				});
			}
		}, 10 * 1000);

		return;
	}
	
	/**
	 * Follows the same flow as upload_garmin. A non-null id is updated with type and description
	 * and its workout page opened, while null reports a credentials problem.
	 */
	public static void upload_mapmyrun(Context c,File f)
	{
		MapMyRunFunctions MF = new MapMyRunFunctions(sharedPrefs.getString("mapmyrunUser", "unset"),sharedPrefs.getString("mapmyrunPass", "unset"));
		final String internalId = MapMyRunFunctions.uploadMapMyRunWorkout(AGV.appcontext, f,AGV.WorkoutType);
		WI.runOnUiThread(new Runnable() {
	        public void run() {
	        	if(internalId!=null)
		        {
	        		MapMyRunFunctions.updateMapMyRunWorkout(AGV.appcontext, internalId,AGV.WorkoutType,AGV.WorkoutSet);
	        		Uri uri = Uri.parse("https://www.mapmyrun.com/workout/"+internalId);
	        		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	        		c.startActivity(intent);
		        }
		        else
		        {
		        	SU.showUrlDlg(c, "MapMyRun upload","Workout "+AGV.WorkoutType+ " imported Failed ! Please check at username and password", "mapmyrun_upload");
		        }
	        	
	        	progressDialog.dismiss();
	        }
		});
		
		return;
	}
	
	/**
	 * Sends 'Other' as 'Workout'. Only a stored token of exactly 40 characters takes the upload
	 * path. Any other length dismisses Loading and opens the service's manual upload page in a
	 * browser.
	 */
	public static void upload_strava(Context c,File f,boolean outdoor)
	{
		// Keeps the type as it was before the 'Other' mapping, for use in the failure message.
		final String workoutType = AGV.WorkoutType;
		String activitytype=AGV.WorkoutType;
		if (activitytype.equals("Other")) activitytype="Workout";

		if(AGV.stravatoken.length()==40){
			StravaFunctions SF = new StravaFunctions("unset","unset");
			final String id = SF.uploadStravaWorkout(AGV.appcontext, f, activitytype);
			WI.runOnUiThread(new Runnable() {
				public void run() {
					// The text 'null' is treated as a failed upload and selects the error dialog
					// with SF's message.
					if(!id.equals("null")){
				        Uri uri = Uri.parse("https://www.strava.com/activities/"+id);
				        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				        c.startActivity(intent);
					}else{
						SU.showUrlDlg(c, "Strava upload","Activity "+workoutType+ " imported Failed ! "+SF.getMessage(), "strava_upload");
					}
					progressDialog.dismiss();
				}
			});
		}else{
			progressDialog.dismiss();
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.strava.com/upload/select"));
    		c.startActivity(intent);
		}    		  
		
	}


	/**
	 * Calls the Strava upload only when UploadFile.upld returns true. The Loading dialog is
	 * dismissed either way.
	 */
	public static void upload_strava_old(Context c,File f,boolean outdoor)
	{
		
		UploadFile UF = new UploadFile(f);
		
		String filename = f.getName();
		
		if(UF.upld(f)){
			
			String activitytype=AGV.WorkoutType;

			if (activitytype.equals("Other")) activitytype="Workout";
			
			try {
				String workoutName =AGV.WorkoutSet;
				workoutName = URLEncoder.encode(workoutName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				String workoutName = AGV.WorkoutSet.trim();
			}
			
			StravaFunctions SF = new StravaFunctions("unset","unset");
			String id = SF.uploadStravaWorkout(AGV.appcontext, f, activitytype);


		}
        
        progressDialog.dismiss();
        
	}
	
	
	/**
	 * Shared by both getTime overloads. Each call sets the zone before formatting, so the zone
	 * left by one call never carries into the next.
	 */
	private static final SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss");
	
	/**
	 * The argument is passed to Date as milliseconds. Formatted in GMT, 3723000
	 * gives "01:02:03". Hours wrap at 24.
	 */
	public static String getTime(long mils)
	{
		timeformat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return timeformat.format(new Date(mils));
		
	}
	
static int laps=0,wMin=0,wSec=5;


/**
 * apply writes in the background. getRequestingLocationUpdates reads the flag back, defaulting to
 * false.
 */
static void setRequestingLocationUpdates(Context context, boolean requesting) {
	PreferenceManager.getDefaultSharedPreferences(context)
	.edit()
	.putBoolean(KEY_LOCATION_UPDATES_REQUESTED, requesting)
	.apply();
	}


static boolean getRequestingLocationUpdates(Context context) {
	return PreferenceManager.getDefaultSharedPreferences(context)
	.getBoolean(KEY_LOCATION_UPDATES_REQUESTED, false);
}

	

/**
 * Posts, or replaces, notification MyApp.nid with the workout type as title and the given text.
 * Tapping it opens MyApp.myclass with the from_notification extra, with its parent activities on
 * the back stack.
 */
public static void sendNotification(Context context,String notificationDetails) {
    // Create an explicit content Intent that starts the main Activity.
    Intent notificationIntent = new Intent(context, MyApp.myclass);
    notificationIntent.putExtra("from_notification", true);

    // Construct a task stack.
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

    // Add the main Activity to the task stack as the parent.
    stackBuilder.addParentStack(MyApp.myclass);

    // Push the content Intent onto the stack.
    stackBuilder.addNextIntent(notificationIntent);

    // Get a PendingIntent containing the entire back stack.
    PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);


	// The large picture follows the first matching substring of MyApp.WorkoutType: 'Bik', then
	// 'Swi', then 'Other'. Any other type gets the running picture.
	int picture = R.drawable.run_pictogram_n;
	if(MyApp.WorkoutType.contains("Bik"))picture = R.drawable.bike_pictogram_n;
	else if(MyApp.WorkoutType.contains("Swi"))picture = R.drawable.swim_pictogram_n;
	else if(MyApp.WorkoutType.contains("Other"))picture = R.drawable.workout_pictogram;

	NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.triathlon)
			.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), picture))
			.setColor(Color.RED);

    // Set the notification contents
	builder.setContentTitle(MyApp.WorkoutType)
    .setContentText(notificationDetails)
    .setContentIntent(notificationPendingIntent);

	// Tapping the notification does not remove it.
	builder.setAutoCancel(false);


	// Channels exist only from Oreo on. This method and CreateNotification register the same
	// channel id with different importance levels.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//sdk->oreo
		CharSequence name = "iMax Trainer";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;

		NotificationChannel mChannel = new NotificationChannel("channel_01", name, importance);
		MyApp.notifManager.createNotificationChannel(mChannel);
		builder.setChannelId("channel_01");
	}

	// Because nid is fixed, each call replaces the previous notification instead of adding
	// another.
	MyApp.notifManager.notify(MyApp.nid, builder.build());

	}


	/**
	 * Counts the locations through a plural resource and appends the current date and time in the
	 * default format.
	 */
	public static String getLocationResultTitle(Context context, List<Location> locations) {
		String numLocationsReported = context.getResources().getQuantityString(
				R.plurals.num_locations_reported, locations.size(), locations.size());
		return numLocationsReported + ": " + DateFormat.getDateTimeInstance().format(new Date());
	}

/**
	 * Returns the text listing the given locations.
*/
	private static String getLocationResultText(Context context, List<Location> locations) {
		// An empty list yields the unknown-location string rather than empty text.
		if (locations.isEmpty()) {
			return context.getString(R.string.unknown_location);
		}
		StringBuilder sb = new StringBuilder();
		// Writes one line per location, each ending in a newline: a fix at 45.5, 9.2 gives '(45.5,
		// 9.2)\n'.
		for (Location location : locations) {
			sb.append("(");
			sb.append(location.getLatitude());
			sb.append(", ");
			sb.append(location.getLongitude());
			sb.append(")");
			sb.append("\n");
		}
		return sb.toString();
	}


	/**
	 * Stores the title, a newline, then the coordinate lines as one string.
	 * getLocationUpdatesResult returns that string, or an empty string if nothing has been stored
	 * yet.
	 */
	public static void setLocationUpdatesResult(Context context, List<Location> locations) {
	PreferenceManager.getDefaultSharedPreferences(context)
			.edit()
			.putString(KEY_LOCATION_UPDATES_RESULT, getLocationResultTitle(context, locations)
			+ "\n" + getLocationResultText(context, locations))
			.apply();
	}


	public static String getLocationUpdatesResult(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_LOCATION_UPDATES_RESULT, "");
	}


	public static String getTime(long mils,String TZ)
	{
		// TimeZone.getTimeZone falls back to GMT for an unknown zone ID.
		timeformat.setTimeZone(TimeZone.getTimeZone(TZ));
		return timeformat.format(new Date(mils));
		
	}

	public static String getDate(long t)
	{
		// Formats in the default locale and time zone: full day name, two-digit day, abbreviated
		// month and two-digit year.
		SimpleDateFormat dateformat = new SimpleDateFormat("EEEE, dd MMM/yy");
		return dateformat.format(new Date(t));
	}

	/**
	 * Prepares MyApp.note as a notification with a custom layout whose chronometer counts from
	 * MyApp.chronobase. setBase is called first. The notification is built but not posted here.
	 */
	public static void CreateNotification(String title, String message)
	{
		MyApp.setBase();
		Intent I = new Intent(MyApp.appcontext, MyApp.myclass);
		PendingIntent Pintent = PendingIntent.getActivity(MyApp.appcontext, 0, I, 0);
		int icon = R.drawable.run_pictogram_n;
		Bitmap bitmap = BitmapFactory.decodeResource(MyApp.appcontext.getResources(), icon);
		MyApp.note = new NotificationCompat.Builder(MyApp.appcontext);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//sdk->oreo
			CharSequence name = "iMax Trainer";
			// Low importance and no channel sound keep updates silent on Oreo and later.
			NotificationChannel mChannel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setSound(null, null);
			MyApp.notifManager.createNotificationChannel(mChannel);
			MyApp.note.setChannelId("channel_01");
		}

		RemoteViews rv = new RemoteViews(MyApp.appcontext.getPackageName(), R.layout.notification);
		rv.setTextViewText(R.id.notiftitle, title);
		rv.setTextViewText(R.id.notiftext, message);
		// A null format shows the plain elapsed time. The chronometer runs only while getstarted()
		// is true.
		rv.setChronometer(R.id.notechrono, MyApp.chronobase, null, MyApp.getstarted());
		rv.setImageViewResource(R.id.notifimage, icon);

		// No sound and alert-only-once mean that repeated posts of this builder do not alert
		// again.
		MyApp.note.setContentIntent(Pintent)
				.setLargeIcon(bitmap)
				.setCustomContentView(rv)
				.setSound(null)
				.setOnlyAlertOnce(true)
				.setSmallIcon(icon)
				.build();
	}
	
	
	/**
	 * Returning true consumes the key. Back dismisses the dialog and returns false, Home shows a
	 * toast and returns false, and every other key is consumed.
	 */
	private static class DialogKeyListener implements Dialog.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean handled = false;

			if (keyCode == KeyEvent.KEYCODE_BACK) {
		        dialog.dismiss();
			}
			else if(keyCode == KeyEvent.KEYCODE_HOME)
			{
				Toast.makeText(AGV.appcontext, "HOME", Toast.LENGTH_SHORT).show();
			}
			else 
				handled = true;
			return handled;
		 }
	}
	
	
	/**
	 * Fetches URLs in the background. On the UI thread it then handles the response according to
	 * the service named in the last URL, saving tokens to preferences or showing the result.
	 */
	private static class DownloadWebPageTask extends AsyncTask<String, Void, String> {
		
		String callback_url = "";
		 
		 @Override
	     protected String doInBackground(String... urls) {
	         
			 String html="";
			 
			 // The bodies of all URLs are joined into one string with line breaks dropped.
			 // callback_url ends up as the last URL, which alone decides the handling.
			 for (String url : urls) {
				 
				 callback_url = url;
				 
				 HttpClient client = new DefaultHttpClient();
			     HttpGet httpGet = new HttpGet(url);
			     
			     httpGet.addHeader("User-Agent", "User-Agent: Mozilla/5.0 (Windows NT 6.1; rv:42.0) Gecko/20100101 Firefox/42.0");
			     httpGet.addHeader("Accept-Encoding", "");
			     httpGet.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			     httpGet.addHeader("Accept-Language", "en-US,en;q=0.5");
			     
			       // A failed request is printed and skipped, leaving html unchanged. If no
			       // request succeeds, the result is an empty string.
			       try {
			         HttpResponse response = client.execute(httpGet);
			         InputStream content = response.getEntity().getContent();
			         
			         BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			         String s = "";
			         while ((s = buffer.readLine()) != null) {
				         html += s;
			         }
			         
			       } catch (Exception e) {
			         e.printStackTrace();
			       }
			 }
       
			 
	         return html;
	     }
		 
	     @Override
	     protected void onPostExecute(String result) {
	    	 
	    	 // Html.fromHtml strips markup and entities, leaving the token or JSON as plain text.
	    	 // An empty result only shows the Bad Token toast.
	    	 String token = Html.fromHtml(result).toString();
	    	 String mapmyrunuser = null;

	    	 if(token.isEmpty()){
	    		 Toast.makeText(AGV.appcontext, "Bad Token. Try Connect again", Toast.LENGTH_LONG).show(); 
	    	 }else{

				 // Each branch tests its substring on its own, so a URL naming more than one
				 // service runs every matching branch.
				 if(callback_url.contains("mapmyrun")){

					 // Reads access_token and user_id, then saves both with the ok flag and
					 // commits. If either key is missing, mapmyrunuser stays null and the failure
					 // toast follows.
					 try {
						 JSONObject json = new JSONObject(token);
						 MyApp.mapmyruntoken = json.getString("access_token");
						 mapmyrunuser = json.getString("user_id");
						 MyApp.mapmyrunuser = json.getString("user_id");
						 Toast.makeText(AGV.appcontext, AGV.mapmyruntoken, Toast.LENGTH_SHORT).show();
						 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AGV.appcontext);
						 SharedPreferences.Editor _prefsEditor = sharedPrefs.edit();
						 _prefsEditor.putString("prefMapMyRunToken", AGV.mapmyruntoken);
						 _prefsEditor.putString("prefMapMyRunUser", AGV.mapmyrunuser);

						 _prefsEditor.putBoolean("prefMapmyrunOk", true);
						 _prefsEditor.commit();

					 } catch (JSONException e) {

					 }

					 if(mapmyrunuser == null){
						 Toast.makeText(AGV.appcontext, "Unable to connect with MapMyRun...Try again", Toast.LENGTH_LONG).show(); 
					 }else {
						 Toast.makeText(AGV.appcontext, "User:" + AGV.mapmyrunuser, Toast.LENGTH_LONG).show();
					 }

				 }

	    		 if(callback_url.contains("strava"))
	    		 {
	    			 String strava_error=null;
	    			 // The status value is replaced by error at once, so only its presence
	    			 // matters. A missing status, error or activity_id throws into the catch,
	    			 // where strava_error holds null, the status or the error text, depending on
	    			 // which key was missing.
	    			 try {
			    		 JSONObject json = new JSONObject(token);
			    		 strava_error = json.getString("status");
			    		 strava_error = json.getString("error");

			    		 String strava_id = json.getString("activity_id");
			    		 // A JSON null error reads back as the string 'null' and counts as
			    		 // success, showing the activity link. Otherwise the stored token is reset
			    		 // and the ok flag cleared, and the change is committed below.
			    		 if(strava_error.equals("null")){
			    			 SU.showUrlDlg(c,"Strava Sync","http://www.strava.com/activities/"+strava_id,"ShowTxt", true);
			    		 }else{
			    			 SU.showUrlDlg(c,"Strava Sync","<h1>Ops !<h1><h3>Something went wrong !</h3><p>"+strava_error+"</p><p>Please close this window</p>","ShowTxt", true);
			    			 AGV._prefsEditor.putString("prefStravaToken", "unset");
			    			 AGV._prefsEditor.putBoolean("prefStravaOk", false);
			    			 
			    		 }
	    			 } catch (JSONException e) {
	    				 
	    				 SU.showUrlDlg(c,"Strava Sync","<h1>Ops !<h1><h3>Something went wrong !</h3><p>"+strava_error+"</p><p>Please close this window</p>","ShowTxt", true);
	    				 AGV.stravatoken = "unset";
						
					 }
	    			 // Both outcomes close the shared progressDialog and commit AGV._prefsEditor.
	    			 progressDialog.dismiss();
	                 AGV._prefsEditor.commit();
	    			 
	    		 }
	    		 
	    		 if(callback_url.contains("runkeeper"))
	    		 {
	    			 
	    			 Log.d("token size", String.valueOf(token.length()));
	    			 
	    			 // The token is the whole stripped response body.
	    			 AGV.runkeepertoken = Html.fromHtml(result).toString();
		    		 Toast.makeText(AGV.appcontext,String.valueOf(token.length())+":"+AGV.runkeepertoken , Toast.LENGTH_SHORT).show();
		    		 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AGV.appcontext);
		             SharedPreferences.Editor _prefsEditor = sharedPrefs.edit();
		
		             
		             // Only a body of exactly 32 characters is kept as the token with the ok flag
		             // set. Any other length stores 'unset' and clears the flag.
		             if(token.length()==32){
		             _prefsEditor.putString("prefRunkeeperToken", AGV.runkeepertoken);
		             _prefsEditor.putBoolean("prefRunkeeperOk", true);
		             }else{
		            	 _prefsEditor.putString("prefRunkeeperToken", "unset");
		            	 _prefsEditor.putBoolean("prefRunkeeperOk", false); 
		             }
		             _prefsEditor.commit();
	    		 }
	    	

	    	}

	     }
	 }
}
