/*
 * Holds a point as two ints in millionths of a degree, written and read latitude first. Static
 * helpers clamp latitude, wrap longitude and project a point along a bearing on a sphere of
 * EARTH_RADIUS_M, which getDistanceFrom also uses. Equality, hashing and ordering compare the raw
 * E6 values.
 */
package com.bellenor.liban.location;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;

/**
 * A point on the earth, in millionths of a degree (E6). INVALID is a point out of range.
 */
public class LocPoint extends ApiParcelable implements Comparable<LocPoint> {
	public static final ApiCreator<LocPoint> CREATOR = new ApiCreator<LocPoint>() {
		@Override public LocPoint create(ApiDataInput in) { return new LocPoint(in); }
		@Override public LocPoint[] newArray(int size) { return new LocPoint[size]; }
	};

	/**
	 * Integer.MIN_VALUE lies outside both ranges, so isValid is false for it.
	 */
	public static final LocPoint INVALID = new LocPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);

	private static final double EARTH_RADIUS_M = 6371000.0;

	private final int latE6;
	private final int lngE6;

	public LocPoint(int latE6, int lngE6) {
		this.latE6 = latE6;
		this.lngE6 = lngE6;
	}

	public LocPoint(ApiDataInput in) {
		latE6 = in.readInt();
		lngE6 = in.readInt();
	}

	@Override
	public void save(ApiDataOutput out, int flags) {
		out.write(latE6);
		out.write(lngE6);
	}

	/**
	 * Clamped to -90 to 90 degrees.
	 */
	public static int normalizeLat(int latE6) {
		return Math.max(-90000000, Math.min(90000000, latE6));
	}

	/**
	 * Wrapped into -180 (included) to 180 degrees.
	 */
	public static int normalizeLng(int lngE6) {
		// Long arithmetic keeps the addition of 180,000,000 from overflowing; e.g. 190,000,000
		// gives 10,000,000 after the modulo, then -170,000,000.
		long ret = ((long) lngE6 + 180000000L) % 360000000L;
		// Java's remainder keeps the dividend's sign, so a negative one is lifted; e.g.
		// -190,000,000 gives -10,000,000, then 350,000,000, then 170,000,000. Exactly 180,000,000
		// comes out as -180,000,000.
		if (ret < 0) ret += 360000000L;
		return (int) (ret - 180000000L);
	}

	/**
	 * The point at the given distance (in metres) from lat, lng (in degrees) in the direction of
	 * azimuth (degrees clockwise from the north).
	 */
	public static LocPoint getGpsByBaseGpsAndDistanceAndAzimuth(double lat, double lng, double distance, double azimuth) {
		double lat1 = Math.toRadians(lat);
		double lng1 = Math.toRadians(lng);
		double bearing = Math.toRadians(azimuth);
		// Distance as an angle at the earth's centre, in radians; 6,371 m is 0.001 rad.
		double angDist = distance / EARTH_RADIUS_M;
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angDist) + Math.cos(lat1) * Math.sin(angDist) * Math.cos(bearing));
		double lng2 = lng1 + Math.atan2(Math.sin(bearing) * Math.sin(angDist) * Math.cos(lat1), Math.cos(angDist) - Math.sin(lat1) * Math.sin(lat2));
		// The longitude from atan2 may leave -180 to 180 degrees, so normalizeLng wraps it;
		// latitude is clamped after rounding.
		return new LocPoint(normalizeLat((int) Math.round(Math.toDegrees(lat2) * 1E6)), normalizeLng((int) Math.round(Math.toDegrees(lng2) * 1E6)));
	}

	public int getLatitudeE6() {
		return latE6;
	}

	public int getLongitudeE6() {
		return lngE6;
	}

	public double getLatitude() {
		return latE6 / 1E6;
	}

	public double getLongitude() {
		return lngE6 / 1E6;
	}

	public boolean isValid() {
		return latE6 >= -90000000 && latE6 <= 90000000 && lngE6 >= -180000000 && lngE6 <= 180000000;
	}

	/**
	 * In metres, along the earth's surface.
	 */
	public double getDistanceFrom(LocPoint other) {
		double lat1 = Math.toRadians(getLatitude());
		double lat2 = Math.toRadians(other.getLatitude());
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(other.getLongitude() - getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Math.min keeps rounding from pushing sqrt(a) above 1, where asin would give NaN.
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
	}

	/**
	 * By latitude, then by longitude.
	 */
	@Override
	public int compareTo(LocPoint other) {
		// Integer.compare, unlike a subtraction, can't overflow with values such as INVALID's.
		return latE6 != other.latE6 ? Integer.compare(latE6, other.latE6) : Integer.compare(lngE6, other.lngE6);
	}

	@Override
	public int hashCode() {
		int hash = 17;
		hash = 29 * hash + latE6;
		hash = 29 * hash + lngE6;
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LocPoint)) return false;
		LocPoint other = (LocPoint) o;
		return latE6 == other.latE6 && lngE6 == other.lngE6;
	}

	@Override
	public String toString() {
		return getLatitude() + "," + getLongitude();
	}
}
