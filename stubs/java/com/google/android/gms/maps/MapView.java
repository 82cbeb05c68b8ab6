/*
 * Stand-in for the Maps SDK MapView: the served play-services-maps draws its map inside Google Play services, which no
 * machine here has, so its getMapAsync never answers. This view owns one GoogleMap of its own, hands it over and
 * passes taps and long presses to it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

public class MapView extends FrameLayout {
    private static final String KEY_CAMERA = "MapView.camera";

    private final GoogleMap map = new GoogleMap(this);
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return map.onTap(e.getX(), e.getY());
        }

        @Override
        public void onLongPress(MotionEvent e) {
            map.onLongPress(e.getX(), e.getY());
        }
    });

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition camera = savedInstanceState != null ? savedInstanceState.getParcelable(KEY_CAMERA) : null;
        if (camera != null) {
            map.setCamera(camera);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_CAMERA, map.getCameraPosition());
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
