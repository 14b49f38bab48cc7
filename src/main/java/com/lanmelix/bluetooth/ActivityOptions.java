/*
 * Shows a list of actions for one workout, which is identified by the "start" extra, and runs the
 * chosen action on the files named start plus an extension in the external Downloads folder.
 * onCreate must run first: it sets the static start and builds the TCX and GPX paths that the
 * click handler reads. Sync passes the TCX file to a Utils upload dialog. View GPS Route uploads
 * the GPX file and then opens a browser page for it. Delete asks for confirmation, then removes
 * the database row and the csv, gpx and tcx files. Share and Save at GoogleDrive gather the files
 * that exist as FileProvider URIs in one ACTION_SEND_MULTIPLE intent.
 */
package com.lanmelix.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.utils.ShowUrl;
import com.lanmelix.utils.UploadFile;
import com.lanmelix.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ActivityOptions extends ListActivity {

	/**
	 * onListItemClick picks its branch by matching these exact texts, using contains for the Sync
	 * and Share rows, so a renamed label also needs its test changed.
	 */
	private String[] lstOptions = { "Sync to Strava,Garmin...", "Share TCX/GPX files", "Save at GoogleDrive",
			"View GPS Route", "Delete" };

	/**
	 * AGV supplies appcontext for toasts and username for the route URL, while MyApp supplies
	 * appcontext for FileProvider.
	 */
	static MyApplication AGV = MyApplication.getInstance();
	static MyApplication MyApp = MyApplication.getInstance();

	/**
	 * Static, so each onCreate overwrites it with the latest intent's value; a missing extra is
	 * null, which concatenates to file names such as "null.tcx".
	 */
	static String start;

	TextView _workout;
	ListView listView;
	Activity act;
	Context ctx;
	Dialog dialog;

	Uri uri_file_to_open;

	private MyOptions[] lstMyOptions;
	File TcxFile, GpxFile, currentDir;

	/**
	 * Extensions tried by Delete, Share and Drive; for start "X" the order gives X.csv, X.gpx,
	 * X.tcx, which is also the order of the shared URIs.
	 */
	String[] types = new String[]{".csv",".gpx",".tcx"};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		act = this;
		ctx = this;

		dialog = new Dialog(ctx);

		start = getIntent().getStringExtra("start");

		// For start "X" this is the Downloads folder under external storage, file X.tcx.
		TcxFile = new File(Environment.getExternalStorageDirectory() +
				"/" + Environment.DIRECTORY_DOWNLOADS, start + ".tcx");

		GpxFile = new File(Environment.getExternalStorageDirectory() +
				"/" + Environment.DIRECTORY_DOWNLOADS, start + ".gpx");
		// Parent of the TCX path, which is the Downloads folder itself.
		currentDir = new File(TcxFile.getParent());

		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lstOptions));
	}
	
	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Object o = this.getListAdapter().getItem(position);
		String operation = o.toString();
		
		// contains matches the "Sync to Strava,Garmin..." label.
		if (operation.contains("Sync")) {
			
			Utils utils = new Utils(act);
	        utils.DialogUpload(v.getContext(),TcxFile);
	        
		} 		

		if (operation == "Open") {
			Toast.makeText(AGV.appcontext, "Opening " + start + "...",
					Toast.LENGTH_LONG).show();
			}
	

		// Identity comparison, which matches because the adapter returns the same interned literal
		// held in lstOptions; a label built at run time would not match.
		if (operation == "View GPS Route") {
			  // The browser opens only when upld returns true; on false nothing further happens
			  // and no message is shown.
			  UploadFile upload = new UploadFile(GpxFile);
     		  boolean upld = upload.upld();
     		  if (upld){
			  // The page URL puts the GPX file under workouts/, then the username, then start.gpx.
			  String url = "http://apps.trainer.example/showgpx.php?file=workouts/"+ AGV.username + "/"+ start + ".gpx";	    		           
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setData(Uri.parse(url));
              startActivity(i);
			          }
		}
		
		if (operation == "Delete") {

			// Nothing is removed until Yes is pressed; No only dismisses the dialog.
			AlertDialog alertDialog;
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage("Workout " + start);
			alertDialog.setTitle("Confirm Delete ?");

			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The database row goes first, then each file; files that don't exist
							// are skipped silently, and a toast shows only when a delete succeeds.
							MyApplication.mydb.deleteWorkout(start);

							boolean deleted;
							for (String ftype : types) {
								File file = new File(Environment
										.getExternalStorageDirectory()
										+ "/"
										+ Environment.DIRECTORY_DOWNLOADS,
										start + ftype);

								if (file.exists()) {
									deleted = file.delete();
									if (deleted) {
										Toast.makeText(ActivityOptions.this.getBaseContext(),
												start + ftype + " deleted",
												Toast.LENGTH_SHORT).show();
									}
								}
							}
							// Closes this screen, since its workout and files no longer exist.
							ActivityOptions.this.finish();
						}
					});
			alertDialog.setButton2("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog.show();
		   } 	
			
		if (operation == "Save at GoogleDrive") {
			
			Intent GD = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    ArrayList<Uri> uris = new ArrayList<Uri> (); 
			
            String extra_text = "Select http://apps.trainer.example/view_gpx.html to view route details\n\n";
			extra_text += "Upload your GPX file to strava using http://www.strava.com/upload/select\n";
			extra_text += "Upload your GPX file to MapMyRun using http://www.mapmyrun.com/device\n\n";

            extra_text += "You can also upload gpx and csv files at:\n";			    		 
            extra_text += "http://maplorer.com/view_gpx.html\n"; 			             
            extra_text += "http://www.gpsvisualizer.com\n";
            extra_text += "http://veloroutes.com/upload\n";
            extra_text += "http://geo.routes.example/upload.cgi\n";    		            
            extra_text += "http://mapsengine.google.com";
          
			// Only existing files are added; if none exist the list is empty and the chooser still
			// opens.
			for (String ftype : types) {
				File fileIn = new File(Environment.getExternalStorageDirectory() 
						+ "/" + Environment.DIRECTORY_DOWNLOADS,
						start + ftype);
				if (fileIn.exists()) {
					// The authority comes from resources, and FileProvider throws
					// IllegalArgumentException if the file lies outside the paths configured for
					// that provider.
					Uri fileURI  = FileProvider.getUriForFile(MyApp.appcontext,MyApp.appcontext.getString(R.string.file_provider_authority), fileIn);
					uris.add(fileURI);
				}
		    }
			   
			GD.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
			GD.putExtra(Intent.EXTRA_SUBJECT, "iMaxInterval Trainer Files");
			GD.putExtra(Intent.EXTRA_TEXT,extra_text);
			GD.setType("application/*");
			// Lets the receiving app read the content URIs without storage permission of its own.
			GD.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Limits the intent to that package, so the chooser offers only that app.
			GD.setPackage("com.google.android.apps.docs");
			startActivity(Intent.createChooser(GD, "Save to Google Drive"));
		   }

		// contains matches the "Share TCX/GPX files" label; unlike the Drive branch, no package is
		// set, so any app that accepts the type is offered.
		if (operation.contains("Share")) {
					
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    ArrayList<Uri> uris = new ArrayList<Uri> ();
		    
		    String extra_text = "Select http://apps.trainer.example/view_gpx.html to view route details\n\n";
		    extra_text += "You can also upload gpx and csv files at:\n";			    		 
		    extra_text += "http://maplorer.com/view_gpx.html\n"; 			             
		    extra_text += "http://www.gpsvisualizer.com\n";
		    extra_text += "http://veloroutes.com/upload\n";
		    extra_text += "http://geo.routes.example/upload.cgi\n";    		            
		    extra_text += "http://www.google.com/mymaps";
			
		    for (String ftype : types) {		    	
				File fileIn = new File(Environment.getExternalStorageDirectory() + "/"
						+ Environment.DIRECTORY_DOWNLOADS,start + ftype);
				if (fileIn.exists()) {
					Uri fileURI  = FileProvider.getUriForFile(MyApp.appcontext,MyApp.appcontext.getString(R.string.file_provider_authority), fileIn);
					uris.add(fileURI);
				}
		    }    	
		    
		    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iMaxInterval Trainer Files");
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,extra_text);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// A generic type, because the stream mixes csv, gpx and tcx files.
			emailIntent.setType("application/*");
		    startActivity(Intent.createChooser(emailIntent, "Send files using"));
		   }

		if (operation == "Details") {

			String Txt = getTxt();
			String[] line_split = Txt.split(",");
			Log.d("line split lenght " , String.valueOf(line_split.length));

			String col = "";
			String line_url = "";

			for (int k=0;k<line_split.length;k++){
				switch (k) {
				case 0: col = "Start";
				break;
				case 1: col = "Type";
				break;
				case 2: col = "Description";
				break;
				case 3: col = "Duration";
				break;
				case 4: col = "Timestamp Start";
				break;
				case 5: col = "Timestamp End";
				break;
				case 6: col = "Lat Start";
				break;
				case 7: col = "Long Start";
				break;
				case 8: col = "Lat End";
				break;
				case 9: col = "Long End";
				break;
				case 10: col = "Distance";
				break;
				case 11: col = "Elevation";
				break;
				}
				line_url = line_url + "<tr><td valign=\"top\" nowrap=\"nowrap\">" + col + "</td><td valign=\"top\" nowrap=\"nowrap\">" + line_split[k] + "</td></tr>";
				Log.d("line split ", String.valueOf(k) + " , " + line_split[k]);
			}

			line_url = "<table cellpadding=\"1\" cellspacing=\"1\" border=\"1\" width=\"100%\"><tbody>"+ line_url + "</tbody></table>" ;

			String text =
				"<html><body style=\"color:black;font-family:Helvetica;font-size:12px;\"'background-color:transparent'><p align=\"justify\">" +
				line_url +
				"</p><p align=\"justify\"></p></body></html>";

			ShowUrl SU = new ShowUrl();
			SU.showUrlDlg(this,"Details",text,"details");
		}
	}

	/**
	 * Opens start.txt in Downloads and returns only its first line, or null when the file is
	 * empty, since readLine returns null at end of stream.
	 */
	public String getTxt() {

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(Environment
					.getExternalStorageDirectory() + "/"
					+ Environment.DIRECTORY_DOWNLOADS, start
					+ ".txt"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		InputStreamReader inputreader = new InputStreamReader(fis);
		BufferedReader buffreader = new BufferedReader(inputreader);
		String line = null;
		try {
			line = buffreader.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
    }
	private class MyOptions {
		String desc;
		Bitmap icon;

		public MyOptions(String s, Bitmap b) {
				desc = s;
				icon = b;
			}

	}
}
