/*
 * Value types describing timetable downloads. DownloadCgKey and DownloadCgInfo are ApiParcelable
 * records that write and read their fields in a fixed order, so they can travel in a Bundle.
 * DownloadCgProgress holds one download's status together with a derived progress value.
 * DownloadCgState is an immutable snapshot of all downloads that the download manager publishes;
 * it indexes its entries by ident and precomputes whether any is unfinished.
 */
package com.bellenor.tt.transit.android.download;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class DownloadCgClasses {

	/**
	 * Identifies a download by its timetable ident alone. Equals and hashCode both use only ident,
	 * so two keys built from the same string match in the HashSets the manager uses.
	 */
	public static class DownloadCgKey extends ApiParcelable {
		/**
		 * Rebuilds a key through the private reader constructor, which reads the single string
		 * that save writes.
		 */
		public static final ApiCreator<DownloadCgKey> CREATOR = new ApiCreator<DownloadCgKey>() {
			@Override
			public DownloadCgKey create(ApiDataInput data) {
				return new DownloadCgKey(data);
			}
			@Override
			public DownloadCgKey[] newArray(int size) {
				return new DownloadCgKey[size];
			}
		};
		
		public final String ident;
		
		public DownloadCgKey(String ident) {
			this.ident = ident;
		}
		
		private DownloadCgKey(ApiDataInput data) {
			ident = data.readString();
		}
		
		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(ident);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(ident);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof DownloadCgKey))
				return false;
			DownloadCgKey o = (DownloadCgKey)obj;
			return EqualsUtils.equalsCheckNull(ident, o.ident);
		} 
	}
	
	/**
	 * Describes one timetable to download: its key, a display name, and the expected size that
	 * DownloadCgProgress divides by to get progress.
	 */
	public static class DownloadCgInfo extends ApiParcelable {
		public static final ApiCreator<DownloadCgInfo> CREATOR = new ApiCreator<DownloadCgInfo>() {
			@Override
			public DownloadCgInfo create(ApiDataInput data) {
				return new DownloadCgInfo(data);
			}
			@Override
			public DownloadCgInfo[] newArray(int size) {
				return new DownloadCgInfo[size];
			}
		};
		
		public final DownloadCgKey key;
		public final String name;
		public final int fileSize;
		
		public DownloadCgInfo(DownloadCgKey key, String name, int fileSize) {
			this.key = key;
			this.name = name;
			this.fileSize = fileSize;
		}
		
		/**
		 * Fields are read in the order save writes them. For version code 93 or lower the name
		 * read is skipped, which keeps the following fileSize read aligned, and the ident is
		 * reused as the name.
		 */
		private DownloadCgInfo(ApiDataInput data) {
			key = data.readObject(DownloadCgKey.CREATOR);
			if (data.getDataAppVersionCode() <= 93)
				name = key.ident; // older data carry no name
			else
				name = data.readString();
			fileSize = data.readInt();
		}
		
		@Override
		public void save(ApiDataOutput data, int flags) {
			data.write(key, flags);
			data.write(name);
			data.write(fileSize);
		}
	}
	
	/**
	 * One download's status plus a progress value derived once in the constructor.
	 */
	public static class DownloadCgProgress {
		
		public static final int STATUS_PENDING = 0;
		public static final int STATUS_DOWNLOADING = 1;
		public static final int STATUS_FAILED_DOWNLOAD = 3;
		public static final int STATUS_MOVING_TO_FINAL_DIR = 4;
		public static final int STATUS_FAILED_ON_MOVE_TO_FINAL_DIR = 5;
		public static final int STATUS_MOVED_TO_FINAL_DIR = 6;
		
		public final boolean isAutoUpdate;
		public final DownloadCgInfo info; 
		public final int status; // STATUS_...
		public final int bytesDownloaded;
		public final int progress; // -2 - running infinite, -1 - failed, 0..10000        
		
		DownloadCgProgress(DownloadCgInfo cg, int status, int bytesDownloaded, boolean isAutoUpdate) {
			this.info = cg;
			this.status = status;
			this.bytesDownloaded = bytesDownloaded;
			// Progress per status: FAILED_DOWNLOAD gives -1, MOVING_TO_FINAL_DIR gives -2, PENDING
			// gives -1 for auto updates and -2 for manual ones, and every other status, including
			// both move results, gives 10000.
			switch (status) {
			case STATUS_FAILED_DOWNLOAD: this.progress = -1; break;
			// Progress is scaled to 0..10000 with a long product so large sizes don't overflow
			// int. For example, 2,500,000 of 10,000,000 bytes gives 10000 * 2500000 / 10000000 =
			// 2500, which is a quarter. Zero or negative byte counts give 0.
			case STATUS_DOWNLOADING: this.progress = bytesDownloaded <= 0 ? 0 : (int)((long)10000 * Math.max(0, bytesDownloaded) / info.fileSize); break;
			case STATUS_MOVING_TO_FINAL_DIR: this.progress = -2; break;
			case STATUS_PENDING: this.progress = isAutoUpdate ? -1 : -2; break;
			default: this.progress = 10000; break;
			}
			this.isAutoUpdate = isAutoUpdate;
		}
		
		/**
		 * Copy with a new status and byte count. The info and auto-update flag carry over, and
		 * progress is recomputed.
		 */
		DownloadCgProgress clone(int status, int bytesDownloaded) {
			return new DownloadCgProgress(info, status, bytesDownloaded, isAutoUpdate);
		}
		
		/**
		 * Only the two failure statuses and STATUS_MOVED_TO_FINAL_DIR count as terminal.
		 */
		public boolean isFinished() {
			return status == STATUS_FAILED_DOWNLOAD ||
					status == STATUS_FAILED_ON_MOVE_TO_FINAL_DIR ||
					status == STATUS_MOVED_TO_FINAL_DIR;
		}
		
		/**
		 * False only for -1, which covers failed downloads and pending auto updates. The manager
		 * treats a flip of this flag as a status-level change.
		 */
		public boolean isValidProgress() {
			return progress != -1;
		}
	}
	
	/**
	 * Immutable snapshot of all downloads, with a reload flag and an error list that the manager
	 * publishes as one-time signals.
	 */
	public static class DownloadCgState {
		
		/**
		 * The empty state: no downloads, no reload and no errors. Because parentState is null
		 * here, it is its own parent.
		 */
		public static final DownloadCgState DEFAULT = new DownloadCgState(ImmutableList.<DownloadCgProgress>of(), 
				false, ImmutableList.<ITaskError>of(), null);
		
		private final boolean anyUnfinishedDownloads;
		private final ImmutableMap<String, DownloadCgProgress> identsToDownloads; 
		
		public final ImmutableList<DownloadCgProgress> downloads; 
		public final boolean reloadTts;
		public final ImmutableList<ITaskError> errors; 
		public final DownloadCgState parentState;
		
		public DownloadCgState(ImmutableList<DownloadCgProgress> downloads, boolean reloadTts, ImmutableList<ITaskError> errors, DownloadCgState parentState) {
			this.downloads = downloads;
			this.reloadTts = reloadTts;
			this.errors = errors;
			// A null parent makes the state its own parent. The manager passes null when downloads
			// change in status or count, so parentState points to the last such snapshot, while
			// progress-only updates keep the old one.
			this.parentState = parentState == null ? this : parentState;
			
			boolean tmpAnyUnfinishedDownloads = false;
			HashMap<String, DownloadCgProgress> tmpIdentsToDownloads = new HashMap<>();
			// When two entries share an ident, the later one wins in the map while downloads keeps
			// both. An empty list leaves anyUnfinishedDownloads false.
			for (DownloadCgProgress dwndata : downloads) {
				tmpIdentsToDownloads.put(dwndata.info.key.ident, dwndata);
				tmpAnyUnfinishedDownloads |= !dwndata.isFinished();
			}
			this.identsToDownloads = ImmutableMap.copyOf(tmpIdentsToDownloads);
			this.anyUnfinishedDownloads = tmpAnyUnfinishedDownloads;
		}
		
		public boolean hasAnyUnfinishedDownloads() {
			return anyUnfinishedDownloads;
		}
		
		/**
		 * Keeps the downloads and the parent and changes only the reload flag and errors. The
		 * manager uses it to publish a follow-up state.
		 */
		DownloadCgState clone(boolean reloadTts, ImmutableList<ITaskError> errors) {
			return new DownloadCgState(downloads, reloadTts, errors, parentState);
		}
		
		DownloadCgProgress getDownloadByIdent(String ident) {
			return identsToDownloads.get(ident);
		}
	}
	
}
