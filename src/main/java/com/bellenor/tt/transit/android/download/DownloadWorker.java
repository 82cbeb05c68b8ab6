/*
 * Runs one download as a WorkManager job and publishes its status to a static map that the
 * download manager reads. enqueueDownload serializes the info into the job input under a unique
 * name for each ident. onStartWorkExt reads it back and starts TASK_DOWNLOAD, whose
 * DownloadCgParam fetches the file to a temp path and moves it to the final directory. Task
 * progress and completion become DownloadCgProgress entries, and every status change asks the
 * manager to sync. onFinishWorkExt drops an entry still unfinished when the work ends.
 */
package com.bellenor.tt.transit.android.download;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker.Result;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.CommonClasses.BoolMutableWrp;
import com.bellenor.liban.base.Exceptions.NotImplementedException;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskCommon.TaskParam;
import com.bellenor.liban.task.TaskCommon.TaskResult;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.liban.task.TaskInterfaces.ITaskResult;
import com.bellenor.liban.task.TaskWorker;
import com.bellenor.liban.ws.WsBase.WsFileParam;
import com.bellenor.tt.transit.android.common.GlobalContextBase;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public class DownloadWorker extends TaskWorker implements ITaskProgressListener {
	private static final String TASK_DOWNLOAD = "TASK_DOWNLOAD";

	private static final String TAG_PREFIX = "DownloadWorker:";
	private static final String TAG_COMMON = TAG_PREFIX+"Common";
	private static final String TAG_AUTO_UPDATE = TAG_PREFIX+"AutoUpdate";

	/**
	 * Shared by all workers in the process and keyed by download ident. Every access locks on the
	 * map itself, and getWorkerStatuses hands out a copy.
	 */
	private static final HashMap<String, DownloadCgProgress> workerStatuses = new HashMap<String, DownloadCgClasses.DownloadCgProgress>();

	private boolean isAutoUpdate; // constant during worker life
	private DownloadCgInfo info; // constant during worker life

	static void enqueueDownload(WorkManager wm, DownloadCgInfo info, boolean isAutoUpdate) {
		OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadWorker.class)
				.setInputData(new Data.Builder()
						.putByteArray("info", ApiBase.ApiParcelable.saveToByteArray(info))
						.build());
		builder.addTag(TAG_COMMON);
		// Auto updates get an extra tag so they can be cancelled together. They wait for a network
		// type picked from the auto-update mode, unmetered when the mode matches neither case, and
		// back off exponentially from 15 minutes.
		if (isAutoUpdate) {
			builder.addTag(TAG_AUTO_UPDATE);

			Constraints.Builder constraints = new Constraints.Builder();
			switch (GlobalContextBase.get().getAutoUpdatesMode()) {
			case UpdateDb.AUTO_UPDATES_ON_ALL_NETWORKS_EXCEPT_ROAMING:
				constraints.setRequiredNetworkType(NetworkType.NOT_ROAMING);
				break;
			case UpdateDb.AUTO_UPDATES_ON_ALL_NETWORKS_INCLUDING_ROAMING:
				constraints.setRequiredNetworkType(NetworkType.CONNECTED);
				break;
			default:
				constraints.setRequiredNetworkType(NetworkType.UNMETERED);
				break;
			}
			builder.setConstraints(constraints.build());
			builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.MINUTES);
		} else {
			updateWorkerStatus(info, DownloadCgProgress.STATUS_PENDING, 0, isAutoUpdate, null); // make sure initial status is set for downloads started by the user
		}

		// One work per ident: an auto update keeps any work already queued for that ident, while a
		// user download replaces it.
		wm.enqueueUniqueWork(getUniqueWorkName(info.key.ident),
				isAutoUpdate ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.REPLACE,
				builder.build());
	}

	static void cancelWork(WorkManager wm, String downloadIdent) {
		wm.cancelUniqueWork(getUniqueWorkName(downloadIdent));
	}

	static void cancelAllAutoUpdateWorks(WorkManager wm) {
		wm.cancelAllWorkByTag(TAG_AUTO_UPDATE);
	}

	static void cancelAllWorks(WorkManager wm) {
		wm.cancelAllWorkByTag(TAG_COMMON);
	}

	/**
	 * Returns a snapshot, so callers can iterate without holding the lock.
	 */
	static ArrayList<DownloadCgProgress> getWorkerStatuses() {
		synchronized (workerStatuses) {
			return new ArrayList<DownloadCgClasses.DownloadCgProgress>(workerStatuses.values());
		}
	}

	/**
	 * Drops only the entries whose isFinished is true.
	 */
	static void removeFinishedWorkerStatuses() {
		synchronized (workerStatuses) {
			for (Iterator<Entry<String, DownloadCgProgress>> e = workerStatuses.entrySet().iterator(); e.hasNext();)
				if (e.next().getValue().isFinished())
					e.remove();
		}
	}

	private static String getUniqueWorkName(String downloadIdent) {
		// The ident is appended to the prefix, so cancelWork reaches the work that enqueueDownload
		// queued for the same ident.
		return TAG_PREFIX+"ident:"+downloadIdent;
	}

	public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	protected void onStartWorkExt() {
		Data in = getInputData();
		// The info comes back from the bytes written by enqueueDownload. The auto-update flag is
		// not in the input data and is read from the tag.
		info = ApiParcelable.loadFromByteArray(in.getByteArray("info")).readObject(DownloadCgInfo.CREATOR);
		isAutoUpdate = getTags().contains(TAG_AUTO_UPDATE);

		updateWorkerStatus(DownloadCgProgress.STATUS_PENDING, 0, null);
		executeTask(TASK_DOWNLOAD, new DownloadCgParam(info), null, false);
	}

	@Override
	public void onTaskProgress(String taskName, ITaskParam param, Bundle state, int progressPercent, String progressState) {
		switch (taskName) {
		case TASK_DOWNLOAD:
			// The moving state is checked first, so the -2 that DownloadCgParam sends with it is
			// never scaled and bytes jump to the full size. Otherwise progress is in
			// ten-thousandths: fileSize 2,000,000 at 2500 gives 500,000 bytes, with long math so
			// the product cannot overflow int.
			if (DownloadCgParam.PROGRESS_STATE_MOVING_TO_FINAL_DIR.equals(progressState))
				updateWorkerStatus(DownloadCgProgress.STATUS_MOVING_TO_FINAL_DIR, info.fileSize, null);
			else
				updateWorkerStatus(DownloadCgProgress.STATUS_DOWNLOADING, (int)((long)info.fileSize * (long)progressPercent / 10000), null);
			break;
		default:
			throw new NotImplementedException();
		}
	}

	@Override
	protected void onTaskCompletedExt(String taskName, ITaskResult taskResult, Bundle state) {
		switch (taskName) {
		case TASK_DOWNLOAD:
			Result result;
			// On success the ident leaves the update database's pending list, and the status
			// becomes moved to the final dir with the full size.
			if (taskResult.isValidResult()) {
				result = Result.success();
				GlobalContextBase.get().getUpdateDb().removePendingUpdateIdent(info.key.ident);
				updateWorkerStatus(DownloadCgProgress.STATUS_MOVED_TO_FINAL_DIR, info.fileSize, null);
			} else {
				// Only auto updates retry, and only while the run attempt count is at most 3; user
				// downloads fail at once.
				if (getTags().contains(TAG_AUTO_UPDATE) && getRunAttemptCount() <= 3)
					result = Result.retry();
				else
					result = Result.failure();
				// The lock keeps the status read here and the failure status written next in step.
				// A failure after the move began is reported as a move failure with the full size.
				// Any other failure is a download failure that keeps the bytes last reported.
				synchronized (workerStatuses) {
					DownloadCgProgress p = workerStatuses.get(info.key.ident);
					if (p != null && p.status == DownloadCgProgress.STATUS_MOVING_TO_FINAL_DIR) // the file was already being moved to the final dir
						updateWorkerStatus(DownloadCgProgress.STATUS_FAILED_ON_MOVE_TO_FINAL_DIR, info.fileSize, taskResult.getError());
					else
						updateWorkerStatus(DownloadCgProgress.STATUS_FAILED_DOWNLOAD, p != null ? p.bytesDownloaded : 0, taskResult.getError());
				}
			}

			finishWork(result);
			break;
		default:
			throw new NotImplementedException();
		}
	}

	@Override
	protected void onFinishWorkExt() {
		super.onFinishWorkExt();
		boolean removed = false;
		synchronized (workerStatuses) {
			DownloadCgProgress p = workerStatuses.get(info.key.ident);
			// An entry that isFinished does not report as finished is removed and the manager is
			// asked to sync. Finished entries stay until removeFinishedWorkerStatuses.
			if (p != null && !p.isFinished()) {
				workerStatuses.remove(info.key.ident);
				removed = true;
			}
		}
		if (removed)
			GlobalContextBase.get().getDownloadCgManager().requestSyncState(null);
	}

	private void updateWorkerStatus(int status, int bytesDownloaded, ITaskError error) {
		updateWorkerStatus(info, status, bytesDownloaded, isAutoUpdate, error);
	}

	/**
	 * Each call replaces the ident's entry with a new DownloadCgProgress, then requests a sync
	 * outside the lock. The error passed on is null except for failures.
	 */
	private static void updateWorkerStatus(DownloadCgInfo info, int status, int bytesDownloaded, boolean isAutoUpdate, ITaskError error) {
		synchronized (workerStatuses) {
			workerStatuses.put(info.key.ident, new DownloadCgProgress(info, status, bytesDownloaded, isAutoUpdate));
		}
		GlobalContextBase.get().getDownloadCgManager().requestSyncState(error);
	}

	private static class DownloadCgParam extends TaskParam implements ITaskParam {
		public static final String PROGRESS_STATE_MOVING_TO_FINAL_DIR = "PROGRESS_STATE_MOVING_TO_FINAL_DIR";

		final DownloadCgInfo info;

		DownloadCgParam(DownloadCgInfo info) {
			this.info = info;
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
			return new TaskExecutionSettings(DownloadCgParam.class.getSimpleName(), false);
		}

		@Override
		public ITaskResult createResultUncached(ITaskContext context, ITask task) throws TaskException {
			// The cast means this task must run with a GlobalContextBase context.
			GlobalContextBase gctx = (GlobalContextBase)context;
			String downloadUrl = gctx.getDownloadUrlForIdent(info.key.ident);
			String tempFilePath = gctx.getEngine().getCgTempFilePath(info.key.ident);
			// Downloads the ident's URL into its temp file path with this param's execution
			// settings.
			WsFileParam param = new WsFileParam(downloadUrl,
					tempFilePath,
					getExecutionSettings(context),
					false, true);
			ITaskResult resWsFile = param.createResult(context, task);
			if (resWsFile != null && resWsFile.isValidResult()) {
				// -2 with the moving state makes onTaskProgress report the move instead of a
				// percentage.
				task.onTaskProgress(-2, PROGRESS_STATE_MOVING_TO_FINAL_DIR);
				BoolMutableWrp outError = new BoolMutableWrp();
				gctx.getEngine().moveCgTempFileToCgDir(DownloadCgParam.class.getSimpleName(), task.getId(), tempFilePath, info.key.ident, true, outError);
				resWsFile = new TaskResult<>(this, resWsFile.getError());
			} else if (resWsFile != null) {
				resWsFile = new TaskResult<>(this, resWsFile.getError());
			} else {
				// A null download result becomes an unknown error, so the worker still gets a
				// result to complete with.
				resWsFile = new TaskResult<>(this, BaseError.createUnknown(TaskErrorDebugInfo.createErr(this, task, null, "resWsFile == null")));
			}
			return resWsFile;
		}

		@Override
		public ITaskResult createErrorResult(ITaskContext context, ITask task, ITaskError error) {
			return new TaskResult<>(this, error);
		}
	}
}
