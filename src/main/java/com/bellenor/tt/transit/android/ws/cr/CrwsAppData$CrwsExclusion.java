package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.tt.transit.android.R;

/**
 * Exclusion remark built from a '|'-separated text.
 */
public class CrwsAppData$CrwsExclusion extends CrwsAppData$CrwsRestriction
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsExclusion> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsExclusion>() {
		public CrwsAppData$CrwsExclusion create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsExclusion(src); }
		public CrwsAppData$CrwsExclusion[] newArray(int size) { return new CrwsAppData$CrwsExclusion[size]; }
	};

	private final String section;
	private final String exclusionId;
	private final String provisionId;
	private final String date;
	
	
	public CrwsAppData$CrwsExclusion(String sText) {
		String[] parts = sText.split("\\|");
		// Field 5 is a comma list of id, provision id and date. Fewer than 6 fields or 3 items
		// throws, and createRestrictionIfCan then drops the remark.
		String[] parts2 = parts[5].split(",");
		this.section = parts[1];
		this.exclusionId = parts2[0];
		this.provisionId = parts2[1];
		this.date = parts2[2];
	}
	
	/**
	 * Reads in the same order that save writes, so the two must change together.
	 */
	public CrwsAppData$CrwsExclusion(ApiDataIO$ApiDataInput src) {
		this.section = src.readString();
		this.exclusionId = src.readString();
		this.provisionId = src.readString();
		this.date = src.readString();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int flags) {
		dest.write(section);
		dest.write(exclusionId);
		dest.write(provisionId);
		dest.write(date);
	}
	
	@Override
	public String createTextHtml(CrwsBase$ICrwsContext context) {
		return context.getAndroidContext().getString(R.string.crws_exclusion) + ": " + section;
	}

	@Override
	public String createDetailUrlIfCan(CrwsBase$ICrwsContext context) {
		// Only "CD:" ids get a link. It is built from the id without the prefix, the provision id
		// and the date. Otherwise null.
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
