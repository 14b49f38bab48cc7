/*
 * Lets the user browse folders under the export directory, listing only gpx files, and choose one
 * as the route to follow. fill builds the rows and replaces the list adapter for each folder
 * entered, and both a short tap and a long press on a file lead to onFileLongClick. That method
 * parses the file with MyGPXParser. On success it saves the file path as the virtual route in
 * shared preferences, returns result code 100 and closes the screen.
 */
package com.lanmelix.utils;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SyncGpx extends ListActivity {
	
	private File currentDir, fromDir, workoutDir;
	private FileArrayAdapter adapter;
	Boolean r;
	Context ctx;
	MyApplication AGV;
    String SDCARD;
    public NumberFormat myFormat = NumberFormat.getInstance();
	String [] types = new String[] { ".tcx", ".gpx" };
	
    /**
     * Unlike the sync screen, nothing in MyApplication is cleared on entry; browsing starts in
     * ExpDir.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
        MyApplication.getInstance();
        AGV = MyApplication.getInstance();
		SDCARD = Environment.getExternalStorageDirectory().getPath();

		fromDir= MyApplication.ExpDir;
		currentDir = fromDir;
		fill(fromDir);
	}
    
	@Override
	public void onBackPressed() {
		
		finish();
	}

	/**
	 * A null result from listFiles makes the loop throw into the empty catch, leaving only the
	 * ".." row.
	 */
	private void fill(File f) {
		File[] dirs = f.listFiles();
		
		this.setTitle("Select tcx/gpx file do import");
		List<Item> dir = new ArrayList<Item>();
		List<Item> fls = new ArrayList<Item>();
		
		try {
			for (File file : dirs) {
				Date lastModDate = new Date(file.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss ");
				String date_modify = df.format(lastModDate);

				if (file.isDirectory()) {
					File[] file_list = file.listFiles();
					int num;
					String num_item;
					if(file_list != null) num = file_list.length; else num = 0;
					
					num_item= String.valueOf(num);
					if (num == 0)
						num_item = num_item + " item";
					else
						num_item = num_item + " items";

					dir.add(new Item(file.getName(), num_item, date_modify, file
							.getAbsolutePath(), "directory_icon"));
				} else {
                    String[] file_ = null;
                    String path = file.getName();
                    file_ = path.split("\\.");
                    // The extension after the last dot decides the listing, and only "gpx" files
                    // are shown; folders are always shown.
                    String type = file_[file_.length - 1];
                    if (type.equals("gpx")) {

                        String file_icon = "gpx32";
                        if (type.equals("tcx")) file_icon = "tcx40";
						// A workout description stored under the text before the first dot
						// replaces the file name as the row label.
						String desc = AGV.mydb.getDesc(file_[0]);
						if (!(desc.length() == 0))  {
                            fls.add(new Item(desc, file.length() + " Byte", date_modify, file
                                    .getAbsolutePath(), file_icon));
                        }
                        else {
							desc = file_[0];
							fls.add(new Item(desc, file.length() + " Byte", date_modify, file
									.getAbsolutePath(), file_icon));
						}
					}
				}
			}
		} catch (Exception e) {

		}
		// Folders come first, then files, each group sorted; the ".." row goes on top except at
		// the root.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		if (!currentDir.toString().equalsIgnoreCase("/")) {
			dir.add(0, new Item("..", "Parent Directory", "", f.getParent(),
					"directory_up"));
		}

		adapter = new FileArrayAdapter(this, R.layout.file_view, dir);
		this.setListAdapter(adapter);

		ListView lv = getListView();
		// A long press on a file goes straight to onFileLongClick, without setting appcontext as a
		// short tap does.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Item o = adapter.getItem(position);
				if (o.getImage().equalsIgnoreCase("directory_icon")
						|| o.getImage().equalsIgnoreCase("directory_up")) {
					currentDir = new File(o.getPath());
					fill(currentDir);
				} else {
					File file_to_open = new File(o.getPath());

					onFileLongClick(file_to_open);
				}
				return true;
			}
		});
	}
	
	@Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);

		Item o = adapter.getItem(position);
		if(o.getImage().equalsIgnoreCase("directory_icon")||o.getImage().equalsIgnoreCase("directory_up")){

			currentDir = new File(o.getPath());
			setTitle(currentDir.getName());
			fill(currentDir);
		}
		else {

			File file_to_open = new File(o.getPath());
			// The application context is pointed at this screen before the file is handled.
			MyApplication.appcontext=this;
			Utils utils = new Utils(this);
			onFileLongClick(file_to_open);
		}
	}

	private void onFileLongClick(File file_to_open) {

		String workout_id = file_to_open.getName().split("\\.")[0];
		final Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
		ArrayList<Uri> uris = new ArrayList<Uri>();

		String[] types = new String[] { ".tcx", ".csv", ".gpx" };
		String extra_text = "Select http://apps.example/view_gpx.html to view route details\n\n";
		extra_text = extra_text + "You can also upload gpx and csv files at:\n";
		String text = extra_text +
				"http://maplorer.com/view_gpx.html\n" +
				"http://www.gpsvisualizer.com\n" +
				"http://veloroutes.com/upload\n" +
				"http://geo.example/upload.cgi\n" +
				"http://www.google.com/mymaps";

		// Same-named files in ExpDir are checked for each of the three extensions; for id "ride"
		// that is ride.tcx, ride.csv and ride.gpx, and only files that exist are added.
		for (String ftype : types) {
			File file = new File(MyApplication.ExpDir, workout_id + ftype);

			if (file.exists()) {
				Uri u = Uri.fromFile(file);
				uris.add(u);
			}
		}
		AGV.myGPXRoute = new MyGPXParser(file_to_open);
		// On a successful parse, the toast shows the distance of the last parsed point, the path
		// is committed to preferences, and result 100 tells the caller a route was chosen before
		// the screen closes.
		if ( AGV.myGPXRoute.GpxParser() ) {

			AGV.virtual_route = file_to_open.getAbsolutePath();
			Toast.makeText(this, "Selected GPS sucessfull loaded ! \ndistance is : " + AGV.formatter.format(AGV.myGPXRoute.mylocations.get(AGV.myGPXRoute.mylocations.size()-1).distance), Toast.LENGTH_LONG).show();
			AGV._prefsEditor.putString("virtual_route", AGV.virtual_route);
			AGV._prefsEditor.commit();
			setResult(100);
			finish();
		}
		// Runs whether or not the parse succeeded, so the virtual parser always refers to the
		// parser just built.
		AGV.myGPXVirtual = AGV.myGPXRoute;
	}

	/**
	 * Returns the first line of the file, or null if it is empty or reading fails.
	 */
	public String GetWorkoutDetails(String txtfile) {
		//read first line of the file
		String UT=null;
		try {
			FileInputStream fis = new FileInputStream(new File(txtfile));
			InputStreamReader inputreader = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(inputreader);
			UT = buffreader.readLine();

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return UT;
	}

	/**
	 * Request code 3 reloads the exercise preference, default "Run"; for any result the list is
	 * then rebuilt from ExpDir.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
        	case 3:
                AGV.PrefExercice = AGV.sharedPrefs.getString("prefExercise", "Run");
				AGV.WorkoutSet = "Indoor " + AGV.PrefExercice;
        		break;
    		 
    	}
		fill(AGV.ExpDir);

	}

	}
