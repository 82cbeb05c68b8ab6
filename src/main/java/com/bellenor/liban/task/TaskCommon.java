/*
 * Defines what a task runs with: params that build their results, results that carry their param
 * and error, a batch param, a task that runs a param on the calling thread, a bounded result cache
 * and an executor. TaskParam.createResult turns a TaskException thrown by createResultUncached
 * into the param's own error result. TaskExecutor.executeTask registers a Task under its listener
 * and name, then queues it on a serial or the parallel executor. The Task's run reads or fills the
 * context's TaskCache and posts the result to the main thread. There it reaches the listener only
 * if that Task is still the registered one, so replacing or canceling a task drops its result.
 */
package com.bellenor.liban.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.CustomCollections.ISynchronizedCache;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.IOnTaskCanceledListener;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.liban.utils.LogUtils;
import com.google.common.collect.ImmutableList;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskCommon {

	/**
	 * Tasks whose settings have the same serialExecutionKey and serialExecution set run one after
	 * another, on one thread of their own; other tasks run at once, each on a thread of a pool.
	 */
	public static class TaskExecutionSettings {
		public final String serialExecutionKey;
		public final boolean serialExecution;

		public TaskExecutionSettings(String serialExecutionKey, boolean serialExecution) {
			this.serialExecutionKey = serialExecutionKey;
			this.serialExecution = serialExecution;
		}
	}

	public static abstract class TaskParam implements ITaskParam {
		/**
		 * serialExecution is false, so params using these settings run on the parallel pool;
		 * TaskExecutor reads the key only when serialExecution is true.
		 */
		public static final TaskExecutionSettings DEFAULT_EXECUTION_SETTINGS = new TaskExecutionSettings(TaskParam.class.getName(), false);

		@Override
		@SuppressWarnings("unchecked")
		public <TResult extends ITaskResult> TResult createResult(ITaskContext context, ITask task) {
			// A TaskException becomes the param's own error result, so the caller gets a result
			// rather than an exception; other RuntimeExceptions pass through to the caller, where
			// TaskExecutor.Task.run catches them.
			try {
				return (TResult) createResultUncached(context, task);
			} catch (TaskException e) {
				return (TResult) createErrorResult(context, task, e.getTaskError());
			}
		}

		@Override
		public String getLogTag() {
			// Used as the log tag in debug infos and as the id of a TaskSimple.
			return getClass().getSimpleName();
		}
	}

	public static class TaskResult<TParam extends ITaskParam> implements ITaskResult {
		private final TParam param;
		private final ITaskError error;

		public TaskResult(TParam param, ITaskError error) {
			this.param = param;
			this.error = error;
		}

		@Override
		public TParam getParam() {
			return param;
		}

		@Override
		public ITaskError getError() {
			return error;
		}

		@Override
		public boolean isValidResult() {
			// A null error would throw here, so a result needs an error object even on success,
			// such as an OK BaseError.
			return error.isOk();
		}

		@Override
		public boolean isCacheableResult() {
			// TaskExecutor.Task.run caches only results that return true here; BatchTaskResult
			// narrows this to never.
			return isValidResult();
		}
	}

	/**
	 * Runs its params one after another in one task; the result holds their results in the same
	 * order, whatever their errors.
	 */
	public static class BatchTaskParam extends TaskParam {
		private final ImmutableList<ITaskParam> params;

		public BatchTaskParam(ImmutableList<? extends ITaskParam> params) {
			// copyOf gives an unchangeable list typed as ITaskParam, whatever list the caller
			// passes.
			this.params = ImmutableList.copyOf(params);
		}

		public ImmutableList<ITaskParam> getParams() {
			return params;
		}

		/**
		 * The settings of the first param.
		 */
		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
			// An empty batch throws here because get(0) has no element; the other params' settings
			// are ignored, so the whole batch runs on the first param's executor.
			return params.get(0).getExecutionSettings(context);
		}

		@Override
		public BatchTaskResult createResultUncached(ITaskContext context, ITask task) {
			ImmutableList.Builder<ITaskResult> results = ImmutableList.builder();
			for (ITaskParam param : params) {
				// Cancellation is checked only between params: a param already running finishes,
				// and then the whole batch becomes a canceled error that discards the results
				// gathered so far. With three params canceled during the second, the second still
				// completes, and the check before the third returns the error.
				if (task.isCanceled())
					return createErrorResult(context, task, BaseError.createCanceled(TaskErrorDebugInfo.createErr(this, task)));
				// Each param turns its own TaskException into an error result, so one failed param
				// does not stop the others and the batch stays OK.
				results.add(param.<ITaskResult>createResult(context, task));
			}
			return new BatchTaskResult(this, BaseError.createOk(this, task), results.build());
		}

		@Override
		public BatchTaskResult createErrorResult(ITaskContext context, ITask task, ITaskError error) {
			// No results list is kept, so getResults is null for canceled or failed batches.
			return new BatchTaskResult(this, error, null);
		}
	}

	public static class BatchTaskResult extends TaskResult<BatchTaskParam> {
		private final ImmutableList<ITaskResult> results;

		public BatchTaskResult(BatchTaskParam param, ITaskError error, ImmutableList<ITaskResult> results) {
			super(param, error);
			this.results = results;
		}

		/**
		 * Null in an error result.
		 */
		public ImmutableList<ITaskResult> getResults() {
			return results;
		}

		@Override
		public boolean isCacheableResult() {
			// Never cached, even when OK, as the contained results may still be errors.
			return false;
		}
	}

	/**
	 * A task to run a param directly on the calling thread (param.createResult(context, task)); it
	 * is never canceled.
	 */
	public static class TaskSimple implements ITask {
		private final ITaskParam param;
		private final ITaskProgressListener optProgressListener;

		public TaskSimple(ITaskParam param, ITaskProgressListener optProgressListener) {
			this.param = param;
			this.optProgressListener = optProgressListener;
		}

		/**
		 * The param's log tag serves as the id, so TaskSimples of one param class share it.
		 */
		@Override public String getId() { return param.getLogTag(); }
		@Override public ITaskParam getParam() { return param; }
		@Override public boolean isCanceled() { return false; }
		@Override public int getSkipCount() { return 0; }
		/**
		 * Listeners are not kept: this task is never canceled, so they would never be called.
		 */
		@Override public void addOnTaskCanceledListener(IOnTaskCanceledListener listener) { }

		@Override
		public void onTaskProgress(int progress, String progressState) {
			// Progress is reported on the calling thread, with null data because a TaskSimple
			// carries no Bundle.
			if (optProgressListener != null) optProgressListener.onTaskProgress(getId(), param, null, progress, progressState);
		}
	}

	/**
	 * Results of executed tasks by their (equal) params, the most recently used ones only, and the
	 * recent executed params that can be saved (for problem reports).
	 */
	public static class TaskCache implements ISynchronizedCache<ITaskParam, ITaskResult> {
		private static final int MAX_RESULTS = 20;
		private static final int MAX_HISTORY_PARAMS = 30;

		/**
		 * With access order (third argument true) each get or put moves its entry to the end.
		 * removeEldestEntry therefore evicts the least recently used entry once a put makes 21
		 * entries. Lookups rely on the params' equals and hashCode.
		 */
		private final LinkedHashMap<ITaskParam, ITaskResult> results = new LinkedHashMap<ITaskParam, ITaskResult>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<ITaskParam, ITaskResult> eldest) {
				return size() > MAX_RESULTS;
			}
		};
		/**
		 * Oldest first; addHistoryParam drops from the front when the list grows beyond 30.
		 */
		private final LinkedList<IApiParcelable> historyParams = new LinkedList<>();

		@Override public synchronized int size() { return results.size(); }
		@Override public synchronized boolean containsKey(ITaskParam key) { return results.containsKey(key); }
		@Override public synchronized void put(ITaskParam key, ITaskResult value) { results.put(key, value); }
		@Override public synchronized ITaskResult get(ITaskParam key) { return results.get(key); }
		@Override public synchronized ITaskResult remove(ITaskParam key) { return results.remove(key); }
		@Override public synchronized void clear() { results.clear(); }
		@Override public ISynchronizedCache<ITaskParam, ITaskResult> getSynchronizedCache() { return this; }
		/**
		 * The cache itself is the lock, the same monitor its synchronized methods use, so a caller
		 * holding getLock() can make several calls as one step.
		 */
		@Override public Object getLock() { return this; }

		@Override
		public synchronized List<Map.Entry<ITaskParam, ITaskResult>> generateAll() {
			List<Map.Entry<ITaskParam, ITaskResult>> ret = new ArrayList<>(results.size());
			for (Map.Entry<ITaskParam, ITaskResult> e : results.entrySet()) {
				ret.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue()));
			}
			return ret;
		}

		public synchronized List<IApiParcelable> generateHistoryParams() {
			// A copy, so callers can read it while tasks keep adding to the list.
			return new ArrayList<>(historyParams);
		}

		synchronized void addHistoryParam(ITaskParam param) {
			// Params that cannot be saved are skipped. Every run adds its param, even for equal
			// params or cached results, so the list can hold duplicates.
			if (!(param instanceof IApiParcelable)) return;
			historyParams.add((IApiParcelable) param);
			if (historyParams.size() > MAX_HISTORY_PARAMS) historyParams.removeFirst();
		}
	}

	/**
	 * Runs tasks off the main thread (as their execution settings say) and hands each result to
	 * the listener that executed it, on the main thread. A listener has at most one task of a name:
	 * executing another one cancels the first. The result of a canceled task is dropped.
	 */
	public static class TaskExecutor {
		private static final String TAG = TaskExecutor.class.getSimpleName();

		private final ITaskContext context;
		private final Handler handler = new Handler(Looper.getMainLooper());
		/**
		 * Maps each listener to its tasks by name, holding the current Task for each name; guarded
		 * by this executor's monitor. A Task counts as current only while it is the value stored
		 * here.
		 */
		private final Map<ITaskResultListener, Map<String, Task>> tasks = new HashMap<>();
		/**
		 * One single-thread executor per serialExecutionKey, created on first use and never
		 * removed.
		 */
		private final Map<String, ExecutorService> serialExecutors = new HashMap<>();
		/**
		 * A cached pool adds a thread whenever none is idle, so parallel tasks never wait for each
		 * other.
		 */
		private final ExecutorService parallelExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory());

		public TaskExecutor(ITaskContext context) {
			this.context = context;
		}

		/**
		 * With canUseCache, a result kept in the task cache for an equal param is handed over
		 * instead of running the param again, and a new cacheable result is kept there.
		 */
		public void executeTask(String taskName, ITaskParam param, Bundle data, boolean canUseCache, ITaskResultListener listener, ITaskProgressListener optProgressListener) {
			final Task task = new Task(taskName, param, data, canUseCache, listener, optProgressListener);
			Task oldTask;
			ExecutorService executor;
			TaskExecutionSettings settings = param.getExecutionSettings(context);
			synchronized (this) {
				Map<String, Task> listenerTasks = tasks.get(listener);
				if (listenerTasks == null) {
					listenerTasks = new HashMap<>();
					tasks.put(listener, listenerTasks);
				}
				// The new Task is registered before it is queued, so it is current at once. A
				// pending result of the replaced task, posted or not, then fails removeIfCurrent
				// and is dropped.
				oldTask = listenerTasks.put(taskName, task);
				if (settings.serialExecution) {
					executor = serialExecutors.get(settings.serialExecutionKey);
					if (executor == null) {
						executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
						serialExecutors.put(settings.serialExecutionKey, executor);
					}
				} else {
					executor = parallelExecutor;
				}
			}
			// Canceled outside the lock, so the old task's cancel listeners run without holding
			// the executor's monitor.
			if (oldTask != null) oldTask.cancel();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					task.run();
				}
			});
		}

		public void cancelTask(String taskName, ITaskResultListener listener) {
			Task task;
			synchronized (this) {
				Map<String, Task> listenerTasks = tasks.get(listener);
				task = listenerTasks == null ? null : listenerTasks.remove(taskName);
				// Empty maps are removed, so containsAnyTask turns false once a listener's last
				// task is gone.
				if (listenerTasks != null && listenerTasks.isEmpty()) tasks.remove(listener);
			}
			if (task != null) task.cancel();
		}

		void cancelAllTasks(ITaskResultListener listener) {
			Map<String, Task> listenerTasks;
			synchronized (this) {
				// Removing the whole map makes all of the listener's tasks non-current before any
				// of them is canceled.
				listenerTasks = tasks.remove(listener);
			}
			if (listenerTasks != null) {
				for (Task task : listenerTasks.values()) task.cancel();
			}
		}

		synchronized ITask getTask(String taskName, ITaskResultListener listener) {
			Map<String, Task> listenerTasks = tasks.get(listener);
			return listenerTasks == null ? null : listenerTasks.get(taskName);
		}

		synchronized boolean containsAnyTask(ITaskResultListener listener) {
			return tasks.containsKey(listener);
		}

		synchronized void addSkipCount(String taskName, ITaskResultListener listener, int count) {
			Map<String, Task> listenerTasks = tasks.get(listener);
			Task task = listenerTasks == null ? null : listenerTasks.get(taskName);
			if (task != null) task.addSkipCount(count);
		}

		private synchronized boolean removeIfCurrent(Task task) {
			Map<String, Task> listenerTasks = tasks.get(task.listener);
			// The identity check means a Task replaced by a newer one of the same name is left
			// registered, and its result is not delivered.
			if (listenerTasks == null || listenerTasks.get(task.name) != task) return false;
			listenerTasks.remove(task.name);
			if (listenerTasks.isEmpty()) tasks.remove(task.listener);
			return true;
		}

		private synchronized boolean isCurrent(Task task) {
			Map<String, Task> listenerTasks = tasks.get(task.listener);
			return listenerTasks != null && listenerTasks.get(task.name) == task;
		}

		private class Task implements ITask {
			final String name;
			final ITaskParam param;
			final Bundle data;
			final boolean canUseCache;
			final ITaskResultListener listener;
			final ITaskProgressListener optProgressListener;
			/**
			 * Raised through TaskExecutor.addSkipCount; the running param reads it through
			 * getSkipCount on its worker thread.
			 */
			private final AtomicInteger skipCount = new AtomicInteger();
			private final List<IOnTaskCanceledListener> onCanceledListeners = new ArrayList<>();
			/**
			 * Volatile, so the worker thread sees a cancel made on another thread.
			 */
			private volatile boolean canceled;

			Task(String name, ITaskParam param, Bundle data, boolean canUseCache, ITaskResultListener listener, ITaskProgressListener optProgressListener) {
				this.name = name;
				this.param = param;
				this.data = data;
				this.canUseCache = canUseCache;
				this.listener = listener;
				this.optProgressListener = optProgressListener;
			}

			@Override public String getId() { return name; }
			@Override public ITaskParam getParam() { return param; }
			@Override public boolean isCanceled() { return canceled; }
			@Override public int getSkipCount() { return skipCount.get(); }

			void addSkipCount(int count) {
				skipCount.addAndGet(count);
			}

			@Override
			public void addOnTaskCanceledListener(IOnTaskCanceledListener l) {
				// Checking and adding under the lock that cancel uses means a listener added after
				// cancel has copied the list is called here at once instead of being lost.
				synchronized (onCanceledListeners) {
					if (!canceled) {
						onCanceledListeners.add(l);
						return;
					}
				}
				l.onTaskCanceled(this);
			}

			void cancel() {
				List<IOnTaskCanceledListener> ls;
				synchronized (onCanceledListeners) {
					if (canceled) return;
					canceled = true;
					// Listeners are called after the lock is released, on the canceling thread.
					// Each is called once, since the list is cleared and canceled stays true.
					ls = new ArrayList<>(onCanceledListeners);
					onCanceledListeners.clear();
				}
				for (IOnTaskCanceledListener l : ls) l.onTaskCanceled(this);
			}

			@Override
			public void onTaskProgress(final int progress, final String progressState) {
				// Progress stops after cancellation. The isCurrent check on the main thread also
				// drops progress from a task replaced or canceled after posting.
				if (optProgressListener == null || canceled) return;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isCurrent(Task.this)) optProgressListener.onTaskProgress(name, param, data, progress, progressState);
					}
				});
			}

			void run() {
				// A task canceled while still queued does no work and posts nothing.
				if (canceled) return;
				TaskCache cache = context.getTaskCache();
				// A cached result is handed over without running the param, and is not stored
				// again.
				ITaskResult result = canUseCache ? cache.get(param) : null;
				if (result == null) {
					try {
						result = param.createResult(context, this);
					} catch (RuntimeException e) {
						LogUtils.e(TAG, "Task " + name + " failed", e);
						result = param.createErrorResult(context, this, BaseError.createUnknown(TaskErrorDebugInfo.createErr(param, this, e, "")));
					}
					// Nothing is cached if the task was canceled during the run, or if the result
					// is not cacheable.
					if (canUseCache && !canceled && result.isCacheableResult()) cache.put(param, result);
				}
				// Recorded for cached results as well as fresh ones.
				cache.addHistoryParam(param);
				final ITaskResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread; removeIfCurrent unregisters and checks in one
						// synchronized step, so a result is delivered at most once and only for
						// the current task.
						if (removeIfCurrent(Task.this)) listener.onTaskCompleted(name, finalResult, data);
					}
				});
			}
		}

		private static class DaemonThreadFactory implements ThreadFactory {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "TaskExecutor");
				// Daemon threads do not keep the process's JVM alive on their own.
				t.setDaemon(true);
				return t;
			}
		}
	}
}
