/*
 * Static wrappers forward each call to one JniCommon native function, passing int handles in and
 * reading results from a fresh Utility.JniInt or Utility.JniBoolean holder. A native return of 0
 * counts as success, and then the holder's value is returned. Any other code throws a
 * RuntimeException with no message, and the holder is dropped unread. No state is kept between
 * calls, so the wrappers can be called in any order the native side accepts. Handles returned by
 * Create methods and getters are plain ints that callers pass back into later calls, including
 * Dispose.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniCommon;
import com.bellenor.tt.transit.android.cg.jni.Utility;

/**
 * Thin wrappers around the native JniCommon calls; a nonzero native return code is turned into a RuntimeException.
 */
public class WrpCommon {
    /**
     * Wraps native calls on a location handle. The nested LocLine, LocPoint and LocPolygon classes
     * build and read specific shapes, and none of the three declares a Dispose of its own.
     */
    public static class Location {
        public static void Dispose(int locationPtr) {
            // Dispose has no out-parameter, so success is judged only by the return code: 0
            // returns normally, while any other value, for example 1, throws.
            if (JniCommon.LocationXDispose(locationPtr) != 0) throw new RuntimeException();
        }

        public static int GetCenterLocPoint(int locationPtr) {
            // A new holder is allocated on every call, so concurrent callers never share output
            // storage. Its value is read only after the native call has returned 0.
            Utility.JniInt outCenterLocPointPtr = new Utility.JniInt();
            if (JniCommon.LocationXGetCenterLocPoint(locationPtr, outCenterLocPointPtr) != 0) throw new RuntimeException();
            return outCenterLocPointPtr.value;
        }

        /**
         * The type comes back as a raw int code. Nothing here maps it to a Java enum or checks its
         * range.
         */
        public static int GetLocationType(int locationPtr) {
            Utility.JniInt outLocationType = new Utility.JniInt();
            if (JniCommon.LocationXGetLocationType(locationPtr, outLocationType) != 0) throw new RuntimeException();
            return outLocationType.value;
        }

        public static class LocLine {
            /**
             * The array and its length are passed separately and are not compared here. A caller
             * would normally pass locPointPtrs.length, for example 4 handles with a length of 4;
             * any mismatch is left for the native function to handle.
             */
            public static int Create(int[] locPointPtrs, int locPointPtrsLength) {
                Utility.JniInt outLocLinePtr = new Utility.JniInt();
                if (JniCommon.LocationXLocLineXCreate(locPointPtrs, locPointPtrsLength, outLocLinePtr) != 0) throw new RuntimeException();
                return outLocLinePtr.value;
            }

            public static int GetLocPointsCount(int locLinePtr) {
                Utility.JniInt outLocPointsCount = new Utility.JniInt();
                if (JniCommon.LocationXLocLineXGetLocPointsCount(locLinePtr, outLocPointsCount) != 0) throw new RuntimeException();
                return outLocPointsCount.value;
            }

            /**
             * The index is forwarded without a bounds check against GetLocPointsCount. Whether an
             * index such as 3 on a line with 3 points is rejected is decided natively, and a
             * rejection shows up here as a RuntimeException.
             */
            public static int GetLocPointAt(int locLinePtr, int index) {
                Utility.JniInt outLocPointCPtr = new Utility.JniInt();
                if (JniCommon.LocationXLocLineXGetLocPointAt(locLinePtr, index, outLocPointCPtr) != 0) throw new RuntimeException();
                return outLocPointCPtr.value;
            }
        }

        public static class LocPoint {
            /**
             * Latitude and longitude travel as ints exactly as given. This wrapper applies no
             * scaling or range check.
             */
            public static int Create(int latitude, int longitude) {
                Utility.JniInt outLocPointPtr = new Utility.JniInt();
                if (JniCommon.LocationXLocPointXCreate(latitude, longitude, outLocPointPtr) != 0) throw new RuntimeException();
                return outLocPointPtr.value;
            }

            public static int GetLatitude(int locPointPtr) {
                Utility.JniInt outLatitude = new Utility.JniInt();
                if (JniCommon.LocationXLocPointXGetLatitude(locPointPtr, outLatitude) != 0) throw new RuntimeException();
                return outLatitude.value;
            }

            public static int GetLongitude(int locPointPtr) {
                Utility.JniInt outLongitude = new Utility.JniInt();
                if (JniCommon.LocationXLocPointXGetLongitude(locPointPtr, outLongitude) != 0) throw new RuntimeException();
                return outLongitude.value;
            }
        }

        public static class LocPolygon {
            /**
             * Has the same shape as LocLine.Create, with the same unchecked array and length pair,
             * but calls a separate native function.
             */
            public static int Create(int[] locPointPtrs, int locPointPtrsLength) {
                Utility.JniInt outLocPolygonPtr = new Utility.JniInt();
                if (JniCommon.LocationXLocPolygonXCreate(locPointPtrs, locPointPtrsLength, outLocPolygonPtr) != 0) throw new RuntimeException();
                return outLocPolygonPtr.value;
            }

            public static int GetLocPointsCount(int locPolygonPtr) {
                Utility.JniInt outLocPointsCount = new Utility.JniInt();
                if (JniCommon.LocationXLocPolygonXGetLocPointsCount(locPolygonPtr, outLocPointsCount) != 0) throw new RuntimeException();
                return outLocPointsCount.value;
            }

            /**
             * As with LocLine.GetLocPointAt, the index is not checked against GetLocPointsCount
             * before the native call.
             */
            public static int GetLocPointAt(int locPolygonPtr, int index) {
                Utility.JniInt outLocPointCPtr = new Utility.JniInt();
                if (JniCommon.LocationXLocPolygonXGetLocPointAt(locPolygonPtr, index, outLocPointCPtr) != 0) throw new RuntimeException();
                return outLocPointCPtr.value;
            }
        }
    }

    /**
     * Wraps a native object built from an array of translation handles. Items can be read back by
     * position, through the count and the At getter, or by language index.
     */
    public static class MString {
        /**
         * The length argument is forwarded independently of translationPtrs.length, so the two
         * must be kept consistent by the caller.
         */
        public static int Create(int[] translationPtrs, int translationPtrsLength) {
            Utility.JniInt outMStringPtr = new Utility.JniInt();
            if (JniCommon.MStringXCreate(translationPtrs, translationPtrsLength, outMStringPtr) != 0) throw new RuntimeException();
            return outMStringPtr.value;
        }

        public static void Dispose(int mStringPtr) {
            if (JniCommon.MStringXDispose(mStringPtr) != 0) throw new RuntimeException();
        }

        public static int GetTranslationsCount(int mStringPtr) {
            Utility.JniInt outTranslationsCount = new Utility.JniInt();
            if (JniCommon.MStringXGetTranslationsCount(mStringPtr, outTranslationsCount) != 0) throw new RuntimeException();
            return outTranslationsCount.value;
        }

        /**
         * translationIndex is a position in the list, taken from the range reported by
         * GetTranslationsCount. GetTranslationByLang, by contrast, looks an item up by language
         * index through a different native function.
         */
        public static int GetTranslationAt(int mStringPtr, int translationIndex) {
            Utility.JniInt translationCPtr = new Utility.JniInt();
            if (JniCommon.MStringXGetTranslationAt(mStringPtr, translationIndex, translationCPtr) != 0) throw new RuntimeException();
            return translationCPtr.value;
        }

        public static int GetTranslationByLang(int mStringPtr, int langIndex) {
            Utility.JniInt translationCPtr = new Utility.JniInt();
            if (JniCommon.MStringXGetTranslationByLang(mStringPtr, langIndex, translationCPtr) != 0) throw new RuntimeException();
            return translationCPtr.value;
        }

        /**
         * Returns an int result for the given language index, through a native call separate from
         * GetTranslationByLang. Callers that need the string itself rather than the translation
         * use this wrapper.
         */
        public static int GetStringInLang(int mStringPtr, int langIndex) {
            Utility.JniInt outStringCPtr = new Utility.JniInt();
            if (JniCommon.MStringXGetStringInLang(mStringPtr, langIndex, outStringCPtr) != 0) throw new RuntimeException();
            return outStringCPtr.value;
        }

        /**
         * Takes no language argument. The choice of which string counts as the default is made
         * entirely on the native side.
         */
        public static int GetDefaultString(int mStringPtr) {
            Utility.JniInt outStringCPtr = new Utility.JniInt();
            if (JniCommon.MStringXGetDefaultString(mStringPtr, outStringCPtr) != 0) throw new RuntimeException();
            return outStringCPtr.value;
        }
    }

    public static class Translation {
        /**
         * The language index and the string handle are passed through unchanged to build a new
         * translation handle.
         */
        public static int Create(int langIndex, int stringPtr) {
            Utility.JniInt outTranslationPtr = new Utility.JniInt();
            if (JniCommon.TranslationXCreate(langIndex, stringPtr, outTranslationPtr) != 0) throw new RuntimeException();
            return outTranslationPtr.value;
        }

        public static void Dispose(int translationPtr) {
            if (JniCommon.TranslationXDispose(translationPtr) != 0) throw new RuntimeException();
        }

        public static int GetLangIndex(int translationPtr) {
            Utility.JniInt outLangIndex = new Utility.JniInt();
            if (JniCommon.TranslationXGetLangIndex(translationPtr, outLangIndex) != 0) throw new RuntimeException();
            return outLangIndex.value;
        }

        public static int GetString(int translationPtr) {
            Utility.JniInt outStringCPtr = new Utility.JniInt();
            if (JniCommon.TranslationXGetString(translationPtr, outStringCPtr) != 0) throw new RuntimeException();
            return outStringCPtr.value;
        }
    }

    /**
     * Inside WrpCommon, an unqualified String refers to this nested class rather than
     * java.lang.String. Code added to this file that needs Java strings must write
     * java.lang.String.
     */
    public static class String {
        /**
         * Bytes and their count are forwarded as given. No character encoding is chosen or checked
         * in this wrapper.
         */
        public static int Create(byte[] str, int strLength) {
            Utility.JniInt outStringPtr = new Utility.JniInt();
            if (JniCommon.StringXCreate(str, strLength, outStringPtr) != 0) throw new RuntimeException();
            return outStringPtr.value;
        }

        public static void Dispose(int stringPtr) {
            if (JniCommon.StringXDispose(stringPtr) != 0) throw new RuntimeException();
        }

        public static int GetStringLength(int stringPtr) {
            Utility.JniInt outStringLength = new Utility.JniInt();
            if (JniCommon.StringXGetStringLength(stringPtr, outStringLength) != 0) throw new RuntimeException();
            return outStringLength.value;
        }

        /**
         * Unlike the other getters, this one returns nothing and relies on native code writing
         * into the caller's array. GetStringLength reports the length a caller can use to size
         * refString first, because the array is handed over without any size check here.
         */
        public static void GetString(int stringPtr, byte[] refString) {
            if (JniCommon.StringXGetString(stringPtr, refString) != 0) throw new RuntimeException();
        }
    }


    /**
     * Wraps a native calendar handle. Dates go in and come out as plain ints with no conversion on
     * the Java side.
     */
    public static class Calendar {
        public static void Dispose(int calendarPtr) {
            if (JniCommon.CalendarXDispose(calendarPtr) != 0) throw new RuntimeException();
        }

        public static int GetFirstDate(int calendarPtr) {
            Utility.JniInt outFirstDate = new Utility.JniInt();
            if (JniCommon.CalendarXGetFirstDate(calendarPtr, outFirstDate) != 0) throw new RuntimeException();
            return outFirstDate.value;
        }

        public static int GetLastDate(int calendarPtr) {
            Utility.JniInt outLastDate = new Utility.JniInt();
            if (JniCommon.CalendarXGetLastDate(calendarPtr, outLastDate) != 0) throw new RuntimeException();
            return outLastDate.value;
        }

        /**
         * This is the only wrapper in the file that reads its result through a Utility.JniBoolean
         * holder. A nonzero return code throws rather than yielding false, so false here always
         * comes from the native side.
         */
        public static boolean GetIsValidOn(int calendarPtr, int date) {
            Utility.JniBoolean isValid = new Utility.JniBoolean();
            if (JniCommon.CalendarXGetIsValidOn(calendarPtr, date, isValid) != 0) throw new RuntimeException();
            return isValid.value;
        }

        /**
         * fromDate is forwarded unchanged, and the int written by native code is returned as is,
         * without interpretation.
         */
        public static int GetDateNote(int calendarPtr, int fromDate) {
            Utility.JniInt dateNoteMs = new Utility.JniInt();
            if (JniCommon.CalendarXGetDateNote(calendarPtr, fromDate, dateNoteMs) != 0) throw new RuntimeException();
            return dateNoteMs.value;
        }
    }

    /**
     * A vehicle handle is created from a base handle plus an index. GetTtBase and GetVehicleIndex
     * read those values back through their own native calls rather than from Java-side copies.
     */
    public static class Vehicle {
        public static int Create(int ttBasePtr, int vehicleIndex) {
            Utility.JniInt outVehiclePtr = new Utility.JniInt();
            if (JniCommon.VehicleXCreate(ttBasePtr, vehicleIndex, outVehiclePtr) != 0) throw new RuntimeException();
            return outVehiclePtr.value;
        }

        public static void Dispose(int vehiclePtr) {
            if (JniCommon.VehicleXDispose(vehiclePtr) != 0) throw new RuntimeException();
        }

        public static int GetTtBase(int vehiclePtr) {
            Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
            if (JniCommon.VehicleXGetTtBase(vehiclePtr, outTtBaseCPtr) != 0) throw new RuntimeException();
            return outTtBaseCPtr.value;
        }

        public static int GetVehicleIndex(int vehiclePtr) {
            Utility.JniInt outVehicleIndex = new Utility.JniInt();
            if (JniCommon.VehicleXGetVehicleIndex(vehiclePtr, outVehicleIndex) != 0) throw new RuntimeException();
            return outVehicleIndex.value;
        }
    }

    /**
     * Mirrors Vehicle, taking a base handle and a category index. Each getter is a separate native
     * call.
     */
    public static class VehicleCat {
        public static int Create(int ttBasePtr, int vehicleCatIndex) {
            Utility.JniInt outVehicleCatPtr = new Utility.JniInt();
            if (JniCommon.VehicleCatXCreate(ttBasePtr, vehicleCatIndex, outVehicleCatPtr) != 0) throw new RuntimeException();
            return outVehicleCatPtr.value;
        }

        public static void Dispose(int vehicleCatPtr) {
            if (JniCommon.VehicleCatXDispose(vehicleCatPtr) != 0) throw new RuntimeException();
        }

        public static int GetTtBase(int vehicleCatPtr) {
            Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
            if (JniCommon.VehicleCatXGetTtBase(vehicleCatPtr, outTtBaseCPtr) != 0) throw new RuntimeException();
            return outTtBaseCPtr.value;
        }

        public static int GetVehicleCatIndex(int vehicleCatPtr) {
            Utility.JniInt outVehicleCatIndex = new Utility.JniInt();
            if (JniCommon.VehicleCatXGetVehicleCatIndex(vehicleCatPtr, outVehicleCatIndex) != 0) throw new RuntimeException();
            return outVehicleCatIndex.value;
        }
    }

    /**
     * Wraps a group handle whose contents are read through GetPoisCount and GetPoiAt. The two
     * nested classes create groups either from a group base or from a base handle, each paired
     * with a poiId.
     */
    public static class GroupPoi {
        public static void Dispose(int groupPoiPtr) {
            if (JniCommon.GroupPoiXDispose(groupPoiPtr) != 0) throw new RuntimeException();
        }

        public static int GetId(int groupPoiPtr) {
            Utility.JniInt outId = new Utility.JniInt();
            if (JniCommon.GroupPoiXGetId(groupPoiPtr, outId) != 0) throw new RuntimeException();
            return outId.value;
        }

        public static int GetPoisCount(int groupPoiPtr) {
            Utility.JniInt outPoiCount = new Utility.JniInt();
            if (JniCommon.GroupPoiXGetPoisCount(groupPoiPtr, outPoiCount) != 0) throw new RuntimeException();
            return outPoiCount.value;
        }

        /**
         * The index is forwarded without checking it against GetPoisCount. An out-of-range
         * rejection from native code arrives as a RuntimeException.
         */
        public static int GetPoiAt(int groupPoiPtr, int index) {
            Utility.JniInt outPoiCPtr = new Utility.JniInt();
            if (JniCommon.GroupPoiXGetPoiAt(groupPoiPtr, index, outPoiCPtr) != 0) throw new RuntimeException();
            return outPoiCPtr.value;
        }

        /**
         * The group type is returned as a raw int code. Nothing here tells the two nested creation
         * paths apart on the Java side.
         */
        public static int GetGroupPoiType(int groupPoiPtr) {
            Utility.JniInt outGroupPoiType = new Utility.JniInt();
            if (JniCommon.GroupPoiXGetGroupPoiType(groupPoiPtr, outGroupPoiType) != 0) throw new RuntimeException();
            return outGroupPoiType.value;
        }

        public static class GroupPoiGroup {
            /**
             * poiId is forwarded unchanged alongside groupBasePtr to the native creator.
             */
            public static int Create(int groupBasePtr, int poiId) {
                Utility.JniInt outGroupPoiGroupPtr = new Utility.JniInt();
                if (JniCommon.GroupPoiXGroupPoiGroupXCreate(groupBasePtr, poiId, outGroupPoiGroupPtr) != 0) throw new RuntimeException();
                return outGroupPoiGroupPtr.value;
            }

            public static int GetGroupBase(int groupPoiGroupPtr) {
                Utility.JniInt outGroupBaseCPtr = new Utility.JniInt();
                if (JniCommon.GroupPoiXGroupPoiGroupXGetGroupBase(groupPoiGroupPtr, outGroupBaseCPtr) != 0) throw new RuntimeException();
                return outGroupBaseCPtr.value;
            }
        }

        public static class GroupPoiTt {
            /**
             * Takes a base handle instead of a group base. Otherwise it follows the same pattern
             * as GroupPoiGroup.Create.
             */
            public static int Create(int ttBasePtr, int poiId) {
                Utility.JniInt outGroupPoiTtPtr = new Utility.JniInt();
                if (JniCommon.GroupPoiXGroupPoiTtXCreate(ttBasePtr, poiId, outGroupPoiTtPtr) != 0) throw new RuntimeException();
                return outGroupPoiTtPtr.value;
            }

            public static int GetTtBase(int groupPoiTtPtr) {
                Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
                if (JniCommon.GroupPoiXGroupPoiTtXGetTtBase(groupPoiTtPtr, outTtBaseCPtr) != 0) throw new RuntimeException();
                return outTtBaseCPtr.value;
            }
        }
    }

    public static class Stop {
        /**
         * A stop handle is built from a base handle and a stop index. GetTtBase and GetStopIndex
         * fetch those values back from native code.
         */
        public static int Create(int ttBasePtr, int stopIndex) {
            Utility.JniInt outStopPtr = new Utility.JniInt();
            if (JniCommon.StopXCreate(ttBasePtr, stopIndex, outStopPtr) != 0) throw new RuntimeException();
            return outStopPtr.value;
        }

        public static void Dispose(int stopPtr) {
            if (JniCommon.StopXDispose(stopPtr) != 0) throw new RuntimeException();
        }

        public static int GetTtBase(int stopPtr) {
            Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
            if (JniCommon.StopXGetTtBase(stopPtr, outTtBaseCPtr) != 0) throw new RuntimeException();
            return outTtBaseCPtr.value;
        }

        public static int GetStopIndex(int stopPtr) {
            Utility.JniInt outStopIndex = new Utility.JniInt();
            if (JniCommon.StopXGetStopIndex(stopPtr, outStopIndex) != 0) throw new RuntimeException();
            return outStopIndex.value;
        }
    }

    public static class Poi {
        /**
         * Unlike the other Create methods here, this one needs two indices, a category index and
         * an index within it, both forwarded unchanged.
         */
        public static int Create(int ttBasePtr, int poiCatIndex, int poiIndex) {
            Utility.JniInt outPoiPtr = new Utility.JniInt();
            if (JniCommon.PoiXCreate(ttBasePtr, poiCatIndex, poiIndex, outPoiPtr) != 0) throw new RuntimeException();
            return outPoiPtr.value;
        }

        public static void Dispose(int poiPtr) {
            if (JniCommon.PoiXDispose(poiPtr) != 0) throw new RuntimeException();
        }

        public static int GetTtBase(int poiPtr) {
            Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
            if (JniCommon.PoiXGetTtBase(poiPtr, outTtBaseCPtr) != 0) throw new RuntimeException();
            return outTtBaseCPtr.value;
        }

        public static int GetPoiCatIndex(int poiPtr) {
            Utility.JniInt outPoiCatIndex = new Utility.JniInt();
            if (JniCommon.PoiXGetPoiCatIndex(poiPtr, outPoiCatIndex) != 0) throw new RuntimeException();
            return outPoiCatIndex.value;
        }

        public static int GetPoiIndex(int poiPtr) {
            Utility.JniInt outPoiIndex = new Utility.JniInt();
            if (JniCommon.PoiXGetPoiIndex(poiPtr, outPoiIndex) != 0) throw new RuntimeException();
            return outPoiIndex.value;
        }
    }

    public static class Trip {
        /**
         * A trip is created from a ttCompPtr handle rather than the ttBasePtr used by Vehicle,
         * Stop and Poi. GetTtComp reads that handle back.
         */
        public static int Create(int ttCompPtr, int tripIndex) {
            Utility.JniInt outTripPtr = new Utility.JniInt();
            if (JniCommon.TripXCreate(ttCompPtr, tripIndex, outTripPtr) != 0) throw new RuntimeException();
            return outTripPtr.value;
        }

        public static void Dispose(int tripPtr) {
            if (JniCommon.TripXDispose(tripPtr) != 0) throw new RuntimeException();
        }

        public static int GetTtComp(int tripPtr) {
            Utility.JniInt outTtCompCPtr = new Utility.JniInt();
            if (JniCommon.TripXGetTtComp(tripPtr, outTtCompCPtr) != 0) throw new RuntimeException();
            return outTtCompCPtr.value;
        }

        public static int GetTripIndex(int tripPtr) {
            Utility.JniInt outTripIndex = new Utility.JniInt();
            if (JniCommon.TripXGetTripIndex(tripPtr, outTripIndex) != 0) throw new RuntimeException();
            return outTripIndex.value;
        }
    }

}
