// Stand-in for the Google Maps renderer (needs the Google Play services app, not here): it keeps
// what the app hands it; MapView draws the polylines plainly so a screen picture shows the track.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this::postInvalidate);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(226, 236, 220));
    }

    public GoogleMap getMap() {
        return map;
    }

    /** The map is handed over on the main thread, after the caller has returned. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) { }

    public void onResume() { }

    public void onPause() { }

    public void onDestroy() { }

    public void onLowMemory() { }

    /** Each polyline, scaled together to fit the view, as a plain line. */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
        for (Polyline p : map.polylines) {
            for (LatLng l : p.options.points) {
                minLat = Math.min(minLat, l.latitude);
                maxLat = Math.max(maxLat, l.latitude);
                minLng = Math.min(minLng, l.longitude);
                maxLng = Math.max(maxLng, l.longitude);
            }
        }
        double span = Math.max(Math.max(maxLat - minLat, maxLng - minLng), 1e-6);
        float size = Math.min(getWidth(), getHeight()) * 0.9f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline p : map.polylines) {
            paint.setColor(p.options.color);
            paint.setStrokeWidth(Math.max(p.options.width, 3));
            float[] last = null;
            for (LatLng l : p.options.points) {
                float[] xy = {getWidth() * 0.05f + (float) ((l.longitude - minLng) / span * size),
                        getHeight() * 0.95f - (float) ((l.latitude - minLat) / span * size)};
                if (last != null) canvas.drawLine(last[0], last[1], xy[0], xy[1], paint);
                last = xy;
            }
        }
    }
}
