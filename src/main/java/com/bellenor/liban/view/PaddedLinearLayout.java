package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that keeps its content at most the padded width wide (android:maxWidth, or
 * setPaddedWidth) by adding equal left and right padding when it is wider, so that the content
 * stays centred. The listener gets the added padding whenever it changes.
 */
public class PaddedLinearLayout extends LinearLayout {
	private int paddedWidth;
	private int addedPadding = 0;
	private Common.OnPaddingChangedListener onPaddingChangedListener;

	public PaddedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		paddedWidth = Common.getMaxSize(context, attrs)[0];
	}

	public void setPaddedWidth(int paddedWidth) {
		if (this.paddedWidth != paddedWidth) {
			this.paddedWidth = paddedWidth;
			requestLayout();
		}
	}

	public void setOnPaddingChangedListener(Common.OnPaddingChangedListener onPaddingChangedListener) {
		this.onPaddingChangedListener = onPaddingChangedListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		addedPadding = Common.padToWidth(this, widthMeasureSpec, paddedWidth, addedPadding, onPaddingChangedListener);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
