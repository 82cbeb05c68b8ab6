package com.bellenor.liban.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bellenor.liban.dialog.SimpleDialogs;

import java.util.ArrayList;

/**
 * Fragment transactions (and dialogs) may be committed only from onStart or onResume until onPause
 * or onSaveInstanceState (a fragment whose enter transition is postponed stays started until the
 * transition begins); isReadyToCommitFragments tells that, and work added by addPendingTask
 * meanwhile runs when the fragment is next started or resumed, or when the resumed fragment is
 * shown again. While started, the fragment hears back presses of its IBaseFragmentActivity
 * through onBackPressed.
 */
public class BaseFragment extends Fragment implements BaseFragmentCommon.OnBackPressedListener, SimpleDialogs.ISimpleDialogsOwner {
	private boolean readyToCommitFragments = false;
	private final ArrayList<Runnable> pendingTasks = new ArrayList<>();

	@Override
	public void onStart() {
		super.onStart();
		setReadyAndRunPendingTasks();

		if (getActivity() instanceof BaseFragmentCommon.IBaseFragmentActivity) {
			((BaseFragmentCommon.IBaseFragmentActivity) getActivity()).addOnBackPressedListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setReadyAndRunPendingTasks();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && isResumed())
			setReadyAndRunPendingTasks();
	}

	private void setReadyAndRunPendingTasks() {
		setReadyToCommitFragments(true);
		if (pendingTasks.size() > 0) {
			// A task that queues another one while it runs makes it wait until the fragment is next
			// ready.
			ArrayList<Runnable> tmpList = new ArrayList<>(pendingTasks);
			pendingTasks.clear();
			for (Runnable task : tmpList) task.run();
		}
	}

	@Override
	public void onPause() {
		setReadyToCommitFragments(false);
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		setReadyToCommitFragments(false);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (getActivity() instanceof BaseFragmentCommon.IBaseFragmentActivity) {
			((BaseFragmentCommon.IBaseFragmentActivity) getActivity()).removeOnBackPressedListener(this);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * The view that scrolls the content of the fragment, null if none.
	 */
	public View getScrollView() {
		return null;
	}

	public boolean isReadyToCommitFragments() {
		return readyToCommitFragments;
	}

	/**
	 * Until the fragment is next started, resumed or shown again, e.g. after committing a
	 * transaction that replaces or hides this fragment.
	 */
	public void setNotReadyToCommitFragments() {
		setReadyToCommitFragments(false);
	}

	public void onReadyToCommitFragmentsChanged(boolean isReadyToCommitFragmentsInNow) {
	}

	public void addPendingTask(Runnable task) {
		pendingTasks.add(task);
	}

	public void runWhenReadyToCommitFragments(Runnable task) {
		if (readyToCommitFragments) {
			task.run();
		} else {
			addPendingTask(task);
		}
	}

	private void setReadyToCommitFragments(boolean readyToCommitFragments) {
		if (this.readyToCommitFragments != readyToCommitFragments) {
			this.readyToCommitFragments = readyToCommitFragments;
			onReadyToCommitFragmentsChanged(readyToCommitFragments);
		}
	}

	@Override
	public FragmentManager getFragmentManagerForDialogs() {
		return getChildFragmentManager();
	}

	@Override
	public void finishFromErrorDialog() {
		BaseFragmentCommon.finishFromErrorDialog(this);
	}
}
