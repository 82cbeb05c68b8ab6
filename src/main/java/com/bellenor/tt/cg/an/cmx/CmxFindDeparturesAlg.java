/*
 * Defines serializable data types for a departure-finding algorithm: a stop-with-transfer value,
 * two abstract parameter bases that add two stop lists to inherited departure and stop-preview
 * parameters, and a parameter/result pair for finding stops around a location. Each type writes
 * its fields in save and reads them back in the same order in its ApiDataInput constructor, so the
 * two methods must stay in step. Subclasses call the super method first in both directions, so
 * base fields come before their own fields in the stream. The stop and parameter types compare and
 * hash the same fields they serialize.
 */
package com.bellenor.tt.cg.an.cmx;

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
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IStopWithTransfer;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holds only static nested types and has no state of its own.
 */
public class CmxFindDeparturesAlg {
	/**
	 * An immutable stop description whose identity fields stay fixed while clone can swap in a new
	 * time span, distance and accuracy flag.
	 */
	public static class FdStopWithTransfer extends ApiParcelable implements IStopWithTransfer
	{
		/**
		 * Used by readObject and readImmutableList to rebuild stops from a stream; create simply
		 * delegates to the ApiDataInput constructor.
		 */
		public static final ApiCreator<FdStopWithTransfer> CREATOR = new ApiCreator<FdStopWithTransfer>() {
			public FdStopWithTransfer create(ApiDataInput in) { return new FdStopWithTransfer(in); }
			public FdStopWithTransfer[] newArray(int size) { return new FdStopWithTransfer[size]; }
		};
		
		private final String stopWithTransferId;
		private final String ttIdent;
		private final String ttIdentGroup;
		private final boolean outsidePrimRegion;
		private final int stopPriority;
		private final LocPoint locPoint;
		private final Duration timeSpan;
		private final int distance;
		private final boolean isAccurate;

		public FdStopWithTransfer(String stopWithTransferId, String ttIdent, String ttIdentGroup,
				boolean outsidePrimRegion, int stopPriority,
				LocPoint locPoint, Duration timeSpan, int distance, boolean isAccurate)
		{
			this.stopWithTransferId = stopWithTransferId;
			this.ttIdent = ttIdent;
			this.ttIdentGroup = ttIdentGroup;		
			this.outsidePrimRegion = outsidePrimRegion;
			this.stopPriority = stopPriority;
			this.locPoint = locPoint;
			this.timeSpan = timeSpan;
			this.distance = distance;
			this.isAccurate = isAccurate;
		}
		
		/**
		 * Reads the nine fields in exactly the order save writes them. The three leading strings
		 * share a type, so swapping any two here or in save would not fail. The values would just
		 * land in the wrong fields.
		 */
		public FdStopWithTransfer(ApiDataInput in)
		{
			stopWithTransferId = in.readString();
			ttIdent = in.readString();
			ttIdentGroup = in.readString();
			outsidePrimRegion = in.readBoolean();
			stopPriority = in.readInt();
			locPoint = in.readObject(LocPoint.CREATOR);
			timeSpan = in.readDuration();
			distance = in.readInt();
			isAccurate = in.readBoolean();
		}
		@Override public void save(ApiDataOutput out, int flags)
		{
			out.write(stopWithTransferId);
			out.write(ttIdent);
			out.write(ttIdentGroup);
			out.write(outsidePrimRegion);
			out.write(stopPriority);
			// The location is written with the caller's flags and read back through
			// LocPoint.CREATOR in the reading constructor.
			out.write(locPoint, flags);
			out.write(timeSpan);
			out.write(distance);
			out.write(isAccurate);			
		}
		
		@Override public String getStopWithTransferId() { return stopWithTransferId; }
		@Override public String getTtIdent() { return ttIdent; }
		@Override public String getTtIdentGroup() { return ttIdentGroup; }
		@Override public boolean getOutsidePrimRegion() { return outsidePrimRegion; }
		@Override public int getStopPriority() { return stopPriority; }
		@Override public LocPoint getLocPoint() { return locPoint; }
		@Override public Duration getTimeSpan() { return timeSpan; }
		@Override public int getDistance() { return distance; }
		@Override public boolean getIsAccurate() { return isAccurate; }

		/**
		 * Folds all nine fields into a 17/29 polynomial, with booleans adding 1 or 0 and null
		 * objects handled by hashCodeCheckNull. This matches equals, which compares the same nine
		 * fields, so equal stops always hash alike.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + hashCodeCheckNull(stopWithTransferId);
			result = prime * result + hashCodeCheckNull(ttIdent);
			result = prime * result + hashCodeCheckNull(ttIdentGroup);
			result = prime * result + (outsidePrimRegion ? 1 : 0);
			result = prime * result + stopPriority;
			result = prime * result + hashCodeCheckNull(locPoint);
			result = prime * result + hashCodeCheckNull(timeSpan);
			result = prime * result + distance;			
			result = prime * result + (isAccurate ? 1 : 0);
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// instanceof is false for a null argument, so a null obj returns false here.
			if (!(obj instanceof FdStopWithTransfer))
				return false;
			FdStopWithTransfer other = (FdStopWithTransfer) obj;
			if (other == null)
				return false;
			if (!equalsCheckNull(stopWithTransferId, other.stopWithTransferId))
				return false;
			if (!equalsCheckNull(ttIdent, other.ttIdent))
				return false;
			if (!equalsCheckNull(ttIdentGroup, other.ttIdentGroup))
				return false;
			if (outsidePrimRegion != other.outsidePrimRegion)
				return false;
			if (stopPriority != other.stopPriority)
				return false;
			if (!equalsCheckNull(locPoint, other.locPoint))
				return false;
			if (!equalsCheckNull(timeSpan, other.timeSpan))
				return false;
			if (distance != other.distance)
				return false;
			if (isAccurate != other.isAccurate)
				return false;
			return true;
		}


		/**
		 * Returns a new instance rather than changing this one, since every field is final. The
		 * id, both idents, region flag, priority and location are copied unchanged.
		 */
		@Override public FdStopWithTransfer clone(Duration timeSpan, int distance, boolean isAccurate) {
			return new FdStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion, stopPriority, locPoint,
					timeSpan, distance, isAccurate);
		}
	}
	
	
	/**
	 * Abstract parameter base that adds two lists of stops to the inherited departure-search
	 * parameter. It takes part in serialization, equality and hashing through the super calls.
	 */
	public static abstract class FdFindDepartures2Param extends FdFindDeparturesParam {
		private final ImmutableList<FdStopWithTransfer> stopWithTransfers;
		private final ImmutableList<FdStopWithTransfer> dirStopWithTransfers;
		
		public FdFindDepartures2Param(FdAlgId algId,
				IPlaceId placeId, IPlaceId dirPlaceId, LocPoint startLocPoint, DateTime time,
				boolean departs, boolean initialSearch, FdVehStopDirId dirVehStopId,
				ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers) {
			super(algId, placeId, dirPlaceId, startLocPoint, time, departs, initialSearch, dirVehStopId);
			this.stopWithTransfers = stopWithTransfers;
			this.dirStopWithTransfers = dirStopWithTransfers;
		}
		
		/**
		 * super(in) consumes the inherited fields first, then the two lists follow. This mirrors
		 * save, which calls super.save before writing the lists.
		 */
		public FdFindDepartures2Param(ApiDataInput in) {
			super(in);
			stopWithTransfers = in.readImmutableList(FdStopWithTransfer.CREATOR);
			dirStopWithTransfers = in.readImmutableList(FdStopWithTransfer.CREATOR);
		}

		@Override public void save(ApiDataOutput out, int flags)
		{
			super.save(out, flags);
			out.write(stopWithTransfers, flags);
			out.write(dirStopWithTransfers, flags);			
		}

		public ImmutableList<FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }
		public ImmutableList<FdStopWithTransfer> getDirStopWithTransfers() { return dirStopWithTransfers; }

		/**
		 * Caches the hash. HASHCODE_INVALID means not yet computed. The cache only stays correct
		 * if the hashed values never change after construction.
		 */
		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				final int prime = 29;
				int result = super.hashCode();
				result = prime * result + itemsHashCode(stopWithTransfers);
				result = prime * result + itemsHashCode(dirStopWithTransfers);
				// If the computed value happens to equal the sentinel, the replacement is stored
				// instead. Otherwise the cache would look empty and be recomputed on every call.
				// Every call still returns the same value.
				_hash = (result == HASHCODE_INVALID) ? HASHCODE_INVALID_REPLACEMENT : result;
			}
			
			return _hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof FdFindDepartures2Param))
				return false;
			FdFindDepartures2Param other = (FdFindDepartures2Param) obj;
			// super.equals checks the inherited fields before the lists are compared element by
			// element with itemsEqual.
			if (!super.equals(other)) return false;
			if (!itemsEqual(stopWithTransfers, other.stopWithTransfers)) return false;
			if (!itemsEqual(dirStopWithTransfers, other.dirStopWithTransfers)) return false;
			return true;
		}

		
	}
	
	/**
	 * Same pattern as FdFindDepartures2Param, but it extends the stop-preview parameter, whose
	 * constructor takes minPreviewCount where the departure one takes a direction vehicle-stop id.
	 */
	public static abstract class FdGetStopPreviews2Param extends FdGetStopPreviewsParam {
		private final ImmutableList<FdStopWithTransfer> stopWithTransfers;
		private final ImmutableList<FdStopWithTransfer> dirStopWithTransfers;
		
		public FdGetStopPreviews2Param(FdAlgId algId,
				IPlaceId placeId, IPlaceId dirPlaceId, LocPoint startLocPoint, DateTime time,
				boolean departs, boolean initialSearch, int minPreviewCount,
				ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers) {
			super(algId, placeId, dirPlaceId, startLocPoint, time, departs, initialSearch, minPreviewCount);
			this.stopWithTransfers = stopWithTransfers;
			this.dirStopWithTransfers = dirStopWithTransfers;
		}
		
		/**
		 * Reads the base fields through super(in) before the two lists, in the order save writes
		 * them.
		 */
		public FdGetStopPreviews2Param(ApiDataInput in) {
			super(in);
			stopWithTransfers = in.readImmutableList(FdStopWithTransfer.CREATOR);
			dirStopWithTransfers = in.readImmutableList(FdStopWithTransfer.CREATOR);
		}

		@Override public void save(ApiDataOutput out, int flags)
		{
			super.save(out, flags);
			out.write(stopWithTransfers, flags);
			out.write(dirStopWithTransfers, flags);			
		}

		public ImmutableList<FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }
		public ImmutableList<FdStopWithTransfer> getDirStopWithTransfers() { return dirStopWithTransfers; }

		/**
		 * Same lazily computed hash as in FdFindDepartures2Param, including the sentinel
		 * replacement.
		 */
		private int _hash = HASHCODE_INVALID;
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				final int prime = 29;
				int result = super.hashCode();
				result = prime * result + itemsHashCode(stopWithTransfers);
				result = prime * result + itemsHashCode(dirStopWithTransfers);
				_hash = (result == HASHCODE_INVALID) ? HASHCODE_INVALID_REPLACEMENT : result;
			}
			
			return _hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof FdGetStopPreviews2Param))
				return false;
			FdGetStopPreviews2Param other = (FdGetStopPreviews2Param) obj;
			if (!super.equals(other)) return false;
			if (!itemsEqual(stopWithTransfers, other.stopWithTransfers)) return false;
			if (!itemsEqual(dirStopWithTransfers, other.dirStopWithTransfers)) return false;
			return true;
		}

		
	}
	
	/**
	 * Result of a stops-around query. Its list of stops is serialized only when isValidResult() is
	 * true, so error results carry no list.
	 */
	public static class FdFindStopsAroundResult extends Result<FdFindStopsAroundParam>
	{
		public static final ApiCreator<FdFindStopsAroundResult> CREATOR = new ApiCreator<FdFindStopsAroundResult>() {
			public FdFindStopsAroundResult create(ApiDataInput in) { return new FdFindStopsAroundResult(in); }
			public FdFindStopsAroundResult[] newArray(int size) { return new FdFindStopsAroundResult[size]; }
		};
		
		private final ImmutableList<FdStopWithTransfer> stopWithTransfers;
		
		public FdFindStopsAroundResult(FdFindStopsAroundParam param, ITaskError error, ImmutableList<FdStopWithTransfer> stopWithTransfers)
		{
			super(param, error);
			this.stopWithTransfers = stopWithTransfers;
		}
		/**
		 * Whether the list follows in the stream depends on isValidResult() after the base part
		 * has been read. This must match the condition in save, or the reader would try to consume
		 * a list that was never written, or skip one that was. When the result is not valid, the
		 * list is null.
		 */
		public FdFindStopsAroundResult(ApiDataInput in) {
			super(in);
			if (isValidResult())
				stopWithTransfers = in.readImmutableList(FdStopWithTransfer.CREATOR);
			else
				stopWithTransfers = null;
		}
		@Override public void save(ApiDataOutput out, int flags)
		{
			super.save(out, flags);
			if (isValidResult())
				out.write(stopWithTransfers, flags);
		}
		
		public ImmutableList<FdStopWithTransfer> getStopWithTransfers() { return stopWithTransfers; }		
	}
	
	/**
	 * Abstract parameter for finding stops around a location. It carries a group id, a place id,
	 * the current location and a departs flag, and supplies an error result through
	 * createErrorResult.
	 */
	public static abstract class FdFindStopsAroundParam extends Param
	{
		private final IGroupId groupId;
		private final IPlaceId placeId;
		private final LocPoint currentLocPoint;
		private final boolean departs;
		

		public FdFindStopsAroundParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint, boolean departs)
		{
			this.groupId = groupId;
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
			this.departs = departs;
		}
		public FdFindStopsAroundParam(ApiDataInput in) {
			// The two interface-typed ids use readParcelableWithName, matching writeWithName in
			// save. The concrete LocPoint is read through its own CREATOR.
			groupId = in.readParcelableWithName();
			placeId = in.readParcelableWithName();
			currentLocPoint = in.readObject(LocPoint.CREATOR);
			departs = in.readBoolean();
		}
		@Override public void save(ApiDataOutput out, int flags)
		{
			out.writeWithName(groupId, flags);
			out.writeWithName(placeId, flags);
			out.write(currentLocPoint, flags);
			out.write(departs);
		}

		
		public IGroupId getGroupId() { return groupId; }
		public IPlaceId getPlaceId() { return placeId; }
		public LocPoint getCurrentLocPoint() { return currentLocPoint; }
		public boolean getDeparts() { return departs; }

		/**
		 * Uses the same 17/29 scheme over the four fields that equals compares. A null field
		 * contributes whatever hashCodeCheckNull returns for null.
		 */
		@Override
		public int hashCode() {
			final int prime = 29;
			int result = 17;
			result = prime * result + hashCodeCheckNull(groupId);
			result = prime * result + hashCodeCheckNull(placeId);
			result = prime * result + hashCodeCheckNull(currentLocPoint);
			result = prime * result + (departs ? 1 : 0);
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof FdFindStopsAroundParam))
				return false;
			FdFindStopsAroundParam other = (FdFindStopsAroundParam) obj;
			if (other == null)
				return false;
			if (!equalsCheckNull(groupId, other.groupId))
				return false;
			if (!equalsCheckNull(placeId, other.placeId))
				return false;
			if (!equalsCheckNull(currentLocPoint, other.currentLocPoint))
				return false;
			if (departs != other.departs)
				return false;
			return true;
		}
		
		/**
		 * Builds a result that holds this parameter, the given error and a null list. That null
		 * list is also what the reading constructor produces when isValidResult() is false.
		 */
		@Override
		public FdFindStopsAroundResult createErrorResult(ITaskError error)
		{
			return new FdFindStopsAroundResult(this, error, null);
		}
	}	
}
