/*
 * Stand-in for GoogleApiAvailability of play-services-base: Google Play services is not installed on any machine here,
 * and the maps it would serve are the stand-in in com.google.android.gms.maps, which is always present.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
