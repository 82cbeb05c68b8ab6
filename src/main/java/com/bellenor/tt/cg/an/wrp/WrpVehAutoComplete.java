/*
 * Declares JNI wrappers for an autocomplete object and the results it produces. A caller creates
 * the object with create or createForCD and queries it with getSuggestionsPtr. It then reads the
 * returned list by count and index, and reads each entry with the WrpVaSuggestion accessors. The
 * list and the autocomplete object each have their own dispose.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.wrp.Utility.JniBoolean;

public class WrpVehAutoComplete {
	public static class WrpVaAutoComplete {
		/**
		 * The array length is passed explicitly next to the array.
		 */
		public static native long create(long[] ttLibrary2CPtr, int ttLibrary2CPtrLength);
		public static native long createForCD(long libraryCPtr);
		public static native void dispose(long autoCompletePtr);
		
		/**
		 * The int[] is paired with an explicit count, and truncation is reported through the
		 * outTruncated holder rather than the return value.
		 */
		public static native long getSuggestionsPtr(long autoCompletePtr, long queryCPtr, int maxCount, boolean includeTrips, int[] ttLibrarySubCPtrInds, int ttLibrarySubCPtrIndsCount, int flags, JniBoolean outTruncated);
	}
	
	public static class WrpVaSuggestionList {
		public static native int getSuggestionsCount(long suggestionListPtr);
		public static native void dispose(long suggestionListPtr);
		/**
		 * Returns an entry handle for the WrpVaSuggestion accessors; ind is bounded by
		 * getSuggestionsCount on the same list.
		 */
		public static native long getSuggestionAtCPtr(long suggestionListPtr, int ind);
	}
	
	public static class WrpVaSuggestion {
		public static native int getTtInd(long suggestionCPtr);
		public static native int getVaSuggestionType(long suggestionCPtr);
		
		public static class WrpTrip {
			public static native int getTripInd(long suggestionCPtr);
		}
		
		public static class WrpVehicle {
			public static native int getVehicleInd(long suggestionCPtr);
		}
	}
}
