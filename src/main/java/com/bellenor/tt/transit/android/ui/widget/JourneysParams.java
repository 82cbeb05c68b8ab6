/*
 * Builds a vertical journey-search form: it inflates a layout holding timetable and date/time
 * selectors, an expandable extended-parameters panel and buttons, then manages an ordered path of
 * PlaceSelector views below the timetable selector. The list placeSelectors mirrors the child
 * order of those views, with the origin first, the destination last and via stops between;
 * addPlaceSelector, removePlaceSelector and reversePath change both together and then call
 * setupLines to relabel them. Every selector shares the same listener objects, and their events
 * reach the host listeners with the selector replaced by its index in placeSelectors. The
 * constructor adds two selectors, so a new form starts with an origin and a destination.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Config;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class JourneysParams extends LinearLayout
{	
	private final TimetableSelector timetableSelector;
	private final DateTimeSelector dateTimeSelector;
	private final List<PlaceSelector> placeSelectors;
	private final ExpandablePanel extParamsExpPanel;
	private final JourneyExtParams extParams;
	private final Button extendedSettingsButton, searchButton;
	
	/**
	 * Number of selector lines currently reporting "my location" as selected, so the outer
	 * listener hears selected only when this goes from 0 to 1 and deselected only when it returns
	 * to 0.
	 */
	private int myLocationSelectedCount = 0;
	
    public JourneysParams(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Padding is given in dp and converted to pixels so it scales with screen density.
        int paddingPx = Utility.getPixelsFromDp(context, 5);
        int paddingPy = Utility.getPixelsFromDp(context, 3);
        setPadding(paddingPx, paddingPy, paddingPx, paddingPx);
        
        setOrientation(VERTICAL);
        setBackgroundColor(context.getResources().getColor(R.color.light_blue_opaque));
        
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's children become children of this view, which the
        // findViewById lookups below rely on; they must run after this call.
        layoutInflater.inflate(R.layout.journeys_params, this, true);
        
        timetableSelector = (TimetableSelector)findViewById(R.id.timetable_selector);
        dateTimeSelector = (DateTimeSelector)findViewById(R.id.datetime_selector);
        placeSelectors = new ArrayList<PlaceSelector>();
        extParamsExpPanel = (ExpandablePanel)findViewById(R.id.ext_params_exp_panel);
        extParams = (JourneyExtParams)findViewById(R.id.ext_params);
        extendedSettingsButton = (Button)findViewById(R.id.extended_settings_button);
        searchButton = (Button)findViewById(R.id.search_button);
        
        // While the panel expands, the vehicle category scroll view is hidden; when the animation
        // ends it is shaken and the button switches to the "simple settings" icon and text.
        extParamsExpPanel.setOnExpandListener(new ExpandablePanel.OnExpandCollapseListener() {
			@Override
			public void onAnimationStart(View handle, View content, Animation animation) {
				extParams.getVehicleCatListCont().setScrollViewVisibility(View.INVISIBLE);
			}
			@Override
			public void onAnimationEnd(View handle, View content, Animation animation) {
				extParams.getVehicleCatListCont().shake();
				extendedSettingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_less, 0, 0, 0);
				extendedSettingsButton.setText(R.string.simple_settings);
			}});
        
        // Collapsing only needs the button reset to the "extended settings" icon and text once the
        // animation has finished.
        extParamsExpPanel.setOnCollapseListener(new ExpandablePanel.OnExpandCollapseListener() {
			@Override
			public void onAnimationStart(View handle, View content, Animation animation) {
			}
			@Override
			public void onAnimationEnd(View handle, View content, Animation animation) {
				extendedSettingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_more, 0, 0, 0);
				extendedSettingsButton.setText(R.string.extended_settings);
			}});
        
        // First call places the origin right after the timetable selector, second places the
        // destination right after the origin.
        addPlaceSelector();
        addPlaceSelector();
    }
    
    public JourneysParams(Context context) {
        this(context, null);
    }

    /**
     * Expands the panel with false as the second argument and sets the button icon and text to the
     * same state the expand listener sets.
     */
    public void showExtendedSettings()
    {
    	extParamsExpPanel.setExpanded(true, false);
    	extendedSettingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_less, 0, 0, 0);
    	extendedSettingsButton.setText(R.string.simple_settings);    	
    }
    public void hideExtendedSettings()
    {
    	extParamsExpPanel.setExpanded(false, false);	
    	extendedSettingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_more, 0, 0, 0);
    	extendedSettingsButton.setText(R.string.extended_settings);        	
    }
    
    public JourneyExtParams getExtParams() {
		return extParams;
	}
    
    public ExpandablePanel getExtParamsExpPanel() {
		return extParamsExpPanel;
	}
    
    public TimetableSelector getTimetableSelector() {
		return timetableSelector;
	}
    
    public DateTimeSelector getDateTimeSelector() {
		return dateTimeSelector;
	}
    
    public Button getSearchButton() {
		return searchButton;
	}

    /**
     * Creates a selector wired to this form's listeners and inserts it into both placeSelectors
     * and the view hierarchy at matching positions, then refreshes captions.
     */
    public void addPlaceSelector()
    {
    	final PlaceSelector p = new PlaceSelector(getContext());
    	p.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        p.setOnRemoveLastLineListener(new PlaceSelector.OnRemoveLastLineListener() {
			@Override
			public void onRemoveLastLine(PlaceSelector p) {
				removePlaceSelector(p);
			}});
        p.setOnMyLocationStateChangedListener(onMyLocationStateChangedListenerSelector);
        p.setOnPlaceSelectorEditTextClickListener(new PlaceSelector.OnPlaceSelectorEditTextClickListener() {
			@Override
			public void onPlaceSelectorEditTextClick(PlaceSelector placeSelector, int placeSelectorLineIndex) {
				JourneysParams.this.onPlaceSelectorEditTextClick(placeSelector, placeSelectorLineIndex);
			}});
        p.setOnPlaceChangedListener(onPlaceChangedListenerSelector);
        
        // With one or more selectors already present, the new one goes after the origin or just
        // before the destination; e.g. list [A, B] plus C becomes [A, C, B], and the view is added
        // at B's current index, which pushes B one slot down.
        if (placeSelectors.size() == 0) {
        	placeSelectors.add(p);
        	addView(p, indexOfChild(timetableSelector) + 1);
        }
        else if (placeSelectors.size() == 1) {
        	placeSelectors.add(p);
        	addView(p, indexOfChild(placeSelectors.get(0)) + 1);
        }
        else {
        	// further selectors are via stops, inserted right before the destination
        	placeSelectors.add(placeSelectors.size() - 1, p);
        	addView(p, indexOfChild(placeSelectors.get(placeSelectors.size() - 1)));
        }
        
        setupLines();
    }
    
    /**
     * Also reached from a selector's remove-last-line callback, so emptying a via stop removes
     * that whole selector and relabels the rest.
     */
    public void removePlaceSelector(PlaceSelector p)
    {
    	placeSelectors.remove(p);
    	removeView(p);
    	setupLines();
    }
    

    /**
     * Detaches every selector, then re-inserts each at the front of the list and directly after
     * the timetable selector; since each insertion lands at the same spot, the order flips, e.g.
     * [A, V, B] becomes [B, V, A] in both list and layout, and setupLines swaps the From and To
     * captions.
     */
    public void reversePath()
    {
    	List<PlaceSelector> list = new ArrayList<PlaceSelector>();
    	for (PlaceSelector p : placeSelectors) {
    		list.add(p);
    		removeView(p);
    	}
    	
    	placeSelectors.clear();
    	
    	for (PlaceSelector p : list) {
    		placeSelectors.add(0, p);
    		addView(p, indexOfChild(timetableSelector) + 1);
    	}
    	
    	setupLines();
    }
    
    
    /**
     * Returns one list of places per selector in path order, or null as soon as any selector's
     * getPlaces returns null.
     */
    public ImmutableList<ImmutableList<Places.Place>> getPath()
    {
    	ImmutableList.Builder<ImmutableList<Places.Place>> b = new ImmutableList.Builder<ImmutableList<Places.Place>>();
    	for (PlaceSelector l : placeSelectors) {
    		ImmutableList<Places.Place> p = l.getPlaces(); 
    		if (p == null)
    			return null;
    		b.add(p);
    	}
    	return b.build();
    }
    
    /**
     * Unlike getPath this never returns null; it copies each selector's raw array, which together
     * with getPlaceIsWeekSets gives the pair setPathInclNulls accepts.
     */
    public Places.Place[][] getPathInclNulls()
    {
    	Places.Place[][] ret = new Places.Place[placeSelectors.size()][];
    	for (int i = 0; i < ret.length; i++)
    		ret[i] = placeSelectors.get(i).getPlacesInclNulls();
    	return ret;
    }
    
    public boolean[][] getPlaceIsWeekSets()
    {
    	boolean[][] ret = new boolean[placeSelectors.size()][];
    	for (int i = 0; i < ret.length; i++)
    		ret[i] = placeSelectors.get(i).getPlaceIsWeekSets();
    	return ret;
    }
    
    /**
     * Trims selectors from the end of the list until there are max(2, path.length), so the form
     * never drops below origin and destination, then adds selectors as needed and loads each with
     * its entries; placeIsWeekSets needs at least path.length rows. E.g. four selectors and a path
     * of length 1 trims two.
     */
    public void setPathInclNulls(Places.Place[][] path, boolean[][] placeIsWeekSets)
    {
    	while (Math.max(2, path.length) < placeSelectors.size())
    		removePlaceSelector(placeSelectors.get(placeSelectors.size() - 1));
    	
    	for (int i = 0; i < path.length; i++) {
    		if (placeSelectors.size() <= i)
    			addPlaceSelector();
    		placeSelectors.get(i).setPlacesInclNulls(path[i], placeIsWeekSets[i]);
    	}
    }
    
    /**
     * Empties the places of every selector but keeps the selectors themselves, so via stops stay
     * in place.
     */
    public void clearPath()
    {
    	for (int i = 0; i < placeSelectors.size(); i++)
    		placeSelectors.get(i).clearAllPlaces();
    }
    
    public Places.Place getPlace(int placeSelectorIndex, int placeSelectorLineIndex)
    {
    	return placeSelectors.get(placeSelectorIndex).getPlace(placeSelectorLineIndex);
    }
    
    public void setPlace(int placeSelectorIndex, int placeSelectorLineIndex, Places.Place place, boolean placeIsWeekSet)
    {
    	setPlace(placeSelectorIndex, placeSelectorLineIndex, place, placeIsWeekSet, false);
    }

    /**
     * A selector index at or beyond the current count is ignored instead of throwing.
     */
    public void setPlace(int placeSelectorIndex, int placeSelectorLineIndex, Places.Place place, boolean placeIsWeekSet, boolean dontFireOnPlaceChanged)
    {
    	if (placeSelectorIndex < placeSelectors.size())
    		placeSelectors.get(placeSelectorIndex).setPlace(placeSelectorLineIndex, place, placeIsWeekSet, dontFireOnPlaceChanged);
    }
    
    
    public int getPlaceSelectorsCount()
    {
    	return placeSelectors.size();
    }
    
    public int getPlaceSelectorLinesCount(int placeSelectorIndex)
    {
    	return placeSelectors.get(placeSelectorIndex).getPlacesSelectorLinesCount();
    }
    
    
    
    public boolean containsMyLocation() {
    	for (PlaceSelector p : placeSelectors)
    		if (p.containsMyLocation())
    			return true;
    	return false;
    }
    
    
    /**
     * True only for exactly an origin and a destination, each with a single line.
     */
    public boolean getIsSimplePath() {
    	return placeSelectors.size() == 2 &&
    			placeSelectors.get(0).getPlacesSelectorLinesCount() == 1 &&
    			placeSelectors.get(1).getPlacesSelectorLinesCount() == 1;
    }
    
    public boolean getIsSimpleOverwritablePath() {
    	return getIsSimplePath() && placeSelectors.get(0).getPlaceIsOverwritable(0) && placeSelectors.get(1).getPlaceIsOverwritable(0);
    }
    
    public boolean getPlaceIsOverwritable(int placeSelectorIndex, int placeSelectorLineIndex) {
    	return placeSelectors.get(placeSelectorIndex).getPlaceIsOverwritable(placeSelectorLineIndex);
    }
    
    /**
     * Returns whichever of the two places is set when exactly one is; returns null if both or
     * neither are set, or the path is not simple.
     */
    public Places.Place getSimplePathSinglePlace() {
    	if (getIsSimplePath()) {
    		Places.Place place1 = getPlace(0, 0);
    		Places.Place place2 = getPlace(1, 0);
    		
    		if (place1 != null && place2 == null)
    			return place1;
    		if (place1 == null && place2 != null)
    			return place2;
    	}
    	return null;
    }
    
	
	/**
	 * indexOf converts the selector to its position in the path, giving -1 if it has been removed
	 * from the list.
	 */
	protected void onMyLocationSelected(PlaceSelector placeSelector, int placeSelectorLineIndex) {
		if (onMyLocationStateChangedListener != null)
			onMyLocationStateChangedListener.onMyLocationSelected(placeSelectors.indexOf(placeSelector), placeSelectorLineIndex);
	}
	protected void onMyLocationDeselected(PlaceSelector placeSelector, int placeSelectorLineIndex) {
		if (onMyLocationStateChangedListener != null)
			onMyLocationStateChangedListener.onMyLocationDeselected(placeSelectors.indexOf(placeSelector), placeSelectorLineIndex);
	}
	public interface OnMyLocationStateChangedListener {
		public void onMyLocationSelected(int placeSelectorIndex, int placeSelectorLineIndex);
		public void onMyLocationDeselected(int placeSelectorIndex, int placeSelectorLineIndex);
	}
	/**
	 * One instance is shared by all selectors, so the count covers every line of every selector.
	 */
	private final PlaceSelector.OnMyLocationStateChangedListener onMyLocationStateChangedListenerSelector = new PlaceSelector.OnMyLocationStateChangedListener() {
		@Override
		public void onMyLocationSelected(PlaceSelector placeSelector, int placeSelectorLineIndex) {
			myLocationSelectedCount++;
			if (myLocationSelectedCount == 1) {
				JourneysParams.this.onMyLocationSelected(placeSelector, placeSelectorLineIndex);
			}
		}

		@Override
		public void onMyLocationDeselected(PlaceSelector placeSelector, int placeSelectorLineIndex) {
			myLocationSelectedCount--;
			if (myLocationSelectedCount == 0)
				JourneysParams.this.onMyLocationDeselected(placeSelector, placeSelectorLineIndex);
			else if (Config.DEBUG && myLocationSelectedCount < 0)
				throw new RuntimeException("JourneysParams|onMyLocationDeselected");
		}};
	private OnMyLocationStateChangedListener onMyLocationStateChangedListener;
	public void setOnMyLocationStateChangedListener(OnMyLocationStateChangedListener l) { onMyLocationStateChangedListener = l; }
	
	
	
	
	protected void onPlaceSelectorEditTextClick(PlaceSelector placeSelector, int placeSelectorLineIndex) {
		if (onPlaceSelectorEditTextClickListener != null)
			onPlaceSelectorEditTextClickListener.onPlaceSelectorEditTextClick(placeSelectors.indexOf(placeSelector), placeSelectorLineIndex);
	}
	public interface OnPlaceSelectorEditTextClickListener {
		public void onPlaceSelectorEditTextClick(int placeSelectorIndex, int placeSelectorLineIndex);		
	}
	private OnPlaceSelectorEditTextClickListener onPlaceSelectorEditTextClickListener;
	public void setOnPlaceSelectorEditTextClickListener(OnPlaceSelectorEditTextClickListener l) {
		onPlaceSelectorEditTextClickListener = l;
	}
	
	
	
	/**
	 * Shared by all selectors; it only forwards to onPlaceChanged, which maps the selector to its
	 * index.
	 */
	private final PlaceSelector.OnPlaceChangedListener onPlaceChangedListenerSelector = new PlaceSelector.OnPlaceChangedListener() {
		@Override
		public void onPlaceChanged(PlaceSelector placeSelector, int placeSelectorLineIndex) {
			JourneysParams.this.onPlaceChanged(placeSelector, placeSelectorLineIndex);
		}};
	protected void onPlaceChanged(PlaceSelector placeSelector, int placeSelectorLineIndex) {
		if (onPlaceChangedListener != null)
			onPlaceChangedListener.onPlaceChanged(placeSelectors.indexOf(placeSelector), placeSelectorLineIndex);
	}
	public interface OnPlaceChangedListener {
		public void onPlaceChanged(int placeSelectorIndex, int placeSelectorLineIndex);		
	}
	private OnPlaceChangedListener onPlaceChangedListener;
	public void setOnPlaceChangedListener(OnPlaceChangedListener l) {
		onPlaceChangedListener = l;
	}
	


	/**
	 * Reapplies per-position settings after any change to the path, so positions and labels stay
	 * in step with the list order.
	 */
	private void setupLines() {
    	// Removing the last line of a selector is only allowed when via stops exist, which keeps a
    	// two-selector path intact.
    	boolean hasVia = placeSelectors.size() > 2;
    	for (int i = 0; i < placeSelectors.size(); i++) {
    		PlaceSelector p = placeSelectors.get(i);
    		p.setCanRemoveLastLine(hasVia);
    		
    		// With four selectors the captions run from, via, than via, to; with two they are just
    		// from and to.
    		if (i == 0)
    			p.setCaptions(R.string.label_from, R.string.label_or_from);
    		else if (i == placeSelectors.size() - 1)
    			p.setCaptions(R.string.label_to, R.string.label_or_to);
    		else if (i == 1)
    			p.setCaptions(R.string.label_via, R.string.label_or_via);
    		else
    			p.setCaptions(R.string.label_than_via, R.string.label_or_via);
    	}
    }
		
	
}
