/*
 * Lets a list fragment own simple dialogs, shown in its child fragment manager; an error dialog
 * that ends the screen ends the activity through BaseFragmentCommon.
 */
package com.bellenor.liban.fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.bellenor.liban.dialog.SimpleDialogs;

public class BaseListFragment extends ListFragment implements SimpleDialogs.ISimpleDialogsOwner {
	@Override
	public FragmentManager getFragmentManagerForDialogs() {
		return getChildFragmentManager();
	}

	@Override
	public void finishFromErrorDialog() {
		BaseFragmentCommon.finishFromErrorDialog(this);
	}
}
