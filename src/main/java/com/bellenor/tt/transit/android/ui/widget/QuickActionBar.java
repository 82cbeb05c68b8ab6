/*
 * Builds the popup's content each time show asks for it. The content is one horizontal row of
 * TextViews inside a HorizontalScrollView, so a long list scrolls instead of being clipped. Each
 * view's click calls onQuickActionClicked with its index in the list, which reports the click and
 * dismisses the popup.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Utility;

import java.util.List;

/**
 * QuickActionWidget showing its actions in one scrollable row, each as an icon over its title.
 */
public class QuickActionBar extends QuickActionWidget {
	
	public QuickActionBar(Context context) {
		super(context);
	}
	
	@Override
	protected View createContentView(List<QuickAction> quickActions) {
		final LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setBackgroundColor(getContext().getResources().getColor(R.color.bg_card_normal));
		final int padding = Utility.getPixelsFromDp(getContext(), 8);
		
		for (int i = 0; i < quickActions.size(); i++) {
			// The final copy of i is what the anonymous listener keeps. It is the index at build
			// time, and the content is rebuilt on the next show anyway.
			final int position = i;
			final TextView item = new TextView(getContext());
			item.setText(quickActions.get(i).title);
			// The icon is the top compound drawable, so icon and title sit in one view with the
			// icon above.
			item.setCompoundDrawablesWithIntrinsicBounds(null, quickActions.get(i).drawable, null, null);
			item.setGravity(Gravity.CENTER_HORIZONTAL);
			item.setPadding(padding, padding, padding, padding);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuickActionClicked(position);
				}
			});
			row.addView(item);
		}
		
		final HorizontalScrollView scroll = new HorizontalScrollView(getContext());
		scroll.addView(row);
		return scroll;
	}
}
