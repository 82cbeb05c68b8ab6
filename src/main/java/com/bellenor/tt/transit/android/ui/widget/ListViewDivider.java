/*
 * Draws a horizontal divider drawable as the background of a plain View, sized to the full parent
 * width with wrap-content height for LinearLayout parents; both shorter constructors chain to the
 * three-argument one, so every path applies the same setup.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;

public class ListViewDivider extends View
{
	public ListViewDivider(Context context) {
		this(context, null);
	}
	
	public ListViewDivider(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ListViewDivider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.divider_horizontal_bright);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	
}
