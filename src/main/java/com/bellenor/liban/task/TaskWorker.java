package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

/**
 * A WorkManager worker made of tasks: onStartWorkExt starts them (on the main thread), each result
 * comes to onTaskCompletedExt (and progress to onTaskProgress, if the worker is an
 * ITaskProgressListener) on the main thread, and finishWork ends the work with its result. When
 * the work ends or is stopped, its running tasks are canceled.
 */
public abstract class TaskWorker extends ListenableWorker {
	private final SettableFuture<Result> future = SettableFuture.create();

	private final ITaskResultListener resultListener = new ITaskResultListener() {
		@Override
		public void onTaskCompleted(String taskName, ITaskResult result, Bundle data) {
			if (!future.isDone()) onTaskCompletedExt(taskName, result, data);
		}
	};

	public TaskWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	protected abstract void onStartWorkExt();

	protected abstract void onTaskCompletedExt(String taskName, ITaskResult result, Bundle data);

	/**
	 * Called once the work has ended by finishWork or has been stopped after its start.
	 */
	protected void onFinishWorkExt() {
	}

	@NonNull
	@Override
	public final ListenableFuture<Result> startWork() {
		try {
			onStartWorkExt();
		} catch (RuntimeException e) {
			cancelTasks();
			future.setException(e);
		}
		return future;
	}

	@Override
	public void onStopped() {
		cancelTasks();
		if (future.isCancelled()) onFinishWorkExt();
	}

	protected void executeTask(String taskName, ITaskParam param, Bundle data, boolean canUseCache) {
		GlobalContextLib.get().getTaskExecutor().executeTask(taskName, param, data, canUseCache, resultListener,
				this instanceof ITaskProgressListener ? (ITaskProgressListener) this : null);
	}

	protected void finishWork(Result result) {
		if (future.set(result)) {
			cancelTasks();
			onFinishWorkExt();
		}
	}

	private void cancelTasks() {
		GlobalContextLib.get().getTaskExecutor().cancelAllTasks(resultListener);
	}
}
