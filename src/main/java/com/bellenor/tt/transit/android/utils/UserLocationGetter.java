/*
 * Tracks the device location between start and stop and reports each fix to one optional listener.
 * start registers a single listener with the network provider and, when fine is set, also with
 * GPS. Every fix is stored, then passed to onLocationFix, and also to onSufficientLocationFix when
 * its accuracy is within the threshold. The give-up timer runs separately: setDelayedHandler
 * schedules it and only cancelDelayedHandler removes it, so the caller must cancel it once a good
 * fix arrives and call stop to end updates.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Follows the user's location between start and stop, from the network and, when fine, also from
 * GPS. A fix within the wanted accuracy is sufficient; setDelayedHandler gives up after a while
 * when none comes.
 */
public class UserLocationGetter
{
	/**
	 * On each fix onLocationFix runs first, then onSufficientLocationFix for the same fix if it is
	 * accurate enough. onCannotGetSufficientLocation comes only from the delayed timer.
	 */
	public interface OnLocationFixListener
	{
		void onLocationFix(Location location);
		void onSufficientLocationFix(Location location);
		void onCannotGetSufficientLocation();
	}
	
	/**
	 * Limits on Location.getAccuracy in metres. With fine set, a fix of 80 m is sufficient and one
	 * of 150 m is not.
	 */
	private static final float SUFFICIENT_ACCURACY_FINE = 100;
	private static final float SUFFICIENT_ACCURACY_COARSE = 2000;
	private static final long MAX_WAIT_MILLIS = 30000;
	
	private final LocationManager locationManager;
	private final boolean fine;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so giveUp runs on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	private OnLocationFixListener onLocationFixListener;
	/**
	 * Set by every fix, even with no listener, and never cleared by stop.
	 */
	private Location lastLocation;
	
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastLocation = location;
			if (onLocationFixListener != null) {
				onLocationFixListener.onLocationFix(location);
				if (isSufficient(location)) onLocationFixListener.onSufficientLocationFix(location);
			}
		}
		@Override public void onStatusChanged(String provider, int status, Bundle extras) { }
		@Override public void onProviderEnabled(String provider) { }
		@Override public void onProviderDisabled(String provider) { }
	};
	
	/**
	 * Not removed when a sufficient fix arrives, so without cancelDelayedHandler it still fires
	 * after a success.
	 */
	private final Runnable giveUp = new Runnable() {
		@Override
		public void run() {
			// Reads the listener when it fires, so a listener set after scheduling receives the
			// callback.
			if (onLocationFixListener != null) onLocationFixListener.onCannotGetSufficientLocation();
		}
	};
	
	public UserLocationGetter(Context context, boolean fine)
	{
		this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		this.fine = fine;
	}
	
	/**
	 * Without the location permission nothing is followed.
	 */
	public void start()
	{
		// Each provider has its own try block, so a missing or forbidden network provider does not
		// stop the GPS request. Zero minimum time and distance ask for every update.
		try {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		} catch (SecurityException | IllegalArgumentException e) { }
		try {
			if (fine) locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} catch (SecurityException | IllegalArgumentException e) { }
	}
	
	public void stop()
	{
		// The same listener was registered for both providers, so this one call ends updates from
		// both.
		locationManager.removeUpdates(locationListener);
	}
	
	public void setOnLocationFixListener(OnLocationFixListener l)
	{
		this.onLocationFixListener = l;
	}
	
	public void setDelayedHandler()
	{
		// Each call posts another copy; a second call without cancelling gives two give-up
		// callbacks, though removeCallbacks clears all copies.
		handler.postDelayed(giveUp, MAX_WAIT_MILLIS);
	}
	
	public void cancelDelayedHandler()
	{
		handler.removeCallbacks(giveUp);
	}
	
	/**
	 * The last fix since start, else the last one the device knows; null when there is none.
	 */
	public Location getLastLocation()
	{
		return lastLocation != null ? lastLocation : getLastKnownLocation(locationManager);
	}
	
	public static Places.Location tryGetCurrentLocation(Context context)
	{
		// Ignores any tracking instance and only asks the system for its cached fixes.
		final Location l = getLastKnownLocation((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
		return l == null ? null : new Places.Location(l.getLatitude(), l.getLongitude());
	}
	
	private boolean isSufficient(Location location)
	{
		// A fix that reports no accuracy is never sufficient.
		return location.hasAccuracy() && location.getAccuracy() <= (fine ? SUFFICIENT_ACCURACY_FINE : SUFFICIENT_ACCURACY_COARSE);
	}
	
	/**
	 * The newest of the providers' last fixes.
	 */
	private static Location getLastKnownLocation(LocationManager locationManager)
	{
		Location ret = null;
		try {
			// getProviders(true) lists only enabled providers.
			for (String provider : locationManager.getProviders(true)) {
				final Location l = locationManager.getLastKnownLocation(provider);
				// Compares fix times in milliseconds; on equal times the provider listed first is
				// kept.
				if (l != null && (ret == null || l.getTime() > ret.getTime())) ret = l;
			}
		} catch (SecurityException e) { }
		return ret;
	}
}
