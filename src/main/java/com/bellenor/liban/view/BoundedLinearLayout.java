package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is never wider than its maximum width (android:maxWidth, or setMaximumWidth)
 * nor higher than android:maxHeight. A maximum of 0 means no bound.
 */
public class BoundedLinearLayout extends LinearLayout {
	private int maximumWidth;
	private final int maximumHeight;

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		int[] maxSize = Common.getMaxSize(context, attrs);
		maximumWidth = maxSize[0];
		maximumHeight = maxSize[1];
	}

	public void setMaximumWidth(int maximumWidth) {
		if (this.maximumWidth != maximumWidth) {
			this.maximumWidth = maximumWidth;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(Common.boundMeasureSpec(widthMeasureSpec, maximumWidth), Common.boundMeasureSpec(heightMeasureSpec, maximumHeight));
	}
}
