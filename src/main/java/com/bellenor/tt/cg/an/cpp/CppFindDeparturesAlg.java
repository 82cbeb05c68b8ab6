/*
 * Answers departure-board queries (stops or stations around a place, departures from a place, and
 * paged per-stop previews) by driving the native find-departures engine through the Wrp JNI
 * wrappers and turning its results into the shared Cmn/Cmx result objects. Each parameter class is
 * handed to the engine's processBlock, which gives it a context wrapper and either a loaded
 * CppGroup or a group algorithm object. The two departure queries pick a path from
 * canLoadGroupComp(): they run the group algorithm directly, or they first find stops around the
 * place and direction, narrow the timetable set to those stops, and rerun through a "2" parameter
 * that passes the stops to the engine explicitly. Every native object created along the way is
 * wrapped with its matching dispose callback and registered with a CppDisposer or attached as a
 * child of a parent native object.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.CommonClasses.LargeHash;
import com.bellenor.liban.base.CommonClasses.Tripple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.GroupIdNormal;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindDeparturesResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindStationsAroundParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdFindStationsAroundResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsParam;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdGetStopPreviewsResult;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStation;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdStopPreview;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdTrip;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdVehStopDirId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindStopsAroundParam;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdFindStopsAroundResult;
import com.bellenor.tt.cg.an.cmx.CmxFindDeparturesAlg.FdStopWithTransfer;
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
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehicle;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.wrp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.wrp.WrpCommon;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpGroupPoiWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpStopWithTransfer;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg.WrpFdStopPreview;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg.WrpFdTrip;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpStops;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicles;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;

/**
 * Groups the algorithm id, the parameter blocks and the helpers that they share for building
 * native inputs and reading native results.
 */
public class CppFindDeparturesAlg {
	/**
	 * Identifies the find-departures algorithm for one group, and serves as the key that
	 * engine.processBlock uses to obtain the ICppGroupAlg the departure and preview blocks run on.
	 */
	public static class CppFdAlgId extends CmnFindDeparturesAlg.FdAlgId implements ICppGroupAlgId {
		
		/**
		 * Deserialization hook that rebuilds an id from an ApiDataInput through the input
		 * constructor; arrays come from newArray. Every parameter class below has the same
		 * pattern.
		 */
		public static final ApiCreator<CppFdAlgId> CREATOR = new ApiCreator<CppFdAlgId>() {
			@Override public CppFdAlgId create(ApiDataInput input) { return new CppFdAlgId(input); }
			@Override public CppFdAlgId[] newArray(int size) { return new CppFdAlgId[size]; }
		};
		
		public CppFdAlgId(IGroupId groupId) {
			super(groupId);
		}
		public CppFdAlgId(ApiDataInput input) {
			super(input);
		}
		/**
		 * Builds the native algorithm on the group's component pointer and wraps it in a
		 * CppGroupAlg whose dispose callback calls the matching WrpFindDeparturesAlg.dispose, so
		 * the algorithm object owns its native counterpart.
		 */
		@Override public ICppGroupAlg createAlg(final CppContextWrp contextWrp, final CppGroup group) throws TaskException {
			long algPtr = WrpFindDeparturesAlg.create(group.getGroupComp(contextWrp).getPointer());
			
			return new CppGroupAlg(algPtr, group, this, new ICppExplDisposable() {
				@Override public void dispose(long ptr) {
					WrpFindDeparturesAlg.dispose(ptr);
				}
			});
		}
		/**
		 * The instanceof check stops an id of the base class or of another subclass with the same
		 * group id from comparing equal to this one.
		 */
		@Override public boolean equals(Object obj) { return obj instanceof CppFdAlgId && super.equals(obj); }
	
		/**
		 * Converts serialized stops-with-transfer into native WrpStopWithTransfer pointers, one
		 * slot per list entry and in the same order, for the findDepartures2 and getStopPreviews3
		 * calls. Each native stop and each wrapper is registered with the caller's disposer, so
		 * their lifetime ends with that disposer block and not here. Returns null as soon as an
		 * entry refers to a timetable whose current hash differs from the hash encoded in its id;
		 * callers turn that into a stop-not-found error. An empty list gives an empty array.
		 */
		public static long[] tryCreateCppStopWithTransfers(final CppContextWrp contextWrp, CppGroup group, CppDisposer disposer, ImmutableList<FdStopWithTransfer> stopWithTransfers) throws TaskException {
			long[] stopWithTransferCPtrs = new long[stopWithTransfers.size()];
			for (int i = 0; i < stopWithTransferCPtrs.length; i++) {
				FdStopWithTransfer stopWithTransfer = stopWithTransfers.get(i);
				// The stop id packs timetable ident, timetable hash and stop index; it is produced
				// by CppGroupPoi.encodeStopId in createStopWithTransfer, so this decode is the
				// reverse of that step.
				Tripple<String, LargeHash, Integer> stopInfo = CppGroupPoi.decodeStopId(stopWithTransfer.getStopWithTransferId());
				CppTt tt = group.getTtByIdent(stopInfo.getFirst());
				// A changed hash means the stored stop index may no longer point at the same stop
				// in the loaded timetable, so the whole conversion is abandoned rather than
				// building a wrong stop.
				if (!tt.getHash().equals(stopInfo.getSecond())) {
					return null; // stop in different TT with different hash
				}
				
				// The native stop is created first because the stop-with-transfer wrapper on the
				// next step takes its pointer; both register with the same disposer.
				final long stopCPtr = disposer.addP(CppNatObjImpl.createMustDispose(WrpCommon.WrpStop.create(tt.getTtBase(contextWrp).getPointer(), stopInfo.getThird()), new ICppExplDisposable() {
					@Override public void dispose(long ptr) {
						WrpCommon.WrpStop.dispose(ptr);
					}						
				}));
				// The transfer time span is converted to the native 32-bit span format, and the
				// distance is passed through unchanged.
				stopWithTransferCPtrs[i] = disposer.addP(CppNatObjImpl.createMustDispose(WrpCommon.WrpStopWithTransfer.create(stopCPtr, CppDateTimeUtils.getCppTimeSpan32(stopWithTransfer.getTimeSpan()), stopWithTransfer.getDistance()), new ICppExplDisposable() {
					@Override public void dispose(long ptr) {
						WrpCommon.WrpStopWithTransfer.dispose(ptr);
					}						
				}));
			}
			
			return stopWithTransferCPtrs;
		}
		
		/**
		 * Decides which timetables the two-step departure path will use. When the group can load
		 * its component, the algorithm id and both lists are returned unchanged. Otherwise the
		 * group id is rebuilt from the timetables of stops inside the primary region and both
		 * lists are narrowed to those timetables. Example: stops in "b" (inside), "a" (inside) and
		 * "c" (outside) give idents ["a","b"]; the "c" stop is dropped from both lists. Returns
		 * null when no stop in either list is inside the primary region.
		 */
		public static Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>> tryGetFdParams2FromStopWithTransfers(CppContextWrp contextWrp, CppFdAlgId algId, ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers) {
			// Only groups that cannot load a component need a derived timetable set; all other
			// groups keep the caller's id.
			if (!algId.getGroupId().canLoadGroupComp()) {
				ArrayList<String> ttIdents = new ArrayList<String>();
				for (FdStopWithTransfer stopWithTransfer : stopWithTransfers) {
					if (!stopWithTransfer.getOutsidePrimRegion() && !ttIdents.contains(stopWithTransfer.getTtIdent()))
						ttIdents.add(stopWithTransfer.getTtIdent());
				}
				for (FdStopWithTransfer stopWithTransfer : dirStopWithTransfers) {
					if (!stopWithTransfer.getOutsidePrimRegion() && !ttIdents.contains(stopWithTransfer.getTtIdent()))
						ttIdents.add(stopWithTransfer.getTtIdent());
				}
				// With no timetable to select there is nothing for the second step to run on, so
				// callers report that timetables could not be chosen automatically.
				if (ttIdents.size() == 0)
					return null;
				// Sorting makes the new group id depend only on which timetables occur and not on
				// the order in which stops were found, so the same stops always yield the same
				// ident list.
				Collections.sort(ttIdents);
				
				algId = new CppFdAlgId(new GroupIdNormal(ImmutableList.copyOf(ttIdents)));
				
				// The filter keeps any stop whose timetable is in the set, so a stop outside the
				// primary region survives when another stop inside the region shares its
				// timetable.
				ImmutableList.Builder<CmxFindDeparturesAlg.FdStopWithTransfer> stopWithTransfersFiltered = ImmutableList.builder();
				for (FdStopWithTransfer stopWithTransfer : stopWithTransfers)
					if (ttIdents.contains(stopWithTransfer.getTtIdent()))
						stopWithTransfersFiltered.add(stopWithTransfer);

				ImmutableList.Builder<CmxFindDeparturesAlg.FdStopWithTransfer> dirStopWithTransfersFiltered = ImmutableList.builder();
				for (FdStopWithTransfer stopWithTransfer : dirStopWithTransfers)
					if (ttIdents.contains(stopWithTransfer.getTtIdent()))
						dirStopWithTransfersFiltered.add(stopWithTransfer);
				
				return new Tripple<>(algId, stopWithTransfersFiltered.build(), dirStopWithTransfersFiltered.build());
			}
			// Same tuple shape as the filtered branch, so callers need not tell the two cases
			// apart.
			return new Tripple<>(algId, stopWithTransfers, dirStopWithTransfers);
		}	
		
		// maps the native error code of a find-departures result
		public static ITaskError getErrorFromCpp(final CppContextWrp contextWrp, int errorCode) {
			// Both createResult helpers below run the native code through this switch; code 0 is
			// the only success and becomes an ok error carrying ok debug info.
			switch (errorCode) {
			case 0:
				return BaseError.createOk(contextWrp.createDebugInfoOk());
				
			case 3:
				return CmnError.createWrongPath(contextWrp.createDebugInfoErr());
			case 1:
				return CmnError.createNoTripsFound(contextWrp.createDebugInfoErr());
			case 2:
				return CmnError.createStartDateOutOfRange(contextWrp.createDebugInfoErr());
			case 4:
				return CmnError.createNoStopForGivenLocFound(contextWrp.createDebugInfoErr());
			
			// A code outside 0 to 4 is not mapped to any task error and fails the task with an
			// unchecked exception instead of a result.
			default:
				throw new RuntimeException("Not implemented");
			}
		}

		@Override public int getAlgClass() { return 0; }
		@Override public boolean needsComp() { return true; }
	}
	
	/**
	 * Finds the stops around a place (or the current location) as stops-with-transfer. It is used
	 * as a task on its own and, called directly through process, as the first step of the two-step
	 * departure and preview paths.
	 */
	public static class CppFdFindStopsAroundParam extends CmxFindDeparturesAlg.FdFindStopsAroundParam implements ICppGroupBlock<FdFindStopsAroundResult> {
		
		public static final ApiCreator<CppFdFindStopsAroundParam> CREATOR = new ApiCreator<CppFdFindStopsAroundParam>() {
			@Override public CppFdFindStopsAroundParam create(ApiDataInput input) { return new CppFdFindStopsAroundParam(input); }
			@Override public CppFdFindStopsAroundParam[] newArray(int size) { return new CppFdFindStopsAroundParam[size]; }
		};
		
		public CppFdFindStopsAroundParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint, boolean departs) {
			super(groupId, placeId, currentLocPoint, departs);
		}
		public CppFdFindStopsAroundParam(ApiDataInput input) {
			super(input);
		}	
		
		@Override public boolean equals(Object obj) { return obj instanceof CppFdFindStopsAroundParam && super.equals(obj); }

		/**
		 * Passes itself as the group block, so the engine loads the group for getGroupId() and
		 * then calls process below.
		 */
		@Override public IResult createResult(final IContext context, final ITask task) throws TaskException {
			return ((ICppContext)context).getEngine().processBlock(new CppContextWrp((ICppContext)context, this, task), this.getGroupId(), task, this);
		}

		@Override public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) { return EXECUTION_SETTINGS_CG_CPP; }

		/**
		 * Everything runs inside one disposer block, so the native place and the native result
		 * both stay alive until createResult has copied what it needs into Java objects.
		 */
		@Override public FdFindStopsAroundResult process(final CppContextWrp contextWrp, final CppGroup group, final ITask task) throws TaskException {
			return CppDisposer.runThrows(new ICppDisposerBlockThrows<FdFindStopsAroundResult>() {
				@Override public FdFindStopsAroundResult using(CppDisposer disposer) throws TaskException {
					// The native place is built by the place-id utility that matches the concrete
					// IPlaceId type; the current location point is passed along for ids that refer
					// to it.
					long placeCPtr = disposer.addP(CppNatObjImpl.createMustDispose(
									CppPlaceUtils.getPlaceIdUtils(getPlaceId()).createCppFdPlace(contextWrp, getPlaceId(), group, getCurrentLocPoint()),
									new ICppExplDisposable() {
										@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr); }
									})
					);
					// The departs flag goes straight to the native search; the departure callers
					// pass !arrivals for the origin and arrivals for the direction.
					long algCPtr = disposer.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findStopsAroundPtr(group.getGroupBase(contextWrp).getPointer(), placeCPtr, getDeparts()), new ICppExplDisposable() {
						@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdStopAroundResult.dispose(ptr); }
					}));
					return createResult(contextWrp, CppFdFindStopsAroundParam.this, group, algCPtr);
				}
			});
		}
		
		/**
		 * Copies each native stop-with-transfer, in native order, into an FdStopWithTransfer. The
		 * result is always marked ok; no native error code is read here, so a place with no stops
		 * gives an empty list.
		 */
		static FdFindStopsAroundResult createResult(final CppContextWrp contextWrp, FdFindStopsAroundParam resultContext, CppGroup group, long algCPtr) throws TaskException {
			ImmutableList.Builder<FdStopWithTransfer> stopWithTransfersBuilder = ImmutableList.builder();
			for (int i = 0, size = WrpFindDeparturesAlg.WrpFdStopAroundResult.getStopWithTransferCount(algCPtr); i < size; i++) {
				stopWithTransfersBuilder.add(createStopWithTransfer(contextWrp, group, WrpFindDeparturesAlg.WrpFdStopAroundResult.getStopWithTransferAtCPtr(algCPtr, i)));
			}

			return new FdFindStopsAroundResult(resultContext, BaseError.createOk(contextWrp.paramLogTag, contextWrp.taskId), stopWithTransfersBuilder.build());
		}
		
		/**
		 * Resolves the owning timetable from the stop's native timetable-base pointer through the
		 * group base, since the native stop carries only that pointer and its index.
		 */
		static FdStopWithTransfer createStopWithTransfer(final CppContextWrp contextWrp, CppGroup group, long stopWithTransferCPtr) throws TaskException {
			long stopCptr = WrpStopWithTransfer.getStopCPtr(stopWithTransferCPtr);
			int stopInd = WrpStop.getStopIndex(stopCptr);				
			// The stop POI is built from the stop index within that one timetable, and its
			// timetable supplies ident, ident group, hash and flags for the result.
			final CppGroupPoi stop = CppGroupPoi.createFromStopInd(contextWrp, group.getGroupBase(contextWrp).getTtBaseByPtr(WrpStop.getTtBaseCPtr(stopCptr)).getTt(), stopInd);
			
			// The encoded id bundles ident, hash and index, which is what
			// tryCreateCppStopWithTransfers later decodes and checks against the current hash; the
			// outside-primary-region value is a bit test of the stop flags.
			return new FdStopWithTransfer(
					CppGroupPoi.encodeStopId(stop.getTt().getIdent(), stop.getTt().getHash(), stopInd),
					stop.getTt().getIdent(),
					stop.getTt().getIdentGroup(),
					(WrpStops.getFlags(stop.getTt().getTtBase(contextWrp).getPointer(), stopInd) & CppGroupPoi.STOP_FLAG_OUTSIDE_PRIM_REGION) != 0,
					stop.getPriority(contextWrp),
					stop.getLocPoint(contextWrp),
					CppDateTimeUtils.getTimeSpan32FromCpp(WrpStopWithTransfer.getTimeSpan32(stopWithTransferCPtr)), WrpStopWithTransfer.getDistance(stopWithTransferCPtr), true);
		}		

		@Override public boolean dependsOnLocalCgFiles() { return true; }
	}
	
	/**
	 * Finds stations around a place and returns them with id, full name, icon and location,
	 * running directly on the group without an algorithm object.
	 */
	public static class CppFdFindStationsAroundParam extends CmnFindDeparturesAlg.FdFindStationsAroundParam {
		
		public static final ApiCreator<CppFdFindStationsAroundParam> CREATOR = new ApiCreator<CppFdFindStationsAroundParam>() {
			@Override public CppFdFindStationsAroundParam create(ApiDataInput input) { return new CppFdFindStationsAroundParam(input); }
			@Override public CppFdFindStationsAroundParam[] newArray(int size) { return new CppFdFindStationsAroundParam[size]; }
		};
		
		public CppFdFindStationsAroundParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint) {
			super(groupId, placeId, currentLocPoint);
		}
		public CppFdFindStationsAroundParam(ApiDataInput input) {
			super(input);
		}
		@Override public boolean equals(Object obj) { return obj instanceof CppFdFindStationsAroundParam && super.equals(obj); }

		@Override public IResult createResult(final IContext context, final ITask task) throws TaskException {
			// An anonymous group block is used, unlike the stops variant, so this class is not
			// itself a block and has no process method to call from other code.
			return ((ICppContext)context).getEngine().processBlock(new CppContextWrp((ICppContext)context, this, task), this.groupId, task, new ICppGroupBlock<FdFindStationsAroundResult>() {
				@Override public FdFindStationsAroundResult process(final CppContextWrp contextWrp, final CppGroup group, final ITask task) throws TaskException {
					// Place and native result are both registered with the disposer so they
					// outlive the copy done in createResult.
					return CppDisposer.runThrows(new ICppDisposerBlockThrows<FdFindStationsAroundResult>() {
						@Override public FdFindStationsAroundResult using(CppDisposer disposer) throws TaskException {
							long placeCPtr = disposer.addP(CppNatObjImpl.createMustDispose(
											CppPlaceUtils.getPlaceIdUtils(placeId).createCppFdPlace(contextWrp, placeId, group, currentLocPoint),
											new ICppExplDisposable() {
												@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr); }
											})
							);
							long algCPtr = disposer.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findStationsAroundPtr(group.getGroupBase(contextWrp).getPointer(), placeCPtr), new ICppExplDisposable() {
								@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdStationAroundResult.dispose(ptr); }
							}));
							return createResult(CppFdFindStationsAroundParam.this, contextWrp, group, algCPtr);
						}
					});
				}
			});
		}	

		@Override public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) { return EXECUTION_SETTINGS_CG_CPP; }
		
		/**
		 * Reads the native error code itself instead of using getErrorFromCpp. Code 0 copies every
		 * station in native order; code 1 gives a no-stations-found error with a null station
		 * list; any other code throws an unchecked exception.
		 */
		private static FdFindStationsAroundResult createResult(FdFindStationsAroundParam resultContext, final CppContextWrp contextWrp, CppGroup group, long algCPtr) throws TaskException {
			switch (WrpFindDeparturesAlg.WrpFdStationAroundResult.getErrorCode(algCPtr)) {
			case 0:			
				ImmutableList.Builder<FdStation> stationsBuilder = ImmutableList.builder();
				for (int i = 0, size = WrpFindDeparturesAlg.WrpFdStationAroundResult.getStationWithTransferCount(algCPtr); i < size; i++) {
					stationsBuilder.add(createStation(contextWrp, group, WrpFindDeparturesAlg.WrpFdStationAroundResult.getStationWithTransferAtCPtr(algCPtr, i)));
				}

				return new FdFindStationsAroundResult(resultContext, BaseError.createOk(contextWrp.paramLogTag, contextWrp.taskId), stationsBuilder.build());
			case 1:
				return new FdFindStationsAroundResult(resultContext, CmnError.createNoStationsFound(contextWrp.createDebugInfoErr()), null);
			default:
				throw new RuntimeException("Not implemented");
			}
		}
		/**
		 * The station POI is resolved from the native group-POI pointer inside the
		 * station-with-transfer, so the transfer data itself is not copied into FdStation.
		 */
		private static FdStation createStation(final CppContextWrp contextWrp, CppGroup group, long stationCPtr) throws TaskException {
			final CppGroupPoi station = CppGroupPoi.createFromPtr(contextWrp, group, WrpGroupPoiWithTransfer.getGroupPoiCPtr(stationCPtr));
			
			return new FdStation(
					station.getGroupPoiId(contextWrp),
					station.getFullName(contextWrp),
					station.getStyledIcon(contextWrp),
					station.getLocPoint(contextWrp));
		}

		@Override public boolean dependsOnLocalCgFiles() { return true; }
	}

	/**
	 * Finds departures or arrivals at a place, optionally toward a direction place and optionally
	 * anchored on one vehicle's stop. It picks the direct or the two-step path per request.
	 */
	@SuppressWarnings("deprecation")
	public static class CppFdFindDeparturesParam extends CmnFindDeparturesAlg.FdFindDeparturesParam {
		
		public static final ApiCreator<CppFdFindDeparturesParam> CREATOR = new ApiCreator<CppFdFindDeparturesParam>() {
			@Override public CppFdFindDeparturesParam create(ApiDataInput input) { return new CppFdFindDeparturesParam(input); }
			@Override public CppFdFindDeparturesParam[] newArray(int size) { return new CppFdFindDeparturesParam[size]; }
		};
		
		public CppFdFindDeparturesParam(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, FdVehStopDirId vehStopDirId) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId);
		}
		public CppFdFindDeparturesParam(ApiDataInput input) {
			super(input);
		}
		@Override public boolean equals(Object obj) { return obj instanceof CppFdFindDeparturesParam && super.equals(obj); }
		
		/**
		 * The outer block loads the group named by the algorithm id; the inner work then either
		 * uses the group algorithm directly or goes through the stop search and a second engine
		 * call.
		 */
		@Override public FdFindDeparturesResult createResult(final IContext context, final ITask task) throws TaskException {
			return ((ICppContext)context).getEngine().processBlock(new CppContextWrp((ICppContext)context, this, task), this.fdAlgId.getGroupId(), task, new ICppGroupBlock<FdFindDeparturesResult>() {
					@Override public FdFindDeparturesResult process(final CppContextWrp contextWrp, final CppGroup group, final ITask task) throws TaskException {
						// Direct path: the group has a loadable component, so the native algorithm
						// resolves place and direction itself and no stop lists are needed.
						if (fdAlgId.getGroupId().canLoadGroupComp()) {
							return contextWrp.context.getEngine().processBlock(contextWrp, (CppFdAlgId)fdAlgId, task, new ICppGroupAlgBlock<FdFindDeparturesResult>() {
								@Override public FdFindDeparturesResult process(final CppContextWrp contextWrp, final ICppGroupAlg alg, final ITask task) throws TaskException {
									return CppDisposer.runThrows(new ICppDisposerBlockThrows<FdFindDeparturesResult>() {
										@Override public FdFindDeparturesResult using(CppDisposer disposer) throws TaskException {
											// The vehicle is only looked up when a vehicle stop
											// anchor was requested; createFromIdOrThrow fails the
											// task if the id does not resolve.
											CppVehicle vehicle = vehStopDirId != null ? CppVehicle.createFromIdOrThrow(contextWrp, group, vehStopDirId.vehId) : null;
											// The params object is registered with the disposer
											// before the search runs; its timetable index is the
											// vehicle's position in group.getTts(), with -1 for
											// both indexes when there is no vehicle.
											long algCPtr = disposer.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findDeparturesPtr(
													alg.getPointer(),
													disposer.addP(CppFdFindDepartures2Param.createCppFdParams(contextWrp, alg.getGroup(), CppFdFindDeparturesParam.this, vehicle != null ? group.getTts().indexOf(vehicle.getTt()) : -1, vehicle != null ? vehicle.getVehInd() : -1))
												), new ICppExplDisposable() {
												@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdResult.dispose(ptr); }
											}));
											return CppFdFindDepartures2Param.createResult(alg.getGroup(), contextWrp, CppFdFindDeparturesParam.this, fdAlgId, algCPtr);
										}
									});
								}
							});						
						}

						// Two-step path, first step: stops around the origin, searched for
						// departures when the query is for departures (departs = !arrivals).
						FdFindStopsAroundResult findStopsAroundResult = new CppFdFindStopsAroundParam(fdAlgId.getGroupId(), placeId, currentLocPoint, !arrivals).process(contextWrp, group, task);
						if (!findStopsAroundResult.isValidResult())
							return CppFdFindDeparturesParam.this.createErrorResult(findStopsAroundResult.getError());
						
						FdFindStopsAroundResult dirStopsAroundResult;
						if (dirId != null) {
							// The direction stops are searched with the opposite flag, because the
							// trip arrives at the direction when it departs from the origin and
							// the reverse.
							dirStopsAroundResult = new CppFdFindStopsAroundParam(fdAlgId.getGroupId(), dirId, currentLocPoint, arrivals).process(contextWrp, group, task);
							if (!dirStopsAroundResult.isValidResult()) {
								return CppFdFindDeparturesParam.this.createErrorResult(dirStopsAroundResult.getError());
							}
						}
						else {
							dirStopsAroundResult = null;
						}
						
						// A missing direction passes an empty list, so only origin stops can
						// select timetables in that case.
						Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>> algIdAndParams2 = CppFdAlgId.tryGetFdParams2FromStopWithTransfers(
							contextWrp, (CppFdAlgId)CppFdFindDeparturesParam.this.fdAlgId, findStopsAroundResult.getStopWithTransfers(), dirStopsAroundResult == null ? ImmutableList.<FdStopWithTransfer>of() : dirStopsAroundResult.getStopWithTransfers()
						);					
						// Null means none of the found stops lie inside the primary region.
						if (algIdAndParams2 == null) {
							return CppFdFindDeparturesParam.this.createErrorResult(CmnError.createAutoTtsCantSelectTts(contextWrp.createDebugInfoErr()));
						}
						
						// The second step carries the narrowed algorithm id and the filtered stop
						// lists, and runs as its own block on the algorithm of the narrowed group.
						CppFdFindDepartures2Param param = new CppFdFindDepartures2Param(algIdAndParams2.getFirst(), placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, algIdAndParams2.getSecond(), algIdAndParams2.getThird());
						FdFindDeparturesResult result = contextWrp.context.getEngine().processBlock(contextWrp, (CppFdAlgId)param.fdAlgId, task, param);

						// The result is re-keyed on this request but keeps the narrowed algorithm
						// id, so the caller learns which timetable set answered; error and trips
						// come from the second step.
						return new FdFindDeparturesResult(CppFdFindDeparturesParam.this, result.getError(), algIdAndParams2.getFirst(), result.trips);
					}
				}
			);
		}
		@Override public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) { return EXECUTION_SETTINGS_CG_CPP; }
		
		@Override public boolean dependsOnLocalCgFiles() { return true; }
	}
	/**
	 * Second step of the departure query: runs findDepartures2 on the group algorithm with
	 * explicit native stop lists for origin and direction.
	 */
	public static class CppFdFindDepartures2Param extends CmxFindDeparturesAlg.FdFindDepartures2Param implements ICppGroupAlgBlock<FdFindDeparturesResult> {
		
		public static final ApiCreator<CppFdFindDepartures2Param> CREATOR = new ApiCreator<CppFdFindDepartures2Param>() {
			@Override public CppFdFindDepartures2Param create(ApiDataInput input) { return new CppFdFindDepartures2Param(input); }
			@Override public CppFdFindDepartures2Param[] newArray(int size) { return new CppFdFindDepartures2Param[size]; }
		};
		
		public CppFdFindDepartures2Param(
				FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, FdVehStopDirId vehStopDirId, ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers
		) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, forwards, vehStopDirId, stopWithTransfers, dirStopWithTransfers);
		}
		public CppFdFindDepartures2Param(ApiDataInput input) {
			super(input);
		}
		@Override public boolean equals(Object obj) { return obj instanceof CppFdFindDepartures2Param && super.equals(obj); }

		/**
		 * Passes itself as the algorithm block, so the engine supplies the ICppGroupAlg for
		 * getGroupAlgId() and then calls process.
		 */
		@Override public FdFindDeparturesResult createResult(final IContext context, final ITask task) throws TaskException {
			return ((ICppContext)context).getEngine().processBlock(new CppContextWrp((ICppContext)context, this, task), this.getGroupAlgId(), task, this);
		}
		@Override public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) { return EXECUTION_SETTINGS_CG_CPP; }	
			
		@Override public boolean dependsOnLocalCgFiles() { return true; }
		
		/**
		 * The cast assumes the id given to the constructor is a CppFdAlgId, as the two-step path
		 * in CppFdFindDeparturesParam supplies.
		 */
		public CppFdAlgId getGroupAlgId() {
			return (CppFdAlgId)fdAlgId;
		}
		
		/**
		 * The origin stops are converted before the direction stops; either conversion returning
		 * null ends the query with stop-not-found, and any native objects already made stay with
		 * the disposer.
		 */
		@Override public FdFindDeparturesResult process(final CppContextWrp contextWrp, final ICppGroupAlg alg, final ITask task) throws TaskException {
			return CppDisposer.runThrows(new ICppDisposerBlockThrows<FdFindDeparturesResult>() {
					@Override public FdFindDeparturesResult using(CppDisposer disposer) throws TaskException {
						long[] stopWithTransferCPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(contextWrp, alg.getGroup(), disposer, getStopWithTransfers());
						if (stopWithTransferCPtrs == null)
							return createErrorResult(CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
						long[] dirStopWithTransferCPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(contextWrp, alg.getGroup(), disposer, getDirStopWithTransfers());
						if (dirStopWithTransferCPtrs == null)
							return createErrorResult(CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
						
						// The vehicle is resolved against the algorithm's group, which on the
						// two-step path is the narrowed group; its index in that group's timetable
						// list is what the native params expect.
						CppVehicle vehicle = vehStopDirId != null ? CppVehicle.createFromIdOrThrow(contextWrp, alg.getGroup(), vehStopDirId.vehId) : null;
						// Array pointers are passed with their lengths; an empty direction list
						// gives a zero-length array rather than null.
						long algCptr = disposer.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.findDepartures2Ptr(
							alg.getPointer(), 
							disposer.addP(createCppFdParams(contextWrp, alg.getGroup(), CppFdFindDepartures2Param.this, vehicle != null ? alg.getGroup().getTts().indexOf(vehicle.getTt()) : -1, vehicle != null ? vehicle.getVehInd() : -1)),
							stopWithTransferCPtrs, stopWithTransferCPtrs.length,
							dirStopWithTransferCPtrs, dirStopWithTransferCPtrs.length
						), new ICppExplDisposable() {
							@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdResult.dispose(ptr); }
						}));
						return createResult(alg.getGroup(), contextWrp, CppFdFindDepartures2Param.this, fdAlgId, algCptr);
					}
				}
			);
		}
		
		/**
		 * Builds the native find-departures params object. It creates one empty per-timetable
		 * entry for each timetable of the group, in group order, then the origin place, the
		 * optional direction place (pointer 0 when absent) and the optional vehicle-stop anchor.
		 * All child objects are attached to the returned object, so disposing it releases them
		 * too.
		 */
		public static ICppNatObj createCppFdParams(final CppContextWrp contextWrp, CppGroup group, FdFindDeparturesParam param, int selectedTtInd, int selectedVehInd) throws TaskException {
			ImmutableList.Builder<ICppNatObj> disposer = ImmutableList.builder();
			
			// The per-timetable array length must equal group.getTts().size(), because the native
			// side receives that count along with the array.
			long[] paramsTt = new long[group.getTts().size()];
			for (int i = 0; i < paramsTt.length; i++) {
				CppNatObjImpl paramTt = CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParamsTt.create(new int[0], 0), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdParamsTt.dispose(ptr); }
				});
				disposer.add(paramTt);				
				paramsTt[i] = paramTt.getPointer();
			}			

			// The place is built for this group from the request's place id and current location,
			// as in the stop and station searches.
			CppNatObjImpl place = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.placeId).createCppFdPlace(contextWrp, param.placeId, group, param.currentLocPoint), new ICppExplDisposable() {
				@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr); }
			});
			disposer.add(place);
			
			CppNatObjImpl dirPlace = null;
			if (param.dirId != null) {
				dirPlace = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.dirId).createCppFdPlace(contextWrp, param.dirId, group, param.currentLocPoint), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr); }
				});				
				disposer.add(dirPlace);
			}
			
			CppNatObjImpl vehStopDirId = null;
			// selectedTtInd and selectedVehInd must be valid here; both callers pass real indexes
			// exactly when a vehicle was resolved, which happens only when vehStopDirId is
			// present.
			if (param.vehStopDirId != null) {
				CppTt tt = group.getTts().get(selectedTtInd);
				// The vehicle's stop is searched from the stored POI id and approximate stop index
				// on the service day of startDateTime, taken at midnight so only the date counts.
				int vehStopInd = WrpVehicles.findVehStopIndIfAny(tt.getTtBase(contextWrp).getPointer(), selectedVehInd, (int)param.vehStopDirId.poiId, param.vehStopDirId.vehStopIndApproximate, CppDateTimeUtils.getCppDate(param.startDateTime.toDateMidnight().toDateTime()));
				// A negative index means the vehicle does not serve that stop on that date; this
				// is thrown as a TaskException instead of returned, which ends the query.
				if (vehStopInd < 0) {
					throw new TaskException(CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
				}
				
				vehStopDirId = CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdVehStopDirId.create(selectedTtInd, selectedVehInd, vehStopInd, param.vehStopDirId.tripDir), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdVehStopDirId.dispose(ptr); }
				});
				disposer.add(vehStopDirId);
			}
			
			// The builder's children list is passed as the dependents of the new native object,
			// tying the lifetimes of place, direction, anchor and per-timetable entries to it.
			CppNatObjImpl newParam = CppNatObjImpl.createMustDispose(
				WrpFindDeparturesAlg.WrpFdParams.create(place.getPointer(), dirPlace != null ? dirPlace.getPointer() : 0, CppDateTimeUtils.getCppDateTime(param.startDateTime), param.arrivals, param.forwards, paramsTt, paramsTt.length, vehStopDirId != null ? vehStopDirId.getPointer() : 0, -1, false),
				new ICppExplDisposable() {	
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdParams.dispose(ptr); }
				},
				disposer.build()
			);
			return newParam;
		}
		
		/**
		 * Turns a native find-departures result into FdFindDeparturesResult. A non-ok native code
		 * becomes the request's error result with no trips; otherwise trips are copied in native
		 * order and the result is tagged with the given algorithm id. Shared by the direct and
		 * two-step paths.
		 */
		public static FdFindDeparturesResult createResult(CppGroup group, final CppContextWrp contextWrp, FdFindDeparturesParam resultContext, FdAlgId fdAlgId, long algCPtr) throws TaskException {
			ITaskError resultError = CppFdAlgId.getErrorFromCpp(contextWrp, WrpFindDeparturesAlg.WrpFdResult.getFdErrorCode(algCPtr));
			if (!resultError.isOk()) {
				return resultContext.createErrorResult(resultError);
			}
			
			ImmutableList.Builder<FdTrip> trips = ImmutableList.builder();
			for (int i = 0, size = WrpFindDeparturesAlg.WrpFdResult.getFdTripsCount(algCPtr); i < size; i++) {
				trips.add(createTrip(group, contextWrp, resultContext.arrivals, WrpFindDeparturesAlg.WrpFdResult.getFdTripAtCPtr(algCPtr, i)));
			}			
			return new FdFindDeparturesResult(resultContext, BaseError.createOk(contextWrp.paramLogTag, contextWrp.taskId), fdAlgId, trips.build());
		}
		
		/**
		 * Builds one FdTrip from a native trip reference, using the trip stop index at the queried
		 * place (ind1) and at the direction (ind2).
		 */
		static FdTrip createTrip(CppGroup group, final CppContextWrp contextWrp, boolean arrivals, long tripCptr) throws TaskException {
			CppTrip trip = CppTrip.createFromPtr(contextWrp, group, WrpFdTrip.getTripCPtr(tripCptr));
			int ind1 = WrpFdTrip.getTripStopIndex(tripCptr);
			int ind2 = WrpFdTrip.getDirTripStopIndex(tripCptr);
			// The section always runs from the lower index to the higher one, whatever the
			// direction: ind1 = 5, ind2 = 2 gives the section 2..5.
			CppTripSection tripSection = new CppTripSection(
				trip,
				ind1 < ind2 ? ind1 : ind2,
				ind1 < ind2 ? ind2 : ind1,
				CppDateTimeUtils.getDateFromCpp(WrpFdTrip.getBaseDate(tripCptr))
			);
			// Name and icon use the segment that touches ind1, ind1-1..ind1 for arrivals and
			// ind1..ind1+1 for departures, so an arrival needs ind1 of at least 1. The shown
			// destination is the trip's first stop when ind2 < ind1 and its last stop otherwise;
			// with ind1 = 5 and ind2 = 2 it is stop 0. Notes cover the section's
			// departure-to-arrival range.
			return new FdTrip(
				tripSection.createId(contextWrp),
				arrivals,
				trip.getTripName(contextWrp, arrivals ? ind1-1 : ind1, arrivals ? ind1 : ind1+1, tripSection.getBaseDate(), true, false),
				trip.getStyledIcon(contextWrp, arrivals ? ind1-1 : ind1),
				trip.getNotes(contextWrp, Note.FLAG_SHOW_AS_SYMBOL_EVERYWHERE, tripSection.getTripStopIndDep(), tripSection.getTripStopIndArr()),
				CppGroupFunc.CppGroupUtils.createTripStopNotes(contextWrp, trip, ind1, true),
				trip.getTripStopGroupPoi(contextWrp, ind2 < ind1 ? 0 : trip.getTripLength(contextWrp)-1).getFullName(contextWrp),
				contextWrp.context.getFactory().createTripOnlineInfoSpecIfAny(contextWrp, new CppTripSectionsBySameVeh(ImmutableList.of(tripSection)), true),
				trip.getInmiteSmsTicketArea());
		}
	}
	
	/**
	 * Paged stop previews around a place: for each stop or station, a short list of upcoming
	 * trips. Like the departure query, it picks the direct or the two-step path.
	 */
	public static class CppFdGetStopPreviewsParam extends CmnFindDeparturesAlg.FdGetStopPreviewsParam {
		public static final ApiCreator<CppFdGetStopPreviewsParam> CREATOR = new ApiCreator<CppFdGetStopPreviewsParam>() {
			@Override public CppFdGetStopPreviewsParam create(ApiDataInput input) { return new CppFdGetStopPreviewsParam(input); }
			@Override public CppFdGetStopPreviewsParam[] newArray(int size) { return new CppFdGetStopPreviewsParam[size]; }
		};
		
		public CppFdGetStopPreviewsParam(FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd);
		}
		public CppFdGetStopPreviewsParam(ApiDataInput input) {
			super(input);
		}	
		@Override public boolean equals(Object obj) { return obj instanceof CppFdGetStopPreviewsParam && super.equals(obj); }
	
		@Override public IResult createResult(final IContext context, final ITask task) throws TaskException {
			return ((ICppContext)context).getEngine().processBlock(new CppContextWrp((ICppContext)context, this, task), this.fdAlgId.getGroupId(), task, new ICppGroupBlock<FdGetStopPreviewsResult>() {
					@Override public FdGetStopPreviewsResult process(final CppContextWrp contextWrp, final CppGroup group, final ITask task) throws TaskException {
						// Direct path: the group component is loadable, so getStopPreviewsPtr
						// works from place and direction alone and returns the requested page.
						if (fdAlgId.getGroupId().canLoadGroupComp()) {
							return contextWrp.context.getEngine().processBlock(contextWrp, (CppFdAlgId)fdAlgId, task, new ICppGroupAlgBlock<FdGetStopPreviewsResult>() {
									@Override public FdGetStopPreviewsResult process(final CppContextWrp contextWrp, final ICppGroupAlg alg, final ITask task) throws TaskException {
										return CppDisposer.runThrows(new ICppDisposerBlockThrows<FdGetStopPreviewsResult>() {
											@Override public FdGetStopPreviewsResult using(CppDisposer disposer) throws TaskException {
												// The native call writes the has-more-pages flag
												// into this holder; it is read only after the call
												// returns.
												JniBoolean moreResultsRef = new JniBoolean();
												long algCptr = disposer.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.getStopPreviewsPtr(
													alg.getPointer(), 
													disposer.addP(CppFdGetStopPreviews2Param.createCppFdStopPreviewParams(contextWrp, alg.getGroup(), CppFdGetStopPreviewsParam.this)),
													pageInd, moreResultsRef
												), new ICppExplDisposable() {
													@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdStopPreviewResult.dispose(ptr); }
												}));
												return CppFdGetStopPreviews2Param.createResult(alg.getGroup(), contextWrp, CppFdGetStopPreviewsParam.this, fdAlgId, algCptr, moreResultsRef.value);
											}
										});
									}
								}
							);						
						}

						// Two-step path mirrors CppFdFindDeparturesParam: origin stops use
						// !arrivals, direction stops the opposite flag, and the timetable set is
						// narrowed before the second call.
						FdFindStopsAroundResult findStopsAroundResult = new CppFdFindStopsAroundParam(fdAlgId.getGroupId(), placeId, currentLocPoint, !arrivals).process(contextWrp, group, task);
						if (!findStopsAroundResult.isValidResult())
							return CppFdGetStopPreviewsParam.this.createErrorResult(findStopsAroundResult.getError());
						
						FdFindStopsAroundResult dirStopsAroundResult;
						if (dirId != null) {
							dirStopsAroundResult = new CppFdFindStopsAroundParam(fdAlgId.getGroupId(), dirId, currentLocPoint, arrivals).process(contextWrp, group, task);
							if (!dirStopsAroundResult.isValidResult()) {
								return CppFdGetStopPreviewsParam.this.createErrorResult(dirStopsAroundResult.getError());
							}
						}
						else {
							dirStopsAroundResult = null;
						}
						
						// An empty direction list is used when no direction is given, so only
						// origin stops choose the timetables.
						Tripple<CppFdAlgId, ImmutableList<FdStopWithTransfer>, ImmutableList<FdStopWithTransfer>> algIdAndParams2 = CppFdAlgId.tryGetFdParams2FromStopWithTransfers(
							contextWrp, (CppFdAlgId)CppFdGetStopPreviewsParam.this.fdAlgId, findStopsAroundResult.getStopWithTransfers(), dirStopsAroundResult == null ? ImmutableList.<FdStopWithTransfer>of() : dirStopsAroundResult.getStopWithTransfers()
						);					
						if (algIdAndParams2 == null) {
							return CppFdGetStopPreviewsParam.this.createErrorResult(CmnError.createAutoTtsCantSelectTts(contextWrp.createDebugInfoErr()));
						}
						
						CppFdGetStopPreviews2Param param = new CppFdGetStopPreviews2Param(algIdAndParams2.getFirst(), placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd, algIdAndParams2.getSecond(), algIdAndParams2.getThird());
						FdGetStopPreviewsResult result = contextWrp.context.getEngine().processBlock(contextWrp, (CppFdAlgId)param.fdAlgId, task, param);

						// Stops and the more-results flag come from the second step, re-keyed on
						// this request with the narrowed algorithm id.
						return new FdGetStopPreviewsResult(CppFdGetStopPreviewsParam.this, result.getError(), algIdAndParams2.getFirst(), result.stops, result.moreResults);
					}
				}
			);
		}
		@Override public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) { return EXECUTION_SETTINGS_CG_CPP; }			

		@Override public boolean dependsOnLocalCgFiles() { return true; }
	}	
	/**
	 * Second step of the preview query: runs getStopPreviews3 with explicit native stop lists and
	 * the requested page index.
	 */
	public static class CppFdGetStopPreviews2Param extends CmxFindDeparturesAlg.FdGetStopPreviews2Param implements ICppGroupAlgBlock<FdGetStopPreviewsResult> {
		public static final ApiCreator<CppFdGetStopPreviews2Param> CREATOR = new ApiCreator<CppFdGetStopPreviews2Param>() {
			@Override public CppFdGetStopPreviews2Param create(ApiDataInput input) { return new CppFdGetStopPreviews2Param(input); }
			@Override public CppFdGetStopPreviews2Param[] newArray(int size) { return new CppFdGetStopPreviews2Param[size]; }
		};
		
		public CppFdGetStopPreviews2Param(
			FdAlgId fdAlgId, IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd, ImmutableList<FdStopWithTransfer> stopWithTransfers, ImmutableList<FdStopWithTransfer> dirStopWithTransfers
		) {
			super(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, pageInd, stopWithTransfers, dirStopWithTransfers);
		}
		public CppFdGetStopPreviews2Param(ApiDataInput input) {
			super(input);
		}	
		@Override public boolean equals(Object obj) { return obj instanceof CppFdGetStopPreviews2Param && super.equals(obj); }

		@Override public IResult createResult(final IContext context, final ITask task) throws TaskException {
			return ((ICppContext)context).getEngine().processBlock(new CppContextWrp((ICppContext)context, this, task), (CppFdAlgId)this.fdAlgId, task, this);
		}
		@Override public TaskExecutionSettings getExecutionSettings(ITaskContext taskContext) { return EXECUTION_SETTINGS_CG_CPP; }			

		/**
		 * As in the departure second step, the origin list is converted before the direction list,
		 * and either failing conversion returns stop-not-found.
		 */
		@Override public FdGetStopPreviewsResult process(final CppContextWrp contextWrp, final ICppGroupAlg alg, final ITask task) throws TaskException {
			return CppDisposer.runThrows(new ICppDisposerBlockThrows<FdGetStopPreviewsResult>() {
					@Override public FdGetStopPreviewsResult using(CppDisposer disposer) throws TaskException {
						long[] stopWithTransferCPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(contextWrp, alg.getGroup(), disposer, getStopWithTransfers());
						if (stopWithTransferCPtrs == null)
							return createErrorResult(CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
						long[] dirStopWithTransferCPtrs = CppFdAlgId.tryCreateCppStopWithTransfers(contextWrp, alg.getGroup(), disposer, getDirStopWithTransfers());
						if (dirStopWithTransferCPtrs == null)
							return createErrorResult(CmnError.createStopNotFound(contextWrp.createDebugInfoErr()));
						JniBoolean moreResultsRef = new JniBoolean();
						
						// The per-timetable params, place and direction come from
						// createCppFdStopPreviewParams and are registered with the disposer along
						// with the native result.
						long algCptr = disposer.addP(CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.getStopPreviews3Ptr(
							alg.getPointer(),
							disposer.addP(CppFdGetStopPreviews2Param.createCppFdStopPreviewParams(contextWrp, alg.getGroup(), CppFdGetStopPreviews2Param.this)),
							stopWithTransferCPtrs, stopWithTransferCPtrs.length,
							dirStopWithTransferCPtrs, dirStopWithTransferCPtrs.length,
							pageInd,
							moreResultsRef
						), new ICppExplDisposable() {
							@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdStopPreviewResult.dispose(ptr); }
						}));
						return createResult(alg.getGroup(), contextWrp, CppFdGetStopPreviews2Param.this, fdAlgId, algCptr, moreResultsRef.value);
					}
				}
			);		
		}
		 
		/**
		 * Same construction as createCppFdParams without a vehicle anchor: one empty per-timetable
		 * entry for each group timetable, the origin place and an optional direction (0 when
		 * absent), all attached as children of the returned params object. groupByStops is passed
		 * to the native side.
		 */
		public static ICppNatObj createCppFdStopPreviewParams(final CppContextWrp contextWrp, CppGroup group, FdGetStopPreviewsParam param) throws TaskException {
			ImmutableList.Builder<ICppNatObj> disposer = ImmutableList.builder();

			long[] paramsTt = new long[group.getTts().size()];
			for (int i = 0; i < paramsTt.length; i++) {
				CppNatObjImpl paramTt = CppNatObjImpl.createMustDispose(WrpFindDeparturesAlg.WrpFdParamsTt.create(new int[0], 0), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdParamsTt.dispose(ptr); }
				});
				disposer.add(paramTt);
				paramsTt[i] = paramTt.getPointer();
			}
			
			CppNatObjImpl place = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.placeId).createCppFdPlace(contextWrp, param.placeId, group, param.currentLocPoint), new ICppExplDisposable() {
				@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr); }
			});
			disposer.add(place);
			
			CppNatObjImpl dirPlace = null;
			if (param.dirId != null) {
				dirPlace = CppNatObjImpl.createMustDispose(CppPlaceUtils.getPlaceIdUtils(param.dirId).createCppFdPlace(contextWrp, param.dirId, group, param.currentLocPoint), new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdPlace.dispose(ptr); }
				});
				disposer.add(dirPlace);
			}
			
			// The child list built above becomes the dependents of the params object, so one
			// disposal releases them all.
			CppNatObjImpl newParam = CppNatObjImpl.createMustDispose(
				WrpFindDeparturesAlg.WrpFdStopPreviewParams.create(place.getPointer(), dirPlace != null ? dirPlace.getPointer() : 0, CppDateTimeUtils.getCppDateTime(param.startDateTime), param.arrivals, param.groupByStops, paramsTt, paramsTt.length),
				new ICppExplDisposable() {
					@Override public void dispose(long ptr) { WrpFindDeparturesAlg.WrpFdStopPreviewParams.dispose(ptr); }
				},
				disposer.build()
			);
			
			return newParam;
		}
		
		/**
		 * Maps the native error code through getErrorFromCpp; a non-ok code becomes the request's
		 * error result and discards moreResults. Otherwise each preview is copied in native order
		 * and returned with the more-results flag and the given algorithm id.
		 */
		public static FdGetStopPreviewsResult createResult(CppGroup group, final CppContextWrp contextWrp, FdGetStopPreviewsParam resultContext, FdAlgId fdAlgId, long algCPtr, boolean moreResults) throws TaskException {
			ITaskError resultError = CppFdAlgId.getErrorFromCpp(contextWrp, WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdErrorCode(algCPtr));
			if (!resultError.isOk()) {
				return resultContext.createErrorResult(resultError);
			}
			
			ImmutableList.Builder<FdStopPreview> stops = ImmutableList.builder();
			for (int i = 0, size = WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdStopPreviewCount(algCPtr); i < size; i++) {
				stops.add(createStopPreview(group, contextWrp, resultContext.arrivals, WrpFindDeparturesAlg.WrpFdStopPreviewResult.getFdStopPreviewAtCPtr(algCPtr, i), resultContext.groupByStops));
			}
			return new FdGetStopPreviewsResult(resultContext, BaseError.createOk(contextWrp.paramLogTag, contextWrp.taskId), fdAlgId, stops.build(), moreResults);
		}
				
		/**
		 * Builds one preview: its trips reuse CppFdFindDepartures2Param.createTrip, and its place
		 * comes from the stop referenced by the preview's stop-with-transfer.
		 */
		static private FdStopPreview createStopPreview(CppGroup group, final CppContextWrp contextWrp, boolean arrivals, long stopPreviewCPtr, boolean groupByStops) throws TaskException {
			ImmutableList.Builder<CmnFindDeparturesAlg.FdTrip> tripsWithStops = ImmutableList.builder();
			for (int i = 0, size = WrpFdStopPreview.getFdTripCount(stopPreviewCPtr); i < size; i++) {
				tripsWithStops.add(CppFdFindDepartures2Param.createTrip(group, contextWrp, arrivals, WrpFdStopPreview.getFdTripAtCPtr(stopPreviewCPtr, i)));
			}
			
			// The timetable is resolved from the stop's native timetable-base pointer, as in
			// createStopWithTransfer.
			long stopCPtr = WrpStopWithTransfer.getStopCPtr(WrpFdStopPreview.getStopWithTransferCPtr(stopPreviewCPtr));
			int stopInd = WrpStop.getStopIndex(stopCPtr);
			final CppTt tt = group.getGroupBase(contextWrp).getTtBaseByPtr(WrpStop.getTtBaseCPtr(stopCPtr)).getTt();
			// groupByStops chooses between the stop's own POI and the station POI that contains
			// it, so the same native stop can be shown as itself or as its station.
			final CppGroupPoi station = groupByStops ? CppGroupPoi.createFromStopInd(contextWrp, tt, stopInd)
					: CppGroupPoi.createStationPoiFromStopInd(contextWrp, tt, stopInd);
			
			return new FdStopPreview(station.getGroupPoiId(contextWrp), station.getFullName(contextWrp), station.getLocPoint(contextWrp), tripsWithStops.build());
		}
		
		@Override public boolean dependsOnLocalCgFiles() { return true; }
	}
}
