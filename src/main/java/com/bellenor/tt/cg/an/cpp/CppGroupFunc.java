/*
 * Builds the results of several group queries by reading native CppTt data through wrapper calls
 * on raw pointers: Tt infos, Tt categories, vehicle categories, POI existence checks, place
 * descriptions, vehicle paths and journey section details. Each nested param class can be rebuilt
 * from ApiDataInput through its CREATOR. Its createResult casts the context to ICppContext and
 * passes a block to the engine: processBlock for a groupId, or processBlockAfterRefreshingTts for
 * the Tt list. Each block then assembles immutable common-model results with an OK error, except
 * for the vehicle path checks. CppGroupUtils holds the note and trip stop builders that the
 * journey detail code reuses. Native objects created during a request are registered with a
 * CppDisposer through addP inside CppDisposer.run or runThrows.
 */
package com.bellenor.tt.cg.an.cpp;

import android.text.TextUtils;
import android.util.SparseArray;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.CommonClasses.Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.PlatformLegends;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.TtCat;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehPath;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehPathDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopDir;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopGroupPoi;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.VehStopPath;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupBlock;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppTtsBlock;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlockThrows;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTripSection;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehCat;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppVehicle;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTtDef;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppMStringUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppPlaceUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppTtFontUtils;
import com.bellenor.tt.cg.an.wrp.WrpCommon;
import com.bellenor.tt.cg.an.wrp.WrpGroups.WrpGroupBase;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Holds only static nested classes. Every param class here returns EXECUTION_SETTINGS_CG_CPP from
 * getExecutionSettings and true from dependsOnLocalCgFiles.
 */
public class CppGroupFunc {
	/**
	 * Static converters from native note and trip stop data into CmnGroupFunc objects; the journey
	 * section detail builder below calls createTripStop for every stop of a trip.
	 */
	public static class CppGroupUtils {
		/**
		 * Reads note noteInd of a POI from the Tt base data, addressed by the POI's category index
		 * and POI index. Symbol and text are multi-language strings resolved with the Tt's current
		 * language index. Unlike createTripStopNote, the color passed is always 0.
		 */
		public static CmnGroupFunc.Note createPoiNote(CppContextWrp contextWrp, CppGroupPoi poi, int noteInd) throws TaskException {
			// All the WrpNotes getters below take this base pointer together with the (catInd,
			// poiInd, noteInd) triple.
			long ttBasePtr = poi.getTt().getTtBase(contextWrp).getPointer();

			int lang = poi.getTt().getCurrentLangIndex(contextWrp.context);

			int catInd = poi.getPoiCatInd();
			int poiInd = poi.getPoiInd();
			return new CmnGroupFunc.Note(
					CppMStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getSymbolMs(ttBasePtr, catInd, poiInd, noteInd), lang, true),
					CppMStringUtils.getFromCpp(WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getTextMs(ttBasePtr, catInd, poiInd, noteInd), lang, true),
					CppTtFontUtils.checkTtFontChar(WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getTtFontChar(ttBasePtr, catInd, poiInd, noteInd)),
					WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getFlags(ttBasePtr, catInd, poiInd, noteInd), 0);
		}

		/**
		 * Collects the notes of one stop of a trip from the compiled Tt data. With onlyFlagged
		 * false every note is kept. With onlyFlagged true only notes with
		 * FLAG_SHOW_AS_SYMBOL_EVERYWHERE are kept: of three notes where only the second has that
		 * bit, the list holds just that one. A stop with zero notes yields an empty list.
		 */
		public static ImmutableList<CmnGroupFunc.Note> createTripStopNotes(CppContextWrp contextWrp, CppTrip trip, int tripStopInd, boolean onlyFlagged) throws TaskException {
			long ttCompPtr = trip.getTt().getTtComp(contextWrp).getPointer();

			ImmutableList.Builder<CmnGroupFunc.Note> notesBuilder = ImmutableList.builder();
			int tripInd = trip.getTripInd();
			int noteCount = WrpTtComp.WrpTrips.WrpStops.WrpNotes.getLength(ttCompPtr, tripInd, tripStopInd);
			for (int noteInd = 0; noteInd < noteCount; noteInd++) {
				// The flags are read here only to filter; createTripStopNote reads them again to
				// pick the color.
				if (!onlyFlagged || (WrpTtComp.WrpTrips.WrpStops.WrpNotes.getFlags(ttCompPtr, tripInd, tripStopInd, noteInd) & CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL_EVERYWHERE) != 0) {
					notesBuilder.add(createTripStopNote(contextWrp, trip, tripStopInd, noteInd));
				}
			}

			return notesBuilder.build();
		}


		/**
		 * Combines two sources into one TripStop. The base data supplies the POI ids, name,
		 * location, POI notes and alt id. The compiled data supplies the in/out times relative to
		 * baseDate, the trip stop notes and the intermediate line to the next stop. With addLine
		 * false the line is an empty list, which the caller uses for the last stop, since there is
		 * no next stop.
		 */
		public static CmnGroupFunc.TripStop createTripStop(CppContextWrp contextWrp, CppTrip trip, int tripStopInd, DateMidnight baseDate, boolean addLine) throws TaskException {
			long ttBasePtr = trip.getTt().getTtBase(contextWrp).getPointer();
			// Maps the index within the trip to the Tt stop index, which the station POI and the
			// alt id lookup both need.
			int stopInd = trip.getTripStopStopInd(contextWrp, tripStopInd);

			// Two POIs are needed: the POI of this particular stop of the trip, and the station
			// POI derived from the bare stop index. The TripStop carries both group POI ids.
			CppGroupPoi poi = CppGroupPoi.createFromTripStop(contextWrp, trip, tripStopInd);
			CppGroupPoi stationPoi = CppGroupPoi.createStationPoiFromStopInd(contextWrp, trip.getTt(), stopInd);

			ImmutableList.Builder<CmnGroupFunc.Note> notesBuilder = ImmutableList.builder();
			// Every POI note is added, with no flag filter, in native order.
			int noteCount = WrpTtBase.WrpPoiCats.WrpPois.WrpNotes.getLength(ttBasePtr, poi.getPoiCatInd(), poi.getPoiInd());
			for (int noteInd = 0; noteInd < noteCount; noteInd++) {
				notesBuilder.add(createPoiNote(contextWrp, poi, noteInd));
			}

			// Widens the native value to long and keeps only its low 32 bits, so it is read as
			// unsigned. For example, -1 becomes 4294967295 instead of staying negative.
			long stopAltId = (long)WrpTtBase.WrpStops.getAltId(ttBasePtr, stopInd) & 0xffffffffl;

			return new CmnGroupFunc.TripStop(tripStopInd,
					poi.getGroupPoiId(contextWrp), stationPoi.getGroupPoiId(contextWrp), stopAltId, poi.getFullName(contextWrp), poi.getLocPoint(contextWrp), notesBuilder.build(),
					trip.getTripStopInTime(contextWrp, baseDate, tripStopInd), trip.getTripStopOutTime(contextWrp, baseDate, tripStopInd),
					createTripStopNotes(contextWrp, trip, tripStopInd, false),
					!addLine ? ImmutableList.<LocPoint>of() : CppLocationUtils.getLocLineFromCpp(WrpTtComp.WrpTrips.WrpStops.getIntermLineNextPtr(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), tripStopInd), true),
					contextWrp.context.getFactory().createTripStopOnlineInfoSpecIfAny(contextWrp, trip, tripStopInd, baseDate));
		}

		/**
		 * Builds one trip stop note from the compiled Tt data. Notes with the FLAG_PLATFORM bit
		 * get the context's platform color; all other notes get color 0.
		 */
		public static CmnGroupFunc.Note createTripStopNote(CppContextWrp contextWrp, CppTrip trip, int tripStopInd, int noteInd) throws TaskException {
			int tripInd = trip.getTripInd();
			long ttCompPtr = trip.getTt().getTtComp(contextWrp).getPointer();
			int lang = trip.getTt().getCurrentLangIndex(contextWrp.context);
			int flags = WrpTtComp.WrpTrips.WrpStops.WrpNotes.getFlags(ttCompPtr, tripInd, tripStopInd, noteInd);

			int color = 0;
			if ((flags & CmnGroupFunc.Note.FLAG_PLATFORM) != 0) {
				color = contextWrp.context.getColor(IContext.COLOR_PLATFORM);
			}

			return new CmnGroupFunc.Note(
					CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpStops.WrpNotes.getSymbolMs(ttCompPtr, tripInd, tripStopInd, noteInd), lang, true),
					CppMStringUtils.getFromCpp(WrpTtComp.WrpTrips.WrpStops.WrpNotes.getTextMs(ttCompPtr, tripInd, tripStopInd, noteInd), lang, true),
					CppTtFontUtils.checkTtFontChar(WrpTtComp.WrpTrips.WrpStops.WrpNotes.getTtFontChar(ttCompPtr, tripInd, tripStopInd, noteInd)),
					flags, color);
		}
	}



	/**
	 * Lists a TtInfo for every Tt handed over by the engine, sorted by name, together with a
	 * parallel list telling whether each Tt contains currLocPoint.
	 */
	public static class CppGetTtInfosParam extends CmnGroupFunc.GetTtInfosParam {
		/**
		 * Rebuilds this subclass from serialized data. The suppressed warning is about this field
		 * hiding an inherited one of the same name.
		 */
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppGetTtInfosParam> CREATOR = new ApiCreator<CppGetTtInfosParam>() {
			@Override public CppGetTtInfosParam create(ApiDataInput source) { return new CppGetTtInfosParam(source); }
			@Override public CppGetTtInfosParam[] newArray(int size) { return new CppGetTtInfosParam[size]; } 
		};

		public CppGetTtInfosParam(LocPoint currLocPoint, boolean forceValidate) {
			super(currLocPoint, forceValidate);
		}
		public CppGetTtInfosParam(ApiDataInput source) {
			super(source);
		}

		/**
		 * Equal only to CppGetTtInfosParam instances that the base class also considers equal, so
		 * a base-typed param with the same fields does not match.
		 */
		@Override
		public boolean equals(Object o) { return o instanceof CppGetTtInfosParam && super.equals(o); }

		@Override
		public CmnGroupFunc.GetTtInfosResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlockAfterRefreshingTts(new CppContextWrp(cppContext, this, task), task, new ICppTtsBlock<CmnGroupFunc.GetTtInfosResult>() {
				@Override public CmnGroupFunc.GetTtInfosResult process(final CppContextWrp contextWrp, final ImmutableList<CppTt> tts, final ITask task) throws TaskException {
					return CppDisposer.run(new ICppDisposerBlock<CmnGroupFunc.GetTtInfosResult>() {
						@Override public CmnGroupFunc.GetTtInfosResult using(CppDisposer disposer) {
							ArrayList<Couple<CmnGroupFunc.TtInfo, Boolean>> allTtInfos = new ArrayList<Couple<CmnGroupFunc.TtInfo, Boolean>>();


							// A native copy of the location is made only for a valid location.
							// Pointer 0 stands for "no location", and the short-circuit check
							// below then yields false for every Tt without calling
							// getTtContainsLocPoint.
							long currLocPointPtr = LocPoint.INVALID.equals(currLocPoint) ? 0 : disposer.addP(CppLocationUtils.createCppLocPoint(currLocPoint));

							for (CppTt tt : tts) {
								CppTtDef ttDef = tt.getTtDef();
								long ttDefPtr = ttDef.getPointer();
								int langInd = tt.getCurrentLangIndex(contextWrp.context);

								// Each TtInfo is paired with its containment flag so that both
								// stay aligned through the sort below.
								allTtInfos.add(new Couple<CmnGroupFunc.TtInfo, Boolean>(
										new CmnGroupFunc.TtInfo(tt.getHash(), tt.getIdent(),
												CppMStringUtils.getFromCpp(WrpTtDef.getAbbrevMs(ttDefPtr), langInd, true),
												CppMStringUtils.getFromCpp(WrpTtDef.getNameMs(ttDefPtr), langInd, true), 
												tt.getVersion(), CppDateTimeUtils.getDateFromCpp(WrpTtDef.getFirstDay(ttDefPtr)), CppDateTimeUtils.getDateFromCpp(WrpTtDef.getLastDay(ttDefPtr)), CppDateTimeUtils.getDateFromCpp(WrpTtDef.getLastDayBeforeChange(ttDefPtr)),						
												CppStringUtils.getFromCpp(WrpTtDef.getProductIdS(ttDefPtr), true),
												CppLocationUtils.getLocPointFromCpp(WrpTtDef.getTtLocPointPtr(ttDefPtr), true),
												WrpTtDef.getTtZoomLevel(ttDefPtr),
												WrpTtDef.getMemBytesCount(ttDefPtr), ttDef.getFileSize(),
												CppMStringUtils.getFromCpp(WrpTtDef.getProviderNameMs(ttDefPtr), langInd, true),
												WrpTtDef.getTtType(ttDefPtr)),
										currLocPointPtr != 0 && WrpTtDef.getTtContainsLocPoint(ttDefPtr, currLocPointPtr)
										));						
							}

							// SECONDARY strength compares base letters and accents but ignores
							// tertiary differences such as case. "Abc" and "abc" therefore compare
							// equal, and the stable Collections.sort keeps them in the order the
							// engine supplied.
							final Collator collator = Collator.getInstance();
							collator.setStrength(Collator.SECONDARY);		

							// Sorts by TtInfo.name using the default locale's collation rules.
							Collections.sort(allTtInfos, new Comparator<Couple<CmnGroupFunc.TtInfo, Boolean>>() {
								@Override public int compare(Couple<CmnGroupFunc.TtInfo, Boolean> l, Couple<CmnGroupFunc.TtInfo, Boolean> r) {
									return collator.compare(l.getFirst().name, r.getFirst().name);
								}				
							});

							// Splits the sorted pairs into two parallel lists; index i of both
							// refers to the same Tt.
							ImmutableList.Builder<CmnGroupFunc.TtInfo> ttInfosBuilder = ImmutableList.builder();
							ImmutableList.Builder<Boolean> containsLocBuilder = ImmutableList.builder();

							for (Couple<CmnGroupFunc.TtInfo, Boolean> ti : allTtInfos) {
								ttInfosBuilder.add(ti.getFirst());
								containsLocBuilder.add(ti.getSecond());
							}

							// This path always reports OK; errors can only come from the engine or
							// as exceptions.
							return new CmnGroupFunc.GetTtInfosResult(CppGetTtInfosParam.this, BaseError.createOk(CppGetTtInfosParam.this, task), ttInfosBuilder.build(), containsLocBuilder.build());
						}
					});
				}
			});
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
	}



	
	/**
	 * Merges the group's Tts by Tt category id. For each category, the Tt with the newest version
	 * supplies the name and order key, and the search capability flags are ANDed across all of the
	 * category's Tts.
	 */
	public static class CppGetTtCatsParam extends CmnGroupFunc.GetTtCatsParam {
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppGetTtCatsParam> CREATOR = new ApiCreator<CppGetTtCatsParam>() {
			@Override public CppGetTtCatsParam create(ApiDataInput source) { return new CppGetTtCatsParam(source); }
			@Override public CppGetTtCatsParam[] newArray(int size) { return new CppGetTtCatsParam[size]; } 
		};

		public CppGetTtCatsParam(CmnClasses.IGroupId groupId) {
			super(groupId);
		}
		public CppGetTtCatsParam(ApiDataInput source) {
			super(source);
		}

		@Override
		public boolean equals(Object o) { return o instanceof CppGetTtCatsParam && super.equals(o); }

		@Override
		public CmnGroupFunc.GetTtCatsResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlock(new CppContextWrp(cppContext, this, task), groupId, task, new ICppGroupBlock<CmnGroupFunc.GetTtCatsResult>() {
				@Override public CmnGroupFunc.GetTtCatsResult process(CppContextWrp contextWrp, CppGroup group, ITask task) throws TaskException {
					// Accumulators keyed by category id; a wrapper is created the first time an id
					// is seen.
					SparseArray<TtCatWrp> cats = new SparseArray<TtCatWrp>();
					for (CppTt tt : group.getTts()) {
						long ttDefPtr = tt.getTtDef().getPointer();
						int i = tt.getTtCatId();
						int infoFlags = tt.getInfoFlags();
						TtCatWrp tw = cats.get(i);
						if (tw == null) {
							tw = new TtCatWrp();
							cats.put(i, tw);
						}
						// A wrapper starts at the minimum date, so the first Tt with any later
						// version fills it in. With equal versions the Tt seen first wins, because
						// isBefore is strict.
						if (tw.version.isBefore(tt.getVersion())) {
							tw.version = tt.getVersion();
							tw.orderKey = WrpTtDef.getTtCatOrderKey(ttDefPtr);
							tw.id = tt.getTtCatId();
							tw.name = CppMStringUtils.getFromCpp(WrpTtDef.getTtCatNameMs(ttDefPtr), tt.getCurrentLangIndex(contextWrp.context), true);
						}
						// Each flag starts as true and is ANDed, so one Tt lacking the bit turns
						// the capability off for the whole category. For example, two Tts where
						// only one has the bike bit give canSearchBikeTransport false.
						tw.canSearchBarrierFreeTrips &= (infoFlags & CppTt.INFO_FLAGS_CAN_SEARCH_BARRIER_FREE_TRIPS) != 0;
						tw.canSearchBarrierFreeStops &= (infoFlags & CppTt.INFO_FLAGS_CAN_SEARCH_BARRIER_FREE_STOPS) != 0;
						tw.canSearchWheelchairTransport &= (infoFlags & CppTt.INFO_FLAGS_CAN_SEARCH_TRAIN_WHEELCHAIR_TRANSPORT) != 0;
						tw.canSearchChildrenTransport &= (infoFlags & CppTt.INFO_FLAGS_CAN_SEARCH_TRAIN_CHILDREN_TRANSPORT) != 0;
						tw.canSearchBikeTransport &= (infoFlags & CppTt.INFO_FLAGS_CAN_SEARCH_TRAIN_BIKE_TRANSPORT) != 0;
					}

					// SparseArray.valueAt walks the keys in ascending order. That order is then
					// replaced by the sort on compareTo.
					ArrayList<TtCatWrp> catsList = new ArrayList<TtCatWrp>();
					for (int i = 0; i < cats.size(); i++) {
						catsList.add(cats.valueAt(i));
					}

					Collections.sort(catsList);

					ImmutableList.Builder<TtCat> catsBuilder = ImmutableList.builder();
					for (TtCatWrp tw : catsList) {
						catsBuilder.add(tw.build());
					}

					return new CmnGroupFunc.GetTtCatsResult(CppGetTtCatsParam.this, BaseError.createOk(CppGetTtCatsParam.this, task), catsBuilder.build());
				}
			});
		}

		/**
		 * A mutable accumulator per category, turned into an immutable TtCat by build once all Tts
		 * are merged.
		 */
		private static class TtCatWrp implements Comparable<TtCatWrp> {
			DateTime version = CmnConstants.MIN_VALUE_DATE_TIME_UTC;
			int orderKey;
			int id;
			String name = "";
			boolean canSearchBarrierFreeTrips = true;
			boolean canSearchBarrierFreeStops = true;
			boolean canSearchWheelchairTransport = true;
			boolean canSearchChildrenTransport = true;
			boolean canSearchBikeTransport = true;

			@Override
			public int compareTo(TtCatWrp other) {
				// Orders by ascending orderKey, then by newer version first. With equal keys, if
				// this version is not after the other one (and they differ), it returns 1 and
				// moves the older entry later. Equal keys and equal versions give 0.
				return orderKey != other.orderKey ? (orderKey < other.orderKey ? -1 : 1) :
					!version.equals(other.version) ? (!version.isAfter(other.version) ? 1 : -1) :
							0;
			}

			public TtCat build() {
				return new TtCat(id, name, canSearchBarrierFreeTrips, canSearchBarrierFreeStops, canSearchWheelchairTransport, canSearchChildrenTransport, canSearchBikeTransport);
			}
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
	}



	/**
	 * Gathers the vehicle categories of every Tt in the group. It returns one VehicleCatList per
	 * category id, in ascending id order, with each vehicle id kept only once within a category.
	 */
	public static class CppGetVehicleCatsParam extends CmnGroupFunc.GetVehicleCatsParam {
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppGetVehicleCatsParam> CREATOR = new ApiCreator<CppGetVehicleCatsParam>() {
			@Override public CppGetVehicleCatsParam create(ApiDataInput source) { return new CppGetVehicleCatsParam(source); }
			@Override public CppGetVehicleCatsParam[] newArray(int size) { return new CppGetVehicleCatsParam[size]; } 
		};

		public CppGetVehicleCatsParam(CmnClasses.IGroupId groupId) {
			super(groupId);
		}
		public CppGetVehicleCatsParam(ApiDataInput source) {
			super(source);
		}

		@Override
		public boolean equals(Object o) { return o instanceof CppGetVehicleCatsParam && super.equals(o); }

		@Override
		public CmnGroupFunc.GetVehicleCatsResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlock(new CppContextWrp(cppContext, this, task), groupId, task, new ICppGroupBlock<CmnGroupFunc.GetVehicleCatsResult>() {
				@Override public CmnGroupFunc.GetVehicleCatsResult process(CppContextWrp contextWrp, CppGroup group, ITask task) throws TaskException {
					ArrayList<VehicleCatWrp> vehCats = new ArrayList<VehicleCatWrp>();

					for (CppTt tt : group.getTts()) {
						// Each Tt's base data holds its own vehicle category table, indexed from 0
						// to count-1.
						long ttBasePtr = tt.getTtBase(contextWrp).getPointer();
						int count = WrpTtBase.WrpVehicleCats.getLength(ttBasePtr);

						for (int i = 0; i < count; i++) {							
							// Wraps index i of this Tt so the id, long name and styled icon can be
							// read through CppVehCat.
							CppVehCat vc = new CppVehCat(tt, i);
							vehCats.add(new VehicleCatWrp(tt.getVersion(), 
									WrpTtBase.WrpVehicleCats.getCategoryId(ttBasePtr, i),
									WrpTtBase.WrpVehicleCats.getOrderKey(ttBasePtr, i), 
									new CmnGroupFunc.VehicleCat(vc.getId(contextWrp), vc.getLongName(contextWrp), vc.getStyledIcon(contextWrp))));
						}
					}

					// Sorts by category id, then vehicle id, then order key, then newest version
					// first. Duplicates of a vehicle id within a category therefore end up
					// adjacent. The one kept below is the entry with the lowest order key, and
					// among those the newest version. Within a list, entries end up ordered by
					// vehicle id, not by order key.
					Collections.sort(vehCats, new Comparator<VehicleCatWrp>() {
						@Override public int compare(VehicleCatWrp l, VehicleCatWrp r) {
							return l.getCatId() != r.getCatId() ? (l.getCatId() < r.getCatId() ? -1 : 1) :
								l.getVehicleCat().id != r.getVehicleCat().id ? (l.getVehicleCat().id < r.getVehicleCat().id ? -1 : 1) :
									l.getOrderKey() != r.getOrderKey() ? (l.getOrderKey() < r.getOrderKey() ? -1 : 1) :
										!l.getVersion().equals(r.getVersion()) ? (!l.getVersion().isAfter(r.getVersion()) ? 1 : -1) :
											0;							
						}
					});


					ImmutableList<CmnGroupFunc.VehicleCatList> vehCatsRet;

					// An empty input skips the grouping and its vehCats.get(0) call, and returns
					// an empty list.
					if (vehCats.size() > 0) {					
						// Created lazily and reset to null at each category change, so each
						// category gets its own builder.
						ImmutableList.Builder<CmnGroupFunc.VehicleCat> vehCatListBuilder = null;

						ImmutableList.Builder<CmnGroupFunc.VehicleCatList> vehCatsBuilder = ImmutableList.builder();
						int lastCatId = vehCats.get(0).getCatId();

						HashSet<Integer> alreadyIds = new HashSet<Integer>();

						int currVehCatsCount = 0;
						for (VehicleCatWrp vw : vehCats) {

							// A category change flushes the previous category's list. The builder
							// is never null here: the first entry of each category always passes
							// the duplicate check, because alreadyIds starts empty, and so creates
							// it.
							if (lastCatId != vw.getCatId()) {
								vehCatsBuilder.add(new CmnGroupFunc.VehicleCatList(lastCatId, vehCatListBuilder.build()));
								lastCatId = vw.getCatId();
								alreadyIds.clear();
								vehCatListBuilder = null;								
								currVehCatsCount = 0;
							}

							// Skips later entries with a vehicle id already taken in this
							// category. For example, (cat 1, id 10, newer), (cat 1, id 10, older)
							// and (cat 2, id 3) give cat 1 [id 10 newer] and cat 2 [id 3].
							if (!alreadyIds.contains(vw.getVehicleCat().id)) {

								alreadyIds.add(vw.getVehicleCat().id);

								if (vehCatListBuilder == null) vehCatListBuilder = ImmutableList.builder();
								vehCatListBuilder.add(vw.getVehicleCat());
								currVehCatsCount++;
							}
						}

						// Flushes the last category, which the loop never closes on its own.
						if (currVehCatsCount > 0) {					
							vehCatsBuilder.add(new CmnGroupFunc.VehicleCatList(lastCatId, vehCatListBuilder.build()));
						}

						vehCatsRet = vehCatsBuilder.build();
					} else {
						vehCatsRet = ImmutableList.of();
					}

					return new CmnGroupFunc.GetVehicleCatsResult(CppGetVehicleCatsParam.this, BaseError.createOk(CppGetVehicleCatsParam.this, task), vehCatsRet);
				}
			});
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }

		/**
		 * Immutable pairing of the sort keys (version, catId, orderKey) with the VehicleCat that
		 * ends up in the result.
		 */
		private static class VehicleCatWrp {
			private final DateTime version;
			private final int catId;
			private final int orderKey;
			private final CmnGroupFunc.VehicleCat vehicleCat;
			
			public VehicleCatWrp(DateTime version, int catId, int orderKey, CmnGroupFunc.VehicleCat vehicleCat) {
				this.version = version;
				this.catId = catId;
				this.orderKey = orderKey;
				this.vehicleCat = vehicleCat;
			}

			public DateTime getVersion() {
				return version;
			}
			public int getCatId() {
				return catId;
			}
			public int getOrderKey() {
				return orderKey;
			}
			public CmnGroupFunc.VehicleCat getVehicleCat() {
				return vehicleCat;
			}
		}
	}




	/**
	 * Answers, for each requested group POI id, whether the group base data knows that POI id.
	 */
	public static class CppCheckPoisExistParam extends CmnGroupFunc.CheckPoisExistParam {
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppCheckPoisExistParam> CREATOR = new ApiCreator<CppCheckPoisExistParam>() {
			@Override public CppCheckPoisExistParam create(ApiDataInput source) { return new CppCheckPoisExistParam(source); }
			@Override public CppCheckPoisExistParam[] newArray(int size) { return new CppCheckPoisExistParam[size]; } 
		};

		public CppCheckPoisExistParam(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.IGroupPoiId> groupPoiIds) {
			super(groupId, groupPoiIds);
		}
		public CppCheckPoisExistParam(ApiDataInput source) {
			super(source);
		}

		@Override
		public boolean equals(Object o) { return o instanceof CppCheckPoisExistParam && super.equals(o); }

		@Override
		public CmnGroupFunc.CheckPoisExistResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlock(new CppContextWrp(cppContext, this, task), groupId, task, new ICppGroupBlock<CmnGroupFunc.CheckPoisExistResult>() {
				@Override public CmnGroupFunc.CheckPoisExistResult process(CppContextWrp contextWrp, CppGroup group, ITask task) throws TaskException {
					ImmutableList.Builder<Boolean> builder = ImmutableList.builder();
					// The result is parallel to groupPoiIds: entry i answers groupPoiIds.get(i),
					// and an empty request gives an empty list.
					for (int i = 0; i < groupPoiIds.size(); i++){
						builder.add(WrpGroupBase.checkPoiExistsById(group.getGroupBase(contextWrp).getPointer(), groupPoiIds.get(i).getPoiId()));
					}
					return new CmnGroupFunc.CheckPoisExistResult(CppCheckPoisExistParam.this, BaseError.createOk(CppCheckPoisExistParam.this, task), builder.build());
				}
			});
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
	}





	/**
	 * Describes a place by handing placeId to the utils object that CppPlaceUtils.getPlaceIdUtils
	 * returns for it, together with the group.
	 */
	public static class CppGetPlaceDescParam extends CmnGroupFunc.GetPlaceDescParam {
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppGetPlaceDescParam> CREATOR = new ApiCreator<CppGetPlaceDescParam>() {
			@Override public CppGetPlaceDescParam create(ApiDataInput source) { return new CppGetPlaceDescParam(source); }
			@Override public CppGetPlaceDescParam[] newArray(int size) { return new CppGetPlaceDescParam[size]; } 
		};

		public CppGetPlaceDescParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint locPoint) {
			super(groupId, placeId, locPoint);
		}
		public CppGetPlaceDescParam(ApiDataInput source) {
			super(source);
		}

		@Override
		public boolean equals(Object o) { return o instanceof CppGetPlaceDescParam && super.equals(o); }

		@Override
		public CmnGroupFunc.GetPlaceDescResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlock(new CppContextWrp(cppContext, this, task), groupId, task, new ICppGroupBlock<CmnGroupFunc.GetPlaceDescResult>() {
				@Override public CmnGroupFunc.GetPlaceDescResult process(CppContextWrp contextWrp, CppGroup group, ITask task) throws TaskException {			
					CmnPlaces.IPlaceDesc placeDesc = CppPlaceUtils.getPlaceIdUtils(placeId).createPlaceDesc(placeId, contextWrp, group);
					return new CmnGroupFunc.GetPlaceDescResult(CppGetPlaceDescParam.this, BaseError.createOk(CppGetPlaceDescParam.this, task), placeDesc);
				}
			});
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
	}






	/**
	 * Builds the forward and backward stop paths of one vehicle from a native path object that the
	 * wrapper generates, optionally for a given date.
	 */
	public static class CppGetVehPathParam extends CmnGroupFunc.GetVehPathParam {
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppGetVehPathParam> CREATOR = new ApiCreator<CppGetVehPathParam>() {
			@Override public CppGetVehPathParam create(ApiDataInput source) { return new CppGetVehPathParam(source); }
			@Override public CppGetVehPathParam[] newArray(int size) { return new CppGetVehPathParam[size]; } 
		};

		public CppGetVehPathParam(CmnClasses.IGroupId groupId, CmnTrips.IVehicleId vehId, DateMidnight optDate) {
			super(groupId, vehId, optDate);
		}
		public CppGetVehPathParam(ApiDataInput source) {
			super(source);
		}

		@Override
		public boolean equals(Object o) { return o instanceof CppGetVehPathParam && super.equals(o); }

		/**
		 * Copies this request with only the date replaced, keeping the group and vehicle ids.
		 */
		@Override
		public CmnGroupFunc.GetVehPathParam cloneWtDate(DateMidnight optDate) {
			return new CppGetVehPathParam(groupId, vehId, optDate);
		}

		@Override
		public CmnGroupFunc.GetVehPathResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlock(new CppContextWrp(cppContext, this, task), groupId, task, new ICppGroupBlock<CmnGroupFunc.GetVehPathResult>() {
				@Override public CmnGroupFunc.GetVehPathResult process(final CppContextWrp contextWrp, final CppGroup group, final ITask task) throws TaskException {
					return CppDisposer.runThrows(new ICppDisposerBlockThrows<CmnGroupFunc.GetVehPathResult>() {
						@Override public CmnGroupFunc.GetVehPathResult using(CppDisposer disposer) throws TaskException {		
							CppVehicle veh = CppVehicle.createFromIdOrThrow(contextWrp, group, vehId);

							CppTt tt = veh.getTt();
							// Paths are built only when the Tt has the INFO_FLAGS_HAS_LINES bit
							// and a data format version of 7 or more. Otherwise the result carries
							// a not-supported error and a null path.
							if ((tt.getInfoFlags() & CppTt.INFO_FLAGS_HAS_LINES) != 0 && tt.getDataFormatVersion() >= 7) {

								// A null optDate, or one equal to the minimum date constant, is
								// passed as native date 0; any other date is converted with
								// getCppDate. The path object is created as must-dispose with a
								// dispose callback and added to the disposer. All reads of
								// vehPathCPtr happen within this using block.
								long vehPathCPtr = disposer.addP(CppNatObjImpl.createMustDispose(WrpTtBase.WrpVehicles.generateVehPathPtr(
										tt.getTtBase(contextWrp).getPointer(), veh.getVehInd(), optDate == null || EqualsUtils.equalsCheckNull(optDate, CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC) ? 0 : CppDateTimeUtils.getCppDate(optDate.toDateTime())), new ICppExplDisposable() {
									@Override public void dispose(long objPtr) { WrpCommon.WrpVehPath.dispose(objPtr); }
								}));

								VehPath vp = CppGetVehPathParam.createVehPath(contextWrp, vehId, veh, vehPathCPtr);

								// A path with no stop in either direction is reported as a
								// vehicle-not-found-for-date error, not as an empty path.
								if (vp.vehPathFw.vehStopDirs.size() == 0 && vp.vehPathBw.vehStopDirs.size() == 0)
									return createErrorResult(CmnFuncBase.CmnError.createVehicleNotFoundForDateSelected(contextWrp.createDebugInfoErr()));

								return new CmnGroupFunc.GetVehPathResult(CppGetVehPathParam.this, BaseError.createOk(CppGetVehPathParam.this, task), vp);
							} else {
								return new CmnGroupFunc.GetVehPathResult(CppGetVehPathParam.this, CmnFuncBase.CmnError.createNotSupportedInCurrDataVersion(contextWrp.createDebugInfoErr()), null);
							}
						}
					});
				}
			});
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		/**
		 * Uses the vehicle's name, icon and the two direction sub-pointers of the native path
		 * object, forward first.
		 */
		private static VehPath createVehPath(CppContextWrp contextWrp, CmnTrips.IVehicleId vehId, CppVehicle veh, long vehPathCPtr) throws TaskException {	
			return new VehPath(vehId, veh.getVehName(contextWrp, false), veh.getStyledIcon(contextWrp),
					createVehPathDir(contextWrp, veh, WrpCommon.WrpVehPath.getVehPathFwCPtr(vehPathCPtr)),
					createVehPathDir(contextWrp, veh, WrpCommon.WrpVehPath.getVehPathBwCPtr(vehPathCPtr)));
		}

		/**
		 * Makes one VehStopDir for each native element of this direction, keeping their order.
		 */
		private static VehPathDir createVehPathDir(CppContextWrp contextWrp, CppVehicle veh, long vehPathDirCPtr) throws TaskException {
			ImmutableList.Builder<VehStopDir> vehStopDirsBuilder = ImmutableList.builder();
			int vehStopDirsCount = WrpCommon.WrpVehPathDir.getVehStopDirCount(vehPathDirCPtr);
			for (int i = 0; i < vehStopDirsCount; i++) {		
				vehStopDirsBuilder.add(createVehStopDir(contextWrp, veh, WrpCommon.WrpVehPathDir.getVehStopDirAtCPtr(vehPathDirCPtr, i)));
			}
			return new VehPathDir(vehStopDirsBuilder.build());
		}

		/**
		 * The dir's stop index is read once here to look up each path's intermediate line, and
		 * again for the result. The POI comes from the category and POI indices stored in the dir.
		 */
		private static VehStopDir createVehStopDir(CppContextWrp contextWrp, CppVehicle veh, long vehStopDirCPtr) throws TaskException {
			int findTripStopInd = WrpCommon.WrpVehStopDir.getVehStopInd(vehStopDirCPtr);

			ImmutableList.Builder<VehStopPath> vehStopPathsBuilder = ImmutableList.builder();
			int vehStopPathsCount = WrpCommon.WrpVehStopDir.getVehStopPathCount(vehStopDirCPtr);
			for (int i = 0; i < vehStopPathsCount; i++) {		
				vehStopPathsBuilder.add(createVehStopPath(contextWrp, veh, findTripStopInd, WrpCommon.WrpVehStopDir.getVehStopPathAtCPtr(vehStopDirCPtr, i)));
			}

			return new VehStopDir(WrpCommon.WrpVehStopDir.getVehStopInd(vehStopDirCPtr), 
					createVehStopGroupPoi(contextWrp, CppGroupPoi.createFromInd(contextWrp, veh.getTt(), WrpCommon.WrpVehStopDir.getPoiCatInd(vehStopDirCPtr), WrpCommon.WrpVehStopDir.getPoiInd(vehStopDirCPtr))), 
					vehStopPathsBuilder.build());
		}

		/**
		 * The from and to POIs come from bare stop indices. The line comes from the base data,
		 * keyed by vehicle index, the owning dir's stop index and this path's own index. An index
		 * offset within the dirs is also carried along.
		 */
		private static VehStopPath createVehStopPath(CppContextWrp contextWrp, CppVehicle veh, int findTripStopInd, long vehStopPathCPtr) throws TaskException {
			return new VehStopPath(WrpCommon.WrpVehStopPath.getVehStopDirIndOffset(vehStopPathCPtr), 
					createVehStopGroupPoi(contextWrp, CppGroupPoi.createFromStopInd(contextWrp, veh.getTt(), WrpCommon.WrpVehStopPath.getStopFromInd(vehStopPathCPtr))),
					createVehStopGroupPoi(contextWrp, CppGroupPoi.createFromStopInd(contextWrp, veh.getTt(), WrpCommon.WrpVehStopPath.getStopToInd(vehStopPathCPtr))),
					CppLocationUtils.getLocLineFromCpp(WrpTtBase.WrpVehicles.getIntermLinePtr(veh.getTt().getTtBase(contextWrp).getPointer(), veh.getVehInd(), 
							findTripStopInd, WrpCommon.WrpVehStopPath.getVehStopPathInd(vehStopPathCPtr)), true));
		}

		/**
		 * Reduces a POI to the three values a vehicle stop needs: group POI id, full name and
		 * location.
		 */
		private static VehStopGroupPoi createVehStopGroupPoi(CppContextWrp contextWrp, CppGroupPoi poi) throws TaskException {
			return new VehStopGroupPoi(poi.getGroupPoiId(contextWrp), poi.getFullName(contextWrp), poi.getLocPoint(contextWrp));
		}

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
	}




	/**
	 * Expands journey section ids into transfers and trip section details in journey order. It
	 * also finds a CrwsCombId shared by every trip section, and collects the union of all platform
	 * legends.
	 */
	public static class CppGetJourneySectionDetailsParam extends CmnGroupFunc.GetJourneySectionDetailsParam {
		@SuppressWarnings({ "hiding" })
		public static final ApiCreator<CppGetJourneySectionDetailsParam> CREATOR = new ApiCreator<CppGetJourneySectionDetailsParam>() {
			@Override public CppGetJourneySectionDetailsParam create(ApiDataInput source) { return new CppGetJourneySectionDetailsParam(source); }
			@Override public CppGetJourneySectionDetailsParam[] newArray(int size) { return new CppGetJourneySectionDetailsParam[size]; } 
		};

		public CppGetJourneySectionDetailsParam(CmnClasses.IGroupId groupId, ImmutableList<CmnTrips.IJourneySectionId> sectionsIds, 
				LocPoint currLocPoint, boolean mustBeFirstAndLastStop, CmnPlaces.IPlaceId optOrigPlaceIdTo) {
			super(groupId, sectionsIds, currLocPoint, mustBeFirstAndLastStop, optOrigPlaceIdTo);
		}
		public CppGetJourneySectionDetailsParam(ApiDataInput source) {
			super(source);
		}

		@Override
		public boolean equals(Object o) { return o instanceof CppGetJourneySectionDetailsParam && super.equals(o); }

		@Override
		public CmnGroupFunc.GetJourneySectionDetailsResult createResult(IContext context, final ITask task) throws TaskException {
			final ICppContext cppContext = (ICppContext)context;
			return cppContext.getEngine().processBlock(new CppContextWrp(cppContext, this, task), groupId, task, new ICppGroupBlock<CmnGroupFunc.GetJourneySectionDetailsResult>() {
				@SuppressWarnings({ "rawtypes", "unchecked" })
				@Override public CmnGroupFunc.GetJourneySectionDetailsResult process(CppContextWrp contextWrp, CppGroup group, ITask task) throws TaskException {
					// transfers and trip section details together, in journey order
					ArrayList tmpSections = new ArrayList();

					HashSet<String> uniquePlatformLegends = new HashSet<String>();

					// The first trip section seen sets both ids, and later sections can only clear
					// them. The boolean tells the first section apart, since a null id is itself a
					// valid state.
					String sectionCrwsCombId = null;
					String sectionCrwsCombIdFallback = null;
					boolean sectionCrwsCombIdSetted = false;

					// Starts as the POI id of optOrigPlaceIdTo when that is a group POI, otherwise
					// -1. Because the loop runs backward, for each section it holds the departure
					// POI of the following trip section, or that original target for the last one.
					// Transfers leave it unchanged.
					int lastTripEndGroupPoiId = optOrigPlaceIdTo != null && optOrigPlaceIdTo.getPlaceType() == CmnPlaces.PlaceType.GROUP_POI ? ((CmnPlaces.GroupPoiId) optOrigPlaceIdTo).poiId : -1;
					// Walks backward and inserts at the front, so the list ends up in journey
					// order while each section already knows where the next one departs.
					for (int trdInd = sectionsIds.size() - 1; trdInd >= 0; trdInd--) {
						CmnTrips.IJourneySectionId sectionId = sectionsIds.get(trdInd);

						if (sectionId instanceof CmnFindJourneysAlg.FjTransfer) {							
							tmpSections.add(0, (CmnFindJourneysAlg.FjTransfer)sectionId);
						} else {
							// One section id can expand to several trip sections made by the same
							// vehicle.
							CppTripSectionsBySameVeh trs = CppTripSectionsBySameVeh.createFromIdOrThrow(contextWrp, group, (CmnTrips.ITripSectionId)sectionId, mustBeFirstAndLastStop);

							for (int trsInd = trs.getTripSections().size() - 1; trsInd >= 0; trsInd--){
								CppTripSection trs2 = trs.getTripSections().get(trsInd);

								CppTt currTt = trs2.getTrip().getTt();

								// Only Tts with the INFO_FLAGS_CAN_LOAD_FJ_DETAIL_INFO_ONLINE bit
								// contribute an id; any other Tt clears a set id.
								boolean currHasCrwsCombId = (currTt.getInfoFlags() & CppTt.INFO_FLAGS_CAN_LOAD_FJ_DETAIL_INFO_ONLINE) != 0;

								if (!sectionCrwsCombIdSetted) {
									sectionCrwsCombId = currHasCrwsCombId ? currTt.getCrwsCombId() : null;
									sectionCrwsCombIdFallback = currHasCrwsCombId? currTt.getCrwsCombIdFallback() : null;
									sectionCrwsCombIdSetted = true;
								} else { 
									// A non-empty id is cleared as soon as a section's Tt lacks
									// the bit or has a different id, and once empty it stays
									// empty. For example, Tts A and B both with "x" keep "x"; if B
									// has "y", the result falls back to the fallback id, or to ""
									// if that was cleared too.
									if (!TextUtils.isEmpty(sectionCrwsCombId) && 
											(!currHasCrwsCombId || !EqualsUtils.equalsCheckNull(sectionCrwsCombId, currTt.getCrwsCombId()))) {
										sectionCrwsCombId = null;
									}
									if (!TextUtils.isEmpty(sectionCrwsCombIdFallback) && 
											(!currHasCrwsCombId || !EqualsUtils.equalsCheckNull(sectionCrwsCombIdFallback, currTt.getCrwsCombIdFallback()))) {
										sectionCrwsCombIdFallback = null;
									}
								}

								uniquePlatformLegends.addAll(currTt.getPlatformLegends());

								// addTransferDep is true for every trip section after the first
								// within the same vehicle group.
								tmpSections.add(0, createTripSectionDetail(
										contextWrp,
										group,
										trs2.createId(contextWrp), 
										trs2, 
										trsInd > 0, 
										lastTripEndGroupPoiId));
								// Records this section's departure POI for the preceding section,
								// which the loop handles next.
								lastTripEndGroupPoiId = CppGroupPoi.createFromStopInd(contextWrp, currTt, trs2.getDepStopInd(contextWrp)).getId();
							}
						}
					}

					// Prefers the primary id, then the fallback, and sends "" when both are empty
					// or null.
					return new CmnGroupFunc.GetJourneySectionDetailsResult(CppGetJourneySectionDetailsParam.this, 
							BaseError.createOk(CppGetJourneySectionDetailsParam.this, task), ImmutableList.copyOf(tmpSections), 
							!TextUtils.isEmpty(sectionCrwsCombId) ? sectionCrwsCombId : (!TextUtils.isEmpty(sectionCrwsCombIdFallback) ? sectionCrwsCombIdFallback : ""),
							new CmnGroupFunc.PlatformLegends(ImmutableSet.copyOf(uniquePlatformLegends)));
				}
			});
		}

		/**
		 * Builds one detail for a trip section. TripStops cover every stop of the whole trip, not
		 * only the departure to arrival span, while the time span, distance and notes are limited
		 * to that span. Train exits are looked up from the arrival POI and the next section's
		 * departure POI.
		 */
		private static CmnGroupFunc.TripSectionDetail createTripSectionDetail(CppContextWrp contextWrp, CppGroup group, CmnTrips.ITripSectionId id, CppTripSection trs, boolean addTransferDep, int lastTripEndStationId) throws TaskException {															
			CppTrip ct = trs.getTrip();
			CppTt cppTt = ct.getTt();
			long cppTtCompPointer = ct.getTt().getTtComp(contextWrp).getPointer();
			int tripStopIndDep = trs.getTripStopIndDep();
			int tripStopIndArr = trs.getTripStopIndArr();

			DateMidnight baseDateMidnLocal = trs.getBaseDate();

			ImmutableList.Builder<CmnGroupFunc.TripStop> trsBuilder = ImmutableList.builder();

			// Every stop except the last gets the line to the next stop: with 4 stops, indices 0
			// to 2 get a line and index 3 gets an empty one.
			int tripStopsCount=ct.getTripLength(contextWrp);
			for (int i = 0; i < tripStopsCount; i++) {				
				trsBuilder.add(CppGroupUtils.createTripStop(contextWrp, ct, i, baseDateMidnLocal, i+1 < tripStopsCount));
			}

			// Takes notes with any flag, limited to the stops from departure to arrival.
			ImmutableList<CmnGroupFunc.Note> notesFlagged = ct.getNotes(contextWrp, CmnGroupFunc.Note.FLAG_ANY, tripStopIndDep, tripStopIndArr);

			long groupBasePtr = group.getGroupBase(contextWrp).getPointer();

			// With no known next departure (-1) no lookup is done. A negative index from the
			// lookup, or this -1, gives null TrainExits in the result.
			int trainExitsGroupInd = lastTripEndStationId != -1 ? WrpGroupBase.WrpTrainExits.findTrainExitInd(groupBasePtr,
					CppGroupPoi.createFromTripStop(contextWrp, ct, tripStopIndArr).getId(), lastTripEndStationId) : -1;

			return new CmnGroupFunc.TripSectionDetail(id, 
					tripStopIndDep, tripStopIndArr, ct.getTripName(contextWrp, trs, false, false), ct.getStyledIcon(contextWrp, tripStopIndDep), trsBuilder.build(), 
					CppDateTimeUtils.getTimeSpanFromCpp(WrpTtComp.WrpTrips.WrpStops.getTimeSpanBetweenStops(cppTtCompPointer, ct.getTripInd(), tripStopIndDep, tripStopIndArr)), 
					WrpTtComp.WrpTrips.WrpStops.getDistanceBetweenStops(cppTtCompPointer, ct.getTripInd(), tripStopIndDep, tripStopIndArr), 
					notesFlagged,
					contextWrp.context.getFactory().createTripOnlineInfoSpecIfAny(contextWrp, new CppTripSectionsBySameVeh(ImmutableList.of(trs)), false),
					ct.getInmiteSmsTicketArea(),
					new PlatformLegends(cppTt.getPlatformLegends()),
					addTransferDep,
					trainExitsGroupInd >= 0 ? new CmnGroupFunc.TrainExits(WrpGroupBase.WrpTrainExits.getCoachCount(groupBasePtr, trainExitsGroupInd), WrpGroupBase.WrpTrainExits.getCoachSelection(groupBasePtr, trainExitsGroupInd)) : null);		
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) { return EXECUTION_SETTINGS_CG_CPP; }

		@Override
		public boolean dependsOnLocalCgFiles() { return true; }
	}
}
