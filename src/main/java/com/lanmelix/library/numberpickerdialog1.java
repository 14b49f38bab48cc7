/*
 * Activity with one picker from 1 to 120, preset from Global.map_min for the "type" extra. Confirm
 * stores the value as a string under the "n1" preference key, records it in Global's minute map,
 * marks it set and closes; cancel only closes.
 */
package com.lanmelix.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class numberpickerdialog1 extends Activity {

	Intent intent;
    String _title,n1,_type;
    
    SharedPreferences _sharedPrefs;
    SharedPreferences.Editor _prefsEditor;
    Button btnOk, btnCancel;
    TextView titleView;
    NumberPicker np1;
    
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
        _title = intent.getStringExtra("title");
        _type = intent.getStringExtra("type");
        n1 = intent.getStringExtra("n1"); 
       	        
        _sharedPrefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        _prefsEditor = _sharedPrefs.edit();
		 
		  setContentView(R.layout.numberpickerdialog1);
		  
		  np1 = findViewById(R.id.numberPicker1);
		  np1.setMaxValue(120);
		  np1.setMinValue(1);
		  // map_min holds Integer, so a missing entry for _type unboxes null and throws
		  // NullPointerException; the key must be present before launch.
		  np1.setValue(Global.map_min.get(_type));		  
		  np1.setFocusable(true);
		  np1.setFocusableInTouchMode(true);
		  
		  titleView=findViewById(R.id.title);
		  if(_title!=null)
			  titleView.setText(_title);		  
		  
		  findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String _num = String.valueOf(np1.getValue());
				_prefsEditor.putString(n1, _num);		        	        		        
		        // Only n1 is written; unlike numberpickerdialog there is no combined "pref" entry
		        // and no seconds value.
		        _prefsEditor.commit();
		        
		        Global.map_min.put(_type, np1.getValue());
		        // map_sec is not changed here, so an earlier seconds entry for _type stays as it
		        // was.
		        Global.map_set.put(_type, true);
		        
		        Toast.makeText(numberpickerdialog1.this, _type+" "+_num, Toast.LENGTH_SHORT).show();
		        finish();
			}
		});
		  
		  // Cancel discards the choice, leaving preferences and Global as they were.
		  findViewById(R.id.btn2).setOnClickListener(new View.OnClickListener() {
				
			  @Override
			  public void onClick(View v) {
				  Toast.makeText(numberpickerdialog1.this, "Nothing was set", Toast.LENGTH_SHORT).show();
			      finish();
				}
				
		  });
		 
		 
	}
}
