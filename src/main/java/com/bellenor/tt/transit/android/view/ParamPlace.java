/*
 * A toolbar that shows one chosen place as a tinted icon plus its name, or, when no place is set,
 * a hint text with a hint-colored pin icon. Construction inflates the child views, clears the
 * toolbar insets and reads the hint attributes. setPlace then updates the views, notifies
 * callbacks of the change when asked, and reports whenever the selection moves onto or off the
 * current-location singleton. Taps, changes and analytics events are forwarded to an optional
 * callbacks object, and the place survives view recreation through SavedState.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannedString;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.customview.view.AbsSavedState;

import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;

public class ParamPlace extends Toolbar
{
	public static final String GA_CATEGORY = "ParamPlace";
	
	
	/**
	 * Null means no place is chosen; the views then show the hint text and hint icon.
	 */
	private CmnPlaces.IPlaceDesc place;
	private CharSequence hint = "";
	/**
	 * Raw color int used as the hint icon's background tint; starts at 0.
	 */
	private int hintIconColor;
	
	private ImageView btnPlaceIcon;
	private TextView btnPlaceText;
	
	private CommonParamPlaceBaseCallbacks callbacks;
	
	/**
	 * Adds the current place to the toolbar's own saved state so it can be restored after
	 * recreation.
	 */
	public static class SavedState extends AbsSavedState
	{
		private final CmnPlaces.IPlaceDesc place;
		
		SavedState(Parcelable state, CmnPlaces.IPlaceDesc aPlace)
		{
			super(state);
			this.place = aPlace;
		}
		private SavedState(Parcel in)
		{
            super(in, SavedState.class.getClassLoader());
            // Must mirror writeToParcel: the super state first, then the optional place, which
            // comes back null if null was written.
            this.place = (CmnPlaces.IPlaceDesc)new ApiDataIO.ApiParcelInputWrp(in).readOptParcelableWithName();
        }

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			new ApiDataIO.ApiParcelOutputWrp(out).writeOptWithName(place, flags);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			@Override
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
    }

	public ParamPlace(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs);
	}

	public ParamPlace(Context context)
	{
		this(context, null);
	}

	public ParamPlace(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Inflates the children into this toolbar and zeroes every content inset so they are not
	 * shifted by the Toolbar defaults.
	 */
	private void init(Context ctx, AttributeSet attrs)
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.param_place_views, this);
		
		setBackgroundResource(R.drawable.list_selector_holo);
		setContentInsetsAbsolute(0, 0);
        setContentInsetsRelative(0, 0);
        setContentInsetStartWithNavigation(0);
        setContentInsetEndWithActions(0);
		
		btnPlaceIcon = (ImageView)findViewById(R.id.btn_place_icon);
		btnPlaceText = (TextView)findViewById(R.id.btn_place_text);
		
		{
			int hintIconColor = 0;
			String hintValue = "";
			
			// attrs is null when the view is built from code, since the one-argument constructor
			// passes null; the hint then stays empty with color 0.
			if(attrs != null)
			{
				final TypedArray a = getContext().obtainStyledAttributes(attrs, com.bellenor.tt.cg.an.app.R.styleable.ParamPlace, 0, 0);
				hintIconColor = a.getInt(1, 0);		// hint icon color attribute
				if(a.hasValue(0))		// hint text attribute
					hintValue = a.getString(0);
				a.recycle();
			}

            // No place exists yet, so this puts the hint text on screen right away.
            setPlaceHint(hintValue, hintIconColor);
		}
		
		// The whole toolbar is the tap target; the click goes through the overridable
		// onBtnPlaceClick.
		setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				ParamPlace.this.onBtnPlaceClick(ParamPlace.this);
			}
		});

		btnPlaceIcon.setBackgroundResource(R.drawable.circle_filled);
		btnPlaceText.setContentDescription("\u00A0");		// je to potreba?
	}
	
	@Override
    protected Parcelable onSaveInstanceState()
    {
        return new SavedState(super.onSaveInstanceState(), place);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
    	if(state instanceof SavedState)
    	{
    		SavedState ss = (SavedState)state;
    		super.onRestoreInstanceState(ss.getSuperState());
    		// notifyChange is false, so restoring never fires onPlaceChanged; the current-location
    		// callback can still fire because it does not depend on that flag.
    		setPlace(ss.place, false);
    	}
    	else
    		super.onRestoreInstanceState(state);
    }
	
	@Override
	 public void onPopulateAccessibilityEvent(AccessibilityEvent event)
	{
	    super.onPopulateAccessibilityEvent(event);
	    // Dots become spaces, e.g. text "Main St." is read as "Main St ", prefixed by the text
	    // view's hint and ": ".
	    event.getText().add(btnPlaceText.getHint() + ": " + btnPlaceText.getText().toString().replace('.', ' '));
	}

	@Override
	 public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
	{
	    super.onInitializeAccessibilityNodeInfo(info);
	    info.setText(btnPlaceText.getHint() + ": " + btnPlaceText.getText().toString().replace('.', ' '));
	}
	
	public CmnPlaces.IPlaceDesc getPlace()
	{
		return place;
	}
	
	public View[] getViewsToAnimateSwitchDir()
	{
		return new View[] { btnPlaceIcon, btnPlaceText };
	}
	
	public void setPlaceHint(String hintValue, int hintIconColor)
	{
		// The hint is wrapped in a tertiary-color font tag and parsed; the cast below relies on
		// fromHtml returning a SpannedString.
		hint = CustomHtml.fromHtml(getContext(), CustomHtml.getFontColorTag(hintValue, getResources().getColor(R.color.text_tertiary)));
		SpannedString hintText = (SpannedString)hint;
		// The text is changed only while no place is shown, but the stored hint is reused later by
		// setPlace(null).
		if(place == null)
			btnPlaceText.setText(hintText);
		// The icon is redrawn only when the color actually changes, so a color of 0 at
		// construction equals the default and leaves the icon as inflated.
		if(this.hintIconColor != hintIconColor)
		{
			this.hintIconColor = hintIconColor;
			if(place == null)
				refreshHintIconIfShown();
		}
	}

	public void setPlace(CmnPlaces.IPlaceDesc place, boolean notifyChange)
	{
		setPlace(place, notifyChange, false);
	}

	public void setPlace(CmnPlaces.IPlaceDesc place, boolean notifyChange, boolean animate)
	{
		// Views and callbacks change only when the place differs under null-aware equality; the
		// animation below runs either way.
		if(!EqualsUtils.equalsCheckNull(this.place, place))
		{
			CmnPlaces.IPlaceDesc oldPlace = this.place;

			this.place = place;

			if(place != null)
			{
				CmnClasses.StyledIcon si = place.getStyledIcon(GlobalContext.get());
				// The styled icon's color goes into the circle's background tint, while the glyph
				// is drawn with color -1.
				ViewCompat.setBackgroundTintList(btnPlaceIcon, ColorStateList.valueOf(si.getDefaultColor(getContext())));
				btnPlaceIcon.setImageDrawable(BitmapUtils.getColoredStyledIcon(getContext(), si.iconType, -1, false));
				btnPlaceText.setText(place.getName(GlobalContext.get(getContext())));
			}
			else
			{
				btnPlaceText.setText(hint);
				refreshHintIconIfShown();
			}

			if(notifyChange)
				this.onPlaceChanged(this, oldPlace, place);
			// Fires only when exactly one of old and new is the current-location singleton, e.g.
			// current location to a saved stop reports false, and two ordinary places report
			// nothing.
			if(EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), oldPlace) != EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place))
				this.onPlaceCurrentLocSelectedChange(this, EqualsUtils.equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), place));
		}
		
		if(animate)
		{
			// Icon and text grow from scale 0 to 1 over 180 ms; the text also slides in from half
			// its width, e.g. width 200 starts at -100.
			btnPlaceIcon.setScaleX(0f);
			btnPlaceIcon.setScaleY(0f);
			btnPlaceIcon.animate()
					.scaleX(1f)
					.scaleY(1f)
					.setDuration(180)
					.start();
			
			// Before layout the width is 0, so the text then only scales and does not slide.
			int offset = btnPlaceText.getWidth();
			btnPlaceText.setScaleX(0f);
			btnPlaceText.setScaleY(0f);
			btnPlaceText.setTranslationX(-offset/2);
			btnPlaceText.animate()
					.scaleX(1f)
					.scaleY(1f)
					.translationX(0)
					.setDuration(180)
					.start();
		}
	}
	
	public void fixUserPlaces(PlacesDb placesDb)
	{
		final CmnPlaces.IPlaceDesc befPlace = place;
		// A null result leaves the place as is; a replacement is set without notifying callbacks.
		final CmnPlaces.ICustomPlace newPlace = placesDb.tryFixUserPlace(befPlace);
		if(newPlace != null)
			setPlace(newPlace, false);
	}
	
	public void clearState()
	{
		// Open popup menus are closed first so none stays open over the reset toolbar.
		dismissPopupMenus();
		setPlace(null, false);
	}
	
	@Override
	public void inflateMenu(int resId)
	{
		super.inflateMenu(resId);
		// Each inflation adds fresh menu items, so their icons are re-tinted every time.
		PhoneBitmapUtils.changeMenuIconColors(getMenu(), getResources().getColor(R.color.ic_color), 0);
	}

	private void refreshHintIconIfShown()
	{
		if(place == null)
		{
			ViewCompat.setBackgroundTintList(btnPlaceIcon, ColorStateList.valueOf(hintIconColor));
			btnPlaceIcon.setImageDrawable(BitmapUtils.getColoredDrawable(getContext(), R.drawable.ic_place_white_24dp, -1));
		}
	}
	
	public void setCallbacks(CommonParamPlaceBaseCallbacks callback)
	{
		this.callbacks = callback;
	}

    protected void onBtnPlaceClick(ParamPlace paramPlace)
    {
        // The usage flag is recorded even when no callbacks are set.
        GlobalContext.get().getUsageDb().setUserDidClickOnBtnPlace(true);
        sendGaEvent(this, "OnTap:OpenAutocomplete");
        if(callbacks != null)
            callbacks.onBtnPlaceClick(paramPlace);
    }

    protected void onPlaceChanged(ParamPlace paramPlace, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace)
    {
        // Passes the field place, which setPlace has already assigned before calling here, so it
        // equals newPlace.
        if(callbacks != null)
            callbacks.onPlaceChanged(this, oldPlace, place);
    }

    protected void onPlaceCurrentLocSelectedChange(ParamPlace paramPlace, boolean onNewState)
    {
        if(callbacks != null)
            callbacks.onPlaceCurrentLocSelectedChange(paramPlace, onNewState);
    }

    protected void sendGaEvent(ParamPlace paramPlace, String action)
    {
        if(callbacks != null)
            callbacks.sendGaEvent(paramPlace, action);
    }

    /**
     * Receives taps, place changes, current-location switches and analytics events from the
     * toolbar; each call is skipped while no callbacks are set.
     */
    public interface CommonParamPlaceBaseCallbacks
	{
		void onBtnPlaceClick(ParamPlace paramPlace);
        void onPlaceChanged(ParamPlace paramPlace, CmnPlaces.IPlaceDesc oldPlace, CmnPlaces.IPlaceDesc newPlace);
        void onPlaceCurrentLocSelectedChange(ParamPlace paramPlace, boolean onNewState);
        void sendGaEvent(ParamPlace paramPlace, String aGaAction);
	}
}
