/*
 * Keeps every setting except cancelable in the fragment's arguments: show packs them and hands the
 * new dialog to showOrKeep, onCreateDialog rebuilds the view from them, and onCancel reads the id
 * and the caller's data back from them, so all three still work when the fragment is recreated.
 */
package com.bellenor.liban.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

/**
 * A spinning progress with a message. When canceled (back, a tap outside), the target fragment,
 * else the parent fragment, else the activity hears onProgressDialogCancel if it listens.
 */
public class ProgressDialog extends BaseDialogFragmentExt {
	public static final String DEFAULT_FRAGMENT_TAG = ProgressDialog.class.getName();

	/**
	 * Argument keys; data is the caller's bundle, passed to the cancel listener as read back from
	 * the arguments.
	 */
	private static final String BUNDLE_DIALOG_ID = "dialogId";
	private static final String BUNDLE_MESSAGE = "message";
	private static final String BUNDLE_CANCELED_ON_TOUCH_OUTSIDE = "canceledOnTouchOutside";
	private static final String BUNDLE_DATA = "data";

	public interface OnProgressDialogCancel {
		void onProgressDialogCancel(String dialogId, Bundle data);
	}

	/**
	 * oldDialog, when still shown (or restored), is kept instead of stacking another one. A null
	 * fragmentTag stands for DEFAULT_FRAGMENT_TAG.
	 */
	public static ProgressDialog show(FragmentManager fm, ProgressDialog oldDialog, String fragmentTag, String dialogId, CharSequence message,
			boolean cancelable, boolean canceledOnTouchOutside, Bundle data) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_DIALOG_ID, dialogId);
		args.putCharSequence(BUNDLE_MESSAGE, message);
		args.putBoolean(BUNDLE_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
		args.putBundle(BUNDLE_DATA, data);

		ProgressDialog ret = new ProgressDialog();
		ret.setCancelable(cancelable);
		// When oldDialog is kept, ret and args are dropped, so the old dialog's message stays on
		// screen.
		return showOrKeep(fm, oldDialog, ret, args, fragmentTag != null ? fragmentTag : DEFAULT_FRAGMENT_TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		// 24 dp in pixels for the screen density, e.g. 72 px at a density of 3.0.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

		LinearLayout content = new LinearLayout(requireContext());
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.addView(new ProgressBar(requireContext()));
		TextView text = new TextView(requireContext());
		// Left padding only, to part the text from the spinner; the outer padding is on content.
		text.setPadding(padding, 0, 0, 0);
		text.setText(args.getCharSequence(BUNDLE_MESSAGE));
		content.addView(text);

		AlertDialog ret = new AlertDialog.Builder(requireContext()).setView(content).create();
		ret.setCanceledOnTouchOutside(args.getBoolean(BUNDLE_CANCELED_ON_TOUCH_OUTSIDE));
		return ret;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A dismiss, as by hideProgressDialog, doesn't reach onCancel; only a cancel does. A
		// target that doesn't implement OnProgressDialogCancel hears nothing.
		Object target = getResultTarget();
		if (target instanceof OnProgressDialogCancel) {
			Bundle args = requireArguments();
			((OnProgressDialogCancel) target).onProgressDialogCancel(args.getString(BUNDLE_DIALOG_ID), args.getBundle(BUNDLE_DATA));
		}
	}
}
