/*
 * Stand-in for Maps v1 (com.google.android.maps): follows the device location through the LocationManager while
 * enabled; it draws no marker and has no compass.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * The MapView argument is not kept, and getMyLocation gives null until an enabled provider reports
 * a first fix.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private Location location;

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            any = true;
        }
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public boolean enableCompass() {
        return false;
    }

    public void disableCompass() {
    }

    public GeoPoint getMyLocation() {
        return location == null ? null
                : new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
