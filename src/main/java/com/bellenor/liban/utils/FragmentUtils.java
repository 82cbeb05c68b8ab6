package com.bellenor.liban.utils;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Field;

public class FragmentUtils {
	private static final String ARG_PARCELABLE = FragmentUtils.class.getName() + ".ARG_PARCELABLE";

	public static <T extends Fragment> T setArguments(T fragment, Bundle args) {
		fragment.setArguments(args);
		return fragment;
	}

	public static <T extends Fragment> T setArgumentParcelable(T fragment, Parcelable arg) {
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARCELABLE, arg);
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressWarnings("deprecation")
	public static <T extends Parcelable> T getArgumentParcelable(Fragment fragment) {
		return fragment.requireArguments().<T>getParcelable(ARG_PARCELABLE);
	}

	/**
	 * The tags of the fragment and of its parents, outermost first, joined by ":". A fragment
	 * without a tag stands in by its container id, or by its class name when it has none.
	 */
	public static String getNestedTagNotNull(Fragment fragment) {
		StringBuilder sb = new StringBuilder();
		for (Fragment f = fragment; f != null; f = f.getParentFragment()) {
			String tag = f.getTag();
			if (tag == null)
				tag = f.getId() != 0 ? "id" + f.getId() : f.getClass().getName();
			sb.insert(0, sb.length() > 0 ? tag + ":" : tag);
		}
		return sb.toString();
	}

	private static Field fieldExecutingActions;

	/**
	 * Whether the manager is running its pending transactions right now, when a new commit must
	 * not be executed. A null manager is not executing.
	 */
	public static boolean isExecutingActions(FragmentManager fm) {
		if (fm == null)
			return false;
		try {
			synchronized (FragmentUtils.class) {
				if (fieldExecutingActions == null) {
					fieldExecutingActions = FragmentManager.class.getDeclaredField("mExecutingActions");
					fieldExecutingActions.setAccessible(true);
				}
			}
			return fieldExecutingActions.getBoolean(fm);
		} catch (Exception e) {
			LogUtils.e("FragmentUtils", "isExecutingActions", e);
			return false;
		}
	}
}
