/*
 * Builds a vertical stack of one to eight ParamPlace slots for a single place role (from, to or
 * via), where the first slot holds the main place and later slots are alternatives. Each slot gets
 * a callback adapter and a toolbar menu, and their events reach the single
 * ParamPlaceGroupCallbacks listener, if set, together with the slot's current index. Any change to
 * the slots or the interchange flag posts one coalesced pass that recomputes which menu items each
 * slot shows. PlaceGroup values are read out with createPlaceGroup and written in with
 * setPlaceGroup. Saved state keeps the slot view ids so that restoring can rebuild the same number
 * of slots under the same ids.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar.OnMenuItemClickListener;
import androidx.customview.view.AbsSavedState;

import com.bellenor.liban.base.ApiDataIO.ApiParcelInputWrp;
import com.bellenor.liban.base.ApiDataIO.ApiParcelOutputWrp;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.CustomPlaces.CurrentLoc;
import com.bellenor.tt.transit.android.common.FjCommonClasses.PlaceGroup;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.bellenor.tt.transit.android.view.ParamPlace.CommonParamPlaceBaseCallbacks;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;

public class FjParamPlaceGroup extends LinearLayout {
	/**
	 * Role values, read from the first attribute of the FjParamPlaceGroup styleable; they pick the
	 * first slot's hint, the hint icon color and which menu items are allowed.
	 */
	public static final int PLACE_TYPE_FROM = 0;
	public static final int PLACE_TYPE_TO = 1;
	public static final int PLACE_TYPE_VIA = 2;

	/**
	 * Upper bound on slots: addAltPlace silently does nothing once the list holds this many, and
	 * the add_alt item is hidden at that size.
	 */
	private static final int MAX_ALT_PLACES = 8;
	
	
	/**
	 * Listener for group-level events; each slot index passed through it is looked up with indexOf
	 * at event time, so it stays correct after earlier slots are removed.
	 */
	public interface ParamPlaceGroupCallbacks {
		void onGroupPlaceClick(ParamPlace placeComponent, FjParamPlaceGroup placeGroupComponent, int index, boolean fromMapBtn, boolean placeOfInterchange);
		void onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup placeGroupComponent, boolean isCurrentLoc);
		void onGroupPlaceChanged(FjParamPlaceGroup placeGroupComponent, int index, IPlaceDesc newPlace, IPlaceDesc oldPlace);
		void onGroupPlaceRemove(FjParamPlaceGroup placeGroupComponent);
		void onAltPlaceRemoved(FjParamPlaceGroup placeGroupComponent, int indexOfRemoved);
		void sendGaEvent(FjParamPlaceGroup placeGroupComponent, String action, int paramPlaceIndex);
	}
	
	/**
	 * Must write and read its fields in the same order: id array, then role, then interchange
	 * flag; changing one side without the other corrupts the parcel.
	 */
	private static class SavedState extends AbsSavedState {
		private final int[] placeIds;
		private final int placeType;
		private final boolean placeOfInterchange;
		
		SavedState(Parcelable superState, int[] placeIds, int placeType, boolean placeOfInterchange) {
			super(superState);
			this.placeIds = placeIds;
			this.placeType = placeType;
			this.placeOfInterchange = placeOfInterchange;
			
		}
		
		private SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
			ApiParcelInputWrp input = new ApiParcelInputWrp(in);
			placeIds = input.readIntArray();
			placeType = input.readInt();
			placeOfInterchange = input.readBoolean();			
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			ApiParcelOutputWrp output = new ApiParcelOutputWrp(out);
			output.write(placeIds);
			output.write(placeType);
			output.write(placeOfInterchange);			
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
	}

	
	
	/**
	 * Slots in display order; index 0 is the main place. Only removeAltPlace shrinks it, and only
	 * while more than one slot remains, so after construction it never becomes empty.
	 */
	private final ArrayList<ParamPlace> paramPlaces = new ArrayList<>();
	private ParamPlaceGroupCallbacks paramPlaceGroupCallbacks;
	private boolean placeOfInterchange = false;

	/**
	 * Read once when the view is built: the select_on_map item is shown only when dual panes are
	 * off.
	 */
	private final boolean singlePane;
	private final int placeType;
	private final int hintIconColor;
	
	public FjParamPlaceGroup(Context ctx) {
		this(ctx, null);
	}

	public FjParamPlaceGroup(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		// Negates the stored dual-pane setting, so a later change to that preference does not
		// reach an existing group.
		singlePane = !GlobalContext.get().getSharedPrefDb().getShowDualPanes(ctx);
		
		this.setOrientation(VERTICAL);
        
        if (attrs != null) {
	        TypedArray a = getContext().obtainStyledAttributes(attrs, com.bellenor.tt.cg.an.app.R.styleable.FjParamPlaceGroup, 0, 0);
	        // Index 0 is the first attribute in the styleable; without the attribute, or without
	        // any AttributeSet, the role falls back to FROM.
	        placeType = a.getInt(0, PLACE_TYPE_FROM);
	        a.recycle();
        }
        else {
        	placeType = PLACE_TYPE_FROM;
        }
        
		int iconColor;
		switch (placeType) {
		case PLACE_TYPE_FROM: iconColor = R.color.place_from; break;
		case PLACE_TYPE_TO: iconColor = R.color.place_to; break;
		case PLACE_TYPE_VIA: iconColor = R.color.place_via; break;
		// Any attribute value outside 0 to 2 fails construction here.
		default: throw new NotImplementedException();
		}
		hintIconColor = ctx.getResources().getColor(iconColor);
		
    	
        // Every group starts with exactly one slot; the generated id keeps it from colliding with
        // other views when state is saved.
        addAltPlace(View.generateViewId());
	}
    
    @Override
    protected Parcelable onSaveInstanceState() {
    	// Records each slot's view id in slot order; the array length doubles as the slot count
    	// for restoring.
    	int[] placeIds = new int[paramPlaces.size()];
    	for (int i = 0; i < placeIds.length; i++) placeIds[i] = paramPlaces.get(i).getId();
    	
    	return new SavedState(super.onSaveInstanceState(), placeIds, placeType, placeOfInterchange);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	if (state instanceof SavedState) {
    		SavedState ss = (SavedState)state;
            super.onRestoreInstanceState(ss.getSuperState());
            // Set before the slots are rebuilt so the via hint and the first-slot hints below use
            // the restored flag.
            this.setPlaceOfInterchange(ss.placeOfInterchange);
            
            while (paramPlaces.size() > ss.placeIds.length && paramPlaces.size() > 1) removeAltPlace(paramPlaces.size() - 1);
            while (paramPlaces.size() < ss.placeIds.length) addAltPlace(ss.placeIds[paramPlaces.size()]);
            
            // Rehints every slot (role hint for index 0, "or place" for the rest) and reassigns
            // the saved ids; children restore their own state after this method, and the framework
            // matches it to them by view id.
            for (int i = 0; i < paramPlaces.size(); i++) {
            	paramPlaces.get(i).setPlaceHint(getResources().getString(i == 0 ? getFirstPlaceHint() : R.string.or_place), hintIconColor);
            	paramPlaces.get(i).setId(ss.placeIds[i]);
            }
            
            invalidatePlaceMenus();
    	}
    	else {
    		super.onRestoreInstanceState(state);
    	}
    	
    	invalidatePlaceMenus();
    }

    
    	
	public IPlaceDesc getPlaceAt(int index) {
		return paramPlaces.get(index).getPlace();
	}

	public ParamPlace getParamPlaceAt(int index) {
		return paramPlaces.get(index);
	}

	public boolean isPlaceOfInterchange() {
		return placeOfInterchange;
	}
	
	public int getPlaceSlotsCount() {
		return paramPlaces.size();
	}
	
	/**
	 * Skips empty slots, so the list can be shorter than the slot count: slots [A, empty, B] give
	 * [A, B], and B's index no longer matches its slot.
	 */
	public PlaceGroup createPlaceGroup() {
		Builder<IPlaceDesc> builder = ImmutableList.builder();
		for (ParamPlace pp : paramPlaces) {
			IPlaceDesc p = pp.getPlace();
			if (p != null) builder.add(p);
		}
		
		return new PlaceGroup(builder.build(), placeOfInterchange);
	}
	
	
	/**
	 * Only the first slot's views take part in the direction-switch animation.
	 */
	public View[] getViewsToAnimateSwitchDir() {
		return paramPlaces.get(0).getViewsToAnimateSwitchDir();
	}
	
	public void setPlaceAt(int index, IPlaceDesc place, boolean fromMapBtn) {
		setPlaceAt(index, place, fromMapBtn, false);
	}

	/**
	 * Changing one place can change which menu items apply (for example my_location hides once the
	 * current location is set), hence the menu refresh.
	 */
	public void setPlaceAt(int index, IPlaceDesc place, boolean fromMapBtn, boolean placeOfInterchange) {
		paramPlaces.get(index).setPlace(place, fromMapBtn, placeOfInterchange);
		invalidatePlaceMenus();
	}

	/**
	 * Changes only when the value differs; for the via role the first slot's hint switches between
	 * the via and interchange texts.
	 */
	public void setPlaceOfInterchange(boolean placeOfInterchange_) {
		if (placeOfInterchange != placeOfInterchange_) {
			placeOfInterchange = placeOfInterchange_;
			
			if (placeType == PLACE_TYPE_VIA) {
				paramPlaces.get(0).setPlaceHint(getResources().getString(getFirstPlaceHint()), hintIconColor);
			}
			
			invalidatePlaceMenus();
		}
	}
	
	/**
	 * An empty group collapses to one cleared slot and leaves the interchange flag as it was.
	 * Otherwise the slot count is first made equal to the list size, then the flag is set, then
	 * each place is written by index; rearrangeIfSwap goes into setPlaceAt's fourth parameter and
	 * so reaches each slot's setPlace.
	 */
	public void setPlaceGroup(PlaceGroup placeGroup, boolean fromMapBtn, boolean rearrangeIfSwap) {
		if (placeGroup.getPlaces().size() == 0) {
			while (paramPlaces.size() > 1) removeAltPlace(paramPlaces.size() - 1);
			setPlaceAt(0, null, fromMapBtn, rearrangeIfSwap);
		}
		else {
			while (paramPlaces.size() < placeGroup.getPlaces().size()) addAltPlace(View.generateViewId());
			while (paramPlaces.size() > placeGroup.getPlaces().size()) removeAltPlace(paramPlaces.size() - 1);
			setPlaceOfInterchange(placeGroup.getIsPlaceOfinterchange());
			for (int i = 0; i < placeGroup.getPlaces().size(); i++) {
				setPlaceAt(i, placeGroup.getPlaces().get(i), fromMapBtn, rearrangeIfSwap);
			}
		}		
	}
	
	public void fixUserPlaces(PlacesDb userPlacesDb) {
		for (ParamPlace place : paramPlaces) place.fixUserPlaces(userPlacesDb);
	}
	
	/**
	 * Removes only the first slot whose place id matches. With a single slot nothing is removed (a
	 * via group asks its listener to remove it instead), yet the method still returns true.
	 */
	public boolean removePlaceById(IPlaceId placeId) {
		for (int i = 0; i < paramPlaces.size(); i++) {
			IPlaceDesc place = paramPlaces.get(i).getPlace();	
			if (place != null && EqualsUtils.equalsCheckNull(place.getPlaceId(), placeId)) {
				removeAltPlace(i);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Resets the flag directly rather than through setPlaceOfInterchange, drops every slot after
	 * the first and clears the first in place.
	 */
	public void clearState() {
		placeOfInterchange = false;
		while (paramPlaces.size() > 1) removeAltPlace(paramPlaces.size() - 1);
		paramPlaces.get(0).clearState();
		invalidatePlaceMenus();
	}
	
	
	
	
	public void setParamPlaceGroupCallbacks(ParamPlaceGroupCallbacks paramPlaceGroupCallbacks) {
		this.paramPlaceGroupCallbacks = paramPlaceGroupCallbacks;
	}

	/**
	 * These forwarders do nothing while no listener is set, so slot events before
	 * setParamPlaceGroupCallbacks are dropped.
	 */
	protected void onGroupPlaceClick(ParamPlace placeComponent, FjParamPlaceGroup placeGroupComponent, int index, boolean fromMapBtn, boolean placeOfInterchange) {
		if (paramPlaceGroupCallbacks != null) paramPlaceGroupCallbacks.onGroupPlaceClick(placeComponent, placeGroupComponent, index, fromMapBtn, placeOfInterchange);
	}
	
	protected void onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup placeGroupComponent, boolean isCurrentLoc) {
		if (paramPlaceGroupCallbacks != null) paramPlaceGroupCallbacks.onGroupPlaceCurrentLocSelectedChange(placeGroupComponent, isCurrentLoc);
	}
	
	protected void onGroupPlaceChanged(FjParamPlaceGroup placeGroupComponent, int index, IPlaceDesc newPlace, IPlaceDesc oldPlace) {
		if (paramPlaceGroupCallbacks != null) paramPlaceGroupCallbacks.onGroupPlaceChanged(placeGroupComponent, index, newPlace, oldPlace);
	}
	
	protected void onGroupPlaceRemove(FjParamPlaceGroup placeGroupComponent) {
		if (paramPlaceGroupCallbacks != null) paramPlaceGroupCallbacks.onGroupPlaceRemove(placeGroupComponent);
	}


	protected void onAltPlaceRemoved(FjParamPlaceGroup placeGroupComponent, int indexOfRemoved) {
		if (paramPlaceGroupCallbacks != null) paramPlaceGroupCallbacks.onAltPlaceRemoved(placeGroupComponent, indexOfRemoved);
	}

	protected void sendGaEvent(FjParamPlaceGroup placeGroupComponent, String action, int paramPlaceIndex) {
		if (paramPlaceGroupCallbacks != null) paramPlaceGroupCallbacks.sendGaEvent(placeGroupComponent, action, paramPlaceIndex);		
	}
	
	private void addAltPlace(int newId) {
    	if (paramPlaces.size() < MAX_ALT_PLACES) {
	    	// Inflated with this as parent but not attached, so the layout params come from this
	    	// LinearLayout; the view is attached at the end of this method.
	    	final ParamPlace paramPlace = (ParamPlace)LayoutInflater.from(getContext()).inflate(R.layout.fj_param_place, this, false);
	    	paramPlace.setId(newId);
	    	// Only a slot added to an empty list gets the role hint; every later slot gets the "or
	    	// place" hint.
	    	paramPlace.setPlaceHint(getResources().getString(paramPlaces.isEmpty() ? getFirstPlaceHint() : R.string.or_place), hintIconColor);
	    	paramPlace.setCallbacks(new CommonParamPlaceBaseCallbacks() {
	    		@Override
	    		public void onBtnPlaceClick(ParamPlace placeComponent) {
	    			onGroupPlaceClick(paramPlace, FjParamPlaceGroup.this, paramPlaces.indexOf(placeComponent), false, placeOfInterchange);
	    		}
	    		
	    		@Override
	    		public void onPlaceCurrentLocSelectedChange(ParamPlace placeComponent, boolean isCurrentLoc) {
	    			invalidatePlaceMenus();
	    			
	    			// Notify only when no slot or exactly one slot holds the current location
	    			int countCurrentLoc = 0;
	    			// Counts slots whose place equals the CurrentLoc singleton; with two or more
	    			// the listener is not told, because an earlier notification already reported
	    			// true.
	    			for (ParamPlace p : paramPlaces) if (EqualsUtils.equalsCheckNull(CurrentLoc.singleton(), p.getPlace())) countCurrentLoc++;
	    			if (countCurrentLoc == 0) FjParamPlaceGroup.this.onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup.this, false);
	    			else if (countCurrentLoc == 1) FjParamPlaceGroup.this.onGroupPlaceCurrentLocSelectedChange(FjParamPlaceGroup.this, true);
	    		}
	    		
	    		@Override
	    		public void onPlaceChanged(ParamPlace placeComponent, IPlaceDesc newPlace, IPlaceDesc oldPlace) {
	    			invalidatePlaceMenus();
	    			FjParamPlaceGroup.this.onGroupPlaceChanged(FjParamPlaceGroup.this, paramPlaces.indexOf(placeComponent), newPlace, oldPlace);
	    		}
	    		
	    		@Override
	    		public void sendGaEvent(ParamPlace placeComponent, String action) {
	    			FjParamPlaceGroup.this.sendGaEvent(FjParamPlaceGroup.this, action, paramPlaces.indexOf(placeComponent));
	    		}
	    	});
	    	
	    	paramPlace.inflateMenu(R.menu.fj_place_toolbar_menu);
	
	    	paramPlace.setOnMenuItemClickListener(new OnMenuItemClickListener() {
	    		@Override
	    		public boolean onMenuItemClick(MenuItem item) {
	    			int id = item.getItemId();
	    			// Each branch reads the slot's index with indexOf at click time, since
	    			// removing earlier slots shifts it after this listener was made.
	    			if (id == R.id.my_location) {
	    				FjParamPlaceGroup.this.sendGaEvent(FjParamPlaceGroup.this, "OnTap:CurrLoc", paramPlaces.indexOf(paramPlace));
	    				// The menu is refreshed through the slot's place-change callbacks rather
	    				// than here.
	    				paramPlace.setPlace(CurrentLoc.singleton(), true);
	    				
	    				return true;
	    			}
	    			else if (id == R.id.select_on_map) {
	    				onGroupPlaceClick(paramPlace, FjParamPlaceGroup.this, paramPlaces.indexOf(paramPlace), true, placeOfInterchange);
	    				
	    				return true;
	    			}
	    			else if (id == R.id.require_interchange) {
	    				// Only offered on the first slot of a via group, as the menu pass below
	    				// makes sure.
	    				setPlaceOfInterchange(!placeOfInterchange);
	    				
	    				return true;
	    			}
	    			else if (id == R.id.add_alt) {
	    				addAltPlace(View.generateViewId());	    			
	    				return true;
	    			}
	    			else if (id == R.id.remove) {
	    				removeAltPlace(paramPlaces.indexOf(paramPlace));
	    				
	    				return true;
	    			}
	    			
	    			return false;
	    		}
	    	});
	    	
	    	
	    	// Appending to the list and adding the view together keeps list order and child order
	    	// the same.
	    	paramPlaces.add(paramPlace);
	    	addView(paramPlace);
	    	
	    	invalidatePlaceMenus();
    	}
	}

	private void removeAltPlace(int index) {
		if (paramPlaces.size() > 1) {
			// Clears the slot's place before the slot is detached.
			paramPlaces.get(index).setPlace(null, false);
			// Finds the view by its position among the children instead of assuming the list index
			// equals the child index.
			removeViewAt(indexOfChild(paramPlaces.get(index)));
			paramPlaces.remove(index);
			
			// The slot that moves into index 0 had the "or place" hint and needs the role hint.
			if (index == 0) {
				paramPlaces.get(0).setPlaceHint(getResources().getString(getFirstPlaceHint()), hintIconColor);
			}
			
			onAltPlaceRemoved(this, index);
			invalidatePlaceMenus();
		}
		else if (placeType == PLACE_TYPE_VIA) {
			onGroupPlaceRemove(this);
			invalidatePlaceMenus();
		}
	}
	
	/**
	 * Returns a string resource id; for via it depends on placeOfInterchange, so callers must
	 * rehint slot 0 when that flag changes.
	 */
	private int getFirstPlaceHint() {
		switch (placeType) {
		case PLACE_TYPE_FROM: return R.string.start_place;
		case PLACE_TYPE_TO: return R.string.end_place;
		case PLACE_TYPE_VIA: return placeOfInterchange ? R.string.interchange_place : R.string.via_place;
		default: throw new NotImplementedException();			
		}
	}
	
	// Coalesces repeated requests into a single posted menu update
	private void invalidatePlaceMenus() {
		// Removing the pending runnable before posting means several changes in one pass trigger a
		// single menu update, run later on the view's queue with the final state.
		this.removeCallbacks(preparePlaceMenusRunnable);
		this.post(preparePlaceMenusRunnable);
	}
	
	/**
	 * Hides and disables together so a hidden item cannot still be triggered; an id absent from
	 * the menu is ignored.
	 */
	private void setupMenuItem(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setEnabled(visible);
			item.setVisible(visible);
		}
	}
	
	/**
	 * Rules per slot: map selection only in single-pane mode, my_location unless the slot already
	 * holds the current location, interchange only on the first via slot, add while below the
	 * limit, and remove when there are several slots or the role is via.
	 */
	private final Runnable preparePlaceMenusRunnable = new Runnable() {		
		@Override
		public void run() {
			for (int i = 0; i < paramPlaces.size(); i++) {
				ParamPlace paramPlace = paramPlaces.get(i);
				if (paramPlace.getMenu() != null) {
					Menu menu = paramPlace.getMenu();
					
					setupMenuItem(menu, R.id.select_on_map, singlePane);
					setupMenuItem(menu, R.id.my_location, !EqualsUtils.equalsCheckNull(CurrentLoc.singleton(), paramPlace.getPlace()));
					setupMenuItem(menu, R.id.require_interchange, placeType == PLACE_TYPE_VIA && paramPlaces.indexOf(paramPlace) == 0);
					setupMenuItem(menu, R.id.add_alt, paramPlaces.size() < MAX_ALT_PLACES);
					setupMenuItem(menu, R.id.remove, paramPlaces.size() > 1 || placeType == PLACE_TYPE_VIA);
					
					// Unlike setupMenuItem, this looks the item up without a null check, so the
					// inflated menu must contain require_interchange.
					menu.findItem(R.id.require_interchange).setChecked(placeOfInterchange);
				}
			}
		}
	};
	
}
