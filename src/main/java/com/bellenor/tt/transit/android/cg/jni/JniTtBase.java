/*
 * Declares the Java side of a JNI bridge: every method is static native, so the bodies live in
 * native code and this class holds no state. Callers start from an int handle and walk nested
 * collections by asking a Length method for a count, then calling that collection's getters with
 * an index. Method names chain collection segments with X, and index arguments run innermost
 * first, so a getter two levels deep takes (j, i) where i picks the outer element. Each method
 * returns an int, and most also take a JniInt holder whose value field the native side can set,
 * because Java cannot pass an int by reference.
 */
package com.bellenor.tt.transit.android.cg.jni;

import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

/**
 * Has no instance state: each call receives its handle explicitly as rusttPtr, so several handles
 * can be used side by side through the same static methods.
 */
public class JniTtBase {
	/**
	 * This is the only method here without a rusttPtr argument, so it is the starting point. It
	 * takes cppExtra and ttSourceType, returns an int, and can report back through err.
	 */
	public static native int TtBaseXCreate(int cppExtra, int ttSourceType, JniInt err);
	/**
	 * Takes the handle and no holder, so its int result is the only thing reported back. The
	 * handle is a plain int, so nothing on the Java side stops a later call from passing the same
	 * value again after this one.
	 */
	public static native int TtBaseXDispose(int rusttPtr);

	/**
	 * Takes no index because it reads one value of the top-level object rather than an element of
	 * a collection.
	 */
	public static native int TtBaseXGetTtDefPtr(int rusttPtr, JniInt err);

	/**
	 * Top-level Stops calls take only i. Calls for the ride edges under a stop add j before i, and
	 * calls for line points add k before j.
	 */
	public static native int TtBaseXStopsXGetLength(int rusttPtr, JniInt err);
	public static native int TtBaseXStopsXGetPoiInd(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXStopsXGetPoiCatInd(int i, int rusttPtr, JniInt err);

	public static native int TtBaseXStopsXRideEdgesXGetLength(int i, int rusttPtr, JniInt err);
	/**
	 * Innermost index comes first: j selects the ride edge and i the stop that owns it. For
	 * example, edge 0 of stop 3 is read as (0, 3, rusttPtr, err).
	 */
	public static native int TtBaseXStopsXRideEdgesXGetDistance(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXStopsXRideEdgesXGetStopToIndex(int j, int i, int rusttPtr, JniInt err);

	public static native int TtBaseXStopsXRideEdgesXLinePointsXGetLength(int j, int i, int rusttPtr, JniInt err);
	/**
	 * Three levels deep: k picks the line point, j its ride edge and i the stop. Longitude and
	 * latitude come back as a plain int with no second holder, so whatever precision they carry is
	 * packed into that one int.
	 */
	public static native int TtBaseXStopsXRideEdgesXLinePointsXGetLongitude(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXStopsXRideEdgesXLinePointsXGetLatitude(int k, int j, int i, int rusttPtr, JniInt err);

	/**
	 * ImageCont entries are indexed by i and their versions by j. These calls have the same shape
	 * as the image calls in JniTtComp.
	 */
	public static native int TtBaseXImageContXGetLengh(int rusttPtr, JniInt err);
	public static native int TtBaseXImageContXGetVersionsLength(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXImageContXGetResolutionType(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXImageContXGetPixelWidth(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXImageContXGetImageDataLength(int j, int i, int rusttPtr, JniInt err);
	/**
	 * Takes a caller-supplied byte array in place of the holder, so the native side writes the
	 * data into Java memory. ImageDataLength takes the same j and i and returns the matching
	 * count.
	 */
	public static native int TtBaseXImageContXGetImageData(int j, int i, int rusttPtr, byte[] imageData);

	/**
	 * Routes form a flat list indexed by i. The route stops, ride edges and notes below each add
	 * further indexes in front of i.
	 */
	public static native int TtBaseXRoutesXGetLength(int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXGetFullName(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXGetVehicleIndex(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXGetId(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXGetRouteNumber(int i, int rusttPtr, JniInt err);
	
	/**
	 * Each route stop has both a forward and a backward stop index. The Fw and Bw ride-edge groups
	 * below mirror each other with identical signatures.
	 */
	public static native int TtBaseXRoutesXStopsXGetLength(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXGetFwStopIndex(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXGetBwStopIndex(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Forward ride edges sit one level under a route stop, so the count takes (j, i) and each edge
	 * getter adds k.
	 */
	public static native int TtBaseXRoutesXStopsXFwRideEdgesXGetLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXFwRideEdgesXGetRouteStopToIndex(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXFwRideEdgesXToStopRideEdgesXGetLength(int k, int j, int i, int rusttPtr, JniInt err);
	/**
	 * ToStopRideEdges go one level deeper with l, which makes four index arguments before the
	 * handle, in the order l, k, j, i.
	 */
	public static native int TtBaseXRoutesXStopsXFwRideEdgesXToStopRideEdgesXGetStopInd(int l, int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXFwRideEdgesXToStopRideEdgesXGetStopReInd(int l, int k, int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Mirror of the forward group above, differing only in the Bw segment, so any change to one
	 * group's native signatures needs the same change in the other.
	 */
	public static native int TtBaseXRoutesXStopsXBwRideEdgesXGetLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXBwRideEdgesXGetRouteStopToIndex(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXBwRideEdgesXToStopRideEdgesXGetLength(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXBwRideEdgesXToStopRideEdgesXGetStopInd(int l, int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXStopsXBwRideEdgesXToStopRideEdgesXGetStopReInd(int l, int k, int j, int i, int rusttPtr, JniInt err);
						
	/**
	 * Route notes are indexed by j under route i. Symbol, text and type are each returned as a
	 * single int.
	 */
	public static native int TtBaseXRoutesXNotesXGetLength(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXNotesXGetSymbol(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXNotesXGetText(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXRoutesXNotesXGetType(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * POI categories form a flat list indexed by i. The pois inside a category are indexed by j in
	 * front of i.
	 */
	public static native int TtBaseXPoiCatsXGetLength(int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXGetId(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXGetIconIndex(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXGetTypeFlags(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXGetName(int i, int rusttPtr, JniInt err);
	
	/**
	 * j selects the poi and i its category. Location comes back as a single int, just like the id
	 * and the name.
	 */
	public static native int TtBaseXPoiCatsXPoisXGetLength(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXGetId(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXGetName(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXGetLocation(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Notes under a poi add k in front of (j, i), giving three indexes before the handle.
	 */
	public static native int TtBaseXPoiCatsXPoisXNotesXGetLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXNotesXGetTtFontChar(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXNotesXGetIconIndex(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXNotesXGetText(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXNotesXGetSymbol(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXNotesXGetType(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXNotesXGetFlags(int k, int j, int i, int rusttPtr, JniInt err);
	
	public static native int TtBaseXPoiCatsXPoisXGenerateFullName(int k, int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXGenerateDescName(int k, int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * The zoom-level count takes the poi and category indexes, and each zoom-level getter adds k.
	 */
	public static native int TtBaseXPoiCatsXPoisXZoomLevelsXGetLength(int j, int i, int rusttPtr, JniInt err);
	public static native int TtBaseXPoiCatsXPoisXZoomLevelsXGetZoomLevel(int k, int j, int i, int rusttPtr, JniInt err);

	/**
	 * Vehicle categories form a flat list indexed by i. Color and icon index are each a single int
	 * per category.
	 */
	public static native int TtBaseXVehicleCatsXGetLength(int rusttPtr, JniInt err);
	public static native int TtBaseXVehicleCatsXGetId(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehicleCatsXGetColor(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehicleCatsXGetIconIndex(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehicleCatsXGetName(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehicleCatsXGenerateName(int k, int j, int i, int rusttPtr, JniInt err);

	public static native int TtBaseXVehicleCatsXGetTripNameStyleInd(int j, int i, int rusttPtr, JniInt err);
	

	/**
	 * Vehicles form a flat list indexed by i. GetVehicleCatIndex returns an int per vehicle, read
	 * through the same handle.
	 */
	public static native int TtBaseXVehiclesXGetLength(int rusttPtr, JniInt err);
	public static native int TtBaseXVehiclesXGetId(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehiclesXGetAbbrev(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehiclesXGetName(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXVehiclesXGetVehicleCatIndex(int i, int rusttPtr, JniInt err);
	
	public static native int TtBaseXVehiclesXGetTripNameStyleInd(int j, int i, int rusttPtr, JniInt err);
	
	/**
	 * Trip name styles form a flat list indexed by i only. Every attribute (padding, colors,
	 * typefaces, sizes, alignment) has its own native call, so reading one full style takes over
	 * two dozen crossings into native code.
	 */
	public static native int TtBaseXTripNameStylesXGetLength(int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetTag(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetFlags(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetBackgIconInd(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetBackgIconColorFilter(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetBackgIconScalePixelX(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetBackgIconScalePixelY(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetForegIconInd(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetForegIconColorFilter(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetForegIconPrimTextPaddingLeft(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetForegIconPrimTextPaddingTop(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPaddingLeft(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPaddingTop(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPaddingRight(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPaddingBottom(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextColor(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextTypeface(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextStyle(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextEllipsize(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextSize(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextVerticalAlign(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextHorizontalAlign(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetPrimTextMaxWidth(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetSecTextColor(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetSecTextTypeface(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetSecTextStyle(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetSecTextEllipsize(int i, int rusttPtr, JniInt err);
	public static native int TtBaseXTripNameStylesXGetSecTextSize(int i, int rusttPtr, JniInt err);
}
