/*
 * Keeps fetched online data in memory along with metadata on when it was fetched, whether it holds
 * a value, and how long it stays fresh. CacheObjectInfo carries the fetch error, a hasValue flag,
 * a freshness window in milliseconds and a timestamp on SystemClock.elapsedRealtime.
 * OnlineInfoCache checks that metadata on every put, get and remove, and hides or drops entries
 * past a hard expiry. A put whose new entry has no value keeps the old data, and every 50th stored
 * put sweeps out expired entries. Each cache method synchronizes on the cache instance, which
 * getLock also returns.
 */
package com.bellenor.tt.transit.android.common;

import android.os.SystemClock;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CustomCollections.ISynchronizedCache;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class OnlineInfoClasses {

	public interface ICachedOnlineInfoSpec {
	}

	public interface ICachedOnlineInfo {
		CacheObjectInfo getCacheObjectInfo();
		ICachedOnlineInfo cloneWithCacheObjectInfo(CacheObjectInfo info);
	}

	public static class CacheObjectInfo extends ApiParcelable {
		/**
		 * Has cacheTime 0 and timeStamp -1, so isOld and isDefaultOrExpired both report true and
		 * OnlineInfoCache.put never stores an entry carrying it.
		 */
		public static CacheObjectInfo DEFAULT = new CacheObjectInfo(TaskErrors.BaseError.createOkNoTask(), false, 0, -1, CmnConstants.MIN_VALUE_DATE_TIME_UTC);

		/**
		 * Both arguments are in seconds and are turned into milliseconds; for example lag 5 and
		 * cacheTime 60 give cacheTime 60000, timeStamp elapsedRealtime minus 5000, and dateTime 5
		 * seconds before the current wall-clock time.
		 */
		public static CacheObjectInfo create(ITaskError error, boolean hasValue, long timestampLag, long cacheTime) {
			return new CacheObjectInfo(error, hasValue, cacheTime*1000, SystemClock.elapsedRealtime() - timestampLag*1000, new DateTime().minus(timestampLag*1000));
		}
		public static CacheObjectInfo createOkFresh(long timestampLag, long cacheTime) {
			return new CacheObjectInfo(TaskErrors.BaseError.createOkNoTask(), true, cacheTime*1000, SystemClock.elapsedRealtime() - timestampLag*1000, new DateTime().minus(timestampLag*1000));
		}
		private final ITaskError error;
		private final boolean hasValue;
		/**
		 * cacheTime is the freshness window in milliseconds; timeStamp is on the elapsedRealtime
		 * clock, not wall-clock time, while dateTime records the same moment as a wall-clock
		 * DateTime.
		 */
		private final long cacheTime, timeStamp;
		private final DateTime dateTime;
		private CacheObjectInfo(ITaskError error, boolean hasValue, long cacheTime, long timeStamp, DateTime dateTime) {
			this.error = error;
			this.hasValue = hasValue;
			this.cacheTime = cacheTime;
			this.timeStamp = timeStamp;
			this.dateTime = dateTime;
		}
		public CacheObjectInfo(ApiDataInput in)     { error = in.readParcelableWithName(); hasValue = in.readBoolean(); cacheTime = in.readLong(); timeStamp = in.readLong(); dateTime = in.readDateTime(); }
		@Override public void save(ApiDataOutput out, int flags) { out.writeWithName(error, flags); out.write(hasValue); out.write(cacheTime); out.write(timeStamp); out.write(dateTime); }

		public ITaskError getError() { return error; }
		public boolean hasValue()    { return hasValue; }
		/**
		 * Stale once more than cacheTime has passed; Math.abs also treats a timestamp that lies
		 * ahead of the current elapsedRealtime as a distance, so it too can count as old.
		 */
		public boolean isOld()       { return timeStamp < 0 || Math.abs(SystemClock.elapsedRealtime() - timeStamp) > cacheTime; }
		/**
		 * Hard expiry is the larger of 10 minutes and three times cacheTime: cacheTime 60000 gives
		 * 180000, so 600000 applies, while cacheTime 300000 gives 900000 (15 minutes).
		 */
		public boolean isDefaultOrExpired() { return cacheTime <= 0 || timeStamp < 0 || Math.abs(SystemClock.elapsedRealtime() - timeStamp) > Math.max(10*60*1000, cacheTime*3); }

		public CacheObjectInfo cloneWithHasValue(boolean hasValue) {
			return new CacheObjectInfo(error, hasValue, cacheTime, timeStamp, dateTime);
		}

		public boolean isSameOrNewerThan(CacheObjectInfo cacheObjectInfo) {
			// A null argument counts as older, so any instance is the same as or newer than
			// nothing.
			return cacheObjectInfo == null || this.timeStamp >= cacheObjectInfo.timeStamp;
		}

		public static final ApiCreator<CacheObjectInfo> CREATOR = new ApiCreator<CacheObjectInfo>() {
	        @Override public CacheObjectInfo create(ApiDataInput in) { return new CacheObjectInfo(in); }
	        @Override public CacheObjectInfo[] newArray(int size) { return new CacheObjectInfo[size]; }
	    };
	}

	public static class OnlineInfoCache implements ISynchronizedCache<ICachedOnlineInfoSpec, ICachedOnlineInfo> {
		/**
		 * Used only to pace the sweep in put; it goes up only when an entry is actually stored.
		 */
		private int counter;
		private final HashMap<ICachedOnlineInfoSpec, ICachedOnlineInfo> cache = new HashMap<ICachedOnlineInfoSpec, ICachedOnlineInfo>();

		@Override
		public synchronized int size() {
			return cache.size();
		}

		@Override
		public synchronized boolean containsKey(ICachedOnlineInfoSpec k) {
			// Goes through get, so an expired entry still held in the map counts as absent.
			return get(k) != null;
		}

		@Override
		public synchronized void put(ICachedOnlineInfoSpec k, ICachedOnlineInfo v) {
			// Entries that are already expired, including any built on DEFAULT, are silently not
			// stored and leave the old entry in place.
			if (v.getCacheObjectInfo().isDefaultOrExpired()) {
				return;
			}

			// ak je v cache info s pouzitelnymi datami a nova ich nema, ponechaju sa stare data
			final ICachedOnlineInfo oldV = get(k);
			if (oldV != null && oldV.getCacheObjectInfo().hasValue() && !v.getCacheObjectInfo().hasValue()) {
				// The old data is kept, but it takes the new entry's error and timestamps, with
				// hasValue forced to true so later puts keep preserving it.
				v = oldV.cloneWithCacheObjectInfo(v.getCacheObjectInfo().cloneWithHasValue(true));
			}

			cache.put(k, v);

			// The sweep runs when counter is 0, 50, 100 and so on, so expired entries can stay in
			// the map for up to 49 further puts.
			if (counter++ % 50 == 0) {
				for (Iterator<Map.Entry<ICachedOnlineInfoSpec, ICachedOnlineInfo>> i = cache.entrySet().iterator(); i.hasNext();) {
					Map.Entry<ICachedOnlineInfoSpec, ICachedOnlineInfo> e = i.next();
					if (e.getValue().getCacheObjectInfo().isDefaultOrExpired()) {
						i.remove();
					}
				}
			}
		}

		@Override
		public synchronized ICachedOnlineInfo get(ICachedOnlineInfoSpec k) {
			if (k == null)
				return null;

			ICachedOnlineInfo v = cache.get(k);
			// Expired entries stay stored until a sweep or remove, but get reports them as
			// missing.
			if (v != null && !v.getCacheObjectInfo().isDefaultOrExpired()) {
				return v;
			}
			else {
				return null;
			}
		}

		@Override
		public synchronized ICachedOnlineInfo remove(ICachedOnlineInfoSpec k) {
			if (k == null)
				return null;

			// The entry is removed even when expired, but in that case null is returned as if
			// nothing was there.
			ICachedOnlineInfo v = cache.remove(k);
			if (v != null && !v.getCacheObjectInfo().isDefaultOrExpired()) {
				return v;
			}
			else {
				return null;
			}
		}

		@Override
		public synchronized void clear() {
			cache.clear();
			counter = 0;
		}

		@Override
		public synchronized List<Map.Entry<ICachedOnlineInfoSpec, ICachedOnlineInfo>> generateAll() {
			// Copies the raw entries, so expired ones that have not been swept yet are included.
			return new ArrayList<>(cache.entrySet());
		}

		@Override
		public synchronized ISynchronizedCache<ICachedOnlineInfoSpec, ICachedOnlineInfo> getSynchronizedCache() {
			return this;
		}

		@Override
		public Object getLock() {
			// The same monitor the synchronized methods use, so a caller holding it can make
			// several calls as one step.
			return this;
		}
	}
}
