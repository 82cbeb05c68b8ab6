package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh layout of the journey results. FjResultTripSwipeListener hands it the cancel
 * of a gesture that became a horizontal trip swipe.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
