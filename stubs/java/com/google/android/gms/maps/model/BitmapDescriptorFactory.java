/*
 * Stand-in for the Maps SDK BitmapDescriptorFactory (see maps/MapView): the served one needs Google Play services to
 * be initialised; this one wraps the bitmap directly.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }
}
