/*
 * Pairs a LocPoint with its accuracy and the elapsed-realtime moment of the fix, built from an
 * Android Location by create. Age is measured on the SystemClock.elapsedRealtime clock, the same
 * one behind Location's elapsed-realtime nanos.
 */
package com.bellenor.liban.location;

import android.location.Location;
import android.os.SystemClock;

/**
 * A location fix: its point, its accuracy (metres) and when it was taken.
 */
public class LocPointEx {
	/**
	 * Worst accuracy and an age of Long.MAX_VALUE, so no age or accuracy limit accepts it.
	 */
	static final LocPointEx INVALID = new LocPointEx(LocPoint.INVALID, Float.MAX_VALUE, Long.MIN_VALUE);

	private final LocPoint locPoint;
	private final float accuracy;
	private final long elapsedRealtimeMillis;

	LocPointEx(LocPoint locPoint, float accuracy, long elapsedRealtimeMillis) {
		this.locPoint = locPoint;
		this.accuracy = accuracy;
		this.elapsedRealtimeMillis = elapsedRealtimeMillis;
	}

	static LocPointEx create(Location location) {
		if (location == null) return INVALID;
		return new LocPointEx(new LocPoint((int) Math.round(location.getLatitude() * 1E6), (int) Math.round(location.getLongitude() * 1E6)),
				location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE,
				location.getElapsedRealtimeNanos() / 1000000L);
	}

	public LocPoint getLocPoint() {
		return locPoint;
	}

	public boolean isValid() {
		return locPoint.isValid();
	}

	float getAccuracy() {
		return accuracy;
	}

	long getAgeMillis() {
		// Long.MIN_VALUE marks INVALID; subtracting it would overflow.
		if (elapsedRealtimeMillis == Long.MIN_VALUE) return Long.MAX_VALUE;
		return SystemClock.elapsedRealtime() - elapsedRealtimeMillis;
	}
}
