/*
 * Wraps the native auto-complete calls from JniAutoComplete as static Java methods that pass and
 * return plain int handles. Each wrapper gives the native call its arguments plus a Utility.JniInt
 * or Utility.JniBoolean holder, throws RuntimeException when the call returns a nonzero status,
 * and otherwise returns the value left in the holder. A typical flow creates an AutoCompleteTt or
 * AutoCompleteGroup handle and passes it to AutoComplete.GetSuggestions. That returns a list
 * handle, which is walked with AcSuggestionList. Each suggestion handle is then read with
 * AcSuggestion, whose GetAcPlace handle feeds AcPlace.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniAutoComplete;
import com.bellenor.tt.transit.android.cg.jni.Utility;

/**
 * Holds no state: every nested class is a static namespace, and all objects live on the native
 * side behind int handles.
 */
public class WrpAutoComplete {
    public static class AutoComplete {
        /**
         * Only a nonzero native status is checked; the thrown RuntimeException carries no message
         * or status code.
         */
        public static void Dispose(int autoCompletePtr) {
            if(JniAutoComplete.AutoCompleteXDispose(autoCompletePtr) != 0) throw new RuntimeException();
        }
	
        /**
         * Runs the query for the text handle textS near currLocPointPtr, capped at maxResults. The
         * native call writes into outMoreSuggestions, so the caller reads it after return. The
         * returned int is a list handle for AcSuggestionList.
         */
        public static int GetSuggestions(int autoCompletePtr, int textS, int currLocPointPtr, int maxResults, Utility.JniBoolean outMoreSuggestions) {
            // A fresh holder per call keeps concurrent calls from sharing an output slot.
            Utility.JniInt outAcSuggestionListPtr = new Utility.JniInt();
            // On a nonzero status the holder is never read, so no partial list handle escapes to
            // the caller.
            if(JniAutoComplete.AutoCompleteXGetSuggestions(autoCompletePtr, textS, currLocPointPtr, maxResults, outMoreSuggestions, outAcSuggestionListPtr) != 0) throw new RuntimeException();
            return outAcSuggestionListPtr.value;
        }
	
        public static class AutoCompleteGroup {
            /**
             * Each handle array travels with its own count, passed exactly as the caller gives it
             * rather than taken from array.length. For example, favAcPlacePtrs of length 5 with
             * favAcPlacePtrsLen 2 hands the native side a count of 2. Unlike
             * AutoCompleteTt.Create, this takes an array of language indices instead of a single
             * one.
             */
            public static int Create(int groupBasePtr, int[] langInds, int langIndsLength, int[] favAcPlacePtrs, int favAcPlacePtrsLen, int[] histAcPlacePtrs, int histAcPlacePtrsLen, int[] userAcPlacePtrs, int userAcPlacePtrsLen, int[] specAcPlacePtrs, int specAcPlacePtrsLen, int poiCatFlagsAny, int poiCatFlagsNone) {
                Utility.JniInt outAutoCompleteGroupPtr  = new Utility.JniInt();
                if(JniAutoComplete.AutoCompleteXAutoCompleteGroupXCreate(groupBasePtr, langInds, langIndsLength, favAcPlacePtrs, favAcPlacePtrsLen, histAcPlacePtrs, histAcPlacePtrsLen, userAcPlacePtrs, userAcPlacePtrsLen, specAcPlacePtrs, specAcPlacePtrsLen, poiCatFlagsAny, poiCatFlagsNone, outAutoCompleteGroupPtr) != 0) throw new RuntimeException();
                return outAutoCompleteGroupPtr.value;
            }
		
            /**
             * Passes the handle straight through and returns the base handle the native call
             * writes back.
             */
            public static int GetGroupBase(int autoCompleteTtPtr) {
                Utility.JniInt groupBaseCPtr = new Utility.JniInt();
                if(JniAutoComplete.AutoCompleteXAutoCompleteGroupXGetGroupBase(autoCompleteTtPtr, groupBaseCPtr) != 0) throw new RuntimeException();
                return groupBaseCPtr.value;
            }
        }
	
        public static class AutoCompleteTt {
            /**
             * Takes the same four place-handle arrays and the two POI category flag ints as
             * AutoCompleteGroup.Create, but with one langInd instead of an array.
             */
            public static int Create(int ttBasePtr, int langInd, int[] favAcPlacePtrs, int favAcPlacePtrsLen, int[] histAcPlacePtrs, int histAcPlacePtrsLen, int[] userAcPlacePtrs, int userAcPlacePtrsLen, int[] specAcPlacePtrs, int specAcPlacePtrsLen, int poiCatFlagsAny, int poiCatFlagsNone)
            {
                Utility.JniInt outAutoCompleteTtPtr = new Utility.JniInt();
                if(JniAutoComplete.AutoCompleteXAutoCompleteTtXCreate(ttBasePtr, langInd, favAcPlacePtrs, favAcPlacePtrsLen, histAcPlacePtrs, histAcPlacePtrsLen, userAcPlacePtrs, userAcPlacePtrsLen, specAcPlacePtrs, specAcPlacePtrsLen, poiCatFlagsAny, poiCatFlagsNone, outAutoCompleteTtPtr) != 0) throw new RuntimeException();
                return outAutoCompleteTtPtr.value;
            }
		
            public static int GetTtBase(int autoCompleteTtPtr) {
                Utility.JniInt ttBaseCPtr = new Utility.JniInt();
                if(JniAutoComplete.AutoCompleteXAutoCompleteTtXGetTtBase(autoCompleteTtPtr, ttBaseCPtr) != 0) throw new RuntimeException();
                return ttBaseCPtr.value;
            }
        }
    }
	
    public static class AcSuggestion {
        /**
         * Returns an int handle, not a Java String, for the suggestion's formatted name.
         * GetFormattedDesc works the same way.
         */
        public static int GetFormattedName(int acSuggestionPtr) {
            Utility.JniInt outFormattedNameCS = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetFormattedName(acSuggestionPtr, outFormattedNameCS) != 0) throw new RuntimeException();
            return outFormattedNameCS.value;
        }
	
        public static int GetFormattedDesc(int acSuggestionPtr) {
            Utility.JniInt outFormattedDescCS = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetFormattedDesc(acSuggestionPtr, outFormattedDescCS) != 0) throw new RuntimeException();
            return outFormattedDescCS.value;
        }
	
        /**
         * The returned handle is the one accepted by AcPlace.GetAcPlaceType and by the NamedPlace
         * and GroupPoi getters.
         */
        public static int GetAcPlace(int acSuggestionPtr) {
            Utility.JniInt outAcPlaceCPtr = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetAcPlace(acSuggestionPtr, outAcPlaceCPtr) != 0) throw new RuntimeException();
            return outAcPlaceCPtr.value;
        }
	
        /**
         * This and the three index getters after it return whatever int the native call reports
         * for that source list. No value is checked or translated here.
         */
        public static int GetIndexInFav(int acSuggestionPtr) {
            Utility.JniInt outIndexInFav = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetIndexInFav(acSuggestionPtr, outIndexInFav) != 0) throw new RuntimeException();
            return outIndexInFav.value;
        }
	
        public static int GetIndexInHist(int acSuggestionPtr) {
            Utility.JniInt outIndexInHist = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetIndexInHist(acSuggestionPtr, outIndexInHist) != 0) throw new RuntimeException();
            return outIndexInHist.value;
        }
	
        public static int GetIndexInUser(int acSuggestionPtr) {
            Utility.JniInt outIndexInUser = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetIndexInUser(acSuggestionPtr, outIndexInUser) != 0) throw new RuntimeException();
            return outIndexInUser.value;
        }
	
        public static int GetIndexInSpec(int acSuggestionPtr) {
            Utility.JniInt outIndexInUser = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionXGetIndexInSpec(acSuggestionPtr, outIndexInUser) != 0) throw new RuntimeException();
            return outIndexInUser.value;
        }
    }
	
    public static class AcSuggestionList {
        public static void Dispose(int acSuggestionListPtr) {
            if(JniAutoComplete.AcSuggestionListXDispose(acSuggestionListPtr) != 0) throw new RuntimeException();
        }
	
        /**
         * Pair with GetSuggestionAt: a count of 3 means the caller asks for indices 0, 1 and 2.
         */
        public static int GetSuggestionsCount(int acSuggestionListPtr) {
            Utility.JniInt outSuggestionsCount = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionListXGetSuggestionsCount(acSuggestionListPtr, outSuggestionsCount) != 0) throw new RuntimeException();
            return outSuggestionsCount.value;
        }
	
        /**
         * Range checking of index is left to the native call; a nonzero status from it becomes a
         * RuntimeException here.
         */
        public static int GetSuggestionAt(int acSuggestionListPtr, int index) {
            Utility.JniInt outAcSuggestionCPtr = new Utility.JniInt();
            if(JniAutoComplete.AcSuggestionListXGetSuggestionAt(acSuggestionListPtr, index, outAcSuggestionCPtr) != 0) throw new RuntimeException();
            return outAcSuggestionCPtr.value;
        }
    }
	
    public static class AcPlace {
        /**
         * Lets the caller release a place handle, for example one made by NamedPlace.Create or
         * GroupPoi.Create.
         */
        public static void Dispose(int acPlacePtr) {
            if(JniAutoComplete.AcPlaceXDispose(acPlacePtr) != 0) throw new RuntimeException();
        }
	
        /**
         * Returns the raw native type code as an int, with no mapping to a Java enum.
         */
        public static int GetAcPlaceType(int acPlacePtr) {
            Utility.JniInt outAcPlaceType = new Utility.JniInt();
            if(JniAutoComplete.AcPlaceXGetAcPlaceType(acPlacePtr, outAcPlaceType) != 0) throw new RuntimeException();
            return outAcPlaceType.value;
        }
	
        public static class NamedPlace {
            /**
             * Wraps a name handle nameS in a new place handle, which GetName reads back.
             */
            public static int Create(int nameS) {
                Utility.JniInt outAcNamedPlacePtr = new Utility.JniInt();
                if(JniAutoComplete.AcPlaceXNamedPlaceXCreate(nameS, outAcNamedPlacePtr) != 0) throw new RuntimeException();
                return outAcNamedPlacePtr.value;
            }
		
            public static int GetName(int acNamedPlacePtr) {
                Utility.JniInt outNameCS = new Utility.JniInt();
                if(JniAutoComplete.AcPlaceXNamedPlaceXGetName(acNamedPlacePtr, outNameCS) != 0) throw new RuntimeException();
                return outNameCS.value;
            }
        }
	
        public static class GroupPoi {
            /**
             * Wraps an existing group POI handle as a place handle; GetGroupPoi returns the handle
             * held inside it.
             */
            public static int Create(int groupPoiPtr) {
                Utility.JniInt outAcGroupPoiPtr = new Utility.JniInt();
                if(JniAutoComplete.AcPlaceXGroupPoiXCreate(groupPoiPtr, outAcGroupPoiPtr) != 0) throw new RuntimeException();
                return outAcGroupPoiPtr.value;
            }
		
            public static int GetGroupPoi(int acGroupPoiPtr) {
                Utility.JniInt outGroupPoiCPtr = new Utility.JniInt();
                if(JniAutoComplete.AcPlaceXGroupPoiXGetGroupPoi(acGroupPoiPtr, outGroupPoiCPtr) != 0) throw new RuntimeException();
                return outGroupPoiCPtr.value;
            }
        }
    }
}
