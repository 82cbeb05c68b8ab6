/*
 * Stand-in for the Maps SDK BitmapDescriptor (see maps/MapView): the served one wraps an image held by Google Play
 * services; this one holds the bitmap itself.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
