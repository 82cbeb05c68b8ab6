/*
 * Declares the static native calls, implemented outside Java, for shared timetable objects: stops,
 * trips, vehicles, vehicle categories, POIs, translated strings, calendars, group POIs, locations
 * and byte strings. Each call returns an int and names objects by int pointers. Dispose calls take
 * only the pointer, while Create calls and getters end with a Utility.JniInt argument. Collections
 * go in as an int array followed by its size and are read back with a Count call plus an indexed
 * At call.
 */
package com.bellenor.tt.transit.android.cg.jni;

public class JniCommon {
	/**
	 * Stop, Trip, Vehicle, VehicleCat and Translation follow one pattern: Create from ttoPointer
	 * and an index, Dispose by pointer, and getters that read the index back.
	 */
	public static native int StopXCreate(int ttoPointer, int stopIndex, Utility.JniInt pIRet);
	public static native int StopXDispose(int thisPointer);

	public static native int StopXGetTtBase(int thisPointer, Utility.JniInt pIRet);
	public static native int StopXGetStopIndex(int thisPointer, Utility.JniInt pIRet);

	public static native int TripXCreate(int ttoPointer, int tripIndex, Utility.JniInt pIRet);
	public static native int TripXDispose(int thisPointer);

	/**
	 * Trip reads back a TtComp through TripXGetTtComp, whereas Stop, Vehicle and VehicleCat read
	 * back a TtBase.
	 */
	public static native int TripXGetTtComp(int thisPointer, Utility.JniInt pIRet);
	public static native int TripXGetTripIndex(int thisPointer, Utility.JniInt pIRet);

	public static native int VehicleXCreate(int ttoPointer, int vehicleIndex, Utility.JniInt pIRet);
	public static native int VehicleXDispose(int thisPointer);

	public static native int VehicleXGetTtBase(int thisPointer, Utility.JniInt pIRet);
	public static native int VehicleXGetVehicleIndex(int thisPointer, Utility.JniInt pIRet);

	public static native int VehicleCatXCreate(int ttoPointer, int vehCatIndex, Utility.JniInt pIRet);
	public static native int VehicleCatXDispose(int thisPointer);

	public static native int VehicleCatXGetTtBase(int thisPointer, Utility.JniInt pIRet);
	public static native int VehicleCatXGetVehicleCatIndex(int thisPointer, Utility.JniInt pIRet);

	/**
	 * A POI is addressed by two indexes, poiCatIndex and poiIndex, and each has its own getter.
	 */
	public static native int PoiXCreate(int ttoPointer, int poiCatIndex, int poiIndex, Utility.JniInt pIRet);
	public static native int PoiXDispose(int thisPointer);

	public static native int PoiXGetTtBase(int thisPointer, Utility.JniInt pIRet);
	public static native int PoiXGetPoiCatIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int PoiXGetPoiIndex(int thisPointer, Utility.JniInt pIRet);

	public static native int TranslationXCreate(int ttoPointer, int translationIndex, Utility.JniInt pIRet);
	public static native int TranslationXDispose(int thisPointer);

	public static native int TranslationXGetLangIndex(int thisPointer, Utility.JniInt pIRet);
	public static native int TranslationXGetString(int thisPointer, Utility.JniInt pIRet);

	/**
	 * An MString is built from an int array of translations plus its size; a string can then be
	 * fetched by position, by language, or as the default.
	 */
	public static native int MStringXCreate(int[] pTranslations, int translationsSize, Utility.JniInt pIRet);
	public static native int MStringXDispose(int thisPointer);

	public static native int MStringXGetTranslationsCount(int thisPointer, Utility.JniInt pIRet);
	public static native int MStringXGetTranslationAt(int thisPointer, int index, Utility.JniInt pIRet);
	public static native int MStringXGetTranslationByLang(int thisPointer, int language, Utility.JniInt pIRet);
	public static native int MStringXGetDefaultString(int thisPointer, Utility.JniInt pIRet);
	public static native int MStringXGetStringInLang(int thisPointer, int language, Utility.JniInt pIRet);

	/**
	 * Calendar has Dispose and getters only, with dates passed as plain ints; GetIsValidOn fills a
	 * Utility.JniBoolean where the other getters use Utility.JniInt.
	 */
	public static native int CalendarXDispose(int thisPointer);

	public static native int CalendarXGetFirstDate(int thisPointer, Utility.JniInt pIRet);
	public static native int CalendarXGetLastDate(int thisPointer, Utility.JniInt pIRet);

	public static native int CalendarXGetIsValidOn(int thisPointer, int targetDate, Utility.JniBoolean pIRet);
	public static native int CalendarXGetDateNote(int thisPointer, int targetDate, Utility.JniInt pIRet);


	public static native int GroupPoiXDispose(int thisPointer);

	public static native int GroupPoiXGetId(int thisPointer, Utility.JniInt pIRet);
	public static native int GroupPoiXGetGroupPoiType(int thisPointer, Utility.JniInt pIRet);

	/**
	 * A group POI is created in one of two variants, Tt from ttoPointer or Group from
	 * groupBasePointer, with withGroupPoi passed as an int; Dispose, the type getter and the POI
	 * count and At calls belong to the shared base.
	 */
	public static native int GroupPoiXGroupPoiTtXCreate(int ttoPointer, int withGroupPoi, Utility.JniInt pIRet);
	public static native int GroupPoiXGroupPoiTtXGetTtBase(int thisPointer, Utility.JniInt pIRet);

	public static native int GroupPoiXGroupPoiGroupXCreate(int groupBasePointer, int withGroupPoi, Utility.JniInt pIRet);
	public static native int GroupPoiXGroupPoiGroupXGetGroupBase(int thisPointer, Utility.JniInt pIRet);

	public static native int GroupPoiXGetPoisCount(int thisPointer, Utility.JniInt pIRet);
	public static native int GroupPoiXGetPoiAt(int thisPointer, int index, Utility.JniInt pIRet);


	/**
	 * Location is a base with three variants. LocationXDispose and the type and center-point
	 * getters serve all of them. LocLine and LocPolygon are built from an int array of points plus
	 * its size.
	 */
	public static native int LocationXDispose(int thisPointer);

	public static native int LocationXGetLocationType(int thisPointer, Utility.JniInt pIRet);
	public static native int LocationXGetCenterLocPoint(int thisPointer, Utility.JniInt pIRet);

	public static native int LocationXLocLineXCreate(int[] pLocPoints, int locPointsSize, Utility.JniInt pIRet);
	public static native int LocationXLocLineXGetLocPointsCount(int thisPointer, Utility.JniInt pIRet);
	public static native int LocationXLocLineXGetLocPointAt(int thisPointer, int index, Utility.JniInt pIRet);

	public static native int LocationXLocPolygonXCreate(int[] pLocPoints, int locPointsSize, Utility.JniInt pIRet);
	public static native int LocationXLocPolygonXGetLocPointsCount(int thisPointer, Utility.JniInt pIRet);
	public static native int LocationXLocPolygonXGetLocPointAt(int thisPointer, int index, Utility.JniInt pIRet);

	/**
	 * lat and lng are passed as ints, not as floating-point values.
	 */
	public static native int LocationXLocPointXCreate(int lat, int lng, Utility.JniInt pIRet);
	public static native int LocationXLocPointXGetLatitude(int thisPointer, Utility.JniInt pIRet);
	public static native int LocationXLocPointXGetLongitude(int thisPointer, Utility.JniInt pIRet);


	/**
	 * StringX takes text in as bytes with an explicit length. Reading it back takes
	 * StringXGetStringLength first, then StringXGetString into a caller-supplied byte array named
	 * out, which takes the place of the Utility.JniInt argument.
	 */
	public static native int StringXCreate(byte[] s, int sLength, Utility.JniInt pIRet);
	public static native int StringXDispose(int thisPointer);
	public static native int StringXGetString(int thisPointer, byte[] out);
	public static native int StringXGetStringLength(int thisPointer, Utility.JniInt pIRet);

}
