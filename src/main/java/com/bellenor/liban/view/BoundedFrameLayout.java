package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that is never wider than android:maxWidth nor higher than android:maxHeight. A
 * maximum of 0 means no bound.
 */
public class BoundedFrameLayout extends FrameLayout {
	private final int maximumWidth;
	private final int maximumHeight;

	public BoundedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		int[] maxSize = Common.getMaxSize(context, attrs);
		maximumWidth = maxSize[0];
		maximumHeight = maxSize[1];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(Common.boundMeasureSpec(widthMeasureSpec, maximumWidth), Common.boundMeasureSpec(heightMeasureSpec, maximumHeight));
	}
}
