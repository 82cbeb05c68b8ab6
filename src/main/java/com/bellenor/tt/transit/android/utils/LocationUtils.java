package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.location.LocPointEx;
import com.bellenor.liban.location.LocationHandler;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.android.gms.maps.model.LatLng;

public class LocationUtils {
    /**
     * Metres covered by one dp of the map at zoom 0 on the equator (a 256 dp world).
     */
    private static final double METERS_PER_DP_AT_ZOOM_0 = 156543.03392;

    private static Context appContext;

    /**
     * The location look-ups then work with the application context, also for callers whose
     * fragment has already left its activity (a null context).
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The last known fix, if it is recent and accurate enough to stand for where the user is now;
     * else LocPoint.INVALID.
     */
    public static LocPoint getCurrLocPointOrInvalid(Context context) {
        LocPointEx locPointEx = LocationHandler.getLastKnownLocPointEx(context != null ? context : appContext);
        return LocationHandler.isAcceptableLocPointEx(locPointEx, GlobalContext.GET_LOC_MAX_AGE, GlobalContext.GET_LOC_MAX_ACCURACY)
                ? locPointEx.getLocPoint() : LocPoint.INVALID;
    }

    /**
     * The last known fix of any age; LocPoint.INVALID only if there has been none.
     */
    public static LocPoint getCurrLocPointOrDefault(Context context) {
        return LocationHandler.getLastKnownLocPoint(context != null ? context : appContext);
    }

    public static LatLng createLatLng(LocPoint locPoint) {
        return new LatLng(locPoint.getLatitude(), locPoint.getLongitude());
    }

    public static LocPoint createLocPoint(LatLng latLng) {
        return new LocPoint((int) Math.round(latLng.latitude * 1E6), (int) Math.round(latLng.longitude * 1E6));
    }

    /**
     * The map zoom at which the given distance in metres takes the given number of pixels.
     */
    public static float getZoomFrom(Resources res, double distanceMeters, int pixels) {
        double dp = pixels / res.getDisplayMetrics().density;
        return (float) (Math.log(METERS_PER_DP_AT_ZOOM_0 * dp / distanceMeters) / Math.log(2));
    }
}
