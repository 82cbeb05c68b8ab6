/*
 * A PopupWindow base that holds an ordered list of actions and two optional listeners. show
 * rebuilds the content from the current list through the subclass's createContentView, so actions
 * added or cleared take effect at the next show. Subclasses report a click by position through
 * onQuickActionClicked. The dismiss listener set in the constructor reports every dismissal,
 * whether it comes from a click or a touch outside.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup offering its quick actions next to an anchor view. A click reports the action's position
 * and closes the popup.
 */
public abstract class QuickActionWidget extends PopupWindow {
	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}
	
	public interface OnQuickActionWidgetStateChangedListener {
		void onQuickActionWidgetShow(QuickActionWidget widget);
		void onQuickActionWidgetDismiss(QuickActionWidget widget);
	}
	
	private final Context context;
	private final List<QuickAction> quickActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener onQuickActionClickListener;
	private OnQuickActionWidgetStateChangedListener onQuickActionWidgetStateChangedListener;
	
	public QuickActionWidget(Context context) {
		super(context);
		this.context = context;
		// Focusable and outside-touchable let a back key or a touch outside close the popup. The
		// fully transparent background drawable is set as well, because PopupWindow relies on a
		// background to handle those outside touches.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				if (onQuickActionWidgetStateChangedListener != null)
					onQuickActionWidgetStateChangedListener.onQuickActionWidgetDismiss(QuickActionWidget.this);
			}
		});
	}
	
	protected abstract View createContentView(List<QuickAction> quickActions);
	
	protected Context getContext() {
		return context;
	}
	
	public void addQuickAction(QuickAction action) {
		quickActions.add(action);
	}
	
	public void clearAllQuickActions() {
		quickActions.clear();
	}
	
	public void show(View anchor) {
		// The content view is created anew on each show from the list as it stands.
		setContentView(createContentView(quickActions));
		setWidth(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The show callback fires only after showAsDropDown, so the listener sees the popup
		// already displayed.
		showAsDropDown(anchor);
		if (onQuickActionWidgetStateChangedListener != null)
			onQuickActionWidgetStateChangedListener.onQuickActionWidgetShow(this);
	}
	
	/**
	 * The listener runs before dismiss, while the popup is still open. dismiss then also fires the
	 * dismiss callback.
	 */
	protected void onQuickActionClicked(int position) {
		if (onQuickActionClickListener != null)
			onQuickActionClickListener.onQuickActionClicked(this, position);
		dismiss();
	}
	
	public void setOnQuickActionClickListener(OnQuickActionClickListener l) {
		onQuickActionClickListener = l;
	}
	
	public void setOnQuickActionWidgetStateChangedListener(OnQuickActionWidgetStateChangedListener l) {
		onQuickActionWidgetStateChangedListener = l;
	}
}
