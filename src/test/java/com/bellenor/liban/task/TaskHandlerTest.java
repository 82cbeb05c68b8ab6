/*
 * Checks that tasks run on a worker thread and that their results reach the owner on the main
 * thread, held back while the owner is stopped. A canceled task's result is expected never to
 * arrive, and a failed result is expected not to be served from the cache. The param squares its
 * value and records the thread that ran it. The owner records each result by task name along with
 * the data and thread of the last callback. Since the worker posts the delivery to the paused main
 * looper, the test waits for something to be posted and then idles the looper.
 */
package com.bellenor.liban.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskHandlerTest {

	/**
	 * Results are kept by task name in arrival order; a later result under the same name replaces
	 * the earlier one.
	 */
	public static class OwnerActivity extends FragmentActivity implements ITaskResultListener {
		final LinkedHashMap<String, ITaskResult> results = new LinkedHashMap<>();
		Bundle lastData;
		Thread lastThread;

		@Override
		public void onTaskCompleted(String taskName, ITaskResult result, Bundle data) {
			results.put(taskName, result);
			lastData = data;
			lastThread = Thread.currentThread();
		}
	}

	/**
	 * The latch opens once the result is computed, and the thread field is volatile because the
	 * worker writes it while the test thread reads it.
	 */
	private static class SquareParam extends TaskParam {
		final int value;
		final CountDownLatch done = new CountDownLatch(1);
		volatile Thread thread;

		SquareParam(int value) {
			this.value = value;
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
			return new TaskExecutionSettings("SquareParam", true);
		}

		@Override
		public ITaskResult createResultUncached(ITaskContext context, ITask task) {
			thread = Thread.currentThread();
			done.countDown();
			// A value of 7 gives 49, 3 gives 9 and 5 gives 25.
			return new SquareResult(this, BaseError.createOk(this, task), value * value);
		}

		@Override
		public ITaskResult createErrorResult(ITaskContext context, ITask task, ITaskError error) {
			// An error result always carries square 0.
			return new SquareResult(this, error, 0);
		}
	}

	private static class SquareResult extends TaskResult<SquareParam> {
		final int square;

		SquareResult(SquareParam param, ITaskError error, int square) {
			super(param, error);
			this.square = square;
		}
	}

	/**
	 * Waits for the task's thread to post to the main looper, then runs what is posted.
	 */
	private static void idleMainLooperWhenPosted() throws InterruptedException {
		// Polls for up to 500 × 10 ms = 5 seconds while nothing is queued; if nothing is posted by
		// then, it idles anyway and the assertions that follow fail.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The task runs off the main thread; its result and data reach the resumed owner on the main thread.
	@Test
	public void resultReachesResumedOwnerOnMainThread() throws Exception {
		OwnerActivity owner = Robolectric.buildActivity(OwnerActivity.class).setup().get();
		TaskHandler handler = new TaskHandler();
		handler.setOwner(owner);
		SquareParam param = new SquareParam(7);
		Bundle data = new Bundle();

		handler.executeTask("SQUARE", param, data, false);
		// The task is registered at once, but no result has arrived yet because delivery needs the
		// main looper to run.
		assertTrue(handler.containsTask("SQUARE"));
		assertTrue(owner.results.isEmpty());
		idleMainLooperWhenPosted();

		// The result was computed on a thread other than the main one, and the callback ran on the
		// main thread.
		assertNotSame(Looper.getMainLooper().getThread(), param.thread);
		assertSame(Looper.getMainLooper().getThread(), owner.lastThread);
		assertSame(data, owner.lastData);
		assertEquals(49, ((SquareResult) owner.results.get("SQUARE")).square);
		// Once delivered, the task is removed from the handler.
		assertFalse(handler.containsTask("SQUARE"));
	}

	// A result waits while the owner is stopped and comes at its start; a canceled task's result never comes.
	@Test
	public void resultWaitsForStartAndCanceledResultIsDropped() throws Exception {
		ActivityController<OwnerActivity> controller = Robolectric.buildActivity(OwnerActivity.class).setup();
		OwnerActivity owner = controller.get();
		TaskHandler handler = new TaskHandler();
		handler.setOwner(owner);
		// The owner is stopped before any task is started, so results finish while it cannot take
		// them.
		controller.pause().stop();

		SquareParam kept = new SquareParam(3);
		SquareParam canceled = new SquareParam(4);
		handler.executeTask("KEPT", kept, null, false);
		handler.executeTask("CANCELED", canceled, null, false);
		// Canceled right after starting, so it may already be running; the handler forgets it
		// either way.
		handler.cancelTask("CANCELED");
		// The latch ensures KEPT has computed its result before the looper is idled, so its
		// delivery has been posted and held back.
		assertTrue(kept.done.await(5, TimeUnit.SECONDS));
		idleMainLooperWhenPosted();

		assertTrue(owner.results.isEmpty());
		assertTrue(handler.containsTask("KEPT"));
		assertFalse(handler.containsTask("CANCELED"));

		// start() delivers the held result during the start itself, without an idle.
		controller.start();
		assertEquals(9, ((SquareResult) owner.results.get("KEPT")).square);
		assertFalse(owner.results.containsKey("CANCELED"));
	}

	// A failed result is not kept in the task cache: the same param, run again with the cache, succeeds.
	@Test
	public void failedResultIsNotTakenFromCache() throws Exception {
		OwnerActivity owner = Robolectric.buildActivity(OwnerActivity.class).setup().get();
		TaskHandler handler = new TaskHandler();
		handler.setOwner(owner);
		// The counter makes the first run fail with a connection error and every later run compute
		// normally.
		SquareParam param = new SquareParam(5) {
			int runs;

			@Override
			public ITaskResult createResultUncached(ITaskContext context, ITask task) {
				if (runs++ == 0) return createErrorResult(context, task, BaseError.createConnectionError(TaskErrorDebugInfo.createErr(this, task, null, "offline")));
				return super.createResultUncached(context, task);
			}
		};

		handler.executeTask("SQUARE", param, null, true);
		idleMainLooperWhenPosted();
		assertFalse(owner.results.get("SQUARE").isValidResult());
		handler.executeTask("SQUARE", param, null, true);
		idleMainLooperWhenPosted();
		// 25 shows the second run computed again instead of reusing the failed result.
		assertEquals(25, ((SquareResult) owner.results.get("SQUARE")).square);
	}
}
