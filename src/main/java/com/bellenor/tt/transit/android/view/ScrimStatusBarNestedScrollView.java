/*
 * Scroll view that paints a rectangle in a colour from its styled attribute over the strip covered
 * by the top system window inset. Drawing is switched off with setWillNotDraw until a positive
 * inset has arrived through onApplyWindowInsets and ColorUtils reports the colour visible. The
 * colour setter and the insets callback each update that flag and post a redraw.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.bellenor.liban.utils.ColorUtils;
import com.bellenor.tt.cg.an.app.R;

/**
 * NestedScrollView that draws a status bar scrim over the top system window inset.
 */
public class ScrimStatusBarNestedScrollView extends NestedScrollView {

	private int statusBarInset = 0;
	private Paint statusBarScrimPaint;
	private boolean drawStatusBarScrim = false;
	
    public ScrimStatusBarNestedScrollView(final Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrimStatusBarNestedScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimStatusBarNestedScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Takes the colour at index 0 of the styleable, 0 when unset. Drawing stays off here because
     * no inset is known yet.
     */
    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimStatusBarNestedScrollView, defStyle, 0);
        if (a == null) {
            return;
        }
        statusBarScrimPaint = new Paint();
        statusBarScrimPaint.setColor(a.getColor(0, 0));
        drawStatusBarScrim = ColorUtils.isColorVisible(statusBarScrimPaint.getColor());
        a.recycle();
        setWillNotDraw(true);
    }

    public void setStatusBarScrimColor(int val) {
    	if (val != statusBarScrimPaint.getColor()) {
    		statusBarScrimPaint.setColor(val);
	    	final boolean drawStatusBarScrim2 = ColorUtils.isColorVisible(val);
	        if (drawStatusBarScrim != drawStatusBarScrim2) {
		        this.drawStatusBarScrim = drawStatusBarScrim2;
		        // With no inset yet, willNotDraw stays on; onApplyWindowInsets turns it off once a
		        // positive inset arrives.
		        if (statusBarInset > 0) {
		        	setWillNotDraw(!drawStatusBarScrim2);
		        }
	        }
	        ViewCompat.postInvalidateOnAnimation(this);
    	}
    }
    
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    	// Acts only when the top inset changes. The insets are returned as received, not consumed.
    	if (statusBarInset != insets.getSystemWindowInsetTop()) {
    		statusBarInset = insets.getSystemWindowInsetTop();
	        setWillNotDraw(statusBarInset <= 0 || !drawStatusBarScrim);
	        ViewCompat.postInvalidateOnAnimation(this);
    	}
        return insets;
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        
        if (drawStatusBarScrim && statusBarInset > 0) {
            final int sc = canvas.save();
            // Shifting by the scroll offset pins the rectangle to the top of the visible area
            // instead of letting it scroll away with the content.
            canvas.translate(getScrollX(), getScrollY());
            canvas.drawRect(0, 0, getWidth(), statusBarInset, statusBarScrimPaint);
            canvas.restoreToCount(sc);
        }
    }
}
