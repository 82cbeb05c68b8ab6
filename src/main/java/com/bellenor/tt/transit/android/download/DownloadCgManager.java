/*
 * Keeps the app-wide view of timetable downloads and drives DownloadWorker jobs through
 * WorkManager. Public calls add or cancel work and then call syncState. It rebuilds a
 * DownloadCgState from the statuses DownloadWorker reports, compares it with the last published
 * one, and publishes through an EventObservable only when something changed or a publish is
 * forced. Readers get the latest state from getDownloadCgState, which falls back to
 * DownloadCgState.DEFAULT. Reload requests and errors are published once and at once followed by a
 * state with them cleared.
 */
package com.bellenor.tt.transit.android.download;

import androidx.lifecycle.LifecycleOwner;
import androidx.work.WorkManager;

import com.bellenor.liban.base.EventObservable;
import com.bellenor.liban.base.EventObservable.EventObserver;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.transit.android.common.GlobalContextBaseCommon;
import com.bellenor.tt.transit.android.db.UpdateDb;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgProgress;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DownloadCgManager {
	
	private static final String TAG = DownloadCgManager.class.getSimpleName();
	private final WorkManager workManager;
	
	private final GlobalContextBaseCommon gct;
	/**
	 * Holds the published states; getDownloadCgState reads the last one back.
	 */
	private final EventObservable<DownloadCgState> stateObservable = new EventObservable<DownloadCgState>(true);
	
	public DownloadCgManager(GlobalContextBaseCommon gct) {
		this.gct = gct;
                this.workManager = WorkManager.getInstance(gct.getAndroidContext());
	}
	
	/**
	 * Returns DEFAULT when no state has been kept yet, so callers never get null.
	 */
	public DownloadCgState getDownloadCgState() {
		DownloadCgState state = stateObservable.getLastPublishedDataIfKeptImmediate();
		return state == null ? DownloadCgState.DEFAULT : state;
	}
	
	public void observeDownloadCgState(LifecycleOwner owner, EventObserver<DownloadCgState> observer) {
		LogUtils.d(TAG, "observeDownloadCgState()");
		stateObservable.observe(owner, observer);
	}
	
	/**
	 * A manual request for a key whose auto update is still pending cancels that auto job and
	 * enqueues the key again as manual. Keys that are already queued and unfinished are not
	 * enqueued twice.
	 */
	public void addDownloads(Collection<? extends DownloadCgInfo> downloads, boolean isAutoUpdate) {
		LogUtils.d(TAG, "addRegularDownloads()");
		
		// don't add auto downloads if the app settings are set accordingly (modes 0 and 1)
		int auMode = gct.getAutoUpdatesMode();
		// Nothing happens for an empty list, or for auto updates while the mode is off or
		// notifications-only.
		if (downloads.size() == 0 || (isAutoUpdate && (auMode == UpdateDb.AUTO_UPDATES_OFF || auMode == UpdateDb.AUTO_UPDATES_NOTIFICATIONS)))
			return;
		
		// Refreshes the published state from the workers before it is read below.
		syncState(null, false, false);
		
		HashSet<DownloadCgKey> newKeysHash = new HashSet<>();
		for (DownloadCgInfo downloadCgInfo : downloads) {
			newKeysHash.add(downloadCgInfo.key);
		}
		
		boolean anyAdded = false;
		
		// first cancel downloads which becomes manual update
		final ArrayList<DownloadCgProgress> newAllDownloads = new ArrayList<DownloadCgProgress>();
		final HashSet<DownloadCgKey> allDownloads = new HashSet<DownloadCgKey>();
		// Finished rows are kept as they are. Unfinished ones block re-adding their key unless
		// cancelled just below.
		for (DownloadCgProgress rowData : getDownloadCgState().downloads) {
			if (rowData.isFinished()) {
				// don't stop any download, always add
				newAllDownloads.add(rowData);
			}
			else {
				// For example, given a pending auto update for ident A and a manual request for A,
				// the auto job is cancelled and A is left out of allDownloads, so the loop below
				// enqueues it as manual. An auto update that is already downloading is kept, and
				// the manual request for it is ignored.
				if (!isAutoUpdate && rowData.isAutoUpdate && rowData.status == DownloadCgProgress.STATUS_PENDING && newKeysHash.contains(rowData.info.key)) {
					// auto update to manual update - stop the pending auto update download and add new manual update download (if not alraedy in list)
                                        DownloadWorker.cancelWork(workManager, rowData.info.key.ident);
				}
				else {
					newAllDownloads.add(rowData);
					allDownloads.add(rowData.info.key);
				}
			}
		}
		
		for (DownloadCgInfo downloadCgInfo : downloads) {
			// register the new download unless it is already in queue
			if (!allDownloads.contains(downloadCgInfo.key)) {
				allDownloads.add(downloadCgInfo.key);

				// delete previous temp file with this ident (if exists)
				String tempFilePath = gct.getEngine().getCgTempFilePath(downloadCgInfo.key.ident);
				// A leftover temp file for this ident is deleted before the new job starts; a
				// failed delete is only logged.
				File tempFile = new File(tempFilePath);
				if (tempFile.exists()) {
					if (!tempFile.delete())
						LogUtils.d(TAG, "addDownloads: deleting temp file did not succeed: "+tempFilePath);
				}

				final String uri = gct.getDownloadUrlForIdent(downloadCgInfo.key.ident);
				LogUtils.d(TAG, "AddDownloadsTaskParam.execute(): before DownloadManager.Request: uri: "+uri+", tempFilePath: "+tempFilePath);
				DownloadWorker.enqueueDownload(workManager, downloadCgInfo, isAutoUpdate);
				
				newAllDownloads.add(new DownloadCgProgress(downloadCgInfo, DownloadCgProgress.STATUS_PENDING, 0, isAutoUpdate));
				anyAdded = true;
			}
		}
		
		// Publishes with forceUpdate so the new entries reach observers even if the worker
		// statuses look unchanged.
		if (anyAdded) {
			syncState(null, true, false);
		}
	}
	
	/**
	 * Cancels only unfinished downloads with the given keys; finished entries stay until syncState
	 * clears them. When any is cancelled, the state is republished with reloadTts set.
	 */
	public void removeDownloadsByKeys(Set<DownloadCgKey> downloadKeys) {
		LogUtils.d(TAG, "removeDownloadsByKeys()");
		syncState(null, false, false);

		boolean anyRemoved = false;

		for (DownloadCgProgress rowData : getDownloadCgState().downloads) {
			if (!rowData.isFinished() && downloadKeys.contains(rowData.info.key)) {
                                DownloadWorker.cancelWork(workManager, rowData.info.key.ident);
				anyRemoved = true;
			}
		}

		if (anyRemoved) {
			syncState(null, true, true);
		}
	}
	
	public void removeAllDownloads() {
		LogUtils.d(TAG, "removeAllDownloads()");
                // Cancels every download job, then republishes with a forced update and a reload
                // request, whether or not anything was running.
                DownloadWorker.cancelAllWorks(workManager);
		syncState(null, true, true);
	}
	
	public void removeAllAutoUpdateDownloads() {
		LogUtils.d(TAG, "removeAllAutoUpdateDownloads()");
                // Same as removeAllDownloads, but only auto-update jobs are cancelled.
                DownloadWorker.cancelAllAutoUpdateWorks(workManager);
		syncState(null, true, true);
	}
	
	/**
	 * An error is recorded only when it is not ok, and the follow-up state clears it again.
	 */
	public void requestSyncState(ITaskError operationError) {
		LogUtils.d(TAG, "requestSyncState()");
		syncState(operationError, false, false);
	}
	
	/**
	 * forceUpdate publishes and starts a new parent even without changes. reloadTts is carried
	 * into the new state.
	 */
	private void syncState(ITaskError operationError, boolean forceUpdate, boolean reloadTts) {
		LogUtils.d(TAG, "DownloadCgManagerTaskParam.syncState()");
		
		DownloadCgState state = getDownloadCgState();
		
		HashMap<String, DownloadCgProgress> newDwnIdToRowData = new HashMap<String, DownloadCgProgress>();
		ArrayList<ITaskError> newErrors = new ArrayList<ITaskError>();
		
		if (operationError != null && !operationError.isOk())
			newErrors.add(operationError);
		
		boolean mustUpdate = false;
		boolean forceMustUpdate = false;
		// mustUpdate marks any change in status or bytes for an ident already known.
		// forceMustUpdate marks only a status change or a flip of isValidProgress, so plain byte
		// progress is published without resetting parentState.
		for (DownloadCgProgress newDwnData : DownloadWorker.getWorkerStatuses()) {
			newDwnIdToRowData.put(newDwnData.info.key.ident, newDwnData);

			DownloadCgProgress oldDwndata = state.getDownloadByIdent(newDwnData.info.key.ident);
			if (oldDwndata != null) {
				if (oldDwndata.status != newDwnData.status ||
						oldDwndata.bytesDownloaded != newDwnData.bytesDownloaded) {
					mustUpdate = true;
					
					if (oldDwndata.status != newDwnData.status || oldDwndata.isValidProgress() != newDwnData.isValidProgress()) {				
						forceMustUpdate = true;
					}
				}
			}
		}

		// A different count means downloads appeared or disappeared, which counts as a
		// status-level change.
		if (state.downloads.size() != newDwnIdToRowData.size()) {
			mustUpdate = true;
			forceMustUpdate = true;
		}

		if (forceUpdate || reloadTts || mustUpdate || newErrors.size() > 0) {
			LogUtils.d(TAG, "DownloadCgManagerTaskParam.syncState(): must update state");
			// The old parentState is kept only when no status-level change happened and no update
			// was forced; otherwise null makes the new state its own parent.
			DownloadCgState newState = new DownloadCgState(ImmutableList.copyOf(newDwnIdToRowData.values()), 
				reloadTts, ImmutableList.copyOf(newErrors), (!forceUpdate && !forceMustUpdate) ? state.parentState : null);
			
			// once all downloads are finished, publish the final state and then reset to the default state
			DownloadCgState resetState = null;
			// For example, with two downloads, one MOVED_TO_FINAL_DIR and one FAILED_DOWNLOAD,
			// nothing is unfinished. Finished worker statuses are dropped, the state is published
			// with reloadTts true, and then DEFAULT is published, so the list empties after one
			// notice.
			if (newState.downloads.size() > 0 && !newState.hasAnyUnfinishedDownloads()) {
				DownloadWorker.removeFinishedWorkerStatuses();
				
				if (!newState.reloadTts)
					newState = newState.clone(true, newState.errors);
					
				resetState = DownloadCgState.DEFAULT;
			}
			else if (newState.reloadTts || newState.errors.size() > 0) {
				resetState = newState.clone(false, ImmutableList.<ITaskError>of());
			}
			
			// Order matters here: observers see newState first and the reset state second.
			stateObservable.publishEvent(newState);
			if (resetState != null) {
				stateObservable.publishEvent(resetState);
			}
		}	
		
		LogUtils.d(TAG, "syncState end");
	}
}
