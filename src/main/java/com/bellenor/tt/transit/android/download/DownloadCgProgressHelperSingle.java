/*
 * Tracks one download by binding to the latest entry for its ident in a DownloadCgState and
 * reading progress and status from that entry. The size always comes from the info, so it is known
 * before setup.
 */
package com.bellenor.tt.transit.android.download;

import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgProgress;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;

class DownloadCgProgressHelperSingle extends DownloadCgProgressHelper {
	private final DownloadCgInfo info;
	/**
	 * Null until setup finds a usable entry; every getter treats null as nothing in progress.
	 */
	private DownloadCgProgress myProgress;

	protected DownloadCgProgressHelperSingle(DownloadCgInfo infoToDownload) {
		this.info = infoToDownload;
	}

	@Override
	public boolean isSetUp() {
		return myProgress != null;
	}

	@Override
	public int getTotalSizeDownloading() {
		return info.fileSize;
	}

	@Override
	public int getDownloadProgress() {
		return myProgress != null ? myProgress.progress : -1;
	}

	@Override
	public boolean isPending() {
		return myProgress != null && myProgress.status == DownloadCgProgress.STATUS_PENDING;
	}

	@Override
	public boolean isFinishingDownload() {
		return myProgress != null && myProgress.status == DownloadCgProgress.STATUS_MOVING_TO_FINAL_DIR;
	}

	@Override
	public boolean setupDownloadState(DownloadCgState downloadState) {
		myProgress = null;
		// Scans backwards so only the latest entry for the ident decides. If that entry has
		// progress -1, the helper stays unbound even when older entries had progress.
		for (int i = downloadState.downloads.size() - 1; i >= 0; i--) {
			DownloadCgProgress p = downloadState.downloads.get(i);
			if (p.info.key.ident.equals(info.key.ident)) {
				if (p.progress != -1) {
					myProgress = p;
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	@Override
	public boolean refreshDownloadProgress(DownloadCgState downloadState) {
		if (myProgress == null)
			return false;

		DownloadCgProgress p = downloadState.getDownloadByIdent(myProgress.info.key.ident);
		// The bound ident must still be in the new state.
		if (p == null)
			throw new IllegalStateException();
		int oldProgress = myProgress.progress;
		myProgress = p;
		// True only when the progress value changed; a status change with equal progress returns
		// false.
		return p.progress != oldProgress;
	}
}
