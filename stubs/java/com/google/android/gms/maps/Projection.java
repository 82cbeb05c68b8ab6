/*
 * Stand-in for the Maps SDK Projection (see MapView): Web Mercator between the map's camera and the pixels of the map
 * view, 256 dp for the whole world at zoom 0, the camera target at the centre of the view less its padding.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps camera target and zoom onto view pixels with Web Mercator, centred in the padded view.
 * Unlike the Maps SDK, which takes bearing and tilt into account, this stub ignores both, so the
 * four visible corners always form a rectangle aligned with latitude and longitude.
 */
public final class Projection {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final CameraPosition camera;
    private final int width, height, paddingLeft, paddingTop, paddingRight, paddingBottom;
    private final float density;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = worldSize(camera.zoom);
        return new Point((int) Math.round(centerX() + (x(location) - x(camera.target)) * scale),
                (int) Math.round(centerY() + (y(location) - y(camera.target)) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = worldSize(camera.zoom);
        double x = x(camera.target) + (point.x - centerX()) / scale;
        double y = y(camera.target) + (point.y - centerY()) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    CameraPosition fit(LatLngBounds bounds, int padding) {
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double spanX = x(bounds.northeast) - x(bounds.southwest);
        if (spanX < 0) {
            spanX += 1;
        }
        double spanY = y(bounds.southwest) - y(bounds.northeast);
        double freeX = Math.max(1, width - paddingLeft - paddingRight - 2 * padding);
        double freeY = Math.max(1, height - paddingTop - paddingBottom - 2 * padding);
        double zoom = Math.min(log2(freeX / (spanX * worldSize(0))), log2(freeY / (spanY * worldSize(0))));
        return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom), 0, 0);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private double worldSize(float zoom) {
        return 256 * density * Math.pow(2, zoom);
    }

    private double centerX() {
        return paddingLeft + (width - paddingLeft - paddingRight) / 2.0;
    }

    private double centerY() {
        return paddingTop + (height - paddingTop - paddingBottom) / 2.0;
    }

    private static double x(LatLng location) {
        return (location.longitude + 180) / 360;
    }

    private static double y(LatLng location) {
        double sin = Math.sin(Math.toRadians(location.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
