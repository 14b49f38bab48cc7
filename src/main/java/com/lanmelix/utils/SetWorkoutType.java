/*
 * Lists four sport types. Tapping one sets MyApplication.WorkoutType, saves it as the prefExercise
 * preference and closes the activity.
 */
package com.lanmelix.utils;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lanmelix.bluetooth.MyApplication;

public class SetWorkoutType extends ListActivity {
    static MyApplication AGV = MyApplication.getInstance();
    String workout;

    private String[] lstSports = new String[] {
            "Run", "Ride", "Swim", "Other"};
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                lstSports));



    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Object o = this.getListAdapter().getItem(position);
        String sport = o.toString();
        Toast.makeText(this, sport, Toast.LENGTH_SHORT).show();

        // Sets the static field for this run of the app and persists the choice. commit writes
        // synchronously before finish closes the screen.
        MyApplication.WorkoutType = sport;
        AGV._prefsEditor.putString("prefExercise", sport);
        AGV._prefsEditor.commit();
        finish();
    }

}
