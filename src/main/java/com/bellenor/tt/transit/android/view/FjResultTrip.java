/*
 * A custom view that draws one trip section straight onto the canvas from text layouts held in the
 * trip's draw data, without child views. Its measured size is the draw data's width and height, or
 * zero when there is no trip or no draw data. setTrip requests a new layout only when that size
 * differs from the current one and otherwise only redraws. onDraw places the trip name on the
 * left, the departure and arrival stop names with an optional delay line in a column to its right,
 * and the departure and arrival times right-aligned.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

import com.bellenor.tt.transit.android.common.FjClasses;

public class FjResultTrip extends View {
    public FjResultTrip(Context context) {
        this(context, null);
    }

    public FjResultTrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FjResultTrip(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FjResultTrip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FjClasses.FjTripSectionWtState getTrip() { return trip; }
    public void setTrip(FjClasses.FjTripSectionWtState trip) {
        this.trip = trip;
        // A missing draw data counts as size 0, so a view already 120 pixels high with unchanged
        // width and new draw data of height 120 is only redrawn.
        boolean heightDiff = (getHeight() != (trip.getOptDrawData() != null ? trip.getOptDrawData().getHeight() : 0));
        boolean widthDiff = (getWidth() != (trip.getOptDrawData() != null ? trip.getOptDrawData().getCommon().width : 0));
        if(heightDiff || widthDiff) requestLayout();
        else invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size comes only from the draw data.
        int width = trip != null && trip.getOptDrawData() != null ? trip.getOptDrawData().getCommon().width : 0;
        int height = trip != null && trip.getOptDrawData() != null ? trip.getOptDrawData().getHeight() : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(trip != null && trip.getOptDrawData() != null) {
            FjClasses.FjTripSectionDrawData drawData = trip.getOptDrawData();
            FjClasses.FjTripSectionDrawDataCommon common = drawData.getCommon();

            canvas.save();
            // Centers the trip name against the two stop name lines: with stop name heights 20 and
            // 20 and a trip name height of 16, the offset is top + 20 - 8, i.e. top + 12, using
            // integer division.
            canvas.translate(common.paddings.left, common.paddings.top + (drawData.getStopNameDepLayout().getHeight() + drawData.getStopNameArrLayout().getHeight()) / 2 - drawData.getTripNameLayout().getHeight() / 2);
            drawData.getTripNameLayout().draw(canvas);
            canvas.restore();

            canvas.save();
            // The stop name column starts after the trip name width plus paddingStopNameLeft;
            // departure name, arrival name and the delay line are stacked by adding each height to
            // the same translation before the restore.
            canvas.translate(common.paddings.left + drawData.getTripNameLayout().getWidth() + common.paddingStopNameLeft, common.paddings.top);
            drawData.getStopNameDepLayout().draw(canvas);

            canvas.translate(0, drawData.getStopNameDepLayout().getHeight());
            drawData.getStopNameArrLayout().draw(canvas);

            // Which delay layout is drawn depends on whether online info is loading, and a null
            // result draws no delay line.
            Layout delayLayout = drawData.getDelayLayoutIfAny(trip.isOnlineInfoLoading());
            if(delayLayout != null) {
                canvas.translate(0, drawData.getStopNameArrLayout().getHeight());
                delayLayout.draw(canvas);
            }
            canvas.restore();

            canvas.save();
            Layout stopTimeDepLayout = drawData.getStopTimeDepLayout(trip.isImpossibleToTake());
            // Right-aligns the departure time: x is the common width minus the right padding minus
            // the layout's width, and the layout is chosen by isImpossibleToTake.
            canvas.translate(common.width - common.paddings.right - stopTimeDepLayout.getWidth(), common.paddings.top);
            stopTimeDepLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            // The arrival time is moved down by the departure stop name height, so it lines up
            // with the arrival stop name row.
            canvas.translate(common.width - common.paddings.right - drawData.getStopTimeArrLayout().getWidth(), common.paddings.top + drawData.getStopNameDepLayout().getHeight());
            drawData.getStopTimeArrLayout().draw(canvas);
            canvas.restore();
        }
    }

    private FjClasses.FjTripSectionWtState trip;
}
