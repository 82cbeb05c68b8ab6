package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.google.common.collect.ImmutableList;

/**
 * Parsed restrictions with counts of each kind computed once.
 */
public class CrwsAppData$CrwsRestrictions extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsRestrictions> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsRestrictions>() {
		public CrwsAppData$CrwsRestrictions create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsRestrictions(src); }
		public CrwsAppData$CrwsRestrictions[] newArray(int size) { return new CrwsAppData$CrwsRestrictions[size]; }
	};
	
	final private ImmutableList<CrwsAppData$CrwsRestriction> restrictions;
	final private int exceptionsCount;
	final private int exclusionsCount;
	
	public CrwsAppData$CrwsRestrictions(ImmutableList<CrwsTrains$CrwsRemarkInfo> remarkInfos) {
		int exceptionsCount = 0;
		int exclusionsCount = 0;
		ImmutableList.Builder<CrwsAppData$CrwsRestriction> restrBuilder = ImmutableList.builder();
		for (CrwsTrains$CrwsRemarkInfo remarkInfo : remarkInfos) {
			CrwsAppData$CrwsRestriction r = CrwsAppData$CrwsRestriction.createRestrictionIfCan(remarkInfo);
			// Unknown or unparsable remarks are dropped, so the list can be shorter than
			// remarkInfos. The two counts always sum to the list size.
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
	
	public CrwsAppData$CrwsRestrictions(ApiDataIO$ApiDataInput src) {
		// Counts are restored as stored, not recounted. The read order matches save.
		this.restrictions = src.readImmutableListWithNames();
		this.exceptionsCount = src.readInt();
		this.exclusionsCount = src.readInt();
	}

	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int parcelableFlags) {
		// The list mixes both subclasses and is written and read with the WithNames pair.
		dest.writeWithNames(this.restrictions, parcelableFlags);
		dest.write(this.exceptionsCount);
		dest.write(this.exclusionsCount);
	}
	
	public ImmutableList<CrwsAppData$CrwsRestriction> getRestrictions() {
		return restrictions;
	}
	
	public int getExceptionsCount() {
		return exceptionsCount;
	}
	
	public int getExclusionsCount() {
		return exclusionsCount;
	}
	
}
