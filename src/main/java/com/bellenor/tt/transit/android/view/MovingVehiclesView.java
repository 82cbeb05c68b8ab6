/*
 * Draws an endless row of four tinted vehicle icons, scrolled sideways by a fractional offset. The
 * constructor loads and tints the icons and measures one cycle of them. onMeasure uses that
 * cycle's width and the tallest icon as defaults, and onDraw tiles icons from the offset until the
 * view width is covered.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bellenor.tt.transit.android.R;

public class MovingVehiclesView extends View {
    private final Drawable[] vehicles;
    private final int spaceWidth;
    private final int vehiclesTotalWidth;
    private final int vehiclesMaxHeight;

    private float offset;

    public MovingVehiclesView(Context context) {
        this(context, null);
    }

    public MovingVehiclesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MovingVehiclesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Resources res = getResources();
        // mutate() gives each drawable its own state, so the color filters set below do not change
        // the same icons shown elsewhere.
        vehicles = new Drawable[] {
                res.getDrawable(R.drawable.veh_bus).mutate(),
                res.getDrawable(R.drawable.veh_train).mutate(),
                res.getDrawable(R.drawable.veh_trol).mutate(),
                res.getDrawable(R.drawable.veh_lightrail).mutate()
        };

        final int vehColor1 = res.getColor(R.color.moving_veh_primary);
        final int vehColor2 = res.getColor(R.color.moving_veh_secondary);

        spaceWidth = res.getDimensionPixelOffset(R.dimen.dp6);

        int vehMaxH = 0;
        int vehTotalW = 0;
        for (int i = 0; i < vehicles.length; i++) {
            final Drawable veh = vehicles[i];
            veh.setBounds(0, 0, veh.getIntrinsicWidth(), veh.getIntrinsicHeight());
            // Alternates the tints: even indexes get the secondary color, odd indexes the primary.
            veh.setColorFilter(i % 2 == 0 ? vehColor2 : vehColor1, PorterDuff.Mode.SRC_IN);
            vehMaxH = Math.max(vehMaxH, veh.getIntrinsicHeight());
            // A cycle's width counts a gap after every icon, the last one included, so the same
            // gap also falls between cycles.
            vehTotalW += veh.getIntrinsicWidth() + spaceWidth;
        }

        vehiclesMaxHeight = vehMaxH;
        vehiclesTotalWidth = vehTotalW;

        setWillNotDraw(false);
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        if (this.offset != offset) {
            this.offset = offset;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);

        // A zero width, such as one from an unspecified spec, falls back to one cycle's width.
        if (w <= 0) {
            w = vehiclesTotalWidth;
        }

        // AT_MOST caps the height at the tallest icon, EXACTLY keeps the given size, and an
        // unspecified height takes the tallest icon.
        if (hMode == MeasureSpec.AT_MOST) {
            h = Math.min(h, vehiclesMaxHeight);
        } else if (hMode != MeasureSpec.EXACTLY) {
            h = vehiclesMaxHeight;
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = (float)getWidth();
        int i = 0;

        // Offset is a fraction of one cycle: a total of 400 and an offset of 0.25 start drawing at
        // x -100. Offset 1 shifts by a whole cycle and draws the same as 0, because drawing always
        // starts with vehicles[0].
        int x = 0 - (int)((float)vehiclesTotalWidth * offset);

        canvas.save();
        canvas.translate(x, 0);
        // x tracks the current icon's left edge in view pixels while the canvas translation moves
        // in step with it; icons sit at the top because their bounds start at 0.
        while (x < w) {
            final Drawable veh = vehicles[i++ % vehicles.length];
            veh.draw(canvas);
            x += veh.getIntrinsicWidth() + spaceWidth;
            canvas.translate(veh.getIntrinsicWidth() + spaceWidth, 0);
        }
        canvas.restore();
    }
}
