/*
 * Native map-places API: getPlacesOnMapPtr takes timetable data, a params handle, a location
 * handle and a pixel screen size, and returns a result handle. WrpPmResult lists places, each with
 * an index back into the input parameters. Each place is read through WrpPmPlace's type code and
 * its group POI or custom place views.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpPlacesOnMapAlg {

    public static native void dispose(long ptr);


    public static class WrpPmResult {
        public static native void dispose(long ptr);

        public static native int getPlacesCount(long ptr);

        public static native int getPlaceIndexInParam(long ptr, int i);
        public static native long getPlaceAtCPtr(long ptr, int i);
    }

    public static class WrpPmPlace {

        public static native void dispose(long ptr);
        public static native int getPmPlaceType(long ptr);

        public static class WrpGroupPoi {
            public static native long getGroupPoiCPtr(long ptr);

            public static native long create(long groupPoiPtr);
        }

        public static class WrpCustomPlace {
            /**
             * A custom place pairs a name handle with a location handle, and getNameCS and
             * getLocationCPtr are named for them.
             */
            public static native long create(long namePtr, long locationPtr);

            public static native long getLocationCPtr(long ptr);
            public static native long getNameCS(long ptr);
        }
    }

    public static native long getPlacesOnMapPtr(long ttDataCPtr, long placesOnMapAlgParamsCPtr, long locationCPtr, int entireScreenPx);




    public static class WrpPlacesOnMapAlgGroup {

        public static native long getGroupBaseCPtr(long ptr);

        public static native long create(long groupDefCPtr, long[] ttBaseWorkFilterCArr, int wrpTtBaseWorkFilterArrLength);

    }

    public static class WrpPlacesOnMapAlgTt {

        public static native long getTtBaseCPtr(long ptr);

        public static native long create(long ttDataCPtr, long[] wrpGroupBaseFilterCArr, int wrpGroupBaseFilterCArrLength);

    }


}
