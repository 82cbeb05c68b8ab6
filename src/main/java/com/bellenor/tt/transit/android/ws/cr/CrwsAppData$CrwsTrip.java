package com.bellenor.tt.transit.android.ws.cr;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cached data for one trip section: platforms per stop, restrictions and delay. The timestamp
 * serves cache trimming and limits how long the delay is shown.
 */
public class CrwsAppData$CrwsTrip extends ApiBase$ApiParcelable implements CrwsAppData$ICrwsCachedItem
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsTrip> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsTrip>() {
		public CrwsAppData$CrwsTrip create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsTrip(src); }
		public CrwsAppData$CrwsTrip[] newArray(int size) { return new CrwsAppData$CrwsTrip[size]; }
	};
	
	private final CmnTrips$ITripSectionId tripSectionId;
	private final long timeStamp;
	private final ImmutableMap<CrwsAppData$CrwsPlatformKey, CrwsAppData$CrwsPlatformInfo> platformInfos;
	private final CrwsAppData$CrwsRestrictions restrictions;
	private final int delay;
	private final String delayMsg;
	private final boolean delayFromTable;
	
	public CrwsAppData$CrwsTrip(CmnTrips$ITripSectionId tripSectionId, CrwsConnections$CrwsConnectionTrainInfo info, Set<? extends String> platformKeyIds)
	{
		this.tripSectionId = tripSectionId;
		this.timeStamp = SystemClock.elapsedRealtime();
		HashMap<CrwsAppData$CrwsPlatformKey, CrwsAppData$CrwsPlatformInfo> platformInfosMap = new HashMap<CrwsAppData$CrwsPlatformKey, CrwsAppData$CrwsPlatformInfo>();
		// Each route stop contributes at most one platform: the first fixed code with non-empty
		// text whose description is in platformKeyIds. A stop that fails to parse is logged and
		// skipped, and the others are kept.
		for (CrwsTrains$CrwsTrainRouteInfo c : info.getOTrainData().getAoRoute()) {
			try {
				for (CrwsTrains$CrwsFixedCodeInfo co : c.getAoFixedCodes()) {
					if (!TextUtils.isEmpty(co.getSText()) && platformKeyIds.contains(co.getSDesc())) {
						// Two stops with the same station and time of day share a key, so the
						// later stop overwrites the earlier one.
						platformInfosMap.put(new CrwsAppData$CrwsPlatformKey(c), new CrwsAppData$CrwsPlatformInfo(co));
						break;
					}
				}
			}
			catch (Exception ex) { LogUtils.e("CrwsTrainRouteInfo", "Exception while parsing trainRouteInfo", ex); }
		}
		this.platformInfos = ImmutableMap.copyOf(platformInfosMap);
		this.restrictions = new CrwsAppData$CrwsRestrictions(info.getOTrainData().getORemarks().getAoRemarks());
		this.delay = info.getIDelay();
		this.delayMsg = info.getSDelay();
		this.delayFromTable = info.getBFromTable();
	}
	
	/**
	 * Reads in exactly the order of save.
	 */
	public CrwsAppData$CrwsTrip(ApiDataIO$ApiDataInput src) {
		this.tripSectionId = src.<CmnTrips$ITripSectionId>readParcelableWithName();
		this.timeStamp = src.readLong();
		int platformInfosCount = src.readInt();
		ImmutableMap.Builder<CrwsAppData$CrwsPlatformKey, CrwsAppData$CrwsPlatformInfo> platformInfosMapBuilder = ImmutableMap.builder();
		for (int i = 0; i < platformInfosCount; ++i)
			platformInfosMapBuilder.put(src.readObject(CrwsAppData$CrwsPlatformKey.CREATOR), src.readObject(CrwsAppData$CrwsPlatformInfo.CREATOR));
		this.platformInfos = platformInfosMapBuilder.build();
		this.restrictions = src.readObject(CrwsAppData$CrwsRestrictions.CREATOR);
		this.delay = src.readInt();
		this.delayMsg = src.readString();
		this.delayFromTable = src.readBoolean();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int parcelableFlags) {
		dest.writeWithName(this.tripSectionId, parcelableFlags);
		dest.write(this.timeStamp);
		dest.write(this.platformInfos.size());
		for (Map.Entry<CrwsAppData$CrwsPlatformKey, CrwsAppData$CrwsPlatformInfo> en : this.platformInfos.entrySet()) {
			dest.write(en.getKey(), parcelableFlags);
			dest.write(en.getValue(), parcelableFlags);
		}
		dest.write(this.restrictions, parcelableFlags);
		dest.write(this.delay);
		dest.write(this.delayMsg);
		dest.write(this.delayFromTable);
	}
	
	public CmnTrips$ITripSectionId getTripSectionId() {
		return tripSectionId;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public ImmutableMap<CrwsAppData$CrwsPlatformKey, CrwsAppData$CrwsPlatformInfo> getPlatformInfos() {
		return platformInfos;
	}
	
	public CrwsAppData$CrwsRestrictions getRestrictions() {
		return restrictions;
	}
	
	public String getDelayTextHtmlIfCan(CrwsBase$ICrwsContext c, boolean spacesIfDisabled) {
		// Shown only when the delay came from the table and the entry is at most 10 minutes
		// (600,000 ms) from now in either direction. Otherwise the result is "".
		if (this.delayFromTable && Math.abs(this.timeStamp - SystemClock.elapsedRealtime()) <= (10 * 60 * 1000)) {
			Context context = c.getAndroidContext();
			// A server message takes priority. Otherwise a non-negative delay fills the ^d^
			// placeholder, with 0 shown as the on-time text. A negative delay without a message
			// gives "".
			String delayS = !TextUtils.isEmpty(this.delayMsg) ? this.delayMsg :
				((this.delay >= 0) ? context.getString(R.string.crws_delay_from_info_table).replace("^d^",
						(this.delay == 0 ? context.getString(R.string.delay_on_time) : TimeAndDistanceUtils.getDurationMinutesToString(context, this.delay, 0))) : "");
			
			if (!TextUtils.isEmpty(delayS))
				return (spacesIfDisabled ? CustomHtml.getHardSpaces2(2) + "("+ delayS + ")" : delayS);
		}
		return "";
	}
	
}
