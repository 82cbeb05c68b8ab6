/*
 * Stand-in for Maps v1 (com.google.android.maps): one marked point of an ItemizedOverlay.
 */
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint point;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
