package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;

/**
 * Platform text and its legend taken from one fixed code entry of a stop.
 */
public class CrwsAppData$CrwsPlatformInfo extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsPlatformInfo> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsPlatformInfo>() {
		public CrwsAppData$CrwsPlatformInfo create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsPlatformInfo(src); }
		public CrwsAppData$CrwsPlatformInfo[] newArray(int size) { return new CrwsAppData$CrwsPlatformInfo[size]; }
	};
	
	private final String platform;
	private final String platformLegend;
	
	public CrwsAppData$CrwsPlatformInfo(CrwsTrains$CrwsFixedCodeInfo c) {
		platform = c.getSText();
		platformLegend = c.getSDesc();
	}
	
	/**
	 * Reads in the same order that save writes, so the two must change together.
	 */
	public CrwsAppData$CrwsPlatformInfo(ApiDataIO$ApiDataInput src) {
		this.platform = src.readString();
		this.platformLegend = src.readString();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int parcelableFlags) {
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
