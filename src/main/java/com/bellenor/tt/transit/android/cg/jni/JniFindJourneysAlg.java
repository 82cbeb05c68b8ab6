/*
 * Declares the static native calls, implemented outside Java, for a journey search. FjParams takes
 * from-places, a group base, an asDeparture flag, a date and a special-transfer filter, and
 * FjParamsTt takes ttoPointer and the to-places. FindJourneys and its Next and Prev forms take the
 * algorithm pointer and a params pointer. FjResult then exposes error and warning codes and
 * indexed journeys, each split into trip or transfer sections.
 */
package com.bellenor.tt.transit.android.cg.jni;

public class JniFindJourneysAlg {
	public static native int FindJourneysAlgXCreate(int ttoPointer, Utility.JniInt pIRet);
	public static native int FindJourneysAlgXDispose(int thisPointer);

	/**
	 * The three searches share one signature and differ only in the entry point called.
	 */
	public static native int FindJourneysAlgXFindJourneys(int thisPointer, int fjParamsPtr, Utility.JniInt pIRet);
	public static native int FindJourneysAlgXFindNextJourneys(int thisPointer, int fjParamsPtr, Utility.JniInt pIRet);
	public static native int FindJourneysAlgXFindPrevJourneys(int thisPointer, int fjParamsPtr, Utility.JniInt pIRet);

	public static native int FjParamsXCreate(int[] pFromPlaces,  int fromPlacesSize, int groupBasePointer, boolean asDeparture, int date, int[] pSpecialTransferFilter,  int specialTransferFilterSize, Utility.JniInt pIRet);
	public static native int FjParamsXDispose(int thisPointer);

	/**
	 * Unlike FjParamsXCreate, this call takes ttoPointer and the to-places, each array again
	 * paired with its size.
	 */
	public static native int FjParamsTtXCreate(int ttoPointer, int[] pToPlaces,  int toPlacesSize, Utility.JniInt pIRet);
	public static native int FjParamsTtXDispose(int thisPointer);

	/**
	 * FjPlace is a base with Location and GroupPoi variants; one Dispose and one type getter serve
	 * both.
	 */
	public static native int FjPlaceXDispose(int thisPointer);
	public static native int FjPlaceXGetFjPlaceType(int thisPointer, Utility.JniInt pIRet);

	public static native int FjPlaceXLocationXCreate(int locationPoiter, Utility.JniInt pIRet);
	public static native int FjPlaceXLocationXGetLocation(int thisPointer, Utility.JniInt pIRet);

	public static native int FjPlaceXGroupPoiXCreate(int groupPoiPointer, Utility.JniInt pIRet);
	public static native int FjPlaceXGroupPoiXGetGroupPoi(int thisPointer, Utility.JniInt pIRet);

	/**
	 * A list of places is built from an int array plus its size and read back by count and index.
	 */
	public static native int FjPlaceListXCreate(int[] pPlaces, int placesSize, Utility.JniInt pIRet);
	public static native int FjPlaceListXDispose(int thisPointer);
	public static native int FjPlaceListXGetFjPlacesCount(int thisPointer, Utility.JniInt pIRet);
	public static native int FjPlaceListXGetFjPlaceAt(int thisPointer, int index, Utility.JniInt pIRet);

	public static native int FjResultXDispose(int thisPointer);

	public static native int FjResultXGetFjErrorCode(int thisPointer, Utility.JniInt pIRet);
	public static native int FjResultXGetFjWarningCode(int thisPointer, Utility.JniInt pIRet);
	public static native int FjResultXGetFjJourneysCount(int thisPointer, Utility.JniInt pIRet);
	public static native int FjResultXGetFjJourneyAt(int thisPointer, int index, Utility.JniInt pIRet);

	/**
	 * FjJourney has only getters here: its calendar, its sections by count and index, and the from
	 * and to param indexes.
	 */
	public static native int FjJourneyXGetCalendar(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneyXGetFjJourneySectionsCount(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneyXGetFjJourneySectionAt(int thisPointer, int index, Utility.JniInt pIRet);
	public static native int FjJourneyXGetFromParamIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneyXGetToParamIndex(int thisPointer, Utility.JniInt pIRet);

	public static native int FjJourneyXGetTimeSpan(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneyXGetDistance(int thisPointer, Utility.JniInt pIRet);

	/**
	 * Every section has in and out date-times, a type, a distance and a time span; the TripSection
	 * and Transfer calls below add the fields of each variant.
	 */
	public static native int FjJourneySectionXGetInDateTime(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXGetOutDateTime(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXGetFjJourneySectionType(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXGetDistance(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXGetTimeSpan(int thisPointer, Utility.JniInt pIRet);

	public static native int FjJourneySectionXTripSectionXGetTrip(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXTripSectionXGetInTripStopIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXTripSectionXGetOutTripStopIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXTripSectionXGetDepartureDate(int thisPointer, Utility.JniInt pIRet);

	/**
	 * A transfer describes each end with a place type and a place, read through separate calls.
	 */
	public static native int FjJourneySectionXTransferXGetInPlaceType(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXTransferXGetInPlace(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXTransferXGetOutPlaceType(int thisPointer, Utility.JniInt pIRet);
	public static native int FjJourneySectionXTransferXGetOutPlace(int thisPointer, Utility.JniInt pIRet);

}
