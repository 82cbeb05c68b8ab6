/*
 * TextView subclass that only adds constructors; the two-argument form passes the platform
 * textViewStyle as its default style.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TripName extends TextView
{
	public TripName(Context context) {
		this(context, null, 0);
	}

	public TripName(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public TripName(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
}
