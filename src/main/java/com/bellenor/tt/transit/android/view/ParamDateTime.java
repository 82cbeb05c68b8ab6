/*
 * Shows a trip's departure or arrival time and lets it be reset. The state is a departure flag
 * plus startDateTime, where CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC means "now". Every
 * change goes through the private setDepartureStartDateTime, which compares, stores, redraws
 * through refreshGui and, except on state restore, tells the listener. While the time is "now",
 * the shown clock only moves when refreshCurrentDateTime is called again. The date-time button's
 * click is wrapped to log an analytics event, and the state survives recreation through
 * SavedState.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.customview.view.AbsSavedState;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ParamDateTime extends LinearLayout {
    public static final String GA_CATEGORY = "ParamDateTime";

    private boolean departure = true;
    /**
     * This constant is the "now" value; refreshGui and refreshCurrentDateTime test for it with
     * equals.
     */
    private DateTime startDateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;

    private final ImageView imgDeparture;
    private final View btnDateTime;
    private final TextView txtDateTime;
	private final ImageButton btnResetTime;

    public ParamDateTime(Context context) {
        this(context, null);
    }

    public ParamDateTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.param_date_time, this);
        setGravity(Gravity.CENTER_VERTICAL);

        imgDeparture = (ImageView) findViewById(R.id.img_departure);
        btnDateTime = findViewById(R.id.btn_date_time);
        txtDateTime = (TextView) findViewById(R.id.txt_date_time);
		btnResetTime = (ImageButton) findViewById(R.id.btn_reset_time);

		// Skipped in the layout editor preview, so there the reset button has no handler and the
		// text keeps its inflated value.
		if (!isInEditMode()) {
			btnResetTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY, "OnTap:DateTimeNow", "", 0);
					// Reset returns to departing now, and unlike restore it notifies the listener.
					setDepartureStartDateTime(true, CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC);
				}
			});
			refreshCurrentDateTime();
		}

        // The text view gets a non-breaking space as its description, while the button's delegate
        // below reports the time text behind the "time" label.
        txtDateTime.setContentDescription("\u00a0");

        // Both hooks read txtDateTime when the event happens, so the announced value follows the
        // latest text without updating the delegate.
        btnDateTime.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onPopulateAccessibilityEvent(host, event);
                event.getText().add(getContext().getString(R.string.time) + ": " + txtDateTime.getText());
            }
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setText(getContext().getString(R.string.time) + ": " + txtDateTime.getText());
            }
        });
    }

    public boolean getDeparture() {
        return departure;
    }

    public DateTime getStartDateTime() {
        return startDateTime;
    }

    public void setDeparture(boolean departure) {
        // Each public setter passes the current value for the other field, so only one part
        // changes, and each one notifies the listener.
        setDepartureStartDateTime(departure, startDateTime, true);
    }

    public void setStartDateTime(DateTime startDateTime) {
        setDepartureStartDateTime(departure, startDateTime, true);
    }

    public void setDepartureStartDateTime(boolean departure, DateTime startDateTime) {
        setDepartureStartDateTime(departure, startDateTime, true);
    }

    public void refreshCurrentDateTime() {
        // Rewrites the text only while the time is "now"; with a set time it does nothing, so it
        // can be called repeatedly whatever the state.
        if (CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime)) {
			// Joins the "now" label, three CustomHtml hard spaces, and the current time from new
			// DateTime() wrapped in a small-text size tag and a tertiary color tag;
			// CustomHtml.fromHtml turns the result into styled text.
			String tt = getContext().getString(R.string.now) + CustomHtml.getHardSpaces2(3) +
						CustomHtml.getFontColorTag(CustomHtml.getTextSizeTag(TimeAndDistanceUtils.getTimeToString(getContext(), new DateTime()), getResources().getDimensionPixelSize(R.dimen.text_size_small)), getResources().getColor(R.color.text_tertiary));
            txtDateTime.setText(CustomHtml.fromHtml(getContext(), tt));
        }
    }

    public void clearState() {
        // Sets the fields directly instead of going through setDepartureStartDateTime, so the
        // change listener is not told.
        departure = true;
        startDateTime = CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;
		btnResetTime.setVisibility(GONE);
        refreshGui();
    }

    /**
     * Replaces any earlier click listener. l is called without a null check, so it must not be
     * null, and the analytics event is sent before it runs.
     */
    public void setOnBtnDateTimeClickListener(final OnClickListener l) {
        btnDateTime.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
				GlobalContext.get().getAnalytics().sendEvent(GA_CATEGORY, "OnTap:OpenDtPicker", "", 0);
                l.onClick(v);
            }
        });
    }


    public interface OnStartDateTimeChangedListener {
        void onStartDateTimeChanged(boolean oldDeparture, boolean newDeparture, DateTime oldStartDateTime, DateTime newStartDateTime);
    }

    private OnStartDateTimeChangedListener onStartDateTimeChangedListener;
    public void setOnStartDateTimeChangedListener(OnStartDateTimeChangedListener l) {
        this.onStartDateTimeChangedListener = l;
    }
    protected void onStartDateTimeChanged(boolean oldDeparture, boolean newDeparture, DateTime oldStartDateTime, DateTime newStartDateTime) {
        if (onStartDateTimeChangedListener != null)
            onStartDateTimeChangedListener.onStartDateTimeChanged(oldDeparture, newDeparture, oldStartDateTime, newStartDateTime);
    }


    private void setDepartureStartDateTime(boolean departure, DateTime startDateTime, boolean notifyListener) {
        // Does nothing when both departure and startDateTime match the current values. Otherwise
        // the old values are captured before being overwritten so the listener receives both, and
        // refreshGui runs first so the listener sees the updated views.
        if (this.departure != departure || !EqualsUtils.equalsCheckNull(this.startDateTime, startDateTime)) {
            final boolean oldDeparture = this.departure;
            final DateTime oldStartDateTime = this.startDateTime;
            this.departure = departure;
            this.startDateTime = startDateTime;
            refreshGui();
            if (notifyListener) {
                onStartDateTimeChanged(oldDeparture, departure, oldStartDateTime, startDateTime);
            }
        }
    }

    private void refreshGui() {
        if (CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(startDateTime)) {
            refreshCurrentDateTime();
            // In "now" mode the reset button shows only for arrival, because departing now is
            // already what reset produces.
            btnResetTime.setVisibility(departure ? GONE : VISIBLE);
        } else {
            txtDateTime.setText(TimeAndDistanceUtils.getDateTimeToString(getContext(), startDateTime));
            // Any set time can be reset, so the button is visible in both modes.
            btnResetTime.setVisibility(VISIBLE);
        }
        imgDeparture.setImageResource(departure ? R.drawable.ic_departure_white : R.drawable.ic_arrival_white);
    }


    /**
     * Parcels departure as a byte, then the instant as epoch millis and its zone ID; the parcel
     * constructor reads them in the same order, so the two must change together.
     */
    private static class SavedState extends AbsSavedState {
        boolean departure;
        DateTime startDateTime;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel, SavedState.class.getClassLoader());
            departure = parcel.readByte() != 0;
			long millis = parcel.readLong();
			// Rebuilding with the saved zone ID keeps the DateTime's zone, not just its instant,
			// so Joda's equals, which also compares the zone, can still match the "now" constant
			// after restore.
			startDateTime = new DateTime(millis, DateTimeZone.forID(parcel.readString()));
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            super.writeToParcel(parcel, i);
            parcel.writeByte(departure ? (byte)1 : (byte)0);
			// startDateTime must be non-null when the state is saved.
			parcel.writeLong(startDateTime.getMillis());
			parcel.writeString(startDateTime.getZone().getID());
        }

        public static final Parcelable.Creator<SavedState> CREATOR  = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }
            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState result = new SavedState(superState);
        result.departure = departure;
        result.startDateTime = startDateTime;
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state having come from onSaveInstanceState above.
        final SavedState myState = (SavedState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restore applies the saved values without notifying the listener, and refreshGui runs
        // only if they differ from the current ones.
        setDepartureStartDateTime(myState.departure, myState.startDateTime, false);
    }
}
