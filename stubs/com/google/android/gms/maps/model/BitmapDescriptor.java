// Stand-in for the Google Maps renderer (needs the Google Play services app, not here): it keeps
// what the app hands it; MapView draws the polylines plainly so a screen picture shows the track.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
