/*
 * Wraps one GoogleMap so several independent listeners can share callbacks that the map itself
 * accepts only one of each. The constructor registers a single inner Listener for six callback
 * types, and that Listener fans each event out to the matching list filled by the add/remove
 * methods. Most other methods pass straight through to the map. animateCamera is the exception:
 * for a first call within 500 ms of setMapViewShownKnow, it jumps the camera instead of animating.
 */
package com.bellenor.tt.transit.android.map;

import android.os.SystemClock;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GoogleMapWrp {

	private final GoogleMap map;
	private final Listener listener;

	public String currentOwnerId;

    /**
     * Each list is called in insertion order. A listener added twice is called twice, and remove
     * drops only its first occurrence.
     */
    private final ArrayList<GoogleMap.OnMarkerClickListener> onMarkerClickListeners = new ArrayList<>();
	private final ArrayList<GoogleMap.OnMapLongClickListener> onMapLongClickListeners = new ArrayList<>();
	private final ArrayList<GoogleMap.OnCameraMoveListener> onCameraMoveListeners = new ArrayList<>();
	private final ArrayList<GoogleMap.OnInfoWindowClickListener> onInfoWindowClickListener = new ArrayList<>();
	private final ArrayList<GoogleMap.InfoWindowAdapter> infoWindowAdapters = new ArrayList<>();
    private final ArrayList<GoogleMap.OnCameraIdleListener> onCameraIdleListeners = new ArrayList<>();

	/**
	 * Long.MIN_VALUE marks "no recent show". It is set by setMapViewShownKnow and reset by the
	 * first animateCamera after it.
	 */
	private long mapViewShownTimestamp = Long.MIN_VALUE;

	/**
	 * Replacing any of these six callbacks directly on the map would cut every listener registered
	 * through this wrapper off from that event type.
	 */
	public GoogleMapWrp(GoogleMap map)
	{
		this.map = map;
		this.listener = new Listener();
		map.setOnMarkerClickListener(listener);
		map.setOnMapLongClickListener(listener);
		map.setOnCameraMoveListener(listener);
		map.setOnInfoWindowClickListener(listener);
		map.setInfoWindowAdapter(listener);
        map.setOnCameraIdleListener(listener);
	}

	/**
	 * Call this when the map view becomes visible, so the next animateCamera within 500 ms moves
	 * instantly.
	 */
	public void setMapViewShownKnow()
	{
        mapViewShownTimestamp = SystemClock.elapsedRealtime();
	}

	public void clear() {
		map.clear();
	}

	public void setMyLocationEnabled(boolean enabled) {
		map.setMyLocationEnabled(enabled);
	}

	public UiSettings getUiSettings() {
		return map.getUiSettings();
	}

	public void setPadding(int left, int top, int right, int bottom) {
		map.setPadding(left, top, right, bottom);
	}


	/**
	 * When moveCameraIfNeeded has already jumped the camera, the cancelable callback is not passed
	 * to the map at all.
	 */
	public void animateCamera(CameraUpdate cameraUpdate, GoogleMap.CancelableCallback cancelableCallback) {
		if (!moveCameraIfNeeded(cameraUpdate)) {
			map.animateCamera(cameraUpdate, cancelableCallback);
		}
	}

	/**
	 * Unlike animateCamera, this neither checks nor clears mapViewShownTimestamp.
	 */
	public void moveCamera(CameraUpdate cameraUpdate) {
		map.moveCamera(cameraUpdate);
	}

	public Marker addMarker(MarkerOptions markerOptions) {
		return map.addMarker(markerOptions);
	}

	public Polyline addPolyline(PolylineOptions polylineOptions) {
		return map.addPolyline(polylineOptions);
	}

	public CameraPosition getCameraPosition() {
		return map.getCameraPosition();
	}

	public Projection getProjection() {
		return map.getProjection();
	}


	public void addOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		onMarkerClickListeners.add(listener);
	}
	public void removeOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
		onMarkerClickListeners.remove(listener);
	}
	public void addOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
		onMapLongClickListeners.add(listener);
	}
	public void removeOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
		onMapLongClickListeners.remove(listener);
	}
	public void addOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
		onCameraMoveListeners.add(listener);
	}
	public void removeOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
		onCameraMoveListeners.remove(listener);
	}
	public void addOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
		onInfoWindowClickListener.add(listener);
	}
	public void removeOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
		onInfoWindowClickListener.remove(listener);
	}
	public void addInfoWindowAdapter(GoogleMap.InfoWindowAdapter listener) {
		infoWindowAdapters.add(listener);
	}
	public void removeInfoWindowAdapter(GoogleMap.InfoWindowAdapter listener) {
		infoWindowAdapters.remove(listener);
	}

    public void addOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        onCameraIdleListeners.add(listener);
    }
    public void removeOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        onCameraIdleListeners.remove(listener);
    }


    private class Listener implements
			GoogleMap.OnMarkerClickListener,
			GoogleMap.OnMapLongClickListener,
			GoogleMap.OnCameraMoveListener,
			GoogleMap.OnInfoWindowClickListener,
			GoogleMap.InfoWindowAdapter,
            GoogleMap.OnCameraIdleListener
	{

		@Override
		public boolean onMarkerClick(Marker marker) {
			// The first listener returning true consumes the click and later ones are skipped.
			// Returning false lets the map apply its default marker-click handling.
			for (GoogleMap.OnMarkerClickListener i : onMarkerClickListeners) {
				if (i.onMarkerClick(marker)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onMapLongClick(LatLng point) {
			for (GoogleMap.OnMapLongClickListener i : onMapLongClickListeners) {
				i.onMapLongClick(point);
			}
		}

		@Override
		public void onCameraMove() {
			// An index loop re-reads size each pass, so a listener added during dispatch is also
			// reached instead of failing the iteration.
			for (int i = 0; i < onCameraMoveListeners.size(); i++) {
				onCameraMoveListeners.get(i).onCameraMove();
			}
		}

		@Override
		public void onInfoWindowClick(Marker marker) {
			for (GoogleMap.OnInfoWindowClickListener i : onInfoWindowClickListener) {
				i.onInfoWindowClick(marker);
			}
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// The first adapter returning a non-null view wins. Null from all of them lets the map
			// fall back to getInfoContents and its default frame.
			for (GoogleMap.InfoWindowAdapter i : infoWindowAdapters) {
				View v = i.getInfoWindow(marker);
				if (v != null) {
					return v;
				}
			}
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			for (GoogleMap.InfoWindowAdapter i : infoWindowAdapters) {
				View v = i.getInfoContents(marker);
				if (v != null) {
					return v;
				}
			}
			return null;
		}

		@Override
		public void onCameraIdle() {
            for (int i = 0; i < onCameraIdleListeners.size(); i++) {
                onCameraIdleListeners.get(i).onCameraIdle();
            }
		}
	}

	// Within 500 ms after the map view was shown, the camera is moved instantly instead of animated.
	private boolean moveCameraIfNeeded(CameraUpdate cameraUpdate) {
		// Example: shown at 10,000 ms, animateCamera at 10,300 ms gives a gap of 300 < 500, so the
		// camera jumps. Once the sentinel is back in place, the gap is far above 500.
		boolean zeroMapSize = Math.abs(SystemClock.elapsedRealtime() - mapViewShownTimestamp) < 500;
		if (zeroMapSize) {
			map.moveCamera(cameraUpdate);
		}
		// Clearing here means only the first animateCamera after a show can be turned into a jump.
		mapViewShownTimestamp = Long.MIN_VALUE;
		return zeroMapSize;
	}

	/**
	 * Lets callers receive the wrapper rather than the raw GoogleMap, so their listeners go
	 * through the fan-out lists.
	 */
	public interface OnMapWrpReadyCallback {
		void onMapReady(GoogleMapWrp map);
	}
}
