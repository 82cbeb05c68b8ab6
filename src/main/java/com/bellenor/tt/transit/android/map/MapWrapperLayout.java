/*
 * A RelativeLayout meant to hold the map, doing two things. It forwards touches to a custom
 * info-window view by shifting each event into that view's coordinates, computed from the marker's
 * screen point. It also paints a scrim colour, read from a styled attribute, over the top
 * status-bar inset. Touch forwarding needs init(GoogleMap) and setMarkerWithInfoWindow first, and
 * the scrim depends on window insets arriving.
 */
package com.bellenor.tt.transit.android.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.core.view.ViewCompat;

import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.tt.cg.an.app.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout {
    private GoogleMap map;
    /**
     * These three are set together by setMarkerWithInfoWindow and describe where the info window
     * is drawn relative to the marker.
     */
    private Marker marker;
    private View infoWindow;
    private int bottomOffsetPixels;

    public MapWrapperLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private int statusBarInset = 0;
    private boolean drawStatusBarScrim = false;
    private Paint statusBarScrimPaint;
    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MapWrapperLayout, defStyle, 0);
        // On this early return the paint stays null and drawStatusBarScrim stays false, so
        // dispatchDraw never touches the paint.
        if (a == null) {
            return;
        }

        statusBarScrimPaint = new Paint();
        // Index 0 is the first attribute of the MapWrapperLayout styleable. A transparent default
        // disables the scrim.
        statusBarScrimPaint.setColor(a.getColor(0, Color.TRANSPARENT));
        drawStatusBarScrim = ColorUtils.isColorVisible(statusBarScrimPaint.getColor());

        a.recycle();

        // Drawing stays off until onApplyWindowInsets finds a positive top inset with a visible
        // scrim colour.
        setWillNotDraw(true);
    }

    /**
     * Without this map, dispatchTouchEvent never forwards touches.
     */
    public void init(GoogleMap map) {
        this.map = map;
    }

    public void closeInfoWindowIfAny() {
        if (marker != null) {
            marker.hideInfoWindow();
        }
    }

    public void setMarkerWithInfoWindow(Marker marker, View infoWindow, int bottomOffsetPixels) {
        this.marker = marker;
        this.infoWindow = infoWindow;
        this.bottomOffsetPixels = bottomOffsetPixels;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Forwarding applies only while that marker's window is actually shown.
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            // Make a copy of the MotionEvent and adjust its location
            // so that it is relative to the info window's top left corner.
            Point p = map.getProjection().toScreenLocation(marker.getPosition());

            MotionEvent copyEv = MotionEvent.obtain(ev);
            // The window is taken to sit centred above the marker, with its bottom
            // bottomOffsetPixels above it. Example: marker at (500,800), window 200x100, offset 20
            // gives a shift of (-400,-680), so a touch at (450,720) lands at (50,40) inside the
            // window.
            copyEv.offsetLocation(
                    -p.x + infoWindow.getWidth() / 2,
                    -p.y + infoWindow.getHeight() + bottomOffsetPixels);

            // Dispatch the adjusted MotionEvent to the view.
            ret = infoWindow.dispatchTouchEvent(copyEv);
            // The copy comes from MotionEvent's pool, so it is returned after use, while the
            // original stays untouched for super.
            copyEv.recycle();
        }

        // A touch consumed by the info window never reaches the map underneath.
        return ret || super.dispatchTouchEvent(ev);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Work is done only when the top inset changes, so repeated identical insets cause no
        // redraws.
        if (statusBarInset != insets.getSystemWindowInsetTop()) {
            statusBarInset = insets.getSystemWindowInsetTop();
            // Turns drawing back on only when there is both a top inset and a visible scrim.
            setWillNotDraw(statusBarInset <= 0 || !drawStatusBarScrim); // no need to draw
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // The insets are returned unchanged, so children still receive them.
        return insets;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawStatusBarScrim && statusBarInset > 0) {
            // Draw the scrim over the area behind the status bar.
            final int count = canvas.save();
            // Shifting by the scroll offset keeps the scrim at the top of the visible area.
            // save/restoreToCount undoes that shift for later drawing.
            canvas.translate(getScrollX(), getScrollY());
            canvas.drawRect(0, 0, getWidth(), statusBarInset, statusBarScrimPaint);
            canvas.restoreToCount(count);
        }
    }
}
