/*
 * Stand-in for Maps v1 (com.google.android.maps): a layer of a MapView. The stand-in map draws no tiles and no layers.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }
}
