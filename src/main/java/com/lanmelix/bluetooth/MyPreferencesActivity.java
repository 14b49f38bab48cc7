/*
 * Settings screen that hosts one preference fragment and keeps the shared MyApplication singleton
 * in step with every setting the user changes. Each listener copies the new value straight into an
 * AGV field. The sensor switches open ScanActivity for a result, and onActivityResult then stores
 * the chosen device name and address in AGV and in the shared preferences editor, and retitles the
 * switch. The static fields ctx, autoconnect_hr and autoconnect_csc connect the activity to its
 * static fragment. onCreate sets ctx before the fragment is attached, which the listeners depend
 * on. The public View-taking methods start the account links.
 */
package com.lanmelix.bluetooth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.utils.GetUserPass;
import com.lanmelix.utils.ShowUrl;
import com.lanmelix.utils.SyncGpx;
import com.lanmelix.utils.Utils;

@SuppressLint("InflateParams")
public class MyPreferencesActivity extends PreferenceActivity {

    /**
     * Fetched once, when the class loads; every listener below reads and writes this one shared
     * object rather than its own copy.
     */
    static final MyApplication AGV = MyApplication.getInstance();
    /**
     * Static so the static fragment and its onActivityResult can retitle these switches after a
     * scan; they stay null until the fragment's onCreate assigns them.
     */
    static SwitchPreference autoconnect_hr, autoconnect_csc, distance_csc;
    /**
     * Set in onCreate and used by the fragment's listeners as the Context for scan intents and
     * dialogs.
     */
    static Context ctx;
    Preference virtual_route;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
		// Assigned before the fragment transaction, so ctx is already set when any listener inside
		// the fragment fires.
		ctx = this;
		// Display the fragment as the main content.
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new MyPreferenceFragment())
				.commit();
    }
  
  	private static ListPreference prefUsernameData(ListPreference lp)
	{		
		CharSequence[]  usernameEntries =
				AGV.AllUsernames.toArray(new CharSequence[AGV.AllUsernames.size()]);	

		CharSequence[]  entryValues=
				AGV.AllUsernames.toArray(new CharSequence[AGV.AllUsernames.size()]);
			
		lp.setEntries                       	(usernameEntries  );
		lp.setEntryValues                   	(entryValues);
		return lp;
	}

	/**
	 * Only AGV.WheelSize reaches the list: one array serves as both entries and values, so each
	 * option stores its own label text.
	 */
	private static ListPreference prefWheelSizeData(ListPreference lp)
	{		
		CharSequence[]  usernameEntries =
				AGV.AllUsernames.toArray(new CharSequence[AGV.AllUsernames.size()]);	

		CharSequence[]  entries = AGV.WheelSize;
				
		CharSequence[]  usernameEntryValues =
					AGV.AllUsernames.toArray(new CharSequence[AGV.AllUsernames.size()]);	

		CharSequence[]  entryValues = AGV.WheelSize;
			
		lp.setEntries                       	(entries        );
		lp.setEntryValues                   	(entryValues);
		return lp;
	}
  
  	/**
  	 * The (View) signature fits an android:onClick handler in a layout; each connect method passes
  	 * this activity and a fixed lowercase service key to GetUserPass.get.
  	 */
  	public void connect_garmin(View v) {
  		  GetUserPass.get(this, "garmin");  		  
  	}

  	public void connect_runtastic(View v) {
		  GetUserPass.get(this, "runtastic");
   	}

  	public void connect_endomondo(View v) {
  		  GetUserPass.get(this, "endomondo");
   	}

  	public void connect_mapmyrun(View v) {		
  		  GetUserPass.get(this, "mapmyrun");
	}

  	/**
  	 * Opens a ShowUrl dialog with a title, an OAuth authorize URL that carries a placeholder
  	 * client id, a redirect address, a scope and approval_prompt, and a tag string equal to this
  	 * method's name.
  	 */
  	public void connect_strava(View v) {		
  		  ShowUrl SU = new ShowUrl();
		  SU.showUrlDlg(this,
				  "Connect with Strava",
				  "https://www.strava.com/oauth/authorize?client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=" +
						  "http://www.redirect.example/apps/token_strava.php&scope=write&approval_prompt=auto",
				  "connect_strava");
  	  		
	}
 

	/**
	 * Static nested, so the framework can recreate it through its no-argument constructor; it
	 * reaches the activity only through the static fields.
	 */
	@SuppressLint("NewApi")
	public static class MyPreferenceFragment extends PreferenceFragment
    {
    
	    @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        // Every findPreference below needs its key to exist in this XML; a missing key returns
	        // null, and the next setter call then throws.
	        addPreferencesFromResource(R.xml.mypreferences);
	        
			   EditTextPreference biker_w = (EditTextPreference)findPreference("biker_w");
			   biker_w.setOnPreferenceChangeListener(new EditTextPreference.OnPreferenceChangeListener() {
				   @Override
				   public boolean onPreferenceChange(Preference preference, Object newvalue) {
					   // Integer.valueOf accepts only whole-number text, so input such as "72.5"
					   // or an empty string is refused and left unsaved, as MyApplication.initialize
					   // reads the stored text the same way. Returning true lets the framework save
					   // the value.
					   try {
						   AGV.biker_w = Integer.valueOf(newvalue.toString());
					   } catch (NumberFormatException e) {
						   return false;
					   }
					   return true;
				   }
			   });		

			   EditTextPreference bike_w = (EditTextPreference)findPreference("bike_w");
			   bike_w.setOnPreferenceChangeListener(new EditTextPreference.OnPreferenceChangeListener() {
				   @Override
				   public boolean onPreferenceChange(Preference preference, Object newvalue) {
					   try {
						   AGV.bike_w = Integer.valueOf(newvalue.toString());
					   } catch (NumberFormatException e) {
						   return false;
					   }
					   return true;
				   }
			   });		

			   SwitchPreference autocalculate_grade = (SwitchPreference)findPreference("autocalculate_grade");
			   autocalculate_grade.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
				   @Override
				   public boolean onPreferenceChange(Preference preference, Object newvalue) {
					   // SwitchPreference passes its new state as a Boolean, which is why the cast
					   // holds.
					   AGV.autocalculate_grade = (Boolean) newvalue;
					   return true;
				   }
			   });		

				autoconnect_hr = (SwitchPreference)findPreference("autoconnect_hr");
		        // The title shows the remembered device in brackets; Java string concatenation
		        // renders a null name as "[null]".
		        autoconnect_hr.setTitle("[" + AGV.mDeviceHRName + "]");
		        autoconnect_hr.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {

					@SuppressLint("InflateParams")
					@Override
			    	
			   	    public boolean onPreferenceChange(Preference preference, Object newvalue) {
			   		    final boolean switched = (Boolean) newvalue;
			   		    
			   		    // A scan is launched only when the switch turns on; turning it off only
			   		    // clears the AGV flag.
			   		    if (switched)
			   			{
			   		    	Intent i = new Intent(ctx, ScanActivity.class);
			   		    	i.putExtra("requestCode", 98);
			   			    // 98 is sent both as an extra and as the request code;
			   			    // onActivityResult below acts only when the returned result code
			   			    // equals 98.
			   			    startActivityForResult(i,98);	
			   		    }
			   		    AGV.autoconnect_hr = (Boolean) newvalue;
			   		    return true;
					}			   		  
			    });
				// Returning false leaves the click to default handling, so the switch still
				// toggles and the change listener above still runs.
				autoconnect_hr.setOnPreferenceClickListener(new SwitchPreference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {	
						Intent i = new Intent(ctx, ScanActivity.class);
						return false;
					}
				});	
			    autoconnect_csc = (SwitchPreference)findPreference("autoconnect_csc");
			    autoconnect_csc.setTitle("[" + AGV.mDeviceCSCName + "]");
			    autoconnect_csc.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {

					@SuppressLint("InflateParams")
					@Override

					public boolean onPreferenceChange(Preference preference, Object newvalue) {
						final boolean switched = (Boolean) newvalue;

						// Mirrors the heart-rate switch, using 99, which onActivityResult matches
						// against the result code to fill the CSC device fields.
						if (switched)
						{
							Intent i = new Intent(ctx, ScanActivity.class);
							i.putExtra("requestCode", 99);
							startActivityForResult(i,99);
						}
						AGV.autoconnect_csc = (Boolean) newvalue;
						return true;
					}
				});
				autoconnect_csc.setOnPreferenceClickListener(new SwitchPreference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference arg0) {
						Intent i = new Intent(ctx, ScanActivity.class);
						return false;
					}
				});
			   distance_csc = (SwitchPreference)findPreference("distance_csc");
			   distance_csc.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
				   @Override
				   public boolean onPreferenceChange(Preference preference, Object newvalue) {
					   AGV.distance_csc = (Boolean) newvalue;
					   return true;
				   }
			   });

			   SwitchPreference use_virtual_route = (SwitchPreference)findPreference("use_virtual_route");
			   use_virtual_route.setOnPreferenceChangeListener(new SwitchPreference.OnPreferenceChangeListener() {
			        @Override
			        public boolean onPreferenceChange(Preference preference, Object newValue) {
				   		   AGV.use_virtual_route = (Boolean) newValue;			   		  
				   		    return true;
			        }		   	    		  
			   });
		      
		        Preference antplus = findPreference("antplus");
		        antplus.setSummary("[" + AGV.mANTHRName + "]");
		        antplus.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        	  public boolean onPreferenceClick(Preference arg0) {		
		        		  return false;
		        	  }
		        });
		        
		        Preference virtual_route = findPreference("virtual_route");
		        // The summary is shown at creation and refreshed in onActivityResult when the
		        // result code is 100.
		        virtual_route.setSummary("[" + AGV.virtual_route + "]" );
		        virtual_route.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		        	  public boolean onPreferenceClick(Preference arg0) {
			        		// Request code 100 marks this launch; the intent is built on the
			        		// application context, not the activity.
			        		startActivityForResult(new Intent(MyApplication.appcontext, SyncGpx.class),
									100);
		        		  return false;
		        	  }
		        });
				                 
				Preference gps_settings = findPreference("gps_settings");
				gps_settings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					  public boolean onPreferenceClick(Preference arg0) {
						  Utils.DialogGPS(ctx);
	        		  return false;
	        	  }
	        });

				Preference connect_accounts = findPreference("connect_accounts");
				connect_accounts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					  public boolean onPreferenceClick(Preference arg0) {
						  Utils.DialogConnect(ctx);
					  return false;
				  }
				});

		        ListPreference WheelSize = (ListPreference) findPreference("prefWheelSize");
				// The summary starts from AGV.wheel_size. The list's entries are not filled
				// anywhere in this code, so they come from the XML.
				WheelSize.setSummary("[" + String.valueOf(AGV.wheel_size) + "]" );
				WheelSize.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() 
				{							
					public boolean onPreferenceChange(Preference preference,Object newValue) 
					{				

						// For example, choosing "2096" sets AGV.wheel_size to 2096, the stored
						// value to "2096" and the summary to "[2096]"; non-numeric text would
						// throw here.
						AGV.wheel_size = Integer.valueOf(newValue.toString());
						WheelSize.setValue(newValue.toString());
						preference.setSummary("[" + newValue.toString() + "]" );
						preference.setDefaultValue(newValue.toString());
						return true;
					}
				});

				// The list is filled from AGV.AllUsernames when the screen is built, and the click
				// listener below refills it from the same list on every click.
				final ListPreference prefUsername = MyPreferencesActivity.prefUsernameData((ListPreference) findPreference("prefUsername"));
				prefUsername.setSummary(AGV.username);
				prefUsername.setOnPreferenceClickListener(new ListPreference.OnPreferenceClickListener() 
				{											  
					public boolean onPreferenceClick(Preference preference) 
					{
						MyPreferencesActivity.prefUsernameData(prefUsername);
						return false;
					}
				});			
				
				prefUsername.setOnPreferenceChangeListener(new ListPreference.OnPreferenceChangeListener() 
				{							
					public boolean onPreferenceChange(Preference preference,Object newValue) 
					{
						preference.setSummary("[" + newValue.toString() + "]" );
						// Returning true lets the framework save the chosen name as well as
						// updating AGV.
						AGV.username = newValue.toString();
						return true;
					}
				});		        
          }

	    /**
	     * Three separate checks. A result code of 100 re-reads AGV.virtual_route into the summary,
	     * rather than reading the returned Intent. A request code of 3 sets WorkoutSet; for
	     * example "Ride" becomes "Indoor Ride". Result codes 98 and 99 store a scanned device, and
	     * any other result code, including 100, also reaches super.
	     */
	    public void  onActivityResult(int requestCode, int resultCode, Intent data) {	
			if (resultCode == 100) {
				Preference virtual_route = findPreference("virtual_route");
				virtual_route.setSummary("[" + AGV.virtual_route + "]");
			}

			if (requestCode == 3) {
				AGV.WorkoutSet = "Indoor " + AGV.WorkoutType;
				if (!AGV.WorkoutType.equals("Ride") && !AGV.WorkoutType.equals("Run") && AGV.WorkoutType.equals("Swim")) {

				}
			}
				if (resultCode == 98) {
				// Name and address come from the DEVICE_NAME and DEVICE_ADDRESS extras of the
				// returned Intent, which therefore must not be null.
				Bundle extras = data.getExtras();
				AGV.mDeviceHRName = extras.getString("DEVICE_NAME");
				AGV.mDeviceHRAddress = extras.getString("DEVICE_ADDRESS");
				// A newly chosen device is marked not connected.
				AGV.mDeviceHRConnected = false;
				autoconnect_hr.setTitle("[" + AGV.mDeviceHRName + "]");
				AGV._prefsEditor.putString("mDeviceHRAddress", AGV.mDeviceHRAddress);
				AGV._prefsEditor.putString("mDeviceHRName", AGV.mDeviceHRName);
				// commit writes to disk synchronously, and it also writes any other edits still
				// pending on the shared editor.
				AGV._prefsEditor.commit();
			} else if (resultCode == 99) {
					Bundle extras = data.getExtras();
					AGV.mDeviceCSCName = extras.getString("DEVICE_NAME");
					AGV.mDeviceCSCAddress = extras.getString("DEVICE_ADDRESS");
					AGV.mDeviceCSCConnected = false;
					autoconnect_csc.setTitle("[" + AGV.mDeviceCSCName + "]");
					AGV._prefsEditor.putString("mDeviceCSCAddress", AGV.mDeviceCSCAddress);
					AGV._prefsEditor.putString("mDeviceCSCName", AGV.mDeviceCSCName);
					AGV._prefsEditor.commit();
			 }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
		}    	
    }

}
