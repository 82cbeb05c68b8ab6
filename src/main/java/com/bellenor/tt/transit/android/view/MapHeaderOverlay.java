/*
 * Draws a map header panel whose look is driven by a position in -1..1. Near 1 it is a flat
 * content-colored fill, and near -1 it is a collapsed handle bar with shadows. In between it is a
 * header band of varying height, with a white area fading out through a horizontal gradient, the
 * first child drawn over it, and the content color below. setPosition clamps the value,
 * parallax-scrolls and fades the first child, and can move gradientPosition with it, while
 * setGradientPosition moves only the fade. onSizeChanged sizes the shadows and rebuilds the
 * gradient shader from the width, and dispatchDraw reads all of this state on each frame.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bellenor.tt.transit.android.R;

public class MapHeaderOverlay extends FrameLayout {
    /**
     * Positions at or beyond these bounds count as the fully open or fully closed ends, so values
     * a float error short of ±1 still take the end branches in setPosition and dispatchDraw.
     */
    public final static float MIN_POSITION = -0.999999f;
    public final static float MAX_POSITION = 0.999999f;
    /**
     * Gradient band width as a fraction of the view width; a width of 1000 gives a 300-pixel band.
     */
    public final static float GRADIENT_WIDTH_MULT = 0.3f;

    private final static int WHITE = 0xFFf5f5f5;
	/**
	 * Same color with the alpha cleared, used as the transparent end of the fade and as the base
	 * to which a computed alpha byte is added.
	 */
	private final static int WHITE_TRANSPARENT = WHITE & 0x00ffffff;


	private final Drawable barShadowUpBottom;
    private final Drawable barShadowBottomUp;
    private final int barShadowHeight;

    private final int handleHeight;

    private int contentBgColor;
    private final Paint gradientPaint = new Paint();
    private final Paint whitePaint = new Paint();
    private final Paint contentBgPaint = new Paint();
    private final Paint handlePaint = new Paint();

    private float position = 0;
    private float gradientPosition = 0;
    private float whiteAlpha = 1;
    /**
     * Full header height in pixels at position 0; the drawn height is derived from it and from
     * position on each frame.
     */
    private float headerHeight;

    private int gradientWidth;


    public MapHeaderOverlay(Context context) {
        this(context, null);
    }

    public MapHeaderOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapHeaderOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);

        Resources res = context.getResources();

        contentBgColor = res.getColor(R.color.bg_window);
        barShadowUpBottom = res.getDrawable(R.drawable.bar_shadow_up_bottom);
        barShadowBottomUp = res.getDrawable(R.drawable.bar_shadow_bottom_up);

        gradientPaint.setDither(true);
        whitePaint.setColor(WHITE);
        contentBgPaint.setColor(contentBgColor);
        handlePaint.setColor(res.getColor(R.color.map_handle_bg));

        headerHeight = res.getDimensionPixelSize(R.dimen.map_header_height);
        barShadowHeight = res.getDimensionPixelSize(R.dimen.bar_shadow_horizontal_height);
        handleHeight = res.getDimensionPixelSize(R.dimen.map_header_handle_height);
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float position, boolean linked) {
        // Clamps to -1..1. The change test also fires when only the linked gradient lags behind,
        // so a linked call with an unchanged position still resyncs gradientPosition.
        position = Math.max(-1, Math.min(1, position));
        if (this.position != position || (linked && this.gradientPosition != position)) {
            this.position = position;
            if (linked)
                this.gradientPosition = position;
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                if (position >= MAX_POSITION || position <= MIN_POSITION) {
                    child.setVisibility(GONE);
                } else {
                    child.setVisibility(VISIBLE);
                    if (position >= 0) {
                        // For positive positions the child scrolls up by a third of how far the
                        // header has shrunk: headerHeight 300 and position 0.5 give a 150-pixel
                        // header and a scroll of 50.
                        int h = getCurrHeaderHeightPositivePosition();
                        child.scrollTo(0, (int)((headerHeight - h) / 3f));
                        child.setAlpha(1f);
                    } else {
                        // For negative positions the child slides sideways and fades: width 1000
                        // and position -0.5 give scrollX 250 and alpha 0.5.
                        child.scrollTo((int)(-(getWidth() / 2) * position), 0);
                        child.setAlpha(1f + position);
                    }
                }
            }
            invalidate();
        }
    }

    public void setGradientPosition(float gradientPosition) {
        gradientPosition = Math.max(-1, Math.min(1, gradientPosition));
        if (this.gradientPosition != gradientPosition) {
            this.gradientPosition = gradientPosition;
            invalidate();
        }
    }

    public void setWhiteAlpha(float whiteAlpha) {
        if (this.whiteAlpha != whiteAlpha) {
            this.whiteAlpha = whiteAlpha;
            invalidate();
        }
    }

    public void setContentBgColor(int contentBgColor) {
        if (this.contentBgColor != contentBgColor) {
            this.contentBgColor = contentBgColor;
            contentBgPaint.setColor(contentBgColor);
            invalidate();
        }
    }

    public void setHeaderHeight(int headerHeight) {
        if (this.headerHeight != (float)headerHeight) {
            this.headerHeight = (float)headerHeight;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        barShadowUpBottom.setBounds(0, 0, w, barShadowHeight);
        barShadowBottomUp.setBounds(0, 0, w, barShadowHeight);

        gradientWidth = (int)((float)w * GRADIENT_WIDTH_MULT);
        // The shader spans exactly gradientWidth pixels starting at x 0, so it is rebuilt whenever
        // the width changes, and dispatchDraw translates the canvas to place it.
        gradientPaint.setShader(createGradientShader(24, gradientWidth));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        if (position >= MAX_POSITION) {
            // Fully open: the whole view is the content color, and the children are GONE, so none
            // are drawn.
            canvas.drawColor(contentBgColor);
        } else if (position <= MIN_POSITION) {
            if (gradientPosition >= MAX_POSITION) {
                // whiteAlpha is expected in 0..1 so the result fits in one byte: 0.5 gives 127 and
                // a fill of 0x7FFFFFFF.
                int alphaI = (int)((float)0xff * whiteAlpha);
                canvas.drawColor((alphaI << 24) + 0x00ffffff);
            }
            barShadowUpBottom.draw(canvas);
            // Handle bar along the bottom edge, with its upward shadow drawn just above it.
            canvas.drawRect(0, (float)(h - handleHeight), (float)w, h, handlePaint);
            drawBarShadowBottomUp(canvas, h - handleHeight - barShadowHeight);
        } else {
            // Width of the solid white part when gradientPosition is 0: with width 1000,
            // gradientWidth is 300 and this is 700 * 0.65 = 455.
            final int staticBarW = (int)((float)(w - gradientWidth) * 0.65f);

            int gradientX;
            int headerHeight;
            if (position >= 0) {
                headerHeight = getCurrHeaderHeightPositivePosition();
                // gradientX is the right edge of the fade. With width 1000 and gradientPosition 0
                // it is 455 + 300 = 755; with gradientPosition 1 it is 1300, past the right edge,
                // so the band is white all across.
                gradientX = staticBarW + gradientWidth + (int) ((float) (w - staticBarW) * gradientPosition);
            } else {
                headerHeight = getCurrHeaderHeightNegativePosition();
                // gradientPosition -1 gives 0, pushing the whole fade off the left edge, and 0
                // gives 755 as in the positive branch, so the two formulas meet at zero.
                gradientX = (int) ((float) (staticBarW + gradientWidth) * (1 + gradientPosition));
            }

            // background left of gradient
            if (gradientX > gradientWidth)
                canvas.drawRect(0, 0, gradientX - gradientWidth, headerHeight, whitePaint);

            // gradient
            canvas.save();
            // Moves the origin to the fade's left edge so the shader, which was built from x 0,
            // lines up with it.
            canvas.translate(gradientX - gradientWidth, 0);
            canvas.drawRect(0, 0, gradientWidth, headerHeight, gradientPaint);
            canvas.restore();

            // shadow at the top
            barShadowUpBottom.draw(canvas);

            // content
            super.dispatchDraw(canvas);

            // content bottom
            canvas.drawRect(0, headerHeight, w, h, contentBgPaint);
            // Children are drawn before the content fill, so that fill covers any child pixels
            // below headerHeight; the shadow then sits just above the band's bottom.
            drawBarShadowBottomUp(canvas, headerHeight - barShadowHeight);
        }
    }

    /**
     * Builds steps colors from opaque WHITE to fully transparent, with alpha following
     * (cos(i·π/(steps-1)) + 1) / 2 · 255 so the fade eases in and out. The null positions spread
     * the stops evenly over width pixels. steps must be at least 2, since both endpoints are set
     * separately and the angle step divides by steps - 1.
     */
    private static LinearGradient createGradientShader(int steps, int width) {
        int cs[] = new int[steps];
		final double d = Math.PI / (cs.length - 1);
		cs[0] = WHITE;
		cs[cs.length - 1] = WHITE_TRANSPARENT;
		for (int i = 1; i < cs.length - 1; i++) {
			double a = Math.cos(i * d);
			int al = (int)((a + 1) / 2 * 0xff);
			cs[i] = (al << 24) + WHITE_TRANSPARENT;
		}
		return new LinearGradient(0, 0, width, 0, cs, null, Shader.TileMode.CLAMP);
    }

    private int getCurrHeaderHeightPositivePosition() {
        // Shrinks linearly: position 0 gives headerHeight, and 1 gives 0.
        return (int)(headerHeight - position * headerHeight);
    }

    private int getCurrHeaderHeightNegativePosition() {
        // Grows linearly: position 0 gives headerHeight, and -1 gives the view height minus the
        // handle, where the collapsed handle bar sits.
        return (int)(headerHeight + (-position) * (getHeight() - handleHeight - headerHeight));
    }

    /**
     * The shadow's bounds start at y 0 (set in onSizeChanged), so translating the canvas puts its
     * top edge at y.
     */
    private void drawBarShadowBottomUp(Canvas canvas, int y) {
        canvas.save();
        canvas.translate(0, y);
        barShadowBottomUp.draw(canvas);
        canvas.restore();
    }
}
