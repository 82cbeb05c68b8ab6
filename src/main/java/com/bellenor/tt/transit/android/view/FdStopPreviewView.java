/*
 * Renders a stop's departure preview: a wrapped stop-name header, then one row per trip with a
 * name badge, a direction, a time with note symbols and an optional right-aligned delay, or a "no
 * trips" message when the stop has no trips. All text is laid out ahead of time into StaticLayouts
 * held in DrawData, built in onMeasure and only replayed in onDraw. Callers must call init with a
 * shared FdStopPreviewDrawDataCommon (paints, paddings, cache) and then setStopPreview before the
 * view can size itself. A new preview drops DrawData and requests layout, and DrawData is rebuilt
 * whenever the measured width changes, because every row's column widths depend on the total
 * width.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.bellenor.liban.base.CustomCollections;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.google.common.collect.ImmutableList;

public class FdStopPreviewView extends View {
    /**
     * Shared paints, paddings and cache; while null the view measures as a plain View and draws
     * nothing.
     */
    private FdStopPreviewDrawDataCommon common;
    private FdStopPreviewWrp stopPreview;
    /**
     * Layouts for the current preview at the last bounded width; null after a preview change until
     * the next onMeasure with an EXACTLY or AT_MOST width.
     */
    private DrawData drawData;

    public FdStopPreviewView(final Context context) {
        this(context, null);
    }

    public FdStopPreviewView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FdStopPreviewView(final Context context, final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FdStopPreviewView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only stores the reference and does not request layout, so it has to be called before the
     * first measure pass.
     */
    public void init(FdStopPreviewDrawDataCommon common) {
        this.common = common;
    }

    public FdStopPreviewWrp getStopPreview() {
        return stopPreview;
    }

    /**
     * Compares by value through FdStopPreviewWrp.equals, so setting an equal wrapper keeps the
     * existing layouts and triggers no relayout.
     */
    public void setStopPreview(FdStopPreviewWrp stopPreview) {
        if (!EqualsUtils.equalsCheckNull(this.stopPreview, stopPreview)) {
            this.stopPreview = stopPreview;
            drawData = null;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // An UNSPECIFIED width gives no bound to wrap text against, so the default View sizing is
        // used and drawData is left untouched.
        if (common == null || stopPreview == null || (widthMode != MeasureSpec.EXACTLY && widthMode != MeasureSpec.AT_MOST)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // The height spec is ignored; the measured height is always the content height that
            // DrawData computed for this width.
            if (drawData == null || drawData.key.width != widthSize) {
                drawData = new DrawData(common, new DrawDataKey(stopPreview, widthSize));
                // Stores the result in the shared cache under the (preview, width) key.
                common.cache.put(drawData.key, drawData);
            }

            setMeasuredDimension(widthSize, drawData.height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawData is null if the view was never measured with a bounded width, or if the preview
        // changed since the last measure.
        if (common == null || drawData == null) {
            return;
        }

        canvas.save();
        // Draw header
        canvas.translate(common.paddings.left, common.paddings.top);
        drawData.headerLayout.draw(canvas);

        // Draw trips
        canvas.translate(0, drawData.headerLayout.getHeight() + common.paddingHeaderBottom + drawData.contentVertPadding);
        if (drawData.trips.isEmpty()) {
            // Draw error text
            drawData.optNotTripsLayout.draw(canvas);
        } else {
            for (int i = 0; i < drawData.trips.size(); i++) {
                final DrawDataTrip trip = drawData.trips.get(i);
                // Each row is drawn between a save and a restore, so its horizontal offsets reset
                // to the row's left edge; afterwards only the row height is added.
                canvas.save();

                // 1. Trip name
                canvas.translate(0, trip.tripNameVertPadding);
                trip.tripNameLayout.draw(canvas);

                // 2. Dir name
                canvas.translate(
                        trip.tripNameLayout.getWidth() + common.paddingStopNameLeft,
                        trip.dirNameVertPadding - trip.tripNameVertPadding);
                trip.dirNameLayout.draw(canvas);

                // 3. Time
                canvas.translate(
                        trip.dirNameLayout.getWidth() + common.paddingStopNameRight,
                        trip.timeVertPadding - trip.dirNameVertPadding);
                trip.timeLayout.draw(canvas);

                // 4. Delay
                if (trip.optDelayLayout != null) {
                    // The delay column starts after the time text plus paddingDelayLeft; because
                    // its width is shared by all rows, the right edges line up.
                    canvas.translate(
                            trip.timeLayout.getWidth() + common.paddingDelayLeft,
                            trip.delayVertPadding - trip.timeVertPadding);
                    trip.optDelayLayout.draw(canvas);
                }

                canvas.restore();

                // Translate to the next item position
                canvas.translate(0, trip.height);
            }
        }
        canvas.restore();
    }

    public static class FdStopPreviewWrp {
        public final CmnFindDeparturesAlg.FdStopPreview stopPreview;
        public final ImmutableList<CharSequence> tripDelayTexts;
        /**
         * Lazily computed hash; the value HASHCODE_INVALID means "not computed yet".
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;

        public FdStopPreviewWrp(final CmnFindDeparturesAlg.FdStopPreview stopPreview, final ImmutableList<CharSequence> tripDelayTexts) {
            this.stopPreview = stopPreview;
            this.tripDelayTexts = tripDelayTexts;
        }

        @Override
        public int hashCode() {
            if (_hash == EqualsUtils.HASHCODE_INVALID) {
                int result = 17;
                result = result * 29 + EqualsUtils.hashCodeCheckNull(stopPreview);
                result = result * 29 + EqualsUtils.itemsHashCode(tripDelayTexts);
                // Remaps a real hash that happens to equal the sentinel, so it is not recomputed
                // on every call.
                if (result == EqualsUtils.HASHCODE_INVALID) result = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
                _hash = result;
            }
            return _hash;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof FdStopPreviewWrp)) return false;
            final FdStopPreviewWrp other = (FdStopPreviewWrp)o;
            if (other == null) return false;
            if (!EqualsUtils.equalsCheckNull(stopPreview, other.stopPreview)) return false;
            if (!EqualsUtils.itemsEqual(tripDelayTexts, other.tripDelayTexts)) return false;
            return true;
        }
    }

    public static class FdStopPreviewDrawDataCommon {
        /**
         * Weak-reference cache of built DrawData, keyed by preview and width.
         */
        final CustomCollections.CacheWeakRef<DrawDataKey, DrawData> cache = new CustomCollections.CacheWeakRef<>();

        final Context context;
        final TextPaint textPaintStop;
        final TextPaint textPaintTripName;
        final TextPaint textPaintDir;
        final TextPaint textPaintTime;
        final TextPaint textPaintDelay;
        final int minContentHeight;
        final int minTripNameWidth;
        final Rect paddings;
        final int paddingHeaderBottom;
        final int paddingStopNameLeft;
        final int paddingStopNameRight;
        final int paddingDelayLeft;

        public FdStopPreviewDrawDataCommon(Context context) {
            this.context = context;

            Resources res = context.getResources();
            float textSizeSmall = res.getDimension(R.dimen.text_size_small);
            int textColor = res.getColor(R.color.text_primary);
            Typeface robotoTypeface = ResourcesCompat.getFont(context, R.font.roboto);

            textPaintStop = new TextPaint();
            textPaintStop.setAntiAlias(true);
            textPaintStop.setColor(textColor);
            textPaintStop.setTextSize(res.getDimensionPixelSize(R.dimen.text_subhead_large));
            textPaintStop.setTypeface(robotoTypeface);

            textPaintTripName = new TextPaint();
            textPaintTripName.setAntiAlias(true);
            textPaintTripName.setColor(Color.WHITE);
            textPaintTripName.setTextSize(textSizeSmall);
            textPaintTripName.setTypeface(robotoTypeface);

            textPaintDir = new TextPaint();
            textPaintDir.setAntiAlias(true);
            textPaintDir.setColor(textColor);
            textPaintDir.setTextSize(textSizeSmall);
            textPaintDir.setTypeface(robotoTypeface);

            textPaintTime = new TextPaint();
            textPaintTime.setAntiAlias(true);
            textPaintTime.setColor(textColor);
            textPaintTime.setTextSize(textSizeSmall);
            textPaintTime.setTypeface(robotoTypeface);

            textPaintDelay = new TextPaint();
            textPaintDelay.setAntiAlias(true);
            textPaintDelay.setColor(textColor);
            textPaintDelay.setTextSize(textSizeSmall);
            textPaintDelay.setTypeface(robotoTypeface);

            minContentHeight = res.getDimensionPixelSize(R.dimen.line_height_normal);
            minTripNameWidth = res.getDimensionPixelSize(R.dimen.veh_name_min_width);
            // Rect order is left, top, right, bottom: 10dp left and 8dp top, with right and bottom
            // taken from the card padding dimens.
            paddings = new Rect(
                    ViewUtils.getPixelsFromDp(context, 10),
                    ViewUtils.getPixelsFromDp(context, 8),
                    res.getDimensionPixelOffset(R.dimen.card_in_hor_padding),
                    res.getDimensionPixelOffset(R.dimen.card_in_vert_padding));
            paddingHeaderBottom = com.bellenor.liban.utils.ViewUtils.getPixelsFromDp(context, 8);
            paddingStopNameLeft = com.bellenor.liban.utils.ViewUtils.getPixelsFromDp(context, 10);
            paddingStopNameRight = com.bellenor.liban.utils.ViewUtils.getPixelsFromDp(context, 8);
            paddingDelayLeft = com.bellenor.liban.utils.ViewUtils.getPixelsFromDp(context, 8);
        }
    }

    private static class DrawData {
        final DrawDataKey key;
        final StaticLayout headerLayout;
        final StaticLayout optNotTripsLayout;
        final ImmutableList<DrawDataTrip> trips;
        final int contentVertPadding;
        final int height;

        DrawData(FdStopPreviewDrawDataCommon common, DrawDataKey key) {
            this.key = key;
            // The header wraps within the view width minus the left and right paddings.
            headerLayout = new StaticLayout(key.stop.stopPreview.name, common.textPaintStop, key.width - common.paddings.left - common.paddings.right, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

            int contentHeight;
            if (key.stop.stopPreview.trips.isEmpty()) {
                optNotTripsLayout= new StaticLayout(
                        common.context.getString(R.string.err_no_trips_found), common.textPaintDir, key.width - common.paddings.left - common.paddings.right, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
                trips = ImmutableList.of();
                contentHeight = optNotTripsLayout.getHeight();
            } else {
                optNotTripsLayout = null;
                // Find max delay width
                int maxDelayWidth = 0;
                final ImmutableList.Builder<DrawDataTrip> tripsBldr = ImmutableList.builder();
                final int tripCnt = key.stop.stopPreview.trips.size();
                for (int i = 0; i < tripCnt; i++) {
                    // tripDelayTexts is indexed in step with trips, so it needs at least as many
                    // items as there are trips.
                    final CharSequence tripDelay = key.stop.tripDelayTexts.get(i);
                    // Adding 0.5 before rounding pushes fractional widths up; for example, 40.2
                    // becomes 41, and an exact 40.0 also becomes 41, so the text is never clipped.
                    final int tripDelayWidth = TextUtils.isEmpty(tripDelay) ? 0 : Math.round(StaticLayout.getDesiredWidth(tripDelay, common.textPaintDelay) + 0.5f);
                    maxDelayWidth = Math.max(maxDelayWidth, tripDelayWidth);
                }
                // Create trips
                contentHeight = 0;
                for (int i = 0; i < tripCnt; i++) {
                    DrawDataTrip tripDrw = new DrawDataTrip(common, key.stop.stopPreview.trips.get(i), key.stop.tripDelayTexts.get(i), key.width, maxDelayWidth);
                    tripsBldr.add(tripDrw);
                    contentHeight += tripDrw.height;
                }
                trips = tripsBldr.build();
            }

            // Centres short content; for example, a minimum of 48 and content of 30 gives 9 above
            // and 9 below. Integer division drops a pixel when the difference is odd.
            if (contentHeight < common.minContentHeight) {
                contentVertPadding = (common.minContentHeight - contentHeight) / 2;
            } else {
                contentVertPadding = 0;
            }

            // The same components are used in the same order as the translations in onDraw, so the
            // measured height matches what is drawn.
            height =
                    common.paddings.top +
                            headerLayout.getHeight() +
                            common.paddingHeaderBottom +
                            contentVertPadding +
                            contentHeight +
                            contentVertPadding +
                            common.paddings.bottom;
        }
    }

    /**
     * Equality covers both the preview value and the width, so the same preview at a new width
     * gets a separate cache entry; the hash is recomputed on each call.
     */
    private static class DrawDataKey {
        final FdStopPreviewWrp stop;
        final int width;

        DrawDataKey(FdStopPreviewWrp stop, int width) {
            this.stop = stop;
            this.width = width;
        }

        @Override
        public int hashCode() {
            int result = 17;
            result = result * 29 + EqualsUtils.hashCodeCheckNull(stop);
            result = result * 29 + width;
            return result;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if (!(o instanceof DrawDataKey)) return false;
            final DrawDataKey other = (DrawDataKey)o;
            if (other == null) return false;
            if (!EqualsUtils.equalsCheckNull(stop, other.stop)) return false;
            if (width != other.width) return false;
            return true;
        }
    }

    private static class DrawDataTrip {
        final StaticLayout tripNameLayout;
        final StaticLayout dirNameLayout;
        final StaticLayout timeLayout;
        final StaticLayout optDelayLayout;
        final int tripNameVertPadding;
        final int dirNameVertPadding;
        final int timeVertPadding;
        final int delayVertPadding;
        final int height;

        DrawDataTrip(final FdStopPreviewDrawDataCommon common, final CmnFindDeparturesAlg.FdTrip trip, CharSequence optTripDelayText, int totalWidth, int maxDelayWidth) {
            final Context ctx = common.context;

            // 1. Trip name
            CharSequence tripName = CustomHtml.fromSimpleVehName(
                    ctx, trip.tripName.getBaseShortName(), trip.styledIcon, trip.symbolNotes, true, true, trip.tripName.hasIdsRouteName());
            // The trip-name width is at least minTripNameWidth, so short names produce equally
            // wide badges and the direction column starts at the same x in most rows.
            tripNameLayout = new StaticLayout(
                    tripName,
                    common.textPaintTripName,
                    Math.max(common.minTripNameWidth, Math.round(StaticLayout.getDesiredWidth(tripName, common.textPaintTripName) + 0.5f)),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

            // 2. Time + notes
            final GlobalContext gctx = GlobalContext.get();
            final CrwsCommon.CrwsTripStopDelayAndPlatformSpec delayReq;
            // Delay info is looked up only for trips whose online spec is a CrwsTripSpec that can
            // supply delays, and only while delay fetching is enabled globally; arrivals use the
            // trip's outStop and departures use its inStop.
            if (trip.onlineInfoSpec instanceof CrwsCommon.CrwsTripSpec && trip.onlineInfoSpec.canGetDelayInfo() && gctx.isGetDelayInfoEnabled()) {
                final CrwsCommon.CrwsTripDesc tripDesc = ((CrwsCommon.CrwsTripSpec)trip.onlineInfoSpec).tripDesc;
                delayReq = new CrwsCommon.CrwsTripStopDelayAndPlatformSpec(trip.arrival ? tripDesc.outStop : tripDesc.inStop);
            } else {
                delayReq = null;
            }
            // The lookup reads only what is already in the online-info cache and may yield null,
            // in which case the notes are built without delay data.
            final CrwsCommon.CrwsTripStopDelayAndPlatform delay = delayReq != null ? (CrwsCommon.CrwsTripStopDelayAndPlatform) gctx.getOnlineInfoCache().get(delayReq) : null;
            String tripStopNotesSymbols = CustomHtml.getTripStopNotesSymbols(ctx, trip.tripStopNotes, delay);
            String tripTime = CustomHtml.getBoldTag(TimeAndDistanceUtils.getTimeToString(ctx, trip.getDateTime()));
            // When there are note symbols, three hard spaces separate them from the bold time;
            // otherwise the time stands alone.
            String tripTimeAndNotes = !TextUtils.isEmpty(tripStopNotesSymbols) ? tripStopNotesSymbols + CustomHtml.getHardSpaces2(3) + tripTime : tripTime;
            CharSequence tripTimeText = CustomHtml.fromHtml(ctx, tripTimeAndNotes);
            // The time never wraps, because its layout width is its own rounded-up desired width.
            timeLayout = new StaticLayout(tripTimeText, common.textPaintTime, Math.round(StaticLayout.getDesiredWidth(tripTimeText, common.textPaintTime) + 0.5f), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

            // 3. Delay
            if (maxDelayWidth > 0) {
                // Whenever any row has a delay, every row gets a layout of the full shared column
                // width, right-aligned so the delay texts end at the same x.
                optDelayLayout = new StaticLayout(optTripDelayText, common.textPaintDelay, maxDelayWidth, Layout.Alignment.ALIGN_OPPOSITE, 1, 0, true);
            } else {
                optDelayLayout = null;
            }

            // 4. Direction
            dirNameLayout = new StaticLayout(
                    trip.direction, common.textPaintDir,
                    totalWidth -
                            common.paddings.left -
                            tripNameLayout.getWidth() -
                            common.paddingStopNameLeft -
                            common.paddingStopNameRight -
                            timeLayout.getWidth() -
                            common.paddings.right -
                            (optDelayLayout != null ? optDelayLayout.getWidth() + common.paddingDelayLeft : 0),
                    Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

            // The row height is the tallest of the name, direction and time layouts; the delay
            // layout's height is not included.
            height = Math.max(tripNameLayout.getHeight(), Math.max(dirNameLayout.getHeight(), timeLayout.getHeight()));

            // Each piece gets half the leftover height as a top offset, so it is vertically
            // centred in the row.
            tripNameVertPadding = (height - tripNameLayout.getHeight()) / 2;
            dirNameVertPadding = (height - dirNameLayout.getHeight()) / 2;
            timeVertPadding = (height - timeLayout.getHeight()) / 2;
            delayVertPadding = optDelayLayout != null ? (height - optDelayLayout.getHeight()) / 2 : 0;
        }
    }
}
