package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.tt.transit.android.R;

/**
 * Exception remark built from a '|'-separated text.
 */
public class CrwsAppData$CrwsException extends CrwsAppData$CrwsRestriction
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsException> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsException>() {
		public CrwsAppData$CrwsException create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsException(src); }
		public CrwsAppData$CrwsException[] newArray(int size) { return new CrwsAppData$CrwsException[size]; }
	};
	
	
	private final String section;
	private final String reason;
	private final String exceptionId;
	
	
	public CrwsAppData$CrwsException(String sText) {
		// Field 1 is the section, field 2 the reason and field 9 the id. Fewer than 10 fields
		// throws, and createRestrictionIfCan then drops the remark.
		String[] parts = sText.split("\\|");
		this.section = parts[1];
		this.reason = parts[2];
		this.exceptionId = parts[9];
	}
	
	/**
	 * Reads in the same order that save writes, so the two must change together.
	 */
	public CrwsAppData$CrwsException(ApiDataIO$ApiDataInput src) {
		this.section = src.readString();
		this.reason = src.readString();
		this.exceptionId = src.readString();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int flags) {
		dest.write(section);
		dest.write(reason);
		dest.write(exceptionId);
	}
	
	@Override
	public String createTextHtml(CrwsBase$ICrwsContext context) {
		return context.getAndroidContext().getString(R.string.crws_exception) + ": " + section;
	}

	@Override
	public String createDetailUrlIfCan(CrwsBase$ICrwsContext context) {
		// Only ids with the "CD:" prefix get a detail link, built from the id with the prefix
		// removed. All other ids return null.
		if (exceptionId.startsWith("CD:"))
			return "http://m.cd.cz/aktualne/mimoradnost.html?mid=" + exceptionId.substring(3);
		return null;
	}
	
	@Override
	public boolean isException() {
		return true;
	}
	
}
