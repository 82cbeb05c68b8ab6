/*
 * Native accessors for the shared model types that the algorithm wrappers pass around as long
 * handles: strings and multilingual strings, calendars, locations, points of interest, stops,
 * vehicles, vehicle paths and trips. Handles flow between types by argument: a WrpTranslation is
 * built from a language index and a string handle, and a WrpMString from an array of translation
 * handles. Line and polygon locations are built from arrays of point handles, and a trip-section
 * list from trip-section handles. Most types that expose create pair it with dispose, while
 * several read-only types declare neither.
 */
package com.bellenor.tt.cg.an.wrp;

public class WrpCommon {

    public static class WrpString {
        /**
         * Builds a native string from UTF-8 bytes and an explicit length.
         */
        public static native long create(byte[] utf8Buffer, int length);
        public static native void dispose(long ptr);

        /**
         * getString writes into a byte array the caller allocates, and getStringLength is the size
         * query offered for that.
         */
        public static native int getStringLength(long ptr);

        public static native void getString(long ptr, byte[] utf8Buffer);

        /**
         * Compares two raw byte buffers directly, so a comparison needs no string handle to be
         * created or disposed.
         */
        public static native int compareStringsNoAccents(byte[] utf8Buffer1, int utf8Buffer1Len, byte[] utf8Buffer2, int utf8Buffer2Len);
    }

    public static class WrpTranslation {
        /**
         * Pairs a language index with an existing string handle.
         */
        public static native long create(int languageIndex, long stringCPtr);
        public static native void dispose(long ptr);

        public static native int getLangIndex(long ptr);
        public static native long getStringCS(long ptr);
    }

    public static class WrpMString {
        public static native long create(long[] translationsArrCPtr, int translationsArrLength);
        public static native void dispose(long ptr);
        public static native int getTranslationsCount(long ptr);
        public static native long getTranslationAtCPtr(long ptr, int i);

        /**
         * Lookups take the same kind of language index that WrpTranslation.create receives.
         * getDefaultStringCS needs none.
         */
        public static native long getStringInLangCS(long ptr, int languageIndex);
        public static native long getTranslationByLangCPtr(long ptr, int languageIndex);
        public static native long getDefaultStringCS(long ptr);

    }

    public static class WrpCalendar {

        public static native void dispose(long ptr);

        public static native int getFirstDate(long ptr);
        public static native int getLastDate(long ptr);
        public static native int getBoolValuesLength(long ptr);

        /**
         * Dates travel as plain ints, the same type that getFirstDate and getLastDate return, and
         * are queried one dateNr at a time.
         */
        public static native boolean getIsValidOn(long ptr, int dateNr);
        public static native long getDateNoteMs(long ptr, int dateNr);

        /**
         * Copies into a caller-allocated byte array, and getBoolValuesLength is the size query
         * declared alongside it.
         */
        public static native void getBoolValues(long ptr, byte[] outArray);

    }

    public static class WrpLocation {

        public static native void dispose(long ptr);

        public static native int getLocationType(long ptr);
        /**
         * WrpLocPoint, WrpLocLine and WrpLocPolygon have create but no dispose, so
         * WrpLocation.dispose is the only release declared in this group.
         */
        public static native long getCenterLocPointPtr(long ptr);

        public static class WrpLocPoint {
            public static native long create(int latE6, int lonE6);

            public static native int getLatE6(long ptr);
            public static native int getLonE6(long ptr);
        }

        public static class WrpLocLine {
            /**
             * Takes an array of WrpLocPoint handles plus its length. WrpLocPolygon.create has the
             * same shape.
             */
            public static native long create(long[] wrpLocPointPtrs, int wrpLocPointPtrsLength);

            public static native int getLocPointsCount(long ptr);
            public static native long getLocPointAtCPtr(long ptr, int i);
        }

        public static class WrpLocPolygon {
            public static native long create(long[] wrpLocPointPtrs, int wrpLocPointPtrsLength);

            public static native int getLocPointsCount(long ptr);
            public static native long getLocPointAtCPtr(long ptr, int i);
        }

    }

    public static class WrpPoi {

        /**
         * A POI is addressed by a base handle plus category and item indexes, the same three
         * values the getters below are named after.
         */
        public static native long create(long ttBaseCPtr, int poiCatIndex, int poiIndex);
        public static native void dispose(long ptr);

        public static native long getTtBaseCPtr(long ptr);
        public static native int getPoiCatIndex(long ptr);
        public static native int getPoiIndex(long ptr);

    }

    public static class WrpPoiNote {

        public static native int getPoiCatIndex(long ptr);
        public static native int getPoiIndex(long ptr);
        public static native int getPoiNoteIndex(long ptr);

        public static native long getTtBaseCPtr(long ptr);

    }

    public static class WrpStop {

        public static native long create(long ttBaseCPtr, int stopIndex);
        public static native void dispose(long ptr);

        public static native long getTtBaseCPtr(long ptr);
        public static native int getStopIndex(long ptr);

    }

    public static class WrpStopWithTransfer {

        /**
         * getStopCPtr, getDistance and getTimeSpan32 mirror these three arguments by name.
         */
        public static native long create(long stopMainPlacePtr, int distance, int timeSpan32);
        public static native void dispose(long ptr);

        public static native long getStopCPtr(long ptr);
        public static native int getDistance(long ptr);
        public static native int getTimeSpan32(long ptr);

    }

    public static class WrpGroupPoi {

        public static native void dispose(long ptr);

        public static native int getId(long ptr);
        public static native int getGroupPoiType(long ptr);
        public static native int getPoisCount(long ptr);
        public static native long getPoiAtCPtr(long ptr, int i);

        public static class WrpGroupPoiTt {

            public static native long create(long ttBaseCPtr, int stopIndex);

            public static native long getTtBaseCPtr(long ptr);

        }

        public static class WrpGroupPoiGroup {

            /**
             * There are two ways to build this wrapper: by index within the group base, or by stop
             * id through createFromStopId.
             */
            public static native long create(long groupBaseCPtr, int groupPoiInd);

            public static native long createFromStopId(long groupBaseCPtr, int stopId);

            public static native long getGroupBaseCPtr(long ptr);

        }

    }

    public static class WrpGroupPoiWithTransfer {

        public static native long getGroupPoiCPtr(long ptr);
        public static native int getDistance(long ptr);
        public static native int getTimeSpan32(long ptr);

    }

    public static class WrpVehicleCat {

        public static native long create(long ttBaseCPtr, int vehicleCatIndex);
        public static native void dispose(long ptr);

        public static native long getTtBaseCPtr(long ptr);
        public static native int getVehicleCatIndex(long ptr);

    }

    public static class WrpVehicle {

        public static native long create(long ttBaseCPtr, int vehicleIndex);
        public static native void dispose(long ptr);

        public static native long getTtBaseCPtr(long ptr);
        public static native int getVehicleIndex(long ptr);

    }

    public static class WrpVehPath {

        public static native void dispose(long ptr);

        public static native int getVehInd(long ptr);
        /**
         * A vehicle path has a forward and a backward WrpVehPathDir. Each lists WrpVehStopDir
         * entries, and each of those lists WrpVehStopPath entries, walked level by level with a
         * Count and an AtCPtr getter.
         */
        public static native long getVehPathFwCPtr(long ptr);
        public static native long getVehPathBwCPtr(long ptr);

    }

    public static class WrpVehPathDir {

        public static native int getVehStopDirCount(long ptr);
        public static native long getVehStopDirAtCPtr(long ptr, int i);

    }

    public static class WrpVehStopDir {

        /**
         * These indexes, together with WrpVehStopPath.getVehStopDirIndOffset, match by name the
         * four arguments of WrpFindDeparturesAlg.WrpFdVehStopDirId.create.
         */
        public static native int getVehStopInd(long ptr);
        public static native int getPoiCatInd(long ptr);
        public static native int getPoiInd(long ptr);
        public static native int getVehStopPathCount(long ptr);
        public static native long getVehStopPathAtCPtr(long ptr, int i);

    }

    public static class WrpVehStopPath {

        public static native int getVehStopDirIndOffset(long ptr);
        public static native int getStopFromInd(long ptr);
        public static native int getStopToInd(long ptr);
        public static native int getVehStopPathInd(long ptr);

    }

    public static class WrpTrip {

        public static native long create(long ttDataCPtr, int tripIndex);
        public static native void dispose(long ptr);

        public static native long getTtCompCPtr(long ptr);
        public static native int getTripIndex(long ptr);

    }

    public static class WrpTripSection {
        public static native long create(long tripCPtr, int baseDate, int inTripStopIndex, int outTripStopIndex);
        public static native void dispose(long ptr);

        public static native long getTripCPtr(long ptr);
        public static native int getBaseDate(long ptr);
        public static native int getInTripStopIndex(long ptr);
        public static native int getOutTripStopIndex(long ptr);
    }

    public static class WrpTripSectionsBySameVeh {
        /**
         * Built from an array of WrpTripSection handles with its length.
         * WrpFindDeparturesAlg.WrpFdSiblingTripsResult hands out lists of this type.
         */
        public static native long create(long[] tripSectionArrCPtr, int wrpTripSectionArrLength);
        public static native void dispose(long ptr);

        public static native int getTripSectionsLength(long ptr);
        public static native long getTripSectionAtCPtr(long ptr, int i);
    }



}
