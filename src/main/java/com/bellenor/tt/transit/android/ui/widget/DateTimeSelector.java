/*
 * A vertical layout with a date-time text field and a reset button, where a null selected value
 * means "now". setDateTime shows the formatted time and the reset button. setNow shows the "now"
 * text and hides the button. getDateTime turns "now" into the current time on each call. Clicks on
 * the field are passed to an optional listener.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Utility;

import org.joda.time.DateTime;

public class DateTimeSelector extends LinearLayout {
    private final EditText editText;
    private final ImageView refreshButton;

    /**
     * Null means "now"; getIsNow tests exactly this.
     */
    private DateTime selectedDateTime;
    private OnClickListener onEditTextClickListener;

    public DateTimeSelector(Context context) {
        this(context, null);
    }

    public DateTimeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.datetime_selector, this, true);

        editText = (EditText)findViewById(R.id.datetime_selector_edit_text);
        refreshButton = (ImageView)findViewById(R.id.datetime_selector_refresh_button);

        editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditTextClick();
            }
        });

        // The reset button puts the selector back to "now".
        refreshButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                setNow();
            }
        });
    }

    public void setNow() {
        editText.setText(R.string.now);
        // Hidden because there is nothing to reset while "now" is shown.
        refreshButton.setVisibility(GONE);
        selectedDateTime = null;
    }

    public void setDateTime(DateTime dateTime) {
        editText.setText(Utility.getDateTimeString(getContext(), dateTime));
        refreshButton.setVisibility(VISIBLE);
        selectedDateTime = dateTime;
    }

    /**
     * In "now" mode a new DateTime is created on each call, so two calls can return different
     * times; otherwise the stored value is returned.
     */
    public DateTime getDateTime() {
        return getIsNow() ? new DateTime() : selectedDateTime;
    }

    public boolean getIsNow() {
        return selectedDateTime == null;
    }

    /**
     * The listener receives this whole selector as the view, not the inner EditText; nothing
     * happens if no listener is set.
     */
    protected void onEditTextClick() {
        if (onEditTextClickListener != null)
            onEditTextClickListener.onClick(this);
    }

    public void setOnEditTextClickListener(OnClickListener listener) {
        this.onEditTextClickListener = listener;
    }
}
