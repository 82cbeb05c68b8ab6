package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps recent journeys and trips in two maps, each trimmed separately by item timestamp. All
 * access is synchronized on this instance.
 */
public class CrwsAppData$CrwsAppDataCache
{
	final HashMap<CrwsAppData$CrwsJourneyId, CrwsAppData$CrwsJourney> journeys = new HashMap<CrwsAppData$CrwsJourneyId, CrwsAppData$CrwsJourney>();
	final HashMap<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip> trips = new HashMap<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip>();
	
	public CrwsAppData$CrwsAppDataCache() { }
	
	public synchronized void putJourney(CrwsAppData$CrwsJourney journey) {
		// Trimming runs only when a new key is added. Replacing an existing entry leaves the size
		// unchanged.
		if (journeys.put(journey.getJourneyId(), journey) == null)
			removeOldEntriesIfNeeded(journeys);
		
		// Each trip of the journey is also cached on its own, so getTripIfCan finds it without the
		// journey.
		for (CrwsAppData$CrwsTrip trip : journey.getTrips().values())
			putTrip(trip);
	}

	public synchronized CrwsAppData$CrwsJourney getJourneyIfCan(CrwsAppData$CrwsJourneyId journeyId) {
		CrwsAppData$CrwsJourney j = journeys.get(journeyId);
		return j;
	}		
	
	public synchronized void putTrip(CrwsAppData$CrwsTrip trip) {
		if (trips.put(trip.getTripSectionId(), trip) == null)
			removeOldEntriesIfNeeded(trips);
	}
	
	public synchronized CrwsAppData$CrwsTrip getTripIfCan(CmnTrips$ITripSectionId tripSectionId) {
		return trips.get(tripSectionId);
	}
	
	private static final int CACHED_ITEMS_COUNT = 30;
	// drops entries older than the CACHED_ITEMS_COUNT newest ones
	private static <TKey, TValue extends CrwsAppData$ICrwsCachedItem> void removeOldEntriesIfNeeded(HashMap<TKey, TValue> map) {
		if (map.size() > CACHED_ITEMS_COUNT) {
			long[] lastModified = new long[map.size()];
			
			{
				int i = 0;
				for (TValue entry : map.values())
					lastModified[i++] = entry.getTimeStamp();
			}
			
			Arrays.sort(lastModified);
			// With 33 entries sorted ascending, index 3 holds the 30th newest timestamp. Only
			// strictly older entries are removed, so ties at that timestamp all stay and the map
			// can remain above 30.
			long maxTime = lastModified[lastModified.length - CACHED_ITEMS_COUNT];
			
			java.util.Iterator<Map.Entry<TKey,TValue>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?,?> e = it.next();
				if (((CrwsAppData$ICrwsCachedItem)e.getValue()).getTimeStamp() < maxTime)
					it.remove();
			}
		}
	}
	
}
