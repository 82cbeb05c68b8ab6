package com.bellenor.liban.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

/**
 * A question with OK (and Cancel). The answer goes to onPromptDialogDone of the target fragment,
 * else of the parent fragment, else of the activity; Cancel, back and a tap outside all answer
 * "canceled".
 */
public class PromptDialog extends BaseDialogFragmentExt {
	private static final String DEFAULT_FRAGMENT_TAG = PromptDialog.class.getName();

	private static final String BUNDLE_DIALOG_ID = "dialogId";
	private static final String BUNDLE_TITLE = "title";
	private static final String BUNDLE_MESSAGE = "message";
	private static final String BUNDLE_NEGATIVE_BUTTON = "negativeButton";
	private static final String BUNDLE_CANCELED_ON_TOUCH_OUTSIDE = "canceledOnTouchOutside";
	private static final String BUNDLE_DATA = "data";

	public interface OnPromptDialogDone {
		void onPromptDialogDone(String dialogId, boolean canceled, Bundle data);
	}

	/**
	 * oldDialog, when still shown (or restored), is kept instead of stacking another one. A null
	 * fragmentTag stands for a default tag; an empty title shows none.
	 */
	public static PromptDialog show(FragmentManager fm, PromptDialog oldDialog, String fragmentTag, String dialogId, CharSequence title, CharSequence message,
			boolean negativeButton, boolean cancelable, boolean canceledOnTouchOutside, Bundle data) {
		Bundle args = new Bundle();
		args.putString(BUNDLE_DIALOG_ID, dialogId);
		args.putCharSequence(BUNDLE_TITLE, title);
		args.putCharSequence(BUNDLE_MESSAGE, message);
		args.putBoolean(BUNDLE_NEGATIVE_BUTTON, negativeButton);
		args.putBoolean(BUNDLE_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside);
		args.putBundle(BUNDLE_DATA, data);

		PromptDialog ret = new PromptDialog();
		ret.setCancelable(cancelable);
		return showOrKeep(fm, oldDialog, ret, args, fragmentTag != null ? fragmentTag : DEFAULT_FRAGMENT_TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		if (!TextUtils.isEmpty(args.getCharSequence(BUNDLE_TITLE))) {
			builder.setTitle(args.getCharSequence(BUNDLE_TITLE));
		}
		builder.setMessage(args.getCharSequence(BUNDLE_MESSAGE));
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onPromptDialogDone(false));
		if (args.getBoolean(BUNDLE_NEGATIVE_BUTTON)) {
			builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> onPromptDialogDone(true));
		}
		AlertDialog ret = builder.create();
		ret.setCanceledOnTouchOutside(args.getBoolean(BUNDLE_CANCELED_ON_TOUCH_OUTSIDE));
		return ret;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onPromptDialogDone(true);
	}

	private void onPromptDialogDone(boolean canceled) {
		Bundle args = requireArguments();
		((OnPromptDialogDone) getResultTarget()).onPromptDialogDone(args.getString(BUNDLE_DIALOG_ID), canceled, args.getBundle(BUNDLE_DATA));
	}
}
