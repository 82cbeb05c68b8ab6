/*
 * Declares the static native calls, implemented outside Java, for building autocomplete objects
 * and reading suggestions from them. Every call returns an int, and objects are passed as int
 * pointers: Create calls take ttoPointer where the other calls take thisPointer. Most calls end
 * with a Utility.JniInt pIRet, while Dispose calls take only the pointer. Names join type and
 * member with X, so AcPlaceXNamedPlaceXCreate belongs to the NamedPlace variant of AcPlace.
 */
package com.bellenor.tt.transit.android.cg.jni;

public class JniAutoComplete {
	public static native int AutoCompleteXDispose(int thisPointer);

	/**
	 * Place lists go in as an int array followed by its size, while pSuggestions is passed with no
	 * size beside it.
	 */
	public static native int AutoCompleteXAutoCompleteGroupXCreate(int ttoPointer, int[] pSpecialPlaces, int specialPlacesSize, int[] pFavPlaces, int favPlacesSize, int[] pHistPlaces, int histPlacesSize, int[] pUserPlaces, int userPlacesSize, int[] pSuggestions, int maxFavLength, int maxHistLength, int maxTtLength, Utility.JniInt pIRet);
	public static native int AutoCompleteXAutoCompleteGroupXGetGroupBase(int thisPointer, Utility.JniInt pIRet);

	/**
	 * Dispose is declared once for the AcPlace base, while Create exists per variant, NamedPlace
	 * and GroupPoi; AcPlaceXGetAcPlaceType reads the type back from a pointer.
	 */
	public static native int AcPlaceXDispose(int thisPointer);

	public static native int AcPlaceXGetAcPlaceType(int thisPointer, Utility.JniInt pIRet);

	public static native int AcPlaceXNamedPlaceXCreate(int ttoPointer, Utility.JniInt pIRet);
	public static native int AcPlaceXNamedPlaceXGetName(int thisPointer, Utility.JniInt pIRet);


	public static native int AcPlaceXGroupPoiXCreate(int ttoPointer, Utility.JniInt pIRet);
	public static native int AcPlaceXGroupPoiXGetGroupPoi(int thisPointer, Utility.JniInt pIRet);

	public static native int AcSuggestionListXDispose(int thisPointer);

	public static native int AcSuggestionListXGetSuggestionsCount(int thisPointer, Utility.JniInt pIRet);
	/**
	 * Pairs with AcSuggestionListXGetSuggestionsCount, so a caller reads the count first and then
	 * walks index over it.
	 */
	public static native int AcSuggestionListXGetSuggestionAt(int thisPointer, int index, Utility.JniInt pIRet);

	public static native int AcSuggestionXGetAcPlace(int thisPointer, Utility.JniInt pIRet);
	public static native int AcSuggestionXGetFormattedName(int thisPointer, Utility.JniInt pIRet);
	public static native int AcSuggestionXGetFormattedDesc(int thisPointer, Utility.JniInt pIRet);
	public static native int AcSuggestionXGetIndexInSpec(int thisPointer, Utility.JniInt pIRet);
	public static native int AcSuggestionXGetIndexInFav(int thisPointer, Utility.JniInt pIRet);
	public static native int AcSuggestionXGetIndexInHist(int thisPointer, Utility.JniInt pIRet);
	public static native int AcSuggestionXGetIndexInUser(int thisPointer, Utility.JniInt pIRet);

	public static native int AutoCompleteXAutoCompleteTtXCreate(int ttoPointer, int loadSpecInfo, int[] pNamedPlaces, int namedPlacesSize, int[] pGroupPoi, int groupPoiSize, int[] pSuggestions, int maxSuggestLength, int[] pUserPlaces, int userPlacesSize, int maxNamedPlaceLength, int maxGroupPoiLength, Utility.JniInt pIRet);
	public static native int AutoCompleteXAutoCompleteTtXGetTtBase(int thisPointer, Utility.JniInt pIRet);

	/**
	 * Besides pIRet this call also takes a Utility.JniBoolean, is_ok, and it is the only call in
	 * this class that does so.
	 */
	public static native int AutoCompleteXGetSuggestions(int thisPointer, int language, int locPosition, int timeOut, Utility.JniBoolean is_ok, Utility.JniInt pIRet);
}
