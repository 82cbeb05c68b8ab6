package com.bellenor.liban.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class Common {
	private static final int[] ATTRS_MAX_SIZE = { android.R.attr.maxWidth, android.R.attr.maxHeight };
	static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View view, boolean isChecked);
	}

	public interface OnPaddingChangedListener {
		void onPaddingChanged(int left, int top, int right, int bottom);
	}

	/**
	 * Reads android:maxWidth and android:maxHeight from a layout; 0 for a missing one.
	 */
	static int[] getMaxSize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS_MAX_SIZE);
		int[] ret = { a.getDimensionPixelSize(0, 0), a.getDimensionPixelSize(1, 0) };
		a.recycle();
		return ret;
	}

	/**
	 * Caps a measure spec at max; max <= 0 means no bound.
	 */
	static int boundMeasureSpec(int measureSpec, int max) {
		if (max <= 0) {
			return measureSpec;
		}
		int mode = View.MeasureSpec.getMode(measureSpec);
		if (mode == View.MeasureSpec.UNSPECIFIED) {
			return View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST);
		}
		return View.MeasureSpec.getSize(measureSpec) > max ? View.MeasureSpec.makeMeasureSpec(max, mode) : measureSpec;
	}

	/**
	 * Gives the view equal left and right padding, on top of its own, so that its content measured
	 * with widthMeasureSpec is at most paddedWidth wide and centred; paddedWidth <= 0 means none.
	 * addedPadding is what the last call returned: the padding added then, on each side. The
	 * listener, if any, hears of every change of it.
	 */
	static int padToWidth(View view, int widthMeasureSpec, int paddedWidth, int addedPadding, OnPaddingChangedListener optListener) {
		int padding = 0;
		if (paddedWidth > 0 && View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
			padding = Math.max(0, (View.MeasureSpec.getSize(widthMeasureSpec) - paddedWidth) / 2);
		}
		if (padding != addedPadding) {
			view.setPadding(view.getPaddingLeft() - addedPadding + padding, view.getPaddingTop(), view.getPaddingRight() - addedPadding + padding, view.getPaddingBottom());
			if (optListener != null) {
				optListener.onPaddingChanged(padding, 0, padding, 0);
			}
		}
		return padding;
	}
}
