/*
 * Keeps an in-memory catalogue of timetables keyed by ident, merging a remote list (addRemoteTts)
 * and a local list (setLocalTts) into shared Timetable objects, so one ident maps to one entry
 * holding both local and remote data. Each timetable's state is derived from which versions it has
 * and whether a download is running, and the aggregate checks read that state. Mutators notify the
 * change listeners (addRemoteTts only when given at least one timetable), while licence changes on
 * existing entries go to a single licence listener. The catalogue round-trips through
 * ApiDataInput/ApiDataOutput as a count, the timetables and the local-set flag.
 */
package com.bellenor.tt.transit.android.utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.tt.transit.android.Common;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class TimetablesDb extends ApiBase.ApiParcelable {

	public interface OnTtsChangedListener {
		public void onTtsChanged();
	}

	public interface OnLocalTtLicenseChangedListener {
		public void onLocalTtLicenseChanged(Timetable tt);
	}

	// bundle
	private final Map<String, Timetable> tts;
	/**
	 * Becomes true on the first setLocalTts call, is never reset, and is persisted with the
	 * catalogue.
	 */
	private boolean localTtsWasSet;

	// listeners
	private final List<OnTtsChangedListener> onTtsChangedListeners;
	/**
	 * Only one licence listener is held; setting a new one replaces the old, and null disables
	 * licence notifications.
	 */
	private OnLocalTtLicenseChangedListener onLocalTtLicenseChangedListener;

	public TimetablesDb() {
		tts = new HashMap<String, Timetable>();

		onTtsChangedListeners = new ArrayList<OnTtsChangedListener>();
		onLocalTtLicenseChangedListener = null;

		localTtsWasSet = false;
	}

	public static final Parcelable.Creator<TimetablesDb> CREATOR = new Parcelable.Creator<TimetablesDb>() {
		@Override
		public TimetablesDb createFromParcel(Parcel source) {
			return new TimetablesDb(new ApiDataIO.ApiParcelWrp(source, false));
		}

		@Override
		public TimetablesDb[] newArray(int size) {
			return new TimetablesDb[size];
		}
	};

	/**
	 * Reads the layout written by save: an int count, that many timetables, then the local-set
	 * flag; a repeated ident keeps the last one read.
	 */
	public TimetablesDb(ApiDataIO.ApiDataInput d) {
		this();

		// tts
		int length = d.readInt();
		for (int i = 0; i < length; i++) {
			Timetable tt = new Timetable(d);
			tts.put(tt.getIdent(), tt);
		}
		localTtsWasSet = d.readBoolean();
	}

	@Override
	public void save(ApiDataIO.ApiDataOutput d, int flags) {
		// tts
		d.write(tts.size());
		// Map iteration order is unspecified, which is fine because the reader re-keys each
		// timetable by its ident.
		for (Timetable tt : tts.values()) {
			tt.save(d, flags);
		}
		d.write(localTtsWasSet);
	}

	public int getTtsCount() {
		return tts.size();
	}

	public boolean containsTt(String ident) {
		return tts.containsKey(ident);
	}

	public Timetable getTtByIdent(String ident) {
		Timetable ret = tts.get(ident);
		// Unknown idents throw instead of returning null; call containsTt first when the ident may
		// be absent.
		if (ret == null)
			throw new RuntimeException("TimetablesDb|getTtByIdent");
		return ret;
	}

	public Timetable[] getLocalTts() {
		List<Timetable> ret = new ArrayList<Timetable>();
		for (Timetable tt : tts.values()) {
			if (tt.getIsLocal())
				ret.add(tt);
		}

		// PRIMARY strength compares base letters only, so names differing just in case or accents
		// sort as equal, using the default locale's rules.
		final Collator c = Collator.getInstance();
		c.setStrength(Collator.PRIMARY);
		Collections.sort(ret, new Comparator<Timetable>() {
			@Override
			public int compare(Timetable object1, Timetable object2) {
				return c.compare(object1.getName(), object2.getName());
			}
		});

		return ret.toArray(new Timetable[ret.size()]);
	}

	/**
	 * New idents are stored as given; for known idents the remote fields are copied onto the
	 * existing object so its local data survives. Any non-empty array triggers one change
	 * notification at the end; an empty array triggers none.
	 */
	public void addRemoteTts(Timetable[] tts) {
		boolean changed = false;
		for (Timetable t : tts) {
			if (!this.tts.containsKey(t.getIdent())) {
				this.tts.put(t.getIdent(), t);

				changed = true;
			} else {
				Timetable orig = this.tts.get(t.getIdent());
				boolean licenceChanged = orig.setRemoteInfo(t.getName(), t.getDesc(), t.getIcon(),
						t.getRemoteVersion(), t.getLicenceTo(), t.getRemoteFileSize(),
						t.getIsPackage(), t.getProductId(), t.getBtnText1(), t.getBtnText2(), t.getBtnTextMore(), t.getShowAdds(), t.getPayload());
				// Fires only when licenceTo differs from the stored value, not on other remote
				// updates.
				if (licenceChanged) {
					onLocalTtLicenseChanged(orig);
				}

				changed = true;
			}
		}

		if (changed)
			onTtsChanged();
	}

	/**
	 * The two arrays are parallel: removeDownloadProgresses[i] applies to tts[i]. Timetables not
	 * in the array that were local lose their local data; remote entries not listed are untouched.
	 * Example: the catalogue holds A (local) and B (remote only), input is [B, C]: C is stored as
	 * new, B gets local info and fires the licence listener because it was not local before, and A
	 * stays in the leftover set and becomes remote only.
	 */
	public void setLocalTts(Timetable[] tts, boolean[] removeDownloadProgresses) {

		if (tts.length != removeDownloadProgresses.length)
			throw new RuntimeException("TimetablesDb|setLocalTts");

		localTtsWasSet = true;
		// Snapshot of the timetables that are local now; every ident confirmed below is removed
		// from it, so what remains is no longer local.
		Map<String, Timetable> oldLocalTts = new HashMap<String, Timetable>();
		for (Timetable tt : this.tts.values())
			if (tt.getIsLocal()) oldLocalTts.put(tt.getIdent(), tt);

		// tt ktore existuju lokalne
		for (int i = 0; i < tts.length; i++) {
			Timetable tt = tts[i];
			// An unknown ident is stored as the given object, so its removeDownloadProgresses flag
			// is not applied.
			if (!this.tts.containsKey(tt.getIdent())) {
				//jedna sa o nas nevedomy tt - ulozim si ho
				this.tts.put(tt.getIdent(), tt);
			} else {
				//IDka sa rovna, asi sa jedna o ten isty tt
				Timetable orig = this.tts.get(tt.getIdent());
				orig.setLocalInfo(tt.getLocalVersion(), removeDownloadProgresses[i], tt.getFirstDay(), tt.getLastDay(), tt.getDataProvider(), tt.getLocalFileSize());
				// An ident that was already local is just confirmed; one that was remote only has
				// just become local, which is reported through the licence listener.
				if (oldLocalTts.containsKey(tt.getIdent()))
					oldLocalTts.remove(tt.getIdent());
				else
					onLocalTtLicenseChanged(orig);
			}
		}

		// tt, ktore uz lokalne neexsituju
		for (Timetable tt : oldLocalTts.values()) {
			// Clearing localVersion is enough to make getIsLocal false; the other local fields
			// keep their values.
			tt.removeLocalInfo();
		}

		// Notifies every time, even when nothing differed.
		onTtsChanged();
	}

	public void setRemoteVersionsConnectionTimeout(boolean value) {
		for (Timetable t : tts.values()) {
			// Only local timetables with no remote version and no running download get the flag;
			// all others keep their previous value.
			if (t.getTimetableState() == Timetable.TT_STATE_LOCAL_AGE_NOT_DEFINED)
				t.setRemoteVersionTimeout(value);
		}

		onTtsChanged();
	}

	public void clearAllTts() {
		tts.clear();

		onTtsChanged();
	}

	/**
	 * Remote-only timetables are dropped entirely; local ones keep their entry but lose
	 * remoteVersion, so their state becomes LOCAL_AGE_NOT_DEFINED unless a download is running.
	 */
	public void removeTtsRemoteInfo() {
		for (Iterator<Map.Entry<String, Timetable>> it = tts.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Timetable> entry = it.next();
			if (entry.getValue().getIsLocal()) {
				entry.getValue().removeRemoteInfo();
			} else {
				// Removing through the iterator is what allows deleting while looping over the
				// entry set without a ConcurrentModificationException.
				it.remove();
			}
		}
		onTtsChanged();
	}

	/**
	 * The ident must be in the catalogue; otherwise tts.get returns null and the call throws
	 * NullPointerException. The same holds for the two download methods below.
	 */
	public void setStartDownloadingState(String ttIdent) {
		tts.get(ttIdent).setStartDownloadingState();

		onTtsChanged();
	}

	public void setDownloadProgress(String ttIdent, int downloadedFileSize, int remoteFileSize) {
		tts.get(ttIdent).setDownloadProgress(downloadedFileSize, remoteFileSize);

		onTtsChanged();
	}

	public void removeDownloadProgress(String ttIdent) {
		tts.get(ttIdent).removeDownloadProgress();

		onTtsChanged();
	}

	/**
	 * Listeners run synchronously in the order they were added.
	 */
	protected void onTtsChanged() {
		for (OnTtsChangedListener l : onTtsChangedListeners)
			l.onTtsChanged();
	}

	public void addOnTtsChangedListener(OnTtsChangedListener l) {
		onTtsChangedListeners.add(l);
	}

	public void clearTtcChangedListeners() {
		onTtsChangedListeners.clear();
	}

	protected void onLocalTtLicenseChanged(Timetable tt) {
		if (onLocalTtLicenseChangedListener != null)
			onLocalTtLicenseChangedListener.onLocalTtLicenseChanged(tt);
	}

	public void setOnLocalTtLicenseChangedListener(OnLocalTtLicenseChangedListener l) {
		this.onLocalTtLicenseChangedListener = l;
	}

	/**
	 * Only local timetables count; one that is downloading or has no remote version makes this
	 * false. With no local timetables the result is true.
	 */
	public boolean isAllUpToDate() {
		for (Timetable tt : tts.values()) {
			if (tt.getIsLocal() && tt.getTimetableState() != Timetable.TT_STATE_LOCAL_UP_TO_DATE)
				return false;
		}
		return true;
	}

	/**
	 * Unlike isAllUpToDate, a downloading or age-undefined local timetable does not count here.
	 */
	public boolean isAnyOutOfDate() {
		for (Timetable tt : tts.values()) {
			if (tt.getIsLocal() && tt.getTimetableState() == Timetable.TT_STATE_LOCAL_OUT_OF_DATE)
				return true;
		}
		return false;
	}

	public boolean getLocalTtsWasSet() {
		return localTtsWasSet;
	}

	///////////
	// casti //
	///////////
	public static class Timetable extends ApiBase.ApiObject {
		/**
		 * Values returned by getTimetableState; see that method for which one wins when several
		 * apply.
		 */
		public static final int TT_STATE_REMOTE = 0;
		public static final int TT_STATE_LOCAL_AGE_NOT_DEFINED = 1;
		public static final int TT_STATE_LOCAL_UP_TO_DATE = 2;
		public static final int TT_STATE_LOCAL_OUT_OF_DATE = 3;
		public static final int TT_STATE_DOWNLOADING = 4;
		/**
		 * Marker put into remoteFileSize when a download starts, before the real size is known.
		 */
		public static final int UNDEFINED_REMOTE_FILE_SIZE = 1;

		private String ident;
		private String name;
		private String desc;

		private Bitmap icon;

		private DateTime localVersion;
		private DateTime remoteVersion;

		private DateMidnight licenceTo;

		private DateMidnight firstDay;
		private DateMidnight lastDay;
		private String dataProvider;

		private int downloadedFileSize;
		private int remoteFileSize;
		private int localFileSize;

		private boolean remoteVersionTimeout;

		private boolean isPackage;
		private String productId;
		private String btnText1;
		private String btnText2;
		private String btnTextMore;
		private String payload;
		private boolean showAdds;

		// LOCAL
		public Timetable(String ident, String name,
						 Bitmap icon,
						 DateTime localVersion,
						 DateMidnight licenceTo,
						 DateMidnight firstDay, DateMidnight lastDay,
						 String dataProvider, int localFileSize, boolean showAdds) {
			// A local-only timetable: no remote version, download and remote size set to -1 (not
			// downloading), no purchase data.
			this(ident, name, "",
					icon,
					localVersion, null,
					-1, -1,
					licenceTo,
					firstDay, lastDay,
					dataProvider, localFileSize,
					false, "", "", "", "", showAdds, "");
		}

		// REMOTE
		public Timetable(String ident, String name, String desc,
						 Bitmap icon,
						 DateTime remoteVersion, DateMidnight licenceTo, int remoteFileSize,
						 boolean isPackage, String productId, String btnText1, String btnText2, String btnTextMore, boolean showAdds, String payload) {
			// A remote-only timetable: localVersion null makes getIsLocal false, and local fields
			// are null or -1.
			this(ident, name, desc,
					icon,
					null, remoteVersion,
					-1, remoteFileSize,
					licenceTo,
					null, null,
					null, -1,
					isPackage, productId, btnText1, btnText2, btnTextMore, showAdds, payload);
		}

		// GLOBAL
		public Timetable(String ident, String name, String desc,
						 Bitmap icon,
						 DateTime localVersion, DateTime remoteVersion, int downloadedFileSize, int remoteFileSize,
						 DateMidnight licenceTo,
						 DateMidnight firstDay, DateMidnight lastDay,
						 String dataProvider, int localFileSize,
						 boolean isPackage, String productId, String btnText1, String btnText2, String btnTextMore, boolean showAdds, String payload) {
			this.ident = ident;
			this.name = name;
			this.desc = desc;

			this.icon = icon;

			this.localVersion = localVersion;
			this.remoteVersion = remoteVersion;

			this.downloadedFileSize = downloadedFileSize;
			this.remoteFileSize = remoteFileSize;

			this.licenceTo = licenceTo;

			this.firstDay = firstDay;
			this.lastDay = lastDay;
			this.dataProvider = dataProvider;

			this.localFileSize = localFileSize;

			this.isPackage = isPackage;
			this.productId = productId;
			this.btnText1 = btnText1;
			this.btnText2 = btnText2;
			this.btnTextMore = btnTextMore;
			this.showAdds = showAdds;
			this.payload = payload;
		}

		/**
		 * Reads fields in exactly the order save writes them; each optional field is preceded by a
		 * boolean presence flag, so changing one side without the other misaligns every later
		 * read.
		 */
		public Timetable(ApiDataIO.ApiDataInput d) {
			// povinne
			ident = d.readString();
			name = d.readString();
			desc = d.readString();

			// nepovinne
			if (d.readBoolean())
				icon = d.readBitmap();

			if (d.readBoolean())
				localVersion = new DateTime(d.readLong());

			if (d.readBoolean())
				remoteVersion = new DateTime(d.readLong());

			// povinne
			downloadedFileSize = d.readInt();
			remoteFileSize = d.readInt();

			// povinne
			licenceTo = new DateMidnight(d.readLong());

			// nepovinne
			firstDay = d.readBoolean() ? new DateMidnight(d.readLong()) : null;
			lastDay = d.readBoolean() ? new DateMidnight(d.readLong()) : null;
			dataProvider = d.readBoolean() ? d.readString() : null;

			// povinne
			localFileSize = d.readInt();
		}

		/**
		 * d.write(boolean) returns the value it wrote, so each presence flag is written and tested
		 * in one call.
		 */
		@Override
		public void save(ApiDataIO.ApiDataOutput d, int flags) {
			// povinne
			d.write(ident);
			d.write(name);
			d.write(desc);

			// nepovinne
			if (d.write(icon != null))
				d.write(icon, flags);

			if (d.write(localVersion != null))
				d.write(localVersion.getMillis());

			if (d.write(remoteVersion != null))
				d.write(remoteVersion.getMillis());

			// povinne
			d.write(downloadedFileSize);
			d.write(remoteFileSize);

			// povinne
			d.write(licenceTo.getMillis());

			// nepovinne
			if (d.write(firstDay != null))
				d.write(firstDay.getMillis());
			if (d.write(lastDay != null))
				d.write(lastDay.getMillis());
			if (d.write(dataProvider != null))
				d.write(dataProvider);

			// povinne
			d.write(localFileSize);
		}

		/**
		 * Updates only local fields; remote data and purchase fields are left as they are.
		 */
		private void setLocalInfo(DateTime localVersion, boolean removeDownloadProgress, DateMidnight firstDay, DateMidnight lastDay, String dataProvider, int localFileSize) {
			this.localVersion = localVersion;

			this.firstDay = firstDay;
			this.lastDay = lastDay;
			this.dataProvider = dataProvider;

			this.localFileSize = localFileSize;

			if (removeDownloadProgress)
				this.removeDownloadProgress();
		}

		private void removeLocalInfo() {
			this.localVersion = null;
		}

		private boolean setRemoteInfo(String name, String desc, Bitmap icon, DateTime remoteVersion, DateMidnight licenceTo, int remoteFileSize,
									  boolean isPackage, String productId, String btnText1, String btnText2, String btnTextMore, boolean showAdds, String payload) {
			// Compared before the assignment below overwrites the old value.
			boolean licenceToChanged = !this.licenceTo.equals(licenceTo);

			this.name = name;
			this.desc = desc;

			this.icon = icon;

			this.remoteVersion = remoteVersion;

			this.licenceTo = licenceTo;

			this.remoteFileSize = remoteFileSize;

			this.isPackage = isPackage;
			this.productId = productId;
			this.btnText1 = btnText1;
			this.btnText2 = btnText2;
			this.btnTextMore = btnTextMore;
			this.showAdds = showAdds;
			this.payload = payload;

			return licenceToChanged;
		}

		private void removeRemoteInfo() {
			this.remoteVersion = null;
		}

		private void setRemoteVersionTimeout(boolean value) {
			remoteVersionTimeout = value;
		}

		private void setDownloadProgress(int downloadedFileSize, int remoteFileSize) {
			this.downloadedFileSize = downloadedFileSize;
			this.remoteFileSize = remoteFileSize;
		}

		/**
		 * downloadedFileSize 0 is enough to put the timetable into TT_STATE_DOWNLOADING.
		 */
		private void setStartDownloadingState() {
			downloadedFileSize = 0;
			remoteFileSize = UNDEFINED_REMOTE_FILE_SIZE;
		}

		/**
		 * -1 takes the timetable out of the downloading state; remoteFileSize keeps its last
		 * value.
		 */
		private void removeDownloadProgress() {
			downloadedFileSize = -1;
		}

		public boolean getIsLocal() {
			return localVersion != null;
		}

		/**
		 * True when localVersion is later than or equal to remoteVersion; getTimetableState calls
		 * it only once both are non-null. Example: local 10:00 and remote 09:00 gives up to date,
		 * local 08:00 gives out of date.
		 */
		public boolean getIsUpToDate() {
			return localVersion.isAfter(remoteVersion) || localVersion.isEqual(remoteVersion);
		}

		/**
		 * Checked in order: a running download (downloadedFileSize >= 0) wins even for local
		 * timetables, then no local version means remote, then no remote version means age not
		 * defined, otherwise the version comparison picks up to date or out of date.
		 */
		public int getTimetableState() {
			return downloadedFileSize >= 0 ? TT_STATE_DOWNLOADING :
					(localVersion != null ? (remoteVersion == null ? TT_STATE_LOCAL_AGE_NOT_DEFINED : (getIsUpToDate() ? TT_STATE_LOCAL_UP_TO_DATE : TT_STATE_LOCAL_OUT_OF_DATE)) : TT_STATE_REMOTE);
		}

		public String getIdent() {
			return ident;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return desc;
		}

		public Bitmap getIcon() {
			return icon;
		}

		public DateTime getLocalVersion() {
			return localVersion;
		}

		public DateTime getRemoteVersion() {
			return remoteVersion;
		}

		public boolean getRemoteVersionTimeout() {
			return remoteVersionTimeout;
		}

		public int getDownloadedFileSize() {
			return downloadedFileSize;
		}

		public int getRemoteFileSize() {
			return remoteFileSize;
		}

		public DateMidnight getLicenceTo() {
			return licenceTo;
		}

		/**
		 * A licence is time limited only when it is valid and ends before Common.INFINITE_DATE.
		 */
		public boolean getLicenceIsTimeLimited() {
			return getLicenceIsValid() && licenceTo.isBefore(Common.INFINITE_DATE);
		}

		/**
		 * Null or any date not after Common.INVALID_DATE counts as invalid.
		 */
		public boolean getLicenceIsValid() {
			return licenceTo != null && licenceTo.isAfter(Common.INVALID_DATE);
		}

		public DateMidnight getFirstDay() {
			return firstDay;
		}

		public DateMidnight getLastDay() {
			return lastDay;
		}

		public String getDataProvider() {
			return dataProvider;
		}

		public int getLocalFileSize() {
			return localFileSize;
		}

		public boolean getIsPackage() {
			return isPackage;
		}

		public String getProductId() {
			return productId;
		}

		public String getBtnText1() {
			return btnText1;
		}

		public String getBtnText2() {
			return btnText2;
		}

		public String getBtnTextMore() {
			return btnTextMore;
		}

		public boolean getShowAdds() {
			return showAdds;
		}

		public String getPayload() {
			return payload;
		}
	}
}
