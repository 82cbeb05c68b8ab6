/*
 * Connects Java place identifiers to native timetable data, which is reached only through
 * pointer-based wrapper calls. CppGroupPoi records a point of interest as a timetable plus a
 * category index and an item index. It reads name, description, icon, vehicles, location and flags
 * from the native timetable base on every call, through the given context. Two IPlaceIdUtils
 * implementations turn an IPlaceId into the native place objects that autocomplete, journey
 * search, departure search and map code consume, and turn native results back into descriptions.
 * Temporary native objects are registered with a CppDisposer so they are released when the block
 * ends; the pointers returned to callers are not released here.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.tt.cg.an.cmn.CmnAutocomplete.AcSuggestion;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.FjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.ICustomPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.PlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.PoiVehicle;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlockThrows;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppTrips.CppTrip;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTtBase;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcPlace;
import com.bellenor.tt.cg.an.wrp.WrpAutoComplete.WrpAcSuggestion;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpGroupPoi;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpGroupPoi.WrpGroupPoiGroup;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpPoi;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpStop;
import com.bellenor.tt.cg.an.wrp.WrpFindDeparturesAlg.WrpFdPlace;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjJourneySection;
import com.bellenor.tt.cg.an.wrp.WrpFindJourneysAlg.WrpFjPlace;
import com.bellenor.tt.cg.an.wrp.WrpPlacesOnMapAlg.WrpPmPlace;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpPoiCats;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpPoiCats.WrpPois;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpStops;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicles;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;

public class CppPlaces {

    /**
     * A point of interest identified by its timetable, category index and item index. No native
     * pointer is kept, so an instance stays usable after the native objects it was read from are
     * disposed.
     */
    public static class CppGroupPoi {
        /**
         * Bits tested against WrpPoiCats.getTypeFlags for the POI's category. Each is a distinct
         * power of two, so the values can be combined with | and tested with &.
         */
        public static final int TYPE_FLAG_STATION = 1;
        public static final int TYPE_FLAG_STOP = 2;
        public static final int TYPE_FLAG_HIGH_SCOPE_POI = 4;
        public static final int TYPE_FLAG_LOW_SCOPE_POI = 8;
        public static final int TYPE_FLAG_SHOW_IN_AC = 16;
        public static final int TYPE_FLAG_DISTRICT = 32;

        /**
         * A separate bit set from the type flags, so the values 1, 2 and 4 appear again here with
         * other meanings.
         */
        public static final int STOP_FLAG_ENTER_ONLY_STOP = 1;
        public static final int STOP_FLAG_EXIT_ONLY_STOP = 2;
        public static final int STOP_FLAG_OUTSIDE_PRIM_REGION = 4;

        /**
         * Builds a native group POI for poiId inside the group's base. It is wrapped so that
         * disposing it calls WrpGroupPoi.dispose, and whoever receives the wrapper must dispose
         * it.
         */
        public static CppNatObjImpl createInCpp(final CppContextWrp context, final CppGroup group, final int poiId) throws TaskException {
            return CppNatObjImpl.createMustDispose(WrpGroupPoiGroup.create(group.getGroupBase(context).getPointer(), poiId), new ICppExplDisposable() {
                @Override
                public void dispose(long cPtr) {
                    WrpGroupPoi.dispose(cPtr);
                }
            });
        }

        /**
         * The temporary native group POI is added to disp, so it is released once createFromPtr
         * has copied the id, timetable and indices out of it. The returned object holds no pointer
         * to it.
         */
        public static CppGroupPoi createFromId(final CppContextWrp context, final CppGroup group, final int poiId) throws TaskException {
            return CppDisposer.runThrows(new ICppDisposerBlockThrows<CppGroupPoi>() {
                @Override
                public CppGroupPoi using(CppDisposer disp) throws TaskException {
                    return createFromPtr(context, group, disp.addP(createInCpp(context, group, poiId)));
                }
            });
        }

        /**
         * Only the POI at position 0 of the group is read. Its timetable base pointer is looked up
         * in the group to find the matching CppTt, so a group spanning several timetables yields
         * the first one; getTtIdents lists them all. The group POI must contain at least one POI.
         */
        public static CppGroupPoi createFromPtr(CppContextWrp context, CppGroup group, long groupPoiPtr) throws TaskException {
            long poiPtr = WrpGroupPoi.getPoiAtCPtr(groupPoiPtr, 0);
            long ttBaseCPtr = WrpPoi.getTtBaseCPtr(poiPtr);
            return createFromPoiPtr(group.getGroupBase(context).getTtBaseByPtr(ttBaseCPtr).getTt(), poiPtr);
        }

        public static CppGroupPoi createFromPoiPtr(CppTt tt, long poiPtr) {
            return createFromPoiPtr(tt, poiPtr, false);
        }

        /**
         * The id, category index and item index are all read before the optional dispose, because
         * the pointer must not be read after it is released. The id is looked up through the POI's
         * own base pointer, while the CppTt passed in becomes the owner.
         */
        public static CppGroupPoi createFromPoiPtr(CppTt tt, long poiPtr, boolean poiPtrMustDispose) {
            long ttBaseCPtr = WrpPoi.getTtBaseCPtr(poiPtr);
            int poiCatInd = WrpPoi.getPoiCatIndex(poiPtr);
            int poiInd = WrpPoi.getPoiIndex(poiPtr);
            CppGroupPoi res = new CppGroupPoi(WrpPois.getId(ttBaseCPtr, poiCatInd, poiInd), tt, poiCatInd, poiInd);

            if (poiPtrMustDispose) WrpPoi.dispose(poiPtr);

            return res;
        }

        /**
         * Needs no native POI object; the id is fetched directly by the two indices.
         */
        public static CppGroupPoi createFromInd(CppContextWrp context, CppTt tt, int poiCatInd, int poiInd)
                throws TaskException {
            return new CppGroupPoi(WrpPois.getId(tt.getTtBase(context).getPointer(), poiCatInd, poiInd), tt, poiCatInd, poiInd);
        }

        /**
         * Finds the stop's timetable by matching its base pointer within the group, then resolves
         * the stop index the same way as createFromStopInd.
         */
        public static CppGroupPoi createFromStopPtr(CppContextWrp context, CppGroup group, long stopPtr)
                throws TaskException {
            int stopInd = WrpStop.getStopIndex(stopPtr);
            return createFromStopInd(context, group.getGroupBase(context).getTtBaseByPtr(WrpStop.getTtBaseCPtr(stopPtr)).getTt(), stopInd);
        }

        /**
         * A stop index maps to the category and item index of the POI that represents the stop.
         */
        public static CppGroupPoi createFromStopInd(CppContextWrp context, CppTt tt, int stopInd)
                throws TaskException {
            long ttBasePtr = tt.getTtBase(context).getPointer();
            int poiCatInd = WrpStops.getPoiCatInd(ttBasePtr, stopInd);
            int poiInd = WrpStops.getPoiInd(ttBasePtr, stopInd);
            return new CppGroupPoi(WrpPois.getId(ttBasePtr, poiCatInd, poiInd), tt, poiCatInd, poiInd);
        }

        /**
         * The station POI pointer is released inside createFromPoiPtr, after its indices have been
         * read.
         */
        public static CppGroupPoi createStationPoiFromStopInd(CppContextWrp context, CppTt tt, int stopInd)
                throws TaskException {
            long ttBaseCPtr = tt.getTtBase(context).getPointer();

            return createFromPoiPtr(
                tt,
                WrpStops.getStationPoiPtr(ttBaseCPtr, stopInd),
                true
            );
        }

        /**
         * tripStopInd is a position along the trip. It is first turned into a timetable stop index
         * through the timetable's trip data (getTtComp). The POI lookups then use the separate
         * base object (getTtBase).
         */
        public static CppGroupPoi createFromTripStop(CppContextWrp context, CppTrip trip, int tripStopInd)
                throws TaskException {
            int stopInd = WrpTtComp.WrpTrips.WrpStops.getStopIndex(
                trip.getTt().getTtComp(context).getPointer(),
                trip.getTripInd(),
                tripStopInd
            );

            long ttBaseCPtr = trip.getTt().getTtBase(context).getPointer();
            int poiCatInd = WrpStops.getPoiCatInd(ttBaseCPtr, stopInd);
            int poiInd = WrpStops.getPoiInd(ttBaseCPtr, stopInd);

            return new CppGroupPoi(
                WrpPois.getId(ttBaseCPtr, poiCatInd, poiInd),
                trip.getTt(),
                poiCatInd,
                poiInd
            );
        }

        /**
         * Id as returned by WrpPois.getId. getGroupPoiId pairs it with the place flags to form the
         * public identifier.
         */
        private final int id;
        private final CppTt tt;
        private final int poiCatInd;
        private final int poiInd;

        public CppGroupPoi(int id, CppTt tt, int poiCatInd, int poiInd) {
            this.id = id;
            this.tt = tt;
            this.poiCatInd = poiCatInd;
            this.poiInd = poiInd;
        }

        public int getId() {
            return id;
        }

        public CppTt getTt() {
            return tt;
        }

        public int getPoiCatInd() { return poiCatInd; }

        public int getPoiInd() { return poiInd; }

        /**
         * Uses the timetable's current language index, so the result can change when that language
         * changes.
         */
        public String getFullName(CppContextWrp context) throws TaskException {
            return CppStringUtils.getFromCpp(
                    WrpPois.generateFullNameS(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context.context)),
                    true);
        }

        public String getDesc(CppContextWrp context) throws TaskException {
            return CppStringUtils.getFromCpp(
                WrpPois.generateDescNameS(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context.context)),
                true);
        }

        public StyledIcon getStyledIcon(CppContextWrp context) throws TaskException {
            return tt.getStyledIcon(context, WrpPois.getStyledIconInd(tt.getTtBase(context).getPointer(), poiCatInd, poiInd));
        }

        /**
         * Walks the POI's vehicle list in native order. For each entry it builds a PoiVehicle from
         * the vehicle id, its name for the fixed tag 2 in the current language, and its styled
         * icon. The base pointer is fetched once and reused.
         */
        public ImmutableList<PoiVehicle> getPoiVehicles(CppContextWrp context) throws TaskException {
            CppTtBase ttBase = tt.getTtBase(context);
            int langInd = tt.getCurrentLangIndex(context.context);

            ImmutableList.Builder<PoiVehicle> res = ImmutableList.builder();

            int count = WrpPois.WrpVehicles.getLength(ttBase.getPointer(), poiCatInd, poiInd);
            for (int i = 0; i < count; i++) {
                int vehicleInd = WrpPois.WrpVehicles.getVehicleInd(ttBase.getPointer(), poiCatInd, poiInd, i);
                res.add(new PoiVehicle(
                    WrpVehicles.getId(ttBase.getPointer(), vehicleInd),
                    CppStringUtils.getFromCpp(WrpVehicles.getNameByTagS(ttBase.getPointer(), vehicleInd, langInd, 2), true),
                    tt.getStyledIcon(context, WrpVehicles.getStyledIconInd(ttBase.getPointer(), vehicleInd))
                ));
            }

            return res.build();
        }

        public LocPoint getLocPoint(CppContextWrp context) throws TaskException {
            return CppLocationUtils.getLocPointFromCpp(WrpPois.getLocationPtr(tt.getTtBase(context).getPointer(), poiCatInd, poiInd), true);
        }

        public int getPriority(CppContextWrp context) throws TaskException {
            return WrpPois.getPriority(tt.getTtBase(context).getPointer(), poiCatInd, poiInd);
        }

        /**
         * True when the category's type flags include TYPE_FLAG_LOW_SCOPE_POI. For example, flags
         * 9 (station plus low scope) gives 9 & 8 = 8, so the result is true.
         */
        public boolean getShowSmallPin(CppContextWrp context) throws TaskException {
            return (WrpPoiCats.getTypeFlags(tt.getTtBase(context).getPointer(), poiCatInd) & TYPE_FLAG_LOW_SCOPE_POI) != 0;
        }

        /**
         * Takes the middle entry of the zoom level list by integer division. A count of 5 reads
         * index 2, a count of 4 also reads index 2, and an empty list falls back to 16.
         */
        public int getPrefferedZoomLevel(CppContextWrp context) throws TaskException {
            int zoomLevelsCount = WrpPois.WrpZoomLevels.getLength(tt.getTtBase(context).getPointer(), poiCatInd, poiInd);
            if (zoomLevelsCount > 0)
                return WrpPois.WrpZoomLevels.getZoomLevel(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, zoomLevelsCount / 2);
            else
                return 16;
        }

        /**
         * Translates category type flags into IPlaceId flags. For example, type flags 3 give
         * FLAG_STOP | FLAG_STATION, and type flags 4 give 0.
         */
        public int getPlaceIdFlags(CppContextWrp context) throws TaskException {
            return ((WrpPoiCats.getTypeFlags(tt.getTtBase(context).getPointer(), poiCatInd) & TYPE_FLAG_STOP) != 0 ? IPlaceId.FLAG_STOP : 0)
                | ((WrpPoiCats.getTypeFlags(tt.getTtBase(context).getPointer(), poiCatInd) & TYPE_FLAG_STATION) != 0 ? IPlaceId.FLAG_STATION : 0);
        }

        public CmnPlaces.GroupPoiId getGroupPoiId(CppContextWrp context) throws TaskException {
            return new GroupPoiId(id, getPlaceIdFlags(context));
        }

        /**
         * A zero pointer means the POI has no station and yields null. Otherwise the station
         * pointer is released after its indices are read.
         */
        public CppGroupPoi getStationPoiIfAny(CppContextWrp context) throws TaskException {
            long stationPoiPtr = WrpPois.getStationPoiPtr(tt.getTtBase(context).getPointer(), poiCatInd, poiInd);
            return stationPoiPtr == 0 ? null : createFromPoiPtr(tt, stationPoiPtr, true);
        }

        /**
         * The decision uses the flags of the placeId argument, not this POI's own category flags.
         * A station, or a place that is not a stop, gets null.
         */
        public GroupPoiId getStationPoiIdIfNeeded(CppContextWrp context, CmnPlaces.IPlaceId placeId) throws TaskException {
            // only for stops that are not stations themselves
            if ((placeId.getFlags() & IPlaceId.FLAG_STOP) != 0
                    && (placeId.getFlags() & IPlaceId.FLAG_STATION) == 0) {
                CppGroupPoi stationPoi = getStationPoiIfAny(context);
                return stationPoi != null ? stationPoi.getGroupPoiId(context) : null;
            }
            else {
                return null;
            }
        }

        /**
         * Collects the identifiers of the timetables behind every POI in the group, without
         * duplicates and in first-seen order. The HashSet filters repeats and the builder keeps
         * the order. For example, POIs from timetables A, B, A give [A, B]; a group with no POIs
         * gives an empty list.
         */
        public static ImmutableList<String> getTtIdents(CppContextWrp context, CppGroup group, long groupPoiPtr) throws TaskException {
            ImmutableList.Builder<String> res = ImmutableList.builder();

            HashSet<String> set = new HashSet<String>();

            int count = WrpGroupPoi.getPoisCount(groupPoiPtr);
            for (int i = 0; i < count; i++) {
                long ttBaseCPtr = WrpPoi.getTtBaseCPtr(WrpGroupPoi.getPoiAtCPtr(groupPoiPtr, i));
                String ident = group.getGroupBase(context).getTtBaseByPtr(ttBaseCPtr).getTt().getIdent();
                if (!set.contains(ident)) {
                    set.add(ident);
                    res.add(ident);
                }
            }

            return res.build();
        }

        /**
         * Joins the three parts with "|". For example, ident "x" and stop 7 give "x|" + hash text
         * + "|7".
         */
        public static String encodeStopId(final String ttIdent, final CommonClasses.LargeHash ttCompHash, final int stopInd) {
            return ttIdent + "|" + ttCompHash.toString() + "|" + stopInd;
        }

        /**
         * The "|" is escaped because split takes a regular expression, where a bare "|" means
         * alternation. The three parts round-trip only if neither the ident nor the hash text
         * contains "|". Fewer than three parts throws ArrayIndexOutOfBoundsException, and a
         * non-numeric third part throws NumberFormatException.
         */
        public static CommonClasses.Tripple<String, CommonClasses.LargeHash, Integer> decodeStopId(final String id) {
            String[] parts = id.split("\\|");
            return new CommonClasses.Tripple<String, CommonClasses.LargeHash, Integer>(
                parts[0],
                new CommonClasses.LargeHash(parts[1]),
                Integer.parseInt(parts[2])
            );
        }

        public static String getNameByTag(CppContextWrp context, CppTt tt, int poiCatInd, int poiInd, int tag)
                throws TaskException {
            return CppStringUtils.getFromCpp(
                WrpPois.getNameByTagS(tt.getTtBase(context).getPointer(), poiCatInd, poiInd, tt.getCurrentLangIndex(context.context), tag),
                true
            );
        }
    }

    /**
     * One strategy per kind of place id. Methods returning long build native place objects for
     * autocomplete (Ac), journey search (Fj) or departure search (Fd). Methods taking cptr read a
     * native result back into Java objects.
     */
    public static interface IPlaceIdUtils {
        public IPlaceDesc createPlaceDesc(CmnPlaces.IPlaceId placeId, final CppContextWrp context, CppGroup group) throws TaskException;
        public long createCppAcPlace(CmnPlaces.IPlaceId placeId, final CppContextWrp context, CppGroup group) throws TaskException;
        public AcSuggestion createAcSuggestion(CmnPlaces.IPlaceId placeId, final CppContextWrp context, CppGroup group, long cptr, LocPoint currentLocPoint) throws TaskException;
        public long createCppFjPlace(final CppContextWrp context, IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
                throws TaskException;
        public IFjTransferPlace createTransferPlaceIn(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException;
        public IFjTransferPlace createTransferPlaceOut(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException;
        public long createCppFdPlace(final CppContextWrp context, CmnPlaces.IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
                throws TaskException;
        public IPlaceDesc createPlaceDescFromPm(CmnPlaces.IPlaceId placeId, final CppContextWrp context, CppGroup group, long cptr)
                throws TaskException;
    }

    /**
     * Handles ids naming a group POI. Every method casts the id through get, so passing another
     * kind of id throws ClassCastException.
     */
    public static class GroupPoiIdUtils implements IPlaceIdUtils {
        private IGroupPoiId get(CmnPlaces.IPlaceId placeId) {
            return (IGroupPoiId)placeId;
        }

        /**
         * Fills every description field from an already built native group POI. The station id is
         * derived from placeId's flags via getStationPoiIdIfNeeded.
         */
        public IPlaceDesc createPlaceDesc(final IGroupPoiId placeId, final CppContextWrp context, CppGroup group, long groupPoiCPtr)
                throws TaskException {
            CppGroupPoi poi = CppGroupPoi.createFromPtr(context, group, groupPoiCPtr);
            return new PlaceDesc(
                placeId,
                poi.getFullName(context),
                poi.getLocPoint(context),
                poi.getStyledIcon(context),
                CppGroupPoi.getTtIdents(context, group, groupPoiCPtr),
                poi.getDesc(context),
                poi.getPoiVehicles(context),
                poi.getShowSmallPin(context),
                poi.getPrefferedZoomLevel(context),
                poi.getStationPoiIdIfNeeded(context, placeId)
            );
        }

        /**
         * Builds a temporary native group POI, which is released after the description has been
         * copied into Java values.
         */
        public IPlaceDesc createPlaceDesc(final IPlaceId placeId, final CppContextWrp context, final CppGroup group) throws TaskException {
            return CppDisposer.runThrows(new ICppDisposerBlockThrows<IPlaceDesc>() {
                @Override
                public IPlaceDesc using(CppDisposer disp) throws TaskException {
                    long groupPoiCPtr = disp.addP(CppGroupPoi.createInCpp(context, group, get(placeId).getPoiId()));
                    return GroupPoiIdUtils.this.createPlaceDesc(get(placeId), context, group, groupPoiCPtr);
                }
            });
        }

        /**
         * Creates and releases the native group POI by hand, disposing it right after the
         * autocomplete place is built from it. The autocomplete place pointer itself is returned
         * unreleased.
         */
        public long createCppAcPlace(IPlaceId placeId, final CppContextWrp context, CppGroup group) throws TaskException {
            long groupPtr = WrpGroupPoiGroup.create(group.getGroupBase(context).getPointer(), get(placeId).getPoiId());
            long res = WrpAcPlace.WrpGroupPoi.create(groupPtr);
            WrpGroupPoi.dispose(groupPtr);
            return res;
        }

        /**
         * Reaches the group POI through the suggestion, then its autocomplete place. The shown
         * name and description are the suggestion's formatted text rather than the POI's full name
         * and description, and they are read with false instead of true.
         */
        public AcSuggestion createAcSuggestion(IPlaceId placeId, CppContextWrp context, CppGroup group, long ptr, LocPoint currentLocPoint)
                throws TaskException {
            CppGroupPoi poi = CppGroupPoi.createFromPtr(context, group, WrpAcPlace.WrpGroupPoi.getGroupPoiCPtr(
                WrpAcSuggestion.getAcPlaceCPtr(ptr)
            ));

            String name = CppStringUtils.getFromCpp(WrpAcSuggestion.getFormattedNameCS(ptr), false);
            String desc = CppStringUtils.getFromCpp(WrpAcSuggestion.getFormattedDescCS(ptr), false);

            PlaceDesc place = new PlaceDesc(
                placeId,
                name,
                poi.getLocPoint(context),
                poi.getStyledIcon(context),
                CppGroupPoi.getTtIdents(context, group, WrpAcPlace.WrpGroupPoi.getGroupPoiCPtr(
                    WrpAcSuggestion.getAcPlaceCPtr(ptr)
                )),
                desc,
                poi.getPoiVehicles(context),
                poi.getShowSmallPin(context),
                poi.getPrefferedZoomLevel(context),
                poi.getStationPoiIdIfNeeded(context, placeId)
            );

            return new AcSuggestion(place, name, desc);
        }


        /**
         * Same creation as CppGroupPoi.createInCpp, written inline. The group POI is released when
         * the block ends, after the journey place has been built from it.
         */
        public long createCppFjPlace(final CppContextWrp context, IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
                throws TaskException {
            return CppDisposer.runThrows(new ICppDisposerBlockThrows<Long>() {
                @Override
                public Long using(CppDisposer disp) throws TaskException {
                    long groupPoiPtr = disp.addP(CppNatObjImpl.createMustDispose(
                        WrpGroupPoiGroup.create(group.getGroupBase(context).getPointer(), get(placeId).getPoiId()), new ICppExplDisposable() {
                            @Override
                            public void dispose(long cPtr) {
                                WrpGroupPoi.dispose(cPtr);
                            }
                        }));

                    return WrpFjPlace.WrpGroupPoi.create(groupPoiPtr);
                }
            });
        }


        /**
         * Reads the transfer's incoming place type and pointer; createTransferPlaceOut does the
         * same with the outgoing ones.
         */
        public IFjTransferPlace createTransferPlaceIn(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException {
            return createTransferPlace(placeId, context, group,
                WrpFjJourneySection.WrpTransfer.getInPlaceType(cptr),
                WrpFjJourneySection.WrpTransfer.getInPlaceCPtr(cptr)
            );
        }

        public IFjTransferPlace createTransferPlaceOut(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException {
            return createTransferPlace(placeId, context, group,
                WrpFjJourneySection.WrpTransfer.getOutPlaceType(cptr),
                WrpFjJourneySection.WrpTransfer.getOutPlaceCPtr(cptr)
            );
        }

        /**
         * Type 0 means cptr points to a stop, and type 1 means it is a journey group POI place.
         * Any other type throws a RuntimeException. The result carries only the full name and
         * location in the timetable's current language.
         */
        private IFjTransferPlace createTransferPlace(IPlaceId placeId, CppContextWrp context, CppGroup group, int type, long cptr)
                throws TaskException {
            CppGroupPoi poi;
            if (type == 0)
                poi = CppGroupPoi.createFromStopPtr(context, group, cptr);
            else if (type == 1)
                poi = CppGroupPoi.createFromPtr(context, group, WrpFjPlace.WrpGroupPoi.getGroupPoiCPtr(cptr));
            else
                throw new RuntimeException("Not implemented");

            long ttBase = poi.getTt().getTtBase(context).getPointer();
            int langInd = poi.getTt().getCurrentLangIndex(context.context);

            return new FjTransferPlace(
                placeId,
                CppStringUtils.getFromCpp(WrpPois.generateFullNameS(ttBase, poi.getPoiCatInd(), poi.getPoiInd(), langInd), true),
                CppLocationUtils.getLocPointFromCpp(WrpPois.getLocationPtr(ttBase, poi.getPoiCatInd(), poi.getPoiInd()), true)
            );
        }

        /**
         * Mirrors createCppFjPlace, but wraps the group POI as a departure search place.
         */
        public long createCppFdPlace(final CppContextWrp context, CmnPlaces.IPlaceId placeId, CppGroup group, LocPoint currentLocPoint)
                throws TaskException {
            return CppDisposer.runThrows(new ICppDisposerBlockThrows<Long>() {
                @Override
                public Long using(CppDisposer disp) throws TaskException {
                    long groupPoiPtr = disp.addP(CppNatObjImpl.createMustDispose(
                        WrpGroupPoiGroup.create(group.getGroupBase(context).getPointer(), get(placeId).getPoiId()), new ICppExplDisposable() {
                            @Override
                            public void dispose(long cPtr) {
                                WrpGroupPoi.dispose(cPtr);
                            }
                        }));

                    return WrpFdPlace.WrpGroupPoi.create(groupPoiPtr);
                }
            });
        }


        /**
         * The group POI pointer is read out of the map place and not released here. The
         * description is filled the same way as in createPlaceDesc.
         */
        public IPlaceDesc createPlaceDescFromPm(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException {
            long groupPoiPtr = WrpPmPlace.WrpGroupPoi.getGroupPoiCPtr(cptr);
            CppGroupPoi poi = CppGroupPoi.createFromPtr(context, group, groupPoiPtr);
            return new PlaceDesc(
                    placeId,
                    poi.getFullName(context),
                    poi.getLocPoint(context),
                    poi.getStyledIcon(context),
                    CppGroupPoi.getTtIdents(context, group, groupPoiPtr),
                    poi.getDesc(context),
                    poi.getPoiVehicles(context),
                    poi.getShowSmallPin(context),
                    poi.getPrefferedZoomLevel(context),
                    poi.getStationPoiIdIfNeeded(context, placeId)
            );
        }
    }

    /**
     * Handles custom places, which carry their own name, location, description and timetable
     * identifiers. The place object itself is returned as its description and as a transfer place.
     */
    public static class CustomPlaceUtils implements IPlaceIdUtils {
        private ICustomPlace get(IPlaceId placeId) {
            return (ICustomPlace)placeId;
        }

        public IPlaceDesc createPlaceDesc(IPlaceId placeId, CppContextWrp context, CppGroup group) throws TaskException {
            return get(placeId);
        }

        /**
         * Passes LocPoint.INVALID to getLocPoint, whereas the journey and departure paths pass
         * currentLocPoint. The description is prefixed with the class's simple name and "|", so
         * class Foo with description "x" gives "Foo|x".
         */
        public long createCppAcPlace(IPlaceId placeId, CppContextWrp context, CppGroup group) throws TaskException {
            CppNatObj name = CppStringUtils.create(get(placeId).getName(context.context));
            CppNatObj locPoint = CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(LocPoint.INVALID));
            CppNatObj desc = CppStringUtils.create(placeId.getClass().getSimpleName() + "|" + get(placeId).getDesc(context.context));

            // Timetable identifiers that the group does not contain are skipped, so the index
            // array can be shorter than the identifier list, or empty.
            ArrayList<Integer> ttIndList = new ArrayList<Integer>();
            for (String ttIdent : get(placeId).getTtIdents(context.context)) {
                if (group.containsTtByIdent(ttIdent))
                    ttIndList.add(group.getTtIndByIdent(ttIdent));
            }

            // Copies the indices into an int array for the native call, which also takes the
            // length as a separate argument.
            int[] ttInds = new int[ttIndList.size()];
            for (int i = 0; i < ttIndList.size(); i++) ttInds[i] = ttIndList.get(i);

            long res = WrpAcPlace.WrpNamedPlace.create(name.getPointer(), locPoint.getPointer(), desc.getPointer(), ttInds, ttInds.length);

            // The temporary name, location and description objects are released only after the
            // native place has been created from them.
            name.dispose(); locPoint.dispose(); desc.dispose();

            return res;
        }

        /**
         * The name comes from the suggestion's formatted text, while the description comes from
         * the custom place itself.
         */
        public AcSuggestion createAcSuggestion(IPlaceId placeId, CppContextWrp context, CppGroup group, long ptr, LocPoint currentLocPoint)
                throws TaskException {
            return new AcSuggestion(
                get(placeId),
                CppStringUtils.getFromCpp(WrpAcSuggestion.getFormattedNameCS(ptr), false),
                get(placeId).getDesc(context.context)
            );
        }

        /**
         * The native location is a temporary released when the block ends; only the journey place
         * pointer is returned.
         */
        public long createCppFjPlace(final CppContextWrp context, final IPlaceId placeId, CppGroup group, final LocPoint currentLocPoint)
                throws TaskException {
            return CppDisposer.run(new ICppDisposerBlock<Long>() {
                @Override
                public Long using(CppDisposer disp) {
                    long locPointPtr = disp.addP(CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(currentLocPoint)));
                    return WrpFjPlace.WrpLocation.create(locPointPtr);
                }
            });
        }

        /**
         * Requires the custom place to also implement IFjTransferPlace, otherwise
         * ClassCastException; the transfer pointer is not read.
         */
        public IFjTransferPlace createTransferPlaceIn(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException {
            return (IFjTransferPlace)get(placeId);
        }

        public IFjTransferPlace createTransferPlaceOut(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException {
            return (IFjTransferPlace)get(placeId);
        }

        public long createCppFdPlace(final CppContextWrp context, final CmnPlaces.IPlaceId placeId, CppGroup group, final LocPoint currentLocPoint)
                throws TaskException {
            return CppDisposer.run(new ICppDisposerBlock<Long>() {
                @Override
                public Long using(CppDisposer disp) {
                    long locPointPtr = disp.addP(CppLocationUtils.createCppLocPoint(get(placeId).getLocPoint(currentLocPoint)));
                    return WrpFdPlace.WrpLocation.create(locPointPtr);
                }
            });
        }

        public IPlaceDesc createPlaceDescFromPm(IPlaceId placeId, CppContextWrp context, CppGroup group, long cptr)
                throws TaskException {
            return get(placeId);
        }

        /**
         * Takes an ICppContext directly rather than a wrapper. The name and location objects are
         * released after the map custom place is created from them.
         */
        public long createCppPmCustomPlace(final ICustomPlace customPlace, final ICppContext context) {
            return CppDisposer.run(new ICppDisposerBlock<Long>() {
                @Override
                public Long using(CppDisposer disp) {
                    long namePtr = disp.addP(CppStringUtils.create(customPlace.getName(context)));
                    long locPointPtr = disp.addP(CppLocationUtils.createCppLocPoint(customPlace.getLocPoint(LocPoint.INVALID)));
                    return WrpPmPlace.WrpCustomPlace.create(namePtr, locPointPtr);
                }
            });
        }
    }
}
