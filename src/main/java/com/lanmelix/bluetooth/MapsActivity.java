/*
 * Shows a satellite map centered on the application's last known location and draws the recorded
 * GPS fixes as magenta geodesic polylines. onCreate requests the map asynchronously, and
 * onMapReady stores it in mMap, adds a marker, sets the camera and draws the whole track held in
 * MyApp.MyLocationGPS. While the activity is resumed, GPSReceiver listens for new-location
 * broadcasts and appends just the segment between the two newest fixes. Both paths share mMap,
 * which stays null until the map is ready, and the receiver checks for that before drawing.
 */
package com.lanmelix.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Shared application object; this activity only reads its fix list MyLocationGPS and its
     * lastKnownLocation.
     */
    static MyApplication MyApp  = MyApplication.getInstance();

    private final BroadcastReceiver GPSReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The nested ifs act as one condition: only a new-location broadcast with at least two
            // recorded fixes draws anything, because a polyline needs two points, and only once
            // onMapReady has set the map, which then draws the whole track itself.
            if (MyApplication.ACTION_GPS_NEWLOCATION.equals(action))
            if (MyApp.MyLocationGPS.size()>1 && mMap != null) {
                // Extend the track with the segment between the last two fixes
                PolylineOptions po = new PolylineOptions().width(4).color(Color.MAGENTA).geodesic(true);
                int TP;
                double ltn2,lgt2;
                // Starting two from the end makes the loop add exactly the last two fixes: with 5
                // fixes, TP takes 3 and then 4.
                TP = MyApp.MyLocationGPS.size()-2;
                while (TP< MyApp.MyLocationGPS.size()) {
                    ltn2 = MyApp.MyLocationGPS.get(TP).location.getLatitude();
                    lgt2 = MyApp.MyLocationGPS.get(TP).location.getLongitude();
                    po.add(new LatLng(ltn2, lgt2));
                    TP++;
                }
                // Each broadcast adds a separate two-point polyline, so a long session leaves one
                // map object per segment.
                mMap.addPolyline(po);
            }
        }
    };
    /**
     * Only the new-location action is matched, so the receiver gets no other broadcasts.
     */
    private static IntentFilter makeGPSIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.ACTION_GPS_NEWLOCATION);
        return intentFilter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is live only between onResume and onPause, since each resume registers it
        // once and each pause unregisters it once; broadcasts sent while the activity is paused do
        // not reach it.
        registerReceiver(GPSReceiver, makeGPSIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(GPSReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map calls onMapReady on this activity once it has loaded; until then mMap stays
        // null.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        LatLng MyLoc = new LatLng(MyApp.lastKnownLocation.getLatitude(),MyApp.lastKnownLocation.getLongitude());
        mMap.addMarker(new MarkerOptions().position(MyLoc).title("Here I am"));
        // The camera jumps to the point at once, at the current zoom; the animation below then
        // zooms in to level 15 on the same point.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(MyLoc));
        // User zooming is kept between levels 1 and 20.
        mMap.setMinZoomPreference(1);
        mMap.setMaxZoomPreference(20);
        mMap.setIndoorEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setTiltGesturesEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(MyLoc).zoom(15).build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        try {
            // This uses the same two-fix minimum as the receiver: with zero or one fix, only the
            // marker is shown.
            if (MyApp.MyLocationGPS.size()>1) {
                // Draw the whole recorded track
                PolylineOptions po = new PolylineOptions().width(4).color(Color.MAGENTA).geodesic(true);
                int TP;
                double ltn2,lgt2;
                TP = 0;
                while (TP< MyApp.MyLocationGPS.size()) {
                    ltn2 = MyApp.MyLocationGPS.get(TP).location.getLatitude();
                    lgt2 = MyApp.MyLocationGPS.get(TP).location.getLongitude();
                    po.add(new LatLng(ltn2, lgt2));
                    TP++;
                }
                mMap.addPolyline(po);
            }
            // Turns on the my-location layer that the button enabled above uses; without location
            // permission this throws SecurityException, which is caught so the map stays usable
            // without that layer.
            mMap.setMyLocationEnabled(true);
        } catch (SecurityException e) { }
    }
}
