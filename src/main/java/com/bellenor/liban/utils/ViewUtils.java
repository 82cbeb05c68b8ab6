package com.bellenor.liban.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Sizes drawn by code are multiplied by the base scale set by the app (1 by default).
 */
public class ViewUtils {
	private static float baseScale = 1f;

	public static void setBaseScale(float scale) {
		baseScale = scale;
	}

	public static int getPixelsFromDp(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density * baseScale);
	}

	public static int getPixelsFromSp(Context context, float sp) {
		return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity * baseScale);
	}

	public static int getScaledDensityDpi(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.round(dm.densityDpi * baseScale);
	}

	public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
		return View.resolveSizeAndState(size, measureSpec, childMeasuredState);
	}

	/**
	 * Setting a background resets the padding to the background's own; these keep the padding
	 * the view had.
	 */
	public static void setBackgroundResourceKeepPadding(View view, int resId) {
		int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
		view.setBackgroundResource(resId);
		view.setPadding(left, top, right, bottom);
	}

	public static void setBackgroundDrawableKeepPadding(View view, Drawable drawable) {
		int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
		view.setBackground(drawable);
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * The listener is removed before its first call, so it runs on the next layout only.
	 */
	public static void addOnGlobalLayoutCalledOnce(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				listener.onGlobalLayout();
			}
		});
	}
}
