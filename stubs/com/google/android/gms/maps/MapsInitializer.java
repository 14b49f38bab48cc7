// Stand-in for the Google Maps renderer (needs the Google Play services app, not here): it keeps
// what the app hands it; MapView draws the polylines plainly so a screen picture shows the track.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
