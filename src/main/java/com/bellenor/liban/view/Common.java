package com.bellenor.liban.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class Common {
	private static final int[] ATTRS_MAX_SIZE = { android.R.attr.maxWidth, android.R.attr.maxHeight };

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
	 * The horizontal padding to add on each side so that the content of a view measured with
	 * widthMeasureSpec is at most paddedWidth wide and centred; paddedWidth <= 0 means none.
	 */
	static int getPaddingForWidth(int widthMeasureSpec, int paddedWidth) {
		if (paddedWidth <= 0 || View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
			return 0;
		}
		return Math.max(0, (View.MeasureSpec.getSize(widthMeasureSpec) - paddedWidth) / 2);
	}
}
