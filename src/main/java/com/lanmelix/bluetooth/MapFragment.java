/*
 * Shows a hybrid Google Map that draws the recorded GPS track in magenta and any loaded GPX route
 * in blue, both read from the MyApplication singleton that the location service fills.
 * onCreateView sets ctx and mMapView and starts the asynchronous map load, and onMapReady assigns
 * googleMap and does the first full draw. While the fragment is visible, a broadcast receiver
 * appends the newest track segment on each ACTION_GPS_NEWLOCATION and recentres the camera.
 * Visibility changes register or unregister that receiver and clear or redraw the map.
 * gpsRegistered makes sure the receiver is unregistered only when it is registered.
 */
package com.lanmelix.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanmelix.bluetooth.bluetoothlegatt.R;

import java.util.ArrayList;

public class MapFragment extends Fragment implements FragmentLifecycle {

    /**
     * Shared singleton; the track, the last known location and the GPX route are read from it and
     * never written here.
     */
    static MyApplication MyApp = MyApplication.getInstance();

    MapView mMapView;
    private GoogleMap googleMap;
    /**
     * Stays null until onCreateView, so visibility hints that arrive earlier do nothing.
     */
    Context ctx = null;
    // True while GPSReceiver is registered on ctx.
    private boolean gpsRegistered = false;
    LocationManager LocManager;

    private static Marker LastMark = null; // last mark

    //Debug
    static String TAG = "MapFragment";

    /**
     * Create activity intent filter.
     */
    private static IntentFilter makeGPSIntentFilter() {
        // The filter matches only the new-location action that the location service broadcasts.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyApplication.ACTION_GPS_NEWLOCATION);
        return intentFilter;
    }

    // GPS Receiver
    private final BroadcastReceiver GPSReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each new-location broadcast while registered on ctx.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A location that arrives before onMapReady has no map to draw on; onMapReady draws
            // the whole track.
            if (MyApplication.ACTION_GPS_NEWLOCATION.equals(action) && googleMap != null) {
                // A segment needs two points; the loop starts at size - 2, so only the newest
                // segment is drawn, e.g. with 5 points it joins indices 3 and 4 as a separate
                // polyline.
                if( MyApp.MyLocationGPS.size() > 1 ) {
                    // Add course itself on the map
                    PolylineOptions po = new PolylineOptions().width(4).color(Color.MAGENTA).geodesic(true);
                    double ltn2 = 0.0, lgt2 = 0.0;

                    // Draw last segment points
                    for (int TP = MyApp.MyLocationGPS.size()-2; TP  < MyApp.MyLocationGPS.size(); TP ++) {
                        ltn2 = MyApp.MyLocationGPS.get(TP).location.getLatitude();
                        lgt2 = MyApp.MyLocationGPS.get(TP).location.getLongitude();
                        po.add(new LatLng(ltn2, lgt2));
                    }
                    googleMap.addPolyline(po);
                }
                // lastKnownLocation is set by the service before it broadcasts, so the camera
                // follows the newest fix at zoom 17.
                double Cur_ltn = MyApp.lastKnownLocation.getLatitude();
                double Cur_lgt = MyApp.lastKnownLocation.getLongitude();
                LatLng currentlatLng = new LatLng(Cur_ltn, Cur_lgt);

                CameraPosition cameraPosition = new CameraPosition.Builder().target(currentlatLng).zoom(17).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    };

    /**
     * The FragmentLifecycle callbacks only log; registration follows setUserVisibleHint instead.
     */
    public void onPauseFragment() {Log.i(TAG, "onPauseFragment()");}

    public void onResumeFragment() {Log.i(TAG, "onResumeFragment()");}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    // This is called when the fragment becomes invisible or visible to the user.
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The support library can call this before the view exists, which is why ctx is checked
        // first.
        super.setUserVisibleHint(isVisibleToUser);
        if( ctx != null ) {
            if (isVisibleToUser) {
                // Registers BroadcastReceiver to receive GPS updates.
                ctx.registerReceiver(GPSReceiver, makeGPSIntentFilter());
                gpsRegistered = true;
                // googleMap is assigned asynchronously in onMapReady, which draws the track and
                // route itself; until then there is no map to act on.
                mMapView.onResume();
                // Returning here still leaves the receiver registered, because registration
                // happened above.
                if (googleMap == null) return;
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(17));
                // The whole track is redrawn because hiding the fragment cleared every polyline;
                // without the clear, the lines would stack up on each show.
                if (!MyApp.MyLocationGPS.isEmpty()) {
                    drawMap(MyApp.MyLocationGPS, Color.MAGENTA, 4);
                }
                // Draw route if loaded
                if (MyApp.myGPXRoute != null && !MyApp.myGPXRoute.mylocations.isEmpty()) {
                    // Add course itself on the map
                    drawMap(MyApp.myGPXRoute.mylocations, Color.BLUE, 5);
                }
            }else{
                // A hint that came before the view existed registered nothing.
                if (gpsRegistered) ctx.unregisterReceiver(GPSReceiver);
                gpsRegistered = false;
                // Clearing removes the track and route lines, which the next show redraws in full.
                if (googleMap != null) googleMap.clear();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated, then the MapView gets its create and resume calls before the map
        // is requested, so the map renders without waiting for the fragment's own onResume.
        View rootView = inflater.inflate(R.layout.map_fragment, container, false);
        LocManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        mMapView = rootView.findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        ctx = this.getContext();
        mMapView.onResume();

        // Failure to initialise the Maps SDK is only logged; the map load below still proceeds.
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                // From here on, the receiver and setUserVisibleHint can draw, since both skip
                // their work while googleMap is null.
                googleMap = mMap;

                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setMapToolbarEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);


                // MyApp.lastKnownLocation must be set before the map is ready, because its
                // coordinates are read without a null check.
                Location LastKnLoc = MyApp.lastKnownLocation;
                LatLng latLng = null;
                Log.d("MyLocation:", String.valueOf(LastKnLoc.getLatitude())+";"+String.valueOf(LastKnLoc.getLongitude()));
                latLng = new LatLng(LastKnLoc.getLatitude(), LastKnLoc.getLongitude());

                // Check Permissions now
                boolean permitted = true;
                // On API 23 and later, either the fine or the coarse permission enables the
                // location layer; earlier versions grant permissions at install, so permitted
                // stays true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permitted = false;
                }

                // The camera target is built now but applied last, after drawMap has moved the
                // camera to the track's final point.
                CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17).build();

                // The location layer throws SecurityException without a location permission.
                if (permitted) googleMap.setMyLocationEnabled(true);

                if( !MyApp.MyLocationGPS.isEmpty()) {
                    // Add course itself on the map
                    drawMap(MyApp.MyLocationGPS, Color.MAGENTA, 4);
                }

                // Draw route if loaded
                if( MyApp.myGPXRoute != null && !MyApp.myGPXRoute.mylocations.isEmpty()){
                    // Add course itself on the map
                    drawMap(MyApp.myGPXRoute.mylocations, Color.BLUE, 5);
                }

                // Animating to the current location at zoom 17 replaces the position set by
                // drawMap.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the flag check.
        if (gpsRegistered) ctx.unregisterReceiver(GPSReceiver);
        mMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Clearing removes every drawn line; they come back only on the next redraw, when the
        // fragment is shown again or the map becomes ready.
        System.gc();
        if (googleMap != null) googleMap.clear();
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Requires a non-empty list, since index 0 is read first; both callers check isEmpty. It also
     * requires googleMap to be set, so it is called only after onMapReady. All points are joined
     * in order into one geodesic polyline, and the last point's coordinates remain in ltn2 and
     * lgt2 after the loop.
     */
    public void drawMap(ArrayList<MyApplication.MyLocation> MyLocationGPS, int linecolor, int linewidth) {
        double ltn2 = 0, lgt2 = 0;
        double Ini_ltn = MyLocationGPS.get(0).location.getLatitude();
        double Ini_lgt = MyLocationGPS.get(0).location.getLongitude();

        PolylineOptions po = new PolylineOptions().width(linewidth).color(linecolor).geodesic(true);

        for (int TP = 0; TP < MyLocationGPS.size(); TP++) {
            ltn2 = MyLocationGPS.get(TP).location.getLatitude();
            lgt2 = MyLocationGPS.get(TP).location.getLongitude();
            po.add(new LatLng(ltn2, lgt2));
        }
        googleMap.addPolyline(po);
        new MarkerOptions().position(new LatLng(ltn2, lgt2)).title("Now").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
        // Jumps the camera to the last point of the list without animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(ltn2, lgt2)));
    }
}
