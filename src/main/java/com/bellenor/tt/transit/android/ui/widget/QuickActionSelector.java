/*
 * Shows a button image that, when tapped, pops up a QuickActionBar of icon-and-label actions. The
 * bar is anchored to a chosen view, or to the button itself when none is set. Callers fill the bar
 * with addQuickAction, which records each action's type in a list kept in the same order as the
 * bar's items. A click the bar reports by position can therefore be passed on as both index and
 * type. Opening and dismissal of the bar go to optional listeners, and the show listener runs
 * before the bar appears. In the layout-editor preview no bar is created and no click handler is
 * installed.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.bellenor.tt.transit.android.R;

import java.util.ArrayList;
import java.util.List;

public class QuickActionSelector extends ImageView {
	
	/**
	 * Parallel to the bar's items: index i here is the type of the bar item at position i.
	 * addQuickAction and clearAllQuickActions change both lists together to keep this true.
	 */
	private final List<QuickActionType> quickActionButtonsTypes = new ArrayList<QuickActionType>();
	private final QuickActionBar bar;
	/**
	 * The view the bar is shown against; when it is null, the selector itself is used.
	 */
	private View anchor;
	
	public static enum QuickActionType {
		ADD,
		REMOVE,
		MY_LOCATION,
		DOWNLOAD,
		UPDATE,
		DELETE,
		CANCEL,
		EXTEND,
		EDIT,
		CALENDAR,
		MAP,
		SHARE,
		LEGEND,
		PROPERTIES
	}
	
	public static interface OnQuickActionClickListener {
		public void onQuickActionClick(QuickActionSelector quickActionSelector, int itemIndex, QuickActionType quickActionType);
	}

	
    /**
     * The one- and two-argument constructors delegate here, passing null attributes and a zero
     * default style as needed.
     */
    public QuickActionSelector(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);

    	setImageResource(R.drawable.quick_action_selector_button);
        setClickable(true);
        setScaleType(ScaleType.CENTER);

		// isInEditMode is true in the layout-editor preview; bar stays null there and tapping
		// opens nothing.
		if (isInEditMode()) {
			bar = null;
		} else {
	        setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		onQuickActionBarShow((QuickActionSelector)v);
	        	}
	        });    		

			bar = new QuickActionBar(context);
			// The bar reports only a position; onQuickActionClick maps it to a type through the
			// parallel list.
			bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
	            public void onQuickActionClicked(QuickActionWidget widget, int position) {
	            	onQuickActionClick(position);
	            }
	        });
			// Only dismissal is forwarded, since opening is already reported by
			// onQuickActionBarShow before show is called.
			bar.setOnQuickActionWidgetStateChangedListener(new QuickActionWidget.OnQuickActionWidgetStateChangedListener() {				
				public void onQuickActionWidgetShow(QuickActionWidget q) {
				}
				
				public void onQuickActionWidgetDismiss(QuickActionWidget q) {
					onQuickActionBarDismiss(QuickActionSelector.this);
				}
			});
		}
    }
    
    
    public QuickActionSelector(Context context) {
        this(context, null);
    }
    
    public QuickActionSelector(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }


	public View getAnchor() {
		return anchor;
	}


	public void setAnchor(View anchor) {
		this.anchor = anchor;
	}


	/**
	 * Each type maps to a fixed icon and string. The bar item is added before the type is
	 * recorded, so if the switch throws, neither list changes.
	 */
	public void addQuickAction(QuickActionType type) {
		switch (type) {
        	case ADD:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_add, R.string.quick_action_add));
        		break;
        	case REMOVE:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_close_clear_cancel, R.string.quick_action_remove));
        		break;
        	case MY_LOCATION:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_mylocation, R.string.quick_action_mylocation));
        		break;
        	case DOWNLOAD:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_download, R.string.quick_action_download));
        		break;
        	case UPDATE:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_refresh, R.string.quick_action_update));
        		break;
        	case DELETE:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_delete, R.string.quick_action_delete));
        		break;
        	case CANCEL:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_close_clear_cancel, R.string.quick_action_cancel));
        		break;
        	case EXTEND:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_bag, R.string.quick_action_extend));
        		break;
        	case EDIT:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_edit, R.string.quick_action_edit));
        		break;
        	case CALENDAR:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_my_calendar, R.string.quick_action_calendar));
        		break;
        	case MAP:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_map, R.string.quick_action_map));
        		break;
        	case SHARE:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_share, R.string.quick_action_share));
        		break;
        	case LEGEND:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_legend, R.string.quick_action_legend));
        		break;
        	case PROPERTIES:
        		bar.addQuickAction(new QuickAction(getContext(), R.drawable.ic_menu_info_details, R.string.quick_action_properties));
        		break;
        		
        	// Reached only by an enum constant with no case above; throwing before the list add
        	// keeps the two lists aligned.
        	default:
        		throw new RuntimeException();
        }
		quickActionButtonsTypes.add(type);
	}


	public void clearAllQuickActions() {
		bar.clearAllQuickActions();
		quickActionButtonsTypes.clear();
	}
	
	public int getButtonsCount() {
		return quickActionButtonsTypes.size();
	}

	public QuickActionType getButtonQuickActionType(int buttonIndex) {
		return quickActionButtonsTypes.get(buttonIndex);
	}

	/**
	 * itemIndex comes from the bar, so an index past the recorded types makes the list lookup
	 * throw. With no listener set, the click is ignored.
	 */
	protected void onQuickActionClick(int itemIndex) {
		if (onQuickActionClickListener != null) {
			onQuickActionClickListener.onQuickActionClick(this, itemIndex, quickActionButtonsTypes.get(itemIndex));
		}
	}

	private OnQuickActionClickListener onQuickActionClickListener;
	public void setOnQuickActionClickListener(OnQuickActionClickListener l) {
		onQuickActionClickListener = l;
	}


	/**
	 * The listener runs before show, so it may clear and re-add actions and the bar opens with the
	 * new set.
	 */
	protected void onQuickActionBarShow(QuickActionSelector selector) {
		if (onQuickActionBarShowListener != null) {
			onQuickActionBarShowListener.onQuickActionBarShow(selector);
		}
		bar.show(anchor != null ? anchor : selector);
	}

	public static interface OnQuickActionBarShowListener {
		public void onQuickActionBarShow(QuickActionSelector quickActionSelector);
	}
	private OnQuickActionBarShowListener onQuickActionBarShowListener;
	public void setOnQuickActionBarShowListener(OnQuickActionBarShowListener l) {
		onQuickActionBarShowListener = l;
	}

	
	protected void onQuickActionBarDismiss(QuickActionSelector q) {
		if (onQuickActionBarDismissListener != null) {
			onQuickActionBarDismissListener.onQuickActionBarDismiss(q);
		}
	}

	public static interface OnQuickActionBarDismissListener {
		public void onQuickActionBarDismiss(QuickActionSelector quickActionSelector);
	}
	private OnQuickActionBarDismissListener onQuickActionBarDismissListener;
	public void setOnQuickActionBarDismissListener(OnQuickActionBarDismissListener l) {
		onQuickActionBarDismissListener = l;
	}
}
