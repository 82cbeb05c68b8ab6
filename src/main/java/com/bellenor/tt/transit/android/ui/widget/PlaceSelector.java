/*
 * Edits an ordered, growable list of places as a vertical stack of PlaceSelectorLine children, one
 * place per line. Each new line is wired to shared listener fields, so a line's add, remove,
 * click, change and my-location events come back here and are passed on with the line's current
 * child index. setupLines must rerun after any change to the line count or captions, because the
 * first line's caption and whether lines offer removal depend on both. The myLocationSelectedCount
 * counter turns per-line my-location events into one selected and one deselected event for the
 * whole selector.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Config;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Places.MyLocation;
import com.bellenor.tt.transit.android.utils.Places.Place;
import com.google.common.collect.ImmutableList;

public class PlaceSelector extends LinearLayout {
	
	private String firstCaption, nextCaption;
	/**
	 * When false, a selector with a single line hides the remove action on that line.
	 */
	private boolean canRemoveLastLine = false;
		
	/**
	 * Captions are set before the first line exists, so the setupLines run inside setCaptions has
	 * no lines to touch; addPlace(0) then runs setupLines again and gives the new line its caption
	 * and remove state.
	 */
	public PlaceSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlaceSelector);
		// Indexes 0 and 1 are the first two attributes of the PlaceSelector styleable, read as the
		// first and next captions.
		setCaptions(a.getString(0), a.getString(1));
		a.recycle(); 
		addPlace(0);
	}	
	
	public PlaceSelector(Context context) {
		this(context, null);
	}
	
	/**
	 * Returns null as soon as any line is empty, so a non-null result always holds one place for
	 * each line, in line order.
	 */
	public ImmutableList<Place> getPlaces() {
		ImmutableList.Builder<Place> places = new ImmutableList.Builder<Place>();
		for (int i=0; i<getChildCount(); i++) {			
			Place p = ((PlaceSelectorLine)getChildAt(i)).getPlace();
			if (p == null) return null;
			places.add(p);
		}
		return places.build();
	}
	
	/**
	 * Unlike getPlaces, this keeps empty lines as null entries, so index i matches line i.
	 */
	public Place[] getPlacesInclNulls() {
		Place[] ret = new Place[getChildCount()];
		for (int i=0; i<getChildCount(); i++) {			
			Place p = ((PlaceSelectorLine)getChildAt(i)).getPlace();
			ret[i] = p;
		}
		return ret;
	}
	
	public boolean[] getPlaceIsWeekSets() {
		boolean[] ret = new boolean[getChildCount()];
		for (int i=0; i<getChildCount(); i++) {			
			ret[i] = ((PlaceSelectorLine)getChildAt(i)).getPlaceIsWeekSet();
		}
		return ret;
	}
	
	public void setPlacesInclNulls(Place[] places, boolean[] placeIsWeekSets) {
		while (Math.max(1, places.length) < getChildCount())
			removePlace((PlaceSelectorLine)getChildAt(getChildCount() - 1));		
		for (int i=0; i<places.length; i++) {
			if (getChildCount() <= i) addPlace(getChildCount());
			((PlaceSelectorLine)getChildAt(i)).setPlace(places[i], placeIsWeekSets[i], true);
		}
	}
	
	/**
	 * Empties every line but keeps the line count; place-changed events are suppressed, but a line
	 * that held my location still reports it was deselected.
	 */
	public void clearAllPlaces() {
		for (int i=0; i<getChildCount(); i++) {						
			((PlaceSelectorLine)getChildAt(i)).setPlace(null, false, true);
		}
	}
	
	public Place getPlace(int placeSelectorLineIndex) {
		return ((PlaceSelectorLine)getChildAt(placeSelectorLineIndex)).getPlace();
	}
	
	public boolean getPlaceIsWeekSet(int placeSelectorLineIndex) {
		return ((PlaceSelectorLine)getChildAt(placeSelectorLineIndex)).getPlaceIsWeekSet();
	}
	
	public boolean getPlaceIsOverwritable(int placeSelectorLineIndex) {
		return ((PlaceSelectorLine)getChildAt(placeSelectorLineIndex)).getPlaceIsOverwritable();
	}
	
	public void setPlace(int placeSelectorLineIndex, Place place, boolean placeIsWeekSet) {
		setPlace(placeSelectorLineIndex, place, placeIsWeekSet, false);
	}
	
	/**
	 * Out-of-range indexes are ignored without error.
	 */
	public void setPlace(int placeSelectorLineIndex, Place place, boolean placeIsWeekSet, boolean dontFireOnPlaceChanged) {
		if (getChildCount() > placeSelectorLineIndex)
			((PlaceSelectorLine)getChildAt(placeSelectorLineIndex)).setPlace(place, placeIsWeekSet, dontFireOnPlaceChanged);
	}
	
	public int getPlacesSelectorLinesCount() {
		return getChildCount();
	}
	
	public boolean containsMyLocation() {
		for (int i=0; i<getChildCount(); i++) {			
			Place p = ((PlaceSelectorLine)getChildAt(i)).getPlace();
			if (p instanceof MyLocation)
				return true;
		}
		return false;
	}
	
	public String getFirstCaption() {
		return firstCaption;
	}

	public String getNextCaption() {
		return nextCaption;
	}

	public void setCaptions(String firstCaption, String nextCaption) {
		this.firstCaption = firstCaption == null ? "First caption:" : firstCaption;
		this.nextCaption = nextCaption == null ? "Next caption:" : nextCaption;
		setupLines();
	}
	
	public void setCaptions(int firstCaptionId, int nextCaptionId) {
		setCaptions(getContext().getString(firstCaptionId), getContext().getString(nextCaptionId));
	}
	
	public boolean getCanRemoveLastLine() {
		return canRemoveLastLine;
	}
	
	/**
	 * With more than one line the remove action is already shown, so only the one-line case needs
	 * the lines refreshed.
	 */
	public void setCanRemoveLastLine(boolean value) {
		if (canRemoveLastLine != value) {
			canRemoveLastLine = value;
			if (getChildCount() == 1) setupLines();
		}
	}
	
	/**
	 * Runs when removal is asked for on the only line. That line has already been cleared and
	 * stays in place; the listener decides what else to do.
	 */
	protected void onRemoveLastLine() {
		if (onRemoveLastLineListener != null) onRemoveLastLineListener.onRemoveLastLine(this);
	}
	
	private OnRemoveLastLineListener onRemoveLastLineListener;
	
	public static interface OnRemoveLastLineListener {
		void onRemoveLastLine(PlaceSelector selector);		
	}
	
	public void setOnRemoveLastLineListener(OnRemoveLastLineListener l) {
		onRemoveLastLineListener = l;
	}
	
	
	// Number of lines currently holding my location
	private int myLocationSelectedCount = 0;
	
	/**
	 * Reports only the 0 to 1 change of myLocationSelectedCount, using the index of the line that
	 * caused it.
	 */
	protected void onMyLocationSelected(PlaceSelectorLine placeSelectorLine) {
		if (onMyLocationStateChangedListener != null)
			onMyLocationStateChangedListener.onMyLocationSelected(this, indexOfChild(placeSelectorLine));
	}
	
	protected void onMyLocationDeselected(PlaceSelectorLine placeSelectorLine) {
		if (onMyLocationStateChangedListener != null)
			onMyLocationStateChangedListener.onMyLocationDeselected(this, indexOfChild(placeSelectorLine));
	}

	private OnMyLocationStateChangedListener onMyLocationStateChangedListener;
	
	public static interface OnMyLocationStateChangedListener {
		void onMyLocationSelected(PlaceSelector placeSelector, int placeSelectorLineIndex);
		void onMyLocationDeselected(PlaceSelector placeSelector, int placeSelectorLineIndex);
	}
	
	public void setOnMyLocationStateChangedListener(OnMyLocationStateChangedListener l) {
		onMyLocationStateChangedListener = l;
	}
	
	
	protected void onPlaceSelectorEditTextClick(PlaceSelectorLine placeSelectorLine) {
		if (onPlaceSelectorEditTextClickListener != null)
			onPlaceSelectorEditTextClickListener.onPlaceSelectorEditTextClick(this, indexOfChild(placeSelectorLine));
	}

	
	private OnPlaceSelectorEditTextClickListener onPlaceSelectorEditTextClickListener;
	
	public static interface OnPlaceSelectorEditTextClickListener {
		void onPlaceSelectorEditTextClick(PlaceSelector placeSelector, int placeSelectorLineIndex);
	}
	
	public void setOnPlaceSelectorEditTextClickListener(OnPlaceSelectorEditTextClickListener l) {
		onPlaceSelectorEditTextClickListener = l;
	}
	
	
	protected void onPlaceChanged(PlaceSelectorLine placeSelectorLine) {
		if (onPlaceChangedListener != null)
			onPlaceChangedListener.onPlaceChanged(this, indexOfChild(placeSelectorLine));
	}

	
	private OnPlaceChangedListener onPlaceChangedListener;
	
	public static interface OnPlaceChangedListener {
		void onPlaceChanged(PlaceSelector placeSelector, int placeSelectorLineIndex);
	}
	
	public void setOnPlaceChangedListener(OnPlaceChangedListener l) {
		onPlaceChangedListener = l;
	}
	
		
	private final PlaceSelectorLine.OnAddPlaceListener onAddPlaceListener = new PlaceSelectorLine.OnAddPlaceListener() {		
		@Override public void onAddPlace(PlaceSelectorLine placeSelectorLine) {
			addPlace(indexOfChild(placeSelectorLine) + 1);			
		}
	};
	
	private final PlaceSelectorLine.OnRemovePlaceListener onRemovePlaceListener = new PlaceSelectorLine.OnRemovePlaceListener() {		
		@Override public void onRemovePlace(PlaceSelectorLine placeSelectorLine) {
			removePlace(placeSelectorLine);
		}
	};
	
	/**
	 * Counts lines holding my location so outside listeners see one selected event when the first
	 * line picks it and one deselected event when the last line drops it. In debug builds a
	 * negative count throws.
	 */
	private final PlaceSelectorLine.OnMyLocationStateChangedListener onMyLocationStateChangedListenerLine = new PlaceSelectorLine.OnMyLocationStateChangedListener() {		
		@Override public void onMyLocationSelected(PlaceSelectorLine placeSelectorLine) {
			myLocationSelectedCount++;
			if (myLocationSelectedCount == 1)
				PlaceSelector.this.onMyLocationSelected(placeSelectorLine);
		}
		@Override public void onMyLocationDeselected(PlaceSelectorLine placeSelectorLine) {
			myLocationSelectedCount--;
			if (myLocationSelectedCount == 0)
				PlaceSelector.this.onMyLocationDeselected(placeSelectorLine);
			else if (Config.DEBUG && myLocationSelectedCount < 0) {
				throw new RuntimeException("PlaceSelector|1");
			}
		}
	};
	
	private final PlaceSelectorLine.OnPlaceEditTextClickListener onPlaceEditTextClickListener = new PlaceSelectorLine.OnPlaceEditTextClickListener() {		
		@Override public void onPlaceEditTextClick(PlaceSelectorLine placeSelectorLine) {
			onPlaceSelectorEditTextClick(placeSelectorLine);			
		}
	};
	
	private final PlaceSelectorLine.OnPlaceChangedListener onPlaceChangedListenerLine = new PlaceSelectorLine.OnPlaceChangedListener() {		
		@Override public void onPlaceChanged(PlaceSelectorLine placeSelectorLine) {
			PlaceSelector.this.onPlaceChanged(placeSelectorLine);
		}
	};
	
	
	/**
	 * Each line gets the same listener instances, so the selector finds out which line fired by
	 * its current child index.
	 */
	private void addPlace(int childIndex) {
		PlaceSelectorLine line = new PlaceSelectorLine(getContext()); 
		
		line.setOnAddPlaceListener(onAddPlaceListener);
		line.setOnRemovePlaceListener(onRemovePlaceListener);
		line.setOnMyLocationStateChangedListener(onMyLocationStateChangedListenerLine);
		line.setOnPlaceEditTextClickListener(onPlaceEditTextClickListener);
		line.setOnPlaceChangedListener(onPlaceChangedListenerLine);
		
		addView(line, childIndex);			
		setupLines();
	}

	/**
	 * The line is cleared first so a my-location deselection is counted before the line leaves the
	 * view tree. The last line is never removed here.
	 */
	private void removePlace(PlaceSelectorLine line) {
		line.setPlace(null, false, true);
		if (getChildCount() > 1) {
			removeView(line);
			setupLines();
		} else {
			onRemoveLastLine();
		}
	}
	
	/**
	 * Removal is offered on every line once there are two or more, or on the single line when
	 * canRemoveLastLine is set.
	 */
	private void setupLines() {
		boolean showRemoveQuickAction = getChildCount() > 1 || canRemoveLastLine;
		
		for (int i=0; i<getChildCount(); i++) {			
			PlaceSelectorLine line = (PlaceSelectorLine)getChildAt(i);
			line.setShowRemoveQuickAction(showRemoveQuickAction);
			line.setCaption(i == 0 ? firstCaption : nextCaption);
		}
	}
}
