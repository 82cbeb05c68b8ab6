/*
 * Draws a vehicle name as a filled badge inside text: a background shape chosen by the styled
 * icon's type, an optional tinted icon at the left, the name in a condensed bold typeface and an
 * optional suffix in a second typeface. Both getSize and draw first call setupDraw, which computes
 * and caches the text to draw, its x position and the background and icon rectangles. Those
 * coordinates have their origin on the text baseline. getSize reports the badge width and widens
 * the line's font metrics to fit it, and draw translates the canvas to the baseline and paints
 * from the cached values.
 */
package com.bellenor.tt.transit.android.style;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.bellenor.liban.utils.ViewUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.transit.android.utils.BitmapUtils;

public class VehNameSpan extends ReplacementSpan {
    public static final int FOREG_ICON_PADDING_LEFT_NOT_NARROW_DP = 12;
    private static final String TAG = VehNameSpan.class.getSimpleName();

    private final Context appContext;
    private final CmnClasses.StyledIcon styledIcon;

    private final Drawable foregIconDrawable;
    private final Paint paintBg;
    private final TextPaint paintName;
    private final TextPaint paintTtFontSuffix;
    private final String ttFontSuffix;
    private final RectF backgBounds = new RectF();
    private final RectF foregIconBounds = new RectF();

    private final boolean narrow;
    private final int foregIconPaddingVert;
    private final int textPaddingVert;
    private final int textPaddingLeft;
    private final int textPaddingRight;
    private final int foregIconPaddingHor;
    private final int vehNameMinWidth;
    private final int vehNameMinWidthWide;
    private final int vehNameMinHeight;
    private final int backIconMarginVert;

    /**
     * Cache key for setupDraw: layout is computed on the first call and afterwards only when the
     * passed text size differs from the stored one.
     */
    private CharSequence text;
    private float textSize;

    private String primText;
    private float primTextWidth;
    private float textX;

    public VehNameSpan(Context context, CmnClasses.StyledIcon styledIcon, String ttFontSuffix, boolean narrowApp, boolean onlyIconApp) {
        appContext = context.getApplicationContext();
        this.ttFontSuffix = ttFontSuffix;
        this.narrow = narrowApp;
        this.styledIcon = styledIcon;

        paintBg = new Paint();
        paintBg.setColor(styledIcon.getDefaultColor(context));
        paintBg.setStyle(Paint.Style.FILL);
        paintBg.setAntiAlias(true);

        // A zero contrast-overlay color falls back to white; the same color tints the name, the
        // suffix paint copied from it and the icon.
        int textColor;
        {
            int color = styledIcon.getColorByTag(CmnClasses.ColorWtTag.TAG_CONTRAST_OVERLAY_COLOR);
            textColor = color == 0 ? Color.WHITE : color;
        }
        paintName = new TextPaint();
        paintName.setColor(textColor);
        paintName.setStyle(Paint.Style.FILL);
        paintName.setAntiAlias(true);
        paintName.setTypeface(CustomHtml.getRobotoCondensedBoldTypeface(context));

        if (TextUtils.isEmpty(ttFontSuffix)) {
            paintTtFontSuffix = null;
        } else {
            paintTtFontSuffix = new TextPaint(paintName);
            paintTtFontSuffix.setTypeface(CustomHtml.getTtFontTypeface(context));
        }

        // The icon is left out only for train names in a narrow layout that is not icon-only.
        if (onlyIconApp || !narrowApp || styledIcon.iconType != CmnClasses.StyledIcon.TYPE_Train) {
            foregIconDrawable = BitmapUtils.getColoredStyledIcon(context, styledIcon.iconType, textColor, true);
        } else {
            foregIconDrawable = null;
        }

        foregIconPaddingHor = foregIconDrawable != null ? ViewUtils.getPixelsFromDp(context, narrowApp ? 6 : FOREG_ICON_PADDING_LEFT_NOT_NARROW_DP) : 0;
        foregIconPaddingVert = foregIconDrawable != null ? ViewUtils.getPixelsFromDp(context, 1) : 0;
        textPaddingRight = ViewUtils.getPixelsFromDp(context, 6);
        // With an icon in the wide layout, the left text padding is what remains of the dimension
        // offset after the icon padding and icon width, so the text begins at that fixed offset;
        // otherwise it is 0 next to an icon or equals the 6dp right padding.
        if (narrowApp || foregIconDrawable == null) {
            textPaddingLeft = foregIconDrawable != null ? 0 : textPaddingRight;
        } else {
            textPaddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.veh_name_not_narrow_text_offset_hor) - foregIconPaddingHor - foregIconDrawable.getIntrinsicWidth();
        }
        textPaddingVert = ViewUtils.getPixelsFromDp(context, 3);

        // Compensates the min width for the difference between dp and sp sized text
        paintName.setTextSize(ViewUtils.getPixelsFromDp(context, 14));
        // Measuring the same string at 14dp and 14sp gives the width that the user's font scale
        // adds; at scale 1.0 both match and the min width stays the resource value.
        float w1 = paintName.measureText("123456"); // just test string
        paintName.setTextSize(ViewUtils.getPixelsFromSp(context, 14));
        float w2 = paintName.measureText("123456"); // just test string

        vehNameMinWidth = context.getResources().getDimensionPixelSize(R.dimen.veh_name_min_width) + Math.round(w2 - w1);
        vehNameMinWidthWide = vehNameMinWidth + ViewUtils.getPixelsFromDp(appContext, 8);
        vehNameMinHeight = context.getResources().getDimensionPixelSize(R.dimen.veh_name_min_height);
        backIconMarginVert = ViewUtils.getPixelsFromDp(context, 3);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        setupDraw(text, start, end, paint.getTextSize());
        if (fm != null) {
            paintName.getFontMetricsInt();
            // Ascent and top become the badge top less a 3dp margin, and descent and bottom its
            // bottom plus the margin, so the line is tall enough for the whole badge.
            fm.top = fm.ascent = Math.round(backgBounds.top) - this.backIconMarginVert;
            fm.bottom = fm.descent = Math.round(backgBounds.bottom) + this.backIconMarginVert;
        }
        // The badge starts at x 0, so its right edge rounded to the nearest pixel is the span
        // width.
        return (int)(backgBounds.right + 0.5f);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        setupDraw(text, start, end, paint.getTextSize());
        canvas.save();
        // After this translate the cached coordinates apply directly, with y 0 on the text
        // baseline.
        canvas.translate(x, y);

        if (styledIcon.iconType == CmnClasses.StyledIcon.TYPE_RoundedRect || styledIcon.iconType == CmnClasses.StyledIcon.TYPE_RoundedRectStroke || styledIcon.iconType == CmnClasses.StyledIcon.TYPE_RoundedSquareStroke) {
            int r = ViewUtils.getPixelsFromDp(appContext, 1.5f);
            canvas.drawRoundRect(backgBounds, r, r, paintBg);
        } else if (styledIcon.iconType == CmnClasses.StyledIcon.TYPE_Rect) {
            canvas.drawRect(backgBounds, paintBg);
        } else {
            // Other types get a pill whose radius is half the height less 2dp; e.g. a 30px high
            // badge at density 1 gets radius 13.
            int r = Math.round(backgBounds.height() / 2f) - ViewUtils.getPixelsFromDp(appContext, 2);
            canvas.drawRoundRect(backgBounds, r, r, paintBg);
        }

        canvas.drawText(primText, textX, 0, paintName);

        if (!TextUtils.isEmpty(ttFontSuffix)) {
            canvas.drawText(ttFontSuffix, textX + primTextWidth, 0, paintTtFontSuffix);
        }

        if (foregIconDrawable != null) {
            // The icon is placed by moving the canvas to its cached top-left corner rather than by
            // changing the drawable's bounds.
            canvas.translate(foregIconBounds.left, foregIconBounds.top);
            foregIconDrawable.draw(canvas);
        }

        canvas.restore();
    }


    private void setupDraw(CharSequence text, int start, int end, float textSize) {
        if (this.text != null && this.textSize == textSize) {
            return;
        }
        this.text = text;
        this.textSize = textSize;

        // && binds before ||, so the wide min width and a 3% smaller text apply when there is no
        // icon, or to bus names of six or more characters.
        boolean shouldSetMinWidth = foregIconDrawable == null || styledIcon.iconType == CmnClasses.StyledIcon.TYPE_Bus && end - start >= 6;
        int vehNameMinWidthUsed = shouldSetMinWidth ? vehNameMinWidthWide : vehNameMinWidth;
        if (shouldSetMinWidth) {
            textSize *= 0.97f;
        }

        float totalWidth;

        // Provisional text start used for measuring: icon padding on both sides of the icon plus
        // the left text padding.
        textX = (foregIconDrawable != null ? foregIconPaddingHor + foregIconDrawable.getIntrinsicWidth() + foregIconPaddingHor : 0) + textPaddingLeft;

        // shrink the text (up to 3 attempts) while it doesn't fit into the min width in narrow mode
        float minWidthUsed = 0;
        Paint.FontMetricsInt fm = null;
        int attempts = 0;
        // Each pass sizes the suffix at 97% of the name size and measures both; in narrow mode it
        // retries 3% smaller while wider than the min width, for at most three passes, e.g. size
        // 40 tries 40, 38.8 and 37.636.
        while (true) {
            attempts++;
            paintName.setTextSize(textSize);
            if (paintTtFontSuffix != null) {
                paintTtFontSuffix.setTextSize(textSize * 0.97f);
            }

            float finSuffixWidth = TextUtils.isEmpty(ttFontSuffix) || paintTtFontSuffix == null ? 0 : paintTtFontSuffix.measureText(ttFontSuffix);
            primText = getPrimaryTextToDraw(text, start, end, finSuffixWidth);

            this.primTextWidth = paintName.measureText(primText);

            totalWidth = textX + this.primTextWidth + finSuffixWidth + textPaddingRight;
            minWidthUsed = vehNameMinWidthUsed;

            if (!(totalWidth > minWidthUsed && narrow) || attempts >= 3) {
                break;
            }
            textSize *= 0.97f;
        }

        fm = paintName.getFontMetricsInt();

        if (foregIconDrawable != null) {
            float fih = foregIconDrawable.getIntrinsicHeight();
            // Centers the icon on the middle of the ascent-descent band: ascent -30, descent 8 and
            // icon height 24 give center -11 and top -23.
            float fiTop = fm.descent - fih + (fih - (-fm.ascent + fm.descent)) / 2f;
            foregIconBounds.set(foregIconPaddingHor, fiTop, foregIconDrawable.getIntrinsicWidth() + foregIconPaddingHor, fiTop + fih);
            textX = foregIconBounds.right + textPaddingLeft;
        } else {
            foregIconBounds.set(0, 0, 0, 0);
            textX = textPaddingLeft;
        }

        // Width missing below the minimum is shared out: min 100 and measured 80 move the icon 10
        // and the text 13, or the text 10 when there is no icon.
        if (totalWidth < minWidthUsed) {
            float xOffset = (minWidthUsed - totalWidth);
            if (foregIconDrawable != null) {
                foregIconBounds.offset(xOffset * 0.5f, 0);
                textX += xOffset * 0.65f;
            } else {
                textX += xOffset * 0.5f;
            }
            totalWidth = minWidthUsed;
        }

        // The background spans whichever is taller, the text's top-to-bottom plus 3dp on each side
        // or the icon plus 1dp on each side, and starts at that part's top.
        float txtHeight = -fm.top + fm.bottom + textPaddingVert + textPaddingVert;
        float forIconHeight = foregIconBounds.height() + foregIconPaddingVert + foregIconPaddingVert;
        if (txtHeight > forIconHeight) {
            backgBounds.set(0, fm.top - textPaddingVert, totalWidth, fm.top - textPaddingVert + txtHeight);
        } else {
            backgBounds.set(0, foregIconBounds.top - foregIconPaddingVert, totalWidth, foregIconBounds.top - foregIconPaddingVert + forIconHeight);
        }

        // A short badge grows equally up and down to the min height, with its edges rounded to
        // whole pixels.
        if (backgBounds.height() < vehNameMinHeight) {
            float changeHalf = (vehNameMinHeight - backgBounds.height()) / 2f;
            backgBounds.top = Math.round(backgBounds.top - changeHalf);
            backgBounds.bottom = Math.round(backgBounds.bottom + changeHalf);
        }
    }

    private String getPrimaryTextToDraw(CharSequence text, int start, int end, float finSuffixWidth) {
        String primText;
        // Only narrow layouts with more than six characters are ellipsized, to 80dp less the icon
        // width and the suffix width.
        if (narrow && end - start > 6) {
            float maxW = ViewUtils.getPixelsFromDp(appContext, 80);
            maxW -= foregIconDrawable != null ? foregIconDrawable.getIntrinsicWidth() : 0;
            maxW -= finSuffixWidth;
            primText = TextUtils.ellipsize(text.subSequence(start, end).toString(), paintName, maxW, TextUtils.TruncateAt.END).toString();
        } else {
            primText = text.subSequence(start, end).toString();
        }

        // A lone non-breaking space becomes empty, so only the icon and suffix show.
        return primText.equals(String.valueOf((char) 160)) ? "" : primText;
    }
}
