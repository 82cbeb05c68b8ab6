package com.bellenor.liban.dialog;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.base.CommonClasses;

/**
 * Base of the dialogs. A dialog may own a view model (BaseViewModel.loadFor) and show its own
 * simple dialogs; an error dialog of it that ends the screen ends this dialog.
 */
public class BaseDialogFragmentExt extends AppCompatDialogFragment implements SimpleDialogs.ISimpleDialogsOwner {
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

	@Override
	public CommonClasses.FragmentHideableHelper getHideableHelperIfIsFragment() {
		return null;
	}
}
