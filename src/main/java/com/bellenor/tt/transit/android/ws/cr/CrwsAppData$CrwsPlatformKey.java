package com.bellenor.tt.transit.android.ws.cr;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

/**
 * Identifies a stop by station key and minutes since midnight, so platform lookups need no date.
 */
public class CrwsAppData$CrwsPlatformKey extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsPlatformKey> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsPlatformKey>() {
		public CrwsAppData$CrwsPlatformKey create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsPlatformKey(src); }
		public CrwsAppData$CrwsPlatformKey[] newArray(int size) { return new CrwsAppData$CrwsPlatformKey[size]; }
	};
	
	private final long stationId;
	private final int depTimeOfDay;
	
	
	public CrwsAppData$CrwsPlatformKey(CrwsTrains$CrwsTrainRouteInfo c) {
		stationId = c.getOStation().getIKey();
		// Uses the departure time, falling back to the arrival time when departure is empty.
		depTimeOfDay = convertTimeOfDay((TextUtils.isEmpty(c.getSDepTime()) ? c.getSArrTime() : c.getSDepTime()));
	}
	
	// "HH:mm" -> minutes since midnight, hours wrapped to 0..23
	private static int convertTimeOfDay(String s) {
		String[] parts = s.split(":");
		// "08:05" gives 485 and "25:10" gives 70. Malformed text throws, and CrwsTrip then skips
		// that stop.
		return (Integer.parseInt(parts[0]) % 24) * 60 + Integer.parseInt(parts[1]);
	}
	
	public CrwsAppData$CrwsPlatformKey(long stationId, int depTimeOfDay) {
		this.stationId = stationId;
		this.depTimeOfDay = depTimeOfDay;
	}
	
	public CrwsAppData$CrwsPlatformKey(ApiDataIO$ApiDataInput src) {
		this.stationId = src.readLong();
		this.depTimeOfDay = src.readInt();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int parcelableFlags) {
		dest.write(this.stationId);
		dest.write(this.depTimeOfDay);
	}
	
	@Override
	public int hashCode() {
		int hash = 17;
		// Folds the 64-bit station id into an int by XOR of its two halves.
		hash = hash * 29 + (int)(this.stationId ^ (this.stationId >>> 32));
		hash = hash * 29 + this.depTimeOfDay;
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CrwsAppData$CrwsPlatformKey))
			return false;
		CrwsAppData$CrwsPlatformKey o = (CrwsAppData$CrwsPlatformKey)obj;
		if (o == null)
			return false;
		if (this.stationId != o.stationId)
			return false;
		if (this.depTimeOfDay != o.depTimeOfDay)
			return false;
		return true;
	}
	
}
