/*
 * Picks a progress helper for zero, one or several downloads and turns its progress into bytes.
 * Callers build one with of(...), call setupDownloadState to bind it to matching entries of a
 * DownloadCgState, then pass newer states to refreshDownloadProgress and read the getters.
 */
package com.bellenor.tt.transit.android.download;

import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgInfo;
import com.bellenor.tt.transit.android.download.DownloadCgClasses.DownloadCgState;
import com.google.common.collect.ImmutableList;

public abstract class DownloadCgProgressHelper {
	public static DownloadCgProgressHelper of() {
		return DownloadCgProgressHelperEmpty.INSTANCE;
	}

	public static DownloadCgProgressHelper of(DownloadCgInfo infoToDownload) {
		if (infoToDownload == null)
			return DownloadCgProgressHelperEmpty.INSTANCE;
		else
			return new DownloadCgProgressHelperSingle(infoToDownload);
	}

	/**
	 * Null or empty gives the shared empty helper and one element gives a single helper, so the
	 * multiple helper only ever gets two or more infos.
	 */
	public static DownloadCgProgressHelper of(ImmutableList<DownloadCgInfo> infosToDownload) {
		if (infosToDownload == null || infosToDownload.size() == 0)
			return DownloadCgProgressHelperEmpty.INSTANCE;
		else if (infosToDownload.size() == 1)
			return new DownloadCgProgressHelperSingle(infosToDownload.get(0));
		else
			return new DownloadCgProgressHelperMultiple(infosToDownload);
	}

	/**
	 * Progress is in ten-thousandths, so size 4000 at progress 1250 gives 4000*1250/10000 = 500
	 * bytes. The long math keeps the product from overflowing int, and a zero or negative size or
	 * progress gives 0.
	 */
	public int getBytesDownloadedSoFar() {
		int size = getTotalSizeDownloading();
		long progress = getDownloadProgress();
		if (size > 0 && progress > 0)
			return (int)((progress * ((long)size)) / 10000);
		else
			return 0;
	}

	public abstract int getTotalSizeDownloading();
	public abstract boolean refreshDownloadProgress(DownloadCgState downloadState);
	/** returns true if this helper found a download in the state */
	public abstract boolean setupDownloadState(DownloadCgState downloadState);
	public abstract int getDownloadProgress();
	public abstract boolean isPending();
	public abstract boolean isFinishingDownload();
	public abstract boolean isSetUp();
}
