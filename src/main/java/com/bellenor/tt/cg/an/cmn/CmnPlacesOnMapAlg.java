/*
 * Request and result types for loading the places inside a map area. PmGetPlacesOnMapParam holds
 * the area bounds, the zoom level and a PmAlgId naming the group and its custom places.
 * PmGetPlacesOnMapResult carries the place descriptions, written with their type names so that
 * stations and custom places can be mixed in one list. Each type serializes its fields in the same
 * order it reads them.
 */
package com.bellenor.tt.cg.an.cmn;

import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.itemsEqual;
import static com.bellenor.liban.utils.EqualsUtils.itemsHashCode;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.google.common.collect.ImmutableList;

public class CmnPlacesOnMapAlg
{
	// tu ziskaine desc, mozu sa tam namixovat rozne typy (stanice, custom)
	public static class PmGetPlacesOnMapResult extends Result<PmGetPlacesOnMapParam>
	{
		/**
		 * Null when the result holds an error.
		 */
		public final ImmutableList<IPlaceDesc> places;

		public PmGetPlacesOnMapResult(PmGetPlacesOnMapParam algParam, ITaskError errorState, ImmutableList<IPlaceDesc> places)
		{
			super(algParam, errorState);
			this.places = places;
		}

		/**
		 * The place list is in the stream only for a valid result, so this check must match the
		 * one in save.
		 */
		public PmGetPlacesOnMapResult(ApiDataInput input)
		{
			super(input);
			if(isValidResult())
			{
				this.places = input.<IPlaceDesc>readImmutableListWithNames();
			}
			else
			{
				this.places = null;
			}
		}

		public void save(ApiDataOutput output, int flags)
		{
			super.save(output, flags);
			if(isValidResult())
				output.writeWithNames(places, flags);
		}


		public static final ApiCreator<PmGetPlacesOnMapResult> CREATOR = new ApiCreator<PmGetPlacesOnMapResult>()
		{
			public PmGetPlacesOnMapResult create(ApiDataInput input)
			{
				return new PmGetPlacesOnMapResult(input);
			}

			public PmGetPlacesOnMapResult[] newArray(int size)
			{
				return new PmGetPlacesOnMapResult[size];
			}
		};
	}

	/**
	 * Two requests are equal only when the algorithm id, both corners and the zoom all match.
	 */
	public abstract static class PmGetPlacesOnMapParam extends Param
	{
		public final PmAlgId pmAlgId;
		/**
		 * The area is given by its south-west and north-east corners.
		 */
		public final LocPoint southWestBound; // SW x,y
		public final LocPoint northEastBound; // NE x,y
		public final int zoomLevel;


		public PmGetPlacesOnMapParam(PmAlgId pmAlgId, LocPoint southWestBound, LocPoint northEastBound, int zoomLevel)
		{
			this.pmAlgId = pmAlgId;
			this.southWestBound = southWestBound;
			this.northEastBound = northEastBound;
			this.zoomLevel = zoomLevel;
		}

		public PmGetPlacesOnMapParam(ApiDataInput input)
		{
			this.pmAlgId = input.readParcelableWithName();
			this.southWestBound = input.readObject(LocPoint.CREATOR);
			this.northEastBound = input.readObject(LocPoint.CREATOR);
			this.zoomLevel = input.readInt();
		}

		public void save(ApiDataOutput output, int flags)
		{
			output.writeWithName(pmAlgId, flags);
			output.write(southWestBound, flags);
			output.write(northEastBound, flags);
			output.write(zoomLevel);
		}

		/**
		 * An error result carries no places, so places is null.
		 */
		public PmGetPlacesOnMapResult createErrorResult(ITaskError errorState)
		{
			return new PmGetPlacesOnMapResult(this, errorState, null);
		}

		@Override
		public int hashCode()
		{
			int hashCode = 17;
			hashCode = 29 * hashCode + hashCodeCheckNull(pmAlgId);
			hashCode = 29 * hashCode + hashCodeCheckNull(southWestBound);
			hashCode = 29 * hashCode + hashCodeCheckNull(northEastBound);
			hashCode = 29 * hashCode + zoomLevel;
			return hashCode;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(!(obj instanceof PmGetPlacesOnMapParam))
				return false;

			PmGetPlacesOnMapParam other = (PmGetPlacesOnMapParam)obj;
			if(other == null ||
					!equalsCheckNull(pmAlgId, other.pmAlgId) ||
					!equalsCheckNull(southWestBound, other.southWestBound) ||
					!equalsCheckNull(northEastBound, other.northEastBound) ||
					zoomLevel != other.zoomLevel)
				return false;
			else
				return true;
		}
	}

	/**
	 * Identifies the data set to search: a group plus its custom places. The hash is computed once
	 * and cached in _hash, which is correct only while the custom places do not change.
	 */
	public static abstract class PmAlgId extends ApiParcelable
	{
		/**
		 * HASHCODE_INVALID marks that the hash has not been computed yet.
		 */
		private int _hash = HASHCODE_INVALID;

		public final IGroupId groupId;
		public final ImmutableList<ICustomPlace> customPlaces;


		public PmAlgId(IGroupId groupId, ImmutableList<ICustomPlace> customPlaces)
		{
			this.groupId = groupId;
			this.customPlaces = customPlaces;
		}

		public PmAlgId(ApiDataInput input)
		{
			this.groupId = input.readParcelableWithName();
			this.customPlaces = input.<ICustomPlace>readImmutableListWithNames();
		}

		public IGroupId getGroupId()
		{
			return groupId;
		}

		public void save(ApiDataOutput output, int flags)
		{
			output.writeWithName(groupId, flags);
			output.writeWithNames(customPlaces, flags);
		}




		@Override
		public int hashCode()
		{
			if(_hash == HASHCODE_INVALID)
			{
				int hashCode = 17;
				hashCode = 29 * hashCode + hashCodeCheckNull(groupId);
				hashCode = 29 * hashCode + itemsHashCode(customPlaces);

				// A computed hash equal to the sentinel is swapped for the replacement value;
				// otherwise it would look uncomputed and be recalculated on every call.
				if(hashCode == HASHCODE_INVALID)
					hashCode = HASHCODE_INVALID_REPLACEMENT;

				_hash = hashCode;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(!(obj instanceof PmAlgId))
				return false;

			PmAlgId other = (PmAlgId)obj;
			// Custom places are compared item by item, in the same way they feed into the hash.
			if(other == null ||
					!equalsCheckNull(groupId, other.groupId) ||
					!itemsEqual(customPlaces, other.customPlaces))
				return false;
			else
				return true;
		}
	}
}
