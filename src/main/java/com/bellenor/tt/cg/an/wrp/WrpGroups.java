/*
 * Native accessors for timetable groups. WrpGroupDef is built from timetable definition handles,
 * WrpGroupBase from timetable data and group data handles, and WrpGroupComp from a group base plus
 * timetable data handles. Lookups return results through Utility holders, so callers allocate each
 * JniInt or JniLong before the call and read its value field afterwards.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpGroups {

    public static class WrpGroupComp {

        public static native long getGroupBaseCPtr(long ptr);
        public static native long getTtCompAtCPtr(long ptr, int i);
        public static native int getTtCompCount(long ptr);

        public static native long create(long groupBaseCPtr, long[] ttDataCArr, int wrpDataArrLength);
        public static native void dispose(long ptr);

        /**
         * Writes four results at once, each into its own holder: a group trip handle, a base date,
         * a time span and a distance.
         */
        public static native void findTrip(long ptr, long ttCPtr, int baseDate, int stopInd1, int stopInd2, int timeFrom, int timeTo, int ttComeInFlags, int calcNrTrips, Utility.JniLong outGroupTripCPtr, Utility.JniInt outBaseDate, Utility.JniInt outTimeSpan, Utility.JniInt outDistance);
        public static native void findTransferBetweenStops(long ptr, int stopInd1, int stopInd2, int inTtDataInd, int outTtDataInd, Utility.JniInt outTimeSpan, Utility.JniInt outDistance);

    }

    public static class WrpGroupBase {

        public static class WrpTrainExits {

            public static native int getLength(long ptr);

            public static native int getCoachCount(long ptr, int trainExitInd);
            public static native int getCoachSelection(long ptr, int trainExitInd);

            /**
             * Takes a stop index and the currently selected exit index and returns an int exit
             * index. Coach count and selection are looked up by that same kind of index.
             */
            public static native int findTrainExitInd(long ptr, int stopInd, int selectedTrainExitInd);

        }


        public static native long getTtBaseAtCPtr(long ptr, int i);
        public static native int getTtBaseCount(long ptr);

        public static native long getGroupDefCPtr(long ptr);

        public static native long create(long ttDataCPtr, long[] groupDataCArr, int wrpGroupDataArrLength);
        public static native void dispose(long ptr);

        public static native boolean checkPoiExistsById(long ptr, int poiId);
        /**
         * The boolean reports whether a match was found, and three int holders carry its category,
         * item and data indexes.
         */
        public static native boolean tryFindFirstPoiById(long ptr, int poiId, Utility.JniInt outPoiCatInd, Utility.JniInt outPoiInd, Utility.JniInt outDataIndex);
        public static native boolean tryFindFirstPoiByMask(long ptr, long poiMaskCPtr, int searchPoiCatIds, Utility.JniInt outPoiCatInd, Utility.JniInt outPoiInd, Utility.JniInt outDataIndex);

    }

    public static class WrpGroupDef {

        public static native long getTtDefAtCPtr(long ptr, int i);
        public static native int getTtDefCount(long ptr);

        public static native long create(long[] ttDefArrCPtr, int wrpTtDefArrLength);
        public static native void dispose(long ptr);

    }

}
