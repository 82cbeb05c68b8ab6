package com.bellenor.liban.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.dialog.SimpleDialogs;

public class BaseFragmentCommon {
	/**
	 * The activity of BaseFragments: it asks its back-pressed listeners, newest first, before its
	 * own back handling.
	 */
	public interface IBaseFragmentActivity {
		void addOnBackPressedListener(OnBackPressedListener onBackPressedListener);
		void removeOnBackPressedListener(OnBackPressedListener onBackPressedListener);
	}

	public interface OnBackPressedListener {
		/**
		 * Returns true when the press is consumed.
		 */
		boolean onBackPressed();
	}

	/**
	 * An error dialog of a fragment that ends the screen ends it through the activity.
	 */
	static void finishFromErrorDialog(Fragment fragment) {
		FragmentActivity activity = fragment.getActivity();
		if (activity instanceof SimpleDialogs.ISimpleDialogsOwner) {
			((SimpleDialogs.ISimpleDialogsOwner) activity).finishFromErrorDialog();
		} else if (activity != null) {
			activity.finish();
		}
	}
}
