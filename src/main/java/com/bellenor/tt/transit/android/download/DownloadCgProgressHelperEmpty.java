/*
 * Stateless helper for when there is nothing to download, shared as one instance: it never binds
 * to a state, reports no size and is never pending or finishing.
 */
package com.bellenor.tt.transit.android.download;

import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;

class DownloadCgProgressHelperEmpty extends DownloadCgProgressHelper {
	public static final DownloadCgProgressHelperEmpty INSTANCE = new DownloadCgProgressHelperEmpty();

	private DownloadCgProgressHelperEmpty() {
	}

	@Override
	public int getTotalSizeDownloading() {
		return 0;
	}

	@Override
	public boolean refreshDownloadProgress(DownloadCgState downloadState) {
		return false;
	}

	@Override
	public boolean setupDownloadState(DownloadCgState downloadState) {
		return false;
	}

	@Override
	public int getDownloadProgress() {
		// -1 is also what the single helper reports before setup, and getBytesDownloadedSoFar
		// turns it into 0.
		return -1;
	}

	@Override
	public boolean isPending() {
		return false;
	}

	@Override
	public boolean isFinishingDownload() {
		return false;
	}

	@Override
	public boolean isSetUp() {
		return false;
	}
}
