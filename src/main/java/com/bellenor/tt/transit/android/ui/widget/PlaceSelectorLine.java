/*
 * One editable place slot: a caption, a text field showing the chosen place, and a row of quick
 * actions, inflated from place_selector_line. User actions from the quick actions, or from the
 * text field's context menu when the context is a BaseActivityInterface, become calls to single
 * optional listeners. Each of these slots has at most one listener, set by its owner. setPlace is
 * the only path that changes the held place; it updates the text, icon and colour and fires
 * my-location transition and place-changed events.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface.ContextMenuListener;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector.QuickActionType;
import com.bellenor.tt.transit.android.utils.Places.MyLocation;
import com.bellenor.tt.transit.android.utils.Places.Place;

public class PlaceSelectorLine extends LinearLayout {
	
	private final TextView caption;
	private final EditText editText;	
	private final QuickActionSelector quickActionSelector;
	private Place place;
	/**
	 * Marks a place that later input may replace; it greys the text and makes
	 * getPlaceIsOverwritable true.
	 */
	private boolean placeIsWeekSet;
	/**
	 * These flags choose which quick actions and context-menu items appear; MY_LOCATION is always
	 * offered.
	 */
	private boolean showAddQuickAction = true, showRemoveQuickAction = false;
	
	public PlaceSelectorLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		setOrientation(VERTICAL);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.place_selector_line, this, true);
		
		caption = (TextView)findViewById(R.id.place_selector_line_caption);
		
		editText = (EditText)findViewById(R.id.place_selector_line_edit_text);		
		editText.setOnClickListener(new OnClickListener() {			
			@Override public void onClick(View v) {
				onPlaceEditTextClick();
			}
		});
		
		
		quickActionSelector = (QuickActionSelector)findViewById(R.id.place_selector_line_quick_action_selector);
		quickActionSelector.setOnQuickActionClickListener(new QuickActionSelector.OnQuickActionClickListener() {
			@Override public void onQuickActionClick(QuickActionSelector q, int itemIndex, QuickActionType type) {
				// The MY_LOCATION action puts in a new MyLocation that is not week-set and fires a
				// place-changed event. Any unlisted action type throws.
				switch (type) {
				case ADD:
					onAddPlace(); break;
				case REMOVE:
					onRemovePlace(); break;
				case MY_LOCATION:
					PlaceSelectorLine.this.setPlace(new MyLocation(), false); break;
				default:
					throw new RuntimeException("PlaceSelectorLine|1");
				}
			}			
		});
		// Builds the initial action row from the default flags: MY_LOCATION and ADD, without
		// REMOVE.
		setupQuickActions();
		
		// Context menu
		if (context instanceof BaseActivityInterface) {
			final BaseActivityInterface ba = (BaseActivityInterface)context;
			
			ba.addContextMenuListener(editText, new ContextMenuListener() {
				@Override public void onCreateContextMenu(ContextMenu menu, View v) {					
					ba.getMenuInflater().inflate(R.menu.place_selector_line_menu, menu);			     
					
					MenuItem addMenuItem = menu.findItem(R.id.add);
					// Visibility and enablement copy the quick-action flags each time the menu
					// opens, so the menu offers the same add and remove choices as the action row.
					addMenuItem.setVisible(PlaceSelectorLine.this.showAddQuickAction);
					addMenuItem.setEnabled(PlaceSelectorLine.this.showAddQuickAction);
					MenuItem removeMenuItem = menu.findItem(R.id.remove);
					removeMenuItem.setVisible(PlaceSelectorLine.this.showRemoveQuickAction);
					removeMenuItem.setEnabled(PlaceSelectorLine.this.showRemoveQuickAction);
				}
				@Override public boolean onContextItemSelected(MenuItem item, View v) {
					switch (item.getItemId()) {
					case R.id.my_location:
						PlaceSelectorLine.this.setPlace(new MyLocation(), false); 
						return true;
					case R.id.add:
						onAddPlace();
						return true;
					case R.id.remove:
						onRemovePlace();
						return true;
					default:
						// Returning false leaves items this menu does not handle to other
						// handlers.
						return false;
					}
				}
			});
		}
	}	
	
	public PlaceSelectorLine(Context context) {
		this(context, null);
	}
	
	public boolean getShowRemoveQuickAction() {
		return showRemoveQuickAction;
	}
	
	/**
	 * Rebuilds the action row only when the value really changes.
	 */
	public void setShowRemoveQuickAction(boolean value) {
		if (value != showRemoveQuickAction) {
			showRemoveQuickAction = value;
			setupQuickActions();
		}
	}
	
	public boolean getShowAddQuickAction() {
		return showAddQuickAction;
	}
	
	public void setShowAddQuickAction(boolean value) {
		if (value != showAddQuickAction) {
			showAddQuickAction = value;
			setupQuickActions();
		}
	}
	
	public String getCaption() {
		return caption.getText().toString();
	}
	
	public void setCaption(String value) {
		// A null caption shows a fixed placeholder instead of blank text.
		caption.setText(value != null ? value : "No caption:");
	}
	
	public void setCaptionText(int resid) {
		caption.setText(resid);
	}
	
	public Place getPlace() {
		return place;
	}
	
	public boolean getPlaceIsWeekSet() {
		return placeIsWeekSet;
	}
	
	/**
	 * True when the line is empty or its place is only week-set, meaning a new place may replace
	 * it.
	 */
	public boolean getPlaceIsOverwritable() {
		return place == null || placeIsWeekSet;
	}
	
	public void setPlace(Place place, boolean placeIsWeekSet) {
		setPlace(place, placeIsWeekSet, false);
	}
	
	/**
	 * Both my-location flags are taken before this.place is overwritten, so only real transitions
	 * fire. Example: MyLocation to MyLocation fires neither event, MyLocation to null fires
	 * deselected, and null to MyLocation fires selected. The my-location events always fire, even
	 * when dontFireOnPlaceChanged suppresses the place-changed event.
	 */
	public void setPlace(Place place, boolean placeIsWeekSet, boolean dontFireOnPlaceChanged) {
		boolean myLocationSelected = place instanceof MyLocation;
		boolean myLocationDeselected = this.place instanceof MyLocation;
		this.place = place;
		this.placeIsWeekSet = placeIsWeekSet;
		if (place != null) {
			editText.setText(place.getText(getContext())); 
			
			// The place's icon is drawn to the left of the text at its own size.
			editText.setCompoundDrawablesWithIntrinsicBounds(
					new BitmapDrawable(getContext().getResources(), place.getIcon(getContext())),
					null, null, null);

		} else {
			editText.setText("");
			// Clears any earlier icon along with the text.
			editText.setCompoundDrawables(null, null, null, null);
		}
		editText.setTextColor(getContext().getResources().getColor(
				placeIsWeekSet ? R.color.text_color_grey : R.color.text_color_default));
		
		if (myLocationSelected && !myLocationDeselected)
			onMyLocationSelected();
		if (myLocationDeselected && !myLocationSelected)
			onMyLocationDeselected();
		if (!dontFireOnPlaceChanged)
			onPlaceChanged();
	}
	
	
	protected void onAddPlace() {
		if (onAddPlaceListener != null) onAddPlaceListener.onAddPlace(this);
	}

	private OnAddPlaceListener onAddPlaceListener;
	
	public static interface OnAddPlaceListener {
		void onAddPlace(PlaceSelectorLine placeSelectorLine);		
	}
	
	public void setOnAddPlaceListener(OnAddPlaceListener l) {
		onAddPlaceListener = l;
	}
	
	
	protected void onRemovePlace() {
		if (onRemovePlaceListener != null) onRemovePlaceListener.onRemovePlace(this);
	}

	private OnRemovePlaceListener onRemovePlaceListener;
	
	public static interface OnRemovePlaceListener {
		void onRemovePlace(PlaceSelectorLine placeSelectorLine);		
	}
	
	public void setOnRemovePlaceListener(OnRemovePlaceListener l) {
		onRemovePlaceListener = l;
	}
	

	protected void onPlaceEditTextClick() {
		if (onPlaceEditTextClickListener != null) onPlaceEditTextClickListener.onPlaceEditTextClick(this);
	}

	private OnPlaceEditTextClickListener onPlaceEditTextClickListener;
	
	public static interface OnPlaceEditTextClickListener {
		void onPlaceEditTextClick(PlaceSelectorLine placeSelectorLine);		
	}
	
	public void setOnPlaceEditTextClickListener(OnPlaceEditTextClickListener l) {
		onPlaceEditTextClickListener = l;
	}
	

	protected void onMyLocationSelected() {
		if (onMyLocationStateChangedListener != null) onMyLocationStateChangedListener.onMyLocationSelected(this);
	}
	
	protected void onMyLocationDeselected() {
		if (onMyLocationStateChangedListener != null) onMyLocationStateChangedListener.onMyLocationDeselected(this);
	}

	private OnMyLocationStateChangedListener onMyLocationStateChangedListener;
	
	public static interface OnMyLocationStateChangedListener {
		void onMyLocationSelected(PlaceSelectorLine placeSelectorLine);
		void onMyLocationDeselected(PlaceSelectorLine placeSelectorLine);
	}
	
	public void setOnMyLocationStateChangedListener(OnMyLocationStateChangedListener l) {
		onMyLocationStateChangedListener = l;
	}

	
	protected void onPlaceChanged() {
		if (onPlaceChangedListener != null) onPlaceChangedListener.onPlaceChanged(this);
	}

	
	private OnPlaceChangedListener onPlaceChangedListener;
	
	public static interface OnPlaceChangedListener {
		void onPlaceChanged(PlaceSelectorLine placeSelectorLine);
	}
	
	public void setOnPlaceChangedListener(OnPlaceChangedListener l) {
		onPlaceChangedListener = l;
	}
	
	
	/**
	 * Clears and rebuilds the row in a fixed order, MY_LOCATION then ADD then REMOVE, so it
	 * matches the current flags.
	 */
	private void setupQuickActions() {
		quickActionSelector.clearAllQuickActions();
		
		quickActionSelector.addQuickAction(QuickActionType.MY_LOCATION);
		
		if (showAddQuickAction)
			quickActionSelector.addQuickAction(QuickActionType.ADD);
		if (showRemoveQuickAction)
			quickActionSelector.addQuickAction(QuickActionType.REMOVE);
	}

}
