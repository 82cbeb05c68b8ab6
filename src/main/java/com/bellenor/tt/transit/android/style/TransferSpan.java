/*
 * Replaces its text run with a tinted transfer icon followed by the run's own characters, drawn in
 * a separate text paint at the host paint's size. getSize and draw each call setupDraw first,
 * which fills the shared layout fields: the icon box relative to the baseline, and the text offset
 * and width. getSize stretches line metrics to the padded icon box and returns the combined width,
 * and draw paints from that same layout.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class TransferSpan extends ReplacementSpan {

    private final int textPaddingLeft;
    private final int textPaddingRight;
    private final int foregIconPaddingHor;
    private final int foregIconPaddingVert;

    private final TextPaint paintName;

    private final Drawable foregIconDrawable;
    private final RectF foregIconBounds = new RectF();

    private float textX;
    private float textSize;
    private String primText;
    private float primTextWidth;
    private CharSequence text;

    /**
     * The icon is tinted with foreColorIcon here, while the text paint gets its size only later in
     * setupDraw.
     */
    public TransferSpan(final Context context, final int foreColorIcon, final int foreColorText) {
        foregIconDrawable = BitmapUtils.getColoredDrawable(context, R.drawable.ic_transfer_white, foreColorIcon);
        foregIconPaddingHor = ViewUtils.getPixelsFromDp(context, 0);
        foregIconPaddingVert = ViewUtils.getPixelsFromDp(context, 1);
        textPaddingLeft = ViewUtils.getPixelsFromDp(context, 0);
        textPaddingRight = ViewUtils.getPixelsFromDp(context, 0);

        paintName = new TextPaint();
        paintName.setColor(foreColorText);
        paintName.setStyle(Paint.Style.FILL);
        paintName.setAntiAlias(true);
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
        setupDraw(text, start, end, paint.getTextSize());

        // Line metrics come only from the icon box padded by foregIconPaddingVert (1dp), so the
        // line is tall enough for the icon.
        if (fm != null) {
            paintName.getFontMetricsInt();

            int top = Math.round(foregIconBounds.top) - foregIconPaddingVert;
            fm.ascent = top;
            fm.top = top;

            int bottom = Math.round(foregIconBounds.bottom) + foregIconPaddingVert;
            fm.descent = bottom;
            fm.bottom = bottom;
        }

        // For example, a 24px icon with zero padding and 30px of text gives 54; with no text, the
        // horizontal padding is added after the icon instead.
        if (primTextWidth > 0)
            return Math.round(foregIconBounds.right + textPaddingLeft + primTextWidth + textPaddingRight);
        else
            return Math.round(foregIconBounds.right + foregIconPaddingHor);
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        setupDraw(text, start, end, paint.getTextSize());

        canvas.save();
        // The origin moves to the run's start on the baseline for the text, then to the icon's
        // top-left corner for the drawable.
        canvas.translate(x, y);
        if (primTextWidth > 0)
            canvas.drawText(primText, textX, 0, paintName);
        canvas.translate(foregIconBounds.left, foregIconBounds.top);
        foregIconDrawable.draw(canvas);
        canvas.restore();
    }

    private void setupDraw(final CharSequence text, final int start, final int end, final float textSize) {
        // Layout is recomputed only on the first call or when the text size changes; otherwise the
        // cached values stay even if text, start or end differ.
        if (this.text != null && this.textSize == textSize)
            return;
        this.text = text;
        this.textSize = textSize;

        final float h = foregIconDrawable.getIntrinsicHeight();
        // With h = 42, the offset h/4.2 is 10, so top is -32 and bottom is 10, and the icon hangs
        // 10px below the baseline.
        foregIconBounds.set(foregIconPaddingHor, -h + h / 4.2f, foregIconPaddingHor + foregIconDrawable.getIntrinsicWidth(), -h + h / 4.2f + h);

        primText = getPrimaryTextToDraw(text, start, end);
        if (!TextUtils.isEmpty(primText)) {
            // Text is measured at the host size so getSize and draw agree on its width.
            textX = foregIconBounds.right + textPaddingLeft;

            paintName.setTextSize(textSize);
            primTextWidth = paintName.measureText(primText);
        } else {
            textX = 0;
            primTextWidth = 0;
        }
    }

    // A lone non-breaking space is a placeholder and draws no text
    private String getPrimaryTextToDraw(final CharSequence txt, final int start, final int end) {
        final String s = txt.subSequence(start, end).toString();
        if (s.equals(String.valueOf('\u00a0')))
            return "";
        else
            return s;
    }
}
