/*
 * Shows a row of checkboxes, one per vehicle category, each with an icon tinted in the category's
 * colour, inside a ViewSwitcher whose page 0 is a message with an optional progress wheel and
 * whose page 1 is the scrolling row. The state comes from whether any checkboxes exist and from
 * the loadingItems flag; setLoading and setVehicleCats change these and then call refreshSwitcher.
 * A checked box means the category is allowed. setForbiddenVehicleCatIds unchecks the listed ids,
 * and generateForbiddenVehicleCatIds reads back the ids of unchecked boxes.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Journeys;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

public class VehicleCatList extends LinearLayout
{
	public enum State { NO_VEHICLE_CATS, LOADING, VEHICLE_CATS_SET };

	private final ViewSwitcher switcher;
	private final ProgressBar progressWheel;
	private final TextView textView;
	private final TextView caption;
	private final HorizontalScrollView scrollView;
	private final ViewGroup itemsCont;
	
	private final LayoutInflater inflater;
	
	/**
	 * Kept only for the caption set in setTtName.
	 */
	String ttName;
	
	/**
	 * True from setLoading until setVehicleCats.
	 */
	boolean loadingItems = false;
	
	public VehicleCatList(Context context) {
		this(context, null);
	}
	
	public VehicleCatList(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vehicle_cat_list, this);
		
		setOrientation(LinearLayout.VERTICAL);
		
		switcher = (ViewSwitcher) this.findViewById(R.id.view_switcher);
    	// Only the shown page is measured, so the view's height follows the current page instead
    	// of the tallest one.
    	switcher.setMeasureAllChildren(false);
    	
    	scrollView = (HorizontalScrollView) this.findViewById(R.id.scroll_view);
    	scrollView.setHorizontalScrollBarEnabled(false);
		itemsCont = (ViewGroup) this.findViewById(R.id.items_cont);
    	progressWheel = (ProgressBar) this.findViewById(R.id.progress_wheel);
    	textView = (TextView) this.findViewById(R.id.text);
    	caption = (TextView) this.findViewById(R.id.caption);    
	}
	
	public void shake()
	{
		// Slides the row in from one full width to the right back to its place over 200 ms with an
		// overshoot; the row is made visible first so the animation can be seen.
		TranslateAnimation anim = new TranslateAnimation(scrollView.getWidth(), 0, 0, 0);
        anim.setDuration(200);
        anim.setInterpolator(new OvershootInterpolator(2f));
        scrollView.setVisibility(View.VISIBLE);
        scrollView.startAnimation(anim);
	}
	
	public void setScrollViewVisibility(int visibility) {
		scrollView.setVisibility(visibility);
	}
	
	/**
	 * Existing checkboxes win over the loading flag; setLoading clears them, so right after it the
	 * state is LOADING.
	 */
	public State getState() {
		return itemsCont.getChildCount() > 0 ? State.VEHICLE_CATS_SET :
			loadingItems ? State.LOADING : State.NO_VEHICLE_CATS;
	}
	
	public void setLoading() {
		loadingItems = true;
		itemsCont.removeAllViews();
		refreshSwitcher();
	}
	
	public void setVehicleCats(ImmutableList<Journeys.VehicleCat> vehicleCats) {
		itemsCont.removeAllViews();
		for (Journeys.VehicleCat v : vehicleCats) {
			// Inflated without a parent; layout params with 3 dp side margins are supplied when
			// the box is added.
			CheckBox b = (CheckBox)inflater.inflate(R.layout.vehicle_cat_list_item, null);	
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = Utility.getPixelsFromDp(getContext(), 3);
			layoutParams.setMargins(margin, 0, margin, 0);
			itemsCont.addView(b, layoutParams);
			b.setText(v.getAbbrev());
			
			BitmapDrawable d = new BitmapDrawable(getContext().getResources(), v.getIcon());
			// The holder keeps the category and this same drawable instance so that setItemColor
			// can retint it whenever the box is toggled.
			b.setTag(new ViewHolder(v, d));
	        b.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
			b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					setItemColor((CheckBox)buttonView);
				}						
			});
			// Colours the initial checked state, since the listener only reacts to later changes.
			setItemColor(b);
		}
		loadingItems = false;
		refreshSwitcher();
	}
	
	public void setForbiddenVehicleCatIds(ImmutableList<Integer> forbiddenVehicleCatIds) {
		for (int i = 0; i < itemsCont.getChildCount(); i++) {
			CheckBox b = (CheckBox)itemsCont.getChildAt(i);
			ViewHolder holder = (ViewHolder)b.getTag();				
			// Ids not in the list leave their box checked; setItemColor is called again because
			// setChecked does not notify the listener when the state is unchanged.
			b.setChecked(!forbiddenVehicleCatIds.contains(holder.getVehicleCat().getId()));
			setItemColor(b);
		}
	}
	
	public void setTtName(String ttName) {
		this.ttName = ttName;		
		// A null or empty name gives the plain label; otherwise every colon in the label becomes a
		// space and the name is added in parentheses, so a label "Vehicles:" with name "X" becomes
		// "Vehicles (X):".
		if (ttName == null || ttName.length() == 0)
		{
			caption.setText(getContext().getString(R.string.label_vehicle_cats));
		}
		else
		{
			String s = getContext().getString(R.string.label_vehicle_cats);
			caption.setText(s.replace(":", " ") + "(" + ttName + "):");
		}
	}
	
	/**
	 * Ids are collected in checkbox order, one for each unchecked box.
	 */
	public ImmutableList<Integer> generateForbiddenVehicleCatIds() {
		ImmutableList.Builder<Integer> ret = new ImmutableList.Builder<Integer>();;		
		for (int i = 0; i < itemsCont.getChildCount(); i++) {
			CheckBox b = (CheckBox)itemsCont.getChildAt(i);
			if (!b.isChecked()) {
				ret.add(((ViewHolder)b.getTag()).getVehicleCat().getId());
			}
		}
		return ret.build();
	}
	
	private void refreshSwitcher() {
		switch (getState()) {
			case NO_VEHICLE_CATS:
				switcher.setDisplayedChild(0);
				progressWheel.setVisibility(View.GONE);
				textView.setText(R.string.no_vehicle_cats);
			break;
			case LOADING:
				switcher.setDisplayedChild(0);
				progressWheel.setVisibility(View.VISIBLE);
				textView.setText(R.string.loading);
			break;
			case VEHICLE_CATS_SET:
				switcher.setDisplayedChild(1);
			break;
			default:
				throw new RuntimeException("VehicleCatList|refreshSwitcher");
		}
	}
	
	/**
	 * A checked box gets the category colour on its icon and text; an unchecked one gets the grey
	 * text colour on both.
	 */
	private void setItemColor(CheckBox item) {
		ViewHolder holder = (ViewHolder)item.getTag();
		Journeys.VehicleCat v = holder.getVehicleCat();
		BitmapDrawable d = holder.getBitmapDrawable(); 
		if (item.isChecked()) {			
			d.setColorFilter(v.getColor(), PorterDuff.Mode.MULTIPLY);
			item.setTextColor(v.getColor());
		}
		else {
			int grey = getContext().getResources().getColor(R.color.text_color_grey);
			d.setColorFilter(grey, PorterDuff.Mode.MULTIPLY);
			item.setTextColor(grey);
		}
	}
	
	private static class ViewHolder {
		        
		private final Journeys.VehicleCat vehicleCat;
		private final BitmapDrawable bitmapDrawable;        

        public ViewHolder(Journeys.VehicleCat vehicleCat, BitmapDrawable bitmapDrawable) {
            this.vehicleCat = vehicleCat;
            this.bitmapDrawable = bitmapDrawable;
        }

		public Journeys.VehicleCat getVehicleCat() {
			return vehicleCat;
		}
		
		public BitmapDrawable getBitmapDrawable() {
			return bitmapDrawable;
		}
    }
}
