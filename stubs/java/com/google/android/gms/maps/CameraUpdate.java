/*
 * Stand-in for the Maps SDK CameraUpdate (see MapView): a new camera position, or bounds to fit into the map view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(Projection projection) {
        if (bounds != null) {
            return projection.fit(bounds, padding);
        }
        return new CameraPosition(position.target, Projection.clampZoom(position.zoom), position.tilt, position.bearing);
    }
}
