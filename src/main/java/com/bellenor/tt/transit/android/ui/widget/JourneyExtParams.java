/*
 * Vertical form of journey search options: a departure or arrival choice, a vehicle category list,
 * and two seek bars for the maximum number of interchanges and the minimum interchange time. The
 * constructor inflates its layout into itself, looks up the children, and attaches listeners that
 * label each seek bar as it moves. Each seek bar stores the value plus one, with progress 0
 * meaning the default, and the getters and setters translate between the two. It also relays its
 * own view-level animation start and end to a listener that ExpandablePanel hands it.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;

public class JourneyExtParams extends LinearLayout implements ViewAnimationFixedInterface {
	private final RadioButton departureRadioButton;
	private final RadioButton arrivalRadioButton;
	private final VehicleCatListCont vehicleCatListCont;
	private final SeekBar maxInterchangesSeekBar;
	private final TextView maxInterchangesTextView;
	private final SeekBar mimInterchangeTimeSeekBar;
	private final TextView minInterchangeTimeTextView;
	private Animation.AnimationListener animationListener;
	
	public JourneyExtParams(Context context) {
        this(context, null);
    }
	
	public JourneyExtParams(Context context, AttributeSet attrs) {
        super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(context.getResources().getColor(R.color.light_blue_opaque));
		
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		// Attaching to root adds the inflated children directly to this view, so the findViewById
		// calls that follow succeed immediately.
		li.inflate(R.layout.journeys_ext_params, this, true);
		
		departureRadioButton = (RadioButton)findViewById(R.id.departure);
		arrivalRadioButton = (RadioButton)findViewById(R.id.arrival);
		vehicleCatListCont = (VehicleCatListCont)findViewById(R.id.vehicle_cat_list_cont);
		
		maxInterchangesSeekBar = (SeekBar)findViewById(R.id.max_interchanges_seek_bar);
		maxInterchangesTextView = (TextView)findViewById(R.id.max_interchanges_text_view);
		
		maxInterchangesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
			 @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 shows the default text; any other progress shows the progress minus
                // one, so progress 4 reads "3".
                if (progress == 0) {
                	maxInterchangesTextView.setText(R.string.default_text);
                } else {
                	maxInterchangesTextView.setText(progress == 0 ? getContext().getString(R.string.default_text) : Integer.toString(progress - 1));
                }
            }
                
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
		
		mimInterchangeTimeSeekBar = (SeekBar) findViewById(R.id.min_interchange_time_bar);
        minInterchangeTimeTextView = (TextView) findViewById(R.id.min_interchange_time_view);
        mimInterchangeTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Uses the same offset as the interchange bar: progress 6 reads "5" followed by
                // the minutes abbreviation.
                minInterchangeTimeTextView.setText(progress == 0 ?
                    getContext().getString(R.string.default_text) :
                    Integer.toString(progress - 1) + " " + getContext().getString(R.string.minutes_abbrev));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
	}
	
	
	public VehicleCatListCont getVehicleCatListCont() {
		return vehicleCatListCont;
	}
	
	/**
	 * Returns true whenever the departure button is not checked.
	 */
	public boolean getByArrival() {
		return !departureRadioButton.isChecked();
	}
	
	public void setByArrival(boolean value) {
		if (value) {
			arrivalRadioButton.setChecked(true);
		} else {
			departureRadioButton.setChecked(true);
		}
	}

	/**
	 * Progress 0 yields -1, which stands for the default; progress 3 yields 2.
	 */
	public int getMaxInterchanges() {
		return maxInterchangesSeekBar.getProgress() - 1;
	}
        
	/**
	 * Any negative value selects the default position 0; a value of 2 is stored as progress 3, and
	 * setProgress clamps it to the bar's maximum.
	 */
	public void setMaxInterchanges(int value) {
		if (value < 0) {
			maxInterchangesSeekBar.setProgress(0);
		} else {
			maxInterchangesSeekBar.setProgress(value + 1);
		}
	}

        public int getMinInterchangeTime() {
          return mimInterchangeTimeSeekBar.getProgress() - 1;
        }

        public void setMinInterchangeTime(int value) {
          if (value < 0) {
            mimInterchangeTimeSeekBar.setProgress(0);
          } else {
            mimInterchangeTimeSeekBar.setProgress(value + 1);
          }
        }

	/**
	 * Replaces any earlier listener, and null turns the relay off.
	 */
	@Override
	public void setAnimationListenerFixed(Animation.AnimationListener listener) {
		animationListener = listener;
	}
	
	/**
	 * getAnimation returns the animation started on this view through startAnimation, so the
	 * listener receives the ExpandAnimation itself.
	 */
	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		if (animationListener != null) {
			animationListener.onAnimationStart(getAnimation());
		}
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (animationListener != null) {
			animationListener.onAnimationEnd(getAnimation());
		}
	} 
}
