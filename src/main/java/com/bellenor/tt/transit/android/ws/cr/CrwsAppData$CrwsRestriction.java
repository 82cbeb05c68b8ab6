package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.utils.LogUtils;

public abstract class CrwsAppData$CrwsRestriction extends ApiBase$ApiParcelable
{
	public abstract String createTextHtml(CrwsBase$ICrwsContext context);
	public abstract String createDetailUrlIfCan(CrwsBase$ICrwsContext context);
	public abstract boolean isException();
	
	/**
	 * Type 8192 becomes an exclusion and 16384 an exception. Other types, and texts that fail to
	 * parse, give null so callers skip them.
	 */
	public static CrwsAppData$CrwsRestriction createRestrictionIfCan(CrwsTrains$CrwsRemarkInfo info) {
		try {
			switch (info.getIType()) {
				case 8192: return new CrwsAppData$CrwsExclusion(info.getSText());
				case 16384: return new CrwsAppData$CrwsException(info.getSText());
				default : return null;
			}
		}
		catch (Exception e) { LogUtils.e("CrwsRemarkInfo", "Exception while parsing remarkInfo", e); }
		return null;
	}
}
