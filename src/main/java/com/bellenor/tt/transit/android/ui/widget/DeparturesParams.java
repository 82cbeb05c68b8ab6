/*
 * Builds the departures search form: a timetable selector, one or two place lines (station and
 * optional direction), a date and time selector, an expandable panel of extended parameters and a
 * search button. placeSelectorLines mirrors the order of the place line views, which sit directly
 * below the timetable selector. Each list index is also the index handed to outer listeners.
 * Events from individual lines arrive through shared inner listeners, are turned into line indices
 * with indexOf, and are forwarded to listeners set from outside. The constructor adds the first
 * line, and addPlaceSelectorLine refuses a third.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Config;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Places.MyLocation;
import com.bellenor.tt.transit.android.utils.Places.Place;
import com.bellenor.tt.transit.android.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class DeparturesParams extends LinearLayout
{
    private final TimetableSelector timetableSelector;
    private final List<PlaceSelectorLine> placeSelectorLines;
    private final Button addDirectionButton;
    private final DateTimeSelector dateTimeSelector;
    private final ExpandablePanel extParamsExpPanel;
    private final DeparturesExtParams extParams;
    private final Button extendedSettingsButton;
    private final Button searchButton;
        
    public DeparturesParams(Context context)
    {
        this(context, null);
    }

    public DeparturesParams(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // Padding is given in dp and converted to pixels for the current screen density.
        int dpPadding = Utility.getPixelsFromDp(context, 5);
        int dpPaddingTop = Utility.getPixelsFromDp(context, 3);
        setPadding(dpPadding, dpPaddingTop, dpPadding, dpPadding);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(context.getResources().getColor(R.color.light_blue_opaque));
        

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.departures_params, this, true);

        timetableSelector = (TimetableSelector)findViewById(R.id.timetable_selector);
        placeSelectorLines = new ArrayList<PlaceSelectorLine>();
        addDirectionButton = (Button)findViewById(R.id.add_direction_button);
        dateTimeSelector = (DateTimeSelector)findViewById(R.id.datetime_selector);
        extParamsExpPanel = (ExpandablePanel)findViewById(R.id.ext_params_exp_panel);
        extParams = (DeparturesExtParams)findViewById(R.id.ext_params);
        extendedSettingsButton = (Button)findViewById(R.id.extended_settings_button);
        searchButton = (Button)findViewById(R.id.search_button);

        // While the panel expands, the vehicle category scroll view is made invisible. When
        // expansion ends, the list is shaken and the toggle button switches to its less icon and
        // simple-settings text. Collapsing only restores the button, once its animation ends.
        extParamsExpPanel.setOnExpandListener(new ExpandablePanel.OnExpandCollapseListener()
        {
            @Override
            public void onAnimationStart(View handle, View content, Animation animation)
            {
                extParams.getVehicleCatListCont().setScrollViewVisibility(INVISIBLE);                
            }
            
            @Override
            public void onAnimationEnd(View handle, View content, Animation animation)
            {
                extParams.getVehicleCatListCont().shake();
                extendedSettingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_less, 0, 0, 0);
                extendedSettingsButton.setText(R.string.simple_settings);
            }
        });
        extParamsExpPanel.setOnCollapseListener(new ExpandablePanel.OnExpandCollapseListener()
        {
            @Override
            public void onAnimationStart(View handle, View content, Animation animation)
            {
            }
            
            @Override
            public void onAnimationEnd(View handle, View content, Animation animation)
            {
                extendedSettingsButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_more, 0, 0, 0);
                extendedSettingsButton.setText(R.string.extended_settings);
            }
        });
        
        addDirectionButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addPlaceSelectorLine(false);
            }
        });

        
        // Starts with the station line, which getStation relies on. Passing false would let a
        // path-changed listener hear this, but none can be set yet during construction.
        addPlaceSelectorLine(false);
    }
    
    
    
    /**
     * Sets the panel expanded and updates the toggle button directly, giving it the same look the
     * expand listener does.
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
    
    public DeparturesExtParams getExtParams()
    {
        return extParams;
    }
    
    public ExpandablePanel getExtParamsExpPanel()
    {
        return extParamsExpPanel;
    }
    
    public TimetableSelector getTimetableSelector()
    {
        return timetableSelector;
    }
    
    public DateTimeSelector getDateTimeSelector()
    {
        return dateTimeSelector;
    }
        
    public Button getSearchButton()
    {
        return searchButton;
    }
    

    
    
    
    
    /**
     * indexOf gives -1 for a line that is no longer in the list.
     */
    protected void onPlaceSelectorLineEditTextClick(PlaceSelectorLine l)
    {
        if (onPlaceSelectorLineEditTextClickListener != null)
            onPlaceSelectorLineEditTextClickListener.onPlaceSelectorLineEditTextClick(placeSelectorLines.indexOf(l));
    }    
    
    public void setOnPlaceSelectorLineEditTextClickListener(OnPlaceSelectorLineEditTextClickListener l)
    {
        onPlaceSelectorLineEditTextClickListener = l;
    }
    
    
    public Place getStation()
    {
        return placeSelectorLines.get(0).getPlace();
    }
    
    /**
     * Returns null both when no direction line exists and when the direction line is empty.
     */
    public Place getDirection()
    {
        return placeSelectorLines.size() > 1 ? placeSelectorLines.get(1).getPlace() : null;
    }
    
    /**
     * One entry per line in display order, with null where a line has no place. getPlaceIsWeekSets
     * returns the matching flags in the same order.
     */
    public Place[] getPathInclNulls()
    {
        Place[] ret = new Place[placeSelectorLines.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = placeSelectorLines.get(i).getPlace();
        return ret;
    }
    
    public boolean[] getPlaceIsWeekSets()
    {
        boolean[] ret = new boolean[placeSelectorLines.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = placeSelectorLines.get(i).getPlaceIsWeekSet();
        return ret;
    }
    
    public void setPathInclNulls(Place[] path, boolean[] placeIsWeekSets)
    {
        while (Math.max(1, path.length) < placeSelectorLines.size())
            removePlaceSelectorLine(placeSelectorLines.get(placeSelectorLines.size() - 1), true);
        
        for (int i = 0; i < path.length; i++)
        {
            if (placeSelectorLines.size() <= i)
                addPlaceSelectorLine(true);
            placeSelectorLines.get(i).setPlace(path[i], placeIsWeekSets[i], true);
        }
        
    }
    
    /**
     * Empties every line but keeps the line count, with events suppressed.
     */
    public void clearPath()
    {
        for (int i = 0; i < placeSelectorLines.size(); i++)
            placeSelectorLines.get(i).setPlace(null, false, true);
    }
    
    /**
     * Detaches all lines, then re-inserts each one right after the timetable selector and at the
     * front of the list, which reverses both. With A, B: A goes back in after the selector, then B
     * goes in ahead of it, giving B, A. Captions and quick actions are reapplied, but no path
     * event fires. A single line is left alone.
     */
    public void reversePath()
    {
        if (placeSelectorLines.size() > 1)
        {
            List<PlaceSelectorLine> list = new ArrayList<PlaceSelectorLine>();
            
            for (PlaceSelectorLine p : placeSelectorLines)
            {
                list.add(p);
                removeView(p);
            }
            placeSelectorLines.clear();
            
            for (PlaceSelectorLine p : list)
            {
                placeSelectorLines.add(0, p);
                addView(p, indexOfChild(timetableSelector) + 1);
            }
            
            setupLines();
        }
    }
    
    
    
    
    /**
     * Throws for an index outside the line list, unlike setPlace.
     */
    public Place getPlace(int placeSelectorLineIndex)
    {
        return placeSelectorLines.get(placeSelectorLineIndex).getPlace();
    }
    
    public boolean getPlaceIsWeekSet(int placeSelectorLineIndex)
    {
        return placeSelectorLines.get(placeSelectorLineIndex).getPlaceIsWeekSet();
    }

    public void setPlace(int placeSelectorLineIndex, Place place, boolean placeIsWeekSet)
    {
        setPlace(placeSelectorLineIndex, place, placeIsWeekSet, false);
    }

    /**
     * Indexes at or beyond the line count are ignored rather than throwing.
     */
    public void setPlace(int placeSelectorLineIndex, Place place, boolean placeIsWeekSet, boolean dontFireOnPlaceChanged)
    {
        if (placeSelectorLineIndex < placeSelectorLines.size())
            placeSelectorLines.get(placeSelectorLineIndex).setPlace(place, placeIsWeekSet, dontFireOnPlaceChanged);
    }
    
    public int getPlaceSelectorLinesCount()
    {
        return placeSelectorLines.size();
    }
    
    /**
     * True only if every line is overwritable, and trivially true if there are no lines.
     */
    public boolean getIsOverwritablePath()
    {
        for (PlaceSelectorLine p : placeSelectorLines)
        {
            if (!p.getPlaceIsOverwritable())
                return false;
        }
        return true;
    }

    public boolean getPlaceIsOverwritable(int placeSelectorLineIndex)
    {
        return placeSelectorLines.get(placeSelectorLineIndex).getPlaceIsOverwritable();
    }

    /**
     * Returns the one filled place when exactly two lines exist and exactly one of them holds a
     * place. For example, station X with an empty direction gives X. Both filled, both empty, or a
     * single line gives null.
     */
    public Place getTwoPlacePathSinglePlace()
    {
        if (placeSelectorLines.size() == 2)
        {
            Place f = getPlace(0);
            Place t = getPlace(1);
            
            if (f != null && t == null)
                return f;
            if (t != null && f == null)
                return t;
        }
        return null;
    }
    
    
    

    /**
     * At most two lines exist, so adding a third throws, and adding the second hides the
     * add-direction button. The first line goes right after the timetable selector and the second
     * right after the first, keeping views and list in the same order. The path-changed event can
     * be suppressed, but the direction visibility event always fires.
     */
    private void addPlaceSelectorLine(boolean dontFireOnPathChanged)
    {
        if (placeSelectorLines.size() >= 2)
            throw new RuntimeException();

        if (placeSelectorLines.size() >= 1)
            addDirectionButton.setVisibility(View.GONE);

        PlaceSelectorLine p = new PlaceSelectorLine(getContext());
        p.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        p.setOnAddPlaceListener(new PlaceSelectorLine.OnAddPlaceListener()
        {
            @Override
            public void onAddPlace(PlaceSelectorLine line)
            {
                addPlaceSelectorLine(false);
            }
        });
        p.setOnRemovePlaceListener(new PlaceSelectorLine.OnRemovePlaceListener()
        {
            @Override
            public void onRemovePlace(PlaceSelectorLine line)
            {
                removePlaceSelectorLine(line, false);
            }
        });
        p.setOnMyLocationStateChangedListener(onMyLocationStateChangedListenerSelector);
        p.setOnPlaceEditTextClickListener(new PlaceSelectorLine.OnPlaceEditTextClickListener()
        {
            @Override
            public void onPlaceEditTextClick(PlaceSelectorLine line)
            {
                onPlaceSelectorLineEditTextClick(line);
            }
        });
        p.setOnPlaceChangedListener(onPlaceChangedListenerLine);
        
        if (placeSelectorLines.size() == 0)
        {
            placeSelectorLines.add(p);
            addView(p, indexOfChild(timetableSelector) + 1);
        }
        else
        {
            placeSelectorLines.add(p);
            addView(p, indexOfChild(placeSelectorLines.get(0)) + 1);
        }
        setupLines();
        
        if (!dontFireOnPathChanged)
            onPathChanged();
        onDirSelectorVisibilityChanged();
    }
    
    private void removePlaceSelectorLine(PlaceSelectorLine line, boolean dontFireOnPathChanged)
    {
        // The place is cleared with events suppressed before the line is detached.
        line.setPlace(null, false, true);
        placeSelectorLines.remove(line);
        removeView(line);
        
        // Fewer than two lines remain, so a direction can be added again.
        addDirectionButton.setVisibility(View.VISIBLE);

        setupLines();
        
        if (!dontFireOnPathChanged)
            onPathChanged();
        onDirSelectorVisibilityChanged();
    }
    
    private void setupLines()
    {
        boolean hasDirection = placeSelectorLines.size() > 1;
        
        for (int i = 0; i < placeSelectorLines.size(); i++)
        {
            PlaceSelectorLine p = placeSelectorLines.get(i);
            p.setShowAddQuickAction(!hasDirection);
            p.setShowRemoveQuickAction(hasDirection);
                    
            if (i == 0)
                p.setCaption(getContext().getString(R.string.label_station));
            else
                p.setCaption(getContext().getString(R.string.label_direction));
        }
    }
    
    /**
     * Checks by type whether any line currently holds the device-location place.
     */
    public boolean containsMyLocation()
    {
        for (PlaceSelectorLine p : placeSelectorLines)
        {
            if (p.getPlace() instanceof MyLocation)
                return true;
        }
        return false;
    }
    
    
    
    
    
    
    /**
     * Several lines may hold MyLocation, so a count is kept. The outer listener hears only the
     * first selection (0 to 1) and the last deselection (1 to 0). If both lines select it and then
     * deselect it, the count goes 1, 2, 1, 0, and only the first and last steps notify. In debug
     * builds a negative count throws.
     */
    private final PlaceSelectorLine.OnMyLocationStateChangedListener onMyLocationStateChangedListenerSelector = new PlaceSelectorLine.OnMyLocationStateChangedListener()
    {
        @Override
        public void onMyLocationSelected(PlaceSelectorLine line)
        {
            myLocationSelectedCount++;
            if (myLocationSelectedCount == 1)
                DeparturesParams.this.onMyLocationSelected(line);
        }
        
        @Override
        public void onMyLocationDeselected(PlaceSelectorLine line)
        {
            myLocationSelectedCount--;
            if (myLocationSelectedCount == 0)
                DeparturesParams.this.onMyLocationDeselected(line);
            else if (Config.DEBUG && myLocationSelectedCount < 0)
                throw new RuntimeException("JourneysParams|onMyLocationDeselected");
        }
    };
    
    /**
     * Shared by both handlers above; it starts at zero, with no line on MyLocation.
     */
    private int myLocationSelectedCount = 0;
    
    protected void onMyLocationSelected(PlaceSelectorLine placeSelectorLine)
    {
        if (onMyLocationStateChangedListener != null)
            onMyLocationStateChangedListener.onMyLocationSelected(placeSelectorLines.indexOf(placeSelectorLine));
    }
    
    protected void onMyLocationDeselected(PlaceSelectorLine placeSelectorLine)
    {
        if (onMyLocationStateChangedListener != null)
            onMyLocationStateChangedListener.onMyLocationDeselected(placeSelectorLines.indexOf(placeSelectorLine));
    }
    
    public void setOnMyLocationStateChangedListener(OnMyLocationStateChangedListener l)
    {
        onMyLocationStateChangedListener = l;
    }
    
    private OnMyLocationStateChangedListener onMyLocationStateChangedListener;
    
    public interface OnMyLocationStateChangedListener
    {
        void onMyLocationSelected(int placeSelectorLineIndex);
        void onMyLocationDeselected(int placeSelectorLineIndex);
    }
    
    /**
     * A single listener instance shared by all lines, which forwards to onPlaceChanged to convert
     * the line into its index.
     */
    private final PlaceSelectorLine.OnPlaceChangedListener onPlaceChangedListenerLine = new PlaceSelectorLine.OnPlaceChangedListener()
    {
        @Override
        public void onPlaceChanged(PlaceSelectorLine line)
        {
            DeparturesParams.this.onPlaceChanged(line);
        }
    };
    
    protected void onPlaceChanged(PlaceSelectorLine placeSelectorLine)
    {
        if (onPlaceChangedListener != null)
            onPlaceChangedListener.onPlaceChanged(placeSelectorLines.indexOf(placeSelectorLine));
    }
    
    public void setOnPlaceChangedListener(OnPlaceChangedListener l)
    {
        onPlaceChangedListener = l;
    }
    
    private OnPlaceChangedListener onPlaceChangedListener;
    
    
    public interface OnPlaceChangedListener
    {
        void onPlaceChanged(int placeSelectorLineIndex);
    }
    
    /**
     * Fires when lines are added or removed unless suppressed; it does not fire on reversePath or
     * setPathInclNulls.
     */
    protected void onPathChanged()
    {
        if (onPathChangedListener != null)
            onPathChangedListener.onPathChanged();
    }
    
    public void setOnPathChangedListener(OnPathChangedListener l)
    {
        onPathChangedListener = l;
    }
    
    private OnPathChangedListener onPathChangedListener;

    public interface OnPathChangedListener
    {
        void onPathChanged();
    }
    
    

    
    /**
     * Reports true when the direction line exists.
     */
    protected void onDirSelectorVisibilityChanged()
    {
        if (onDirSelectorVisibilityChangedListener != null)
            onDirSelectorVisibilityChangedListener.onDirSelectorVisibilityChanged(placeSelectorLines.size() > 1);
    }
    
    public void setOnDirSelectorVisibilityChangedListener(OnDirSelectorVisibilityChangedListener l)
    {
        onDirSelectorVisibilityChangedListener = l;
    }
    
    private OnDirSelectorVisibilityChangedListener onDirSelectorVisibilityChangedListener;

    public interface OnDirSelectorVisibilityChangedListener
    {
        void onDirSelectorVisibilityChanged(boolean showDirection);
    }

    
    

    private OnPlaceSelectorLineEditTextClickListener onPlaceSelectorLineEditTextClickListener;
    
    public interface OnPlaceSelectorLineEditTextClickListener
    {
        void onPlaceSelectorLineEditTextClick(int placeSelectorLineIndex);
    }
}
