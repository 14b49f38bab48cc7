/*
 * Activity that lets the user pick minutes and seconds, each 0 to 59. On confirm it writes them to
 * the default shared preferences and to Global's maps, then closes. Intent extras supply the
 * title, the two preference keys and the map key.
 */
package com.lanmelix.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class numberpickerdialog extends Activity {

	String n1, n2, _preference, title;
	TextView titleView;
	Preference prefLapTime;
	SharedPreferences _sharedPrefs;
	SharedPreferences.Editor _prefsEditor;
	Button btnOk, btnCancel;
	Intent intent;
	NumberPicker np1, np2;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		title = intent.getStringExtra("title");
		n1 = intent.getStringExtra("n1");
		n2 = intent.getStringExtra("n2");
		// n1 and n2 are the preference keys for the minute and second strings; _preference is both
		// the Global map key and, prefixed with "pref", the key for the combined value.
		_preference = intent.getStringExtra("preference");
		_sharedPrefs = PreferenceManager.
				getDefaultSharedPreferences(this);
		_prefsEditor = _sharedPrefs.edit();
		 
		  setContentView(R.layout.numberpickerdialog);
		  
		  np1 = findViewById(R.id.numberPicker1);
		  np1.setMaxValue(59);
		  np1.setMinValue(0);
		  np1.setFocusable(true);
		  np1.setFocusableInTouchMode(true);
		  
		  np2 = findViewById(R.id.numberPicker2);
		  np2.setMaxValue(59);
		  np2.setMinValue(0);
		  np2.setFocusable(true);
		  np2.setFocusableInTouchMode(true);
		  
		  titleView=findViewById(R.id.title);
		  // Without a "title" extra the layout's own title text stays.
		  if(title!=null)
			  titleView.setText(title);
		  
		  findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String min = String.valueOf(np1.getValue());
				String sec = String.valueOf(np2.getValue());
				_prefsEditor.putString(n1, min);
		        _prefsEditor.putString(n2, sec);
		        // Values are not zero-padded: 5 minutes and 7 seconds gives "5:7".
		        _prefsEditor.putString("pref"+_preference, min+":"+sec);
		        
		        Global.map_min.put(_preference, np1.getValue());
		        Global.map_sec.put(_preference, np2.getValue());
		        Global.map_set.put(_preference, true);
		        // commit writes synchronously, so the values are stored before finish closes the
		        // activity.
		        _prefsEditor.commit();
		        	Toast.makeText(numberpickerdialog.this, _preference+" "+min+":"+sec, Toast.LENGTH_SHORT).show();
		         finish();
			}
		});
		  
		  // Cancel leaves preferences and Global untouched.
		  findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Toast.makeText(numberpickerdialog.this, "Nothing was set", Toast.LENGTH_SHORT).show();
			        finish();
				}
				
		  });
		 
	}
}
