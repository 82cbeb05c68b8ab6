/*
 * Native entry points for autocomplete: getAcSuggestionsPtr runs a search and returns a long
 * handle, and the nested classes read handles for a suggestion list, its suggestions and their
 * places. A suggestion leads to a place through getAcPlaceCPtr, and getAcPlaceType gives that
 * place's type code. Every method is static native and passes raw long handles, so a call throws
 * UnsatisfiedLinkError until a library providing it is loaded. Releasing a handle is left to a
 * dispose method where one is declared.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpAutoComplete {

	/**
	 * dateRange is passed with its element count in dateRangeLength. The native side can only set
	 * outIsComplete.value on an object it is given, so the caller allocates the holder before the
	 * call.
	 */
	public static native long getAcSuggestionsPtr(long ttDataPtr, long algParamsPtr, long placeParamsPtr, boolean includePlaces,
			int includeWeekdaysOrMisc, int[] dateRange, int dateRangeLength, boolean includeGroupPoi, int languageIndex,
			int flags, Utility.JniBoolean outIsComplete);
	
	public static native void dispose(long ptr);
	
	public static class WrpAcSuggestionList {

		public static native int getSuggestionsCount(long ptr);

		public static native long getSuggestionAtCPtr(long ptr, int index);

		public static native void dispose(long ptr);

	}

	public static class WrpAcSuggestion {

		public static native int getIndexInUser(long ptr);

		public static native int getIndexInFav(long ptr);

		public static native int getIndexInHist(long ptr);

		public static native int getIndexInSpec(long ptr);

		public static native long getFormattedNameCS(long ptr);

		public static native long getFormattedDescCS(long ptr);

		public static native long getAcPlaceCPtr(long ptr);

	}

	public static class WrpAcPlace {

		public static native int getAcPlaceType(long ptr);

		public static native void dispose(long ptr);

		public static class WrpGroupPoi {

			public static native long getGroupPoiCPtr(long ptr);

			public static native long create(long groupPoiCPtr);

		}

		public static class WrpNamedPlace {

			public static native long create(long nameCPtr, long locationCPtr, long groupBaseCPtr, int[] indexes, int searchFilterType);

		}

	}

	public static class WrpAutoCompleteGroup {

		public static native long getGroupBaseCPtr(long ptr);

		/**
		 * Each fixed array travels with its length in the int argument after it.
		 * WrpAutoCompleteTt.create takes the same four array-and-length pairs.
		 */
		public static native long create(long groupDefCPtr, int[] ttDataWorkFilterIndexes, int ttDataWorkFilterIndexesCount, long[] fixedStopsCPtrArr, int fixedStopsCPtrArrLength,
				long[] fixedPoisCPtrArr, int fixedPoisCPtrArrLength, long[] mVehPoiFixed, int mVehPoiFixedLength, long[] mCatPoiFixed, int mCatPoiFixedLength, int requestMaxCounts, int flags);

	}

	public static class WrpAutoCompleteTt {

		public static native long getTtBaseCPtr(long ptr);

		public static native long create(long ttDataCPtr, int ttBaseNr, long[] fixedStopsCPtrArr, int fixedStopsCPtrArrLength,
				long[] fixedPoisCPtrArr, int fixedPoisCPtrArrLength, long[] mVehPoiFixed, int mVehPoiFixedLength, long[] mCatPoiFixed,
				int mCatPoiFixedLength, int requestMaxCounts, int flags);

	}

}
