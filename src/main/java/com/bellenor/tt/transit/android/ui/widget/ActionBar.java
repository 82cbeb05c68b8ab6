/*
 * Builds a LinearLayout in code from three parts: a home image, a title that takes all free width,
 * and a nested row of buttons created on demand. Clicks go to two listener fields that may be null
 * or replaced at any time. The home listener gets no argument, and the button listener gets the
 * button's index. setActionBarType decides whether home shows, and setActionBarButtonType grows
 * the button row and sets icons.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Utility;

/**
 * Bar at the top of the older screens: a home button (not on the dashboard), the screen's title and
 * buttons numbered from 0 in the order they are set.
 */
public class ActionBar extends LinearLayout {
	
	public static enum ActionBarType {
		DASHBOARD,
		NORMAL
	}
	
	public static enum ActionBarButtonType {
		SEARCH,
		REVERSE,
		MAP,
		MY_LOCATION,
		GOTO_START,
		GOTO_END
	}
	
	public interface OnActionBarHomeClickListener {
		void onClick();
	}
	
	public interface OnActionBarButtonClickListener {
		void onClick(int buttonIndex);
	}
	
	private final ImageView home;
	private final TextView text;
	private final LinearLayout buttons;
	private OnActionBarHomeClickListener onActionBarHomeClickListener;
	private OnActionBarButtonClickListener onActionBarButtonClickListener;
	
	/**
	 * The two-argument constructor is the one the layout inflater calls. All children are created
	 * here, not from XML.
	 */
	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.actionbar_bg));
		
		home = createButton(R.drawable.ic_arrow_back_black_24dp);
		home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onActionBarHomeClickListener != null) onActionBarHomeClickListener.onClick();
			}
		});
		addView(home);
		
		text = new TextView(context);
		text.setTextColor(getResources().getColor(R.color.action_bar_primary));
		text.setSingleLine();
		text.setEllipsize(TextUtils.TruncateAt.END);
		text.setPadding(Utility.getPixelsFromDp(context, 8), 0, 0, 0);
		// Width 0 with weight 1 makes the title fill the space between home and the buttons. With
		// a single line and end ellipsis, a long title is cut short instead of pushing the buttons
		// off.
		addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		
		buttons = new LinearLayout(context);
		addView(buttons);
	}
	
	public void setActionBarType(ActionBarType type) {
		// The dashboard is home itself.
		home.setVisibility(type == ActionBarType.DASHBOARD ? View.GONE : View.VISIBLE);
	}
	
	public void setActionBarText(String value) {
		text.setText(value);
	}
	
	/**
	 * Buttons up to the index are added as needed; the type sets the icon only.
	 */
	public void setActionBarButtonType(int index, ActionBarButtonType type) {
		// Example: with no buttons and index 2, the loop adds buttons 0, 1 and 2, and the first
		// two keep no set icon until they are set by their own index. Buttons are never removed,
		// so a later call with a lower index reuses the one already there.
		while (buttons.getChildCount() <= index) {
			// Each button captures its own index, the child count before it is added, so its click
			// reports its position.
			final int buttonIndex = buttons.getChildCount();
			final ImageView b = createButton(0);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onActionBarButtonClickListener != null) onActionBarButtonClickListener.onClick(buttonIndex);
				}
			});
			buttons.addView(b);
		}
		
		final int icon;
		switch (type) {
			case SEARCH: icon = R.drawable.ic_search_black_24dp; break;
			case REVERSE: icon = R.drawable.ic_transfer_white; break;
			case MAP: icon = R.drawable.ic_map_black_24dp; break;
			case MY_LOCATION: icon = R.drawable.ic_small_my_location; break;
			case GOTO_START: icon = R.drawable.ic_flag_stick; break;
			case GOTO_END: icon = R.drawable.ic_flag_cloth; break;
			// Reached only by an enum value that has no case here.
			default: throw new RuntimeException();
		}
		((ImageView)buttons.getChildAt(index)).setImageResource(icon);
	}
	
	public void setOnActionBarHomeClickListener(OnActionBarHomeClickListener l) {
		onActionBarHomeClickListener = l;
	}
	
	public void setOnActionBarButtonClickListener(OnActionBarButtonClickListener l) {
		onActionBarButtonClickListener = l;
	}
	
	/**
	 * New bar buttons get 0 here, and their real icon is set right after. The 12dp padding and the
	 * color filter make every button look the same.
	 */
	private ImageView createButton(int icon) {
		final ImageView b = new ImageView(getContext());
		final int padding = Utility.getPixelsFromDp(getContext(), 12);
		b.setPadding(padding, padding, padding, padding);
		b.setImageResource(icon);
		b.setColorFilter(getResources().getColor(R.color.action_bar_action_icon));
		b.setClickable(true);
		return b;
	}
}
