package com.bellenor.tt.transit.android.ws.cr;

/**
 * CrwsAppDataCache uses this timestamp to keep only the newest entries.
 */
public interface CrwsAppData$ICrwsCachedItem
{
	public long getTimeStamp();
}
