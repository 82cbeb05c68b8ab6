/*
 * Stand-in for Maps v1 (com.google.android.maps): a view that keeps the shown centre and span, its overlays and the
 * views pinned to points (laid out through its Projection). It draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Children whose layout params carry a point are placed through the projection on each layout
 * pass, and setting the centre or span requests a new layout.
 */
public class MapView extends ViewGroup {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    int latSpanE6 = 1000000;
    int lonSpanE6 = 1000000;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setBuiltInZoomControls(boolean on) {
        // The stand-in shows no zoom controls.
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        requestLayout();
    }

    void setSpan(int latSpanE6, int lonSpanE6) {
        // A span of one point keeps the smallest span, as a map cannot zoom in without end.
        this.latSpanE6 = Math.max(latSpanE6, 1000);
        this.lonSpanE6 = Math.max(lonSpanE6, 1000);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final int w = child.getMeasuredWidth();
            final int h = child.getMeasuredHeight();
            if (child.getLayoutParams() instanceof LayoutParams && ((LayoutParams) child.getLayoutParams()).point != null) {
                projection.toPixels(((LayoutParams) child.getLayoutParams()).point, p);
                child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
            } else {
                child.layout(0, 0, w, h);
            }
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = 81;
        public static final int MODE_MAP = 0;

        public int mode = MODE_MAP;
        public GeoPoint point;

        /**
         * The alignment is ignored: a child with a point is always laid out with its bottom centre
         * on that point, whereas Maps v1 follows the given alignment.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
        }
    }
}
