/*
 * Turns connection-search results into data the app can cache and parcel. A CrwsJourney built from
 * one connection pairs CrwsTrip objects with trip-section ids. Each trip collects platform infos
 * keyed by station and time, restrictions taken from remarks, and delay data. CrwsAppDataCache
 * keeps recent journeys and trips in two maps and trims each map by timestamp. Every parcelable
 * type here reads its fields in the same order its save method writes them, so the two must always
 * change together.
 */
package com.bellenor.tt.transit.android.ws.cr;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CrwsAppData
{
/**
 * Two maps, one keyed by journey id and one by trip-section id, each trimmed toward
 * CACHED_ITEMS_COUNT entries after an insertion. Only these synchronized methods take the instance
 * lock, so code in the same package that reaches the package-visible maps directly runs unguarded.
 */
public static class CrwsAppDataCache
{
	final HashMap<CrwsAppData.CrwsJourneyId, CrwsAppData.CrwsJourney> journeys = new HashMap<CrwsAppData.CrwsJourneyId, CrwsAppData.CrwsJourney>();
	final HashMap<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip> trips = new HashMap<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip>();
	
	public CrwsAppDataCache() { }
	
	/**
	 * Replacing an existing key leaves the size unchanged, so eviction runs only when put returns
	 * null, meaning the id was new. The journey's trips are then stored as well, so getTripIfCan
	 * can find them. The nested putTrip re-enters the lock this thread already holds.
	 */
	public synchronized void putJourney(CrwsAppData.CrwsJourney journey) {
		if (journeys.put(journey.getJourneyId(), journey) == null)
			removeOldEntriesIfNeeded(journeys);
		
		for (CrwsAppData.CrwsTrip trip : journey.getTrips().values())
			putTrip(trip);
	}

	public synchronized CrwsAppData.CrwsJourney getJourneyIfCan(CrwsAppData.CrwsJourneyId journeyId) {
		return journeys.get(journeyId);
	}		
	
	public synchronized void putTrip(CrwsAppData.CrwsTrip trip) {
		// Eviction follows only a new key. A replaced trip keeps the map size and takes the newer
		// object's timestamp.
		if (trips.put(trip.getTripSectionId(), trip) == null)
			removeOldEntriesIfNeeded(trips);
	}
	
	public synchronized CrwsAppData.CrwsTrip getTripIfCan(CmnTrips.ITripSectionId tripSectionId) {
		return trips.get(tripSectionId);
	}
	
	private static final int CACHED_ITEMS_COUNT = 30;
	// drops entries older than the CACHED_ITEMS_COUNT newest ones
	private static <TKey, TValue extends CrwsAppData.ICrwsCachedItem> void removeOldEntriesIfNeeded(HashMap<TKey, TValue> map) {
		// Trims by a threshold, not by a count. The timestamps are sorted ascending, and the value
		// at index size minus CACHED_ITEMS_COUNT becomes the cut-off. Every entry strictly older
		// than it is dropped. With 31 entries the cut-off is the second-oldest stamp, so only the
		// oldest entry goes. Entries that share the cut-off stamp are all kept, so the map can
		// stay above 30.
		if (map.size() > CACHED_ITEMS_COUNT) {
			long[] lastModified = new long[map.size()];
			
			{
				int i = 0;
				for (TValue entry : map.values())
					lastModified[i++] = entry.getTimeStamp();
			}
			
			Arrays.sort(lastModified);
			long maxTime = lastModified[lastModified.length - CACHED_ITEMS_COUNT];
			
			// The walk removes entries through the iterator. Calling map.remove during the loop
			// would throw ConcurrentModificationException.
			java.util.Iterator<Map.Entry<TKey,TValue>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?,?> e = it.next();
				if (((CrwsAppData.ICrwsCachedItem)e.getValue()).getTimeStamp() < maxTime)
					it.remove();
			}
		}
	}
	
}

/**
 * Counted as an exception by CrwsRestrictions. Its text is a localized label followed by the
 * section.
 */
public static class CrwsException extends CrwsAppData.CrwsRestriction
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsException> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsException>() {
		public CrwsAppData.CrwsException create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsException(src); }
		public CrwsAppData.CrwsException[] newArray(int size) { return new CrwsAppData.CrwsException[size]; }
	};
	
	
	private final String section;
	private final String reason;
	private final String exceptionId;
	
	
	/**
	 * Splits the remark text on pipes and keeps field 1 as the section, field 2 as the reason and
	 * field 9 as the id. Text with fewer than ten fields throws ArrayIndexOutOfBoundsException,
	 * which createRestrictionIfCan logs before returning null.
	 */
	public CrwsException(String sText) {
		// String.split takes a regular expression, so the pipe is escaped. An unescaped pipe would
		// be an empty alternation and would split between every character.
		String[] parts = sText.split("\\|");
		this.section = parts[1];
		this.reason = parts[2];
		this.exceptionId = parts[9];
	}
	
	public CrwsException(ApiDataIO.ApiDataInput src) {
		this.section = src.readString();
		this.reason = src.readString();
		this.exceptionId = src.readString();
	}

	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int flags) {
		dest.write(section);
		dest.write(reason);
		dest.write(exceptionId);
	}
	
	@Override
	public String createTextHtml(CrwsBase.ICrwsContext context) {
		return context.getAndroidContext().getString(R.string.crws_exception) + ": " + section;
	}

	@Override
	public String createDetailUrlIfCan(CrwsBase.ICrwsContext context) {
		// Only ids that start with the three-character prefix tested here get a detail URL, built
		// from the rest of the id. Any other id returns null, so callers must handle a missing
		// link.
		if (exceptionId.startsWith("CD:"))
			return "http://m.cd.cz/aktualne/mimoradnost.html?mid=" + exceptionId.substring(3);
		return null;
	}
	
	@Override
	public boolean isException() {
		return true;
	}
	
}

public static class CrwsExclusion extends CrwsAppData.CrwsRestriction
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsExclusion> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsExclusion>() {
		public CrwsAppData.CrwsExclusion create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsExclusion(src); }
		public CrwsAppData.CrwsExclusion[] newArray(int size) { return new CrwsAppData.CrwsExclusion[size]; }
	};

	private final String section;
	private final String exclusionId;
	private final String provisionId;
	private final String date;
	
	
	/**
	 * Field 1 of the pipe-separated text becomes the section. Field 5 is itself split on commas
	 * into the exclusion id, provision id and date, in that order. For example, a field 5 of a,b,c
	 * gives exclusionId a, provisionId b and date c. Too few fields throw, which
	 * createRestrictionIfCan catches.
	 */
	public CrwsExclusion(String sText) {
		String[] parts = sText.split("\\|");
		String[] parts2 = parts[5].split(",");
		this.section = parts[1];
		this.exclusionId = parts2[0];
		this.provisionId = parts2[1];
		this.date = parts2[2];
	}
	
	public CrwsExclusion(ApiDataIO.ApiDataInput src) {
		this.section = src.readString();
		this.exclusionId = src.readString();
		this.provisionId = src.readString();
		this.date = src.readString();
	}

	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int flags) {
		dest.write(section);
		dest.write(exclusionId);
		dest.write(provisionId);
		dest.write(date);
	}
	
	@Override
	public String createTextHtml(CrwsBase.ICrwsContext context) {
		return context.getAndroidContext().getString(R.string.crws_exclusion) + ": " + section;
	}

	@Override
	public String createDetailUrlIfCan(CrwsBase.ICrwsContext context) {
		// The URL carries all three parts of field 5. Ids without the tested prefix give null.
		if (exclusionId.startsWith("CD:"))
			return "http://m.cd.cz/aktualne/vyluka.html?id=" + exclusionId.substring(3)
				+ "&ido=" + provisionId + "&datum=" + date;
		return null;
	}
	
	@Override
	public boolean isException() {
		return false;
	}
	
}

/**
 * One found connection, held in the cache under its CrwsJourneyId. Its trips are keyed by the same
 * trip-section ids that make up that id.
 */
public static class CrwsJourney extends ApiBase.ApiParcelable implements CrwsAppData.ICrwsCachedItem
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsJourney> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsJourney>() {
		public CrwsAppData.CrwsJourney create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsJourney(src); }
		public CrwsAppData.CrwsJourney[] newArray(int size) { return new CrwsAppData.CrwsJourney[size]; }
	};
	
	private final CrwsAppData.CrwsJourneyId journeyId;
	private final long timeStamp;
	private final ImmutableMap<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip> trips;
	private final CrwsAppData.CrwsRestrictions restrictions;
	private final String price;
	
	/**
	 * Pairs the connection's trains with the trip-section ids by position, and only when both
	 * lists are the same length. Otherwise no trips are kept at all. A pair is kept only when the
	 * train's number text and the id's route short name match ignoring case. A mismatch or an
	 * exception skips just that pair, so trips can hold fewer entries than the id has sections.
	 * Restrictions and price are set whatever happened to the trips.
	 */
	public CrwsJourney(CrwsAppData.CrwsJourneyId journeyId, CrwsConnections.CrwsConnectionInfo info, Set<? extends String> platformKeyIds)
	{
		this.journeyId = journeyId;
		this.timeStamp = SystemClock.elapsedRealtime();
		HashMap<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip> tripsMap = new HashMap<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip>();
		if (info.getAoTrains().size() == journeyId.getTripSectionIds().size()) {
			for (int i = 0; i < journeyId.getTripSectionIds().size(); ++i) {
				try {
					CrwsConnections.CrwsConnectionTrainInfo trainInfo = info.getAoTrains().get(i);
					CmnTrips.ITripSectionId tripId = journeyId.getTripSectionIds().get(i);
					if (EqualsUtils.equalsCheckNull(trainInfo.getOTrainData().getOInfo().getSNum1().toLowerCase(), tripId.getRouteShortName().toLowerCase()))
						tripsMap.put(tripId, new CrwsAppData.CrwsTrip(tripId, trainInfo, platformKeyIds));
					else
						LogUtils.e("CrwsJourney", "Different route names");
				}
				catch (Exception ex) { LogUtils.e("CrwsJourney", "Exception while parsing trip", ex); }
			}
		}
		else LogUtils.e("CrwsJourney", "Trip counts mismatch");
		this.trips = ImmutableMap.copyOf(tripsMap);
		this.restrictions = new CrwsAppData.CrwsRestrictions(info.getORemarks().getAoRemarks());
		this.price = info.getSPrice();
	}
	
	/**
	 * Reads in the order save writes: id, timestamp, trip count, then key and trip pairs, then
	 * restrictions and price. Keys go through the with-name read and write, while the trips are
	 * read through the fixed CrwsTrip.CREATOR.
	 */
	public CrwsJourney(ApiDataIO.ApiDataInput src) {
		this.journeyId = src.readObject(CrwsAppData.CrwsJourneyId.CREATOR);
		this.timeStamp = src.readLong();
		int tripsCount = src.readInt();
		ImmutableMap.Builder<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip> tripsMapBuilder = ImmutableMap.builder();
		for (int i = 0; i < tripsCount; ++i)
			tripsMapBuilder.put(src.<CmnTrips.ITripSectionId>readParcelableWithName(), src.readObject(CrwsAppData.CrwsTrip.CREATOR));
		this.trips = tripsMapBuilder.build();
		this.restrictions = src.readObject(CrwsAppData.CrwsRestrictions.CREATOR);
		this.price = src.readString();
	}
	
	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int parcelableFlags) {
		dest.write(this.journeyId, parcelableFlags);
		dest.write(this.timeStamp);
		dest.write(this.trips.size());
		for (Map.Entry<CmnTrips.ITripSectionId, ? extends ApiBase.IApiParcelable> en : this.trips.entrySet()) {
			dest.writeWithName(en.getKey(), parcelableFlags);
			dest.write(en.getValue(), parcelableFlags);
		}
		dest.write(this.restrictions, parcelableFlags);
		dest.write(this.price);
	}
	
	public CrwsAppData.CrwsJourneyId getJourneyId() {
		return journeyId;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public ImmutableMap<CmnTrips.ITripSectionId, CrwsAppData.CrwsTrip> getTrips() {
		return trips;
	}
	
	public CrwsAppData.CrwsRestrictions getRestrictions() {
		return restrictions;
	}
	
	public String getPrice() {
		return price;
	}
	
}

/**
 * A journey's identity is its ordered list of trip-section ids, compared item by item. This is the
 * key of the cache's journey map.
 */
public static class CrwsJourneyId extends ApiBase.ApiParcelable
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsJourneyId> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsJourneyId>() {
		public CrwsAppData.CrwsJourneyId create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsJourneyId(src); }
		public CrwsAppData.CrwsJourneyId[] newArray(int size) { return new CrwsAppData.CrwsJourneyId[size]; }
	};
	
	private final ImmutableList<CmnTrips.ITripSectionId> tripSectionIds;
	/**
	 * Cached hash. HASHCODE_INVALID means it has not been computed yet. The field is not saved, so
	 * it is recomputed after parcelling.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	public CrwsJourneyId(ImmutableList<CmnTrips.ITripSectionId> tripSectionIds) {
		this.tripSectionIds = tripSectionIds;
	}
	
	public CrwsJourneyId(ApiDataIO.ApiDataInput src) {
		this.tripSectionIds = src.readImmutableListWithNames();
	}
	
	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int parcelableFlags) {
		dest.writeWithNames(this.tripSectionIds, parcelableFlags);
	}
	
	public ImmutableList<CmnTrips.ITripSectionId> getTripSectionIds() {
		return tripSectionIds;
	}
	
	@Override
	public int hashCode() {
		// Computed once, on first use. A real result that equals the sentinel is swapped for
		// HASHCODE_INVALID_REPLACEMENT, so it is not recomputed on every call. The cached value
		// stays correct because the list is final and immutable.
		if (this._hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 493;
			hash += EqualsUtils.itemsHashCode(this.tripSectionIds);
			if (hash == EqualsUtils.HASHCODE_INVALID)
				hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			this._hash = hash;
		}
		return this._hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CrwsAppData.CrwsJourneyId))
			return false;
		CrwsAppData.CrwsJourneyId o = (CrwsAppData.CrwsJourneyId)obj;
		if (o == null)
			return false;
		if (!EqualsUtils.itemsEqual(this.tripSectionIds, o.tripSectionIds))
			return false;
		return true;
	}
	
}

/**
 * The platform text of one stop together with its description, both taken from a fixed code that
 * CrwsTrip selected.
 */
public static class CrwsPlatformInfo extends ApiBase.ApiParcelable
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsPlatformInfo> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsPlatformInfo>() {
		public CrwsAppData.CrwsPlatformInfo create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsPlatformInfo(src); }
		public CrwsAppData.CrwsPlatformInfo[] newArray(int size) { return new CrwsAppData.CrwsPlatformInfo[size]; }
	};
	
	private final String platform;
	private final String platformLegend;
	
	public CrwsPlatformInfo(CrwsTrains.CrwsFixedCodeInfo c) {
		platform = c.getSText();
		platformLegend = c.getSDesc();
	}
	
	public CrwsPlatformInfo(ApiDataIO.ApiDataInput src) {
		this.platform = src.readString();
		this.platformLegend = src.readString();
	}
	
	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int parcelableFlags) {
		dest.write(this.platform);
		dest.write(this.platformLegend);
	}
	
	public String getPlatform() {
		return platform;
	}
	
	public String getPlatformLegend() {
		return platformLegend;
	}
	
}

/**
 * Locates a stop of a trip by station key and time of day in minutes. This is the key of
 * CrwsTrip's platform map.
 */
public static class CrwsPlatformKey extends ApiBase.ApiParcelable
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsPlatformKey> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsPlatformKey>() {
		public CrwsAppData.CrwsPlatformKey create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsPlatformKey(src); }
		public CrwsAppData.CrwsPlatformKey[] newArray(int size) { return new CrwsAppData.CrwsPlatformKey[size]; }
	};
	
	private final long stationId;
	private final int depTimeOfDay;
	
	
	public CrwsPlatformKey(CrwsTrains.CrwsTrainRouteInfo c) {
		stationId = c.getOStation().getIKey();
		// Uses the departure time, or the arrival time when the departure is empty, so a stop with
		// only an arrival still gets a key.
		depTimeOfDay = convertTimeOfDay((TextUtils.isEmpty(c.getSDepTime()) ? c.getSArrTime() : c.getSDepTime()));
	}
	
	// "HH:mm" -> minutes since midnight, hours wrapped to 0..23
	private static int convertTimeOfDay(String s) {
		// Bad text throws NumberFormatException or ArrayIndexOutOfBoundsException. CrwsTrip's
		// constructor catches it and skips that stop. For example, 25:10 wraps to hour 1, giving
		// 60 + 10 = 70 minutes.
		String[] parts = s.split(":");
		return (Integer.parseInt(parts[0]) % 24) * 60 + Integer.parseInt(parts[1]);
	}
	
	public CrwsPlatformKey(long stationId, int depTimeOfDay) {
		this.stationId = stationId;
		this.depTimeOfDay = depTimeOfDay;
	}
	
	public CrwsPlatformKey(ApiDataIO.ApiDataInput src) {
		this.stationId = src.readLong();
		this.depTimeOfDay = src.readInt();
	}
	
	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int parcelableFlags) {
		dest.write(this.stationId);
		dest.write(this.depTimeOfDay);
	}
	
	@Override
	public int hashCode() {
		// Folds the 64-bit station id into 32 bits by XORing its halves, then mixes in the time.
		// It uses the same two fields that equals compares.
		int hash = 17;
		hash = hash * 29 + (int)(this.stationId ^ (this.stationId >>> 32));
		hash = hash * 29 + this.depTimeOfDay;
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CrwsAppData.CrwsPlatformKey))
			return false;
		CrwsAppData.CrwsPlatformKey o = (CrwsAppData.CrwsPlatformKey)obj;
		if (o == null)
			return false;
		if (this.stationId != o.stationId)
			return false;
		if (this.depTimeOfDay != o.depTimeOfDay)
			return false;
		return true;
	}
	
}

public static abstract class CrwsRestriction extends ApiBase.ApiParcelable
{
	public abstract String createTextHtml(CrwsBase.ICrwsContext context);
	public abstract String createDetailUrlIfCan(CrwsBase.ICrwsContext context);
	public abstract boolean isException();
	
	/**
	 * The remark type picks the subclass: 8192 gives an exclusion, 16384 an exception, and any
	 * other type null. Parse failures from the constructors are logged and also return null, so
	 * one malformed remark never stops a CrwsRestrictions from being built.
	 */
	public static CrwsAppData.CrwsRestriction createRestrictionIfCan(CrwsTrains.CrwsRemarkInfo info) {
		try {
			switch (info.getIType()) {
				case 8192: return new CrwsAppData.CrwsExclusion(info.getSText());
				case 16384: return new CrwsAppData.CrwsException(info.getSText());
				default : return null;
			}
		}
		catch (Exception e) { LogUtils.e("CrwsRemarkInfo", "Exception while parsing remarkInfo", e); }
		return null;
	}
}

public static class CrwsRestrictions extends ApiBase.ApiParcelable
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsRestrictions> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsRestrictions>() {
		public CrwsAppData.CrwsRestrictions create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsRestrictions(src); }
		public CrwsAppData.CrwsRestrictions[] newArray(int size) { return new CrwsAppData.CrwsRestrictions[size]; }
	};
	
	final private ImmutableList<CrwsAppData.CrwsRestriction> restrictions;
	final private int exceptionsCount;
	final private int exclusionsCount;
	
	/**
	 * Keeps, in input order, only the remarks that createRestrictionIfCan turns into restrictions.
	 * It counts exceptions and exclusions in the same pass, so no later pass is needed. An empty
	 * input gives an empty list and zero counts.
	 */
	public CrwsRestrictions(ImmutableList<CrwsTrains.CrwsRemarkInfo> remarkInfos) {
		int exceptionsCount = 0;
		int exclusionsCount = 0;
		ImmutableList.Builder<CrwsAppData.CrwsRestriction> restrBuilder = ImmutableList.builder();
		for (CrwsTrains.CrwsRemarkInfo remarkInfo : remarkInfos) {
			CrwsAppData.CrwsRestriction r = CrwsAppData.CrwsRestriction.createRestrictionIfCan(remarkInfo);
			if (r != null) {
				restrBuilder.add(r);
				if (r.isException())
					exceptionsCount++;
				else
					exclusionsCount++;
			}
		}
		
		this.restrictions = restrBuilder.build();
		this.exceptionsCount = exceptionsCount;
		this.exclusionsCount = exclusionsCount;
	}
	
	/**
	 * The counts are read back as saved, not recounted from the list, so save must write them
	 * after the list in this order.
	 */
	public CrwsRestrictions(ApiDataIO.ApiDataInput src) {
		this.restrictions = src.readImmutableListWithNames();
		this.exceptionsCount = src.readInt();
		this.exclusionsCount = src.readInt();
	}

	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int parcelableFlags) {
		dest.writeWithNames(this.restrictions, parcelableFlags);
		dest.write(this.exceptionsCount);
		dest.write(this.exclusionsCount);
	}
	
	public ImmutableList<CrwsAppData.CrwsRestriction> getRestrictions() {
		return restrictions;
	}
	
	public int getExceptionsCount() {
		return exceptionsCount;
	}
	
	public int getExclusionsCount() {
		return exclusionsCount;
	}
	
}

/**
 * One trip section's details: platforms per stop, restrictions and delay. The cache stores it
 * under its trip-section id, and a CrwsJourney holds it in its trips map.
 */
public static class CrwsTrip extends ApiBase.ApiParcelable implements CrwsAppData.ICrwsCachedItem
{
	public static final ApiBase.ApiCreator<CrwsAppData.CrwsTrip> CREATOR = new ApiBase.ApiCreator<CrwsAppData.CrwsTrip>() {
		public CrwsAppData.CrwsTrip create(ApiDataIO.ApiDataInput src) { return new CrwsAppData.CrwsTrip(src); }
		public CrwsAppData.CrwsTrip[] newArray(int size) { return new CrwsAppData.CrwsTrip[size]; }
	};
	
	private final CmnTrips.ITripSectionId tripSectionId;
	private final long timeStamp;
	private final ImmutableMap<CrwsAppData.CrwsPlatformKey, CrwsAppData.CrwsPlatformInfo> platformInfos;
	private final CrwsAppData.CrwsRestrictions restrictions;
	private final int delay;
	private final String delayMsg;
	private final boolean delayFromTable;
	
	/**
	 * For each stop of the route, the first fixed code with non-empty text whose description is in
	 * platformKeyIds becomes that stop's platform, keyed by station and time. Stops without such a
	 * code get no entry. When two stops give equal keys, the later stop's platform replaces the
	 * earlier one. An exception while reading a stop skips only that stop.
	 */
	public CrwsTrip(CmnTrips.ITripSectionId tripSectionId, CrwsConnections.CrwsConnectionTrainInfo info, Set<? extends String> platformKeyIds)
	{
		this.tripSectionId = tripSectionId;
		this.timeStamp = SystemClock.elapsedRealtime();
		HashMap<CrwsAppData.CrwsPlatformKey, CrwsAppData.CrwsPlatformInfo> platformInfosMap = new HashMap<CrwsAppData.CrwsPlatformKey, CrwsAppData.CrwsPlatformInfo>();
		for (CrwsTrains.CrwsTrainRouteInfo c : info.getOTrainData().getAoRoute()) {
			try {
				for (CrwsTrains.CrwsFixedCodeInfo co : c.getAoFixedCodes()) {
					if (!TextUtils.isEmpty(co.getSText()) && platformKeyIds.contains(co.getSDesc())) {
						platformInfosMap.put(new CrwsAppData.CrwsPlatformKey(c), new CrwsAppData.CrwsPlatformInfo(co));
						// Ends the scan at the first match, so later codes of the same stop cannot
						// override it.
						break;
					}
				}
			}
			catch (Exception ex) { LogUtils.e("CrwsTrainRouteInfo", "Exception while parsing trainRouteInfo", ex); }
		}
		this.platformInfos = ImmutableMap.copyOf(platformInfosMap);
		this.restrictions = new CrwsAppData.CrwsRestrictions(info.getOTrainData().getORemarks().getAoRemarks());
		// Delay minutes, an optional ready-made message and a flag. getDelayTextHtmlIfCan uses
		// them only while the flag is set.
		this.delay = info.getIDelay();
		this.delayMsg = info.getSDelay();
		this.delayFromTable = info.getBFromTable();
	}
	
	/**
	 * Reads in save's order: id, timestamp, entry count, then key and info pairs, then
	 * restrictions, delay, message and flag.
	 */
	public CrwsTrip(ApiDataIO.ApiDataInput src) {
		this.tripSectionId = src.<CmnTrips.ITripSectionId>readParcelableWithName();
		this.timeStamp = src.readLong();
		int platformInfosCount = src.readInt();
		ImmutableMap.Builder<CrwsAppData.CrwsPlatformKey, CrwsAppData.CrwsPlatformInfo> platformInfosMapBuilder = ImmutableMap.builder();
		for (int i = 0; i < platformInfosCount; ++i)
			platformInfosMapBuilder.put(src.readObject(CrwsAppData.CrwsPlatformKey.CREATOR), src.readObject(CrwsAppData.CrwsPlatformInfo.CREATOR));
		this.platformInfos = platformInfosMapBuilder.build();
		this.restrictions = src.readObject(CrwsAppData.CrwsRestrictions.CREATOR);
		this.delay = src.readInt();
		this.delayMsg = src.readString();
		this.delayFromTable = src.readBoolean();
	}
	
	@Override
	public void save(ApiDataIO.ApiDataOutput dest, int parcelableFlags) {
		dest.writeWithName(this.tripSectionId, parcelableFlags);
		dest.write(this.timeStamp);
		dest.write(this.platformInfos.size());
		for (Map.Entry<CrwsAppData.CrwsPlatformKey, CrwsAppData.CrwsPlatformInfo> en : this.platformInfos.entrySet()) {
			dest.write(en.getKey(), parcelableFlags);
			dest.write(en.getValue(), parcelableFlags);
		}
		dest.write(this.restrictions, parcelableFlags);
		dest.write(this.delay);
		dest.write(this.delayMsg);
		dest.write(this.delayFromTable);
	}
	
	public CmnTrips.ITripSectionId getTripSectionId() {
		return tripSectionId;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public ImmutableMap<CrwsAppData.CrwsPlatformKey, CrwsAppData.CrwsPlatformInfo> getPlatformInfos() {
		return platformInfos;
	}
	
	public CrwsAppData.CrwsRestrictions getRestrictions() {
		return restrictions;
	}
	
	public String getDelayTextHtmlIfCan(CrwsBase.ICrwsContext c, boolean spacesIfDisabled) {
		// Shows delay text only when the flag is set and the trip was built at most ten minutes
		// (600000 ms) ago, with the age checked in either direction. A non-empty message is used
		// as it is. Otherwise a non-negative delay fills the ^d^ placeholder of the template: 0
		// gives the on-time text, and 5 gives the duration string for five minutes. A negative
		// delay gives nothing. With spacesIfDisabled the text is put in parentheses after two hard
		// spaces. Every other case returns an empty string, never null.
		if (this.delayFromTable && Math.abs(this.timeStamp - SystemClock.elapsedRealtime()) <= (10 * 60 * 1000)) {
			Context context = c.getAndroidContext();
			String delayS = !TextUtils.isEmpty(this.delayMsg) ? this.delayMsg :
				((this.delay >= 0) ? context.getString(R.string.crws_delay_from_info_table).replace("^d^",
						(this.delay == 0 ? context.getString(R.string.delay_on_time) : TimeAndDistanceUtils.getDurationMinutesToString(context, this.delay))) : "");
			
			if (!TextUtils.isEmpty(delayS))
				return (spacesIfDisabled ? CustomHtml.getHardSpaces2(2) + "("+ delayS + ")" : delayS);
		}
		return "";
	}
	
}

/**
 * The timestamp that removeOldEntriesIfNeeded sorts and compares. Both implementers set it from
 * elapsedRealtime at construction and restore the saved value when read back.
 */
public interface ICrwsCachedItem
{
	public long getTimeStamp();
}
}
