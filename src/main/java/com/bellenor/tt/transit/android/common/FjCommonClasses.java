/*
 * Holds the immutable value types that describe a journey search: a path of place groups (from,
 * zero or more via groups, to), extended search parameters, and the FjParam request that combines
 * them with a direction flag and a start time. Each type writes itself in save and reads itself
 * back through its ApiDataInput constructor and CREATOR, so field order in both must match;
 * FjPathInfo and FjExtParams also read older stored layouts chosen by the data's app version code.
 * Changes are made by clone methods that return new instances and reuse unchanged parts.
 * FjParam.createCommonParams flattens the path into FjPlaceList entries in from, via, to order for
 * the search algorithm. Several types cache their hash in _hash, where HASHCODE_INVALID means not
 * yet computed.
 */
package com.bellenor.tt.transit.android.common;

import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID;
import static com.bellenor.liban.utils.EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.itemsHashCode;
import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_TIME_UTC;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.ComparableUtils;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.transit.android.db.PlacesDb;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class FjCommonClasses {
	/**
	 * Pairs a vehicle category id with an enabled flag; FjExtParams keeps a sorted list of these
	 * to switch categories on or off.
	 */
	public static class VehCatIdWithState extends ApiParcelable implements Comparable<VehCatIdWithState> {
		private final int vehCatId;
		private final boolean enabled;
		
		public static final ApiCreator<VehCatIdWithState> CREATOR = new ApiCreator<VehCatIdWithState>() {
			@Override public VehCatIdWithState create(ApiDataInput input) { return new VehCatIdWithState(input); }
			@Override public VehCatIdWithState[] newArray(int size) { return new VehCatIdWithState[size]; }
		};
		
		public VehCatIdWithState(int vehCatId, boolean enabled) {
			this.vehCatId = vehCatId;
			this.enabled = enabled;
		}
		
		public VehCatIdWithState(ApiDataInput input) {
			// Reads an int then a boolean, the same order save writes them.
			vehCatId = input.readInt();
			enabled = input.readBoolean();
		}
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(vehCatId);
			output.write(enabled);
		}
		
		public int getVehCatId() {
			return vehCatId;
		}
		
		public boolean getEnabled() {
			return enabled;
		}
		
		@Override
		public int hashCode() {
			// Example: id 5 and enabled gives 17*29+5 = 498, then 498*29+1 = 14443.
			int result = 17;
			result = 29 * result + vehCatId;
			result = 29 * result + (enabled ? 1 : 0);
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof VehCatIdWithState)) {
				return false;
			} else {
				final VehCatIdWithState other = (VehCatIdWithState) obj;
				return other == null ? false : vehCatId == other.vehCatId && enabled == other.enabled;
			}
		}
		
		@Override
		public int compareTo(VehCatIdWithState another) {
			// Orders by category id first; for equal ids a disabled entry sorts before an enabled
			// one, matching false before true.
			if (vehCatId != another.vehCatId) {
				return vehCatId < another.vehCatId ? -1 : 1;
			} else if (enabled != another.enabled) {
				return enabled ? 1 : -1;
			} else {
				return 0;
			}
		}
		
		/**
		 * Enabled counts as the default, so the subset checks in FjExtParams treat a missing entry
		 * as equal to an enabled one.
		 */
		public boolean hasDefaultValues() {
			return enabled;
		}
	}
	
	/**
	 * Extra search settings: per-vehicle-category enabled flags, per-timetable-category parameters
	 * and the group's algorithm parameters.
	 */
	public static class FjExtParams extends ApiParcelable {
		public static final FjExtParams DEFAULT = new FjExtParams(ImmutableList.<VehCatIdWithState>of(), ImmutableList.<FjCommonParamsTtCat>of(), FjAlgParams.DEFAULT);
		
		/**
		 * All fields are final, so once computed the cached hash stays valid for the object's
		 * life.
		 */
		private int _hash = HASHCODE_INVALID;
		private final ImmutableList<VehCatIdWithState> vehCatIdWithStates;
		private final ImmutableList<FjCommonParamsTtCat> paramsTtCats;
		private final FjAlgParams groupAlgParams;
		
		public static final ApiCreator<FjExtParams> CREATOR = new ApiCreator<FjExtParams>() {
			@Override public FjExtParams create(ApiDataInput input) { return new FjExtParams(input); }
			@Override public FjExtParams[] newArray(int size) { return new FjExtParams[size]; }
		};
		
		public FjExtParams(ImmutableList<VehCatIdWithState> vehCatIdWithStates, ImmutableList<FjCommonParamsTtCat> paramsTtCats, FjAlgParams groupAlgParams) {
			// Both lists must already be sorted by natural order; merge sorts its results before
			// calling this constructor for that reason.
			ComparableUtils.assertSorted(vehCatIdWithStates, true);
			ComparableUtils.assertSorted(paramsTtCats, true);
			this.vehCatIdWithStates = vehCatIdWithStates;
			this.paramsTtCats = paramsTtCats;
			this.groupAlgParams = groupAlgParams;
		}
		
		@SuppressWarnings("deprecation")
		public FjExtParams(ApiDataInput input) {
			// Data written below app version code 34 stored a group id between the two lists
			// instead of a serialized FjAlgParams; the algorithm parameters are rebuilt from that
			// id through FjAlgParams.createForGroup.
			if (input.getDataAppVersionCode() < 34) {
				// old
				vehCatIdWithStates = input.readImmutableList(VehCatIdWithState.CREATOR);
				
				final int groupId = input.readInt();
				
				paramsTtCats = input.readImmutableList(FjCommonParamsTtCat.CREATOR);
				
				groupAlgParams = FjAlgParams.createForGroup(groupId);
			} else {
				// new
				vehCatIdWithStates = input.readImmutableList(VehCatIdWithState.CREATOR);
				// Same order as save: vehicle states, timetable category params, algorithm params.
				paramsTtCats = input.readImmutableList(FjCommonParamsTtCat.CREATOR);
				groupAlgParams = input.readObject(FjAlgParams.CREATOR);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void save(ApiDataOutput output, int flags) {
			// new
			output.write(vehCatIdWithStates, flags);
			output.write(paramsTtCats, flags);
			output.write(groupAlgParams, flags);
		}
		
		public ImmutableList<VehCatIdWithState> getVehCatIdWithStates() {
			return vehCatIdWithStates;
		}
		
		public ImmutableList<FjCommonParamsTtCat> getParamsTtCats() {
			return paramsTtCats;
		}
		
		public FjAlgParams getGroupAlgParams() {
			return groupAlgParams;
		}
		
		//@formatter:off
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + EqualsUtils.itemsHashCode(vehCatIdWithStates);	
				result = 29 * result + EqualsUtils.itemsHashCode(paramsTtCats);
				result = 29 * result + EqualsUtils.hashCodeCheckNull(groupAlgParams);
				// A computed hash equal to the sentinel is swapped for the replacement so it is
				// not recomputed on every call.
				_hash = result == HASHCODE_INVALID ? HASHCODE_INVALID_REPLACEMENT : result;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof FjExtParams)) {
				return false;
			} else {
				final FjExtParams other = (FjExtParams) obj;
				return other == null ? false :
					(EqualsUtils.itemsEqual(vehCatIdWithStates, other.vehCatIdWithStates) &&
					EqualsUtils.itemsEqual(paramsTtCats, other.paramsTtCats) &&
					EqualsUtils.equalsCheckNull(groupAlgParams, other.groupAlgParams));				
			}
		}
		//@formatter:on
		
		public FjExtParams clone(FjAlgParams groupAlgParams) {
			// Only the algorithm parameters change; both lists are shared with this instance.
			return new FjExtParams(vehCatIdWithStates, paramsTtCats, groupAlgParams);
		}
		
		/**
		 * Combines two parameter sets keyed by vehicle category id and by ttCatId, where entries
		 * from the argument overwrite this instance's entries for the same key; the algorithm
		 * parameters come only from the argument. Example: this has (3, enabled), (7, disabled)
		 * and from has (7, enabled), (9, disabled), giving (3, enabled), (7, enabled), (9,
		 * disabled).
		 */
		public FjExtParams merge(FjExtParams from) {
			final HashMap<Integer, VehCatIdWithState> vehCatIdWithStates = new HashMap<Integer, VehCatIdWithState>();
			
			for (VehCatIdWithState item : this.vehCatIdWithStates)
				vehCatIdWithStates.put(item.getVehCatId(), item);
			
			for (VehCatIdWithState item : from.getVehCatIdWithStates())
				vehCatIdWithStates.put(item.getVehCatId(), item);
			
			final HashMap<Integer, FjCommonParamsTtCat> paramsTtCats = new HashMap<Integer, FjCommonParamsTtCat>();
			
			for (FjCommonParamsTtCat item : this.paramsTtCats)
				paramsTtCats.put(item.ttCatId, item);
			
			for (FjCommonParamsTtCat item : from.getParamsTtCats())
				paramsTtCats.put(item.ttCatId, item);
			
			final ArrayList<VehCatIdWithState> vehCatIdWithStatesList = new ArrayList<VehCatIdWithState>(vehCatIdWithStates.values());
			final ArrayList<FjCommonParamsTtCat> paramsTtCatsList = new ArrayList<FjCommonParamsTtCat>(paramsTtCats.values());
			
			// HashMap values come out in no defined order, so sorting is needed before the
			// constructor checks the order.
			Collections.sort(vehCatIdWithStatesList);
			Collections.sort(paramsTtCatsList);
			
			return new FjExtParams(ImmutableList.copyOf(vehCatIdWithStatesList), ImmutableList.copyOf(paramsTtCatsList), from.getGroupAlgParams());
		}
		
		/**
		 * Lists the ids of disabled categories in list order; enabled entries and categories with
		 * no entry are not forbidden.
		 */
		public ImmutableList<Integer> generateForbiddenVehCatIds() {
			final Builder<Integer> ret = ImmutableList.builder();
			
			for (VehCatIdWithState vehCatIdWithState : vehCatIdWithStates)
				if (!vehCatIdWithState.getEnabled())
					ret.add(vehCatIdWithState.getVehCatId());
			
			return ret.build();
		}
		
		/**
		 * Looser than equals: each side must be a subset of the other, where an entry missing on
		 * one side still matches if it holds default values. Example: [(4, enabled)] against [] is
		 * equal, because enabled is the default, but [(4, disabled)] against [] is not. The
		 * algorithm parameters must be equal by equals.
		 */
		public boolean isEqualTo(FjExtParams to) {
			if (this == to)
				return true;
			
			return getVehCatStateSubsetOf(to.vehCatIdWithStates) &&
					to.getVehCatStateSubsetOf(vehCatIdWithStates) &&
					getParamTtCatsSubsetOf(to.paramsTtCats) &&
					to.getParamTtCatsSubsetOf(paramsTtCats) &&
					groupAlgParams.equals(to.groupAlgParams);
			
		}
		
		/**
		 * Builds an id map of the other list, where a later duplicate id overwrites an earlier
		 * one, then checks each own entry against its match by id.
		 */
		private boolean getVehCatStateSubsetOf(ImmutableList<VehCatIdWithState> to) {
			final HashMap<Integer, VehCatIdWithState> dic = new HashMap<Integer, VehCatIdWithState>();
			
			for (VehCatIdWithState item : to)
				dic.put(item.getVehCatId(), item);
			
			for (VehCatIdWithState vehCatIdWithState : vehCatIdWithStates) {
				final VehCatIdWithState match = dic.get(vehCatIdWithState.getVehCatId());
				
				// equals returns false for a null match, so a missing id falls through to the
				// default-value check.
				if (!vehCatIdWithState.equals(match)) {
					if (match == null && vehCatIdWithState.hasDefaultValues()) {
						// ok:
					} else {
						return false;
					}
				}
			}
			
			return true;
		}
		
		/**
		 * Same subset rule as for vehicle categories, keyed by ttCatId, with defaults judged by
		 * the entry's ttAlgParams.
		 */
		private boolean getParamTtCatsSubsetOf(ImmutableList<FjCommonParamsTtCat> to) {
			final HashMap<Integer, FjCommonParamsTtCat> dic = new HashMap<Integer, FjCommonParamsTtCat>();
			
			for (FjCommonParamsTtCat item : to)
				dic.put(item.ttCatId, item);
			
			for (FjCommonParamsTtCat paramTtCat : paramsTtCats) {
				final FjCommonParamsTtCat match = dic.get(paramTtCat.ttCatId);
				
				if (!paramTtCat.equals(match)) {
					if (match == null && paramTtCat.ttAlgParams.hasDefaultValues()) {
						// ok:
					} else {
						return false;
					}
				}
			}
			
			return true;
		}
	}
	
	/**
	 * A complete journey search request: the place path, the departure flag, the start time and
	 * the extended parameters.
	 */
	public static class FjParam extends ApiParcelable {
		private final FjPathInfo pathInfo; // not null
		private final boolean departure;
		private final DateTime startDateTime; // if MIN_VALUE_DATE_TIME_UTC use current date-time
		private final FjExtParams extParams;
		
		public static final ApiCreator<FjParam> CREATOR = new ApiCreator<FjParam>() {
			@Override public FjParam create(ApiDataInput input) { return new FjParam(input); }
			@Override public FjParam[] newArray(int size) { return new FjParam[size]; }
		};
		
		public FjParam(FjPathInfo pathInfo, boolean departure, DateTime startDateTime, FjExtParams extParams) {
			this.pathInfo = pathInfo;
			this.departure = departure;
			this.startDateTime = startDateTime;
			this.extParams = extParams;
		}
		
		public FjParam(ApiDataInput input) {
			// Reads in the same order save writes: path, departure flag, start time, extended
			// parameters.
			pathInfo = input.readObject(FjPathInfo.CREATOR);
			departure = input.readBoolean();
			startDateTime = input.readDateTime();
			extParams = input.readObject(FjExtParams.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.write(pathInfo, flags);
			output.write(departure);
			output.write(startDateTime);
			output.write(extParams, flags);
		}
		
		public FjPathInfo getPathInfo() {
			return pathInfo;
		}
		
		public boolean getDeparture() {
			return departure;
		}
		
		public DateTime getStartDateTime() {
			return startDateTime;
		}
		
		public FjExtParams getExtParams() {
			return extParams;
		}
		
		public FjParam clone(FjPathInfo pathInfo) {
			return new FjParam(pathInfo, departure, startDateTime, extParams);
		}
		
		/**
		 * Stores the sentinel start time, so createCommonParams later substitutes the time at
		 * which it runs.
		 */
		public FjParam cloneWithDefaultTime() {
			return new FjParam(pathInfo, departure, MIN_VALUE_DATE_TIME_UTC, extParams);
		}
		
		public FjParam cloneWithStartDateTimeAndDepartures(DateTime startDateTime, boolean departure) {
			return new FjParam(pathInfo, departure, startDateTime, extParams);
		}
		
		/**
		 * Only the path is converted to portable form; the flag, start time and extended
		 * parameters are shared.
		 */
		public FjParam cloneAsPortable(IContext ctx) {
			return new FjParam(this.pathInfo.cloneAsPortable(ctx), this.departure, this.startDateTime, this.extParams);
		}
		
		public FjParam cloneWithSwitchedDir() {
			return new FjParam(pathInfo.cloneWithSwitchedDir(), departure, startDateTime, extParams);
		}
		
		public FjFindJourneysParam createFjFindJourneysParam(GlobalContextBaseCommon gctx, IGroupId groupId, LocPoint currentLoc, boolean showBlankPlacesInHints, boolean testRun) {
			// The algorithm id is made from the group id through the factory, and the search
			// parameters come from createCommonParams.
			return gctx.getFactory().createFjFindJourneysParam(gctx.getFactory().createFjAlgId(groupId), createCommonParams(currentLoc, showBlankPlacesInHints, testRun));
		}
		
		/**
		 * Builds one FjPlaceList per place group, holding that group's place ids and interchange
		 * flag. The sentinel start time becomes DateTime.now() at call time, the negated departure
		 * flag is passed to FjCommonParams, and the forbidden vehicle categories, algorithm
		 * parameters and timetable category parameters come from the extended parameters.
		 */
		public FjCommonParams createCommonParams(LocPoint currentLoc, boolean showBlankPlacesInHints, boolean testRun) {
			final FjPathInfo path = this.pathInfo;
			
			final Builder<FjPlaceList> fromToViaPlaces = ImmutableList.builder();
			
			fromToViaPlaces.add(new FjPlaceList(path.getPlaceGroupFrom().generatePlaceIds(), path.getPlaceGroupFrom().getIsPlaceOfinterchange()));
			for (int i = 0; i < path.getPlaceGroupsVia().size(); i++)
				fromToViaPlaces.add(new FjPlaceList(path.getPlaceGroupsVia().get(i).generatePlaceIds(), path.getPlaceGroupsVia().get(i).getIsPlaceOfinterchange()));
			// The to group is added after all via groups, so list index i matches
			// FjPathInfo.getPlaceGroupAt(i).
			fromToViaPlaces.add(new FjPlaceList(path.getPlaceGroupTo().generatePlaceIds(), path.getPlaceGroupTo().getIsPlaceOfinterchange()));
			
			//@formatter:off
			return new FjCommonParams(
					fromToViaPlaces.build(),
					MIN_VALUE_DATE_TIME_UTC.equals(startDateTime) ? DateTime.now() : startDateTime,
					0, !departure, extParams.generateForbiddenVehCatIds(), extParams.getGroupAlgParams(), extParams.getParamsTtCats(), currentLoc, showBlankPlacesInHints, testRun);
			//@formatter:on
		}
	}
	
	/**
	 * Wraps a list of place ids, with equality and hash based on the items in order.
	 */
	public static class PlaceIdList extends ApiParcelable {
		private final ImmutableList<IPlaceId> placeIds; // not null
		
		private int _hash = HASHCODE_INVALID;
		
		public static final ApiCreator<PlaceIdList> CREATOR = new ApiCreator<PlaceIdList>() {
			@Override public PlaceIdList create(ApiDataInput input) { return new PlaceIdList(input); }
			@Override public PlaceIdList[] newArray(int size) { return new PlaceIdList[size]; }
		};
		
		public PlaceIdList(ImmutableList<IPlaceId> placeIds) {
			this.placeIds = placeIds;
		}
		
		@SuppressWarnings("deprecation")
		public PlaceIdList(ApiDataInput input) {
			// Reading uses the WithNames list form and save writes with writeWithNames; the two
			// must stay paired.
			placeIds = input.readImmutableListWithNames();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeWithNames(placeIds, flags);
		}
		
		public ImmutableList<IPlaceId> getPlaceIds() {
			return placeIds;
		}
		
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + itemsHashCode(placeIds);
				_hash = result == HASHCODE_INVALID ? HASHCODE_INVALID_REPLACEMENT : result;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof PlaceIdList)) {
				return false;
			} else {
				final PlaceIdList other = (PlaceIdList) obj;
				return other == null ? false : EqualsUtils.itemsEqual(placeIds, other.placeIds);
			}
		}
	}
	
	public static class FjPathInfo extends ApiParcelable {
		/**
		 * Empty from and to groups with no via groups; isEmpty compares against this value.
		 */
		public static final FjPathInfo DEFAULT = new FjPathInfo(PlaceGroup.DEFAULT, PlaceGroup.DEFAULT, ImmutableList.<PlaceGroup>of());
		
		private int _hash = HASHCODE_INVALID;
		private final PlaceGroup placeGroupFrom; // not null
		private final PlaceGroup placeGroupTo; // not null
		private final ImmutableList<PlaceGroup> placeGroupsVia; // not null
		
		public static final ApiCreator<FjPathInfo> CREATOR = new ApiCreator<FjPathInfo>() {
			@Override public FjPathInfo create(ApiDataInput input) { return new FjPathInfo(input); }
			@Override public FjPathInfo[] newArray(int size) { return new FjPathInfo[size]; }
		};
		
		public FjPathInfo(PlaceGroup placeGroupFrom, PlaceGroup placeGroupTo, ImmutableList<PlaceGroup> placeGroupsVia) {
			this.placeGroupFrom = placeGroupFrom;
			this.placeGroupTo = placeGroupTo;
			this.placeGroupsVia = placeGroupsVia;
		}
		
		@SuppressWarnings("deprecation")
		public FjPathInfo(ApiDataInput input) {
			// Data written at app version code 24 or lower held at most one optional from and to
			// place and a flat via place list. Each via place becomes a one-place group, a null
			// from or to becomes an empty group, and from and to get a false interchange flag.
			if (input.getDataAppVersionCode() <= 24) {
				// old
				final IPlaceDesc placeFrom = input.readOptParcelableWithName();
				final IPlaceDesc placeTo = input.readOptParcelableWithName();
				
				final ImmutableList<IPlaceDesc> placesVia = input.readImmutableListWithNames();
				// Flags are read by the same index as placesVia, so this list must have at least
				// as many entries.
				final ImmutableList<Boolean> isPlaceOfInterchangeVia = input.readBooleans();
				
				final Builder<PlaceGroup> placeGroupsViaBuilder = ImmutableList.builder();
				
				for (int i = 0; i < placesVia.size(); i++)
					placeGroupsViaBuilder.add(new PlaceGroup(ImmutableList.of(placesVia.get(i)), isPlaceOfInterchangeVia.get(i)));
				
				this.placeGroupFrom = new PlaceGroup(placeFrom == null ? ImmutableList.<IPlaceDesc>of() : ImmutableList.of(placeFrom), false);
				this.placeGroupTo = new PlaceGroup(placeTo == null ? ImmutableList.<IPlaceDesc>of() : ImmutableList.of(placeTo), false);
				this.placeGroupsVia = placeGroupsViaBuilder.build();
			} else {
				// new
				placeGroupFrom = input.readObject(PlaceGroup.CREATOR);
				placeGroupTo = input.readObject(PlaceGroup.CREATOR);
				placeGroupsVia = input.readImmutableList(PlaceGroup.CREATOR);
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void save(ApiDataOutput output, int flags) {
			// new
			output.write(placeGroupFrom, flags);
			output.write(placeGroupTo, flags);
			// Same order as the current read branch: from, to, via list.
			output.write(placeGroupsVia, flags);
		}
		
		public PlaceGroup getPlaceGroupFrom() {
			return placeGroupFrom;
		}
		
		public PlaceGroup getPlaceGroupTo() {
			return placeGroupTo;
		}
		
		public ImmutableList<PlaceGroup> getPlaceGroupsVia() {
			return placeGroupsVia;
		}
		
		//@formatter:off
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + hashCodeCheckNull(placeGroupFrom);
				result = 29 * result + hashCodeCheckNull(placeGroupTo);
				result = 29 * result + EqualsUtils.itemsHashCode(placeGroupsVia);
				_hash = result == HASHCODE_INVALID ? HASHCODE_INVALID_REPLACEMENT : result;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof FjPathInfo)) {
				return false;
			} else {
				final FjPathInfo other = (FjPathInfo) obj;
				return other == null ? false :
					(equalsCheckNull(placeGroupFrom, other.placeGroupFrom) &&
					equalsCheckNull(placeGroupTo, other.placeGroupTo) &&
					EqualsUtils.itemsEqual(placeGroupsVia, other.placeGroupsVia));
			}
		}
		//@formatter:on
		
		public boolean isEmpty() {
			return this.equals(DEFAULT);
		}
		
		public int getPlaceGroupCount() {
			// From and to are always present, so a path with 2 via groups has 4 groups: index 0 is
			// from, 1 and 2 are via, 3 is to.
			return placeGroupsVia.size() + 2;
		}
		
		/**
		 * Sums place counts over every group; example: from with 1 place, one via with 2, to with
		 * 1 gives 4.
		 */
		public int getPlacesTotalCount() {
			int ret = 0;
			for (int i = 0; i < getPlaceGroupCount(); i++)
				ret += getPlaceGroupAt(i).getPlaces().size();
			return ret;
		}
		
		/**
		 * Group index 0 is from and the last index is to; any other index i maps to via position i
		 * - 1. With no via groups, index 1 is to.
		 */
		public PlaceGroup getPlaceGroupAt(int i) {
			if (i == 0)
				return placeGroupFrom;
			if (i + 1 == getPlaceGroupCount())
				return placeGroupTo;
			return placeGroupsVia.get(i - 1);
		}
		
		public IPlaceDesc getPlaceAt(int placeGroupIndex, int placeIndex) {
			return getPlaceGroupAt(placeGroupIndex).getPlaces().get(placeIndex);
		}
		
		/**
		 * From and to always report false here, whatever their own flag holds; only via groups use
		 * the stored flag.
		 */
		public boolean isPlaceOfInterchangeAt(int i) {
			if (i == 0)
				return false;
			if (i + 1 == getPlaceGroupCount())
				return false;
			return placeGroupsVia.get(i - 1).getIsPlaceOfinterchange();
		}
		
		/**
		 * True if any group, from, via or to, holds the current-location place.
		 */
		public boolean containsCurrentLoc() {
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				if (getPlaceGroupAt(i).containsCurrentLoc()) {
					return true;
				}
			}
			return false;
		}
		
		public boolean containsPlace(IPlaceId placeId) {
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				if (getPlaceGroupAt(i).containsPlace(placeId)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Collects the distinct timetable idents of all non-null places across all groups and
		 * sorts them, so the result order does not depend on HashSet iteration.
		 */
		public ImmutableList<String> generateTtIdents(GlobalContextBaseCommon gctx) {
			final Set<String> result = new HashSet<String>();
			
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				final PlaceGroup g = getPlaceGroupAt(i);
				
				for (int j = 0; j < g.getPlaces().size(); j++) {
					final IPlaceDesc p = g.getPlaces().get(j);
					
					if (p != null)
						for (String ident : p.getTtIdents(gctx))
							if (!result.contains(ident))
								result.add(ident);
				}
			}
			
			final List<String> resultList = new ArrayList<String>(result);
			Collections.sort(resultList);
			return ImmutableList.copyOf(resultList);
		}
		
		/**
		 * Returns one inner list of names per group, in getPlaceGroupAt order and in each group's
		 * place order.
		 */
		public ImmutableList<ImmutableList<String>> generatePlaceNames(GlobalContextBaseCommon gctx) {
			final Builder<ImmutableList<String>> ret = ImmutableList.builder();
			
			for (int i = 0; i < getPlaceGroupCount(); i++) {
				final Builder<String> r = ImmutableList.builder();
				
				for (IPlaceDesc place : getPlaceGroupAt(i).getPlaces())
					r.add(place.getName(gctx));
				
				ret.add(r.build());
			}
			
			return ret.build();
		}
		
		/**
		 * Produces one PlaceIdList per group in from, via, to order, the same order
		 * createCommonParams uses.
		 */
		public ImmutableList<PlaceIdList> generatePlaceIds() {
			final Builder<PlaceIdList> placeIds = ImmutableList.builder();
			
			placeIds.add(new PlaceIdList(placeGroupFrom.generatePlaceIds()));
			
			for (PlaceGroup g : placeGroupsVia)
				placeIds.add(new PlaceIdList(g.generatePlaceIds()));
			
			placeIds.add(new PlaceIdList(placeGroupTo.generatePlaceIds()));
			
			return placeIds.build();
		}
		
		/**
		 * Returns null when no group needed fixing, so callers can keep this instance; otherwise
		 * unchanged groups are reused in the new path.
		 */
		public FjPathInfo cloneWithFixedUserPlacesIfNeeded(PlacesDb placesDb) {
			boolean changed = false;
			
			PlaceGroup newFrom = placeGroupFrom.cloneWithFixedUserPlacesIfNeeded(placesDb);
			if (newFrom == null) {
				newFrom = placeGroupFrom;
			} else {
				changed = true;
			}
			
			PlaceGroup newTo = placeGroupTo.cloneWithFixedUserPlacesIfNeeded(placesDb);
			if (newTo == null) {
				newTo = placeGroupTo;
			} else {
				changed = true;
			}
			
			final Builder<PlaceGroup> newVia = ImmutableList.builder();
			for (PlaceGroup placeGroup : placeGroupsVia) {
				final PlaceGroup newPlaceGroup = placeGroup.cloneWithFixedUserPlacesIfNeeded(placesDb);
				newVia.add(newPlaceGroup == null ? placeGroup : newPlaceGroup);
				if (newPlaceGroup != null)
					changed = true;
			}
			
			return changed ? new FjPathInfo(newFrom, newTo, newVia.build()) : null;
		}
		
		/**
		 * Swaps from and to and reverses the via order, so a path A, B, C, D becomes D, C, B, A.
		 */
		public FjPathInfo cloneOppositeDir() {
			final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
			
			for (int i = this.placeGroupsVia.size() - 1; i >= 0; i--)
				placeGroupsVia.add(this.placeGroupsVia.get(i));
			
			return new FjPathInfo(placeGroupTo, placeGroupFrom, placeGroupsVia.build());
		}
		
		public FjPathInfo cloneWithPlaceFromAt(int index, IPlaceDesc place) {
			// The from group always gets a false interchange flag here; a null place removes the
			// entry at index, and index equal to the group size appends.
			return new FjPathInfo(placeGroupFrom.cloneWithDiffPlaceAt(index, place, false), placeGroupTo, placeGroupsVia);
		}
		
		public FjPathInfo cloneWithPlaceToAt(int index, IPlaceDesc place) {
			return new FjPathInfo(placeGroupFrom, placeGroupTo.cloneWithDiffPlaceAt(index, place, false), placeGroupsVia);
		}
		
		/**
		 * Adds a new single-place via group at the end, or with replaceLast puts it in place of
		 * the last via group. With no via groups and replaceLast set, the copy bound is -1 and the
		 * new group is simply added.
		 */
		public FjPathInfo cloneWithPlaceVia(IPlaceDesc placeVia, boolean replaceLast, boolean isPlaceOfInterchange) {
			final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
			
			for (int i = 0; i < (replaceLast ? this.placeGroupsVia.size() - 1 : this.placeGroupsVia.size()); i++)
				placeGroupsVia.add(this.placeGroupsVia.get(i));
			
			placeGroupsVia.add(new PlaceGroup(ImmutableList.of(placeVia), isPlaceOfInterchange));
			return new FjPathInfo(placeGroupFrom, placeGroupTo, placeGroupsVia.build());
		}
		
		/**
		 * Removes places matching placeVia's id from every via group and drops any via group left
		 * empty; from and to are not touched.
		 */
		public FjPathInfo cloneWithoutVia(IPlaceDesc placeVia) {
			final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
			
			for (int i = 0; i < this.placeGroupsVia.size(); i++) {
				final PlaceGroup placeGroup = this.placeGroupsVia.get(i).cloneWithoutPlace(placeVia);
				if (placeGroup.getPlaces().size() > 0)
					placeGroupsVia.add(placeGroup);
			}
			
			return new FjPathInfo(placeGroupFrom, placeGroupTo, placeGroupsVia.build());
		}
		
		public FjPathInfo cloneWithoutViaAt(int index) {
			// index counts within the via list only, not in getPlaceGroupAt numbering; an index
			// outside the list yields a copy of the same groups.
			final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
			
			for (int i = 0; i < this.placeGroupsVia.size(); i++)
				if (i != index)
					placeGroupsVia.add(this.placeGroupsVia.get(i));
			
			return new FjPathInfo(placeGroupFrom, placeGroupTo, placeGroupsVia.build());
		}
		
		/**
		 * placeGroupIndex follows getPlaceGroupAt numbering. For from and to the interchange
		 * argument is ignored and false is used; for a via group the argument replaces the group's
		 * flag. Example: with one via group, placeGroupIndex 1 edits via position 0.
		 */
		public FjPathInfo cloneWithPlace(int placeGroupIndex, int index, IPlaceDesc place, boolean isPlaceOfInterchange) {
			if (placeGroupIndex == 0) {
				return cloneWithPlaceFromAt(index, place);
			} else if (placeGroupIndex + 1 == getPlaceGroupCount()) {
				return cloneWithPlaceToAt(index, place);
			} else {
				final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
				
				for (int i = 0; i < this.placeGroupsVia.size(); i++) {
					if (i != placeGroupIndex - 1) {
						placeGroupsVia.add(this.placeGroupsVia.get(i));
					} else {
						// a null place drops the whole via group
						if (place != null) {
							placeGroupsVia.add(this.placeGroupsVia.get(i).cloneWithDiffPlaceAt(index, place, isPlaceOfInterchange));
						}
					}
				}
				
				return new FjPathInfo(placeGroupFrom, placeGroupTo, placeGroupsVia.build());
			}
		}
		
		/**
		 * Replaces the whole group at placeGroupIndex, using getPlaceGroupAt numbering; other
		 * groups are reused.
		 */
		public FjPathInfo cloneWithPlaceGroup(int placeGroupIndex, PlaceGroup placeGroup) {
			if (placeGroupIndex == 0) {
				return new FjPathInfo(placeGroup, placeGroupTo, placeGroupsVia);
			} else if (placeGroupIndex + 1 == getPlaceGroupCount()) {
				return new FjPathInfo(placeGroupFrom, placeGroup, placeGroupsVia);
			} else {
				final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
				
				for (int i = 0; i < this.placeGroupsVia.size(); i++)
					if (i != placeGroupIndex - 1)
						placeGroupsVia.add(this.placeGroupsVia.get(i));
					else
						placeGroupsVia.add(placeGroup);
				
				return new FjPathInfo(placeGroupFrom, placeGroupTo, placeGroupsVia.build());
			}
		}
		
		/**
		 * Replaces every place whose id equals from, in all groups, and always returns a new
		 * instance even when nothing matched.
		 */
		public FjPathInfo cloneWithDiffPlace(IPlaceId from, IPlaceDesc to) {
			final PlaceGroup newPlaceGroupFrom = placeGroupFrom.cloneWithDiffPlace(from, to);
			final PlaceGroup newPlaceGroupTo = placeGroupTo.cloneWithDiffPlace(from, to);
			
			final Builder<PlaceGroup> newPlaceGroupsVia = ImmutableList.builder();
			for (PlaceGroup pg : placeGroupsVia)
				newPlaceGroupsVia.add(pg.cloneWithDiffPlace(from, to));
			
			return new FjPathInfo(newPlaceGroupFrom, newPlaceGroupTo, newPlaceGroupsVia.build());
		}
		
		/**
		 * Gives the same result as cloneOppositeDir: from and to swapped and via groups reversed.
		 */
		public FjPathInfo cloneWithSwitchedDir() {
			final List<PlaceGroup> newPlaceGroupsVia = new ArrayList<PlaceGroup>(placeGroupsVia);
			Collections.reverse(newPlaceGroupsVia);
			
			return new FjPathInfo(placeGroupTo, placeGroupFrom, ImmutableList.copyOf(newPlaceGroupsVia));
		}
		
		/**
		 * Converts every place in every group through createPortableVersion; interchange flags are
		 * kept.
		 */
		public FjPathInfo cloneAsPortable(IContext ctx) {
			final Builder<PlaceGroup> placeGroupsVia = ImmutableList.builder();
			
			for (PlaceGroup pg : this.placeGroupsVia)
				placeGroupsVia.add(pg.cloneAsPortable(ctx));
			
			return new FjPathInfo(this.placeGroupFrom.cloneAsPortable(ctx), this.placeGroupTo.cloneAsPortable(ctx), placeGroupsVia.build());
		}
	}
	
	/**
	 * An ordered list of alternative places for one path position, plus a flag marking it as a
	 * place of interchange.
	 */
	public static class PlaceGroup extends ApiParcelable {
		public static final PlaceGroup DEFAULT = new PlaceGroup(ImmutableList.<IPlaceDesc>of(), false);
		
		private int _hash = HASHCODE_INVALID;
		private final ImmutableList<IPlaceDesc> places; // not null
		private final boolean isPlaceOfinterchange;
		
		public static final ApiCreator<PlaceGroup> CREATOR = new ApiCreator<PlaceGroup>() {
			@Override public PlaceGroup create(ApiDataInput input) { return new PlaceGroup(input); }
			@Override public PlaceGroup[] newArray(int size) { return new PlaceGroup[size]; }
		};
		
		public PlaceGroup(ImmutableList<IPlaceDesc> places, boolean isPlaceOfinterchange) {
			this.places = places;
			this.isPlaceOfinterchange = isPlaceOfinterchange;
		}
		
		@SuppressWarnings("deprecation")
		public PlaceGroup(ApiDataInput input) {
			places = input.readImmutableListWithNames();
			isPlaceOfinterchange = input.readBoolean();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void save(ApiDataOutput output, int flags) {
			output.writeWithNames(places, flags);
			output.write(isPlaceOfinterchange);
		}
		
		public ImmutableList<IPlaceDesc> getPlaces() {
			return places;
		}
		
		public boolean getIsPlaceOfinterchange() {
			return isPlaceOfinterchange;
		}
		
		//@formatter:off
		@Override
		public int hashCode() {
			if (_hash == HASHCODE_INVALID) {
				int result = 17;
				result = 29 * result + EqualsUtils.itemsHashCode(places);
				result = 29 * result + (isPlaceOfinterchange ? 1 : 0);
				_hash = result == HASHCODE_INVALID ? HASHCODE_INVALID_REPLACEMENT : result;
			}
			return _hash;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			} else if (!(obj instanceof PlaceGroup)) {
				return false;
			} else {
				final PlaceGroup other = (PlaceGroup) obj;
				return other == null ? false :
					(EqualsUtils.itemsEqual(places, other.places) &&
					isPlaceOfinterchange == other.isPlaceOfinterchange);
			}
		}
		//@formatter:on
		
		public boolean placeIdsEquals(PlaceGroup other) {
			if (places.size() != other.places.size()) {
				return false;
			}
			for (int i = 0; i < places.size(); i++) {
				final IPlaceDesc ld = places.get(i);
				final IPlaceDesc rd = other.getPlaces().get(i);
				if (!equalsCheckNull(ld.getPlaceId(), rd.getPlaceId())) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * Each place is offered to PlacesDb.tryFixUserPlace, and a non-null result replaces it;
		 * returns null when no place was replaced.
		 */
		public PlaceGroup cloneWithFixedUserPlacesIfNeeded(PlacesDb placesDb) {
			boolean changed = false;
			
			final Builder<IPlaceDesc> newPlaceDescs = ImmutableList.builder();
			for (IPlaceDesc placeDesc : places) {
				final ICustomPlace cp = placesDb.tryFixUserPlace(placeDesc);
				newPlaceDescs.add(cp == null ? placeDesc : cp);
				if (cp != null)
					changed = true;
			}
			
			return changed ? new PlaceGroup(newPlaceDescs.build(), this.isPlaceOfinterchange) : null;
		}
		
		public PlaceGroup cloneWithDiffPlace(IPlaceId from, IPlaceDesc to) {
			final Builder<IPlaceDesc> newPlaces = ImmutableList.builder();
			
			for (IPlaceDesc place : places) {
				if (equalsCheckNull(place.getPlaceId(), from)) {
					newPlaces.add(to);
				} else {
					newPlaces.add(place);
				}
			}
			
			return new PlaceGroup(newPlaces.build(), isPlaceOfinterchange);
		}
		
		/**
		 * Examples for places [A, B, C]: index 1 with X gives [A, X, C]; index 1 with null gives
		 * [A, C]; index 3 with X appends to [A, B, C, X]; index 5 leaves the places unchanged. The
		 * interchange flag comes from the argument, not from this group.
		 */
		public PlaceGroup cloneWithDiffPlaceAt(int index, IPlaceDesc to, boolean isPlaceOfInterchange) {
			final Builder<IPlaceDesc> newPlaces = ImmutableList.builder();
			
			for (int i = 0; i < places.size(); i++)
				if (i == index) {
					if (to != null) {
						newPlaces.add(to);
					}
				} else
					newPlaces.add(places.get(i));
			if (this.places.size() == index && to != null)
				newPlaces.add(to);
			
			return new PlaceGroup(newPlaces.build(), isPlaceOfInterchange);
		}
		
		/**
		 * Removes every place whose id equals placeVia's id; the group may end up empty.
		 */
		public PlaceGroup cloneWithoutPlace(IPlaceDesc placeVia) {
			final Builder<IPlaceDesc> newPlaces = ImmutableList.builder();
			
			for (int i = 0; i < this.places.size(); i++) {
				final IPlaceDesc p = this.places.get(i);
				
				if (!equalsCheckNull(p.getPlaceId(), placeVia.getPlaceId()))
					newPlaces.add(p);
			}
			
			return new PlaceGroup(newPlaces.build(), isPlaceOfinterchange);
		}
		
		/**
		 * Replaces each place with its portable version and keeps the interchange flag.
		 */
		public PlaceGroup cloneAsPortable(IContext ctx) {
			final Builder<IPlaceDesc> places = ImmutableList.builder();
			
			for (IPlaceDesc place : this.places)
				places.add(place.createPortableVersion(ctx));
			
			return new PlaceGroup(places.build(), isPlaceOfinterchange);
		}
		
		/**
		 * Ids come out in place order, and duplicates are kept. ImmutableList rejects null
		 * elements, so each place must return a non-null id.
		 */
		public ImmutableList<IPlaceId> generatePlaceIds() {
			final Builder<IPlaceId> placeIds = ImmutableList.builder();
			
			for (IPlaceDesc place : places)
				placeIds.add(place.getPlaceId());
			
			return placeIds.build();
		}
		
		/**
		 * Distinct timetable idents of this group's places, sorted so the order is fixed.
		 */
		public ImmutableList<String> generateTtIdents(GlobalContextBaseCommon gctx) {
			final Set<String> result = new HashSet<String>();
			
			for (int i = 0; i < places.size(); i++) {
				final IPlaceDesc p = places.get(i);
				
				for (String ident : p.getTtIdents(gctx))
					if (!result.contains(ident))
						result.add(ident);
			}
			
			final List<String> resultList = new ArrayList<String>(result);
			Collections.sort(resultList);
			return ImmutableList.copyOf(resultList);
		}
		
		/**
		 * Compares each place with the CurrentLoc singleton through equalsCheckNull.
		 */
		public boolean containsCurrentLoc() {
			for (IPlaceDesc placeDesc : places) {
				if (equalsCheckNull(CustomPlaces.CurrentLoc.singleton(), placeDesc)) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Matches by place id only, so a place with the same id but different description data
		 * still counts.
		 */
		public boolean containsPlace(IPlaceId placeId) {
			for (IPlaceDesc placeDesc : places) {
				if (equalsCheckNull(placeId, placeDesc.getPlaceId()))
					return true;
			}
			return false;
		}
	}
}
