/*
 * Defines serializable value types for finding path stops and passing them to a journey search: a
 * category id paired with algorithm parameters, a stop with transfer data, a list of such stops,
 * an abstract search parameter carrying those lists, and a request/result pair for finding path
 * stops. Each type writes its fields in save in the same order its ApiDataInput constructor reads
 * them back, and each concrete type has a static CREATOR so readers can rebuild it from a stream.
 * FjFindPathStopsResult holds an ImmutableList of FjStopList, the same type FjFindJourneys2Param
 * carries as pathStops. Equality and hashing go field by field through EqualsUtils, and the
 * list-bearing types cache their hash code.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IStopWithTransfer;
import com.google.common.collect.ImmutableList;

import org.joda.time.Duration;

/**
 * Holder for nested static types only; it has no fields or methods of its own.
 */
public class CmxFindJourneysAlg {
	// ====================================================================================================
	public static class FjPathStopsParamsTtCat extends ApiBase.ApiParcelable {

		// ================================================================================================
		public final static ApiBase.ApiCreator<FjPathStopsParamsTtCat> CREATOR = new ApiBase.ApiCreator<FjPathStopsParamsTtCat>() {
			// Rebuilds an instance through the stream constructor, so whatever that constructor
			// reads must match what save wrote.
			@Override public FjPathStopsParamsTtCat create(ApiDataInput src) {
				return new FjPathStopsParamsTtCat(src);
			}

			// Supplies typed arrays for readers that need an array of this type rather than a
			// single instance.
			@Override public FjPathStopsParamsTtCat[] newArray(int size) {
				return new FjPathStopsParamsTtCat[size];
			}
		};

		// ================================================================================================
		private final int ttCatId;
		/**
		 * Algorithm parameters tied to ttCatId; hashing and equality go through the null-checking
		 * helpers, so a null value is handled there.
		 */
		private final FjAlgParams ttFjAlgParams;

		// ================================================================================================

		public FjPathStopsParamsTtCat(int ttCatId, FjAlgParams ttFjAlgParams) {
			super();
			this.ttCatId = ttCatId;
			this.ttFjAlgParams = ttFjAlgParams;
		}

		/**
		 * Reads the int first, then the parameter object, the same order save writes them;
		 * swapping either side would misread the stream.
		 */
		public FjPathStopsParamsTtCat(ApiDataInput src) {
			ttCatId = src.readInt();
			ttFjAlgParams = src.readObject(FjAlgParams.CREATOR);
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			// Write order here is the contract the stream constructor depends on.
			dest.write(ttCatId);
			dest.write(ttFjAlgParams, flags);
		}

		public int getTtCatId() {
			return ttCatId;
		}

		public FjAlgParams getTtFjAlgParams() {
			return ttFjAlgParams;
		}

		// ================================================================================================
		@Override
		public int hashCode() {
			// Seeds with 17 and folds each field in with a factor of 29; for ttCatId 3 the step
			// below gives 29*17+3 = 496, then 29*496 plus the parameters' hash.
			int result = 17;
			result = 29 * result + ttCatId;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(ttFjAlgParams);

			return result;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that)
				return true;

			// instanceof is false for null as well as for unrelated types, so both return false
			// here before the cast.
			if (!(that instanceof FjPathStopsParamsTtCat))
				return false;

			FjPathStopsParamsTtCat thatObj = (FjPathStopsParamsTtCat)that;
			return thatObj != null &&
					this.ttCatId == thatObj.ttCatId &&
					EqualsUtils.equalsCheckNull(this.ttFjAlgParams, thatObj.ttFjAlgParams);
		}
	}

	// ====================================================================================================
	public static class FjStopList extends ApiBase.ApiParcelable {

		// ================================================================================================
		public final static ApiBase.ApiCreator<FjStopList> CREATOR = new ApiBase.ApiCreator<FjStopList>() {
			// Delegates to the stream constructor, which reads a single immutable list of stops.
			@Override public FjStopList create(ApiDataInput src) {
				return new FjStopList(src);
			}

			@Override public FjStopList[] newArray(int size) {
				return new FjStopList[size];
			}
		};

		// ================================================================================================
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		/**
		 * Ordered stops making up one list; the cached hash below relies on this final, immutable
		 * list never changing after construction.
		 */
		private final ImmutableList<FjStopWithTransfer> stopWithTransfers;

		// ================================================================================================

		public FjStopList(ImmutableList<FjStopWithTransfer> stopWithTransfers) {
			super();
			this.stopWithTransfers = stopWithTransfers;
		}

		public FjStopList(ApiDataInput src) {
			// Reads the list with the element CREATOR, matching the single write in save.
			this.stopWithTransfers = src.readImmutableList(FjStopWithTransfer.CREATOR);
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(stopWithTransfers, flags);
		}

		public ImmutableList<FjStopWithTransfer> getStopWithTransfers() {
			return stopWithTransfers;
		}

		// ================================================================================================
		@Override
		public int hashCode() {
			// HASHCODE_INVALID marks "not yet computed"; the first call computes and stores the
			// value, later calls return it directly.
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + EqualsUtils.itemsHashCode(stopWithTransfers);

				// A computed value that happens to equal the sentinel is swapped for the
				// replacement, otherwise every call would see "not computed" and recompute.
				_hash = (result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result);
			}
			return _hash;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that)
				return true;

			if (!(that instanceof FjStopList))
				return false;

			FjStopList thatObj = (FjStopList)that;
			// Compares the two lists item by item, which agrees with the item-based hash above.
			return thatObj != null &&
					EqualsUtils.itemsEqual(this.stopWithTransfers, thatObj.stopWithTransfers);
		}
	}

	// ====================================================================================================
	public static class FjStopWithTransfer extends ApiBase.ApiParcelable implements IStopWithTransfer {

		// ================================================================================================
		public final static ApiBase.ApiCreator<FjStopWithTransfer> CREATOR = new ApiBase.ApiCreator<FjStopWithTransfer>() {
			// Delegates to the stream constructor, which reads all twelve fields in save order.
			@Override public FjStopWithTransfer create(ApiDataInput src) {
				return new FjStopWithTransfer(src);
			}

			@Override public FjStopWithTransfer[] newArray(int size) {
				return new FjStopWithTransfer[size];
			}
		};

		// ================================================================================================
		private final String stopWithTransferId;
		/**
		 * The three strings may be null; hashing and equality use the null-checking helpers for
		 * them.
		 */
		private final String ttIdent;
		private final String ttIdentGroup;
		private final boolean outsidePrimRegion;
		private final int stopPriority;
		private final LocPoint locPoint;
		private final Duration timeSpan;
		private final int distance;

		private final int placeInd;
		private final Duration maxTimeSpanInaccurate;
		private final Duration maxTimeSpanAccurate;
		private final boolean isAccurate;

		// ================================================================================================
		public FjStopWithTransfer(String stopWithTransferId, String ttIdent, String ttIdentGroup,
				boolean outsidePrimRegion, int stopPriority, LocPoint locPoint, Duration timeSpan,
				int distance, int placeInd, Duration maxTimeSpanInaccurate, Duration maxTimeSpanAccurate,
				boolean isAccurate) {
			super();
			this.stopWithTransferId = stopWithTransferId;
			this.ttIdent = ttIdent;
			this.ttIdentGroup = ttIdentGroup;
			this.outsidePrimRegion = outsidePrimRegion;
			this.stopPriority = stopPriority;
			this.locPoint = locPoint;
			this.timeSpan = timeSpan;
			this.distance = distance;
			this.placeInd = placeInd;
			this.maxTimeSpanInaccurate = maxTimeSpanInaccurate;
			this.maxTimeSpanAccurate = maxTimeSpanAccurate;
			this.isAccurate = isAccurate;
		}

		/**
		 * Twelve reads in a fixed order: three strings, a boolean, two ints split by the location
		 * and duration, then the index, two durations and a boolean; save must write them
		 * identically.
		 */
		public FjStopWithTransfer(ApiDataInput src) {
			stopWithTransferId = src.readString();
			ttIdent = src.readString();
			ttIdentGroup = src.readString();
			outsidePrimRegion = src.readBoolean();
			stopPriority = src.readInt();
			locPoint = src.readObject(LocPoint.CREATOR);
			timeSpan = src.readDuration();
			distance = src.readInt();
			placeInd = src.readInt();
			maxTimeSpanInaccurate = src.readDuration();
			maxTimeSpanAccurate = src.readDuration();
			isAccurate = src.readBoolean();
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			// Mirrors the stream constructor field for field; adding a field means adding it in
			// both places at the same position.
			dest.write(stopWithTransferId);
			dest.write(ttIdent);
			dest.write(ttIdentGroup);
			dest.write(outsidePrimRegion);
			dest.write(stopPriority);
			dest.write(locPoint, flags);
			dest.write(timeSpan);
			dest.write(distance);
			dest.write(placeInd);
			dest.write(maxTimeSpanInaccurate);
			dest.write(maxTimeSpanAccurate);
			dest.write(isAccurate);
		}

		@Override
		public String getStopWithTransferId() {
			return stopWithTransferId;
		}

		@Override
		public String getTtIdent() {
			return ttIdent;
		}

		@Override
		public String getTtIdentGroup() {
			return ttIdentGroup;
		}

		@Override
		public boolean getOutsidePrimRegion() {
			return outsidePrimRegion;
		}

		@Override
		public int getStopPriority() {
			return stopPriority;
		}

		@Override
		public LocPoint getLocPoint() {
			return locPoint;
		}

		@Override
		public Duration getTimeSpan() {
			return timeSpan;
		}

		@Override
		public int getDistance() {
			return distance;
		}

		/**
		 * Kept outside the interface; only clone(int) below produces a copy with a different
		 * value.
		 */
		public int getPlaceInd() {
			return placeInd;
		}

		public Duration getMaxTimeSpanInaccurate() {
			return maxTimeSpanInaccurate;
		}

		public Duration getMaxTimeSpanAccurate() {
			return maxTimeSpanAccurate;
		}

		@Override
		public boolean getIsAccurate() {
			return isAccurate;
		}

		// ================================================================================================
		@Override
		public int hashCode() {
			// Folds in all twelve fields, booleans as 1 or 0, each with factor 29; unlike
			// FjStopList the result is not cached, and it must cover the same fields as equals.
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(stopWithTransferId);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(ttIdent);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(ttIdentGroup);
			result = 29 * result + (outsidePrimRegion ? 1 : 0);
			result = 29 * result + stopPriority;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(locPoint);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(timeSpan);
			result = 29 * result + distance;
			result = 29 * result + placeInd;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(maxTimeSpanInaccurate);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(maxTimeSpanAccurate);
			result = 29 * result + (isAccurate ? 1 : 0);

			return result;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that)
				return true;

			// Rejects null and other types before the field-by-field comparison of all twelve
			// fields.
			if (!(that instanceof FjStopWithTransfer))
				return false;

			FjStopWithTransfer thatObj = (FjStopWithTransfer)that;
			return thatObj != null &&
					EqualsUtils.equalsCheckNull(this.stopWithTransferId, thatObj.stopWithTransferId) &&
					EqualsUtils.equalsCheckNull(this.ttIdent, thatObj.ttIdent) &&
					EqualsUtils.equalsCheckNull(this.ttIdentGroup, thatObj.ttIdentGroup) &&
					this.outsidePrimRegion == thatObj.outsidePrimRegion &&
					this.stopPriority == thatObj.stopPriority &&
					EqualsUtils.equalsCheckNull(this.locPoint, thatObj.locPoint) &&
					EqualsUtils.equalsCheckNull(this.timeSpan, thatObj.timeSpan) &&
					this.distance == thatObj.distance &&
					this.placeInd == thatObj.placeInd &&
					EqualsUtils.equalsCheckNull(this.maxTimeSpanInaccurate, thatObj.maxTimeSpanInaccurate) &&
					EqualsUtils.equalsCheckNull(this.maxTimeSpanAccurate, thatObj.maxTimeSpanAccurate) &&
					this.isAccurate == thatObj.isAccurate;
		}

		// ================================================================================================
		@Override
		public FjStopWithTransfer clone(Duration timeSpan, int distance, boolean isAccurate) {
			// Copies the stop but takes timeSpan, distance and isAccurate from the arguments,
			// keeping the other nine fields; clone(Duration.standardMinutes(5), 400, true) gives
			// the same stop with a five-minute span, 400 as distance and accurate set.
			return new FjStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion,
					stopPriority, locPoint, timeSpan, distance, placeInd,
					maxTimeSpanInaccurate, maxTimeSpanAccurate, isAccurate);
		}

		/**
		 * Copies every field except placeInd, which comes from the argument, so the same stop can
		 * be listed under another index.
		 */
		public FjStopWithTransfer clone(int placeInd) {
			return new FjStopWithTransfer(stopWithTransferId, ttIdent, ttIdentGroup, outsidePrimRegion,
					stopPriority, locPoint, timeSpan, distance, placeInd,
					maxTimeSpanInaccurate, maxTimeSpanAccurate, isAccurate);
		}
	}

	// ====================================================================================================
	public static abstract class FjFindJourneys2Param extends FjFindJourneysParam {
		// ================================================================================================
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		/**
		 * Stop lists this search works from; immutable, which lets the hash below be cached.
		 */
		private final ImmutableList<FjStopList> pathStops;

		// ================================================================================================
		public FjFindJourneys2Param(FjAlgId fjAlgId, FjCommonParams commonParams,
				ImmutableList<FjStopList> pathStops) {
			// The base keeps the algorithm id and common parameters; this class adds only
			// pathStops.
			super(fjAlgId, commonParams);
			this.pathStops = pathStops;
		}

		public FjFindJourneys2Param(ApiDataInput src) {
			// The base reads its own fields first, then pathStops follows, matching save, which
			// writes the base part before the list.
			super(src);
			pathStops = src.readImmutableList(FjStopList.CREATOR);
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			dest.write(pathStops, flags);
		}

		public ImmutableList<FjStopList> getPathStops() {
			return pathStops;
		}

		// ================================================================================================
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				// Starts from the base hash instead of a constant so the id and common parameters
				// count toward the cached value.
				int result = super.hashCode();
				result = 29 * result + EqualsUtils.itemsHashCode(pathStops);

				_hash = (result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result);
			}
			return _hash;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that)
				return true;

			if (!(that instanceof FjFindJourneys2Param))
				return false;

			FjFindJourneys2Param thatObj = (FjFindJourneys2Param)that;
			// Relies on the base equality for the inherited fields and then compares stop lists
			// item by item.
			return super.equals(thatObj) &&
				EqualsUtils.itemsEqual(this.pathStops, thatObj.pathStops);
		}
	}

	// ====================================================================================================
	//<editor-fold desc="FjFindPathStops">
	// param
	public static abstract class FjFindPathStopsParam extends Param {

		// ================================================================================================
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		/**
		 * Only the interface type is known here, so save uses writeWithName and the stream
		 * constructor reads it back with readParcelableWithName and a cast.
		 */
		private final IGroupId groupId;
		private final ImmutableList<FjPlaceList> path;
		private final LocPoint currentLocPoint;
		private final FjAlgParams groupFjAlgParams;
		private final ImmutableList<FjPathStopsParamsTtCat> paramsTtCats;
		/**
		 * Boolean flag carried through to the search; it takes part in hashing and equality like
		 * every other field.
		 */
		private final boolean useMultForInaccBeginEndTransfers;

		// ================================================================================================
		public FjFindPathStopsParam(IGroupId groupId,
				ImmutableList<FjPlaceList> path, LocPoint currentLocPoint,
				FjAlgParams groupFjAlgParams,
				ImmutableList<FjPathStopsParamsTtCat> paramsTtCats,
				boolean useMultForInaccBeginEndTransfers) {
			super();

			this.groupId = groupId;
			this.path = path;
			this.currentLocPoint = currentLocPoint;
			this.groupFjAlgParams = groupFjAlgParams;
			this.paramsTtCats = paramsTtCats;
			this.useMultForInaccBeginEndTransfers = useMultForInaccBeginEndTransfers;
		}

		public FjFindPathStopsParam(ApiDataInput src) {
			// Calls the no-argument base constructor and reads nothing for the base, matching
			// save, which never calls super.save; the two must stay paired.
			super();

			// The cast throws ClassCastException if the named object read back is not an IGroupId.
			groupId = (IGroupId) src.readParcelableWithName();
			path = src.readImmutableList(FjPlaceList.CREATOR);
			currentLocPoint = src.readObject(LocPoint.CREATOR);
			groupFjAlgParams = src.readObject(FjAlgParams.CREATOR);
			paramsTtCats = src.readImmutableList(FjPathStopsParamsTtCat.CREATOR);
			useMultForInaccBeginEndTransfers = src.readBoolean();
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			// Six writes in the order the stream constructor reads them: group id with its name,
			// path, current location, group parameters, per-category parameters, then the flag.
			dest.writeWithName(groupId, flags);
			dest.write(path, flags);
			dest.write(currentLocPoint, flags);
			dest.write(groupFjAlgParams, flags);
			dest.write(paramsTtCats, flags);
			dest.write(useMultForInaccBeginEndTransfers);
		}

		public IGroupId getGroupId() {
			return groupId;
		}

		public ImmutableList<FjPlaceList> getPath() {
			return path;
		}

		public LocPoint getCurrentLocPoint() {
			return currentLocPoint;
		}

		public FjAlgParams getGroupFjAlgParams() {
			return groupFjAlgParams;
		}

		public ImmutableList<FjPathStopsParamsTtCat> getParamsTtCats() {
			return paramsTtCats;
		}

		public boolean getUseMultForInaccBeginEndTransfers() {
			return useMultForInaccBeginEndTransfers;
		}

		// ================================================================================================
		@Override
		public int hashCode() {
			// Computed once and cached with the same sentinel scheme as FjStopList, folding in all
			// six fields with factor 29.
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + EqualsUtils.hashCodeCheckNull(groupId);
				result = 29 * result + EqualsUtils.itemsHashCode(path);
				result = 29 * result + EqualsUtils.hashCodeCheckNull(currentLocPoint);
				result = 29 * result + EqualsUtils.hashCodeCheckNull(groupFjAlgParams);
				result = 29 * result + EqualsUtils.itemsHashCode(paramsTtCats);
				result = 29 * result + (useMultForInaccBeginEndTransfers ? 1 : 0);

				_hash = (result == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : result);
			}
			return _hash;
		}

		@Override
		public boolean equals(Object that) {
			if (this == that)
				return true;

			if (!(that instanceof FjFindPathStopsParam))
				return false;

			FjFindPathStopsParam thatObj = (FjFindPathStopsParam) that;
			// Field-by-field comparison over the same six fields the hash uses, lists item by
			// item.
			return thatObj != null &&
					EqualsUtils.equalsCheckNull(this.groupId, thatObj.groupId) &&
					EqualsUtils.itemsEqual(this.path, thatObj.path) &&
					EqualsUtils.equalsCheckNull(this.currentLocPoint, thatObj.currentLocPoint) &&
					EqualsUtils.equalsCheckNull(this.groupFjAlgParams, thatObj.groupFjAlgParams) &&
					EqualsUtils.itemsEqual(this.paramsTtCats, thatObj.paramsTtCats) &&
					this.useMultForInaccBeginEndTransfers == thatObj.useMultForInaccBeginEndTransfers;
		}

		@Override
		public FjFindPathStopsResult createErrorResult(ITaskError e) {
			// An error result carries this request and the error with no stop lists, so
			// getPathStops on it returns null.
			return new FjFindPathStopsResult(this, e, null);
		}
	}

	// ================================================================================================
	public static class FjFindPathStopsResult extends Result<FjFindPathStopsParam> {

		// ================================================================================================
		public final static ApiCreator<FjFindPathStopsResult> CREATOR = new ApiCreator<FjFindPathStopsResult>() {
			// Delegates to the stream constructor, which reads the base result part and then the
			// list only for a valid result.
			@Override public FjFindPathStopsResult create(ApiDataInput src) {
				return new FjFindPathStopsResult(src);
			}

			@Override public FjFindPathStopsResult[] newArray(int size) {
				return new FjFindPathStopsResult[size];
			}
		};

		// ================================================================================================
		private final ImmutableList<FjStopList> pathStops;

		// ================================================================================================
		public FjFindPathStopsResult(FjFindPathStopsParam param, ITaskError error, ImmutableList<FjStopList> result) {
			// The base keeps the request and error; result is stored as given and is null for
			// error results built by createErrorResult.
			super(param, error);
			this.pathStops = result;
		}

		public FjFindPathStopsResult(ApiDataInput src) {
			super(src);
			// The list is present in the stream only when the base reports a valid result;
			// otherwise the field is set to null without reading anything.
			if (isValidResult())
				this.pathStops = src.readImmutableList(FjStopList.CREATOR);
			else
				pathStops = null;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			// Uses the same validity check as the stream constructor, so a result without a list
			// writes nothing after the base part and the reader stays aligned.
			if (isValidResult())
				dest.write(pathStops, flags);
		}

		/**
		 * Returns null when the result is not valid, so callers should check validity before using
		 * the list.
		 */
		public ImmutableList<FjStopList> getPathStops() {
			return pathStops;
		}
	}
	//</editor-fold>
}
