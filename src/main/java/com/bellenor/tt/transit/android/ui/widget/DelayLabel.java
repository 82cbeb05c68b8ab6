/*
 * Shows a connection's delay in one of three states: a coloured delay duration, nothing at all, or
 * a spinner while the value is being fetched. The constructor picks a compact or a large layout
 * from a styleable boolean. Only the large layout provides the station and real-time rows, so
 * those two fields stay null otherwise. setDelayInfo redraws the whole label from a DelayInfo.
 * setShowInfoFromStation later toggles the two extra rows from the stored info, so the two calls
 * can come in either order.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.DelayInfoGetter.DelayInfo;
import com.bellenor.tt.transit.android.utils.Utility;

import org.joda.time.Duration;

public class DelayLabel extends LinearLayout
{
    private final TextView label;
    private final TextView value;
    private final ProgressBar progressWheel;
    private final TextView station;
    private final TextView realTime;
    private DelayInfo delayInfo;
    private boolean showInfoFromStation;

    public DelayLabel(Context context)
    {
        this(context, null);
    }

    public DelayLabel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        boolean large = false;
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DelayLabel);
            // Reads the first attribute of the DelayLabel styleable as the large-layout flag.
            // Without attributes, as with the one-argument constructor, the compact layout is
            // used.
            large = a.getBoolean(0, false);
            a.recycle();
        }
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(large ? R.layout.delay_label_large : R.layout.delay_label, this);
        
        label = (TextView)findViewById(R.id.delay_label);
        value = (TextView)findViewById(R.id.delay_value);
        progressWheel = (ProgressBar)findViewById(R.id.progress_wheel);
        
        // The extra rows exist only in the large layout, and every later use of them checks for
        // null.
        station = large ? (TextView)findViewById(R.id.station) : null;
        realTime = large ? (TextView)findViewById(R.id.real_time) : null;
    }
    
    public boolean getShowInfoFromStation()
    {
        return showInfoFromStation;
    }
    
    /**
     * The parameter shadows the value field, hence this.value below. Extra rows appear only when
     * all three hold: the delay text is visible (the VALID state), the flag is on, and info is
     * set. A row with nothing to show stays gone.
     */
    public void setShowInfoFromStation(boolean value)
    {
        showInfoFromStation = value;
        
        if (station != null && realTime != null)
        {
            if (this.value.getVisibility() == View.VISIBLE && value && delayInfo != null)
            {
                station.setVisibility(delayInfo.getStation() != null && delayInfo.getStation().length() > 0 ? View.VISIBLE : View.GONE);
                realTime.setVisibility(delayInfo.getRealArr() != null || delayInfo.getRealDep() != null ? View.VISIBLE : View.GONE);
            }
            else
            {
                station.setVisibility(View.GONE);
                realTime.setVisibility(View.GONE);
            }
        }
    }
    
    public void setDelayInfo(DelayInfo info)
    {
        this.delayInfo = info;
        
        if (station != null && realTime != null)
        {
            station.setVisibility(View.GONE);
            realTime.setVisibility(View.GONE);
        }
        
        // The extra rows were hidden above, so any state other than VALID never leaves stale
        // station or time text on screen. A state not handled below throws.
        switch (delayInfo.getState())
        {
            case VALID:
                label.setVisibility(View.VISIBLE);
                value.setVisibility(View.VISIBLE);
                // The delay is in minutes and is converted to milliseconds for the Duration, with
                // negatives clamped to zero. A delay of 7 gives 420000 ms, and a delay of -2 gives
                // a zero duration.
                value.setText(Utility.getDurationToString(getContext(), new Duration(Math.max(0, delayInfo.getDelay()) * 1000 * 60)));
                // Five minutes or more is shown red and anything less green, so 7 is red and -2 is
                // green.
                value.setTextColor(getContext().getResources().getColor(delayInfo.getDelay() >= 5 ? R.color.text_color_red : R.color.text_color_green));
                progressWheel.setVisibility(View.GONE);
                
                // The text is filled in even while showInfoFromStation is off, so a later
                // setShowInfoFromStation(true) only has to reveal the row.
                if (station != null && info.getStation() != null && info.getStation().length() > 0)
                {
                    station.setText(getContext().getString(R.string.info_from_station) + " " + info.getStation());
                    if (showInfoFromStation)
                        station.setVisibility(View.VISIBLE);
                }
                
                if (realTime != null && (info.getRealArr() != null || info.getRealDep() != null))
                {
                    // The departure time wins when both real times are known.
                    if (info.getRealDep() != null)
                        realTime.setText(getContext().getString(R.string.real_departure_time) + " " + Utility.getDateTimeString(getContext(), info.getRealDep()));
                    else
                        realTime.setText(getContext().getString(R.string.real_arrival_time) + " " + Utility.getDateTimeString(getContext(), info.getRealArr()));
                    if (showInfoFromStation)
                        realTime.setVisibility(View.VISIBLE);
                }
                break;
                
            case INVALID:
                label.setVisibility(View.GONE);
                value.setVisibility(View.GONE);
                progressWheel.setVisibility(View.GONE);
                break;

            case ACQUIRING:
                label.setVisibility(View.VISIBLE);
                value.setVisibility(View.GONE);
                progressWheel.setVisibility(View.VISIBLE);
                break;
                
            default:
                throw new RuntimeException("DelayLabel|delay.getState()");
        }
    }
    
    public DelayInfo getDelayInfo()
    {
        return delayInfo;
    }
}
