/*
 * Renders one timetable choice as a spinner, a fallback button and a quick-action selector
 * offering add and, when allowed, remove. The spinner's selection is mirrored in selectedTtInfo,
 * and each change to it is reported through OnSelectedTimetableChangedListener. Add and remove
 * requests are forwarded with this row as argument; button clicks are forwarded without it.
 * setTimetablesAdapter must run before setSelectedTimetable, and its refresh hook swaps the
 * spinner for the button whenever the adapter is empty.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface.ContextMenuListener;
import com.bellenor.tt.transit.android.ui.adapter.TimetablesAdapterSpinner;
import com.bellenor.tt.transit.android.ui.adapter.TimetablesAdapterSpinner.OnTimetablesRefreshedListener;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector.QuickActionType;

public class TimetableSelectorLine extends LinearLayout {

	public interface OnAddTimetableListener {
		void onAddTimetable(TimetableSelectorLine line);
	}
	public interface OnRemoveTimetableListener {
		void onRemoveTimetable(TimetableSelectorLine line);
	}
	public interface OnSelectedTimetableChangedListener {
		void onSelectedTimetableChanged(TimetableSelectorLine line);
	}
	public interface OnGetOtherTimetablesClickListener {
		void onGetOtherTimetablesClick();
	}

	private final Spinner spinner;
	private final Button button;
	private final QuickActionSelector quickActionSelector;
	
	private TimetablesAdapterSpinner adapter;
	
	private OnAddTimetableListener onAddTimetableListener;
	private OnRemoveTimetableListener onRemoveTimetableListener;
	private OnSelectedTimetableChangedListener onSelectedTimetableChangedListener;
	private OnGetOtherTimetablesClickListener onGetOtherTimetablesClickListener;
	
	/**
	 * Current choice. It is null when nothing is selected or the adapter is empty.
	 */
	private ApiTtInfo selectedTtInfo;
	
	/**
	 * Controls both the REMOVE quick action and whether the remove context-menu item is visible
	 * and enabled.
	 */
	private boolean showRemoveQuickAction = false; 
	
	public TimetableSelectorLine(Context context, AttributeSet attrs) {
		super(context, attrs);
				
		this.setOrientation(HORIZONTAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.timetable_selector_line, this, true);

		spinner = (Spinner)findViewById(R.id.timetable_selector_line_spinner);		
		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// This is a reference comparison, so a notification happens only when getItem
				// returns a different object than the one already held. As a result, the
				// setSelection call that setSelectedTimetable makes after storing the same item
				// does not report a second time.
				if (selectedTtInfo != adapter.getItem(position)) {
					selectedTtInfo = adapter.getItem(position);
					onSelectedTimetableChanged();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				if (selectedTtInfo != null) {
					selectedTtInfo = null;
					onSelectedTimetableChanged();
				}
			}
		});
		
		button = (Button)findViewById(R.id.timetable_selector_line_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGetOtherTimetablesClick();
			}
		});
		
		quickActionSelector = (QuickActionSelector)findViewById(R.id.timetable_selector_line_quick_action_selector);
		quickActionSelector.setOnQuickActionClickListener(new QuickActionSelector.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClick(QuickActionSelector view, int itemIndex, QuickActionType type) {
				switch (type) {
				case ADD:
					onAddTimetable();
					break;
				case REMOVE:
					onRemoveTimetable();
					break;
				// setupQuickActions only ever adds ADD and REMOVE, so any other type throws.
				default:
					throw new RuntimeException();
				}
			}
		});
		setupQuickActions();
		
		// The context menu is wired only when the hosting context implements
		// BaseActivityInterface. Otherwise, add and remove are reachable only through the quick
		// actions.
		if (context instanceof BaseActivityInterface) {
			final BaseActivityInterface ba = (BaseActivityInterface)context;
			ba.addContextMenuListener(spinner, new ContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v) {
					ba.getMenuInflater().inflate(R.menu.timetable_selector_line_menu, menu);
					
					// The flag is read each time the menu is built, so the menu follows the latest
					// setShowRemoveQuickAction value.
					MenuItem removeMenuItem = menu.findItem(R.id.remove);

					removeMenuItem.setVisible(showRemoveQuickAction);
					removeMenuItem.setEnabled(showRemoveQuickAction);
				}					
				@Override
				public boolean onContextItemSelected(MenuItem item, View v) {
					boolean handled = true;
					
					switch (item.getItemId()) {									
					case R.id.add:
						onAddTimetable();
						break;
					case R.id.remove:
						onRemoveTimetable();
						break;
					default:
						handled = false;
						break;
					}
					
					// Returning false for unknown ids leaves those items to other handlers.
					return handled;
				}
			});
		}
		
	}
	
	public TimetableSelectorLine(Context context) {
		this(context, null);
		
	}
	
	/**
	 * Each call registers one more refresh listener on the adapter.
	 */
	public void setTimetablesAdapter(TimetablesAdapterSpinner adapter) {
		spinner.setAdapter(this.adapter = adapter);
		adapter.addOnTimetablesRefreshedListener(new OnTimetablesRefreshedListener() {
			@Override
			public void onTimetablesRefreshed() {
				if (TimetableSelectorLine.this.adapter.getCount() == 0) {
					spinner.setVisibility(View.GONE);
					button.setVisibility(View.VISIBLE);
					// INVISIBLE rather than GONE keeps the selector's space in the layout.
					// Clearing the selection below notifies the listener, so the parent sees this
					// row as empty.
					quickActionSelector.setVisibility(View.INVISIBLE);
					if (selectedTtInfo != null) {
						selectedTtInfo = null;
						onSelectedTimetableChanged();
					}
				} else {
					spinner.setVisibility(View.VISIBLE);
					button.setVisibility(View.GONE);
					quickActionSelector.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	public ApiTtInfo getSelectedTtInfo() {
		return selectedTtInfo;
	}
	
	public boolean setSelectedTimetable(String ttIdent) {
		return this.setSelectedTimetable(ttIdent, false);
	}
	
	/**
	 * Does nothing and returns false when the row already holds ttIdent, or when the adapter has
	 * no such ident (negative position). selectedTtInfo is stored before setSelection, so the
	 * spinner callback finds it unchanged. With suppress set, no notification fires and the caller
	 * must recompute itself, as TimetableSelector does after adding or reselecting rows.
	 */
	public boolean setSelectedTimetable(String ttIdent, boolean suppressOnSelectedTimetableChanged) {
		boolean anyChange = false;
		
		// The adapter is needed to look up positions, so calling this before setTimetablesAdapter
		// throws.
		if (adapter == null) {
			throw new RuntimeException();
		}
		
		if (selectedTtInfo == null || !selectedTtInfo.getIdent().equals(ttIdent)) {
			int position = adapter.getPositionOfTt(ttIdent);
			if (position >= 0) {
				selectedTtInfo = adapter.getItem(position);
				if (!suppressOnSelectedTimetableChanged) {
					onSelectedTimetableChanged();
				}
				spinner.setSelection(position);
				anyChange = true;
			}
		}
		return anyChange;
	}
	
	public boolean getShowRemoveQuickAction() { return showRemoveQuickAction; } 
	public void setShowRemoveQuickAction(boolean value) {
		// Rebuilds the actions only when the value actually changes.
		if (value != showRemoveQuickAction) {
			showRemoveQuickAction = value;
			setupQuickActions();
		}
	}
	
	private void setupQuickActions() {
		// Clearing first avoids duplicate actions on rebuild and keeps ADD ahead of REMOVE.
		quickActionSelector.clearAllQuickActions();
		quickActionSelector.addQuickAction(QuickActionType.ADD);
		if (showRemoveQuickAction) {
			quickActionSelector.addQuickAction(QuickActionType.REMOVE);
		}
	}
	
	protected void onAddTimetable() {
		if (onAddTimetableListener != null) {
			onAddTimetableListener.onAddTimetable(this);
		}
	}
	
	public void setOnAddTimetableListener(OnAddTimetableListener value) { onAddTimetableListener = value; }
	
	protected void onRemoveTimetable() {
		if (onRemoveTimetableListener != null) {
			onRemoveTimetableListener.onRemoveTimetable(this);
		}
	}
	
	public void setOnRemoveTimetableListener(OnRemoveTimetableListener value) { onRemoveTimetableListener = value; }
	
	protected void onSelectedTimetableChanged() {
		if (onSelectedTimetableChangedListener != null) {
			onSelectedTimetableChangedListener.onSelectedTimetableChanged(this);
		}
	}
	
	public void setOnSelectedTimetableChangedListener(OnSelectedTimetableChangedListener value) { onSelectedTimetableChangedListener = value; }
	
	protected void onGetOtherTimetablesClick() {
		if (onGetOtherTimetablesClickListener != null) {
			onGetOtherTimetablesClickListener.onGetOtherTimetablesClick();
		}
	}
	
	public void setOnGetOtherTimetablesClickListener(OnGetOtherTimetablesClickListener value) { onGetOtherTimetablesClickListener = value; }
}
