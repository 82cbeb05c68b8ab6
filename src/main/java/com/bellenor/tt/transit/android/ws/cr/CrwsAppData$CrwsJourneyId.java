package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.base.ApiBase$ApiCreator;
import com.bellenor.liban.base.ApiBase$ApiParcelable;
import com.bellenor.liban.base.ApiDataIO$ApiDataInput;
import com.bellenor.liban.base.ApiDataIO$ApiDataOutput;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips$ITripSectionId;
import com.google.common.collect.ImmutableList;

/**
 * Identity of a journey as its ordered list of trip section ids, used as a cache key.
 */
public class CrwsAppData$CrwsJourneyId extends ApiBase$ApiParcelable
{
	public static final ApiBase$ApiCreator<CrwsAppData$CrwsJourneyId> CREATOR = new ApiBase$ApiCreator<CrwsAppData$CrwsJourneyId>() {
		public CrwsAppData$CrwsJourneyId create(ApiDataIO$ApiDataInput src) { return new CrwsAppData$CrwsJourneyId(src); }
		public CrwsAppData$CrwsJourneyId[] newArray(int size) { return new CrwsAppData$CrwsJourneyId[size]; }
	};
	
	private final ImmutableList<CmnTrips$ITripSectionId> tripSectionIds;
	/**
	 * Lazily computed hash. HASHCODE_INVALID means it has not been computed yet.
	 */
	private int _hash = EqualsUtils.HASHCODE_INVALID;
	
	/**
	 * The list is kept as given. The cached hash relies on it never changing.
	 */
	public CrwsAppData$CrwsJourneyId(ImmutableList<CmnTrips$ITripSectionId> tripSectionIds) {
		this.tripSectionIds = tripSectionIds;
	}
	
	public CrwsAppData$CrwsJourneyId(ApiDataIO$ApiDataInput src) {
		this.tripSectionIds = src.readImmutableListWithNames();
	}
	
	@Override
	public void save(ApiDataIO$ApiDataOutput dest, int parcelableFlags) {
		dest.writeWithNames(this.tripSectionIds, parcelableFlags);
	}
	
	public ImmutableList<CmnTrips$ITripSectionId> getTripSectionIds() {
		return tripSectionIds;
	}
	
	@Override
	public int hashCode() {
		if (this._hash == EqualsUtils.HASHCODE_INVALID) {
			int hash = 493;
			hash += EqualsUtils.itemsHashCode(this.tripSectionIds);
			// A real hash that equals the sentinel is remapped, otherwise it would be recomputed
			// on every call.
			if (hash == EqualsUtils.HASHCODE_INVALID)
				hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			this._hash = hash;
		}
		return this._hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof CrwsAppData$CrwsJourneyId))
			return false;
		CrwsAppData$CrwsJourneyId o = (CrwsAppData$CrwsJourneyId)obj;
		if (o == null)
			return false;
		// Equality depends only on the section ids, which matches hashCode.
		if (!EqualsUtils.itemsEqual(this.tripSectionIds, o.tripSectionIds))
			return false;
		return true;
	}
	
}
