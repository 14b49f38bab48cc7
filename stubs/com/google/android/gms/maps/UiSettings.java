// Stand-in for the Google Maps renderer (needs the Google Play services app, not here): it keeps
// what the app hands it; MapView draws the polylines plainly so a screen picture shows the track.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean myLocationButton, mapToolbar, tiltGestures, zoomGestures, compass;

    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }

    public void setMapToolbarEnabled(boolean b) { mapToolbar = b; }

    public void setTiltGesturesEnabled(boolean b) { tiltGestures = b; }

    public void setZoomGesturesEnabled(boolean b) { zoomGestures = b; }

    public void setCompassEnabled(boolean b) { compass = b; }
}
