/*
 * Vertical panel holding the departure-or-arrival choice and the vehicle category list, with the
 * layout inflated directly into this view. It also relays its own animation start and end to a
 * single listener set through setAnimationListenerFixed. Each relay passes the animation currently
 * attached to the view.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.bellenor.tt.transit.android.R;

public class DeparturesExtParams extends LinearLayout implements ViewAnimationFixedInterface
{
    private final RadioButton departureRadioButton;
    private final RadioButton arrivalRadioButton;
    private final VehicleCatListCont vehicleCatListCont;
    
    private Animation.AnimationListener animationListener; // listener from ViewAnimationFixedInterface implementation
    
    public DeparturesExtParams(Context context)
    {
        this(context, null);
    }

    public DeparturesExtParams(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(context.getResources().getColor(R.color.light_blue_opaque));


        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.departures_ext_params, this, true);
        
        departureRadioButton = (RadioButton)findViewById(R.id.departure);
        arrivalRadioButton = (RadioButton)findViewById(R.id.arrival);
        vehicleCatListCont = (VehicleCatListCont)findViewById(R.id.vehicle_cat_list_cont);
    }

    
    public boolean getByArrival()
    {
        // Arrival is reported whenever the departure button is not checked, so a state with
        // neither button checked also counts as arrival.
        return !departureRadioButton.isChecked();
    }
    
    /**
     * Only the chosen button is checked here; this method does not touch the other button.
     */
    public void setByArrival(boolean value)
    {
        if (value)
            arrivalRadioButton.setChecked(true);
        else
            departureRadioButton.setChecked(true);
    }
    
    public VehicleCatListCont getVehicleCatListCont()
    {
        return vehicleCatListCont;
    }

    
    
    
    @Override
    public void setAnimationListenerFixed(Animation.AnimationListener l)
    {
        animationListener = l;
    }
    
    /**
     * The superclass call runs first, then the stored listener, if any, receives the same event. A
     * null listener is simply skipped.
     */
    @Override
    protected void onAnimationStart()
    {
        super.onAnimationStart();
        if (animationListener != null)
            animationListener.onAnimationStart(getAnimation());
    }

    @Override
    protected void onAnimationEnd()
    {
        super.onAnimationEnd();
        if (animationListener != null)
            animationListener.onAnimationEnd(getAnimation());
    }

}
