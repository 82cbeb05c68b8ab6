/*
 * Exposes a native departure search to Java as static methods over int handles, grouped by the
 * native type each handle refers to. Every method fills a new Utility.JniInt out-parameter through
 * one JniFindDeparturesAlg call, throws a RuntimeException with no message when that call returns
 * a nonzero status, and otherwise returns the out value. No Java state is kept, so callers hold
 * and pass the handles themselves. The intended flow is: create places and per-timetable settings,
 * combine them into search parameters, run those through an algorithm handle to get a result
 * handle, then read that result trip by trip or page forward and back from it.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniFindDeparturesAlg;
import com.bellenor.tt.transit.android.cg.jni.Utility;

/**
 * Has no members of its own; each nested class wraps the native calls for one kind of handle.
 */
public class WrpFindDeparturesAlg {
    /**
     * Wraps the search engine itself. Its handle is built from groupCompPtr and is then the first
     * argument to every search and paging call below.
     */
    public static class FindDeparturesAlg {
        public static int Create(int groupCompPtr) {
            Utility.JniInt outFindDeparturesAlgPtr = new Utility.JniInt();
            // Any nonzero status counts as failure. The status number is dropped, so callers learn
            // only that the call failed, not why.
            if (JniFindDeparturesAlg.FindDeparturesAlgXCreate(groupCompPtr, outFindDeparturesAlgPtr) != 0)
                throw new RuntimeException();
            return outFindDeparturesAlgPtr.value;
        }
        /**
         * Sends the handle to the native dispose call. A nonzero status throws here too, so a
         * failed release is not silent.
         */
        public static void Dispose(int findDeparturesAlgPtr) {
            if (JniFindDeparturesAlg.FindDeparturesAlgXDispose(findDeparturesAlgPtr) != 0)
                throw new RuntimeException();
        }

        /**
         * Expects a handle from FdParams.Create as its second argument and returns a new result
         * handle, which is then read through the FdResult and FdTrip methods.
         */
        public static int FindDepartures(int findDeparturesAlgPtr, int fdParamsPtr)
        {
            Utility.JniInt outFdResultPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FindDeparturesAlgXFindDepartures(findDeparturesAlgPtr, fdParamsPtr, outFdResultPtr) != 0)
                throw new RuntimeException();
            return outFdResultPtr.value;
        }
        /**
         * Takes a result handle, not a params handle, so paging starts from an earlier search or
         * page. The next page comes back as a fresh out value.
         */
        public static int FindNextDepartures(int findDeparturesAlgPtr, int fdResultPtr)
        {
            Utility.JniInt outFdResultPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FindDeparturesAlgXFindNextDepartures(findDeparturesAlgPtr, fdResultPtr, outFdResultPtr) != 0)
                throw new RuntimeException();
            return outFdResultPtr.value;
        }
        /**
         * Same shape as FindNextDepartures, but it calls the native previous-page function.
         */
        public static int FindPrevDepartures(int findDeparturesAlgPtr, int fdResultPtr)
        {
            Utility.JniInt outFdResultPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FindDeparturesAlgXFindPrevDepartures(findDeparturesAlgPtr, fdResultPtr, outFdResultPtr) != 0)
                throw new RuntimeException();
            return outFdResultPtr.value;
        }
    }

    /**
     * Bundles one search: a place handle, a second place handle (dirFdPlacePtr), a start date-time
     * int, two flags and an array of FdParamsTt handles.
     */
    public static class FdParams {
        /**
         * fdParamsTtPtrsLength goes to native code as given and is not checked against
         * fdParamsTtPtrs.length here. The caller keeps the two in step, e.g. an array of 3 handles
         * sent with length 3.
         */
        public static int Create(int fdPlacePtr, int dirFdPlacePtr, int startDateTime, boolean byArrival, boolean forwards, int[] fdParamsTtPtrs, int fdParamsTtPtrsLength) {
            Utility.JniInt outFdParamsPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdParamsXCreate(fdPlacePtr, dirFdPlacePtr, startDateTime, byArrival, forwards, fdParamsTtPtrs, fdParamsTtPtrsLength, outFdParamsPtr) != 0)
                throw new RuntimeException();
            return outFdParamsPtr.value;
        }
        public static void Dispose(int fdParamsPtr) {
            if (JniFindDeparturesAlg.FdParamsXDispose(fdParamsPtr) != 0)
                throw new RuntimeException();
        }
    }

    public static class FdParamsTt {
        /**
         * Follows the same array-plus-count pattern as FdParams.Create: forbiddenVehCatInds and
         * its count are passed through unchecked, and an empty array with count 0 goes through
         * unchanged.
         */
        public static int Create(int[] forbiddenVehCatInds, int forbiddenVehCatIndsLength) {
            Utility.JniInt outFdParamsTtPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdParamsTtXCreate(forbiddenVehCatInds, forbiddenVehCatIndsLength, outFdParamsTtPtr) != 0)
                throw new RuntimeException();
            return outFdParamsTtPtr.value;
        }
        public static void Dispose(int fdParamsTtPtr) {
            if (JniFindDeparturesAlg.FdParamsTtXDispose(fdParamsTtPtr) != 0)
                throw new RuntimeException();
        }
    }

    /**
     * Has no Create; in this code, result handles come only from the three search methods of
     * FindDeparturesAlg.
     */
    public static class FdResult {
        public static void Dispose(int fdResultPtr) {
            if (JniFindDeparturesAlg.FdResultXDispose(fdResultPtr) != 0)
                throw new RuntimeException();
        }
        /**
         * The error code is a separate value from the wrapper's status. A zero status only means
         * the read worked, so the returned code still has to be checked to judge the search.
         */
        public static int GetFdErrorCode(int fdResultPtr) {
            Utility.JniInt outFjErrorCode = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdResultXGetFdErrorCode(fdResultPtr, outFjErrorCode) != 0)
                throw new RuntimeException();
            return outFjErrorCode.value;
        }
        /**
         * Pass a handle returned by a search or paging call. Together with GetFdTripAt, the count
         * lets callers walk the trips by index; Java does no range check, so a bad index fails
         * only if the native call reports it.
         */
        public static int GetFdTripsCount(int fdTripListptr) {
            Utility.JniInt outFdTripsCount = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdResultXGetFdTripsCount(fdTripListptr, outFdTripsCount) != 0)
                throw new RuntimeException();
            return outFdTripsCount.value;
        }
        public static int GetFdTripAt(int fdTripListptr, int fdTripIndex) {
            Utility.JniInt outFdTripCPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdResultXGetFdTripAt(fdTripListptr, fdTripIndex, outFdTripCPtr) != 0)
                throw new RuntimeException();
            return outFdTripCPtr.value;
        }
    }

    /**
     * Getters for one trip handle from FdResult.GetFdTripAt. Each returns a single native int, so
     * dates, times, spans and distances arrive as raw ints whose meaning is fixed on the native
     * side.
     */
    public static class FdTrip {
        public static int GetTrip(int fdTripPtr) {
            Utility.JniInt outTripCPtr = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetTrip(fdTripPtr, outTripCPtr) != 0)
                throw new RuntimeException();
            return outTripCPtr.value;
        }
        public static int GetTripStopIndex(int fdTripPtr) {
            Utility.JniInt outTripStopIndex = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetTripStopIndex(fdTripPtr, outTripStopIndex) != 0)
                throw new RuntimeException();
            return outTripStopIndex.value;
        }
        public static int GetTripStopDate(int fdTripPtr) {
            Utility.JniInt outTripStopDate = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetTripStopDate(fdTripPtr, outTripStopDate) != 0)
                throw new RuntimeException();
            return outTripStopDate.value;
        }
        public static int GetTripStopDateTime(int fdTripPtr) {
            Utility.JniInt outTripStopDateTime = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetTripStopDateTime(fdTripPtr, outTripStopDateTime) != 0)
                throw new RuntimeException();
            return outTripStopDateTime.value;
        }
        public static int GetDirTripStopIndex(int fdTripPtr) {
            Utility.JniInt outDirTripStopIndex = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetDirTripStopIndex(fdTripPtr, outDirTripStopIndex) != 0)
                throw new RuntimeException();
            return outDirTripStopIndex.value;
        }
        public static int GetDirTripStopDateTime(int fdTripPtr) {
            Utility.JniInt outDirTripStopDateTime = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetDirTripStopDateTime(fdTripPtr, outDirTripStopDateTime) != 0)
                throw new RuntimeException();
            return outDirTripStopDateTime.value;
        }
        public static int GetTimeSpan(int fdTripPtr) {
            Utility.JniInt outTimeSpan = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetTimeSpan(fdTripPtr, outTimeSpan) != 0)
                throw new RuntimeException();
            return outTimeSpan.value;
        }
        public static int GetDepartureDate(int fdTripPtr) {
            Utility.JniInt outDepartureDate = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetDepartureDate(fdTripPtr, outDepartureDate) != 0)
                throw new RuntimeException();
            return outDepartureDate.value;
        }
        public static int GetDistance(int fdTripPtr) {
            Utility.JniInt outDistance = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdTripXGetDistance(fdTripPtr, outDistance) != 0)
                throw new RuntimeException();
            return outDistance.value;
        }
    }

    /**
     * Place handles consumed by FdParams.Create. A place is made through one of the two nested
     * creators, and its kind is read back with GetFdPlaceType.
     */
    public static class FdPlace {
        public static void Dispose(int fdPlacePtr) {
            if (JniFindDeparturesAlg.FdPlaceXDispose(fdPlacePtr) != 0)
                throw new RuntimeException();
        }
        public static int GetFdPlaceType(int fdPlacePtr) {
            Utility.JniInt outFdPlaceType = new Utility.JniInt();
            if (JniFindDeparturesAlg.FdPlaceXGetFdPlaceType(fdPlacePtr, outFdPlaceType) != 0)
                throw new RuntimeException();
            return outFdPlaceType.value;
        }

        /**
         * Create turns a group-poi handle into a place handle. GetGroupPoi reads a group-poi
         * handle back out of a place made this way.
         */
        public static class GroupPoi {
            public static int Create(int groupPoiPtr) {
                Utility.JniInt outFdGroupPoiPtr = new Utility.JniInt();
                if (JniFindDeparturesAlg.FdPlaceXGroupPoiXCreate(groupPoiPtr, outFdGroupPoiPtr) != 0)
                    throw new RuntimeException();
                return outFdGroupPoiPtr.value;
            }
            public static int GetGroupPoi(int fdGroupPoiPtr) {
                Utility.JniInt outGroupPoiCPtr = new Utility.JniInt();
                if (JniFindDeparturesAlg.FdPlaceXGroupPoiXGetGroupPoi(fdGroupPoiPtr, outGroupPoiCPtr) != 0)
                    throw new RuntimeException();
                return outGroupPoiCPtr.value;
            }
        }

        /**
         * Works the same way as GroupPoi but for a location handle. GetFdPlaceType can be read
         * first to choose between GetGroupPoi and GetLocation for a given place.
         */
        public static class Location {
            public static int Create(int locationPtr) {
                Utility.JniInt outFdLocationPtr = new Utility.JniInt();
                if (JniFindDeparturesAlg.FdPlaceXLocationXCreate(locationPtr, outFdLocationPtr) != 0)
                    throw new RuntimeException();
                return outFdLocationPtr.value;
            }
            public static int GetLocation(int fdLocationPtr) {
                Utility.JniInt outLocationCPtr = new Utility.JniInt();
                if (JniFindDeparturesAlg.FdPlaceXLocationXGetLocation(fdLocationPtr, outLocationCPtr) != 0)
                    throw new RuntimeException();
                return outLocationCPtr.value;
            }
        }
    }
}
