/*
 * Shows the workouts returned by AGV.mydb.fetch() in a list through WorkoutCursorAdapter, which
 * binds start time, duration, distance in km, a shortened description and an icon for the workout
 * type. The cursor is fetched again when the view is created, on each resume, and after a tap
 * opens the edit dialog; each swap goes through changeCursor, so the replaced cursor is closed. A
 * tap shows the row's start value and opens Utils.DialogEdit, while a long press opens
 * ActivityOptions with that value as the "start" extra. getWorkout and showUrlDlg read the first
 * line of a file in the downloads folder and show HTML in a dialog.
 */
package com.lanmelix.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.bluetooth.bluetoothlegatt.R;
import com.lanmelix.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Fragment listing the recorded workouts.
 */
public class ListActivityFragment extends ListFragment implements FragmentLifecycle{
    static String TAG="ListActFrag";
    /**
     * Replaced on every refresh; the old adapter is first given a null cursor so it closes the one
     * it held.
     */
    WorkoutCursorAdapter cursorAdapter;

    @Override
    public void onPauseFragment() {
        Log.i(TAG, "onPauseFragment()");

    }

    @Override
    public void onResumeFragment() {
        Log.i(TAG, "onResumeFragment()");

    }

    public ListActivityFragment() {
    }
    /**
     * Path of the public Downloads folder, set in onCreate; getWorkout resolves file names against
     * it.
     */
    String SDCARD;
    private SimpleCursorAdapter adapter;
    private File currentDir;
    ListView listview;
    Calendar calendar = Calendar.getInstance();
    MyApplication AGV=MyApplication.getInstance();
    /**
     * AGV and MyApp hold the same application singleton; the database is reached through AGV, the
     * formatter and time zone through MyApp.
     */
    MyApplication MyApp=MyApplication.getInstance();
    View rootView;
    /**
     * Column names and the view ids they map to, in the same order.
     */
    final String[] from = {"start", "dist", "desc"};
    final int[] to = {R.id.start, R.id.dist, R.id.desc};




    @Override
    //called to do initial creation of a fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // External storage root, a slash, then the Downloads directory name.
        SDCARD = Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_DOWNLOADS;
        currentDir = new File(SDCARD);
        Log.d("dir ",currentDir.getName());
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.listactivity_fragment, container, false);
        // On the first call cursorAdapter is still null, so the guard below skips closing
        // anything.
        Cursor cursor = AGV.mydb.fetch();
        // Assign adapter to ListView; the one it replaces closes its cursor.
        if (cursorAdapter != null) cursorAdapter.changeCursor(null);
        cursorAdapter = new WorkoutCursorAdapter(rootView.getContext(), cursor);
        setListAdapter(cursorAdapter);

        return rootView;
    }
    public class WorkoutCursorAdapter extends CursorAdapter {
        public WorkoutCursorAdapter(Context context, Cursor cursor) {
            // Flag 0 turns off automatic requery; the list changes only when a new cursor is
            // swapped in.
            super(context, cursor, 0);
        }
        // The newView method is used to inflate a new view and return it,
        // you don't bind any data to the view at this point.
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.activity_view_record, parent, false);
        }
        // The bindView method is used to bind all data to a given view
        // such as setting the text on a TextView.
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Find fields to populate in inflated template
            TextView start = view.findViewById(R.id.start);
            TextView duration = view.findViewById(R.id.duration);
            TextView dist = view.findViewById(R.id.dist);
            TextView desc = view.findViewById(R.id.desc);
            ImageView icon_type=view.findViewById(R.id.icon_type);
            // Extract properties from cursor
            String start_ = cursor.getString(cursor.getColumnIndexOrThrow("start"));
            String type_ = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            String desc_ = cursor.getString(cursor.getColumnIndexOrThrow("desc"));
            String dist_ = cursor.getString(cursor.getColumnIndexOrThrow("dist"));
            // dist holds metres as text; a value that does not parse as a number throws
            // NumberFormatException while the row is bound.
            Double dist_d = Double.parseDouble(dist_);
            String duration_ = cursor.getString(cursor.getColumnIndexOrThrow("duration"));

            // Run/Running, Swim, Ride/Biking and Other each pick an icon; for any other type no
            // image is set, so the view keeps what its layout or the row it last showed left
            // there.
            if(type_.equals("Run") || type_.equals("Running"))
            {
            icon_type.setImageResource(R.drawable.run_pictogram_n);
            }
            if(type_.equals("Swim"))
            {
              icon_type.setImageResource(R.drawable.swim_pictogram_n);
            }
            if(type_.equals("Ride") || type_.equals("Biking"))
            {
              icon_type.setImageResource(R.drawable.bike_pictogram_n);
            }
            if(type_.equals("Other"))
            {
              icon_type.setImageResource(R.drawable.workout_pictogram);
            }

            // Descriptions longer than 15 characters keep their first 15 plus "...", so a
            // 20-character text becomes 18 characters.
            if(desc_.length() >15)
              {
                desc_=desc_.substring(0,15)+"...";
              }
            // Populate fields with extracted properties
              start.setText(Utils.getTime(Long.parseLong(start_), MyApp.TZ)+ " on "+ Utils.getDate(Long.parseLong(start_)) );

            duration.setText(duration_);
            // Metres to kilometres before formatting: a stored 5230 becomes 5.23, which
            // MyApp.formatter turns into text.
            dist.setText( MyApp.formatter.format(dist_d / 1000)+ " Km");

            desc.setText(desc_);
        }
    }




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    @Override
    public void onResume()
    {

        // The list is re-queried on every resume, so edits made in other screens are shown; the
        // adapter it replaces closes its cursor.
        Cursor cursor = AGV.mydb.fetch();
        cursorAdapter.changeCursor(null);
        cursorAdapter = new WorkoutCursorAdapter(rootView.getContext(), cursor);
        setListAdapter(cursorAdapter);

        super.onResume();

    }

    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);
        getActivity();

        // Returning true consumes the long press, so onListItemClick does not also run for it.
        getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to that row; its start column
                // identifies the workout passed to the next screen.
                Cursor selectedRecord = (Cursor) getListAdapter().getItem(position);
                selectedRecord.moveToPosition(position);
                String item = selectedRecord.getString(selectedRecord.getColumnIndex("start"));
                Intent intent = new Intent(view.getContext(), ActivityOptions.class);
                //in extra passo il nome delle sessione
                intent.putExtra("start", item);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id)
    {

        Cursor selectedRecord = (Cursor) getListAdapter().getItem(position);
        selectedRecord.moveToPosition(position);
        String start = selectedRecord.getString(selectedRecord.getColumnIndex("start"));

        Toast.makeText(v.getContext(), "Clicked = " + start, Toast.LENGTH_LONG).show();

        // After the edit dialog, the list gets a freshly fetched cursor through changeCursor,
        // which closes the one it replaces.
        Utils.DialogEdit(v.getContext(), start);
        Cursor cursor = AGV.mydb.fetch();
        cursorAdapter.changeCursor(cursor);

    }

       @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    /**
     * Returns the first line of SDCARD/workout, or null when the file cannot be opened, is empty,
     * or the read fails.
     */
    public String getWorkout(String workout)
    {

        String line = null;
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(new File(SDCARD,workout));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fis == null) {
            return null;
        }

        InputStreamReader inputreader = new InputStreamReader(fis);
        BufferedReader buffreader = new BufferedReader(inputreader);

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
        return(line);
    }

    /**
     * The argument is loaded as page content, not fetched as an address; the dialog is built on
     * the application context.
     */
    public void showUrlDlg(String url)
    {

        AlertDialog.Builder alert = new AlertDialog.Builder(AGV.appcontext);

        alert.setTitle("Workout Summary");
        WebView wv = new WebView(AGV.appcontext);
        Log.d("url",url);
        wv.getSettings().setUseWideViewPort(true);
        wv.loadDataWithBaseURL(null, url, "text/html", "base64", null);
        // Links tapped in the summary are loaded in the same WebView, since the override loads
        // them itself and returns true.
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);

                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
            }
        });
        alert.setView(wv);

        alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

}
