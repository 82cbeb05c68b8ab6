package com.bellenor.liban.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bellenor.liban.base.GlobalContextLib;

import java.util.Locale;

/**
 * Facts about the installed app and the device; the app is the one of GlobalContextLib.
 */
public class AppUtils {
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The version code as the manifest declares it.
	 */
	public static int getAppVersionCodeRaw() {
		return getAppVersionCodeRaw(GlobalContextLib.get().getAndroidContext());
	}

	@SuppressWarnings("deprecation")
	static int getAppVersionCodeRaw(Context context) {
		return getPackageInfo(context).versionCode;
	}

	public static String getAppVersionName() {
		return getPackageInfo(GlobalContextLib.get().getAndroidContext()).versionName;
	}

	/**
	 * The manufacturer followed by the model, e.g. "Google Pixel 7"; the manufacturer is left out
	 * when the model already starts with it.
	 */
	public static String getModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))
			return model;
		return manufacturer + " " + model;
	}
}
