// Stand-in for the Google Maps renderer (needs the Google Play services app, not here): it keeps
// what the app hands it; MapView draws the polylines plainly so a screen picture shows the track.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable onChange;
    private LatLng target;
    private float zoom = 2, minZoom = 2, maxZoom = 21;
    public int mapType;
    public boolean myLocationEnabled, indoorEnabled;

    GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        onChange.run();
        return p;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        onChange.run();
        return m;
    }

    public void clear() {
        polylines.clear();
        markers.clear();
        onChange.run();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(minZoom, Math.min(maxZoom, update.zoom));
        onChange.run();
    }

    /**
     * In this stub the camera moves at once and no callback is taken, while Google Maps animates
     * the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) { mapType = type; }

    public void setMyLocationEnabled(boolean b) { myLocationEnabled = b; }

    public void setIndoorEnabled(boolean b) { indoorEnabled = b; }

    public void setMinZoomPreference(float z) { minZoom = z; }

    public void setMaxZoomPreference(float z) { maxZoom = z; }
}
