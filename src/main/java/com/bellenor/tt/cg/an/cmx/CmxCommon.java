/*
 * Declares a factory interface that builds the extended departure, stop-preview, stops-around,
 * journey and path-stops parameter objects from their parts. An implementation supplies the
 * concrete param classes, so callers obtain them through the interface instead of constructing
 * them directly.
 */
package com.bellenor.tt.cg.an.cmx;

import com.bellenor.liban.location.LocPoint;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CmxCommon {
	/**
	 * Extends the common factory, so an implementation must also provide what IFuncClassesFactory
	 * requires.
	 */
	public interface ICmxFuncClassesFactory extends CmnFuncBase.IFuncClassesFactory {
		/**
		 * Departures and stop previews take the same place, location, time and included/excluded
		 * stop arguments; they differ only in previouslyGotId versus previewCount.
		 */
		CmxFindDeparturesAlg.FdFindDepartures2Param createFdFindDepartures2Param(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnPlaces.IPlaceId fromPlaceId, CmnPlaces.IPlaceId toPlaceId, LocPoint locPoint, DateTime time, boolean isTimeDeparture, boolean getNearbyStops, CmnFindDeparturesAlg.FdVehStopDirId previouslyGotId, ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> includedStops, ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> excludedStops);
		CmxFindDeparturesAlg.FdGetStopPreviews2Param createFdGetStopPreviews2Param(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnPlaces.IPlaceId fromPlaceId, CmnPlaces.IPlaceId toPlaceId, LocPoint locPoint, DateTime time, boolean isTimeDeparture, boolean getNearbyStops, int previewCount, ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> includedStops, ImmutableList<CmxFindDeparturesAlg.FdStopWithTransfer> excludedStops);
		CmxFindDeparturesAlg.FdFindStopsAroundParam createFdFindStopsAroundParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId stopListId, LocPoint locPoint, boolean includeNearbyStops);

		/**
		 * Journey search passes its stop lists beside the shared common params, while path-stops
		 * search takes group and location directly.
		 */
		CmxFindJourneysAlg.FjFindJourneys2Param createFjFindJourneys2Param(CmnFindJourneysAlg.FjAlgId algId, CmnFindJourneysAlg.FjCommonParams commonParams, ImmutableList<CmxFindJourneysAlg.FjStopList> stops);
		CmxFindJourneysAlg.FjFindPathStopsParam createFjFindPathStopsParam(CmnClasses.IGroupId groupId, ImmutableList<CmnFindJourneysAlg.FjPlaceList> placeLists, LocPoint currentLocPoint, CmnFindJourneysAlg.FjAlgParams algParams, ImmutableList<CmxFindJourneysAlg.FjPathStopsParamsTtCat> ttCatParams, boolean includeNearbyStops);
	}
}
