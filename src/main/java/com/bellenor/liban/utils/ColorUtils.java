package com.bellenor.liban.utils;

import android.graphics.Color;

public class ColorUtils {
	/**
	 * A color is visible unless it is fully transparent.
	 */
	public static boolean isColorVisible(int color) {
		return Color.alpha(color) != 0;
	}
}
