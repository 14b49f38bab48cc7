/*
 * Lets the user browse folders under the app's export directory and pick a tcx, gpx or fit file,
 * either to open a workout already in the database or to load it for import. GetFilesFromDir
 * builds the list rows and replaces the adapter each time a folder is entered, and taps and long
 * presses on file rows lead to LongClick. LongClick opens a known workout in ActivityOptions, or
 * parses the file into the import lists held as static fields of MyApplication and offers a merge,
 * save or upload dialog. ImportActivity sorts those import lists, moves them into the live workout
 * lists and stops the workout. onDestroy empties the import lists.
 */
package com.lanmelix.utils;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmelix.bluetooth.ActivityOptions;
import com.lanmelix.bluetooth.MyApplication;
import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.gpxparser.ReadTCX;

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
import java.util.Comparator;
import java.util.List;

public class SyncActivity extends ListActivity {

	private File currentDir, fromDir, workoutDir;
	private FileArrayAdapter adapter;
	Boolean r;
	Context ctx;
	MyApplication AGV;
    String SDCARD;
    public NumberFormat myFormat = NumberFormat.getInstance();
    View myview;



	String [] types = new String[] { ".tcx", ".gpx" };
	/**
	 * Application singleton, fetched when the activity object is built; LongClick uses it to set
	 * the started flag and to fill the import lists and totals.
	 */
	MyApplication MyApp = MyApplication.getInstance();


    /**
     * Only the import lists (IHR, IGPS, ILap) are emptied here; the live lists that ImportActivity
     * appended to are kept.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.MyLocationIHR.clear();
        MyApplication.MyLocationIGPS.clear();
        MyApplication.MyLocationILap.clear();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // With no workout running, the live lists and distance totals are reset so an import
        // starts from zero; a running workout keeps its data.
        if ( !MyApplication.getstarted() ){
            MyApplication.MyLocationAll.clear();
            MyApplication.MyLocationCSC.clear();
            MyApplication.MyLocationGPS.clear();
            MyApplication.MyLocationHR.clear();
            MyApplication.MyLocationLap.clear();
            MyApplication.LastDist = 0;
            MyApplication.Tdis = 0;
        }

		ctx = this;
        MyApplication.getInstance();
        AGV = MyApplication.getInstance();

		SDCARD = Environment.getExternalStorageDirectory().getPath();

		// Browsing always starts in MyApplication.ExpDir, and currentDir tracks the folder shown
		// so the ".." row can be added.
		fromDir= MyApplication.ExpDir;
		currentDir = fromDir;
		GetFilesFromDir(fromDir);
	}

	@Override
	public void onBackPressed() {
		
		finish();
	}

	/**
	 * If listFiles returns null (f is not a readable folder), the loop throws, the empty catch
	 * swallows it, and the list shows only the ".." row.
	 */
	private void GetFilesFromDir(File f) {
		File[] files = f.listFiles();

		this.setTitle("Select tcx/gpx file do sync");
		List<Item> dir = new ArrayList<Item>();
		List<Item> fls = new ArrayList<Item>();

		try {
			for (File file : files) {
				Date lastModDate = new Date(file.lastModified());
				DateFormat formater = DateFormat.getDateTimeInstance();
				// The pattern puts the date and the time on two lines, so the modified-time column
				// spans two text rows.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss ");
				String date_modify = df.format(lastModDate);

				if (file.isDirectory()) {
					File[] file_list = file.listFiles();
					int num;
					String num_item;
					// An unreadable subfolder, where listFiles gives null, is shown as holding 0
					// items; for example a folder with 3 entries shows "3 items".
					if (file_list != null) num = file_list.length; else num = 0;

					num_item = String.valueOf(num);
					if (num == 0)
						num_item = num_item + " item";
					else
						num_item = num_item + " items";

					dir.add(new Item(file.getName(), num_item, date_modify, file
							.getAbsolutePath(), "directory_icon"));
				} else {
                    // The extension is the text after the last dot, while the database key is the
                    // text before the first dot; for "ride.2.tcx" the type is "tcx" and the key is
                    // "ride".
                    String[] name_parts = file.getName().split("\\.");
                    String type = name_parts[name_parts.length - 1];
                    if (type.equals("gpx") | type.equals("tcx")|type.equals("fit")) {

                        String file_icon = "tcx40";
                        // Both gpx and fit files get the "fit" icon; only tcx keeps "tcx40".
                        if (type.equals("tcx")) file_icon = "tcx40"; else file_icon = "fit";
						// The description and activity type come from the database under the key
						// before the first dot; an empty description means the file has no workout
						// entry.
						String desc = MyApplication.mydb.getDesc(name_parts[0]);
						String act_type =MyApplication.mydb.getType(name_parts[0]);
						if (!(desc.length() == 0))  {
                            // described workouts are only listed for tcx files
                            if (type.equals("tcx")) {
								// The activity type picks the icon; any type other than these four
								// keeps "tcx40".
								if (act_type.equals("Other"))
									file_icon = "workout_pictogram_white";
								else if (act_type.equals("Run"))
									file_icon = "run_pictogram_white";
								else if (act_type.equals("Ride"))
									file_icon = "bike_pictogram_white";
								else if (act_type.equals("Swim"))
									file_icon = "swim_pictogram_white";
                                fls.add(new Item(desc, file.length() + " Byte", date_modify, file
                                        .getAbsolutePath(), file_icon));
                            }
                        }
                        else {
							// Files with no description are listed under their base name, with the
							// icon chosen from their extension.
							desc = name_parts[0];
							fls.add(new Item(desc, file.length() + " Byte", date_modify, file
									.getAbsolutePath(), file_icon));
						}
					}
				}
			}
		} catch (Exception e) {

		}
		// Folders and files are sorted separately and files appended after folders, so all folders
		// come first.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		// The ".." row is placed at the top for every folder except the file-system root.
		if (!currentDir.toString().equalsIgnoreCase("/")) {
			dir.add(0, new Item("..", "Parent Directory", "", f.getParent(),
					"directory_up"));
		}

		adapter = new FileArrayAdapter(this, R.layout.file_view, dir);
		this.setListAdapter(adapter);


		ListView lv = getListView();
		// A long press on a folder opens it as a short tap does; a long press on a file opens it
		// straight away, without the database check a short tap makes.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The pressed row is kept so that LongClick's upload dialogs can take a context
                // from it.
                myview = view;
                Item o = adapter.getItem(position);
				if (o.getImage().equalsIgnoreCase("directory_icon")
						|| o.getImage().equalsIgnoreCase("directory_up")) {
					currentDir = new File(o.getPath());
					GetFilesFromDir(currentDir);
				} else {
					File file_to_open = new File(o.getPath());

					LongClick(file_to_open);
				}
				return true;
			}
		});
	}

	/**
	 * A short tap on a file only opens workouts already in the database; files with no workout
	 * just get a toast, so loading a file for import is reached through a long press.
	 */
	@Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Item o = adapter.getItem(position);
		if(o.getImage().equalsIgnoreCase("directory_icon")||o.getImage().equalsIgnoreCase("directory_up")){
			currentDir = new File(o.getPath());
			setTitle(currentDir.getName());
			GetFilesFromDir(currentDir);
		}
		else
		{

			File file_to_open = new File(o.getPath());


			String workout_id = file_to_open.getName().split("\\.")[0];

			if (AGV.mydb.getWorkout(workout_id)==null)
				Toast.makeText(this, "Workout doesnt exist on databae...",Toast.LENGTH_LONG).show();
			else
				LongClick(file_to_open);
		}
	}

	/**
	 * The id is the text before the first dot and the type is the text between the first and
	 * second dot, so for "ride.tcx" the id is "ride" and the type is "tcx".
	 */
	private void LongClick(File file_to_open) {

		String workout_id = file_to_open.getName().split("\\.")[0];
		String file_type = file_to_open.getName().split("\\.")[1];

		// A workout that is already stored is opened in ActivityOptions, which gets its id under
		// the "start" extra.
		if (AGV.mydb.getWorkout(workout_id)!=null){
			Toast.makeText(this, "Opening Workout ...",Toast.LENGTH_LONG).show();

			Intent i = new Intent(this, ActivityOptions.class);
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra("start",workout_id);
			startActivity(i);
		}
		else if (!MyApplication.getstarted())
		{
			Utils utils = new Utils(MyApplication.appactivity);

            boolean valid_file = false;
            if (file_type.equals("tcx") ){
				Toast.makeText(this, "Getting HR data from " + file_to_open.getName() + "...",Toast.LENGTH_LONG).show();
				String path = file_to_open.getPath();
				ReadTCX read = new ReadTCX(path);
				// The started flag is held true only while parsing and is reset afterwards,
				// whether or not the parse succeeds.
				MyApp.setstarted(true);
				if (read.parse()) {
					Toast.makeText(this,ReadTCX.getSport() + ":\nTime is "+ ReadTCX.getStartTime(), Toast.LENGTH_LONG).show();
					valid_file=true;
				}
				MyApp.setstarted(false);
			}
			else if ( file_type.equals("gpx")) {
				Toast.makeText(this, "Getting GPS data from " + file_to_open.getName() + "...",Toast.LENGTH_LONG).show();
				MyGPXParser myGPXParser= new MyGPXParser(file_to_open);
				MyApp.setstarted(true);
				if (myGPXParser.GpxParser()) {
					// GPX points are appended to the import list, so picking "Add Other File" and
					// then another file merges both. Total distance and duration are overwritten
					// by this file's values; the duration is converted from ms to seconds, e.g.
					// 5,400,000 becomes 5400.
					MyApp.MyLocationIGPS.addAll(myGPXParser.mylocations);

					MyApp.Tdis = myGPXParser.distance.floatValue();
					MyApp.Tsecs = myGPXParser.duration / 1000;

					Toast.makeText(this, myGPXParser.mname + ":\n Size is " + String.valueOf(myGPXParser.mylocations.size()), Toast.LENGTH_LONG).show();
					valid_file = true;
				}
				MyApp.setstarted(false);
			}
			else if (file_type.equals("fit") ){
				// Fit files go straight to the upload dialog; valid_file stays false, with no
				// "Invalid GPX/TCX" toast.
				utils.DialogUpload(myview.getContext(),file_to_open);
			}

            // The merge/save/upload choice appears only after a tcx or gpx file parses
            // successfully.
            if (valid_file) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                // Setting Dialog Title
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setTitle("Import/Upload Activity");
                // Setting Dialog Message
                alertDialog.setMessage("You can merge other file or Import/Upload this one");
                // Setting Negative Button: keep the loaded data and pick another file
                alertDialog.setNegativeButton("Add Other File", new DialogInterface.OnClickListener() {
                    // Doing nothing keeps the import lists filled, so the next file picked is
                    // added to them.
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // Setting Positive Button
                alertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    // Save merges the loaded import data into the live workout through
                    // ImportActivity.
                    public void onClick(DialogInterface dialog, int which) {
                        ImportActivity();
                    }
                });

                alertDialog.setNeutralButton("Upload", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.DialogUpload(myview.getContext(),file_to_open);
                    }
                });

                // Showing Alert Message
                alertDialog.show();
            }
			else if (!file_type.equals("fit")) Toast.makeText(this, "Invalid GPX/TCX file...",Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Returns the first line of the file at the given path, or null if the file is empty or cannot
     * be opened or read.
     */
    public String GetWorkoutDetails(String txtfile) {
        //read first line of the file
        String UT=null;
        try {
            String path = txtfile;
            FileInputStream fis = new FileInputStream(new File(path));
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
     * For request code 3 the exercise preference is reloaded, with "Run" as the default, giving
     * for example "Indoor Run". For every result the list is rebuilt from ExpDir.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 3:
                AGV.PrefExercice = AGV.sharedPrefs.getString("prefExercise", "Run");
                AGV.WorkoutSet = "Indoor " + AGV.PrefExercice;
                break;


        }
        GetFilesFromDir(MyApplication.ExpDir);

    }

    /**
     * Returns false, changing only the ILap and IHR import lists, when all three import lists are
     * empty. Otherwise it sets the workout start and end times, constructs StopActivity, appends
     * the import lists to the live lists and calls stopDialog.
     */
    public boolean ImportActivity() {

        MyApplication AGV = MyApplication.getInstance();

        ArrayList<MyApplication.MyLocation> MyLocationTMP = new ArrayList<>();
        //remove first lap entry
        Collections.sort(MyApplication.MyLocationILap, new Comparator<MyApplication.MyLocation>() {
            public int compare(MyApplication.MyLocation left, MyApplication.MyLocation right) {

                return left.timestamp < right.timestamp ? -1 : left.timestamp > right.timestamp ? 1 : 0;
            }
        });
        // The earliest lap marker, by timestamp, is dropped; an empty lap list is left as it is.
        if (MyApplication.MyLocationILap.size()>0) {
            MyApplication.MyLocationILap.remove(0);

        }
        //IHR
        Collections.sort(MyApplication.MyLocationIHR, new Comparator<MyApplication.MyLocation>() {
            public int compare(MyApplication.MyLocation left, MyApplication.MyLocation right) {

                return left.timestamp < right.timestamp ? -1 : left.timestamp > right.timestamp ? 1 : 0;
            }
        });
        // when the distance restarts from zero, offset it by the last distance reached
        float based =0;
        // HR points are in time order here, so a fall in distance marks a new file or segment. A
        // drop to exactly 0 records the previous distance as the offset, and every later drop adds
        // that offset. Example: 100, 200, 0, 50 gives based 200 at the 0, so the sequence becomes
        // 100, 200, 200, 250.
        for ( int i=1;i<MyApplication.MyLocationIHR.size();i++)
        {

            if (MyApplication.MyLocationIHR.get(i).distance<MyApplication.MyLocationIHR.get(i-1).distance)
            {
                if (MyApplication.MyLocationIHR.get(i).distance==0){
                    based = MyApplication.MyLocationIHR.get(i - 1).distance;
                }
                MyApplication.MyLocationIHR.get(i).distance = based + MyApplication.MyLocationIHR.get(i).distance;
            }
        }

        MyLocationTMP.addAll( MyApplication.MyLocationIGPS);
        MyLocationTMP.addAll( MyApplication.MyLocationILap);
        MyLocationTMP.addAll( MyApplication.MyLocationIHR);
        // The merged copy is sorted only so that its first and last entries give the workout's
        // start and end timestamps.
        Collections.sort(MyLocationTMP, new Comparator<MyApplication.MyLocation>() {
            public int compare(MyApplication.MyLocation left, MyApplication.MyLocation right) {

                return left.timestamp < right.timestamp ? -1 : left.timestamp > right.timestamp ? 1 : 0;
            }

        });
        if (MyLocationTMP.isEmpty()) return false;
        else {
            MyApplication.workout_start_time_mils = MyLocationTMP.get(0).timestamp;
            MyApplication.workout_end_time_mils = MyLocationTMP.get(MyLocationTMP.size() - 1).timestamp;

            //need to stop activity
            new StopActivity(this, this);

            // The import lists are appended to the live lists after the start and end times are
            // set and StopActivity is constructed, and before stopDialog is called.
            MyApplication.MyLocationGPS.addAll(MyApplication.MyLocationIGPS);
            MyApplication.MyLocationHR.addAll(MyApplication.MyLocationIHR);
            MyApplication.MyLocationLap.addAll(MyApplication.MyLocationILap);

            StopActivity.stopDialog();
            return true;
        }
    }

	}
