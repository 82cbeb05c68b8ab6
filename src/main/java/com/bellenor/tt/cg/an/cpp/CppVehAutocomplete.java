/*
 * Connects vehicle autocomplete to a native engine through the wrapper classes. CppVaAlgId picks
 * and orders a group's timetables through the context, builds a native autocomplete object from
 * their pointers, and wraps it in CppVaGroupAlg. CppVaGroupAlg keeps the Java timetables in the
 * same order as that pointer array. CppVaGetSuggestionsParam gets that algorithm from the engine's
 * processBlock and asks the native side for one page of suggestions. It then maps each
 * suggestion's timetable index back through that list and builds vehicle or trip entries whose
 * titles join start and end place names. Native objects made during a query are registered with a
 * scoped disposer.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.cmn.CmnVehAutocomplete;
import com.bellenor.tt.cg.an.wrp.Utility;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.bellenor.tt.cg.an.wrp.WrpVehAutoComplete;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CppVehAutocomplete {
	
	public static class CppVaAlgId extends CmnVehAutocomplete.VaAlgId implements CppFuncBase.ICppGroupAlgId {
		public static final ApiBase.ApiCreator<CppVaAlgId> CREATOR = new ApiBase.ApiCreator<CppVaAlgId>() {
			public CppVaAlgId create(ApiDataIO.ApiDataInput in) { return new CppVaAlgId(in); }
			public CppVaAlgId[] newArray(int size) { return new CppVaAlgId[size]; }
		};
		
		public CppVaAlgId(CmnClasses.IGroupId groupId, LocPoint currentLocPoint) {
			super(groupId, currentLocPoint);
		}

		public CppVaAlgId(ApiDataIO.ApiDataInput in) {
			super(in);
		}
		
		/**
		 * Only another CppVaAlgId can be equal, so a base VaAlgId with the same fields fails the
		 * instanceof check before the parent comparison runs.
		 */
		public boolean equals(Object o) {
			return o instanceof CppVaAlgId && super.equals(o);
		}
		
		public boolean needsComp() {
			return true;
		}
		
		/**
		 * Pairs each timetable ident with whether it contains the current location, lets the
		 * context sort and drop entries, then builds the native object from the survivors in their
		 * final order.
		 */
		public CppVaGroupAlg createAlg(CppCommon.CppContextWrp contextWrp, CppGroups.CppGroup group) throws TaskErrors.TaskException {
			List<CommonClasses.Couple<String, Boolean>> ttsIdent = new ArrayList<CommonClasses.Couple<String, Boolean>>();
			for (CppTts.CppTt tt : group.getTts()) {
				// When the current location is invalid, containsLocPoint is never called and the
				// timetable is marked as not current.
				boolean isCurrent = currentLocPoint.isValid() ? tt.containsLocPoint(currentLocPoint) : false; 
				ttsIdent.add(new CommonClasses.Couple<String, Boolean>(tt.getIdent(), isCurrent));
			}
			
			// The context may reorder and remove idents; the order left here fixes the index order
			// that the native suggestions later refer to.
			contextWrp.context.sortAndRemoveTtIdentsForVa(ttsIdent, !groupId.canLoadGroupComp());
			
			// If filtering leaves no timetables, a task error is thrown and no native object is
			// created.
			if (ttsIdent.size() == 0)
				throw new TaskErrors.TaskException(CmnFuncBase.CmnError.createAutoTtsCantSelectTts(contextWrp.createDebugInfoErr()));
			
			
			ImmutableList.Builder<CppTts.CppTt> ttsBuilder = ImmutableList.builder();
			// Slot i of this array and element i of ttsBuilder are the same timetable, so a native
			// timetable index can be looked up in getTts.
			long[] ttPointers = new long[ttsIdent.size()];
			
			for (int i = 0; i < ttPointers.length; i++) {
				CppTts.CppTt tt = group.getTtByIdent(ttsIdent.get(i).getFirst());
				
				long ttCompOrBasePtr;
				// info flag 2 selects the base timetable instead of the compiled one
				if ((tt.getInfoFlags() & CppTts.CppTt.INFO_FLAGS_HAS_LINES) != 0) {
					ttCompOrBasePtr = tt.getTtBase(contextWrp).getPointer();
				} else {
					ttCompOrBasePtr = tt.getTtComp(contextWrp).getPointer();
				}
				
				ttPointers[i] = ttCompOrBasePtr;
				ttsBuilder.add(tt);
			}
			
			// The native object receives the pointer array and its length as separate arguments.
			long vaPtr = WrpVehAutoComplete.WrpVaAutoComplete.create(ttPointers, ttPointers.length);

			// Handed to the group algorithm so that freeing it releases the native object through
			// the matching wrapper dispose call.
			CppNatObjects.ICppExplDisposable disposer = new CppNatObjects.ICppExplDisposable() {
				public void dispose(long pointer) {
					WrpVehAutoComplete.WrpVaAutoComplete.dispose(pointer);
				}
			};
			return new CppVaGroupAlg(vaPtr, group, this, disposer, ttsBuilder.build());
		}

        public int getAlgClass() {
            return 0;
        }
    }
	
	
	/**
	 * Holds the selected timetables in native index order, so suggestion indices resolve to Java
	 * timetable objects.
	 */
	public static class CppVaGroupAlg extends CppFuncBase.CppGroupAlg {
		private ImmutableList<CppTts.CppTt> tts;
		
		public CppVaGroupAlg(long alg, CppGroups.CppGroup group, CppFuncBase.ICppGroupAlgId algId, CppNatObjects.ICppExplDisposable disposer, ImmutableList<CppTts.CppTt> tts) {
			super(alg, group, algId, disposer);
			this.tts = tts;
		}
		
		public ImmutableList<CppTts.CppTt> getTts() { return tts; }
		
		/**
		 * After the base class disposes the native object, the list is cleared, so getTts returns
		 * null from then on.
		 */
		protected void doDispose() {
			super.doDispose();
			tts = null;
		}
	}
	
	
	
	
	public static class CppVaGetSuggestionsParam extends CmnVehAutocomplete.VaGetSuggestionsParam {
		public static final ApiBase.ApiCreator<CppVaGetSuggestionsParam> CREATOR = new ApiBase.ApiCreator<CppVaGetSuggestionsParam>() {
			public CppVaGetSuggestionsParam create(ApiDataIO.ApiDataInput in) { return new CppVaGetSuggestionsParam(in); }
			public CppVaGetSuggestionsParam[] newArray(int size) { return new CppVaGetSuggestionsParam[size]; }
		};
		
		public CppVaGetSuggestionsParam(CmnVehAutocomplete.VaAlgId vaAlgId, String text, DateMidnight optDate, int pageIndex) {
			super(vaAlgId, text, optDate, pageIndex);
		}
		public CppVaGetSuggestionsParam(ApiDataIO.ApiDataInput in) {
			super(in);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof CppVaGetSuggestionsParam && super.equals(o);
		}
		
		@Override
		public CmnVehAutocomplete.VaGetSuggestionsResult createResult(CmnClasses.IContext context, TaskInterfaces.ITask task) throws TaskErrors.TaskException {
			CppCommon.ICppContext cppContext = (CppCommon.ICppContext) context;
			return cppContext.getEngine().processBlock(new CppCommon.CppContextWrp(cppContext, this, task), getGroupAlgId(), task, new CppFuncBase.ICppGroupAlgBlock<CmnVehAutocomplete.VaGetSuggestionsResult>() {
				public CmnVehAutocomplete.VaGetSuggestionsResult process(final CppCommon.CppContextWrp contextWrp, final CppFuncBase.ICppGroupAlg alg, TaskInterfaces.ITask task) throws TaskErrors.TaskException {
					return CppNatObjects.CppDisposer.runThrows(new CppNatObjects.ICppDisposerBlockThrows<CmnVehAutocomplete.VaGetSuggestionsResult>() {
						public CmnVehAutocomplete.VaGetSuggestionsResult using(CppNatObjects.CppDisposer disposer) throws TaskErrors.TaskException {
							// Filled by the native suggestions call and copied into the result to
							// signal further pages.
							Utility.JniBoolean hasMoreSuggestions = new Utility.JniBoolean();
		
							// Passes 0 as the date when optDate is null or equals the minimum-date
							// constant, otherwise the converted date. The native text string and
							// the returned list are both added to the disposer, so they are freed
							// when the block ends.
							long suggestionsPtr = disposer.addP(CppNatObjects.CppNatObjImpl.createMustDispose(WrpVehAutoComplete.WrpVaAutoComplete.getSuggestionsPtr(alg.getPointer(), disposer.addP(CppUtils.CppStringUtils.create(text)), EqualsUtils.equalsCheckNull(optDate, CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC) ? 0 : CppUtils.CppDateTimeUtils.getCppDate(optDate.toDateTime()), false, new int[] {}, 0, pageInd, hasMoreSuggestions),
									new CppNatObjects.ICppExplDisposable() { public void dispose(long pointer) { WrpVehAutoComplete.WrpVaSuggestionList.dispose(pointer); }} ));
							
							ImmutableList.Builder<CmnVehAutocomplete.VaSuggestion> suggestions = ImmutableList.builder();
							int suggestionCount = WrpVehAutoComplete.WrpVaSuggestionList.getSuggestionsCount(suggestionsPtr);
							// These out-parameters are created once and reused for every vehicle
							// suggestion in the loop.
							Utility.JniInt startTtInd = new Utility.JniInt();
							Utility.JniInt startPoiInd = new Utility.JniInt();
							Utility.JniInt endTtInd = new Utility.JniInt();
							Utility.JniInt endPoiInd = new Utility.JniInt();
							for (int i = 0; i < suggestionCount; i++) {
								long suggestionPtr = WrpVehAutoComplete.WrpVaSuggestionList.getSuggestionAtCPtr(suggestionsPtr, i);
								// The cast relies on the engine returning the algorithm built by
								// CppVaAlgId.createAlg. The native timetable index is resolved
								// through its ordered list.
								CppTts.CppTt tt = ((CppVaGroupAlg) alg).getTts().get(WrpVehAutoComplete.WrpVaSuggestion.getTtInd(suggestionPtr));
								
								String prefix = "";
								// The abbreviation prefix is used only for city timetables in
								// groups that have more than one of them; otherwise titles start
								// empty.
								if (tt.getTtType() == CppTts.CppTt.TT_TYPE_CITY && alg.getGroup().hasMultipleCityTts())
									prefix = CppUtils.CppMStringUtils.getFromCpp(WrpTtDef.getAbbrev2Ms(tt.getTtDef().getPointer()), tt.getCurrentLangIndex(contextWrp.context), true);
								
								StringBuilder title = new StringBuilder(prefix);
								
								int vaSuggestionType = WrpVehAutoComplete.WrpVaSuggestion.getVaSuggestionType(suggestionPtr);
								// Only types 0 and 1 are handled. Any other value throws an
								// unchecked RuntimeException instead of a task error.
								switch (vaSuggestionType) {
									case 0: // vehicle
										CppTrips.CppVehicle vehicle = new CppTrips.CppVehicle(tt, WrpVehAutoComplete.WrpVaSuggestion.WrpVehicle.getVehicleInd(suggestionPtr));

										long ttBasePtr = tt.getTtBase(contextWrp).getPointer();
										int vehicleInd = vehicle.getVehInd();
										// Uses the same date rule as the suggestions query, so 0
										// is used when no real date was given.
										int day = EqualsUtils.equalsCheckNull(optDate, CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC) ? 0 : CppUtils.CppDateTimeUtils.getCppDate(optDate.toDateTime());

										// Writes the start and end timetable and place indices
										// into the out-parameters. A negative place index means
										// that end is unknown.
										WrpTtBase.WrpVehicles.getPathFirstAndLastPoiInd(ttBasePtr, vehicleInd, day, startTtInd, startPoiInd, endTtInd, endPoiInd);

										CppPlaces.CppGroupPoi startPoi = startPoiInd.value >= 0 ? CppPlaces.CppGroupPoi.createFromInd(contextWrp, tt, startTtInd.value, startPoiInd.value) : null;
										CppPlaces.CppGroupPoi endPoi = endPoiInd.value >= 0 ? CppPlaces.CppGroupPoi.createFromInd(contextWrp, tt, endTtInd.value, endPoiInd.value) : null;

										// The route is appended only when both ends exist. With
										// prefix "X" the title becomes "X: A → B", and with no
										// prefix just "A → B". If either end is missing, the title
										// stays the prefix or empty.
										if (startPoi != null && endPoi != null) {
											if (title.length() > 0)
												title.append(": ");
										
											title.append(startPoi.getFullName(contextWrp));
											title.append(" → ");
											title.append(endPoi.getFullName(contextWrp));
										}

										CmnTrips.ServiceName vehicleName = vehicle.getVehName(contextWrp, false);

										suggestions.add(new CmnVehAutocomplete.VaSuggestionVeh(vehicle.createId(contextWrp), vehicle.getStyledIcon(contextWrp), title.toString(), ImmutableList.of(), vehicleName));
										
										break;
									case 1: // trip
										CppTrips.CppTrip trip = new CppTrips.CppTrip(tt, WrpVehAutoComplete.WrpVaSuggestion.WrpTrip.getTripInd(suggestionPtr));
										// The section spans the whole trip, from stop 0 to the
										// last stop. Its date comes from findValidDateIfAny
										// starting at the current date, not from optDate.
										CppTrips.CppTripSection tripSection = new CppTrips.CppTripSection(trip, 0, trip.getTripLength(contextWrp)-1, CppUtils.CppDateTimeUtils.getDateFromCpp(WrpTtComp.WrpTrips.findValidDateIfAny(trip.getTt().getTtComp(contextWrp).getPointer(), trip.getTripInd(), CppUtils.CppDateTimeUtils.getCppDate(new DateTime()))));
										
										if (title.length() > 0)
											title.append(": ");
										
										// The trip title uses the names of the first and last
										// stops, with the same separator rule as vehicles.
										title.append(trip.getTripStopGroupPoi(contextWrp, 0).getFullName(contextWrp));
										title.append(" → ");
										title.append(trip.getTripStopGroupPoi(contextWrp, trip.getTripLength(contextWrp)-1).getFullName(contextWrp));
										
										// The suggestion carries the notes between the section's
										// departure and arrival stops and the arrival stop's place
										// id.
										suggestions.add(new CmnVehAutocomplete.VaSuggestionTrip(tripSection.createId(contextWrp), trip.getStyledIcon(contextWrp, tripSection.getTripStopIndDep()), title.toString(), trip.getNotes(contextWrp, CmnGroupFunc.Note.FLAG_SHOW_AS_SYMBOL, tripSection.getTripStopIndDep(), tripSection.getTripStopIndArr()), trip.getTripName(contextWrp, tripSection, false, true), trip.getTripStopGroupPoi(contextWrp, tripSection.getTripStopIndArr()).getGroupPoiId(contextWrp)));

										
										break;
									default:
										throw new RuntimeException("Not implemented");
								}
							}
			        		
							// Wraps this parameter object, an OK status, the collected suggestions
							// and the native has-more flag.
							return new CmnVehAutocomplete.VaGetSuggestionsResult(CppVaGetSuggestionsParam.this, TaskErrors.BaseError.createOk(contextWrp.createDebugInfoOk()), suggestions.build(), hasMoreSuggestions.value);
						}
					});
				}
			});
		}
		
		/**
		 * Throws ClassCastException if the stored algorithm id is not a CppVaAlgId.
		 */
		public CppVaAlgId getGroupAlgId() {
			return (CppVaAlgId) vaAlgId;
		}
		

		
		@Override
		public TaskCommon.TaskExecutionSettings getExecutionSettings(TaskInterfaces.ITaskContext taskContext) {
			// Every call returns the same shared engine execution settings, whatever the task
			// context.
			return EXECUTION_SETTINGS_CG_CPP;
		}
		
		@Override
		public boolean dependsOnLocalCgFiles() {
			return true;
		}
	}
}
