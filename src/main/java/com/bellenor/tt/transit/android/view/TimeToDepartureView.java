/*
 * A text view that shows how long remains until a departure and keeps that text current by
 * rescheduling itself while it is on screen. setTimeToDeparture and the two visibility callbacks
 * all funnel into one shared Runnable. The Runnable computes the string, reposts itself for the
 * delay that the utility returns, and notifies a listener when the text changes. The visible flag
 * is the state shared between the Runnable and the visibility handling: refreshes chain only while
 * it is true.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateTime;

public class TimeToDepartureView extends AppCompatTextView {
    private static final String TAG = "TimeToDepartureView";

    private boolean visible = false;
    private int delaySeconds;
    private DateTime departureTime;

    private OnTimeToDepartureChangedListener onTimeToDepartureChangedListener;

    /**
     * Out-parameter that getTimeToDepartureString fills with the delay before the next refresh,
     * which postDelayed reads as milliseconds; one instance is reused across refreshes.
     */
    private final CommonClasses.IntMutableWrp tempIntMutableWrp = new CommonClasses.IntMutableWrp();
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The Runnable is also invoked directly, so it first drops any pending copy to keep at
            // most one refresh queued.
            removeCallbacks(this);

            String timeToDepartureString;
            if (departureTime != null) {
                timeToDepartureString = TimeAndDistanceUtils.getTimeToDepartureString(getContext(), departureTime, delaySeconds, tempIntMutableWrp);
                // While hidden, the chain stops here; onVisibilityChanged(true) restarts it.
                if (visible) {
                    postDelayed(this, tempIntMutableWrp.value);
                }
            } else {
                timeToDepartureString = "";
            }
            // The listener fires only on a real change, so clearing a departure that already shows
            // empty text stays silent.
            if (!TextUtils.equals(getText(), timeToDepartureString)) {
                setText(timeToDepartureString);
                if (onTimeToDepartureChangedListener != null) {
                    onTimeToDepartureChangedListener.onTimeToDepartureChanged(timeToDepartureString);
                }
            }
        }
    };

    public TimeToDepartureView(Context context) {
        super(context);
    }

    public TimeToDepartureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeToDepartureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both platform hooks feed the private overload, whose equality guard absorbs repeated
        // reports of the same state.
        onVisibilityChanged(visibility == VISIBLE);
    }
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        onVisibilityChanged(isVisible);
    }

    public void setTimeToDeparture(DateTime departureTime, int delaySeconds) {
        // Unchanged input leaves the current text and pending refresh alone.
        if (!EqualsUtils.equalsCheckNull(this.departureTime, departureTime) || this.delaySeconds != delaySeconds) {
            this.departureTime = departureTime;
            this.delaySeconds = delaySeconds;
            // Updates the text at once even when hidden; no repost is queued in that case.
            refreshRunnable.run();
        }
    }

    public void setOnTimeToDepartureChangedListener(OnTimeToDepartureChangedListener onTimeToDepartureChangedListener) {
        this.onTimeToDepartureChangedListener = onTimeToDepartureChangedListener;
    }

    private void onVisibilityChanged(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (visible) {
                refreshRunnable.run();
            } else {
                TimeToDepartureView.this.removeCallbacks(refreshRunnable);
            }
        }
    }

    public interface OnTimeToDepartureChangedListener {
        void onTimeToDepartureChanged(String timeToDepartureText);
    }
}
