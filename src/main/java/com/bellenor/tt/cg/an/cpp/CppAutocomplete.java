/*
 * Builds a native autocomplete algorithm for a group and runs paged suggestion requests against
 * it. CppAcAlgId.createAlg passes each tt's current language index, plus the favPlaces,
 * histPlaces, userPlaces and specPlaces lists as native place pointers, to
 * WrpAutoCompleteGroup.create, and wraps the resulting pointer in a CppGroupAlg.
 * CppAcGetSuggestionsParam.createResult hands that algorithm id to the engine and, inside the
 * engine's block, asks the native side for one page of suggestions. It then maps each native
 * suggestion back to a place id through the same four lists, in the order they were passed to the
 * native side. A suggestion parsed from coordinates in the text, if any, is put ahead of the
 * native ones.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcGetSuggestionsResult;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.CppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlg;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgBlock;
import com.bellenor.tt.cg.an.cpp.CppFuncBase.ICppGroupAlgId;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlockThrows;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.wrp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAutoCompleteGroup;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class CppAutocomplete {
	public static class CppAcAlgId extends CmnAutocomplete.AcAlgId implements ICppGroupAlgId {

		public CppAcAlgId(CmnClasses.IGroupId groupId,
				ImmutableList<CmnPlaces.IPlaceId> favPlaces, ImmutableList<CmnPlaces.IPlaceId> histPlaces,
				ImmutableList<CmnPlaces.IPlaceId> userPlaces, ImmutableList<CmnPlaces.IPlaceId> specPlaces,
				int poiCatFlagsAny, int poiCatFlagsNone) {
			super(groupId, favPlaces, histPlaces, userPlaces, specPlaces, poiCatFlagsAny, poiCatFlagsNone);
		}

		@Override
		public boolean needsComp() {
			return false;
		}
		@Override
		public int getAlgClass() {
			return 0;
		}

		/**
		 * Native objects made for the call are registered with the disposer supplied by runThrows;
		 * only the algorithm pointer is handed to the returned CppGroupAlg, together with its own
		 * dispose callback.
		 */
		@Override
		public ICppGroupAlg createAlg(final CppContextWrp contextWrp, final CppGroup group) throws TaskException {
			return CppDisposer.runThrows(new ICppDisposerBlockThrows<ICppGroupAlg>() {
				@Override
				public ICppGroupAlg using(CppDisposer disposer) throws TaskException {
					// One entry per tt in group order, so position i always matches
					// group.getTts().get(i); the array length is passed separately as the count.
					int[] langIndexes = new int[group.getTts().size()];
					for (int i = 0; i < langIndexes.length; i++)
						langIndexes[i] = group.getTts().get(i).getCurrentLangIndex(contextWrp.context);

					// Each pointer array is followed by its list size. For example, three
					// favPlaces give a long[3] and a count of 3.
					long cppAcAlgId = WrpAutoCompleteGroup.create(group.getGroupBase(contextWrp).getPointer(), langIndexes, langIndexes.length,
																  createCppPlaces(disposer, favPlaces), favPlaces.size(),
																  createCppPlaces(disposer, histPlaces), histPlaces.size(),
																  createCppPlaces(disposer, userPlaces), userPlaces.size(),
																  createCppPlaces(disposer, specPlaces), specPlaces.size(),
																  poiCatFlagsAny, poiCatFlagsNone);

					// The algorithm pointer is not given to the disposer, so it outlives this
					// block, and WrpAutoComplete.dispose frees it through the CppGroupAlg.
					return new CppGroupAlg(cppAcAlgId, group, CppAcAlgId.this, new ICppExplDisposable() {
						@Override
						public void dispose(long ptr) {
							WrpAutoComplete.dispose(ptr);
						}
					});
				}

				// Keeps list order, so an index the native side reports for a place equals its
				// position in the Java list; createResult relies on this when it calls
				// favPlaces.get(indexInFav) and the like.
				private long[] createCppPlaces(CppDisposer disposer, ImmutableList<CmnPlaces.IPlaceId> places) throws TaskException {
					long[] r = new long[places.size()];
					int i = 0;
					for (final CmnPlaces.IPlaceId place : places) {
						// The place's own utils build the native place, which is wrapped with
						// WrpAcPlace.dispose as its release callback. addP registers it and yields
						// the pointer stored in r.
						r[i++] = disposer.addP(CppNatObjImpl.createMustDispose(CppUtils.CppPlaceUtils.getPlaceIdUtils(place).createCppAcPlace(place, contextWrp, group), new ICppExplDisposable() {
							@Override
							public void dispose(long ptr) {
								WrpAutoComplete.WrpAcPlace.dispose(ptr);
							}
						}));
					}
					return r;
				}
			});
		}

		@Override
		public boolean equals(Object obj) {
			// Requires a CppAcAlgId on top of the inherited field comparison, so from this side a
			// plain AcAlgId with equal fields compares unequal.
			return obj instanceof CppAcAlgId && super.equals(obj);
		}

		// ======================================== SERIALIZATION ==================================================
		public CppAcAlgId(ApiDataInput in) {
			super(in);
		}

		/**
		 * Rebuilds instances through the ApiDataInput constructor; newArray gives correctly typed
		 * arrays.
		 */
		public static final ApiCreator<CppAcAlgId> CREATOR = new ApiCreator<CppAcAlgId>() {
			@Override
			public CppAcAlgId create(ApiDataInput in) {
				return new CppAcAlgId(in);
			}
			@Override
			public CppAcAlgId[] newArray(int size) {
				return new CppAcAlgId[size];
			}
		};
	}

	public static class CppAcGetSuggestionsParam extends CmnAutocomplete.AcGetSuggestionsParam {

		public CppAcGetSuggestionsParam(CmnAutocomplete.AcAlgId acAlgId, String text, LocPoint locPoint,
				boolean priorityForNearbyPois, boolean onlyPrivilPoisIfNoText, ImmutableList<String> ttIdentsWithPriority,
				int pageSize, int pageInd) {
			super(acAlgId, text, locPoint, priorityForNearbyPois, onlyPrivilPoisIfNoText, ttIdentsWithPriority, pageSize, pageInd);
		}

		/**
		 * Casts context to ICppContext and acAlgId to CppAcAlgId, so any other kind of either
		 * throws ClassCastException.
		 */
		@Override
		public IResult createResult(CmnClasses.IContext context, final ITask task) throws TaskException {
			final CppContextWrp contextWrp = new CppContextWrp((ICppContext)context, this, task);
			return contextWrp.context.getEngine().processBlock(contextWrp, (CppAcAlgId)acAlgId, task, new ICppGroupAlgBlock<AcGetSuggestionsResult>() {
				@Override
				public AcGetSuggestionsResult process(final CppContextWrp contextWrp, final ICppGroupAlg alg, final ITask task) throws TaskException {
					return CppDisposer.runThrows(new ICppDisposerBlockThrows<AcGetSuggestionsResult>() {
						@Override
						public AcGetSuggestionsResult using(CppDisposer disposer) throws TaskException {
							// Idents the group lacks are skipped, and order is kept. For example,
							// ["a","x","b"] with x absent yields the indexes of a and b only.
							List<Integer> ttIndexes = new ArrayList<>();
							for (String ttIdent : ttIdentsWithPriority) {
								if (alg.getGroup().containsTtByIdent(ttIdent))
									ttIndexes.add(alg.getGroup().getTtIndByIdent(ttIdent));
							}
							int[] ttIndexArr = new int[ttIndexes.size()];
							for (int i = 0; i < ttIndexArr.length; i++)
								ttIndexArr[i] = ttIndexes.get(i);

							final JniBoolean jniHasMore = new JniBoolean();
							// A location pointer is created only for a valid locPoint; otherwise 0
							// is passed. onlyPrivilPoisIfNoText is sent as 1 when true and
							// Integer.MAX_VALUE when false. jniHasMore is passed in to receive the
							// has-more flag. The returned list is registered for release with
							// WrpAcSuggestionList.dispose.
							long cppSugList = disposer.addP(CppNatObjImpl.createMustDispose(WrpAutoComplete.getAcSuggestionsPtr(alg.getPointer(),
									disposer.addP(CppStringUtils.create(text)),
									locPoint.isValid()?disposer.addP(CppLocationUtils.createCppLocPoint(locPoint)):0,
									priorityForNearbyPois, onlyPrivilPoisIfNoText?1:Integer.MAX_VALUE, ttIndexArr, ttIndexArr.length, false,
									pageSize, pageInd,
									jniHasMore), new ICppExplDisposable() {
								@Override
								public void dispose(long ptr) {
									WrpAutoComplete.WrpAcSuggestionList.dispose(ptr);
								}
							}));

							ImmutableList.Builder<AcSuggestion> suggestions = ImmutableList.builder();

							// Added before the loop, so a coordinate suggestion always comes first
							// in the result.
							AcSuggestion sugGps = tryCreateGpsCoordinatesSuggestion(contextWrp, text);
							if (sugGps != null)
								suggestions.add(sugGps);

							int count = WrpAutoComplete.WrpAcSuggestionList.getSuggestionsCount(cppSugList);
							for (int i = 0; i < count; i++) {
								long cppSug = WrpAutoComplete.WrpAcSuggestionList.getSuggestionAtCPtr(cppSugList, i);

								IPlaceId placeId;
								// The first non-negative index wins, tested as fav, hist, user,
								// then spec. For example, a fav index of -1 and a hist index of 2
								// give histPlaces.get(2). When all four are negative, the place
								// comes from the native group POI.
								int indexInFav = WrpAutoComplete.WrpAcSuggestion.getIndexInFav(cppSug);
								if (indexInFav >= 0)
									placeId = acAlgId.favPlaces.get(indexInFav);
								else {
									int indexInHist = WrpAutoComplete.WrpAcSuggestion.getIndexInHist(cppSug);
									if (indexInHist >= 0)
										placeId = acAlgId.histPlaces.get(indexInHist);
									else {
										int indexInUser = WrpAutoComplete.WrpAcSuggestion.getIndexInUser(cppSug);
										if (indexInUser >= 0)
											placeId = acAlgId.userPlaces.get(indexInUser);
										else {
											int indexInSpec = WrpAutoComplete.WrpAcSuggestion.getIndexInSpec(cppSug);
											if (indexInSpec >= 0)
												placeId = acAlgId.specPlaces.get(indexInSpec);
											else {
												long cppAcPlace = WrpAutoComplete.WrpAcSuggestion.getAcPlaceCPtr(cppSug);
												placeId = CppGroupPoi.createFromPtr(contextWrp, alg.getGroup(), WrpAutoComplete.WrpAcPlace.WrpGroupPoi.getGroupPoiCPtr(cppAcPlace)).getGroupPoiId(contextWrp);
											}
										}
									}
								}
								// The place's own utils build the Java suggestion from the native
								// suggestion, the group and the request's locPoint.
								suggestions.add(CppUtils.CppPlaceUtils.getPlaceIdUtils(placeId).createAcSuggestion(placeId, contextWrp, alg.getGroup(), cppSug, locPoint));
							}

							// jniHasMore.value now holds the flag filled in by the native call,
							// and it tells the caller whether another page exists.
							return new AcGetSuggestionsResult(CppAcGetSuggestionsParam.this, TaskErrors.BaseError.createOk(contextWrp.createDebugInfoOk()), suggestions.build(), jniHasMore.value);
						}
					});
				}
			});
		}

		@Override
		public TaskExecutionSettings getExecutionSettings(ITaskContext context) {
			// Returns the same EXECUTION_SETTINGS_CG_CPP whatever the context.
			return EXECUTION_SETTINGS_CG_CPP;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CppAcGetSuggestionsParam && super.equals(obj);
		}

		@Override
		public boolean dependsOnLocalCgFiles() {
			return true;
		}

		/**
		 * Only text that splits on whitespace runs into exactly two tokens is parsed. Leading
		 * space breaks this: " 48.1 17.1" splits into ["", "48.1", "17.1"], three tokens, so null.
		 * Any exception, including one from null text, is swallowed and also gives null, as does
		 * an invalid point.
		 */
		private static AcSuggestion tryCreateGpsCoordinatesSuggestion(CppContextWrp contextWrp, String text) {
			try {
				String[] splitted = text.split("\\s+");
				if (splitted.length == 2) {
					LocPoint point = CppCoordinateParseUtils.parseLatLng(splitted[0], splitted[1]);
					if (point.isValid())
						return new AcSuggestion(contextWrp.context.createUnnamedPlace(point), "GPS: " + point.toString(), "");
				}
			} catch (Exception ex) {
			}
			return null;
		}

		// ======================================== SERIALIZATION ==================================================
		public CppAcGetSuggestionsParam(ApiDataInput in) {
			super(in);
		}

		/**
		 * Rebuilds requests through the ApiDataInput constructor; newArray gives correctly typed
		 * arrays.
		 */
		public static final ApiCreator<CppAcGetSuggestionsParam> CREATOR = new ApiCreator<CppAcGetSuggestionsParam>() {
			@Override
			public CppAcGetSuggestionsParam create(ApiDataInput in) {
				return new CppAcGetSuggestionsParam(in);
			}
			@Override
			public CppAcGetSuggestionsParam[] newArray(int size) {
				return new CppAcGetSuggestionsParam[size];
			}
		};
	}

}
