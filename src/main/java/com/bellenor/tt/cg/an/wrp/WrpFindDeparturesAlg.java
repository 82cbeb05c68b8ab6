/*
 * Native departure-search API. create makes an algorithm handle from timetable data, and parameter
 * objects are built through WrpFdParams or WrpFdStopPreviewParams. The find and preview calls
 * return result handles, which are read through the nested result, trip and place types. Results
 * expose lists as a count plus an index-based CPtr getter, and every result type declares its own
 * dispose. Several calls also take handle arrays with an explicit length, or write a completeness
 * flag into a Utility.JniBoolean holder.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpFindDeparturesAlg {

    public static native long create(long ttDataPtr);
    public static native void dispose(long ptr);

    public static class WrpFdParams {

        /**
         * The first seven arguments match WrpFdStopPreviewParams.create, and the last three are
         * extra here. The stop-path array goes with wrpStopPathCArrLength.
         */
        public static native long create(long ttDataPtr, long namedPlacePtr, int baseDate, boolean forward, boolean anyStops, long[] wtStopPathCArr, int wrpStopPathCArrLength,
                                                long wrpGroupPoiWtPtr, int calcNrDepartures, boolean isShareListAllowed);
        public static native void dispose(long ptr);

    }

    public static class WrpFdParamsTt {

        public static native long create(int[] indexes, int indexesLength);
        public static native void dispose(long ptr);

    }

    public static class WrpFdPlace {

        public static native void dispose(long ptr);

        /**
         * The nested WrpLocation and WrpGroupPoi each create one kind of place from a location or
         * group POI handle and read that handle back.
         */
        public static native int getFdPlaceType(long ptr);

        public static class WrpLocation {
            public static native long create(long locPlacePtr);

            public static native long getLocationCPtr(long ptr);
        }

        public static class WrpGroupPoi {
            public static native long create(long groupPoiPtr);

            public static native long getGroupPoiCPtr(long ptr);
        }

    }

    public static class WrpFdResult {

        public static native void dispose(long ptr);

        public static native int getFdTripsCount(long ptr);
        public static native long getFdTripAtCPtr(long ptr, int i);
        /**
         * Alongside the trip list, a result carries two int status values: an error code and an
         * index from getJourneyPathWtErrorInd.
         */
        public static native int getJourneyPathWtErrorInd(long ptr);
        public static native int getFdErrorCode(long ptr);

    }

    public static class WrpFdTrip {

        public static native long getTripCPtr(long ptr);
        public static native int getBaseDate(long ptr);
        public static native int getTripStopIndex(long ptr);
        public static native int getDirTripStopIndex(long ptr);
        public static native int getTimeSpan(long ptr);
        public static native int getDistance(long ptr);

        /**
         * Via stops come back as plain int trip-stop indexes rather than handles, read by
         * position.
         */
        public static class WrpVia {

            public static native int getLength(long ptr);
            public static native int getTripStopIndex(long ptr, int i);

        }

    }

    public static class WrpFdVehStopDirId {

        /**
         * The four values correspond by name to getters of WrpCommon.WrpVehStopDir and
         * WrpVehStopPath, so an id can be assembled from a walked vehicle path.
         */
        public static native long create(int vehStopInd, int poiCatInd, int poiInd, int vehStopDirIndOffset);
        public static native void dispose(long ptr);

    }

    public static class WrpFdStopAroundResult {

        public static native void dispose(long ptr);

        public static native int getStopWithTransferCount(long ptr);
        public static native long getStopWithTransferAtCPtr(long ptr, int i);

    }

    public static class WrpFdStationAroundResult {
        public static native void dispose(long ptr);

        public static native int getErrorCode(long ptr);

        public static native int getStationWithTransferCount(long ptr);
        public static native long getStationWithTransferAtCPtr(long ptr, int i);
    }

    /**
     * Each list is a WrpTripSectionsBySameVeh handle owned by this result.
     */
    public static class WrpFdSiblingTripsResult {

        public static native void dispose(long ptr);

        public static native int getFdSiblingTripSectionListsCount(long ptr);
        public static native long getFdSiblingTripSectionListAtCPtr(long ptr, int i);

    }

    public static class WrpFdStopPreviewParams {

        public static native long create(long ttDataPtr, long namedPlacePtr, int baseDate, boolean forward, boolean anyStops, long[] wtStopPathCArr, int wrpStopPathCArrLength);
        public static native void dispose(long ptr);

    }

    public static class WrpFdStopPreview {

        public static native void dispose(long ptr);

        public static native int getFdTripCount(long ptr);
        public static native long getFdTripAtCPtr(long ptr, int i);

        /**
         * A preview holds a trip list plus one stop-with-transfer handle.
         */
        public static native long getStopWithTransferCPtr(long ptr);

    }

    public static class WrpFdStopPreviewResult {

        public static native void dispose(long ptr);

        public static native int getFdErrorCode(long ptr);
        public static native int getFdStopPreviewCount(long ptr);
        public static native long getFdStopPreviewAtCPtr(long ptr, int i);

    }

    /**
     * findDeparturesPtr, findPrevDeparturesPtr and findNextDeparturesPtr share one signature: an
     * algorithm handle and a params handle go in, and a result handle comes out.
     */
    public static native long findDeparturesPtr(long ptr, long wrpFdParamsPtr);
    public static native long findPrevDeparturesPtr(long ptr, long wrpFdParamsPtr);
    public static native long findNextDeparturesPtr(long ptr, long wrpFdParamsPtr);
    /**
     * Takes an array of WrpFdVehStopDirId handles with its length, alongside the date, direction
     * and count arguments.
     */
    public static native long findSiblingTripsPtr(long ptr, int baseDate, long tripSlideCPtr, boolean forward, long[] wrpFdVehStopDirIdCArr, int wrpFdVehStopDirIdCArrLength, int siblingTripsCountAroundPage);

    public static native long findStationsAroundPtr(long ptr, long wrptdFdParamsCPtr);
    /**
     * onlyStops is the only argument beyond those of findStationsAroundPtr.
     */
    public static native long findStopsAroundPtr(long ptr, long wrpFdParamsCPtr, boolean onlyStops);

    /**
     * Native code sets the holder's value field, so the holder must exist before the call.
     */
    public static native long getStopPreviewsPtr(long ptr, long wrpFdStopPreviewParamsCPtr, int nrDepMin, Utility.JniBoolean outIsComplete);

    /**
     * Takes a group handle plus timetable-base and stop-path handle arrays, each followed by its
     * length.
     */
    public static native long getStopPreviews3Ptr(long ptr, long groupPtr, long[] ttBasePtrArr, int ttBasePtrArrLength, long[] wtStopPathCPtrArr, int wtStopPathCPtrArrLength, int nrDepMin, Utility.JniBoolean outIsComplete);
    public static native long findDepartures2Ptr(long ptr, long namedPlacePtr, long[] ttBasePtrArr, int ttBasePtrArrLength, long[] wtStopPathCPtrArr, int wtStopPathCPtrArrLength);



}
