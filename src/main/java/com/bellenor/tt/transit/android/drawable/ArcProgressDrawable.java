/*
 * Draws a filled circle that shows progress as an arc, reading the drawable level as a sweep in
 * degrees. A level of 0 or below draws only the background oval, 360 or above draws a full
 * foreground oval, and any level in between draws the background oval with a stroked foreground
 * arc on top. A level change triggers a redraw, and alpha, colour filter and foreground colour are
 * applied to the paints together so the parts stay matched.
 */
package com.bellenor.tt.transit.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.bellenor.liban.utils.ViewUtils;

public class ArcProgressDrawable extends Drawable {

	private final float strokeWidth;
	private final float strokeWidthHalf;
	
	private final RectF rectF = new RectF();
	
	private final Paint paintBg;
	private final Paint paintFg;
	private final Paint paintFgProgress;
	
	public ArcProgressDrawable(Context ctx, int bgColor, int fgColor)
	{
		strokeWidth = ViewUtils.getPixelsFromDp(ctx, 4);
		strokeWidthHalf = strokeWidth / 2.0f;		
		
		paintBg = new Paint();
		paintBg.setColor(bgColor);		
		paintBg.setAntiAlias(true);
		paintBg.setStyle(Paint.Style.FILL);
		
		paintFg = new Paint(paintBg);
		paintFg.setColor(fgColor);
		
		paintFgProgress = new Paint();
		paintFgProgress.setColor(fgColor);
		paintFgProgress.setAntiAlias(true);
		paintFgProgress.setStyle(Paint.Style.STROKE);
		paintFgProgress.setStrokeWidth(strokeWidth);
	}
	
	@Override
	public void draw(Canvas canvas) {
		rectF.set(0, 0, canvas.getWidth(), canvas.getHeight());
		
		if (getLevel() <= 0)
		{			
			canvas.drawOval(rectF, paintBg);
		}
		else if (getLevel() >= 360)
		{
			canvas.drawOval(rectF, paintFg);
		}
		else
		{			
			canvas.drawOval(rectF, paintBg);
			
			// The stroke is centred on the oval's edge, so insetting by half the stroke width
			// keeps the whole ring inside the canvas.
			rectF.set(strokeWidthHalf, strokeWidthHalf, canvas.getWidth() - strokeWidthHalf, canvas.getHeight() - strokeWidthHalf);
			// Starting at -90 puts the arc's start at the top, and the level is the clockwise
			// sweep, so a level of 90 draws a quarter ring from top to right.
			canvas.drawArc(rectF, -90, getLevel(), false, paintFgProgress);			
		}
	}

	protected boolean onLevelChange(int level) {
		invalidateSelf();
		return true;
	}
	
	public void setAlpha(int alpha)
	{
		paintBg.setAlpha(alpha);
		paintFg.setAlpha(alpha);
		paintFgProgress.setAlpha(alpha);
	}

	public void setColorFilter(ColorFilter cf)
	{
		paintBg.setColorFilter(cf);
		paintFg.setColorFilter(cf);
		paintFgProgress.setColorFilter(cf);
	}
	
	public void setColorFg(int color)
	{
		// Both foreground paints always carry the same colour, so checking one is enough, and an
		// unchanged colour skips the redraw.
		if (paintFg.getColor() != color)
		{
			paintFg.setColor(color);
			paintFgProgress.setColor(color);
			invalidateSelf();
		}
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
}
