/*
 * Stand-in for the Maps SDK Polyline (see maps/MapView): one line of the stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Polyline {
    private final GoogleMap map;

    public Polyline(GoogleMap map) {
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }
}
