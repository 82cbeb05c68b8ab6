package com.bellenor.liban.task;

import android.content.Context;
import android.os.Bundle;

import com.bellenor.liban.task.TaskCommon.TaskCache;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskExecutor;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskException;

public class TaskInterfaces {

	/**
	 * What a task may use while it runs.
	 */
	public interface ITaskContext {
		Context getAndroidContext();
		String getAppCurrentLangAbbrev();
		String getPrimaryCountryAbbrev();
		TaskCache getTaskCache();
		TaskExecutor getTaskExecutor();
	}

	/**
	 * The input of a task, which also knows how to compute the task's result.
	 */
	public interface ITaskParam {
		TaskExecutionSettings getExecutionSettings(ITaskContext context);

		/**
		 * Never throws a TaskException: its error becomes an error result. The result is of the
		 * type the caller expects (a ClassCastException otherwise).
		 */
		<TResult extends ITaskResult> TResult createResult(ITaskContext context, ITask task);
		ITaskResult createResultUncached(ITaskContext context, ITask task) throws TaskException;
		ITaskResult createErrorResult(ITaskContext context, ITask task, ITaskError error);

		String getLogTag();
	}

	public interface ITaskResult {
		ITaskParam getParam();
		ITaskError getError();
		boolean isValidResult();

		/**
		 * Whether the task cache may keep the result for an equal param.
		 */
		boolean isCacheableResult();
	}

	/**
	 * A running task, as its param sees it.
	 */
	public interface ITask {
		String getId();
		ITaskParam getParam();
		boolean isCanceled();

		/**
		 * How many times the user asked to skip the current step (a task may poll it).
		 */
		int getSkipCount();

		/**
		 * May be called from the task's thread; the progress listener hears of it on the main
		 * thread.
		 */
		void onTaskProgress(int progress, String progressState);

		/**
		 * The listener is called once, on the thread that cancels the task.
		 */
		void addOnTaskCanceledListener(IOnTaskCanceledListener listener);
	}

	public interface IOnTaskCanceledListener {
		void onTaskCanceled(ITask task);
	}

	/**
	 * Hears of completed tasks on the main thread; data is the bundle given to executeTask.
	 */
	public interface ITaskResultListener {
		void onTaskCompleted(String taskName, ITaskResult result, Bundle data);
	}

	public interface ITaskProgressListener {
		void onTaskProgress(String taskName, ITaskParam param, Bundle data, int progress, String progressState);
	}
}
