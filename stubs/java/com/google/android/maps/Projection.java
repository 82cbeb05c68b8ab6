/*
 * Stand-in for Maps v1 (com.google.android.maps): turns points into pixels of the MapView by a plain linear mapping
 * of the shown span onto the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        final GeoPoint center = mapView.getMapCenter();
        out.x = mapView.getWidth() / 2
                + (int) ((long) (in.getLongitudeE6() - center.getLongitudeE6()) * mapView.getWidth() / mapView.lonSpanE6);
        out.y = mapView.getHeight() / 2
                - (int) ((long) (in.getLatitudeE6() - center.getLatitudeE6()) * mapView.getHeight() / mapView.latSpanE6);
        return out;
    }
}
