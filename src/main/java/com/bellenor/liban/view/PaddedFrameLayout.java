package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps its content at most the padded width wide (android:maxWidth) by adding
 * equal left and right padding when it is wider, so that the content stays centred.
 */
public class PaddedFrameLayout extends FrameLayout {
	private final int paddedWidth;
	private int addedPadding = 0;

	public PaddedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		paddedWidth = Common.getMaxSize(context, attrs)[0];
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		addedPadding = Common.padToWidth(this, widthMeasureSpec, paddedWidth, addedPadding, null);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
