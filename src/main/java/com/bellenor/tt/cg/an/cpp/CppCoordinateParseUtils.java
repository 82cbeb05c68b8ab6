package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;

public class CppCoordinateParseUtils {

    /**
     * Parses decimal degrees, with a dot or a comma, e.g. "50.0875" and "14,4213". A malformed
     * number throws NumberFormatException; whether the point is valid is left to the caller.
     */
    public static LocPoint parseLatLng(String lat, String lng) {
        return new LocPoint((int) Math.round(parseDegrees(lat) * 1E6), (int) Math.round(parseDegrees(lng) * 1E6));
    }

    private static double parseDegrees(String value) {
        return Double.parseDouble(value.trim().replace(',', '.'));
    }
}
