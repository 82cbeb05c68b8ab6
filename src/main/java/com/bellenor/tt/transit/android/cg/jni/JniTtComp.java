/*
 * Native entry points using the same handle-plus-index access as JniTtBase, here covering trips
 * with their notes and stops, trip paths with their ride edges, images, and two calls that take a
 * ttFile. Arguments follow the same order: innermost index first, then outer indexes, then the
 * rusttPtr handle, then an out-holder. Some getters take a JniBoolean in place of a JniInt, so the
 * holder type varies by method rather than following one fixed convention.
 */
package com.bellenor.tt.transit.android.cg.jni;

import com.bellenor.tt.transit.android.cg.jni.Utility.JniBoolean;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

public class JniTtComp {
	public static native int TtCompXCreate(int cppExtra, int ttSourceType, JniInt err);
	public static native int TtCompXDispose(int rusttPtr);

	/**
	 * Returns an int read through the comp handle. Both this result and rusttPtr are plain ints,
	 * so nothing in the types ties one kind of handle to the other.
	 */
	public static native int TtCompXGetTtBasePtr(int rusttPtr, JniInt err);

	public static native int TtCompXTripsXGetLength(int rusttPtr, JniInt err);
	public static native int TtCompXTripsXGetFullName(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXGetFullNameWithSymbols(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXGetCalendarPtr(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXGetTripPathIndex(int i, int rusttPtr, JniInt err);
	/**
	 * The holder here is a JniBoolean, so its value field can carry only true or false back.
	 */
	public static native int TtCompXTripsXGetHasDelayInfo(int i, int rusttPtr, JniBoolean err);
	public static native int TtCompXTripsXGenerateName(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXGetTripNameStyleInd(int j, int i, int rusttPtr, JniInt err);
	
	public static native int TtCompXTripsXNotesXGetLength(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXNotesXGetTtFontChar(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXNotesXGetIconIndex(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXNotesXGetText(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXNotesXGetSymbol(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXNotesXGetIsImportant(int j, int i, int rusttPtr, JniBoolean err);
	public static native int TtCompXTripsXNotesXGetType(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXNotesXGetFlags(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Trip stops are indexed by j under trip i. In-time and out-time come from two separate
	 * getters, so a stop can report a different value for each.
	 */
	public static native int TtCompXTripsXStopsXGetLength(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXGetStopIndex(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXGetInTime(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXGetOutTime(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXGetDistance(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Notes under a trip stop add k in front of (j, i), with the same getters as trip-level notes
	 * apart from GetIsImportant.
	 */
	public static native int TtCompXTripsXStopsXNotesXGetLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXNotesXGetTtFontChar(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXNotesXGetIconIndex(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXNotesXGetText(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXNotesXGetSymbol(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXNotesXGetType(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripsXStopsXNotesXGetFlags(int k, int j, int i, int rusttPtr, JniInt err);
	
	public static native int TtCompXTripPathsXGetLength(int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXGetVehicleIndex(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXGetRouteIndex(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXGetRoutePathIndex(int i, int rusttPtr, JniInt err);
	/**
	 * The direction comes back through a JniBoolean holder rather than as an index.
	 */
	public static native int TtCompXTripPathsXGetRoutePathDirection(int i, int rusttPtr, JniBoolean err);
	
	public static native int TtCompXTripPathsXTripPathRideEdgesXGetLength(int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXTripPathRideEdgesXGetRpStopIndex(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXTripPathRideEdgesXGetRpRideEdgeIndex(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * ToStopRideEdges sit under each trip path ride edge, so the count takes (j, i) and the
	 * element getters add k.
	 */
	public static native int TtCompXTripPathsXTripPathRideEdgesXToStopRideEdgesXGetLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXTripPathRideEdgesXToStopRideEdgesXGetStopInd(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXTripPathsXTripPathRideEdgesXToStopRideEdgesXGetStopReInd(int k, int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Same image calls as in JniTtBase, read here through a comp handle.
	 */
	public static native int TtCompXImageContXGetLengh(int rusttPtr, JniInt err);
	public static native int TtCompXImageContXGetVersionsLength(int i, int rusttPtr, JniInt err);
	public static native int TtCompXImageContXGetResolutionType(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXImageContXGetPixelWidth(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXImageContXGetImageDataLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtCompXImageContXGetImageData(int j, int i, int rusttPtr, byte[] imageData);
	
	/**
	 * Save and Update take a ttFile int and the handle with no holder, so the int result is their
	 * only report back.
	 */
	public static native int TtCompXSaveTimetable(int ttFile, int rusttPtr);
	public static native int TtCompXUpdateTimetable(int ttFile, int rusttPtr);
}
