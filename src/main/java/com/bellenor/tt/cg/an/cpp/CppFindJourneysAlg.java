/*
 * Adapts journey search to a native routing engine: it turns high-level search requests into trees
 * of native parameter objects, runs the native search on a loaded group, and converts the native
 * results back into Java journeys, stop lists and sibling trips. A search request either runs
 * straight on the group's prepared algorithm or first resolves its path places to concrete stops
 * and then runs the two-step variant on a group that may be rebuilt from other timetables. Every
 * native object is made through createMustDispose and is owned by a CppDisposer or by a parent
 * native object. Journeys are decoded inside a find-departures algorithm block of the same group,
 * so that sibling trips can be looked up while each journey is built.
 */
package com.bellenor.tt.cg.an.cpp;

import static com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer.runThrows;

import android.util.SparseArray;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.CommonClasses.Couple;
import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParams;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjCommonParamsTtCat;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindJourneysResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjFindSiblingTripsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjJourney;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjPlaceList;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransfer;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSection;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTripSectionWrp;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IStopWithTransfer;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjFindPathStopsParam;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjPathStopsParamsTtCat;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjStopList;
import com.bellenor.tt.cg.an.cmx.CmxFindJourneysAlg.FjStopWithTransfer;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.CppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgBlock;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgId;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupBlock;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlockThrows;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppNatObj;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTripSection;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.wrp.WrpCommon;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Outer holder for the serialisable parameter, id and helper classes that drive native journey
 * search; it keeps no state of its own.
 */
public class CppFindJourneysAlg
{	
	/**
	 * Identifies the native journey-search algorithm of one group, and holds the static helpers
	 * that build native parameter trees from Java search parameters.
	 */
	public static class CppFjAlgId extends CmnFindJourneysAlg.FjAlgId implements ICppGroupAlgId
	{
		/**
		 * Deserialisation factory, so instances can be rebuilt from ApiDataInput.
		 */
		public static final ApiCreator<CppFjAlgId> CREATOR = new ApiCreator<CppFjAlgId>() {
			public CppFjAlgId create(ApiDataInput in) { return new CppFjAlgId(in); }
			public CppFjAlgId[] newArray(int size) { return new CppFjAlgId[size]; } 
		};
		
		///////////////////////////////////////////////////////////////////////// OVERRIDES
		public CppFjAlgId(IGroupId groupId) { super(groupId); }
		public CppFjAlgId(ApiDataInput in) { super(in); }
		
		@Override public int getAlgClass() { return 0; }
		/**
		 * Two ids are equal only if both are CppFjAlgId and the base class considers them equal,
		 * so an id of another algorithm kind never matches.
		 */
		@Override public boolean equals(Object obj) { return (obj instanceof CppFjAlgId) && super.equals(obj); }
		
		/* ICppGroupAlgId */
		@Override public ICppGroupAlg createAlg(final CppContextWrp wrp, CppGroups.CppGroup group) throws TaskException {
			// The native algorithm is built from the group's prepared component, and its pointer
			// is then owned by CppGroupAlg, which releases it through WrpFindJourneysAlg.dispose.
			final long ptr = WrpFindJourneysAlg.create(group.getGroupComp(wrp).getPointer());
			return new CppGroupAlg(ptr, group, this, new ICppExplDisposable() {
				@Override public void dispose(long ptr2) { WrpFindJourneysAlg.dispose(ptr2); }
			});
		}
		/**
		 * The group component must be loaded before createAlg runs, since createAlg reads its
		 * pointer.
		 */
		@Override public boolean needsComp() { return true; }
		///////////////////////////////////////////////////////////////////////// OVERRIDES END		
		
		public static long[] tryCreatePathStops(CppContextWrp wrp, CppGroup group, ImmutableList<CmxFindJourneysAlg.FjStopList> stopLists, CppDisposer dsp) throws TaskException {
			// Builds, for each stop list, a native list whose entries each form a three-level
			// chain: stop, stop with transfer, and search stop with transfer. Each level takes the
			// pointer of the level below, and each is registered with dsp through addP, which
			// hands back the raw pointer. A null return means some stop id no longer matches the
			// loaded timetable; callers turn that into a stop-not-found error.
			long[] stopListPtrs = new long[stopLists.size()];
			for (int i = 0; i < stopLists.size(); i++) {
				CmxFindJourneysAlg.FjStopList stopList = stopLists.get(i);
				long[] stopWithTransferPtrs = new long[stopList.getStopWithTransfers().size()];
				for (int j = 0; j < stopWithTransferPtrs.length; j++) {
					CmxFindJourneysAlg.FjStopWithTransfer stopWt = stopList.getStopWithTransfers().get(j);
					// The stop id carries the timetable ident, its hash and the stop index,
					// written in this form by createStopWithTransfer through
					// CppGroupPoi.encodeStopId.
					CommonClasses.Tripple<String, CommonClasses.LargeHash, Integer> info = CppGroupPoi.decodeStopId(stopWt.getStopWithTransferId());
					CppTt tt = group.getTtByIdent(info.getFirst());
					// Objects already registered with dsp stay registered when this returns early,
					// so they follow the disposer's lifetime rather than being dropped here.
					if (!tt.getHash().equals(info.getSecond())) return null; // timetable hash differs from the one in the stop id

					// The native stop is bound to the timetable base of the timetable named in the
					// id, at the decoded stop index.
					long stopPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpCommon.WrpStop.create(tt.getTtBase(wrp).getPointer(), info.getThird()), new ICppExplDisposable() {
						@Override public void dispose(long ptr) { WrpCommon.WrpStop.dispose(ptr); }
					}));
					// Time span and distance come from the Java stop; the span is turned into the
					// native 32-bit time span form.
					long stopWtPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpCommon.WrpStopWithTransfer.create(stopPtr, CppDateTimeUtils.getCppTimeSpan32(stopWt.getTimeSpan()), stopWt.getDistance()), new ICppExplDisposable() {
						@Override public void dispose(long ptr) { WrpCommon.WrpStopWithTransfer.dispose(ptr); }
					}));
					// Keeps the index of the path place this stop belongs to, its inaccurate and
					// accurate maximum spans and its accuracy flag, so the native search can apply
					// per-place limits.
					stopWithTransferPtrs[j] = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjStopWithTransfer.create(stopWtPtr, stopWt.getPlaceInd(), CppDateTimeUtils.getCppTimeSpan32(stopWt.getMaxTimeSpanInaccurate()), CppDateTimeUtils.getCppTimeSpan32(stopWt.getMaxTimeSpanAccurate()), stopWt.getIsAccurate()), new ICppExplDisposable() {
						@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjStopWithTransfer.dispose(ptr); }
					}));
				}
				// The list is created with the array of child pointers and its length; the
				// children stay registered with dsp as separate objects.
				stopListPtrs[i] = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjStopList.create(stopWithTransferPtrs, stopWithTransferPtrs.length), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjStopList.dispose(ptr); }
				}));
			}
			return stopListPtrs;
		}
		/**
		 * Returns true as soon as any place in any path element is not a group POI. An empty path,
		 * or one made only of group POIs, yields false, and the caller then takes the direct
		 * group-algorithm search.
		 */
		public static boolean isAnyPlaceNotGroupPoi(ImmutableList<FjPlaceList> path) {
			for (FjPlaceList pl : path) {
				for (IPlaceId pid : pl.places) {
					if (pid.getPlaceType() != CmnPlaces.PlaceType.GROUP_POI) return true;
				}
			}
			return false;
		}
		/**
		 * Maps global vehicle category ids to this timetable's category indices. For example, if
		 * the timetable's categories have ids 7, 3, 9 in index order and the forbidden set is {3,
		 * 9}, the result is [1, 2]. Ids that the timetable lacks are ignored, so the result may be
		 * empty.
		 */
		public static int[] createForbiddenVehCats(CppContextWrp wrp, CppTt tt, HashSet<Integer> globalForbiddenVehCatIds) throws TaskException {
			ArrayList<Integer> ttForbiddenVehCatIndics = new ArrayList<Integer>();
			// Indices are visited in ascending order, so the resulting array is sorted.
			for (int vci = 0, vcl = WrpTtBase.WrpVehicleCats.getLength(tt.getTtBase(wrp).getPointer()); vci < vcl; vci++) {
				if (globalForbiddenVehCatIds.contains(WrpTtBase.WrpVehicleCats.getId(tt.getTtBase(wrp).getPointer(), vci)))
					ttForbiddenVehCatIndics.add(vci);
			}
			// The list is unboxed into an int array because the native creator takes a primitive
			// array and its length.
			int[] ttFvc = new int[ttForbiddenVehCatIndics.size()];
			for (int i = 0; i < ttFvc.length; i++) ttFvc[i] = ttForbiddenVehCatIndics.get(i);
			return ttFvc;
		}
		
		/**
		 * Wraps an int array as a native algorithm-parameter object and adds it to b. The owner of
		 * b's built list becomes responsible for it, and the raw pointer is returned for use
		 * inside the parent object.
		 */
		private static long createFjAlgParams(int[] arr, ImmutableList.Builder<ICppNatObj> b) {
			ICppNatObj obj = CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjAlgParams.create(arr, arr.length), new ICppExplDisposable() {
				@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjAlgParams.dispose(ptr); }
			});
			b.add(obj);
			return obj.getPointer();
		}
		/**
		 * Sets a positive flag value at flagsOffset to -1 when the timetable's info flags lack the
		 * given bit. For example, with arr[80] = 1 and info flags without bit 16, arr[80] becomes
		 * -1; zero or negative values are never changed.
		 */
		@SuppressWarnings("deprecation")
		private static void fixFjAlgBoolParamTt(CppTt tt, int[] arr, int flagsOffset, int flag) {
			if (arr[flagsOffset] > 0 && (tt.getInfoFlags() & flag) == 0) arr[flagsOffset] = -1; // signalizes no
		}
		/**
		 * Falls back to default values when no per-timetable parameters exist for this timetable's
		 * category. The array must have at least 81 entries, since index 80 is read and written.
		 */
		private static long createFjAlgParamsTt(CppTt tt, CmnFindJourneysAlg.FjAlgParams fjAlgParams, ImmutableList.Builder<ICppNatObj> b) {
			int[] arr = fjAlgParams != null ? fjAlgParams.getValues().getClonnedArray() : CmnFindJourneysAlg.FjAlgParams.createArrayWtDefaultValues();
			// Disable boolean params the timetable's info flags don't support
			fixFjAlgBoolParamTt(tt, arr, 80, 16);
			// Each call pairs one array index with one info-flag bit; the order of these calls
			// does not matter because they touch different indices.
			fixFjAlgBoolParamTt(tt, arr, 75, 32);
			fixFjAlgBoolParamTt(tt, arr, 76, 64);
			fixFjAlgBoolParamTt(tt, arr, 77, 128);
			fixFjAlgBoolParamTt(tt, arr, 78, 256);
			// Logs only the first three values, so the array must hold at least three entries.
			LogUtils.d("FjAlgParams", "createFjAlgParamsTt: " + arr[0] + ", " + arr[1] + ", " + arr[2] + "...");
			return createFjAlgParams(arr, b);
		}
		/**
		 * Same as the per-timetable variant but without the info-flag adjustment, because group
		 * parameters are not tied to one timetable.
		 */
		private static long createFjAlgParamsGroup(CppGroup group, CmnFindJourneysAlg.FjAlgParams fjAlgParams, ImmutableList.Builder<ICppNatObj> b) {
			int[] arr = fjAlgParams != null ? fjAlgParams.getValues().getClonnedArray() : CmnFindJourneysAlg.FjAlgParams.createArrayWtDefaultValues();
			LogUtils.d("FjAlgParams", "createFjAlgParamsGroup: " + arr[0] + ", " + arr[1] + ", " + arr[2] + "...");
			return createFjAlgParams(arr, b);
		}
		/**
		 * Builds the native parameter tree for a search: one timetable entry per group timetable
		 * in group order, one place list per path element, plus the group algorithm parameters.
		 * With N timetables and P path elements, b collects 2N + P + 1 children, which the
		 * returned object owns through the final createMustDispose argument. cancelId is passed in
		 * so the native search can be stopped later through cancelFindJourneys.
		 */
		public static ICppNatObj createFjParams(CppContextWrp wrp, CppGroup group, CmnFindJourneysAlg.FjCommonParams commonParams, int cancelId) throws TaskException {
			// A set makes the category lookups in createForbiddenVehCats constant time; duplicate
			// ids collapse.
			HashSet<Integer> forbiddenVehCatIds = new HashSet<Integer>(commonParams.forbiddenVehCatIds);
			// Keyed by timetable category id; if two entries share an id, the later one wins.
			SparseArray<CmnFindJourneysAlg.FjCommonParamsTtCat> paramsTtCatsMap = new SparseArray<CmnFindJourneysAlg.FjCommonParamsTtCat>();
			for (CmnFindJourneysAlg.FjCommonParamsTtCat x : commonParams.paramsTtCats)
				paramsTtCatsMap.put(x.ttCatId, x);
			
			// Collects every child native object so the returned parent owns them all.
			ImmutableList.Builder<ICppNatObj> b = ImmutableList.builder();
			
			// Timetable entries must follow group order, because the native side matches them to
			// timetables by position.
			long[] tmpTtPtrs = new long[group.getTts().size()];
			for (int i = 0; i < tmpTtPtrs.length; i++) 
			{
				CppTt tt = group.getTts().get(i);
				int[] ff = createForbiddenVehCats(wrp, tt, forbiddenVehCatIds);
				CmnFindJourneysAlg.FjCommonParamsTtCat paramsTt = paramsTtCatsMap.get(tt.getTtCatId());
				// createFjAlgParamsTt runs first and adds its own object to b, before the
				// timetable entry that points at it is added.
				ICppNatObj obj = CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjParamsTt.create(createFjAlgParamsTt(tt, paramsTt != null ? paramsTt.ttAlgParams : null, b), ff, ff.length), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjParamsTt.dispose(ptr); }
				});
				b.add(obj);
				tmpTtPtrs[i] = obj.getPointer();
			}
			
			// One native place list per path element, in path order.
			long[] tmpPathStopPtrs = new long[commonParams.path.size()];
			for (int i = 0; i < tmpPathStopPtrs.length; i++) 
			{
				// The place list owns its place objects, so only the list itself is added to b.
				ICppNatObj obj = CppFjFindPathStopsParam.createCppFjPlaceList(wrp, group, commonParams.path.get(i), commonParams.currentLocPoint);
				b.add(obj);
				tmpPathStopPtrs[i] = obj.getPointer();
			}
					
			// The group parameter object is created while the arguments are evaluated, so it is
			// already in b when b.build() runs as the last argument.
			return CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjParams.create(tmpPathStopPtrs, tmpPathStopPtrs.length, 
				CppDateTimeUtils.getCppDateTime(commonParams.startDateTime), commonParams.usableJourneysStartTimeOffset, commonParams.byArrival, 
				tmpTtPtrs, tmpTtPtrs.length, createFjAlgParamsGroup(group, commonParams.groupAlgParams, b), 0, cancelId), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjParams.dispose(ptr); }
				}, b.build());
		}
		
		/**
		 * Flattens a run of trip sections ridden on the same vehicle into one section. It spans
		 * from the departure stop of the first section to the arrival stop of the last, and takes
		 * its name, icon and notes from the first section's trip.
		 */
		public static CmnFindJourneysAlg.FjTripSection createFjTripSection(CppContextWrp wrp, CppTripSectionsBySameVeh tsbsv, Duration maxGuarChangeTimeFromPrev) throws TaskException {
			// Assumes at least one trip section; an empty run would throw on get(0).
			CppTripSection firstTs = tsbsv.getTripSections().get(0);
			CppTripSection lastTs = tsbsv.getTripSections().get(tsbsv.getTripSections().size()-1);
			CppTrip trip = firstTs.getTrip();
			// The from-index belongs to the first section's trip and the to-index to the last
			// section's trip, so the two may index different trips.
			int stopIndFrom = firstTs.getTripStopIndDep(), stopIndTo = lastTs.getTripStopIndArr();
			ITripSectionId tsId = tsbsv.getId(wrp);
			
			// Notes are limited to those flagged to show as a symbol everywhere, taken between the
			// from and to stop indices.
			return new CmnFindJourneysAlg.FjTripSection(
					tsId, trip.getTripName(wrp, firstTs, true, false), trip.getStyledIcon(wrp, stopIndFrom),
					createTripStop(wrp, trip, stopIndFrom, tsId.getStopDateTimeDep()), createTripStop(wrp, lastTs.getTrip(), stopIndTo, tsId.getStopDateTimeArr()), tsbsv.getTimeSpan(wrp), 
					tsbsv.getDistance(wrp), maxGuarChangeTimeFromPrev, trip.getNotes(wrp, Note.FLAG_SHOW_AS_SYMBOL_EVERYWHERE, stopIndFrom, stopIndTo),
					wrp.context.getFactory().createTripOnlineInfoSpecIfAny(wrp, tsbsv, true), trip.getInmiteSmsTicketArea());
		}
		/**
		 * Throws for the first timetable of the group whose license is not valid, naming it in the
		 * app's current language; when ignoreComputeCheckLicense is set, no timetable is checked.
		 */
		public static void checkLicense(CppContextWrp wrp, CppFuncBase.ICppGroupAlg groupAlg, boolean ignoreComputeCheckLicense) throws TaskException {
			if (!ignoreComputeCheckLicense) {
				for (CppTt tt : groupAlg.getGroup().getTts()) 
					if (!wrp.context.isLicenseValid(tt.getIdent()))
						throw new TaskException(CmnFuncBase.CmnError.createLicenseNotValid(wrp.createDebugInfoErr(), tt.GetName(wrp.context.getAppCurrentLangAbbrev())));
			}
		}
		/**
		 * Builds a trip stop from the group POI at the trip's stop index, with the caller-supplied
		 * date and time and the notes for that stop.
		 */
		static CmnFindJourneysAlg.FjTripStop createTripStop(CppContextWrp wrp, CppTrip trip, int stopInd, DateTime stopDateTime) throws TaskException {
			CppGroupPoi tripStopGroupPoi = trip.getTripStopGroupPoi(wrp, stopInd);
			return new CmnFindJourneysAlg.FjTripStop(stopInd, tripStopGroupPoi.getGroupPoiId(wrp), tripStopGroupPoi.getFullName(wrp), stopDateTime, tripStopGroupPoi.getLocPoint(wrp),
					CppGroupFunc.CppGroupUtils.createTripStopNotes(wrp, trip, stopInd, true));
		}
		
		
		/**
		 * Shared process-wide counter guarded by lockFreeCancelIds; it is only read and written
		 * inside the synchronized block.
		 */
		private static int freeCancelId = 0;
		private static final Object lockFreeCancelIds = new Object();
		/**
		 * Returns a fresh id for each call: the first id is 1, then 2, and so on. After
		 * Integer.MAX_VALUE calls the increment wraps to Integer.MIN_VALUE.
		 */
		static int generateFreeCancelId() {
			synchronized (lockFreeCancelIds) {
				return ++freeCancelId;
			}
		}
	}

	/**
	 * Resolves each path element's places to concrete stops with transfers by calling the native
	 * path-stops search. It then replaces the inaccurate stops reached from custom places with
	 * better candidates the custom places supply.
	 */
	public static class CppFjFindPathStopsParam extends CmxFindJourneysAlg.FjFindPathStopsParam implements CppFuncBase.ICppGroupBlock<CmxFindJourneysAlg.FjFindPathStopsResult>
	{		
		public static final ApiCreator<CppFjFindPathStopsParam> CREATOR = new ApiCreator<CppFjFindPathStopsParam>() {
			public CppFjFindPathStopsParam create(ApiDataInput in) { return new CppFjFindPathStopsParam(in); }
			public CppFjFindPathStopsParam[] newArray(int size) { return new CppFjFindPathStopsParam[size]; } 
		};
		
		/**
		 * Builds one native place per place of the list, each created by the utils matching the
		 * place's id type. The list takes ownership of them through the natObjBuilder argument, so
		 * disposing the list also releases the places.
		 */
		public static CppNatObjects.CppNatObj createCppFjPlaceList(CppContextWrp wrp, CppGroups.CppGroup group, CmnFindJourneysAlg.FjPlaceList placeList, LocPoint currentLocPoint) throws TaskException {
			ImmutableList.Builder<ICppNatObj> natObjBuilder = ImmutableList.builder();
			// Place pointers stay in list order, so the native place index matches the index in
			// placeList.places.
			long[] tmpPlacePtrs = new long[placeList.places.size()];
			for (int i = 0; i < tmpPlacePtrs.length; i++) 
			{
				IPlaceId place = placeList.places.get(i);
				// Every place, whatever its type, is released through WrpFjPlace.dispose.
				ICppNatObj obj = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(place).createCppFjPlace(wrp, place, group, currentLocPoint), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjPlace.dispose(ptr); }
				});
				natObjBuilder.add(obj);
				tmpPlacePtrs[i] = obj.getPointer();
			}
			// isPlaceOfinterchange is passed through unchanged to the native list.
			return CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjPlaceList.create(tmpPlacePtrs, tmpPlacePtrs.length, placeList.isPlaceOfinterchange), new ICppExplDisposable() {
				@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjPlaceList.dispose(ptr); }
			}, natObjBuilder.build());
		}

		
		///////////////////////////////////////////////////////////////////////// OVERRIDES
		public CppFjFindPathStopsParam(IGroupId groupId, ImmutableList<FjPlaceList> path, LocPoint currentLocPoint, CmnFindJourneysAlg.FjAlgParams groupFjAlgParams, 
				ImmutableList<CmxFindJourneysAlg.FjPathStopsParamsTtCat> paramsTtCats, boolean useMaxMultForInaccurateBeginEndTransfers) {
			super(groupId, path, currentLocPoint, groupFjAlgParams, paramsTtCats, useMaxMultForInaccurateBeginEndTransfers); 
		}
		public CppFjFindPathStopsParam(ApiDataInput in) { super(in); }
		
		/**
		 * Runs with the execution settings shared by all native-engine tasks in this file.
		 */
		@Override public TaskCommon.TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }
		@Override public boolean equals(Object obj) { return (obj instanceof CppFjFindPathStopsParam) && super.equals(obj); }
		/**
		 * Runs this object as a group block through the engine, which loads the group named by
		 * getGroupId and then calls process.
		 */
		@Override public IResult createResult(CmnClasses.IContext context, ITask task) throws TaskException {
			ICppContext ctx = (ICppContext) context;
			return ctx.getEngine().processBlock(new CppContextWrp(ctx, this, task), getGroupId(), task, this);
		}
		/**
		 * Results depend on locally stored group files.
		 */
		@Override public boolean dependsOnLocalCgFiles() { return true; }
		/* ICppGroupBlock */
		@Override public CmxFindJourneysAlg.FjFindPathStopsResult process(final CppContextWrp wrp, CppGroups.CppGroup group, final ITask task) throws TaskException
		{
			// All native objects made in the block are registered with dsp, and the result
			// returned holds only Java data.
			return runThrows(new ICppDisposerBlockThrows<CmxFindJourneysAlg.FjFindPathStopsResult>() {
				@Override public CmxFindJourneysAlg.FjFindPathStopsResult using(CppDisposer dsp) throws TaskException {
					// One native place list per path element, in path order.
					long[] pathParamPtrs = new long[getPath().size()];
					for (int i = 0; i < pathParamPtrs.length; i++) 
						pathParamPtrs[i] = dsp.addP(createCppFjPlaceList(wrp, group, getPath().get(i), getCurrentLocPoint()));
					
					// Keyed by timetable category id; a later entry with the same id replaces an
					// earlier one.
					SparseArray<FjPathStopsParamsTtCat> paramsTtCatsMap = new SparseArray<FjPathStopsParamsTtCat>();
					for (FjPathStopsParamsTtCat x : getParamsTtCats())
						paramsTtCatsMap.put(x.getTtCatId(), x);
					
					// One algorithm-parameter object per group timetable, in group order.
					long[] ttParamPtr = new long[group.getTts().size()];
					for (int i = 0; i < ttParamPtr.length; i++)
					{
						FjPathStopsParamsTtCat paramsTt = paramsTtCatsMap.get(group.getTts().get(i).getTtCatId());
						// A timetable whose category has no entry gets an empty array rather than
						// defaults, so the native side sees zero values for it.
						int[] values = paramsTt != null ? paramsTt.getTtFjAlgParams().getValues().getClonnedArray() : new int[0];
						ttParamPtr[i] = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjAlgParams.create(values, values.length), new ICppExplDisposable() {
							@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjAlgParams.dispose(ptr); }
						}));
					}
					// The group algorithm parameters are read without a null check, so
					// getGroupFjAlgParams must be set here.
					long groupParfjParamPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjPathStopsParam.create(pathParamPtrs, pathParamPtrs.length, 
							dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.WrpFjAlgParams.create(getGroupFjAlgParams().getValues().getClonnedArray(), getGroupFjAlgParams().getValues().size()), new ICppExplDisposable() {
								@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjAlgParams.dispose(ptr); }
							})), 
							ttParamPtr, ttParamPtr.length, getUseMultForInaccBeginEndTransfers()), new ICppExplDisposable() {
								@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjPathStopsParam.dispose(ptr); }
							}));
					// The native search result is owned by dsp, so the pointers read from it in
					// createStopLists are only valid inside this block.
					long stopListPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findPathStopsPtr(group.getGroupBase(wrp).getPointer(), groupParfjParamPtr), new ICppExplDisposable() {
						@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjPathStopsResult.dispose(ptr); }
					}));
				    // The native result is expected to hold one stop list per path element,
				    // because createStopLists pairs native list i with path element i.
				    ImmutableList<FjStopList> stopLists = createStopLists(wrp, group, CppFjFindPathStopsParam.this, stopListPtr);
					
				    // Path element i is paired with stop list i, so both lists must have the same
				    // length or get(i) throws.
				    ImmutableList.Builder<FjStopList> betterStopListsBuilder = ImmutableList.builder();
				    for (int i = 0; i < getPath().size(); i++) {
				    	betterStopListsBuilder.add(createBetterStopList(wrp.context, task, getPath().get(i), stopLists.get(i), getCurrentLocPoint()));
				    }
				    // Always reports success here; native failures are not turned into an error
				    // result in this method.
				    return new CmxFindJourneysAlg.FjFindPathStopsResult(CppFjFindPathStopsParam.this, BaseError.createOk(wrp.paramLogTag, wrp.taskId), betterStopListsBuilder.build());
				}
			});
		}
		///////////////////////////////////////////////////////////////////////// OVERRIDES END
		
	
		
		private static FjStopList createBetterStopList(ICppContext context, ITask task, FjPlaceList pl, FjStopList stopList, LocPoint currentLocPoint) {
			// Returns the stop list unchanged unless the place list has a custom place and the
			// stop list has an inaccurate stop. Otherwise it builds a map keyed by stop id from
			// inaccurate stops of non-custom places and lets each custom place propose candidates,
			// keeping the best per stop id. In the rebuilt list, distance stops are swapped for
			// their map entry or left out when none exists, while all other stops stay as they
			// were.
			ArrayList<ICustomPlace> customPlaces = new ArrayList<ICustomPlace>();
			ArrayList<Integer> customPlaceInds = new ArrayList<Integer>();
			boolean hasCustomPlaces = false;
			// Records each custom place with its index in the place list, so an accepted candidate
			// can be pointed back at that place.
			for (int placeInd = 0; placeInd < pl.places.size(); placeInd++) {
				IPlaceId p = pl.places.get(placeInd);
				if (p.getPlaceType() == CmnPlaces.PlaceType.CUSTOM_PLACE) {
					customPlaces.add((ICustomPlace) p);
					customPlaceInds.add(placeInd);
					hasCustomPlaces = true;
				}
			}
			
			// A "better stop list" is only needed for custom places with some inaccurate transfer
			if (hasCustomPlaces) {
				// Only inaccurate stops are offered to the custom places as the base for better
				// candidates.
				ArrayList<FjStopWithTransfer> currentInaccStops = new ArrayList<FjStopWithTransfer>();
				for (FjStopWithTransfer x : stopList.getStopWithTransfers()) if (!x.getIsAccurate()) currentInaccStops.add(x);
				if (currentInaccStops.size() > 0) {
					// Seeded with inaccurate stops of non-custom places, so a custom candidate
					// must beat them to replace them.
					HashMap<String, FjStopWithTransfer> betterStops = new HashMap<String, FjStopWithTransfer>();
					for (FjStopWithTransfer x : stopList.getStopWithTransfers()) {
						if (!x.getIsAccurate() && pl.places.get(x.getPlaceInd()).getPlaceType() != CmnPlaces.PlaceType.CUSTOM_PLACE)
							betterStops.put(x.getStopWithTransferId(), x);
					}
					// Custom places are tried in list order; a candidate replaces the current
					// entry only when it is strictly better, so on a full tie the earlier entry
					// stays.
					for (int customPlaceInd = 0; customPlaceInd < customPlaces.size(); customPlaceInd++) {
						// Each candidate is cast to FjStopWithTransfer, so
						// getBetterStopWithTransfers must return that type.
						for (IStopWithTransfer customStop : customPlaces.get(customPlaceInd).getBetterStopWithTransfers(context, task, ImmutableList.copyOf(currentInaccStops), currentLocPoint)) {
							FjStopWithTransfer cs = (FjStopWithTransfer) customStop;
							// Filter out too big custom spans
							if (cs.getTimeSpan().isLongerThan(cs.getIsAccurate() ? cs.getMaxTimeSpanAccurate() : cs.getMaxTimeSpanInaccurate()))
								continue;
											
							// Keeps the candidate if the stop id is new, its span is shorter, or
							// the span is equal and its distance is smaller. For example, against
							// an entry of 5 min and 300 m, a candidate of 5 min and 200 m wins,
							// but one of 6 min and 50 m does not.
							FjStopWithTransfer swt = betterStops.get(cs.getStopWithTransferId());
							// The stored value is cs.clone called with the custom place's index,
							// so the entry refers to the custom place that proposed it.
							if (swt == null || cs.getTimeSpan().isShorterThan(swt.getTimeSpan()) || (cs.getTimeSpan().equals(swt.getTimeSpan()) && cs.getDistance() < swt.getDistance()))
								betterStops.put(cs.getStopWithTransferId(), cs.clone(customPlaceInds.get(customPlaceInd)));
						}
					}
					// Rebuilds the list in the original stop order, so the positions of the kept
					// stops do not change.
					ImmutableList.Builder<FjStopWithTransfer> stopWithTransfersBetter = ImmutableList.builder();
					for (FjStopWithTransfer swt : stopList.getStopWithTransfers()) {
						// A distance stop that is absent from betterStops, such as an accurate
						// one, is left out of the new list.
						if (isDistanceStop(swt)) {
							FjStopWithTransfer betterStop = betterStops.get(swt.getStopWithTransferId());
							if (betterStop != null) stopWithTransfersBetter.add(betterStop);
						} 
						else 
							stopWithTransfersBetter.add(swt);
					}
					return new CmxFindJourneysAlg.FjStopList(stopWithTransfersBetter.build());
				}
			}
			// Also reached when there are custom places but every stop is accurate.
			return stopList;
		}
		
		/**
		 * A stop counts as reached by distance when it has a valid location and a positive walking
		 * time or a positive distance; a stop with zero time and zero distance does not.
		 */
		private static boolean isDistanceStop(IStopWithTransfer swtFrom) {
			return swtFrom.getLocPoint().isValid() && (swtFrom.getTimeSpan().isLongerThan(Duration.ZERO) || swtFrom.getDistance() > 0);
		}
		
		/**
		 * Reads each native stop list into Java in native order, pairing list i with path element
		 * i, so the native count must not exceed the path size.
		 */
		private static ImmutableList<FjStopList> createStopLists(CppContextWrp wrp, CppGroup group, FjFindPathStopsParam param, long stopListPtr) throws TaskException {
			ImmutableList.Builder<FjStopList> b = ImmutableList.builder();
			// The count comes from the native result, which must still be alive, so this runs
			// inside the disposer block that owns stopListPtr.
			int stopListsCount = WrpFindJourneysAlg.WrpFjPathStopsResult.getStopListCount(stopListPtr);
			for (int i = 0; i < stopListsCount; i++)
				b.add(createStopList(wrp, group, WrpFindJourneysAlg.WrpFjPathStopsResult.getStopListAtCPtr(stopListPtr, i), param.getPath().get(i)));
			return b.build();
		}
		private static FjStopList createStopList(CppContextWrp wrp, CppGroup group, long stopListAtCPtr, FjPlaceList pl) throws TaskException
		{
			ImmutableList.Builder<FjStopWithTransfer> b = ImmutableList.builder();
			// Stops are copied in native order; the native pointers are only read, not owned.
			int stopWtCount = WrpFindJourneysAlg.WrpFjStopList.getStopsCount(stopListAtCPtr);
			for (int i = 0; i < stopWtCount; i++)
				b.add(createStopWithTransfer(wrp, group, WrpFindJourneysAlg.WrpFjStopList.getStopAtCPtr(stopListAtCPtr, i)));
			return new FjStopList(b.build());
		}
		/**
		 * Rebuilds a Java stop from the native one: the timetable is found through the stop's
		 * timetable-base pointer, and the group POI is made from the stop index.
		 */
		private static FjStopWithTransfer createStopWithTransfer(CppContextWrp wrp, CppGroup group, long stopAtCPtr) throws TaskException {			
			// Pointers here are views into the native result and are not registered for disposal.
			long swtCPtr = WrpFindJourneysAlg.WrpFjStopWithTransfer.getStopWithTransferCPtr(stopAtCPtr);
			long stopCPtr = WrpCommon.WrpStopWithTransfer.getStopCPtr(swtCPtr);
			int stopInd = WrpCommon.WrpStop.getStopIndex(stopCPtr);
			// The native stop's timetable base must belong to this group, or the lookup by pointer
			// cannot find it.
			CppTt tt = group.getGroupBase(wrp).getTtBaseByPtr(WrpCommon.WrpStop.getTtBaseCPtr(stopCPtr)).getTt();
			CppGroupPoi gp = CppPlaces.CppGroupPoi.createFromStopInd(wrp, tt, stopInd); 
				
			// The stop id encodes the timetable ident, its hash and the stop index;
			// tryCreatePathStops decodes it again and rejects it when the hash no longer matches.
			// The outside-primary-region flag comes from one bit of the timetable's stop flags.
			return new CmxFindJourneysAlg.FjStopWithTransfer(CppGroupPoi.encodeStopId(gp.getTt().getIdent(), gp.getTt().getHash(), stopInd), 
					gp.getTt().getIdent(), gp.getTt().getIdentGroup(), (WrpTtBase.WrpStops.getFlags(gp.getTt().getTtBase(wrp).getPointer(), stopInd) & CppGroupPoi.STOP_FLAG_OUTSIDE_PRIM_REGION) != 0, gp.getPriority(wrp), gp.getLocPoint(wrp), 
					CppDateTimeUtils.getTimeSpan32FromCpp(WrpCommon.WrpStopWithTransfer.getTimeSpan32(swtCPtr)), 
					WrpCommon.WrpStopWithTransfer.getDistance(swtCPtr),
					WrpFindJourneysAlg.WrpFjStopWithTransfer.getPlaceInd(stopAtCPtr), 
					CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjStopWithTransfer.getMaxTimeSpan32Inaccurate(stopAtCPtr)),
					CppDateTimeUtils.getTimeSpan32FromCpp(WrpFindJourneysAlg.WrpFjStopWithTransfer.getMaxTimeSpan32Accurate(stopAtCPtr)),
					WrpFindJourneysAlg.WrpFjStopWithTransfer.getIsAccurate(stopAtCPtr));
		}
	}

	/**
	 * Entry request for a journey search on one group. It picks between the direct native search
	 * and a two-step search, which first resolves path places to stops and may rebuild the group
	 * from other timetables.
	 */
	public static class CppFjFindJourneysParam extends CmnFindJourneysAlg.FjFindJourneysParam
	{
		public static final ApiCreator<CppFjFindJourneysParam> CREATOR = new ApiCreator<CppFjFindJourneysParam>() {
			public CppFjFindJourneysParam create(ApiDataInput in) { return new CppFjFindJourneysParam(in); }
			public CppFjFindJourneysParam[] newArray(int size) { return new CppFjFindJourneysParam[size]; } 
		};
		
		///////////////////////////////////////////////////////////////////////// OVERRIDES
		public CppFjFindJourneysParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams commonParams) { super(fjAlgId, commonParams); }
		public CppFjFindJourneysParam(ApiDataInput in) { super(in); }
		
		@Override public TaskCommon.TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }
		@Override public boolean dependsOnLocalCgFiles() { return true; }
		@Override public boolean equals(Object obj) { return (obj instanceof CppFjFindJourneysParam) && super.equals(obj); }
		
		/**
		 * The group id comes from the algorithm id, so both always refer to the same group.
		 */
		public CmnClasses.IGroupId getGroupId() {
			return fjAlgId.getGroupId();
		}
		/**
		 * Runs a group block whose process method chooses the search route described below.
		 */
		@Override public IResult createResult(CmnClasses.IContext context, ITask task) throws TaskException {
			ICppContext ctx = (ICppContext) context;
			// The anonymous block runs once the engine has loaded the group named by getGroupId.
			return ctx.getEngine().processBlock(new CppContextWrp(ctx, this, task), getGroupId(), task, new ICppGroupBlock<CmnFindJourneysAlg.FjFindJourneysResult>()
			{
				@Override public FjFindJourneysResult process(final CppContextWrp wrp, final CppGroup group, final ITask task) throws TaskException
				{
					// If all list of stops are GroupPoi's -> find journeys group alg
					if (!fjAlgId.getGroupId().canLoadGroupComp() || CppFjAlgId.isAnyPlaceNotGroupPoi(commonParams.path)) {
						// Per-category timetable parameters are repackaged for the path-stops
						// request; the last argument true turns on the maximum multiplier for
						// inaccurate begin and end transfers.
						ImmutableList.Builder<FjPathStopsParamsTtCat> b = ImmutableList.builder();
						for (FjCommonParamsTtCat pt : commonParams.paramsTtCats)
							b.add(new FjPathStopsParamsTtCat(pt.ttCatId, pt.ttAlgParams));
						// Runs synchronously inside this group block, reusing the same wrp and
						// group rather than going through the engine again.
						CmxFindJourneysAlg.FjFindPathStopsResult pathStopsResult = new CppFjFindPathStopsParam(fjAlgId.getGroupId(), commonParams.path, commonParams.currentLocPoint, commonParams.groupAlgParams, b.build(), true).process(wrp, group, task);
						// A failed path-stops search is passed on as this request's error result.
						if (pathStopsResult.isValidResult()) {
						    // May return a new algorithm id over other timetables, with stop lists
						    // filtered to those timetables, or null when no usable timetable set
						    // exists.
						    Couple<CppFjAlgId, ImmutableList<FjStopList>> fjAlgIdAndStopsWStops = tryGetFjParams2FromPathStops(wrp, task, (CppFjAlgId)fjAlgId, commonParams.currentLocPoint, group, commonParams.path, pathStopsResult.getPathStops());
						    // Null covers both an empty timetable selection and a stop list left
						    // empty after filtering.
						    if (fjAlgIdAndStopsWStops == null)
						    	return createErrorResult(CmnFuncBase.CmnError.createAutoTtsCantSelectTts(wrp.createDebugInfoErr()));
						    
						    // The two-step request carries the original common parameters plus the
						    // resolved stops.
						    CppFjFindJourneys2Param fjParams2 = new CppFjFindJourneys2Param(fjAlgIdAndStopsWStops.getFirst(), commonParams, fjAlgIdAndStopsWStops.getSecond());
						    // Processed through the engine under the possibly new algorithm id, so
						    // a different group may be loaded for it.
						    FjFindJourneysResult result = wrp.context.getEngine().processBlock(wrp, fjParams2.getGroupAlgId(), task, fjParams2);
						    // The result is re-wrapped so it refers to this request and records
						    // the algorithm id actually used, while keeping the inner result's
						    // error, path error index, offsets and journeys.
						    return new FjFindJourneysResult(CppFjFindJourneysParam.this, result.getError(), fjAlgIdAndStopsWStops.getFirst(), result.pathErrorInd, result.nextUsableJourneysStartTimeOffset, result.prevUsableJourneysStartTimeOffset, result.journeys);
						}
						else 
							return createErrorResult(pathStopsResult.getError());
					}
					else {
						// The direct route runs on the group's prepared algorithm, which the
						// engine supplies for getGroupAlgId.
						return wrp.context.getEngine().processBlock(wrp, getGroupAlgId(), task, new ICppGroupAlgBlock<CmnFindJourneysAlg.FjFindJourneysResult>() {
							@Override public FjFindJourneysResult process(final CppContextWrp wrp2, final ICppGroupAlg groupAlg, final ITask task) throws TaskException 
							{
								// License failure throws before any native object is made.
								CppFjAlgId.checkLicense(wrp2, groupAlg, commonParams.ignoreLicense);
								
								return runThrows(new ICppDisposerBlockThrows<CmnFindJourneysAlg.FjFindJourneysResult>() {
									@Override public FjFindJourneysResult using(CppDisposer dsp) throws TaskException {
										// The id is taken before the parameter tree is built,
										// because the tree embeds it.
										final int cancelId = CppFjAlgId.generateFreeCancelId();
										// dsp takes the parameter tree, which owns all its child
										// objects.
										long fjParamsPtr = dsp.addP(CppFjAlgId.createFjParams(wrp2, groupAlg.getGroup(), commonParams, cancelId));
										
										// Cancelling the task asks the native side to stop the
										// search tagged with this id.
										task.addOnTaskCanceledListener(canceledTask -> WrpFindJourneysAlg.cancelFindJourneys(cancelId));
										// The native result is owned by dsp and stays valid while
										// createResult reads it.
										long fjResultPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneysPtr(groupAlg.getPointer(), fjParamsPtr), new ICppExplDisposable() {
											@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjResult.dispose(ptr); }
										}));
										
										// Decoding is shared with the two-step request, so both
										// routes return results of the same form.
										return CppFjFindJourneys2Param.createResult(wrp2, task, groupAlg.getGroup(), CppFjFindJourneysParam.this, CppFjFindJourneysParam.this.fjAlgId, fjResultPtr, commonParams.currentLocPoint, dsp);
									}});
							}});
					}
				}});
		}
		///////////////////////////////////////////////////////////////////////// OVERRIDES END
		
		
		public CppFjAlgId getGroupAlgId() {
			// The cast assumes fjAlgId was built as a CppFjAlgId; any other subtype throws
			// ClassCastException.
			return (CppFjAlgId) fjAlgId;
		}

		/**
		 * When the group can load its component, it keeps the old id and stop lists as they are.
		 * Otherwise it collects, per stop list, the distinct timetable idents of its usable stops
		 * and asks the context which timetables to load out of those available. It then keeps only
		 * the stops from the chosen timetables, reports the timetables being loaded as task
		 * progress, and returns the new id with the filtered lists.
		 */
		private static Couple<CppFjAlgId, ImmutableList<FjStopList>> tryGetFjParams2FromPathStops(CppContextWrp wrp, ITask task, CppFjAlgId oldFjAlgId, LocPoint currentLocPoint, CppGroup oldGroup, ImmutableList<FjPlaceList> path, ImmutableList<FjStopList> stopLists) {
			if (oldFjAlgId.getGroupId().canLoadGroupComp()) return new Couple<CppFjAlgId, ImmutableList<FjStopList>>(oldFjAlgId, stopLists);
		
			// One ident list per stop list, in stop-list order, each without duplicates and in
			// first-seen order.
			ArrayList<ArrayList<String>> ttIdents = new ArrayList<ArrayList<String>>();
			for (int stopListInd = 0; stopListInd < stopLists.size(); stopListInd++) {
				FjStopList stopList = stopLists.get(stopListInd);
				ArrayList<String> ttIdentsForStopList = new ArrayList<String>();
				for (FjStopWithTransfer swft : stopList.getStopWithTransfers()) {
					// Stops outside the primary region never count towards timetable selection.
					if (swft.getOutsidePrimRegion()) continue;
				
					// The stop's place index points into the matching path element's place list.
					IPlaceId place = path.get(stopListInd).places.get(swft.getPlaceInd());
					if (place.getPlaceType() == CmnPlaces.PlaceType.CUSTOM_PLACE) {
						// A custom-place stop counts only when its timetable is in the current
						// group and that timetable's area contains the custom place's location.
						CppTt tt = oldGroup.containsTtByIdent(swft.getTtIdent()) ? oldGroup.getTtByIdent(swft.getTtIdent()) : null;
						if (tt == null || !tt.containsLocPoint(((ICustomPlace) place).getLocPoint(currentLocPoint)))
							continue;
					}
				
					if (!ttIdentsForStopList.contains(swft.getTtIdent())) ttIdentsForStopList.add(swft.getTtIdent());
				}
				ttIdents.add(ttIdentsForStopList);
			}
			
			// The available idents are put into a set before selection, so their order and
			// duplicates do not matter to it.
			ImmutableList<String> newTtIdents = wrp.context.generateIdentsToLoad(ttIdents, new HashSet<String>(wrp.context.getEngine().getAvailSortedTtIdents()));
			// An empty selection makes the caller report that no timetables could be chosen.
			if (newTtIdents.size() == 0) return null;
			
			// The new group is a normal group made only of the chosen timetables.
			CppFjAlgId newFjAlgId = new CppFjAlgId(new CmnClasses.GroupIdNormal(newTtIdents));
			ImmutableList.Builder<FjStopList> newStopLists = ImmutableList.builder();
			// Every stop list must keep at least one stop; one empty list makes the whole attempt
			// return null.
			for (FjStopList sl: stopLists) {
				ImmutableList.Builder<FjStopWithTransfer> newStopWts = ImmutableList.builder();
				for (FjStopWithTransfer swt: sl.getStopWithTransfers()) {
					if (newTtIdents.contains(swt.getTtIdent())) newStopWts.add(swt);
				}
				ImmutableList<FjStopWithTransfer> tf = newStopWts.build();
				if (tf.size() == 0) return null;
				newStopLists.add(new FjStopList(tf));
			}
			
			// Only timetables already in the old group are named, because their abbreviations are
			// read from the old group's definitions.
			StringBuilder tt = new StringBuilder("LOADING_TTS_PREFIX:");
			boolean first = true;
			for (String ti: newTtIdents) {
				// first makes the separator go only between names, for example
				// "LOADING_TTS_PREFIX:A, B".
				if (oldGroup.containsTtByIdent(ti)) { 
					if (first) first = false; else tt.append(", ");
					CppTt oldTt = oldGroup.getTtByIdent(ti);
					tt.append(CppUtils.CppMStringUtils.getFromCpp(WrpTtDef.getAbbrevMs(oldTt.getTtDef().getPointer()), oldTt.getCurrentLangIndex(wrp.context), true));
				}
			}
			// Progress is reported once, before the group is loaded, with a fixed code and the
			// message built above.
			task.onTaskProgress(-2, tt.toString());
			
			return new Couple<CppFjAlgId, ImmutableList<FjStopList>>(newFjAlgId, newStopLists.build());
		}
	}	

	/**
	 * Second step of a search, which runs on a prepared group algorithm with stops already
	 * resolved into stop lists, so the native search starts from concrete stops.
	 */
	public static class CppFjFindJourneys2Param extends CmxFindJourneysAlg.FjFindJourneys2Param implements CppFuncBase.ICppGroupAlgBlock<CmnFindJourneysAlg.FjFindJourneysResult>
	{
		public static final ApiCreator<CppFjFindJourneys2Param> CREATOR = new ApiCreator<CppFjFindJourneys2Param>() {
			public CppFjFindJourneys2Param create(ApiDataInput in) { return new CppFjFindJourneys2Param(in); }
			public CppFjFindJourneys2Param[] newArray(int size) { return new CppFjFindJourneys2Param[size]; } 
		};
		
		///////////////////////////////////////////////////////////////////////// OVERRIDES
		public CppFjFindJourneys2Param(FjAlgId fjAlgId, FjCommonParams commonParams, ImmutableList<FjStopList> pathStops) { super(fjAlgId, commonParams, pathStops); }
		public CppFjFindJourneys2Param(ApiDataInput in) { super(in); }
		
		@Override public TaskCommon.TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }
		@Override public boolean dependsOnLocalCgFiles() { return true; }
		@Override public boolean equals(Object obj) { return (obj instanceof CppFjFindJourneys2Param) && super.equals(obj); }
		
		@Override public IResult createResult(CmnClasses.IContext context, ITask task) throws TaskException {
			ICppContext ctx = (ICppContext) context;
			// The engine supplies the prepared algorithm of getGroupAlgId and then calls process.
			return ctx.getEngine().processBlock(new CppContextWrp(ctx, this, task), getGroupAlgId(), task, this);
		}
		/* ICppGroupAlgBlock */
		@Override public FjFindJourneysResult process(final CppContextWrp wrp, final ICppGroupAlg groupAlg, final ITask task) throws TaskException
		{
			// License failure throws before any native object is made.
			CppFjAlgId.checkLicense(wrp, groupAlg, commonParams.ignoreLicense);
			
			return runThrows(new ICppDisposerBlockThrows<CmnFindJourneysAlg.FjFindJourneysResult>() {
				@Override public FjFindJourneysResult using(final CppDisposer dsp) throws TaskException {
					
					// A null result means a stop id's timetable hash does not match the loaded
					// timetable.
					long[] pathStopPtrs = CppFjAlgId.tryCreatePathStops(wrp, groupAlg.getGroup(), getPathStops(), dsp);
					// Objects tryCreatePathStops registered before returning null are left to dsp.
					if (pathStopPtrs == null) return createErrorResult(CmnFuncBase.CmnError.createStopNotFound(wrp.createDebugInfoErr()));
					
					// The listener is added before the parameter tree is built; both use the same
					// id.
					final int cancelId = CppFjAlgId.generateFreeCancelId();
					task.addOnTaskCanceledListener(canceledTask -> WrpFindJourneysAlg.cancelFindJourneys(cancelId));
					// The tree holds the cancel id, so a cancel reaches this search.
					long fjParamsPtr = dsp.addP(CppFjAlgId.createFjParams(wrp, groupAlg.getGroup(), commonParams, cancelId));
					
					// The native search takes both the parameter tree and the resolved stop lists
					// with their count.
					long fjResultPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindJourneysAlg.findJourneys2Ptr(groupAlg.getPointer(), fjParamsPtr, pathStopPtrs, pathStopPtrs.length), new ICppExplDisposable() {
						@Override public void dispose(long ptr) { WrpFindJourneysAlg.WrpFjResult.dispose(ptr); }
					}));					
					// Shared decoding with the direct route; dsp must still hold fjResultPtr while
					// this reads it.
					return createResult(wrp, task, groupAlg.getGroup(), CppFjFindJourneys2Param.this, CppFjFindJourneys2Param.this.fjAlgId, fjResultPtr, commonParams.currentLocPoint, dsp);
				}
			});
		}
		///////////////////////////////////////////////////////////////////////// OVERRIDES END

		
		public CppFjAlgId getGroupAlgId() {
			return (CppFjAlgId) fjAlgId;
		}
		
		
		/**
		 * Turns a native search result into a Java result. On success it decodes journeys inside a
		 * find-departures block of the same group, so sibling trips can be looked up. On failure
		 * the journeys stay null, but the path error index and both usable start-time offsets are
		 * still read from the native result.
		 */
		public static FjFindJourneysResult createResult(CppContextWrp wrp, ITask task, final CppGroup group, final CmnFindJourneysAlg.FjFindJourneysParam departureAlgParams, FjAlgId fjAlgId, final long fjResultPtr, final LocPoint currentLocPoint, final CppDisposer dsp) throws TaskException
		{
			TaskErrors.ITaskError error = getErrorFromCpp(wrp, fjResultPtr);
			ImmutableList<FjJourney> journeys = null;
			// Journeys are decoded only when the native error code maps to success.
			if (error.isOk()) 
			{
				// Find-departures algorithm id for the same group, used for sibling-trip lookups.
				final CppFindDeparturesAlg.CppFdAlgId fdAlgId = new CppFindDeparturesAlg.CppFdAlgId(group.getGroupIdNormal());
				// The nested block keeps using dsp from the outer disposer block, so objects made
				// here live as long as the outer block.
				journeys = wrp.context.getEngine().processBlock(wrp, fdAlgId, task, new ICppGroupAlgBlock<ImmutableList<FjJourney>>() {
					@Override public ImmutableList<FjJourney> process(final CppContextWrp wrp2, final ICppGroupAlg groupAlg2, ITask task2) throws TaskException {
					ImmutableList.Builder<FjJourney> b = ImmutableList.builder();	
					// Journeys are decoded in native order.
					int jc = WrpFindJourneysAlg.WrpFjResult.getFjJourneysCount(fjResultPtr);
					// Per-timetable departure parameters are built once and reused for every
					// sibling lookup of every journey.
					long[] fdParamPtrs = CppFjFindSiblingTripsParam.createFdParamTtPtrs(wrp2, groupAlg2, departureAlgParams.commonParams.forbiddenVehCatIds, dsp);
					// Sibling trips cache shared by all journeys of the result
					HashMap<ITripSectionId, SiblingTripsCacheElem> siblingTripsCache = new HashMap<ITripSectionId, SiblingTripsCacheElem>();
					// Each journey gets the same cache, so a trip section seen in several journeys
					// is looked up only once.
					for (int i = 0; i < jc; i++) {
						long fjJourneyPtr = WrpFindJourneysAlg.WrpFjResult.getFjJourneyAtCPtr(fjResultPtr, i);
						b.add(createFjJourney(wrp2, group, fjJourneyPtr, departureAlgParams.commonParams.path, currentLocPoint, dsp, groupAlg2, fdParamPtrs, departureAlgParams.commonParams.loadSiblings, siblingTripsCache));
					}
					return b.build();
				}});
			}
			// The path error index and both offsets come from the native result regardless of the
			// error code.
			return new FjFindJourneysResult(departureAlgParams, error, fjAlgId, WrpFindJourneysAlg.WrpFjResult.getJourneyPathWtErrorInd(fjResultPtr), 
					WrpFindJourneysAlg.WrpFjResult.getNextUsableJourneysStartTimeOffset(fjResultPtr), WrpFindJourneysAlg.WrpFjResult.getPrevUsableJourneysStartTimeOffset(fjResultPtr), journeys);			
		}
		
		/**
		 * Maps native error codes: 0 ok, 1 no journeys found, 2 unknown, 4 start date out of
		 * range, 5 wrong path, 6 no stop found for the given location.
		 */
		private static TaskErrors.ITaskError getErrorFromCpp(CppContextWrp wrp, long fjResultPtr) {
			switch (WrpFindJourneysAlg.WrpFjResult.getFjErrorCode(fjResultPtr)) {
			case 0: return BaseError.createOk(wrp.createDebugInfoOk());
			case 1: return CmnFuncBase.CmnError.createNoJourneysFound(wrp.createDebugInfoErr());
			case 2: return BaseError.createUnknown(wrp.createDebugInfoErr());
			case 4: return CmnFuncBase.CmnError.createStartDateOutOfRange(wrp.createDebugInfoErr());
			case 5: return CmnFuncBase.CmnError.createWrongPath(wrp.createDebugInfoErr());
			case 6: return CmnFuncBase.CmnError.createNoStopForGivenLocFound(wrp.createDebugInfoErr());
			// Any other code throws a RuntimeException instead of returning an error.
			default: throw new RuntimeException("Not implemented");
			}
		}

		/**
		 * Walks the native journey sections in order and builds transfers and grouped trip
		 * sections. Its total time is the sum of section spans plus the waiting gaps between
		 * sections. Its distance is the sum of section distances, or -1 once any trip section
		 * reports a negative distance.
		 */
		private static FjJourney createFjJourney(CppContextWrp wrp, final CppGroup group, long fjJourneyPtr, ImmutableList<FjPlaceList> path,
				LocPoint currentLocPoint, CppDisposer dsp, ICppGroupAlg groupAlg, long[] fdParamPtrs, boolean loadSiblings, HashMap<ITripSectionId, SiblingTripsCacheElem> siblingTripsCache) throws TaskException {
			ImmutableList.Builder tsb = ImmutableList.builder();
			
			// Only a placeholder; it is read only after a first section has set it.
			DateTime lastSectionEndDateTime = new DateTime();
			Duration timeSpan = Duration.ZERO;
			Duration transferTimeSpan = Duration.ZERO;
			int distance = 0;

			// The start place is taken from the first path element at the native from-index, and
			// the end place from the last path element at the native to-index.
			IPlaceId pidFrom = path.get(0).places.get(WrpFindJourneysAlg.WrpFjJourney.getFromParamIndex(fjJourneyPtr));
			IPlaceId pidTo = path.get(path.size()-1).places.get(WrpFindJourneysAlg.WrpFjJourney.getToParamIndex(fjJourneyPtr));
			
			// The loop index can jump ahead when a run of same-vehicle trip sections is merged.
			int fjJourneySectCount = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionsCount(fjJourneyPtr);
			for (int i = 0; i < fjJourneySectCount; i++) {
				long fjJourneySectPtr = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionAtCPtr(fjJourneyPtr, i);
				DateTime sectionStartDateTime;
				DateTime sectionEndDateTime;
				int skipSections;
				// Native section type 0 is a transfer and 1 is a trip section; any other type
				// throws.
				switch (WrpFindJourneysAlg.WrpFjJourneySection.getFjJourneySectionType(fjJourneySectPtr))
				{
				case 0: // transfer
				{
					// Only a first-section transfer gets the journey's start place and only a
					// last-section transfer gets its end place; others pass null and are resolved
					// from native stops.
					FjTransfer tf = createTransferFromCpp(wrp, group, fjJourneySectPtr, currentLocPoint, i == 0 ? pidFrom : null, i == fjJourneySectCount-1 ? pidTo : null);
					tsb.add(tf);
					skipSections = 0;
					sectionStartDateTime = tf.getInDateTime();
					sectionEndDateTime = tf.getOutDateTime();
					
					Duration tfTimeSpan = tf.getTimeSpan();
					timeSpan = timeSpan.plus(tfTimeSpan);
					transferTimeSpan = transferTimeSpan.plus(tfTimeSpan);
					// A negative transfer distance is skipped but leaves the total as it was,
					// whereas a negative trip-section distance sets it to -1.
					if (distance >= 0 && tf.getDistance() >= 0) 
						distance += tf.getDistance();
					break;
				}
				case 1: // trip section
				{
					// Associate trip sections belonging to same vehicle to one FjTripSectionWrp object.
					ImmutableList.Builder<CppTripSection> tripSectionsBuiler = ImmutableList.builder();
					// Starts a run with the current section.
					tripSectionsBuiler.add(CppTripSection.createFromPtr(wrp, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getTripSectionCPtr(fjJourneySectPtr)));
					// Following sections join the run while each is a trip section flagged as
					// staying on the same vehicle; the first that is not ends it.
					for (int i2 = i + 1; i2 < fjJourneySectCount; i2++) {
						long fjJourneySectPtr2 = WrpFindJourneysAlg.WrpFjJourney.getFjJourneySectionAtCPtr(fjJourneyPtr, i2);
						if (WrpFindJourneysAlg.WrpFjJourneySection.getFjJourneySectionType(fjJourneySectPtr2) != 1) break;
						// For example, sections [transfer, S1, S2 same vehicle, S3 same vehicle,
						// transfer] give, at i = 1, the run S1, S2, S3 and skipSections 2.
						if (WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getIsStayingOnSameVehFromPrev(fjJourneySectPtr2)) 
							tripSectionsBuiler.add(CppTripSection.createFromPtr(wrp, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getTripSectionCPtr(fjJourneySectPtr2)));
						else
							break;
					}
					CppTripSectionsBySameVeh siblings = new CppTripSectionsBySameVeh(tripSectionsBuiler.build());
					// Number of extra native sections merged into this one, skipped below.
					skipSections = siblings.getTripSections().size() - 1;
					
					// The guaranteed change time is read from the first section of the run.
					FjTripSection s = CppFjAlgId.createFjTripSection(wrp, siblings, CppDateTimeUtils.getTimeSpanFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTripSection.getMaxGuarChangeTimeFromPrev(fjJourneySectPtr)));
					ITripSectionId tsId = siblings.getId(wrp);
					// Starts with only the main trip section and no siblings attached.
					FjTripSectionWrp tswrp = new FjTripSectionWrp(ImmutableList.of(s), 0, 0);
					// Sibling lookups ask for at most two trips each way; results are reused from
					// the cache when this trip section id was already seen.
					if (loadSiblings) {
						SiblingTripsCacheElem siblingstripsCache = siblingTripsCache.get(tsId);
						
						// Next siblings are attached only when there are any.
						ImmutableList<FjTripSection> siblingsNext = siblingstripsCache != null ? siblingstripsCache.siblingsNext : CppFjFindSiblingTripsParam.doFindSiblingTrips(wrp, groupAlg, dsp, siblings, true, fdParamPtrs, 2);
						tswrp = siblingsNext.size() > 0 ? tswrp.cloneWithNextTripSections(siblingsNext, false) : tswrp;
						ImmutableList<FjTripSection> siblingsPrev = siblingstripsCache != null ? siblingstripsCache.siblingsPrev : CppFjFindSiblingTripsParam.doFindSiblingTrips(wrp, groupAlg, dsp, siblings, false, fdParamPtrs, 2);
						tswrp = siblingsPrev.size() > 0 ? tswrp.cloneWithPrevTripSections(siblingsPrev, false) : tswrp;
						// Only a fresh lookup is stored, so cached entries are never overwritten.
						if (siblingstripsCache == null)
							siblingTripsCache.put(tsId, new SiblingTripsCacheElem(siblingsNext, siblingsPrev));
					}
					tsb.add(tswrp);
					
					ITripSectionId sectionId = siblings.getId(wrp);
					sectionStartDateTime = sectionId.getStopDateTimeDep();
					sectionEndDateTime = sectionId.getStopDateTimeArr();
					Duration sectionTimeSpan = siblings.getTimeSpan(wrp);
					timeSpan = timeSpan.plus(sectionTimeSpan);
					int sectionDistance = siblings.getDistance(wrp);
					// Once distance is -1 it stays -1, because later sections only add while it is
					// not negative.
					if (sectionDistance < 0) distance = -1;
					else if (distance >= 0) distance += sectionDistance;
					
					break;
				}
				default: 
					// Any section type other than transfer or trip section stops decoding.
					throw new Exceptions.NotImplementedException();
				}
				
				// Moves past merged sections; the loop increment then reaches the first section
				// after the run.
				i += skipSections;
				
				// Add the time between the end of the previous section and the start of this one
				if (i - skipSections > 0) {
					// The gap runs from the previous section's end to this section's start. For
					// example, an end at 10:05 and a start at 10:12 add 7 minutes. i -
					// skipSections is the index where this section began, so the first section
					// adds no gap.
					Duration timeSpanBetweenSections = new Duration(lastSectionEndDateTime, sectionStartDateTime);
					timeSpan = timeSpan.plus(timeSpanBetweenSections);
				}
				// For a merged run, this is the arrival of the last section in the run.
				lastSectionEndDateTime = sectionEndDateTime;
			}
			
			// Transfer time holds only transfer spans, without the waiting gaps included in
			// timeSpan.
			return new FjJourney(tsb.build(), timeSpan, distance, transferTimeSpan, pidFrom, pidTo);
		}

		/**
		 * Builds a transfer from a native section. An end given by the caller is used as is; a
		 * null end is replaced by the group POI of the native in or out place. The place utils for
		 * each end's id type then build the transfer places.
		 */
		private static FjTransfer createTransferFromCpp(CppContextWrp wrp, CppGroup group, long fjJourneySectPtr, LocPoint currentLocPoint, IPlaceId pidFrom, IPlaceId pidTo) throws TaskException
		{
			IPlaceId pidFromLoc = pidFrom, pidToLoc = pidTo;
			// Null here means this transfer does not start the journey.
			if (pidFrom == null) {
				CppGroupPoi gp = CppPlaces.CppGroupPoi.createFromStopPtr(wrp, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInPlaceCPtr(fjJourneySectPtr));
				pidFromLoc = gp.getGroupPoiId(wrp); 
			}
			if (pidTo == null) {
				CppGroupPoi gp = CppGroupPoi.createFromStopPtr(wrp, group, WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutPlaceCPtr(fjJourneySectPtr));
				pidToLoc = gp.getGroupPoiId(wrp);
			}
			
			// Both ends, their times, span, distance, intermediate line and accuracy flag are all
			// read from the same native section.
			return new FjTransfer(
					CppPlaceUtils.getPlaceIdUtils(pidFromLoc).createTransferPlaceIn(pidFromLoc, wrp, group, fjJourneySectPtr),
					CppPlaceUtils.getPlaceIdUtils(pidToLoc).createTransferPlaceOut(pidToLoc, wrp, group, fjJourneySectPtr),
					CppDateTimeUtils.getDateTimeFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getInDateTime(fjJourneySectPtr)),
					CppDateTimeUtils.getDateTimeFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getOutDateTime(fjJourneySectPtr)),  
					CppDateTimeUtils.getTimeSpanFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.getTimeSpan(fjJourneySectPtr)), 
					WrpFindJourneysAlg.WrpFjJourneySection.getDistance(fjJourneySectPtr), CppLocationUtils.getLocLineFromCpp(WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getIntermLineCPtr(fjJourneySectPtr), false), 
					WrpFindJourneysAlg.WrpFjJourneySection.WrpTransfer.getIsAccurate(fjJourneySectPtr));
		}
		
		/**
		 * Caches the next and previous sibling trip sections found for one trip section id while
		 * one result is decoded.
		 */
		private static class SiblingTripsCacheElem
		{
			public final ImmutableList<FjTripSection> siblingsNext;
			public final ImmutableList<FjTripSection> siblingsPrev;
			
			public SiblingTripsCacheElem(ImmutableList<FjTripSection> siblingsNext, ImmutableList<FjTripSection> siblingsPrev) {
				this.siblingsNext = siblingsNext;
				this.siblingsPrev = siblingsPrev;
			}
		}
	}

	/**
	 * Request for sibling trips before or after a trip section. It runs on the group's
	 * find-departures algorithm and also holds the helpers that journey decoding reuses.
	 */
	public static class CppFjFindSiblingTripsParam extends CmnFindJourneysAlg.FjFindSiblingTripsParam implements CppFuncBase.ICppGroupAlgBlock<CmnFindJourneysAlg.FjFindSiblingTripsResult>
	{
		public static final ApiCreator<CppFjFindSiblingTripsParam> CREATOR = new ApiCreator<CppFjFindSiblingTripsParam>() {
			public CppFjFindSiblingTripsParam create(ApiDataInput in) { return new CppFjFindSiblingTripsParam(in); }
			public CppFjFindSiblingTripsParam[] newArray(int size) { return new CppFjFindSiblingTripsParam[size]; } 
		};
		
		///////////////////////////////////////////////////////////////////////// OVERRIDES
		public CppFjFindSiblingTripsParam(CmnFindDeparturesAlg.FdAlgId fdAlgId, CmnTrips.ITripSectionId tripSectionId, boolean forwards, int maxTripsCount, ImmutableList<Integer> forbiddenVehCatIds) {
			super(fdAlgId, tripSectionId, forwards, maxTripsCount, forbiddenVehCatIds);
		}
		public CppFjFindSiblingTripsParam(ApiDataInput in) { super(in); }
		
		@Override public TaskCommon.TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }
		@Override public boolean dependsOnLocalCgFiles() { return true; }
		@Override public boolean equals(Object obj) { return (obj instanceof CppFjFindSiblingTripsParam) && super.equals(obj); }
		
		@Override public IResult createResult(CmnClasses.IContext context, ITask task) throws TaskException {
			ICppContext ctx = (ICppContext) context;
			return ctx.getEngine().processBlock(new CppContextWrp(ctx, this, task), getGroupAlgId(), task, this);
		}
		/* ICppGroupAlgBlock */
		@Override public CmnFindJourneysAlg.FjFindSiblingTripsResult process(final CppContextWrp wrp, final ICppGroupAlg groupAlg, final ITask task) throws TaskException
		{		
			return runThrows(new ICppDisposerBlockThrows<CmnFindJourneysAlg.FjFindSiblingTripsResult>() {
				@Override public CmnFindJourneysAlg.FjFindSiblingTripsResult using(CppDisposer dsp) throws TaskException {
					// Rebuilds the trip sections from their serialised id in this group; an id
					// that cannot be resolved throws.
					CppTripSectionsBySameVeh tripSections = CppTripSectionsBySameVeh.createFromIdOrThrow(wrp, groupAlg.getGroup(), CppFjFindSiblingTripsParam.this.tripSectionId, false);

					// Departure parameters are built for this single lookup, with this request's
					// forbidden categories.
					ImmutableList<FjTripSection> fjTripSect = doFindSiblingTrips(wrp, groupAlg, dsp, tripSections, forwards, 
							createFdParamTtPtrs(wrp, groupAlg, forbiddenVehCatIds, dsp), maxTripsCount);
	
				    return new FjFindSiblingTripsResult(CppFjFindSiblingTripsParam.this, BaseError.createOk(wrp.createDebugInfoOk()), fjTripSect);
				}
			});
		}
		///////////////////////////////////////////////////////////////////////// OVERRIDES END
		
		public CppFindDeparturesAlg.CppFdAlgId getGroupAlgId() {
			// The cast assumes fdAlgId was built as a CppFdAlgId.
			return (CppFindDeparturesAlg.CppFdAlgId) fdAlgId;
		}
		
		
		/**
		 * Creates one native departure parameter object per group timetable, in group order, each
		 * holding that timetable's forbidden category indices. All objects are registered with
		 * dsp.
		 */
		public static long[] createFdParamTtPtrs(CppContextWrp wrp, ICppGroupAlg groupAlg, ImmutableList<Integer> forbiddenVehCatIds, CppDisposer dsp) throws TaskException {
			HashSet<Integer> globalForbiddenVehCatIds = new HashSet<Integer>(forbiddenVehCatIds);
			// Position i must match the group's timetable i, because the native side pairs them by
			// index.
			long[] tmpTtPtrs = new long[groupAlg.getGroup().getTts().size()];
			for (int i = 0; i < tmpTtPtrs.length; i++) 
			{
				CppTt tt = groupAlg.getGroup().getTts().get(i);
				int[] ff = CppFjAlgId.createForbiddenVehCats(wrp, tt, globalForbiddenVehCatIds);
				tmpTtPtrs[i] = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParamsTt.create(ff, ff.length), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdParamsTt.dispose(ptr); }
				}));
			}
			return tmpTtPtrs;
		}
		
		/**
		 * Asks the native side for up to maxTripsCount sibling trips of the given run, going
		 * forwards or backwards, and turns each returned list into a flattened trip section.
		 */
		public static ImmutableList<FjTripSection> doFindSiblingTrips(CppContextWrp wrp, ICppGroupAlg groupAlg, CppDisposer dsp,
				CppTripSectionsBySameVeh tripSections, final boolean forwards, long[] fdTtParamsPtrs, int maxTripsCount) throws TaskException {
			final CppTripSection firstTs = tripSections.getTripSections().get(0);
			// The timetable is taken from the first section's trip, so every section of the run is
			// expected to belong to that timetable.
			final int ttInd = groupAlg.getGroup().getTtIndByIdent(firstTs.getTrip().getTt().getIdent());
			
			// The native copy of the trip sections is registered with dsp while the argument is
			// evaluated, before the search itself runs.
			long siblingsCPtr = dsp.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findSiblingTripsPtr(
					groupAlg.getPointer(), ttInd, dsp.addP(tripSections.createInCpp(wrp)), forwards, fdTtParamsPtrs, fdTtParamsPtrs.length, maxTripsCount), new ICppExplDisposable() {
				@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdSiblingTripsResult.dispose(ptr); }
			}));
			
			ImmutableList.Builder<FjTripSection> b = ImmutableList.builder();
			for (int istl = 0, istlc = WrpFindDeparturesAlg.WrpFdSiblingTripsResult.getFdSiblingTripSectionListsCount(siblingsCPtr); istl < istlc; istl++) {
				// Sibling sections are given a fixed change time of minus one minute instead of a
				// value read from a journey.
				b.add(CppFjAlgId.createFjTripSection(wrp, CppTripSectionsBySameVeh.createFromPtr(wrp, groupAlg.getGroup(), WrpFindDeparturesAlg.WrpFdSiblingTripsResult.getFdSiblingTripSectionListAtCPtr(siblingsCPtr, istl)), Duration.standardMinutes(-1) ));
			}
			return b.build();
		}
	}
}
