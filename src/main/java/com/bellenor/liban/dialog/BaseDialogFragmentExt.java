package com.bellenor.liban.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the dialogs. A dialog may own a view model (BaseViewModel.loadFor) and show its own
 * simple dialogs; an error dialog of it that ends the screen ends this dialog.
 */
public class BaseDialogFragmentExt extends AppCompatDialogFragment implements SimpleDialogs.ISimpleDialogsOwner {
	/**
	 * Shows dialog with its arguments under fragmentTag, unless oldDialog is still shown (or
	 * restored): then oldDialog is kept instead of stacking another one. Returns the one shown.
	 */
	protected static <T extends BaseDialogFragmentExt> T showOrKeep(FragmentManager fm, T oldDialog, T dialog, Bundle args, String fragmentTag) {
		if (oldDialog != null && oldDialog.isAdded() && !oldDialog.isRemoving()) {
			return oldDialog;
		}
		dialog.setArguments(args);
		dialog.show(fm, fragmentTag);
		return dialog;
	}

	/**
	 * Who hears the result of a dialog: the target fragment if set, else the parent fragment,
	 * else the activity.
	 */
	protected Object getResultTarget() {
		return getTargetFragment() != null ? getTargetFragment() : getParentFragment() != null ? getParentFragment() : getActivity();
	}

	@Override
	public FragmentManager getFragmentManagerForDialogs() {
		return getChildFragmentManager();
	}

	@Override
	public void finishFromErrorDialog() {
		dismiss();
	}
}
