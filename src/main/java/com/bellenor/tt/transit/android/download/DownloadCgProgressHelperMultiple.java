/*
 * Tracks one combined progress for two or more downloads. setupDownloadState keeps, for each key,
 * the latest state entry that belongs to this helper's infos and derives the pending flag.
 * refreshDownloadProgress then swaps those entries for fresh ones looked up by ident and sums
 * their sizes and downloaded bytes into a total and a progress in ten-thousandths.
 */
package com.bellenor.tt.transit.android.download;

import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgKey;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgProgress;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

class DownloadCgProgressHelperMultiple extends DownloadCgProgressHelper {
	public final ImmutableList<DownloadCgInfo> infosToDownload;
	/**
	 * Built on first setup from infosToDownload, keyed by info key; a later info with the same key
	 * replaces an earlier one.
	 */
	private HashMap<DownloadCgKey, DownloadCgInfo> mapInfos;

	private final ArrayList<DownloadCgProgress> myProgresses = new ArrayList<DownloadCgProgress>();
	private int totalSizeDownloading = 0;
	/**
	 * -2 means no bytes counted yet; refresh also produces it when no tracked entry has positive
	 * progress.
	 */
	private int downloadProgress = -2;

	private boolean pending = false;
	private boolean finishingDownload = false;

	protected DownloadCgProgressHelperMultiple(ImmutableList<DownloadCgInfo> infosToDownload) {
		// The factory never passes fewer than two infos here.
		if (infosToDownload.size() <= 1) { throw new IllegalArgumentException(); }
		this.infosToDownload = infosToDownload;
	}

	public boolean isSetUp() {
		return myProgresses.size() > 0;
	}

	@Override
	public int getTotalSizeDownloading() {
		return totalSizeDownloading;
	}

	public boolean isPending() {
		return pending;
	}

	public boolean isFinishingDownload() {
		return false;
	}

	@Override
	public int getDownloadProgress() {
		return downloadProgress;
	}

	@Override
	public boolean setupDownloadState(DownloadCgState downloadState) {
		boolean ret = false;
		// Cleared first, so a setup that finds nothing leaves the helper not set up, and refresh
		// then returns false.
		myProgresses.clear();
		if (downloadState.downloads.size() == 0)
			return false;

		if (mapInfos == null) {
			mapInfos = new HashMap<DownloadCgClasses.DownloadCgKey, DownloadCgInfo>();
			for (DownloadCgInfo info : infosToDownload)
				mapInfos.put(info.key, info);
		}

		HashSet<DownloadCgKey> processedKeys = new HashSet<DownloadCgClasses.DownloadCgKey>();
		boolean hasDownloading = false;
		boolean hasPending = false;
		boolean hasFinishingDownload = false;
		// Walks from the end so the first entry seen for a key is its latest. Older entries for
		// that key are skipped through processedKeys even when the latest one has progress -1.
		for (int i = downloadState.downloads.size() - 1; i >= 0; i--) {
			DownloadCgProgress p = downloadState.downloads.get(i);
			if (processedKeys.contains(p.info.key))
				continue; // only latest progress is important
			processedKeys.add(p.info.key);

			if (p.progress == -1)
				continue;
			DownloadCgInfo info = mapInfos.get(p.info.key);
			if (info == null)
				continue;

			myProgresses.add(p);
			switch (p.status) {
			case DownloadCgProgress.STATUS_PENDING:
				hasPending = true;
				break;
			case DownloadCgProgress.STATUS_DOWNLOADING:
				hasDownloading = true;
				break;
			case DownloadCgProgress.STATUS_MOVING_TO_FINAL_DIR:
				hasFinishingDownload = true;
				break;
			}
		}
		// Pending only when some entry waits and none is downloading; one pending entry plus one
		// downloading entry gives false.
		this.pending = hasPending && !hasDownloading;
		this.finishingDownload = hasFinishingDownload && !hasDownloading;
		ret = myProgresses.size() > 0;

		return ret;
	}

	@Override
	public boolean refreshDownloadProgress(DownloadCgState downloadState) {
		if (myProgresses.isEmpty())
			return false;

		int newProgress = -2;
		int newTotalSizeDownloading = 0;
		// Each tracked entry must still be in the new state; a missing ident throws
		// IllegalStateException.
		for (int i = 0; i < myProgresses.size(); i++) {
			DownloadCgProgress p = downloadState.getDownloadByIdent(myProgresses.get(i).info.key.ident);
			if (p == null)
				throw new IllegalStateException();
			myProgresses.set(i, p);
			if (p.progress != -1) {
				newTotalSizeDownloading += p.info.fileSize;
				if (p.progress > 0)
					newProgress = Math.max(newProgress, 0) + p.bytesDownloaded;
			}
		}

		if (newProgress > 0)
			newProgress = (int)(((long)newProgress * 10000L) / (long)newTotalSizeDownloading);
		// Returns true only when the total or the progress changed since the last refresh;
		// otherwise the fields stay as they were.
		if (totalSizeDownloading != newTotalSizeDownloading || downloadProgress != newProgress) {
			totalSizeDownloading = newTotalSizeDownloading;
			downloadProgress = newProgress;
			return true;
		} else {
			return false;
		}
	}
}
