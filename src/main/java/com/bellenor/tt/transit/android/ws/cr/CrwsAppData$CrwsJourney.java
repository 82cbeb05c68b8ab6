package com.bellenor.tt.transit.android.ws.cr;

import android.os.SystemClock;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiBase$IApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cached journey holding its trips keyed by section id, its restrictions and its price. The
 * timestamp decides cache trimming.
 */
public class CrwsAppData$CrwsJourney extends ApiBase$ApiParcelable implements CrwsAppData$ICrwsCachedItem
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsJourney> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsJourney>() {
		public CrwsAppData$CrwsJourney create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsJourney(src); }
		public CrwsAppData$CrwsJourney[] newArray(int size) { return new CrwsAppData$CrwsJourney[size]; }
	};
	
	private final CrwsAppData$CrwsJourneyId journeyId;
	private final long timeStamp;
	private final ImmutableMap<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip> trips;
	private final CrwsAppData$CrwsRestrictions restrictions;
	private final String price;
	
	public CrwsAppData$CrwsJourney(CrwsAppData$CrwsJourneyId journeyId, CrwsConnections$CrwsConnectionInfo info, Set<? extends String> platformKeyIds)
	{
		this.journeyId = journeyId;
		// Milliseconds since boot, unaffected by wall-clock changes. It is compared only with
		// other elapsedRealtime values.
		this.timeStamp = SystemClock.elapsedRealtime();
		HashMap<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip> tripsMap = new HashMap<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip>();
		// Trains are paired with section ids by position, so the counts must agree. On a mismatch
		// no trips are stored and the journey keeps only its restrictions and price.
		if (info.getAoTrains().size() == journeyId.getTripSectionIds().size()) {
			for (int i = 0; i < journeyId.getTripSectionIds().size(); ++i) {
				try {
					CrwsConnections$CrwsConnectionTrainInfo trainInfo = info.getAoTrains().get(i);
					CmnTrips$ITripSectionId tripId = journeyId.getTripSectionIds().get(i);
					// The case-insensitive route name check guards the positional pairing. A leg
					// that mismatches or fails to parse is logged and skipped, so trips may hold
					// fewer entries than there are sections.
					if (EqualsUtils.equalsCheckNull(trainInfo.getOTrainData().getOInfo().getSNum1().toLowerCase(), tripId.getRouteShortName().toLowerCase()))
						tripsMap.put(tripId, new CrwsAppData$CrwsTrip(tripId, trainInfo, platformKeyIds));
					else
						LogUtils.e("CrwsJourney", "Different route names");
				}
				catch (Exception ex) { LogUtils.e("CrwsJourney", "Exception while parsing trip", ex); }
			}
		}
		else LogUtils.e("CrwsJourney", "Trip counts mismatch");
		this.trips = ImmutableMap.copyOf(tripsMap);
		this.restrictions = new CrwsAppData$CrwsRestrictions(info.getORemarks().getAoRemarks());
		this.price = info.getSPrice();
	}
	
	/**
	 * Reads in exactly the order of save: id, timestamp, trip count, then key/value pairs,
	 * restrictions and price.
	 */
	public CrwsAppData$CrwsJourney(ApiDataIO$ApiDataInput src) {
		this.journeyId = src.readObject(CrwsAppData$CrwsJourneyId.CREATOR);
		this.timeStamp = src.readLong();
		int tripsCount = src.readInt();
		ImmutableMap.Builder<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip> tripsMapBuilder = ImmutableMap.builder();
		// ImmutableMap.Builder.build throws on duplicate keys, so stored data must hold unique
		// section ids.
		for (int i = 0; i < tripsCount; ++i)
			tripsMapBuilder.put(src.<CmnTrips$ITripSectionId>readParcelableWithName(), src.readObject(CrwsAppData$CrwsTrip.CREATOR));
		this.trips = tripsMapBuilder.build();
		this.restrictions = src.readObject(CrwsAppData$CrwsRestrictions.CREATOR);
		this.price = src.readString();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int parcelableFlags) {
		dest.write(this.journeyId, parcelableFlags);
		dest.write(this.timeStamp);
		dest.write(this.trips.size());
		for (Map.Entry<CmnTrips$ITripSectionId, ? extends ApiBase$IApiParcelable> en : this.trips.entrySet()) {
			// Keys use writeWithName and values use write. The reading constructor mirrors this
			// pairing.
			dest.writeWithName(en.getKey(), parcelableFlags);
			dest.write(en.getValue(), parcelableFlags);
		}
		dest.write(this.restrictions, parcelableFlags);
		dest.write(this.price);
	}
	
	public CrwsAppData$CrwsJourneyId getJourneyId() {
		return journeyId;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public ImmutableMap<CmnTrips$ITripSectionId, CrwsAppData$CrwsTrip> getTrips() {
		return trips;
	}
	
	public CrwsAppData$CrwsRestrictions getRestrictions() {
		return restrictions;
	}
	
	public String getPrice() {
		return price;
	}
	
}
