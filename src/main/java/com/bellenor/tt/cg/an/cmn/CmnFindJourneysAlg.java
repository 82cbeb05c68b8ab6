/*
 * Request, result and data types that travel through ApiDataInput and ApiDataOutput. Each concrete
 * type pairs a save method with a stream constructor that must read the fields back in the same
 * order. A request is an FjFindJourneysParam holding an FjAlgId and FjCommonParams: a path of
 * FjPlaceList steps, a start time rounded to the minute, and FjAlgParams slot arrays for the group
 * and for each category. The answer, FjFindJourneysResult, lists FjJourney objects whose sections
 * are FjTransfer or trip sections. FjFindSiblingTripsParam asks for neighbouring trips of one trip
 * section; FjTripSectionWrp can grow such a list at either end while tracking an original and a
 * current index. Several readers branch on getDataAppVersionCode to accept older stream layouts.
 */
package com.bellenor.tt.cg.an.cmn;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.itemsEqual;
import static com.bellenor.liban.utils.EqualsUtils.itemsHashCode;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiIncompatibleDataVersion;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CommonClasses.IntArrayWrp;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFindDeparturesAlg.FdAlgId;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.IJourneySectionDetail;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceWithLoc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneyWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripOnlineInfoSpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ServiceName;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnDateTimeUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnFindJourneysAlg
{
    // ------------------------------------------------------------------------
	// -------------------------[    ALGORITMY hledani spojeni    ]-------------------------
	// ------------------------------------------------------------------------
    
    public static abstract class FjAlgId extends ApiParcelable
    {
        /**
         * The only field the base identity covers: hashCode and equals below look at nothing else.
         * It is written with writeWithName and read back through readParcelableWithName, so the
         * reader can rebuild whatever concrete IGroupId was stored.
         */
        public final IGroupId groupId;

        public FjAlgId(IGroupId groupId)
        {
            this.groupId = groupId;
        }
        
        public FjAlgId(ApiDataInput source)
        {
            // The cast assumes the named object at this stream position is an IGroupId; any other
            // type raises ClassCastException here.
            this.groupId = (IGroupId)source.readParcelableWithName();
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithName(groupId, flags);
        }
        
        public IGroupId getGroupId() { return groupId; }

        @Override
        public int hashCode()
        {
            int hash = 17;
            hash = 29 * hash + hashCodeCheckNull(groupId);
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            // The instanceof test accepts any FjAlgId subclass, so two different subclasses with
            // equal groupId compare equal unless a subclass overrides equals.
            if(!(o instanceof FjAlgId)) return false;
            FjAlgId other = (FjAlgId)o;
            if(other == null) return false;
            
            if(!equalsCheckNull(groupId, other.groupId)) return false;
            
            return true;
        }
    }

    /**
     * One step of the path in FjCommonParams: a list of places plus a flag that the field comment
     * describes as marking the step usable for interchange. Both fields take part in equality and
     * the cached hash.
     */
    public static class FjPlaceList extends ApiParcelable
    {
        /**
         * Used by readers such as readImmutableList(FjPlaceList.CREATOR) in FjCommonParams to
         * rebuild path entries from the stream.
         */
        public static final ApiCreator<FjPlaceList> CREATOR = new ApiCreator<FjPlaceList>()
        {
            @Override
            public FjPlaceList create(ApiDataInput source) { return new FjPlaceList(source); }
            @Override
            public FjPlaceList[] newArray(int size) { return new FjPlaceList[size]; }
        };

        /**
         * Written with writeWithNames and read with readImmutableListWithNames, so each element
         * keeps its concrete IPlaceId class across the stream.
         */
        public final ImmutableList<IPlaceId> places;
        public final boolean isPlaceOfinterchange; // indikuje, jestli dané místo lze brát jako přestupní
        
        /**
         * Cached hash; HASHCODE_INVALID means not yet computed. hashCode never stores that
         * sentinel, so the mix runs at most once per instance.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;

        public FjPlaceList(ImmutableList<IPlaceId> places, boolean isPlaceOfinterchange)
        {
            this.places = places;
            this.isPlaceOfinterchange = isPlaceOfinterchange;
        }

        public FjPlaceList(ApiDataInput source)
        {
            this.places = source.readImmutableListWithNames();
            this.isPlaceOfinterchange = source.readBoolean();
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithNames(places, flags);
            dest.write(isPlaceOfinterchange);
        }

        @Override
        public int hashCode()
        {
            if(_hash != EqualsUtils.HASHCODE_INVALID) return _hash;
            int hash = 17;
            hash = 29 * hash + itemsHashCode(places);
            hash = 29 * hash + (isPlaceOfinterchange ? 1 : 0);
            // If the mixed value happens to equal the sentinel, the replacement is stored instead.
            // Otherwise the cache would look empty and the hash would be recomputed on every call.
            if(hash == EqualsUtils.HASHCODE_INVALID) hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            _hash = hash;
            return _hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(!(o instanceof FjPlaceList)) return false;
            FjPlaceList other = (FjPlaceList)o;
            if(other == null) return false;
            
            if(!itemsEqual(places, other.places)) return false;
            if(isPlaceOfinterchange != other.isPlaceOfinterchange) return false;
            
            return true;
        }
    }
    
    /**
     * Search inputs shared by every FjFindJourneysParam: path, start time, direction flag,
     * forbidden vehicle category ids, group and per-category algorithm params, user location and
     * two flags. All fields take part in equality and the cached hash, and each clone method
     * rebuilds through the main constructor.
     */
    public static class FjCommonParams extends ApiParcelable
    {
        public static final ApiCreator<FjCommonParams> CREATOR = new ApiCreator<FjCommonParams>()
        {
            @Override
            public FjCommonParams create(ApiDataInput source) { return new FjCommonParams(source); }
            @Override
            public FjCommonParams[] newArray(int size) { return new FjCommonParams[size]; }
        };

        /**
         * Ordered steps of the search; cloneWithSwitchedDir reverses this order and leaves
         * everything else as it is.
         */
        public final ImmutableList<FjPlaceList> path;
        /**
         * Only the main constructor rounds. The stream constructor takes the stored value as it
         * is.
         */
        public final DateTime startDateTime; // zaokrouhluje se na celou minutu
        
        /**
         * A count of minutes: cloneForNextJourneys and cloneForPrevJourneys apply it through
         * plusMinutes.
         */
        public final int usableJourneysStartTimeOffset;
        public final boolean byArrival;
        public final ImmutableList<Integer> forbiddenVehCatIds;
        /**
         * Group-level slot array; equality compares every slot, so two otherwise equal requests
         * differ if any slot differs.
         */
        public final FjAlgParams groupAlgParams;
        /**
         * Category-specific overrides, one FjCommonParamsTtCat each; compared element by element
         * in order, so the same entries in another order are not equal.
         */
        public final ImmutableList<FjCommonParamsTtCat> paramsTtCats;
        public final LocPoint currentLocPoint; // aktuální loc point usera
        public final boolean ignoreLicense;
        public final boolean loadSiblings;

        /**
         * Same cache scheme as in FjPlaceList: HASHCODE_INVALID marks an uncomputed hash.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;

        public FjCommonParams(ImmutableList<FjPlaceList> path, DateTime startDateTime, int usableJourneysStartTimeOffset, boolean byArrival,
                ImmutableList<Integer> forbiddenVehCatIds, FjAlgParams groupAlgParams, ImmutableList<FjCommonParamsTtCat> paramsTtCats,
                LocPoint currentLocPoint, boolean ignoreLicense, boolean loadSiblings)
        {
            this.path = path;
            // Rounding here makes two requests that differ only in seconds equal, with equal
            // hashes, since equals and hashCode both use this field.
            this.startDateTime = CmnDateTimeUtils.roundToMinute(startDateTime);
            this.usableJourneysStartTimeOffset = usableJourneysStartTimeOffset;
            this.byArrival = byArrival;
            this.forbiddenVehCatIds = forbiddenVehCatIds;
            this.groupAlgParams = groupAlgParams;
            this.paramsTtCats = paramsTtCats;
            this.currentLocPoint = currentLocPoint;
            this.ignoreLicense = ignoreLicense;
            this.loadSiblings = loadSiblings;
        }

        public FjCommonParams(ApiDataInput source)
        {
            // Read order mirrors save field by field. A new field must be added to both methods at
            // the same position, and older streams need a getDataAppVersionCode guard like the
            // other readers in this class.
            this.path = source.readImmutableList(FjPlaceList.CREATOR);
            this.startDateTime = source.readDateTime();
            this.usableJourneysStartTimeOffset = source.readInt();
            this.byArrival = source.readBoolean();
            this.forbiddenVehCatIds = source.readIntegers();
            this.groupAlgParams = source.readObject(FjAlgParams.CREATOR);
            this.paramsTtCats = source.readImmutableList(FjCommonParamsTtCat.CREATOR);
            this.currentLocPoint = source.readObject(LocPoint.CREATOR);
            this.ignoreLicense = source.readBoolean();
            this.loadSiblings = source.readBoolean();
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.write(path, flags);
            dest.write(startDateTime);
            dest.write(usableJourneysStartTimeOffset);
            dest.write(byArrival);
            dest.writeIntegers(forbiddenVehCatIds);
            dest.write(groupAlgParams, flags);
            dest.write(paramsTtCats, flags);
            dest.write(currentLocPoint, flags);
            dest.write(ignoreLicense);
            dest.write(loadSiblings);
        }

        @Override
        public int hashCode()
        {
            if(_hash != EqualsUtils.HASHCODE_INVALID) return _hash;
            int hash = 17;
            // Folds every field with multiplier 29, in the same order that equals compares them.
            hash = 29 * hash + itemsHashCode(path);
            hash = 29 * hash + hashCodeCheckNull(startDateTime);
            hash = 29 * hash + usableJourneysStartTimeOffset;
            hash = 29 * hash + (byArrival ? 1 : 0);
            hash = 29 * hash + itemsHashCode(forbiddenVehCatIds);
            hash = 29 * hash + hashCodeCheckNull(groupAlgParams);
            hash = 29 * hash + itemsHashCode(paramsTtCats);
            hash = 29 * hash + hashCodeCheckNull(currentLocPoint);
            hash = 29 * hash + (ignoreLicense ? 1 : 0);
            hash = 29 * hash + (loadSiblings ? 1 : 0);
            if(hash == EqualsUtils.HASHCODE_INVALID) hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            _hash = hash;
            return _hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(!(o instanceof FjCommonParams)) return false;
            FjCommonParams other = (FjCommonParams)o;
            if(other == null) return false;

            if(!itemsEqual(path, other.path)) return false;
            if(!equalsCheckNull(startDateTime, other.startDateTime)) return false;
            if(usableJourneysStartTimeOffset != other.usableJourneysStartTimeOffset) return false;
            if(byArrival != other.byArrival) return false;
            if(!itemsEqual(forbiddenVehCatIds, other.forbiddenVehCatIds)) return false;
            if(!equalsCheckNull(groupAlgParams, other.groupAlgParams)) return false;
            if(!itemsEqual(paramsTtCats, other.paramsTtCats)) return false;
            if(!equalsCheckNull(currentLocPoint, other.currentLocPoint)) return false;
            if(ignoreLicense != other.ignoreLicense) return false;
            if(loadSiblings != other.loadSiblings) return false;

            return true;
        }
        
        /**
         * Changes only the license flag. Passing through the main constructor rounds startDateTime
         * again, which leaves an already rounded value unchanged.
         */
        public FjCommonParams cloneWithIgnoreLicense(boolean ignoreLicense)
        {
            return new FjCommonParams(this.path, this.startDateTime, this.usableJourneysStartTimeOffset, this.byArrival, 
                    this.forbiddenVehCatIds, this.groupAlgParams, this.paramsTtCats, this.currentLocPoint, ignoreLicense, this.loadSiblings);
        }
        
        /**
         * The new start time is rounded by the main constructor. For example, 10:03:40 becomes a
         * whole-minute value before it is stored.
         */
        public FjCommonParams cloneWithDiffTimeAndByArrival(DateTime startDateTime, int usableJourneysStartTimeOffset, boolean byArrival)
        {
            return new FjCommonParams(this.path, startDateTime, usableJourneysStartTimeOffset, byArrival, 
                    this.forbiddenVehCatIds, this.groupAlgParams, this.paramsTtCats, this.currentLocPoint, this.ignoreLicense, this.loadSiblings
                    );   
        }
        
        /**
         * Builds the reversed path by walking indices from last to first: a path [A, B, C] becomes
         * [C, B, A]. Start time, byArrival and all other fields are kept.
         */
        public FjCommonParams cloneWithSwitchedDir()
        {
            ImmutableList.Builder<FjPlaceList> switchedPath = ImmutableList.builder();
            for(int i = path.size() - 1; i >= 0; i--)
                switchedPath.add(path.get(i));
            return clone(switchedPath.build());
        }
        
        /**
         * Despite the parameter name, any path is accepted; all other fields are copied from this
         * instance.
         */
        public FjCommonParams clone(ImmutableList<FjPlaceList> switchedPath)
        {
            return new FjCommonParams(switchedPath, this.startDateTime, this.usableJourneysStartTimeOffset, this.byArrival, 
                    this.forbiddenVehCatIds, this.groupAlgParams, this.paramsTtCats, this.currentLocPoint, this.ignoreLicense, this.loadSiblings);
        }
    }
    
    /**
     * Fixed-length int slot array in which -1 means unset. The named index constants pick slots,
     * and the accessors below turn slots into Duration or boolean values. The stream format
     * compresses runs of equal slots into (count, value) pairs.
     */
    public static class FjAlgParams extends ApiParcelable
    {
        private static final String TAG = FjAlgParams.class.getSimpleName();
        
        public static final ApiCreator<FjAlgParams> CREATOR = new ApiCreator<FjAlgParams>() {
            @Override
            public FjAlgParams create(ApiDataInput source) { return new FjAlgParams(source); }
            @Override
            public FjAlgParams[] newArray(int size) { return new FjAlgParams[size]; }
        };
        
        /**
         * Number of slots in every array built here; shorter arrays read from a stream are padded
         * up to this length.
         */
        public static final int DEFAULT_LENGTH = 81;
        /**
         * This and the following constants are slot indices, not values; the trailing notes give
         * the unit of the value stored in that slot.
         */
        public static final int MIN_INTERCHANGE_TIME = 4;  // in minutes
        public static final int MAX_TRANSFER_TIME_32 = 8; // in seconds
        public static final int MAX_TRANSFER_TIME_BEGIN_END_32 = 10; // in seconds
        public static final int MAX_TRANSFER_TIME_BEGIN_END_FROM_LOC_ACCURATE_32 = 16; // in seconds
        public static final int MAX_TRANSFER_TIME_BEGIN_END_FROM_LOC_INACCURATE_32 = 17; // in seconds
        /**
         * Slot 0 also serves the 127 checks in createArrayWtDefaultValues and in the stream
         * constructor.
         */
        public static final int MAX_INTERCHANGES = 0;
        
        // Barrier
        public static final int ONLY_BARRIER_FREE_STOPS = 75;   
        public static final int ONLY_TRAIN_BIKE_TRANSPORT = 77;   
        public static final int ONLY_TRAIN_CHILDREN_TRANSPORT = 78;   
        public static final int ONLY_TRAIN_WHEELCHAIR_TRANSPORT = 76; 
        
        public static final int ONLY_BARRIER_FREE_TRIPS = 80;   
        
        /**
         * Slot values; -1 marks an unset slot for hasDefaultValues and the Duration accessors.
         */
        private final IntArrayWrp values;
        
        /**
         * Every slot -1, so hasDefaultValues returns true for this instance.
         */
        public static final FjAlgParams DEFAULT = new FjAlgParams(new IntArrayWrp(createArrayWtDefaultValues()));
        
        /**
         * Java zero-fills a new int array, and the loop below decrements each slot once, so every
         * slot ends at -1.
         */
        public static int[] createArrayWtDefaultValues()
        {
            int[] values = new int[DEFAULT_LENGTH];
            // Logged before the decrement, so these first three values show the fresh array
            // contents.
            LogUtils.d(TAG, "createArrayWtDefaultValues(begin): " + values[0] + ", " + values[1] + ", " + values[2] + "...");
            for(int i = 0; i < DEFAULT_LENGTH; i++) values[i]--;
            LogUtils.d(TAG, "createArrayWtDefaultValues(end): " + values[0] + ", " + values[1] + ", " + values[2] + "...");
            
            // ochrana proti chybe, kdy se values[] v nekterych pripadech nenaplni -1, ale 127 - detekuje se a vypise do logu
            if(values[0] == 127)
            {
                // A first slot reading 127 after the decrement is treated as bad data: the method
                // logs an error and tries once to correct it.
                LogUtils.e(TAG, "createArrayWtDefaultValues: WRONG VALUES!!");
                
                // pokusim se to aspon nejak opravit
                for(int i = 0; i < DEFAULT_LENGTH; i++) values[i] -= 128;
                // The loop above subtracted 128 from every slot, taking 127 to -1. If slot 0 still
                // reads 127, the method throws a RuntimeException instead of returning.
                LogUtils.d(TAG, "createArrayWtDefaultValues after trying to fix: " + values[0] + ", " + values[1] + ", " + values[2] + "...");
                
                if(values[0] == 127) throw new RuntimeException("FjAlgParams.createArrayWtDefaultValues: WRONG VALUES!!!");
            }
            return values;
        }
        
        /**
         * Starts from an all -1 array; each Duration is applied only when it is not negative, and
         * each true flag sets its slot to 1. For example, a minInterchangeTime of 150 s truncates
         * to 2 in the minutes slot, and a maxTransferTime of 90 s stores 90 in the seconds slot.
         */
        public static FjAlgParams createForTt(Duration minInterchangeTime, Duration maxTransferTime, Duration maxTransferTimeBeginEnd,
                boolean onlyBarrierTrips, boolean onlyBarrierStops, boolean onlyTrainWheelchairTransport, boolean onlyTrainBikeTransport,
                boolean onlyTrainChildrenTransport)
        {
            int[] values = createArrayWtDefaultValues();

            // The (int) casts narrow the long results; getStandardMinutes and getStandardSeconds
            // already drop any partial unit.
            if(minInterchangeTime.getMillis() >= 0) values[MIN_INTERCHANGE_TIME] = (int)minInterchangeTime.getStandardMinutes();
            if(maxTransferTime.getMillis() >= 0) values[MAX_TRANSFER_TIME_32] = (int)maxTransferTime.getStandardSeconds();
            // One begin/end duration fills all three begin/end slots through a chained assignment.
            if(maxTransferTimeBeginEnd.getMillis() >= 0)
                values[MAX_TRANSFER_TIME_BEGIN_END_32] =
                values[MAX_TRANSFER_TIME_BEGIN_END_FROM_LOC_ACCURATE_32] =
                values[MAX_TRANSFER_TIME_BEGIN_END_FROM_LOC_INACCURATE_32] = (int)maxTransferTimeBeginEnd.getStandardSeconds();
            if(onlyBarrierTrips) values[ONLY_BARRIER_FREE_TRIPS] = 1;
            if(onlyBarrierStops) values[ONLY_BARRIER_FREE_STOPS] = 1;
            if(onlyTrainWheelchairTransport) values[ONLY_TRAIN_WHEELCHAIR_TRANSPORT] = 1;
            if(onlyTrainBikeTransport) values[ONLY_TRAIN_BIKE_TRANSPORT] = 1;
            if(onlyTrainChildrenTransport) values[ONLY_TRAIN_CHILDREN_TRANSPORT] = 1;
            
            LogUtils.d(TAG, "createForTt - int[]: " + values[0] + ", " + values[1] + ", " + values[2] + "...");
            IntArrayWrp _tmp = new IntArrayWrp(values, true);
            LogUtils.d(TAG, "createForTt - IntArrayWrp: " + _tmp.valueAt(0) + ", " + _tmp.valueAt(1) + ", " + _tmp.valueAt(2) + "...");
            return new FjAlgParams(_tmp);
        }
        
        /**
         * Changes only slot 0; a negative maxInterchanges leaves it at -1 (unset).
         */
        public static FjAlgParams createForGroup(int maxInterchanges)
        {
            int[] values = createArrayWtDefaultValues();
            
            if(maxInterchanges >= 0) values[MAX_INTERCHANGES] = maxInterchanges;
            
            LogUtils.d(TAG, "createForGroup - int[]: " + values[0] + ", " + values[1] + ", " + values[2] + "...");
            IntArrayWrp _tmp = new IntArrayWrp(values, true);
            LogUtils.d(TAG, "createForGroup - IntArrayWrp: " + _tmp.valueAt(0) + ", " + _tmp.valueAt(1) + ", " + _tmp.valueAt(2) + "...");
            return new FjAlgParams(_tmp);
        }
 
        public FjAlgParams(IntArrayWrp values)
        {
            LogUtils.d(TAG, "FjAlgParams - IntArrayWrp: " + values.valueAt(0) + ", " + values.valueAt(1) + ", " + values.valueAt(2) + "...");
            this.values = values;
        }
        
        /**
         * For data versions below 38 the whole IntArrayWrp is read as one object. Newer streams
         * hold a slot count followed by (repeat count, value) pairs, read until the count is
         * reached: the stream 4, 2, -1, 1, 4, 1, -1 yields [-1, -1, 4, -1].
         */
        public FjAlgParams(ApiDataInput source)
        {
            IntArrayWrp values;
            // od datove verze 38 se hodnoty ukladaji jako sekvence dvojic (pocet opakovani, hodnota)
            if(source.getDataAppVersionCode() < 38) values = source.readObject(IntArrayWrp.CREATOR);
            else
            {
                int valuesCnt = source.readInt();
                int[] valuesArr = new int[valuesCnt];
                
                int ind = 0;
                while(ind < valuesCnt)
                {
                    int valueReps = source.readInt();
                    int value = source.readInt();
                    // A pair whose repeat count runs past valuesCnt throws
                    // ArrayIndexOutOfBoundsException.
                    for(int j = 0; j < valueReps; j++) valuesArr[ind++] = value;
                }
                values = new IntArrayWrp(valuesArr, true);
            }

            // pro porovnavani vice algParams je nutne, aby vsechny mely stejne rozsahy hodnot, tzn. pokud nektery ne, tak zde doplnit defaulty
            if(values.size() < DEFAULT_LENGTH)
            {
                // The stored values are copied over a fresh default array. For example, 5 stored
                // slots keep their values and slots 5 to 80 become -1; arrays already at or above
                // DEFAULT_LENGTH are kept as they are.
                int[] newValues = createArrayWtDefaultValues();
                for(int i = 0; i < values.size(); i++) newValues[i] = values.valueAt(i);
                values = new IntArrayWrp(newValues);
            }
            // kdyz jsou prvni dve hodnoty 127, jde o chybna data - pouziji se default hodnoty
            if(values.valueAt(0) == 127 && values.valueAt(1) == 127)
            {
                // When slots 0 and 1 both read 127, every stored slot is discarded and the array
                // is reset to all -1.
                values = new IntArrayWrp(createArrayWtDefaultValues());
            }
            this.values = values;
            
            LogUtils.d(TAG, "FjAlgParams(ApiDataInput) - IntArrayWrp: " + values.valueAt(0) + ", " + values.valueAt(1) + ", " + values.valueAt(2) + "...");
        }
        
        /**
         * Run-length encoding that the stream constructor decodes. For example, [-1, -1, 4, -1] is
         * written as 4, then the pairs (2, -1), (1, 4), (1, -1). An empty array writes only the
         * count 0.
         */
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            // hodnoty se ukladaji jako sekvence dvojic (pocet opakovani, hodnota)
            final int cnt = values.size();
            int reps = 0;
            // Starting from the first slot's value means the first iteration counts a repeat
            // instead of emitting an empty pair.
            int value = cnt > 0 ? values.valueAt(0) : -1;

            dest.write(cnt);
            for(int i = 0; i < cnt; i++)
            {
                // pokud nastala zmena hodnoty, ulozim aktualni pocet opakovani posledni hodnoty
                final int newValue = values.valueAt(i);
                if(newValue != value)
                {
                    // A change of value ends the current run, so its count and value are written
                    // before a new run of length 1 starts.
                    dest.write(reps);
                    dest.write(value);
                    value = newValue;
                    reps = 1;
                }
                else reps++;
            }
            // kdyz nastaly nejake opakovani, ulozim je
            if(reps > 0)
            {
                // Writes the last open run; reps is zero only when cnt is 0.
                dest.write(reps);
                dest.write(value);
            }
        }

        /**
         * Returns the held wrapper itself, the same object that equals and hashCode inspect.
         */
        public IntArrayWrp getValues()
        {
            return values;
        }
        
        @Override
        public int hashCode()
        {
            // Not cached, unlike FjPlaceList and FjCommonParams, so each call rehashes the
            // wrapper.
            int hash = 17;
            hash = 29 * hash + hashCodeCheckNull(values);
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(!(o instanceof FjAlgParams)) return false;
            FjAlgParams other = (FjAlgParams)o;
            if(other == null) return false;
            
            if(!equalsCheckNull(this.values, other.values)) return false;
            
            return true;
        }
        
        // --------------------------------
        
        public boolean hasDefaultValues()
        {
            // True when every slot is -1, and also for an empty array.
            final int cnt = values.size();
            for(int i = 0; i < cnt; i++) if(values.valueAt(i) != -1) return false;
            return true;
        }
        
        /**
         * -1 maps to CmnConstants.MIN_VALUE_DURATION as the unset marker; any other value is taken
         * as minutes, so 4 becomes a 4-minute Duration.
         */
        public Duration createMinInterchangeTime()
        {
            final int mins = values.valueAt(MIN_INTERCHANGE_TIME);
            return mins == -1 ? CmnConstants.MIN_VALUE_DURATION : Duration.standardMinutes(mins);
        }
        
        /**
         * Same mapping as createMinInterchangeTime, but the slot holds seconds.
         */
        public Duration createMaxTransferTime()
        {
            final int secs = values.valueAt(MAX_TRANSFER_TIME_32);
            return secs == -1 ? CmnConstants.MIN_VALUE_DURATION : Duration.standardSeconds(secs);
        }
        
        /**
         * Reads only the MAX_TRANSFER_TIME_BEGIN_END_32 slot; no accessor in this class reads the
         * two location-based begin/end slots that createForTt fills alongside it.
         */
        public Duration createMaxTransferTimeBeginEnd()
        {
            final int secs = values.valueAt(MAX_TRANSFER_TIME_BEGIN_END_32);
            return secs == -1 ? CmnConstants.MIN_VALUE_DURATION : Duration.standardSeconds(secs);
        }

        /**
         * Returns the raw slot, so -1 means unset.
         */
        public int getMaxInterchanges()
        {
            return values.valueAt(MAX_INTERCHANGES);
        }
        
        public boolean isOnlyBarrierFreeTrips()
        {
            // The test is greater than zero, so both -1 (unset) and 0 give false; createForTt
            // writes 1 for true.
            return values.valueAt(ONLY_BARRIER_FREE_TRIPS) > 0;
        }
        
        public boolean isOnlyBarrierFreeStops()
        {
            return values.valueAt(ONLY_BARRIER_FREE_STOPS) > 0;
        }
        
        public boolean isOnlyTrainWheelchairTransport()
        {
            return values.valueAt(ONLY_TRAIN_WHEELCHAIR_TRANSPORT) > 0;
        }
        
        public boolean isOnlyTrainChildrenTransport()
        {
            return values.valueAt(ONLY_TRAIN_CHILDREN_TRANSPORT) > 0;
        }
        
        public boolean isOnlyTrainBikeTransport()
        {
            return values.valueAt(ONLY_TRAIN_BIKE_TRANSPORT) > 0;
        }
        
        // --------------------------------
        
        public FjAlgParams cloneWtMaxInterchanges(int maxInterchanges)
        {
            // Returns this when the value is unchanged; otherwise it builds new params from
            // values.cloneWith, which replaces only slot 0.
            if(maxInterchanges != getMaxInterchanges()) return new FjAlgParams(values.cloneWith(MAX_INTERCHANGES, maxInterchanges));
            else return this;
        }
    }

    /**
     * Per-category parameters: a category id paired with that category's own slot array.
     */
    public static class FjCommonParamsTtCat extends ApiParcelable implements Comparable<FjCommonParamsTtCat>
    {
        public static final ApiCreator<FjCommonParamsTtCat> CREATOR = new ApiCreator<FjCommonParamsTtCat>()
        {
            @Override
            public FjCommonParamsTtCat create(ApiDataInput source) { return new FjCommonParamsTtCat(source); }
            @Override
            public FjCommonParamsTtCat[] newArray(int size) { return new FjCommonParamsTtCat[size]; }
        };

        public final int ttCatId;
        public final FjAlgParams ttAlgParams;

        public FjCommonParamsTtCat(int ttCatId, FjAlgParams ttAlgParams)
        {
            this.ttCatId = ttCatId;
            this.ttAlgParams = ttAlgParams;
        }

        public FjCommonParamsTtCat(ApiDataInput source)
        {
            this.ttCatId = source.readInt();
            // Streams below version 38 hold three Durations instead of a slot array. Java
            // evaluates arguments left to right, so they are read in createForTt's parameter order
            // (minimum interchange, maximum transfer, begin/end), with every flag false.
            if(source.getDataAppVersionCode() < 38)
            {
                this.ttAlgParams = FjAlgParams.createForTt(source.readDuration(), source.readDuration(), source.readDuration(), 
                        false, false, false, false, false);
            }
            else this.ttAlgParams = source.readObject(FjAlgParams.CREATOR);
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.write(ttCatId);
            dest.write(ttAlgParams, flags);
        }
        
        @Override
        public int hashCode()
        {
            int hash = 17;
            hash = 29 * hash + ttCatId;
            hash = 29 * hash + hashCodeCheckNull(ttAlgParams);
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(!(o instanceof FjCommonParamsTtCat)) return false;
            FjCommonParamsTtCat other = (FjCommonParamsTtCat)o;
            if(other == null) return false;

            if(this.ttCatId != other.ttCatId) return false;
            if(!equalsCheckNull(this.ttAlgParams, other.ttAlgParams)) return false;

            return true;
        }

        @Override
        public int compareTo(FjCommonParamsTtCat o)
        {
            // Orders by ttCatId only. Two entries with the same id compare as 0 even when their
            // ttAlgParams differ, although equals would call them different.
            if(this.ttCatId != o.ttCatId) return this.ttCatId < o.ttCatId ? -1 : 1;
            else return 0;
        }
    }

    /**
     * Answer to an FjFindJourneysParam. The fields after fjAlgId are stored only for a valid
     * result, so a result carrying an error has journeys null.
     */
    public static class FjFindJourneysResult extends Result<FjFindJourneysParam>
    {
        public static final ApiCreator<FjFindJourneysResult> CREATOR = new ApiCreator<FjFindJourneysResult>()
        {
            @Override
            public FjFindJourneysResult create(ApiDataInput source) { return new FjFindJourneysResult(source); }
            @Override
            public FjFindJourneysResult[] newArray(int size) { return new FjFindJourneysResult[size]; }
        };

        public final FjAlgId fjAlgId;
        /**
         * createErrorResult sets this to -1.
         */
        public final int pathErrorInd;
        
        /**
         * These two offsets feed cloneForNextJourneys and cloneForPrevJourneys on
         * FjFindJourneysParam.
         */
        public final int nextUsableJourneysStartTimeOffset;
        public final int prevUsableJourneysStartTimeOffset;
        public final ImmutableList<FjJourney> journeys;

        public FjFindJourneysResult(FjFindJourneysParam param, ITaskError error, FjAlgId fjAlgId, int pathErrorInd,
                int nextUsableJourneysStartTimeOffset, int prevUsableJourneysStartTimeOffset, ImmutableList<FjJourney> journeys)
        {
            super(param, error);
            this.fjAlgId = fjAlgId;
            this.pathErrorInd = pathErrorInd;
            this.nextUsableJourneysStartTimeOffset = nextUsableJourneysStartTimeOffset;
            this.prevUsableJourneysStartTimeOffset = prevUsableJourneysStartTimeOffset;
            this.journeys = journeys;
        }

        public FjFindJourneysResult(ApiDataInput source)
        {
            super(source);
            this.fjAlgId = (FjAlgId)source.readParcelableWithName();
            // isValidResult comes from the state restored by super(source). The stream layout
            // depends on it, so this branch must match the one in save.
            if(this.isValidResult())
            {
                this.pathErrorInd = source.readInt();
                this.nextUsableJourneysStartTimeOffset = source.readInt();
                this.prevUsableJourneysStartTimeOffset = source.readInt();
                this.journeys = source.readImmutableList(FjJourney.CREATOR);
            }
            else
            {
                this.pathErrorInd = 0;
                this.nextUsableJourneysStartTimeOffset = 0;
                this.prevUsableJourneysStartTimeOffset = 0;
                this.journeys = null;
            }
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            super.save(dest, flags);
            dest.writeWithName(fjAlgId, flags);
            
            if(this.isValidResult())
            {
                dest.write(pathErrorInd);
                dest.write(nextUsableJourneysStartTimeOffset);
                dest.write(prevUsableJourneysStartTimeOffset);
                dest.write(journeys, flags);
            }
        }
        
        /**
         * Scans journeys for the earliest getOutDateTime. An empty list returns
         * CmnConstants.MAX_VALUE_DATE_TIME_UTC unchanged; on an invalid result journeys is null
         * and the loop throws NullPointerException.
         */
        public DateTime getMinJourneyArrTime()
        {
            DateTime minArrTime = CmnConstants.MAX_VALUE_DATE_TIME_UTC; // max value
            for(FjJourney journey : journeys) if(journey.getOutDateTime().isBefore(minArrTime)) minArrTime = journey.getOutDateTime();
            return minArrTime;
        }
        
        /**
         * Scans journeys for the latest getInDateTime. An empty list returns
         * CmnConstants.MIN_VALUE_DATE_TIME_UTC; it needs a valid result for the same reason as
         * getMinJourneyArrTime.
         */
        public DateTime getMaxJourneyDepTime()
        {
            DateTime maxDepTime = CmnConstants.MIN_VALUE_DATE_TIME_UTC; // min value
            for(FjJourney journey : journeys) if(journey.getInDateTime().isAfter(maxDepTime)) maxDepTime = journey.getInDateTime();
            return maxDepTime;
        }
    }

    /**
     * Answer to an FjFindSiblingTripsParam; trips is stored and read only for a valid result, and
     * is null otherwise.
     */
    public static class FjFindSiblingTripsResult extends Result<FjFindSiblingTripsParam>
    {
        public static final ApiCreator<FjFindSiblingTripsResult> CREATOR = new ApiCreator<FjFindSiblingTripsResult>()
        {
            @Override
            public FjFindSiblingTripsResult create(ApiDataInput source) { return new FjFindSiblingTripsResult(source); }
            @Override
            public FjFindSiblingTripsResult[] newArray(int size) { return new FjFindSiblingTripsResult[size]; }
        };

        public final ImmutableList<FjTripSection> trips;

        public FjFindSiblingTripsResult(FjFindSiblingTripsParam param, ITaskError error, ImmutableList<FjTripSection> trips)
        {
            super(param, error);
            this.trips = trips;
        }

        public FjFindSiblingTripsResult(ApiDataInput source)
        {
            super(source);
            if(this.isValidResult()) this.trips = source.readImmutableList(FjTripSection.CREATOR);
            else this.trips = null;
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            super.save(dest, flags);
            if(this.isValidResult()) dest.write(trips, flags);
        }
    }

    
    // ------------------------------------------------------------------------
	// -------------------------[    PARAMS    ]-------------------------
	// ------------------------------------------------------------------------
    
    public static abstract class FjFindJourneysParam extends Param
    {
        /**
         * Read and written with its type name, so the concrete FjAlgId subclass survives the
         * stream.
         */
        public final FjAlgId fjAlgId;
        public final FjCommonParams commonParams;

        public FjFindJourneysParam(FjAlgId fjAlgId, FjCommonParams commonParams)
        {
            this.fjAlgId = fjAlgId;
            this.commonParams = commonParams;
        }

        public FjFindJourneysParam(ApiDataInput source)
        {
            this.fjAlgId = (FjAlgId)source.readParcelableWithName();
            this.commonParams = source.readObject(FjCommonParams.CREATOR);
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithName(fjAlgId, flags);
            dest.write(commonParams, flags);
        }

        @Override
        public int hashCode()
        {
            int hash = 17;
            hash = 29 * hash + hashCodeCheckNull(fjAlgId);
            hash = 29 * hash + hashCodeCheckNull(commonParams);
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(!(o instanceof FjFindJourneysParam)) return false;
            FjFindJourneysParam other = (FjFindJourneysParam)o;
            if(other == null) return false;

            if(!equalsCheckNull(fjAlgId, other.fjAlgId)) return false;
            if(!equalsCheckNull(commonParams, other.commonParams)) return false;

            return true;
        }
        
        public FjFindJourneysParam cloneWithIgnoreLicense(IFuncClassesFactory funcClassesFactory, boolean ignoreLicense)
        {
            // Every clone goes through the factory, which picks the concrete subclass; fjAlgId is
            // shared and only the common params change.
            return funcClassesFactory.createFjFindJourneysParam(this.fjAlgId, commonParams.cloneWithIgnoreLicense(ignoreLicense));
        }
        
        public FjFindJourneysParam cloneWithSwitchedDir(IFuncClassesFactory funcClassesFactory)
        {
            return funcClassesFactory.createFjFindJourneysParam(this.fjAlgId, commonParams.cloneWithSwitchedDir());
        }
        
        /**
         * Moves the start back by the offset minus one minute and searches by departure. For
         * example, 10:00 with offset 5 becomes 09:56, and the main constructor then rounds it.
         */
        public FjFindJourneysParam cloneForNextJourneys(IFuncClassesFactory funcClassesFactory, DateTime nextStartDateTime, int nextUsableJourneysStartTimeOffset)
        {
            return funcClassesFactory.createFjFindJourneysParam(this.fjAlgId, commonParams.cloneWithDiffTimeAndByArrival(
                nextStartDateTime.plusMinutes(-nextUsableJourneysStartTimeOffset + 1), nextUsableJourneysStartTimeOffset, false));
        }

        /**
         * Moves the start forward by the offset minus one minute and searches by arrival. For
         * example, 10:00 with offset 5 becomes 10:04.
         */
        public FjFindJourneysParam cloneForPrevJourneys(IFuncClassesFactory funcClassesFactory, DateTime prevStartDateTime, int prevUsableJourneysStartTimeOffset)
        {
            return funcClassesFactory.createFjFindJourneysParam(this.fjAlgId, commonParams.cloneWithDiffTimeAndByArrival(
                prevStartDateTime.plusMinutes(prevUsableJourneysStartTimeOffset - 1), prevUsableJourneysStartTimeOffset, true));
        }
        
        public FjFindJourneysParam cloneWithDiffTimeAndByArrival(IFuncClassesFactory funcClassesFactory, DateTime startDateTime,
                int usableJourneysStartTimeOffset, boolean byArrival)
        {
            return funcClassesFactory.createFjFindJourneysParam(this.fjAlgId, 
                    commonParams.cloneWithDiffTimeAndByArrival(startDateTime, usableJourneysStartTimeOffset, byArrival));
        }
        
        @Override
        public FjFindJourneysResult createErrorResult(ITaskError error)
        {
            // Error results carry pathErrorInd -1, zero offsets and null journeys; callers must
            // check validity before reading journeys.
            return new FjFindJourneysResult(this, error, this.fjAlgId, -1, 0, 0, null);
        }
    }

    public static abstract class FjFindSiblingTripsParam extends Param
    {
        public final FdAlgId fdAlgId;
        public final ITripSectionId tripSectionId;
        public final boolean forwards; // true = hledej dale po trase; false = po trase zpet
        /**
         * Plain int with no range check here; it takes part in equality and the cached hash.
         */
        public final int maxTripsCount;
        public final ImmutableList<Integer> forbiddenVehCatIds;

        /**
         * Same cache scheme as FjPlaceList: HASHCODE_INVALID marks an uncomputed hash.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        
        public FjFindSiblingTripsParam(FdAlgId fdAlgId, ITripSectionId tripSectionId, boolean forwards,
                int maxTripsCount, ImmutableList<Integer> forbiddenVehCatIds)
        {
            this.fdAlgId = fdAlgId;
            this.tripSectionId = tripSectionId;
            this.forwards = forwards;
            this.maxTripsCount = maxTripsCount;
            this.forbiddenVehCatIds = forbiddenVehCatIds;
        }

        public FjFindSiblingTripsParam(ApiDataInput source)
        {
            // Streams at data version 93 or below are rejected with ApiIncompatibleDataVersion
            // rather than read.
            if(source.getDataAppVersionCode() <= 93) throw new ApiIncompatibleDataVersion();

            this.fdAlgId = (FdAlgId)source.readParcelableWithName();
            this.tripSectionId = (ITripSectionId)source.readParcelableWithName();
            this.forwards = source.readBoolean();
            this.maxTripsCount = source.readInt();
            this.forbiddenVehCatIds = source.readIntegers();
        }

        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithName(fdAlgId, flags);
            dest.writeWithName(tripSectionId, flags);
            dest.write(forwards);
            dest.write(maxTripsCount);
            dest.writeIntegers(forbiddenVehCatIds);
        }

        @Override
        public int hashCode()
        {
            if(_hash != EqualsUtils.HASHCODE_INVALID) return _hash;
            int hash = 17;
            hash = 29 * hash + hashCodeCheckNull(fdAlgId);
            hash = 29 * hash + hashCodeCheckNull(tripSectionId);
            hash = 29 * hash + (forwards ? 1 : 0);
            hash = 29 * hash + maxTripsCount;
            hash = 29 * hash + itemsHashCode(forbiddenVehCatIds);
            if(hash == EqualsUtils.HASHCODE_INVALID) hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
            _hash = hash;
            return _hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(!(o instanceof FjFindSiblingTripsParam)) return false;
            FjFindSiblingTripsParam other = (FjFindSiblingTripsParam)o;
            if(other == null) return false;

            if(!equalsCheckNull(this.fdAlgId, other.fdAlgId)) return false;
            if(!equalsCheckNull(this.tripSectionId, other.tripSectionId)) return false;
            if(this.forwards != other.forwards) return false;
            if(this.maxTripsCount != other.maxTripsCount) return false;
            if(!itemsEqual(forbiddenVehCatIds, other.forbiddenVehCatIds)) return false;

            return true;
        }

        @Override
        public FjFindSiblingTripsResult createErrorResult(ITaskError error)
        {
            return new FjFindSiblingTripsResult(this, error, null);
        }
    }

    
    // ------------------------------------------------------------------------
	// -------------------------[    DATA classes definition    ]-------------------------
	// ------------------------------------------------------------------------
    
    public static class FjJourney extends ApiParcelable implements IJourneyWtDepArr
    {
        public static final ApiCreator<FjJourney> CREATOR = new ApiCreator<FjJourney>()
        {
            @Override
            public FjJourney create(ApiDataInput source) { return new FjJourney(source); }
            @Override
            public FjJourney[] newArray(int size) { return new FjJourney[size]; }
        };

        /**
         * Mix of FjTransfer and trip sections, written with their type names so each keeps its
         * concrete class. The accessors at the end take in-values from the first section and
         * out-values from the last.
         */
        public final ImmutableList<IFjJourneySection> sections;
        public final Duration timeSpan;
        public final int distance;
        public final Duration transfersTimeSpan; // celkovy cas prestupnich casti cesty
        public final IPlaceId origPlaceIdFrom;
        public final IPlaceId origPlaceIdTo;
        
        public FjJourney(ImmutableList<IFjJourneySection> sections, Duration timeSpan, int distance, Duration transfersTimeSpan,
                IPlaceId origPlaceIdFrom, IPlaceId origPlaceIdTo)
        {
            this.sections = sections;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.transfersTimeSpan = transfersTimeSpan;
            this.origPlaceIdFrom = origPlaceIdFrom;
            this.origPlaceIdTo = origPlaceIdTo;
        }

        public FjJourney(ApiDataInput source)
        {
            this.sections = source.readImmutableListWithNames();
            this.timeSpan = source.readDuration();
            this.distance = source.readInt();
            // Streams at version 93 or below store two DateTime values, which are read and
            // dropped; the three fields after them are derived from the sections.
            if(source.getDataAppVersionCode() <= 93)
            {
                // stare hodnoty se preskoci
                source.readDateTime();
                source.readDateTime();
                long transfersTimeSpanSeconds = 0;
                // Sums the seconds of every non-trip section; for example, transfers of 120 s and
                // 300 s give 420 s.
                for(IFjJourneySection section : sections)
                    if(!section.isTripSection()) transfersTimeSpanSeconds += section.getTimeSpan().getStandardSeconds();
                this.transfersTimeSpan = Duration.standardSeconds(transfersTimeSpanSeconds);
                // Takes the first section's in place and the last section's out place, so an empty
                // section list fails here.
                this.origPlaceIdFrom = sections.get(0).getInPlace().getPlaceId();
                this.origPlaceIdTo = sections.get(sections.size() - 1).getOutPlace().getPlaceId();
            }
            else
            {
                this.transfersTimeSpan = source.readDuration();
                this.origPlaceIdFrom = (IPlaceId)source.readParcelableWithName();
                this.origPlaceIdTo = (IPlaceId)source.readParcelableWithName();
            }
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithNames(sections, flags);
            dest.write(timeSpan);
            dest.write(distance);
            dest.write(transfersTimeSpan);
            dest.writeWithName(origPlaceIdFrom, flags);
            dest.writeWithName(origPlaceIdTo, flags);
        }
        
        @Override
        public Duration getTimeSpan() { return timeSpan; }
        
        @Override
        public int getDistance() { return distance; }
        
        /**
         * This and the three getters below need at least one section; ImmutableList.get throws
         * IndexOutOfBoundsException on an empty list.
         */
        @Override
        public IPlace getInPlace() { return sections.get(0).getInPlace(); }

        @Override
        public IPlace getOutPlace() { return sections.get(sections.size() - 1).getOutPlace(); }
        
        @Override
        public DateTime getInDateTime() { return sections.get(0).getInDateTime(); }

        @Override
        public DateTime getOutDateTime() { return sections.get(sections.size() - 1).getOutDateTime(); }
    }
    
    public interface IFjJourneySection extends IJourneySectionWtDepArr
    {
        @Override
        public IJourneySectionId getSectionId();
    }

    public interface IFjTransferPlace extends IPlaceWithLoc
    {
    }
    
    /**
     * Named place with a location, used as the in or out end of an FjTransfer.
     */
    public static class FjTransferPlace extends ApiParcelable implements IFjTransferPlace
    {
        public static final ApiCreator<FjTransferPlace> CREATOR = new ApiCreator<FjTransferPlace>()
        {
            @Override
            public FjTransferPlace create(ApiDataInput source) { return new FjTransferPlace(source); }
            @Override
            public FjTransferPlace[] newArray(int size) { return new FjTransferPlace[size]; }
        };

        public final IPlaceId placeId;
        public final String name;
        public final LocPoint locPoint;
        
        public FjTransferPlace(IPlaceId placeId, String name, LocPoint locPoint)
        {
            this.placeId = placeId;
            this.name = name;
            this.locPoint = locPoint;
        }

        public FjTransferPlace(ApiDataInput source)
        {
            this.placeId = (IPlaceId)source.readParcelableWithName();
            this.name = source.readString();
            // The location is read by calling the LocPoint constructor directly, matching
            // locPoint.save in save; the two must stay paired. A null locPoint would make save
            // throw NullPointerException.
            this.locPoint = new LocPoint(source);
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithName(placeId, flags);
            dest.write(name);
            locPoint.save(dest, flags);
        }
        
        @Override
        public IPlaceId getPlaceId() { return placeId; }

        @Override
        public String getName(IContext context) { return name; }

        /**
         * The argument is ignored; the stored point is always returned.
         */
        @Override
        public LocPoint getLocPoint(LocPoint point) { return locPoint; }
    }

    /**
     * Section between two transfer places with its own times, duration, distance and line of
     * points. It serves as its own section id, as getSectionId returns this.
     */
    public static class FjTransfer extends ApiParcelable implements IFjJourneySection, IJourneySectionDetail, IJourneySectionId
    {
        public static final ApiCreator<FjTransfer> CREATOR = new ApiCreator<FjTransfer>()
        {
            @Override
            public FjTransfer create(ApiDataInput source) { return new FjTransfer(source); }
            @Override
            public FjTransfer[] newArray(int size) { return new FjTransfer[size]; }
        };

        public final IFjTransferPlace inPlace;
        public final IFjTransferPlace outPlace;
        public final DateTime inDateTime;
        public final DateTime outDateTime;
        public final Duration timeSpan;
        public final int distance;
        public final ImmutableList<LocPoint> intermLine;
        /**
         * Copied unchanged by every clone method below.
         */
        public final boolean isAccurate;
        
        public FjTransfer(IFjTransferPlace inPlace, IFjTransferPlace outPlace, DateTime inDateTime, DateTime outDateTime,
                Duration timeSpan, int distance, ImmutableList<LocPoint> intermLine, boolean isAccurate)
        {
            this.inPlace = inPlace;
            this.outPlace = outPlace;
            this.inDateTime = inDateTime;
            this.outDateTime = outDateTime;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.intermLine = intermLine;
            this.isAccurate = isAccurate;
        }

        public FjTransfer(ApiDataInput source)
        {
            this.inPlace = (IFjTransferPlace)source.readParcelableWithName();
            this.outPlace = (IFjTransferPlace)source.readParcelableWithName();
            this.inDateTime = source.readDateTime();
            this.outDateTime = source.readDateTime();
            this.timeSpan = source.readDuration();
            this.distance = source.readInt();
            this.intermLine = source.readImmutableList(LocPoint.CREATOR);
            this.isAccurate = source.readBoolean();
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithName(inPlace, flags);
            dest.writeWithName(outPlace, flags);
            dest.write(inDateTime);
            dest.write(outDateTime);
            dest.write(timeSpan);
            dest.write(distance);
            dest.write(intermLine, flags);
            dest.write(isAccurate);
        }
        
        @Override
        public IFjTransferPlace getInPlace() { return inPlace; }

        @Override
        public IFjTransferPlace getOutPlace() { return outPlace; }
        
        @Override
        public DateTime getInDateTime() { return inDateTime; }

        @Override
        public DateTime getOutDateTime() { return outDateTime; }

        @Override
        public Duration getTimeSpan() { return timeSpan; }

        @Override
        public int getDistance() { return distance; }
        
        @Override
        public boolean isTripSection() { return false; }
        
        @Override
        public IJourneySectionId getSectionId() { return this; }
        
        /**
         * Keeps both places and both times; only the duration, distance and line are replaced.
         */
        public FjTransfer clone(Duration timeSpan, int distance, ImmutableList<LocPoint> intermLine)
        {
            return new FjTransfer(this.inPlace, this.outPlace, this.inDateTime, this.outDateTime, timeSpan, distance, intermLine, this.isAccurate);
        }
        
        /**
         * Anchors the transfer at a new start, with the end at start plus timeSpan: 10:00 with a
         * 7-minute span ends at 10:07. The line is emptied, while distance and duration are kept.
         */
        public FjTransfer cloneWtInPlace(IFjTransferPlace inPlace, DateTime startDateTime)
        {
            return new FjTransfer(inPlace, this.outPlace, startDateTime, startDateTime.plus(this.timeSpan), this.timeSpan, this.distance, ImmutableList.<LocPoint>of(), this.isAccurate);
        }
        
        /**
         * Anchors the transfer at a new end, with the start at end minus timeSpan: an end of 10:07
         * with 7 minutes starts at 10:00. The line is emptied.
         */
        public FjTransfer cloneWtOutPlace(IFjTransferPlace outPlace, DateTime endDateTime)
        {
            return new FjTransfer(this.inPlace, outPlace, endDateTime.minus(this.timeSpan), endDateTime, this.timeSpan, this.distance, ImmutableList.<LocPoint>of(), this.isAccurate);
        }
    }

    /**
     * Trip section with explicit in and out stops; getSectionId is narrowed to return
     * ITripSectionId.
     */
    public interface IFjTripSection extends IFjJourneySection, ITripSectionWtDepArr
    {
        public FjTripStop getInStop();
        public FjTripStop getOutStop();

        @Override
        public ITripSectionId getSectionId();   
    }

    /**
     * One stop of a trip with its index, group place id, name, time, location and notes.
     */
    public static class FjTripStop extends ApiParcelable implements IPlaceWithLoc
    {
        public static final ApiCreator<FjTripStop> CREATOR = new ApiCreator<FjTripStop>()
        {
            @Override
            public FjTripStop create(ApiDataInput source) { return new FjTripStop(source); }
            @Override
            public FjTripStop[] newArray(int size) { return new FjTripStop[size]; }
        };
        
        /**
         * Index of the stop; stored and read as a plain int with no checks here.
         */
        public final int tripStopInd;
        public final GroupPoiId groupPoiId;
        public final String name;
        public final DateTime dateTime;
        public final LocPoint locPoint;
        public final ImmutableList<Note> notes;
        
        public FjTripStop(int tripStopInd, GroupPoiId groupPoiId, String name, DateTime dateTime, LocPoint locPoint,
                ImmutableList<Note> notes)
        {
            this.tripStopInd = tripStopInd;
            this.groupPoiId = groupPoiId;
            this.name = name;
            this.dateTime = dateTime;
            this.locPoint = locPoint;
            this.notes = notes;
        }

        public FjTripStop(ApiDataInput source)
        {
            this.tripStopInd = source.readInt();
            this.groupPoiId = source.readObject(GroupPoiId.CREATOR);
            this.name = source.readString();
            this.dateTime = source.readDateTime();
            this.locPoint = source.readObject(LocPoint.CREATOR);
            // Streams at version 124 or below hold no notes, so an empty list is used and notes
            // read from a stream are never null.
            if(source.getDataAppVersionCode() <= 124) this.notes = ImmutableList.of();
            else this.notes = source.readImmutableList(Note.CREATOR);
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.write(tripStopInd);
            dest.write(groupPoiId, flags);
            dest.write(name);
            dest.write(dateTime);
            dest.write(locPoint, flags);
            dest.write(notes, flags);
        }
        
        /**
         * The group place id doubles as this stop's place id.
         */
        @Override
        public IPlaceId getPlaceId() { return groupPoiId; }

        @Override
        public String getName(IContext context) { return name; }

        @Override
        public LocPoint getLocPoint(LocPoint point) { return locPoint; }
    }
    
    /**
     * Trip section whose in and out times and places come from its two FjTripStop objects;
     * duration and distance are stored apart from them.
     */
    public static class FjTripSection extends ApiParcelable implements IFjTripSection
    {
        public static final ApiCreator<FjTripSection> CREATOR = new ApiCreator<FjTripSection>()
        {
            @Override
            public FjTripSection create(ApiDataInput source) { return new FjTripSection(source); }
            @Override
            public FjTripSection[] newArray(int size) { return new FjTripSection[size]; }
        };

        public final ITripSectionId tripSectionId;
        public final ServiceName tripName;
        public final StyledIcon styledIcon;
        public final FjTripStop inStop;
        public final FjTripStop outStop;
        public final Duration timeSpan;
        public final int distance;
        public final Duration maxGuarChangeTimeFromPrev;
        public final ImmutableList<Note> symbolNotes;
        /**
         * Optional field: it is written with writeOptWithName and read with
         * readOptParcelableWithName, so it may be null.
         */
        public final ITripOnlineInfoSpec onlineInfoSpec;
        public final String inmiteSmsTicketArea;
        
        public FjTripSection(ITripSectionId tripSectionId, ServiceName tripName, StyledIcon styledIcon,
                FjTripStop inStop, FjTripStop outStop, Duration timeSpan, int distance, Duration maxGuarChangeTimeFromPrev,
                ImmutableList<Note> symbolNotes, ITripOnlineInfoSpec onlineInfoSpec, String inmiteSmsTicketArea)
        {
            this.tripSectionId = tripSectionId;
            this.tripName = tripName;
            this.styledIcon = styledIcon;
            this.inStop = inStop;
            this.outStop = outStop;
            this.timeSpan = timeSpan;
            this.distance = distance;
            this.maxGuarChangeTimeFromPrev = maxGuarChangeTimeFromPrev;
            this.symbolNotes = symbolNotes;
            this.onlineInfoSpec = onlineInfoSpec;
            this.inmiteSmsTicketArea = inmiteSmsTicketArea;
        }

        public FjTripSection(ApiDataInput source)
        {
            // Like FjFindSiblingTripsParam, streams at version 93 or below are rejected.
            if(source.getDataAppVersionCode() <= 93) throw new ApiIncompatibleDataVersion();

            this.tripSectionId = (ITripSectionId)source.readParcelableWithName();
            this.tripName = source.readObject(ServiceName.CREATOR);
            this.styledIcon = source.readObject(StyledIcon.CREATOR);
            this.inStop = source.readObject(FjTripStop.CREATOR);
            this.outStop = source.readObject(FjTripStop.CREATOR);
            this.timeSpan = source.readDuration();
            this.distance = source.readInt();
            this.maxGuarChangeTimeFromPrev = source.readDuration();
            this.symbolNotes = source.readImmutableList(Note.CREATOR);
            this.onlineInfoSpec = (ITripOnlineInfoSpec)source.readOptParcelableWithName();
            this.inmiteSmsTicketArea = source.readString();
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.writeWithName(tripSectionId, flags);
            dest.write(tripName, flags);
            dest.write(styledIcon, flags);
            dest.write(inStop, flags);
            dest.write(outStop, flags);
            dest.write(timeSpan);
            dest.write(distance);
            dest.write(maxGuarChangeTimeFromPrev);
            dest.write(symbolNotes, flags);
            dest.writeOptWithName(onlineInfoSpec, flags);
            dest.write(inmiteSmsTicketArea);
        }
        
        @Override
        public ServiceName getTripName() { return tripName; }
        
        @Override
        public StyledIcon getStyledIcon() { return styledIcon; }

        @Override
        public FjTripStop getInStop() { return inStop; }

        @Override
        public FjTripStop getOutStop() { return outStop; }
        
        /**
         * Times are taken from the stops, so they change only through new stop objects.
         */
        @Override
        public DateTime getInDateTime() { return inStop.dateTime; }

        @Override
        public DateTime getOutDateTime() { return outStop.dateTime; }

        @Override
        public FjTripStop getInPlace() { return inStop; }

        @Override
        public FjTripStop getOutPlace() { return outStop; }

        @Override
        public Duration getTimeSpan() { return timeSpan; }

        @Override
        public int getDistance() { return distance; }
        
        @Override
        public boolean isTripSection() { return true; }

        @Override
        public ITripSectionId getSectionId() { return tripSectionId; }
        
        @Override
        public ITripOnlineInfoSpec getOnlineInfoSpec() { return onlineInfoSpec; }
        
        /**
         * Returns symbolNotes; the stops' own notes are not merged in.
         */
        @Override
        public ImmutableList<Note> getNotes() { return symbolNotes; }
    }

    /**
     * List of trip sections with two indices. Every section getter delegates to the section at
     * currInd; origInd marks the starting entry and shifts when sections are prepended.
     */
    public static class FjTripSectionWrp extends ApiParcelable implements IFjTripSection
    {
        public static final ApiCreator<FjTripSectionWrp> CREATOR = new ApiCreator<FjTripSectionWrp>()
        {
            @Override
            public FjTripSectionWrp create(ApiDataInput source) { return new FjTripSectionWrp(source); }
            @Override
            public FjTripSectionWrp[] newArray(int size) { return new FjTripSectionWrp[size]; }
        };
        
        public final ImmutableList<FjTripSection> tripSections;
        /**
         * Position of the starting section; cloneWithPrevTripSections shifts it by the number of
         * prepended sections so it keeps pointing at the same entry.
         */
        public final int origInd;
        public final int currInd;
        
        public FjTripSectionWrp(ImmutableList<FjTripSection> tripSections, int origInd, int currInd)
        {
            this.tripSections = tripSections;
            this.origInd = origInd;
            this.currInd = currInd;
        }

        public FjTripSectionWrp(ApiDataInput source)
        {
            this.tripSections = source.readImmutableList(FjTripSection.CREATOR);
            this.origInd = source.readInt();
            this.currInd = source.readInt();
        }
        
        @Override
        public void save(ApiDataOutput dest, int flags)
        {
            dest.write(tripSections, flags);
            dest.write(origInd);
            dest.write(currInd);
        }
        
        /**
         * Needs currInd within 0 to size minus 1, otherwise ImmutableList.get throws
         * IndexOutOfBoundsException.
         */
        public FjTripSection getCurrTripSection() { return tripSections.get(currInd); }
        
        @Override
        public FjTripStop getInStop() { return getCurrTripSection().getInStop(); }

        @Override
        public FjTripStop getOutStop() { return getCurrTripSection().getOutStop(); }
        
        @Override
        public IPlace getInPlace() { return getCurrTripSection().getInPlace(); }

        @Override
        public IPlace getOutPlace() { return getCurrTripSection().getOutPlace(); } 
        
        @Override
        public DateTime getInDateTime() { return getCurrTripSection().getInDateTime(); }

        @Override
        public DateTime getOutDateTime() { return getCurrTripSection().getOutDateTime(); }
        
        @Override
        public ImmutableList<Note> getNotes() { return getCurrTripSection().symbolNotes; }
        
        @Override
        public StyledIcon getStyledIcon() { return getCurrTripSection().styledIcon; }

        @Override
        public ITripOnlineInfoSpec getOnlineInfoSpec() { return getCurrTripSection().getOnlineInfoSpec(); }
        
        @Override
        public Duration getTimeSpan() { return getCurrTripSection().getTimeSpan(); }

        @Override
        public int getDistance() { return getCurrTripSection().getDistance(); }
        
        @Override
        public boolean isTripSection() { return true; }

        @Override
        public ITripSectionId getSectionId() { return getCurrTripSection().tripSectionId; }
        
        @Override
        public ServiceName getTripName() { return getCurrTripSection().tripName; }
        
        /**
         * Appends sections, so origInd is kept. For a next action, currInd points at the first new
         * section, or at the last old one when none arrive: with 3 sections, appending 2 gives
         * currInd 3 and appending none gives 2. Otherwise currInd is kept.
         */
        public FjTripSectionWrp cloneWithNextTripSections(ImmutableList<FjTripSection> nextTripSections, boolean isNextJourneysAction)
        {
            ImmutableList.Builder<FjTripSection> newTripSections = ImmutableList.builder();
            newTripSections.addAll(this.tripSections);
            newTripSections.addAll(nextTripSections);
            return new FjTripSectionWrp(newTripSections.build(), this.origInd, isNextJourneysAction ? this.tripSections.size() + (nextTripSections.size() > 0 ? 0 : -1) : this.currInd);
        }
        
        /**
         * Prepends sections and shifts origInd by their count: origInd 1 plus 2 sections gives 3.
         * For a prev action, currInd points at the last prepended section (2 sections give 1, none
         * gives 0); otherwise currInd shifts by the count, for example 2 becomes 4.
         */
        public FjTripSectionWrp cloneWithPrevTripSections(ImmutableList<FjTripSection> prevTripSections, boolean isPrevJourneysAction)
        {
            ImmutableList.Builder<FjTripSection> newTripSections = ImmutableList.builder();
            newTripSections.addAll(prevTripSections);
            newTripSections.addAll(this.tripSections);
            return new FjTripSectionWrp(newTripSections.build(), this.origInd + prevTripSections.size(),
                    isPrevJourneysAction ? prevTripSections.size() -(prevTripSections.size() > 0 ? 1 : 0) : this.currInd + prevTripSections.size());
        }
    }
}
