/*
 * Checks the fragment's readiness to commit fragment transactions and the queue of work deferred
 * until it is ready again. A subclass logs each readiness change next to the deferred tasks, so
 * their relative order can be compared as one list. Lifecycle steps are driven through the
 * activity controller, and fragment show and hide through transactions committed at once.
 */
package com.bellenor.liban.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibanFragmentsTest {
	/**
	 * Calls super first, so the base class's handling of the change happens before the entry is
	 * logged.
	 */
	public static class ReadyFragment extends BaseFragment {
		final ArrayList<String> events = new ArrayList<>();

		@Override
		public void onReadyToCommitFragmentsChanged(boolean isReadyToCommitFragmentsInNow) {
			super.onReadyToCommitFragmentsChanged(isReadyToCommitFragmentsInNow);
			events.add("ready:" + isReadyToCommitFragmentsInNow);
		}
	}

	@Test
	public void workDeferredWhileNotReadyRunsOnceAtTheNextResume() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		ReadyFragment fragment = new ReadyFragment();
		controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
		// Added with commitNow to a resumed activity, the fragment is ready at once.
		assertTrue(fragment.isReadyToCommitFragments());

		// after committing a transaction that replaces it, the fragment refuses until resumed again
		fragment.setNotReadyToCommitFragments();
		fragment.runWhenReadyToCommitFragments(() -> fragment.events.add("task1"));
		controller.pause();
		// Queued while paused; it joins task1 and runs after it.
		fragment.addPendingTask(() -> fragment.events.add("task2"));
		assertFalse(fragment.isReadyToCommitFragments());

		controller.resume();
		controller.pause().resume();
		// Trace: ready:true at add, ready:false from setNotReadyToCommitFragments, then the resume
		// logs ready:true followed by task1 and task2 in queue order. The next pause and resume
		// log only ready:false and ready:true, because each queued task runs once.
		assertEquals("[ready:true, ready:false, ready:true, task1, task2, ready:false, ready:true]", fragment.events.toString());
		// While ready, the task runs at once, so it is the last entry right after the call.
		fragment.runWhenReadyToCommitFragments(() -> fragment.events.add("task3"));
		assertEquals("task3", fragment.events.get(fragment.events.size() - 1));

		// hidden behind another fragment and shown again while resumed, it is ready again at once
		controller.get().getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
		fragment.setNotReadyToCommitFragments();
		fragment.runWhenReadyToCommitFragments(() -> fragment.events.add("task4"));
		controller.get().getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
		// Showing the fragment logs ready:true and runs the deferred task4 straight away, without
		// a new resume.
		assertEquals("[ready:false, ready:true, task4]", fragment.events.subList(fragment.events.size() - 3, fragment.events.size()).toString());
	}
}
