/*
 * Native journey-search API. Places are built through WrpFjPlace, settings through WrpFjAlgParams
 * and stops with transfer limits through WrpFjStopWithTransfer, and all of them are fed into
 * WrpFjParams.create. findJourneysPtr then returns a result handle whose journeys split into
 * sections, each read as a trip section or a transfer. A separate query goes from
 * WrpFjPathStopsParam through findPathStopsPtr to lists of stops. The algorithm handle comes from
 * create with timetable data, and dispose releases it.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpFindJourneysAlg {

    public static class WrpFjPathStopsParam {
        public static native long create(long[] fjPlaceCPtr, int fjPlaceCPtrLength, long ttDataCPtr, long[] fjStopListCPtr, int fjStopListCPtrLength, boolean forward);
        public static native void dispose(long ptr);
    }
    public static class WrpFjPathStopsResult {
        public static native void dispose(long ptr);

        public static native int getStopListCount(long ptr);
        public static native long getStopListAtCPtr(long ptr, int i);
    }

    public static class WrpFjAlgParams {
        public static native long create(int[] fjAlgParamDataArrC, int wrpFjAlgParamDataArrLength);
        /**
         * Settings come either from an explicit int array or from createWithDefValues for given
         * data, direction and size. getValuesCount and getValueAt read the values back by
         * position.
         */
        public static native long createWithDefValues(long ttDataCPtr, boolean forward, int findJrnySize);
        public static native void dispose(long ptr);

        public static native int getValuesCount(long ptr);
        public static native int getValueAt(long ptr, int i);

        /**
         * Unlike the other methods here, it takes no handle, only a key.
         */
        public static native int getOrderAt(int key);
    }

    public static class WrpFjStopList {
        public static native long create(long[] fjStopWithTransferListArrCPtr, int fjStopWithTransferListArrLength);
        public static native void dispose(long ptr);

        public static native int getStopsCount(long ptr);
        public static native long getStopAtCPtr(long ptr, int i);
    }

    public static class WrpFjStopWithTransfer {
        /**
         * The getters read back a wrapped stop-with-transfer handle, a place index and accurate
         * and inaccurate maxima, not the raw creation arguments.
         */
        public static native long create(long stopCPtr, int minTransferTimeSpan32, int maxTransferTimeSpan32, int maxTransferTimeSpan32HeavyNoStop, boolean flag);
        public static native void dispose(long ptr);

        public static native long getStopWithTransferCPtr(long ptr);
        public static native int getPlaceInd(long ptr);
        public static native int getMaxTimeSpan32Accurate(long ptr);
        public static native int getMaxTimeSpan32Inaccurate(long ptr);
        public static native boolean getIsAccurate(long ptr);
    }

    public static class WrpFjPlace {

        public static native void dispose(long ptr);

        /**
         * The nested WrpLocation and WrpGroupPoi each create one kind of place handle and read
         * back what it wraps.
         */
        public static native int getFjPlaceType(long ptr);

        public static class WrpLocation {
            public static native long create(long locPlacePtr);

            public static native long getLocationCPtr(long ptr);
        }

        public static class WrpGroupPoi {
            public static native long create(long groupPoiPtr);

            public static native long getGroupPoiCPtr(long ptr);
        }
    }

    public static class WrpFjPlaceList {
        public static native long create(long[] fjPlaceArrCPtr, int wrpFjPlaceArrLength, boolean forward);
        public static native void dispose(long ptr);

        public static native int getFjPlacesCount(long ptr);
        public static native long getFjPlaceAtCPtr(long ptr, int i);
    }

    public static class WrpFjParamsTt {

        public static native long create(long ttDataCPtr, int[] ttBaseIndCArr, int ttBaseIndCArrLength);
        public static native void dispose(long ptr);

    }

    public static class WrpFjParams {

        /**
         * Place and stop-with-transfer handles go in as arrays, each followed by its length.
         */
        public static native long create(long[] fjPlaceArrCPtr, int wrpFjPlaceArrLength, int baseDate, int fetchCount, boolean forward, long[] fjStopWithTransferCPtr, int fjStopWithTransferCPtrLength, long ttDataCPtr, long algParamsCPtr, int maxNoStopsFlags);
        public static native void dispose(long ptr);

    }

    public static class WrpFjResult {

        public static native void dispose(long ptr);

        public static native int getJourneyPathWtErrorInd(long ptr);
        /**
         * Besides journeys, a result carries offsets named for the next and previous usable
         * journeys, plus separate warning and error codes.
         */
        public static native int getNextUsableJourneysStartTimeOffset(long ptr);
        public static native int getPrevUsableJourneysStartTimeOffset(long ptr);
        public static native int getFjWarningCode(long ptr);
        public static native int getFjErrorCode(long ptr);
        public static native int getFjJourneysCount(long ptr);
        public static native long getFjJourneyAtCPtr(long ptr, int i);

    }

    public static class WrpFjJourney {

        /**
         * Return int indexes rather than place handles.
         */
        public static native int getFromParamIndex(long ptr);
        public static native int getToParamIndex(long ptr);
        public static native int getFjJourneySectionsCount(long ptr);
        public static native long getFjJourneySectionAtCPtr(long ptr, int i);
        public static native boolean getIsFilteredOut(long ptr);
        public static native int getTimeSpan32(long ptr);
        public static native int getDistance(long ptr);
        public static native long getCalendarCPtr(long ptr);

        public static native long getDebugTextCS(long ptr);

    }

    public static class WrpFjJourneySection {

        public static native int getDistance(long ptr);
        public static native int getTimeSpan(long ptr);
        public static native int getTimeSpan32(long ptr);
        /**
         * The nested WrpTripSection and WrpTransfer give two views of a section handle, alongside
         * this type code.
         */
        public static native int getFjJourneySectionType(long ptr);

        public static class WrpTripSection {
            public static native long getTripSectionCPtr(long ptr);
            public static native boolean getIsStayingOnSameVehFromPrev(long ptr);
            public static native int getMaxGuarChangeTimeFromPrev(long ptr);
        }

        public static class WrpTransfer {
            public static native int getOutDateTime(long ptr);
            public static native int getInDateTime(long ptr);
            public static native boolean getIsAccurate(long ptr);

            /**
             * Each side of a transfer has its own place type code and place handle, read in
             * matching pairs.
             */
            public static native int getOutPlaceType(long ptr);
            public static native int getInPlaceType(long ptr);

            public static native long getOutPlaceCPtr(long ptr);
            public static native long getInPlaceCPtr(long ptr);

            public static native long getIntermLineCPtr(long ptr);
        }

    }

    public static native long create(long ttDataCPtr);
    public static native void dispose(long ptr);

    public static native long findJourneysPtr(long ttPtr, long paramsCPtr);
    public static native long findPathStopsPtr(long ttPtr, long paramsCPtr);
    /**
     * Differs from findJourneysPtr by an extra array of main-place handles with its length.
     */
    public static native long findJourneys2Ptr(long ttPtr, long paramsCPtr, long[] mainPlaceCPtrArr, int mainPlacesCArrLength);

    /**
     * Takes only an int flag and no handle, so it is not tied to any one algorithm or result
     * handle.
     */
    public static native void cancelFindJourneys(int abortFlag);

}
