package com.bellenor.liban.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.tt.transit.android.R;

/**
 * Message dialogs (error, warning, plain) and one progress dialog, shown in the fragment manager
 * of their owner (an activity or a fragment). An error dialog that ends the screen calls
 * finishFromErrorDialog of the owner when it is closed.
 */
public class SimpleDialogs {
	private static final String FRAGMENT_TAG_MSG = SimpleDialogs.class.getName() + ".MSG";
	private static final String FRAGMENT_TAG_PROGRESS = SimpleDialogs.class.getName() + ".PROGRESS";

	private final ISimpleDialogsOwner owner;

	public interface ISimpleDialogsOwner {
		FragmentManager getFragmentManagerForDialogs();
		void finishFromErrorDialog();
		/**
		 * Null when the owner keeps none.
		 */
		default CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
			return null;
		}
	}

	public SimpleDialogs(ISimpleDialogsOwner owner) {
		this.owner = owner;
	}

	public void showErrorMsg(CharSequence msg) {
		showMsg(owner.getFragmentManagerForDialogs(), R.string.error, msg, false);
	}

	/**
	 * Shows the error of the result; finishOwner ends the screen when the dialog is closed (for a
	 * screen that has nothing else to show).
	 */
	public void showErrorMsg(TaskInterfaces.ITaskContext context, TaskInterfaces.ITaskResult result, boolean finishOwner) {
		showMsg(owner.getFragmentManagerForDialogs(), R.string.error, result.getError().getDecoratedMsg(context), finishOwner);
	}

	public void showWarningMsg(CharSequence msg) {
		showMsg(owner.getFragmentManagerForDialogs(), R.string.warning, msg, false);
	}

	public void showMsgNoTitle(CharSequence msg) {
		showMsg(owner.getFragmentManagerForDialogs(), 0, msg, false);
	}

	public void showProgressDialog(CharSequence msg, boolean cancelable) {
		FragmentManager fm = owner.getFragmentManagerForDialogs();
		ProgressDialog.show(fm, (ProgressDialog) fm.findFragmentByTag(FRAGMENT_TAG_PROGRESS), FRAGMENT_TAG_PROGRESS, FRAGMENT_TAG_PROGRESS, msg, cancelable, false, null);
	}

	public void hideProgressDialog() {
		Fragment dialog = owner.getFragmentManagerForDialogs().findFragmentByTag(FRAGMENT_TAG_PROGRESS);
		if (dialog != null) {
			((ProgressDialog) dialog).dismiss();
		}
	}

	private static void showMsg(FragmentManager fm, int titleId, CharSequence msg, boolean finishOwner) {
		Bundle args = new Bundle();
		args.putInt(MsgDialog.BUNDLE_TITLE_ID, titleId);
		args.putCharSequence(MsgDialog.BUNDLE_MSG, msg);
		args.putBoolean(MsgDialog.BUNDLE_FINISH_OWNER, finishOwner);
		MsgDialog dialog = new MsgDialog();
		dialog.setArguments(args);
		dialog.show(fm, FRAGMENT_TAG_MSG);
	}

	public static class MsgDialog extends BaseDialogFragmentExt {
		private static final String BUNDLE_TITLE_ID = "titleId";
		private static final String BUNDLE_MSG = "msg";
		private static final String BUNDLE_FINISH_OWNER = "finishOwner";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle args = requireArguments();
			AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
			if (args.getInt(BUNDLE_TITLE_ID) != 0) {
				builder.setTitle(args.getInt(BUNDLE_TITLE_ID));
			}
			builder.setMessage(args.getCharSequence(BUNDLE_MSG));
			builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onClosed());
			return builder.create();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			onClosed();
		}

		private void onClosed() {
			if (requireArguments().getBoolean(BUNDLE_FINISH_OWNER)) {
				// The owner is the one whose fragment manager shows this dialog.
				Object owner = getParentFragment() != null ? getParentFragment() : getActivity();
				((ISimpleDialogsOwner) owner).finishFromErrorDialog();
			}
		}
	}
}
