package com.bellenor.liban.task;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskCommon.TaskExecutor;
import com.bellenor.liban.task.TaskCommon.TaskSimple;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The tasks of one owner (an activity or a fragment, kept across its recreation): each runs off
 * the main thread and its result goes to the current owner's onTaskCompleted (and progress to its
 * onTaskProgress) on the main thread, once the owner is started. Until then a completed result
 * waits, and the task still counts as contained. Use on the main thread.
 */
public class TaskHandler {
	private static final Set<TaskHandler> handlers = Collections.newSetFromMap(new WeakHashMap<TaskHandler, Boolean>());

	private LifecycleOwner owner;
	private boolean pauseCompletedTasks;
	private final LinkedHashMap<String, CompletedTask> completedTasks = new LinkedHashMap<>();

	private final ITaskResultListener resultListener = new ITaskResultListener() {
		@Override
		public void onTaskCompleted(String taskName, ITaskResult result, Bundle data) {
			completedTasks.remove(taskName);
			completedTasks.put(taskName, new CompletedTask(result, data));
			deliverCompletedTasksIfCan();
		}
	};

	private final ITaskProgressListener progressListener = new ITaskProgressListener() {
		@Override
		public void onTaskProgress(String taskName, ITaskParam param, Bundle data, int progress, String progressState) {
			if (isReady() && owner instanceof ITaskProgressListener)
				((ITaskProgressListener) owner).onTaskProgress(taskName, param, data, progress, progressState);
		}
	};

	private final LifecycleEventObserver ownerObserver = new LifecycleEventObserver() {
		@Override
		public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
			if (event == Lifecycle.Event.ON_START) {
				deliverCompletedTasksIfCan();
			} else if (event == Lifecycle.Event.ON_DESTROY) {
				source.getLifecycle().removeObserver(this);
				owner = null;
			}
		}
	};

	public TaskHandler() {
		handlers.add(this);
	}

	/**
	 * Whether a task is running or undelivered in a handler whose owner is started.
	 */
	public static boolean containsAnyTaskInReadyTaskHandlers() {
		for (TaskHandler handler : handlers) {
			if (handler.isReady() && handler.containsAnyTask()) return true;
		}
		return false;
	}

	/**
	 * The owner hears of results if it is an ITaskResultListener, of progress if it is an
	 * ITaskProgressListener.
	 */
	public void setOwner(LifecycleOwner owner) {
		if (this.owner != null) this.owner.getLifecycle().removeObserver(ownerObserver);
		this.owner = owner;
		if (owner != null) owner.getLifecycle().addObserver(ownerObserver);
	}

	/**
	 * Replaces a task of the same name. With canUseCache, the task cache is used (see
	 * TaskExecutor.executeTask).
	 */
	public void executeTask(String taskName, ITaskParam param, Bundle data, boolean canUseCache) {
		completedTasks.remove(taskName);
		getExecutor().executeTask(taskName, param, data, canUseCache, resultListener, progressListener);
	}

	/**
	 * Its result will not be delivered.
	 */
	public boolean cancelTask(String taskName) {
		boolean ret = containsTask(taskName);
		completedTasks.remove(taskName);
		getExecutor().cancelTask(taskName, resultListener);
		return ret;
	}

	public void cancelAllTasks() {
		completedTasks.clear();
		getExecutor().cancelAllTasks(resultListener);
	}

	public boolean containsTask(String taskName) {
		return completedTasks.containsKey(taskName) || getExecutor().getTask(taskName, resultListener) != null;
	}

	public boolean containsAnyTask() {
		return !completedTasks.isEmpty() || getExecutor().containsAnyTask(resultListener);
	}

	/**
	 * Null if the handler does not contain the task.
	 */
	public ITask getTask(String taskName) {
		ITask task = getExecutor().getTask(taskName, resultListener);
		if (task != null) return task;
		if (completedTasks.containsKey(taskName)) return new TaskSimple(completedTasks.get(taskName).result.getParam(), null);
		return null;
	}

	/**
	 * Lets a running task know that the user asked to skip its current step (see ITask.getSkipCount).
	 */
	public void addSkipCount(String taskName, int count) {
		getExecutor().addSkipCount(taskName, resultListener, count);
	}

	/**
	 * Whether executed tasks wait to start; they start at once, so it is always false.
	 */
	public boolean isPauseNewTasks() {
		return false;
	}

	/**
	 * While paused, completed results wait; they are delivered when unpaused.
	 */
	public void setPauseCompletedTasks(boolean pauseCompletedTasks) {
		this.pauseCompletedTasks = pauseCompletedTasks;
		if (!pauseCompletedTasks) deliverCompletedTasksIfCan();
	}

	private boolean isReady() {
		return owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
	}

	private void deliverCompletedTasksIfCan() {
		while (isReady() && !pauseCompletedTasks && !completedTasks.isEmpty()) {
			String taskName = completedTasks.keySet().iterator().next();
			CompletedTask task = completedTasks.remove(taskName);
			if (owner instanceof ITaskResultListener)
				((ITaskResultListener) owner).onTaskCompleted(taskName, task.result, task.data);
		}
	}

	private static TaskExecutor getExecutor() {
		return GlobalContextLib.get().getTaskExecutor();
	}

	private static class CompletedTask {
		final ITaskResult result;
		final Bundle data;

		CompletedTask(ITaskResult result, Bundle data) {
			this.result = result;
			this.data = data;
		}
	}
}
