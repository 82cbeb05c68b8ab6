/*
 * Maps each request for a shared parameter or algorithm-id object onto its Cpp-prefixed
 * implementation. It also declares callback shapes for running work against a timetable list, a
 * group or a group algorithm, and a native-backed algorithm wrapper that keeps its group and id.
 * ICppGroupAlgId ties these together: it describes an algorithm kind and builds the matching
 * ICppGroupAlg for a CppGroup under a context wrapper. A Block implementation then receives that
 * algorithm, or the group or timetables, together with the running ITask. The resulting value type
 * is left to the caller.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcAlgId;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindStationsAroundParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindSiblingTripsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.CheckPoisExistParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetJourneySectionDetailsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetPlaceDescParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtCatsParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetTtInfosParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehPathParam;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.GetVehicleCatsParam;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmAlgId;
import com.bellenor.tt.cg.an.cmn.CmnPlacesOnMapAlg.PmGetPlacesOnMapParam;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripOnlineInfoSpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripStopOnlineInfoSpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaAlgId;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete.VaGetSuggestionsParam;
import com.bellenor.tt.cg.an.cmx.CmxCommon.ICmxFuncClassesFactory;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindDepartures2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindStopsAroundParam;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdGetStopPreviews2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdStopWithTransfer;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjFindJourneys2Param;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjFindPathStopsParam;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjPathStopsParamsTtCat;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjStopList;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppNatObj;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CppFuncBase {
	/**
	 * Extends the shared factory with two builders for online-info specs derived from native trip
	 * data. CppFuncClassesFactory below does not define either of them, so every concrete subclass
	 * has to.
	 */
	public static interface ICppFuncClassesFactory extends ICmxFuncClassesFactory {
		/**
		 * Receives the trip sections grouped by vehicle and a flag choosing where the timetable
		 * definition comes from; the flag is passed through as given.
		 */
		ITripOnlineInfoSpec createTripOnlineInfoSpecIfAny(CppContextWrp abstrContext, CppTripSectionsBySameVeh sectionBySameVeh, boolean ttDefFromGroup)
		throws TaskException;
		
		/**
		 * The trip stop is addressed by an index taken from the trip's perspective, and
		 * dateIfNoDate supplies the date to use when none is otherwise available.
		 */
		ITripStopOnlineInfoSpec createTripStopOnlineInfoSpecIfAny(CppContextWrp abstrContext, CppTrip trip, int tripStopFromPerspInd, DateMidnight dateIfNoDate)
		throws TaskException;
	}
	
	
	/**
	 * Abstract because it leaves out the two ICppFuncClassesFactory additions. Each method here
	 * forwards its arguments unchanged and in the same order to a constructor of a nested class in
	 * CppAutocomplete, CppFindJourneysAlg, CppFindDeparturesAlg, CppPlacesOnMapAlg,
	 * CppVehAutocomplete or CppGroupFunc. Adding or reordering an interface parameter therefore
	 * means changing the matching constructor as well.
	 */
	public static abstract class CppFuncClassesFactory
		implements ICppFuncClassesFactory
	{
		/**
		 * The four id lists and both checksums are stored in the id object as received; no
		 * filtering or validation happens at this layer.
		 */
		@Override
		public AcAlgId createAcAlgId(IGroupId groupId, ImmutableList<IPlaceId> mainIds, ImmutableList<IPlaceId> addIds, ImmutableList<IPlaceId> allIds,
				ImmutableList<IPlaceId> ignoredIds, int reqDataChecksum, int respDataChecksum) {
			return new CppAutocomplete.CppAcAlgId(groupId, mainIds, addIds, allIds, ignoredIds, reqDataChecksum, respDataChecksum);
		}

		@Override
		public AcGetSuggestionsParam createAcGetSuggestionsParam(AcAlgId algId, String inputText, LocPoint loc,
				boolean departuresSuggestions, boolean reachableOnly, ImmutableList<String> completedWords, int deviceSugsLoadedTotalCount,
				int deviceMaxResponsePlaces) {
			return new CppAutocomplete.CppAcGetSuggestionsParam(algId, inputText, loc, departuresSuggestions, reachableOnly, completedWords, deviceSugsLoadedTotalCount, deviceMaxResponsePlaces);
		}
		
		@Override
		public FjAlgId createFjAlgId(IGroupId groupId) {
			return new CppFindJourneysAlg.CppFjAlgId(groupId);
		}
		@Override
		public FjFindJourneysParam createFjFindJourneysParam(FjAlgId algId, FjCommonParams commonParams) {
			return new CppFindJourneysAlg.CppFjFindJourneysParam(algId, commonParams);
		}
		/**
		 * Takes an FdAlgId rather than an FjAlgId and hands it to CppFjFindSiblingTripsParam as
		 * is.
		 */
		@Override
		public FjFindSiblingTripsParam createFjFindSiblingTripsParam(FdAlgId algId, ITripSectionId originalSectionId, boolean openTimetable, int fromStopsRadius, ImmutableList<Integer> tripSectionIndsFilter) {
			return new CppFindJourneysAlg.CppFjFindSiblingTripsParam(algId, originalSectionId, openTimetable, fromStopsRadius, tripSectionIndsFilter);
		}
		@Override
		public FdAlgId createFdAlgId(IGroupId groupId) {
			return new CppFindDeparturesAlg.CppFdAlgId(groupId);
		}
		@Override
		public FdFindStationsAroundParam createFdFindStationsAroundParam(IGroupId groupId, IPlaceId place, LocPoint loc) {
			return new CppFindDeparturesAlg.CppFdFindStationsAroundParam(groupId, place, loc);
		}
		@Override
		public FdGetStopPreviewsParam createFdGetStopPreviewsParam(FdAlgId algId, IPlaceId stop, IPlaceId transitStop, LocPoint loc, DateTime dateTime,
				boolean arrival, boolean anyTime, int stopsMaxLen) {
			return new CppFindDeparturesAlg.CppFdGetStopPreviewsParam(algId, stop, transitStop, loc, dateTime, arrival, anyTime, stopsMaxLen);
		}
		@Override
		public FdFindDeparturesParam createFdFindDeparturesParam(FdAlgId algId, IPlaceId stop, IPlaceId transitStop, LocPoint loc, DateTime dateTime,
				boolean arrival, boolean anyTime, FdVehStopDirId vehStopDirFilter) {
			return new CppFindDeparturesAlg.CppFdFindDeparturesParam(algId, stop, transitStop, loc, dateTime, arrival, anyTime, vehStopDirFilter);
		}
		@Override
		public PmAlgId createPmAlgId(IGroupId groupId, ImmutableList<ICustomPlace> shownCustomPlaces) {
			return new CppPlacesOnMapAlg.CppPmAlgId(groupId, shownCustomPlaces);
		}
		@Override
		public PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(PmAlgId algId, LocPoint bbMin, LocPoint bbMax, int sqkmPerPlace) {
			return new CppPlacesOnMapAlg.CppPmGetPlacesOnMapParam(algId, bbMin, bbMax, sqkmPerPlace);
		}
		@Override
		public VaAlgId createVaAlgId(IGroupId groupId, LocPoint loc) {
			return new CppVehAutocomplete.CppVaAlgId(groupId, loc);
		}
		
		@Override
		public VaGetSuggestionsParam createVaGetSuggestionsParam(VaAlgId algId, String inputText, DateMidnight date, int maxSuggestionsCount) {
			return new CppVehAutocomplete.CppVaGetSuggestionsParam(algId, inputText, date, maxSuggestionsCount);
		}
		
		@Override
		public GetTtInfosParam createGetTtInfosParam(LocPoint loc, boolean ignoreLinks) {
			return new CppGroupFunc.CppGetTtInfosParam(loc, ignoreLinks);
		}
		
		@Override
		public GetTtCatsParam createGetTtCatsParam(IGroupId groupId) {
			return new CppGroupFunc.CppGetTtCatsParam(groupId);
		}
		@Override
		public GetVehicleCatsParam createGetVehicleCatsParam(IGroupId groupId) {
			return new CppGroupFunc.CppGetVehicleCatsParam(groupId);
		}
		@Override
		public CheckPoisExistParam createCheckPoisExistParam(IGroupId groupId, ImmutableList<IGroupPoiId> poiIds) {
			return new CppGroupFunc.CppCheckPoisExistParam(groupId, poiIds);
		}
		@Override
		public GetPlaceDescParam createGetPlaceDescParam(IGroupId groupId, IPlaceId place, LocPoint loc) {
			return new CppGroupFunc.CppGetPlaceDescParam(groupId, place, loc);
		}
		@Override
		public GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(IGroupId groupId, ImmutableList<IJourneySectionId> geoDepartures,
				LocPoint currentLoc, boolean steroids, IPlaceId alightingStopIfTransfer) {
			return new CppGroupFunc.CppGetJourneySectionDetailsParam(groupId, geoDepartures, currentLoc, steroids, alightingStopIfTransfer);
		}
		@Override
		public GetVehPathParam createGetVehPathParam(IGroupId groupId, IVehicleId vehId, DateMidnight date) {
			return new CppGroupFunc.CppGetVehPathParam(groupId, vehId, date);
		}
		/**
		 * The boolean flag is forwarded without interpretation; its effect depends on
		 * CppFjFindPathStopsParam.
		 */
		@Override
		public FjFindPathStopsParam createFjFindPathStopsParam(IGroupId groupId, ImmutableList<FjPlaceList> placeLists, LocPoint loc,
				FjAlgParams algParams, ImmutableList<FjPathStopsParamsTtCat> ttCats, boolean flag) {
			return new CppFindJourneysAlg.CppFjFindPathStopsParam(groupId, placeLists, loc, algParams, ttCats, flag);
		}
		/**
		 * Same as createFjFindJourneysParam plus an explicit list of stop lists.
		 */
		@Override
		public FjFindJourneys2Param createFjFindJourneys2Param(FjAlgId algId, FjCommonParams commonParams, ImmutableList<FjStopList> stopLists) {
			return new CppFindJourneysAlg.CppFjFindJourneys2Param(algId, commonParams, stopLists);
		}
		@Override
		public FdFindStopsAroundParam createFdFindStopsAroundParam(IGroupId groupId, IPlaceId place, LocPoint loc, boolean flag) {
			return new CppFindDeparturesAlg.CppFdFindStopsAroundParam(groupId, place, loc, flag);
		}
		@Override
		public FdGetStopPreviews2Param createFdGetStopPreviews2Param(FdAlgId algId, IPlaceId stop, IPlaceId transitStop, LocPoint loc, DateTime dateTime,
				boolean arrival, boolean anyTime, int stopsMaxLen, ImmutableList<FdStopWithTransfer> stopsWithTransfer,
				ImmutableList<FdStopWithTransfer> stopsWithTransfer2) {
			return new CppFindDeparturesAlg.CppFdGetStopPreviews2Param(algId, stop, transitStop, loc, dateTime, arrival, anyTime, stopsMaxLen, stopsWithTransfer, stopsWithTransfer2);
		}
		@Override
		public FdFindDepartures2Param createFdFindDepartures2Param(FdAlgId algId, IPlaceId stop, IPlaceId transitStop, LocPoint loc, DateTime dateTime,
				boolean arrival, boolean anyTime, FdVehStopDirId vehStopDirFilter, ImmutableList<FdStopWithTransfer> stopsWithTransfer,
				ImmutableList<FdStopWithTransfer> stopsWithTransfer2) {
			return new CppFindDeparturesAlg.CppFdFindDepartures2Param(algId, stop, transitStop, loc, dateTime, arrival, anyTime, vehStopDirFilter, stopsWithTransfer, stopsWithTransfer2);
		}
	}
	
	/**
	 * Unit of work run against an immutable list of timetables; the implementation chooses TRet
	 * and may throw TaskException to abort.
	 */
	public static interface ICppTtsBlock<TRet> {
		TRet process(CppContextWrp abstrGroupContext, ImmutableList<CppTt> tts, ITask task) throws TaskException;
	}
	
	/**
	 * Unit of work run against a whole CppGroup, receiving the same context wrapper and task as
	 * the timetables variant.
	 */
	public static interface ICppGroupBlock<TRet> {
		TRet process(CppContextWrp abstrGroupContext, CppGroup group, ITask task) throws TaskException;
	}
	
	/**
	 * A native object that also exposes which algorithm id it was built from and the group it
	 * works on.
	 */
	public static interface ICppGroupAlg extends ICppNatObj {
		ICppGroupAlgId getGroupAlgId();
		CppGroup getGroup();
	}
	
	/**
	 * Holds a native algorithm pointer in the CppNatObj base and frees it through a
	 * caller-supplied delegate, since the Cpp side that created it knows how to release it.
	 */
	public static class CppGroupAlg extends CppNatObj implements ICppGroupAlg {
		private final ICppGroupAlgId groupAlgId;
		
		/**
		 * Receives the native pointer on disposal; it must be able to free pointers of the kind
		 * passed as algPtr.
		 */
		private final ICppExplDisposable disposeAlgDelegate;
		/**
		 * Not final because doDispose clears it, so getGroup returns null once the algorithm is
		 * disposed.
		 */
		private CppGroup group;
		
		/**
		 * The group is only referenced, not owned: disposing this algorithm drops the reference
		 * but does not dispose the group.
		 */
		public CppGroupAlg(long algPtr, CppGroup group, ICppGroupAlgId groupAlgId, ICppExplDisposable disposeAlgDelegate) {
			super(algPtr);
			this.group = group;
			this.groupAlgId = groupAlgId;
			this.disposeAlgDelegate = disposeAlgDelegate;
		}
		
		@Override
		protected void doDispose() {
			// Frees the native algorithm first, while the pointer is still valid, then drops the
			// group reference.
			disposeAlgDelegate.dispose(getPointer());
			group = null;
		}
		
		@Override
		public CppGroup getGroup() {
			return group;
		}
		
		@Override
		public ICppGroupAlgId getGroupAlgId() {
			return groupAlgId;
		}
	}
	
	/**
	 * Identifies an algorithm kind for one group and acts as its factory.
	 */
	public static interface ICppGroupAlgId {
		IGroupId getGroupId();
		boolean needsComp();
		int getAlgClass();
		/**
		 * Builds the native-backed algorithm for the given group; the returned object owns native
		 * memory and must be disposed by whoever receives it.
		 */
		ICppGroupAlg createAlg(CppContextWrp abstrGroupContext, CppGroup group) throws TaskException;
	}
	
	/**
	 * Unit of work run against an already created group algorithm.
	 */
	public static interface ICppGroupAlgBlock<TRet> {
		TRet process(CppContextWrp abstrGroupContext, ICppGroupAlg groupAlg, ITask task) throws TaskException;
	}
}
