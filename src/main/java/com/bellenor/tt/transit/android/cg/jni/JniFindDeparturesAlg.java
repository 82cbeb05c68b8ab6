/*
 * Declares the static native calls, implemented outside Java, for a departure search. Parameters
 * are built with FdParamsTtXCreate and FdParamsXCreate, then passed with an algorithm pointer to
 * FindDepartures or its Next and Prev forms. FdResult exposes an error code, a trip count and
 * indexed trips.
 */
package com.bellenor.tt.transit.android.cg.jni;

public class JniFindDeparturesAlg {

	/**
	 * FdTrip has only getters here, covering the trip, its stop index and times, distance,
	 * departure date and a second (Dir) stop index and date-time.
	 */
	public static native int FdTripXGetTrip(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetTimeSpan(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetDistance(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetTripStopIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetTripStopDate(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetTripStopDateTime(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetDirTripStopIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetDirTripStopDateTime(int thisPointer, Utility.JniInt pIRet);
	public static native int FdTripXGetDepartureDate(int thisPointer, Utility.JniInt pIRet);

	public static native int FdParamsTtXCreate(int[] pFromPlaces, int fromPlacesSize, Utility.JniInt pIRet);
	public static native int FdParamsTtXDispose(int thisPointer);

	public static native int FindDeparturesAlgXCreate(int ttoPointer, Utility.JniInt pIRet);
	public static native int FindDeparturesAlgXDispose(int thisPointer);

	/**
	 * The three searches share one signature: algorithm pointer, FdParams pointer and a
	 * Utility.JniInt.
	 */
	public static native int FindDeparturesAlgXFindDepartures(int thisPointer, int fdParamsPointer, Utility.JniInt pIRet);
	public static native int FindDeparturesAlgXFindNextDepartures(int thisPointer, int fdParamsPointer, Utility.JniInt pIRet);
	public static native int FindDeparturesAlgXFindPrevDepartures(int thisPointer, int fdParamsPointer, Utility.JniInt pIRet);

	public static native int FdPlaceXDispose(int thisPointer);
	public static native int FdPlaceXGetFdPlaceType(int thisPointer, Utility.JniInt pIRet);

	/**
	 * FdPlace wraps either a Location or a GroupPoi pointer, and FdPlaceXGetFdPlaceType reads back
	 * the variant's type.
	 */
	public static native int FdPlaceXLocationXCreate(int locationPointer, Utility.JniInt pIRet);
	public static native int FdPlaceXLocationXGetLocation(int thisPointer, Utility.JniInt pIRet);

	public static native int FdPlaceXGroupPoiXCreate(int groupPoiPointer, Utility.JniInt pIRet);
	public static native int FdPlaceXGroupPoiXGetGroupPoi(int thisPointer, Utility.JniInt pIRet);

	/**
	 * Unlike the int withGroupPoi flag elsewhere, punctual and advancedApiSupport are Java
	 * booleans; fdParamsTtPointer links to an FdParamsTt, which takes its own from-place array.
	 */
	public static native int FdParamsXCreate(int groupBasePointer, int fdParamsTtPointer, int departureDate, boolean punctual, boolean advancedApiSupport, int[] pFromPlaces, int fromPlacesSize, Utility.JniInt pIRet);
	public static native int FdParamsXDispose(int thisPointer);

	public static native int FdResultXDispose(int thisPointer);

	public static native int FdResultXGetFdErrorCode(int thisPointer, Utility.JniInt pIRet);
	public static native int FdResultXGetFdTripsCount(int thisPointer, Utility.JniInt pIRet);
	public static native int FdResultXGetFdTripAt(int thisPointer, int index, Utility.JniInt pIRet);
}
