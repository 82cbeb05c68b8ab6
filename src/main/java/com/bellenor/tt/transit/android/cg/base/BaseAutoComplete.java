/*
 * Java wrappers for a native autocomplete engine reached through WrpAutoComplete. AcPlace
 * subclasses turn themselves into fresh native place objects through create(), and are rebuilt
 * from native pointers by package-private constructors that may dispose that pointer.
 * AutoCompleteTt.create and AutoCompleteGroup.create turn four place lists into native pointer
 * arrays, build the native engine, and keep the same Java lists. getSuggestions then queries the
 * engine and reads each native suggestion into an AcSuggestion. Each suggestion either points back
 * into one of those stored lists by index or carries a newly built group POI. Temporary native
 * arguments are registered with a Utility.CppDisposer, and clear() is called on it after the
 * native call that consumes them.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.jni.Utility.JniBoolean;
import com.bellenor.tt.transit.android.cg.jni.wrp.WrpAutoComplete;
import com.google.common.collect.ImmutableList;

public class BaseAutoComplete {
	
	/**
	 * Base for places fed to or returned by the engine; the static dispose frees a native place
	 * pointer of any subtype.
	 */
	public static abstract class AcPlace {
		static void dispose(int acPlacePtr) { WrpAutoComplete.AcPlace.Dispose(acPlacePtr); }
		/**
		 * Builds a new native counterpart on each call; the caller owns the returned object.
		 */
		abstract Utility.CppObject create();
	}
	
	public static class AcGroupPoi extends AcPlace {
		private final BaseCommon.GroupPoi groupPoi;
		
		public AcGroupPoi(BaseCommon.GroupPoi groupPoi) { this.groupPoi = groupPoi; }
		
		/**
		 * The group POI is read from the native place before the optional dispose, because reading
		 * after disposal would use a freed pointer.
		 */
		AcGroupPoi(BaseTtBase.TtBase ttBase, int acGroupPoiPtr, boolean mustDispose) {
			this.groupPoi = new BaseCommon.GroupPoiTt(ttBase, WrpAutoComplete.AcPlace.GroupPoi.GetGroupPoi(acGroupPoiPtr), false);
			if(mustDispose) dispose(acGroupPoiPtr);
		}
		
		AcGroupPoi(BaseGroups.GroupBase groupBase, int acGroupPoiPtr, boolean mustDispose) {
			this.groupPoi = new BaseCommon.GroupPoiGroup(groupBase, WrpAutoComplete.AcPlace.GroupPoi.GetGroupPoi(acGroupPoiPtr), false);
			if(mustDispose) dispose(acGroupPoiPtr);
		}
		
		@Override
		Utility.CppObject create() {
			// The temporary native group POI is registered with dsp for the duration of the Create
			// call, and dsp.clear() runs only after Create returns. The wrapper's doDispose goes
			// through AcPlace.dispose because the result is a native place.
			final Utility.CppDisposer dsp = new Utility.CppDisposer();
			Utility.CppObject ret = new Utility.CppObject(WrpAutoComplete.AcPlace.GroupPoi.Create(dsp.addP(groupPoi.create()))) {
				@Override
				protected void doDispose() {
					AcPlace.dispose(getPointer());
				}
			};
			dsp.clear();
			return ret;
		}

		public BaseCommon.GroupPoi getGroupPoi() { return groupPoi; }
	}
	
	public static class AcNamedPlace extends AcPlace {
		private final String name;
		
		public AcNamedPlace(String name) { this.name = name; }
		
		/**
		 * The name is copied into a Java string before the pointer may be disposed.
		 */
		AcNamedPlace(int acNamedPlacePtr, boolean mustDispose) {
			this.name = BaseCommon.String.getFromCpp(WrpAutoComplete.AcPlace.NamedPlace.GetName(acNamedPlacePtr), false);
			if(mustDispose) dispose(acNamedPlacePtr);
		}
		
		@Override
		Utility.CppObject create() {
			final Utility.CppDisposer dsp = new Utility.CppDisposer();
			Utility.CppObject ret = new Utility.CppObject(WrpAutoComplete.AcPlace.NamedPlace.Create(dsp.addP(BaseCommon.String.create(name)))) {
				@Override
				protected void doDispose() {
					AcPlace.dispose(getPointer());
				}
			};
			dsp.clear();
			return ret;
		}

		public String getName() { return name; }
	}

	/**
	 * Holds the converted suggestions and the flag that the native call wrote into its out
	 * parameter.
	 */
	public static class AcSuggetsionsResult {
		private final ImmutableList<AcSuggestion> suggestions;
		private final boolean isMoreResults;
		
		public AcSuggetsionsResult(ImmutableList<AcSuggestion> suggestions, boolean isMoreResults) {
			this.suggestions = suggestions;
			this.isMoreResults = isMoreResults;
		}
		public ImmutableList<AcSuggestion> getSuggestions() { return suggestions; }
		public boolean getIsMoreResults() { return isMoreResults; }
	}
	
	public static class AcSuggestion {
		private final String formattedName;
		private final String formattedDesc;
		/**
		 * A negative index means the suggestion is not in that list; only the first non-negative
		 * one is used to resolve the place.
		 */
		private final int indexInFav;
		private final int indexInHist;
		private final int indexInUser;
		private final int indexInSpec;
		private final AcPlace acPlace;
		
		/**
		 * Copies the strings and indices out of the native suggestion, then picks the place by the
		 * native type code.
		 */
		AcSuggestion(AutoComplete autoComplete, int acSuggestionPtr) {
			this.formattedName = BaseCommon.String.getFromCpp(WrpAutoComplete.AcSuggestion.GetFormattedName(acSuggestionPtr), false);
			this.formattedDesc = BaseCommon.String.getFromCpp(WrpAutoComplete.AcSuggestion.GetFormattedDesc(acSuggestionPtr), false);
			this.indexInFav = WrpAutoComplete.AcSuggestion.GetIndexInFav(acSuggestionPtr);
			this.indexInHist = WrpAutoComplete.AcSuggestion.GetIndexInHist(acSuggestionPtr);
			this.indexInUser = WrpAutoComplete.AcSuggestion.GetIndexInUser(acSuggestionPtr);
			this.indexInSpec = WrpAutoComplete.AcSuggestion.GetIndexInSpec(acSuggestionPtr);
			final int acPlacePtr = WrpAutoComplete.AcSuggestion.GetAcPlace(acSuggestionPtr);
			switch(WrpAutoComplete.AcPlace.GetAcPlaceType(acPlacePtr)) {
			case 0: // place taken from one of the given place lists
				// Lists are checked in the order fav, hist, user, spec. For example, with
				// indexInFav -1 and indexInHist 2, the place is histPlaces.get(2), the same
				// instance the engine was built with. If all four are negative, the constructor
				// throws.
				if(indexInFav >= 0)      acPlace = autoComplete.getFavPlaces().get(indexInFav);
				else if(indexInHist >= 0) acPlace = autoComplete.getHistPlaces().get(indexInHist);
				else if(indexInUser >= 0) acPlace = autoComplete.getUserPlaces().get(indexInUser);
				else if(indexInSpec >= 0) acPlace = autoComplete.getSpecPlaces().get(indexInSpec);
				else throw new RuntimeException();
				break;
				
			// The place is built with mustDispose false; getSuggestions disposes the whole native
			// list after every suggestion has been read.
			case 1:
				// Any AutoComplete that is not AutoCompleteTt is cast to AutoCompleteGroup, so
				// another subclass would fail here with a ClassCastException.
				if(autoComplete instanceof AutoCompleteTt) acPlace = new AcGroupPoi(((AutoCompleteTt)autoComplete).getTtBase(), acPlacePtr, false);
				else acPlace = new AcGroupPoi(((AutoCompleteGroup)autoComplete).getGroupBase(), acPlacePtr, false);
				break;
				
			// Type codes other than 0 and 1 are rejected.
			default:
				throw new RuntimeException();
			}
		}
		
		public String getFormattedName() { return formattedName; }
		public String getFormattedDesc() { return formattedDesc; }
		public int getIndexInFav() { return indexInFav; }
		public int getIndexInHist() { return indexInHist; }
		public int getIndexInUser() { return indexInUser; }
		public int getIndexInSpec() { return indexInSpec; }
		public AcPlace getAcPlace() { return acPlace; }
	}

	/**
	 * Keeps the exact lists passed to the native engine, so the suggestion indices above can be
	 * resolved against them.
	 */
	public static abstract class AutoComplete extends Utility.CppObject {
		private final ImmutableList<AcPlace> favPlaces;
		private final ImmutableList<AcPlace> histPlaces;
		private final ImmutableList<AcPlace> userPlaces;
		private final ImmutableList<AcPlace> specPlaces;
		
		AutoComplete(int autoCompletePtr, ImmutableList<AcPlace> favPlaces, ImmutableList<AcPlace> histPlaces, ImmutableList<AcPlace> userPlaces, ImmutableList<AcPlace> specPlaces) {
			super(autoCompletePtr);
			this.favPlaces = favPlaces;
			this.histPlaces = histPlaces;
			this.userPlaces = userPlaces;
			this.specPlaces = specPlaces;
		}

		@Override
		protected void doDispose() { WrpAutoComplete.AutoComplete.Dispose(getPointer()); }
		
		/**
		 * A null currLocPoint is passed to native code as pointer 0. Each suggestion is read while
		 * the native list is still alive, and the list is freed only afterwards.
		 */
		public AcSuggetsionsResult getSuggestions(String text, BaseCommon.LocPoint currLocPoint, int maxResults) {
			final Utility.CppDisposer dsp = new Utility.CppDisposer();
			final JniBoolean outMoreResults = new JniBoolean();
			final int suggs = WrpAutoComplete.AutoComplete.GetSuggestions(getPointer(), dsp.addP(BaseCommon.String.create(text)),
					currLocPoint == null ? 0 : dsp.addP(currLocPoint.create()), maxResults, outMoreResults);

			// The array is sized by the native count, so a count of zero yields an empty result
			// list.
			AcSuggestion[] tmp = new AcSuggestion[WrpAutoComplete.AcSuggestionList.GetSuggestionsCount(suggs)];
			for(int i = 0; i < tmp.length; i++)
				tmp[i] = new AcSuggestion(this, WrpAutoComplete.AcSuggestionList.GetSuggestionAt(suggs, i));
			WrpAutoComplete.AcSuggestionList.Dispose(suggs);
			dsp.clear();

			return new AcSuggetsionsResult(ImmutableList.copyOf(tmp), outMoreResults.value);
		}
		
		public ImmutableList<AcPlace> getFavPlaces() { return favPlaces; }
		public ImmutableList<AcPlace> getHistPlaces() { return histPlaces; }
		public ImmutableList<AcPlace> getUserPlaces() { return userPlaces; }
		public ImmutableList<AcPlace> getSpecPlaces() { return specPlaces; }
		/**
		 * Pointer order follows list order, which keeps the native indices aligned with the Java
		 * lists; a three-place list gives three pointers, each registered with dsp.
		 */
		protected static int[] createPtrArray(ImmutableList<AcPlace> places, Utility.CppDisposer dsp) {
			int[] tmp = new int[places.size()]; int index = 0;
			for(AcPlace place : places) tmp[index++] = dsp.addP(place.create());
			return tmp;
		}
	}
	
	public static class AutoCompleteTt extends AutoComplete {
		private final BaseTtBase.TtBase ttBase;
		
		private AutoCompleteTt(BaseTtBase.TtBase ttBase, int autoCompletePtr, ImmutableList<AcPlace> favPlaces, ImmutableList<AcPlace> histPlaces, ImmutableList<AcPlace> userPlaces, ImmutableList<AcPlace> specPlaces) {
			super(autoCompletePtr, favPlaces, histPlaces, userPlaces, specPlaces);
			this.ttBase = ttBase;
		}
		
		/**
		 * Each list is passed as a pointer array plus its size. The returned wrapper keeps ttBase
		 * so that AcSuggestion can build group POIs against it.
		 */
		public static AutoCompleteTt create( BaseTtBase.TtBase ttBase, int langInd,
				ImmutableList<AcPlace> favPlaces, ImmutableList<AcPlace> histPlaces, ImmutableList<AcPlace> userPlaces, ImmutableList<AcPlace> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
			final Utility.CppDisposer dsp = new Utility.CppDisposer();
			int autoCompletePtr = WrpAutoComplete.AutoComplete.AutoCompleteTt.Create(ttBase.getPointer(), langInd, createPtrArray(favPlaces, dsp), favPlaces.size(), createPtrArray(histPlaces, dsp), histPlaces.size(), createPtrArray(userPlaces, dsp), userPlaces.size(), createPtrArray(specPlaces, dsp), specPlaces.size(), poiCatFlagsAny, poiCatFlagsNone);
			dsp.clear();
			return new AutoCompleteTt(ttBase, autoCompletePtr, favPlaces, histPlaces, userPlaces, specPlaces);
		}
		public BaseTtBase.TtBase getTtBase() { return ttBase; }
	}

	public static class AutoCompleteGroup extends AutoComplete {
		private final BaseGroups.GroupBase groupBase;
		
		private AutoCompleteGroup(BaseGroups.GroupBase groupBase, int autoCompletePtr, ImmutableList<AcPlace> favPlaces, ImmutableList<AcPlace> histPlaces, ImmutableList<AcPlace> userPlaces, ImmutableList<AcPlace> specPlaces) {
			super(autoCompletePtr, favPlaces, histPlaces, userPlaces, specPlaces);
			this.groupBase = groupBase;
		}
		
		/**
		 * Differs from the Tt variant by taking several language indices, passed with their array
		 * length, and by keeping a group base for AcSuggestion.
		 */
		public static AutoCompleteGroup create( BaseGroups.GroupBase groupBase, int[] langInds,
				ImmutableList<AcPlace> favPlaces, ImmutableList<AcPlace> histPlaces, ImmutableList<AcPlace> userPlaces, ImmutableList<AcPlace> specPlaces, int poiCatFlagsAny, int poiCatFlagsNone) {
			final Utility.CppDisposer dsp = new Utility.CppDisposer();
			int autoCompletePtr = WrpAutoComplete.AutoComplete.AutoCompleteGroup.Create(groupBase.getPointer(), langInds, langInds.length, createPtrArray(favPlaces, dsp), favPlaces.size(), createPtrArray(histPlaces, dsp), histPlaces.size(), createPtrArray(userPlaces, dsp), userPlaces.size(), createPtrArray(specPlaces, dsp), specPlaces.size(), poiCatFlagsAny, poiCatFlagsNone);
			dsp.clear();
			return new AutoCompleteGroup(groupBase, autoCompletePtr, favPlaces, histPlaces, userPlaces, specPlaces);
		}
		
		public BaseGroups.GroupBase getGroupBase() { return groupBase; }
	}
}
