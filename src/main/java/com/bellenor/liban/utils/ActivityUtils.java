/*
 * Passes one Parcelable back from an activity: setResultParcelable stores it under a fixed extra
 * key, and getResultParcelable reads it back from the result intent by that key.
 */
package com.bellenor.liban.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

public class ActivityUtils {
	private static final String EXTRA_RESULT_PARCELABLE = ActivityUtils.class.getName() + ".RESULT_PARCELABLE";

	public static void setResultParcelable(Activity activity, int resultCode, Parcelable result) {
		activity.setResult(resultCode, new Intent().putExtra(EXTRA_RESULT_PARCELABLE, result));
	}

	/**
	 * Null when there is no result intent.
	 */
	@SuppressWarnings("deprecation")
	public static <T extends Parcelable> T getResultParcelable(Intent data) {
		// T is not checked here, so a wrong T fails only where the caller uses the value.
		return data == null ? null : data.<T>getParcelableExtra(EXTRA_RESULT_PARCELABLE);
	}
}
