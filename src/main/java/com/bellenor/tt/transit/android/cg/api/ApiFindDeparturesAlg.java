/*
 * Describes a departure search in serializable form and carries its result back. ApiFdParams holds
 * the place, an optional direction place, the start time, the arrival and forwards flags, and the
 * forbidden vehicle category ids for each timetable; createBase turns it into the base FdParams
 * against a GroupBase. Places are polymorphic: each is written as an int discriminator followed by
 * its own data, and ApiFdPlaceIn.create dispatches on that discriminator. ApiFdResult and
 * ApiFdTrip are built from the base FdResult with language-specific trip and stop data. Each
 * type's save writes its fields in exactly the order its ApiDataInput constructor reads them.
 */
package com.bellenor.tt.transit.android.cg.api;

import com.bellenor.tt.transit.android.cg.api.ApiBase.ApiObject;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiLocation;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTrip;
import com.bellenor.tt.transit.android.cg.api.ApiCommon.ApiTripStop;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.cg.api.Utility.ILangIndexGetter;
import com.bellenor.tt.transit.android.cg.base.BaseCommon.GroupPoiGroup;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdGroupPoi;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdLocation;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdParams;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdParamsTt;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdPlace;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdResult;
import com.bellenor.tt.transit.android.cg.base.BaseFindDeparturesAlg.FdTrip;
import com.bellenor.tt.transit.android.cg.base.BaseGroups.GroupBase;
import com.bellenor.tt.transit.android.cg.base.BaseTtBase.TtBase;
import com.bellenor.tt.transit.android.cg.base.BaseTtComp.TtComp;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class ApiFindDeparturesAlg
{
    public abstract static class ApiFdPlaceIn extends ApiObject
    {    	
        /**
         * Reads the discriminator itself and then calls the subtype constructor with
         * includeDiscriminator false, so the int is consumed exactly once; an unknown value
         * throws.
         */
        public static ApiFdPlaceIn create(ApiDataInput savedData)
        {
            switch (savedData.readInt())
            {
            case ApiFdLocationIn.DISCRIMINATOR:
                return new ApiFdLocationIn(savedData, false);
            
            case ApiFdGroupPoiIn.DISCRIMINATOR:
                return new ApiFdGroupPoiIn(savedData, false);

            default:
                throw new RuntimeException();
            }
        }
        
        /**
         * Converts to the base place type; the location variant ignores groupBase, while the group
         * POI variant needs it to resolve its id.
         */
        abstract FdPlace createBase(GroupBase groupBase);
    }
    
    public static class ApiFdLocationIn extends ApiFdPlaceIn
    {
        @SuppressWarnings("hiding")
        static final int DISCRIMINATOR = 0;
        
        private final ApiLocation location;
        
        public ApiFdLocationIn(ApiLocation location)
        {
            this.location = location;
        }
    	
    	/**
    	 * For a stream where this place was saved on its own: the discriminator that save wrote is
    	 * still there and is checked before the location is read.
    	 */
    	public ApiFdLocationIn(ApiDataInput d)
        {
            this(d, true);
        }
    	
    	ApiFdLocationIn(ApiDataInput d, boolean includeDiscriminator)
        {
            // A mismatched discriminator means the stream holds another place type, so it is
            // rejected rather than misread.
            if (includeDiscriminator && d.readInt() != DISCRIMINATOR)
                throw new RuntimeException();

            this.location = ApiLocation.create(d);
        }
    	
    	@Override
        public void save(ApiDataOutput d, int saveVersion)
        {
    		d.write(DISCRIMINATOR);
    		this.location.save(d, saveVersion);
        }
    	
    	@Override
        FdLocation createBase(GroupBase groupBase)
    	{
    		return new FdLocation(location.createBase());
    	}
    	
    	public ApiLocation getLocation() { return location; }
    }
    
    public static class ApiFdGroupPoiIn extends ApiFdPlaceIn
    {
        @SuppressWarnings("hiding")
        static final int DISCRIMINATOR = 1;
        
        private final int poiId;
        
        public ApiFdGroupPoiIn(int poiId)
        {
        	this.poiId = poiId;
        }
    	
    	public ApiFdGroupPoiIn(ApiDataInput d)
        {
            this(d, true);
        }
    	
    	ApiFdGroupPoiIn(ApiDataInput d, boolean includeDiscriminator)
        {
            if (includeDiscriminator && d.readInt() != DISCRIMINATOR)
                throw new RuntimeException();

            this.poiId = d.readInt();
        }
    	
    	@Override
        public void save(ApiDataOutput d, int saveVersion)
        {
    		d.write(DISCRIMINATOR);
    		d.write(poiId);
        }
    	
    	@Override
        FdGroupPoi createBase(GroupBase groupBase)
    	{
    		// The POI id is resolved only here, against the given group, so a saved id refers to a
    		// POI in whichever group the search runs on.
    		return new FdGroupPoi(new GroupPoiGroup(groupBase, poiId));
    	}
    	
    	public int getPoiId() { return poiId; }
    }
    
    public static class ApiFdParams extends ApiObject
    {	
        private final ApiFdPlaceIn place;
        /**
         * Optional direction place: null when the constructor without dir is used, and stored
         * behind a presence flag.
         */
        private final ApiFdPlaceIn dir;
        private final DateTime startDateTime;
        private final boolean byArrival;
        private final boolean forwards;
        /**
         * One list of forbidden vehicle category ids for each timetable of the group, in the
         * group's timetable order; createBase relies on this count.
         */
        private final ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds;
    	
    	public ApiFdParams(ApiFdPlaceIn place, DateTime startDateTime, boolean byArrival,
                       boolean forwards, ImmutableList<ImmutableList<Integer>> forbiddenVehcCatIds)
		{
    		this(place, null, startDateTime, byArrival, forwards, forbiddenVehcCatIds);
		}
    	
    	public ApiFdParams(ApiFdPlaceIn place, ApiFdPlaceIn dir, DateTime startDateTime, boolean byArrival,
                           boolean forwards, ImmutableList<ImmutableList<Integer>> forbiddenVehcCatIds)
    	{
    		this.place = place;
    		this.dir = dir;
    		this.startDateTime = startDateTime;
    		this.byArrival = byArrival;
    		this.forwards = forwards;
    		this.forbiddenVehCatIds = forbiddenVehcCatIds;
    	}
    	
    	public ApiFdParams(ApiDataInput d)
        {
    		this.place = ApiFdPlaceIn.create(d);
            // A boolean presence flag comes before the direction place; false means there is no
            // direction and nothing more is read for it.
            this.dir = !d.readBoolean() ? null : ApiFdPlaceIn.create(d);
            // Joda rebuilds the instant from epoch millis in the default time zone, so the zone of
            // the saved DateTime is not kept.
            this.startDateTime = new DateTime(d.readLong());
            this.byArrival = d.readBoolean();
            this.forwards = d.readBoolean();
            
            ImmutableList.Builder<ImmutableList<Integer>> forbiddenVehCatIds = new ImmutableList.Builder<ImmutableList<Integer>>();
            // older data versions store exactly one list without a count
            int ftsLen = d.getDataVersion() >= 1 ? d.readInt() : 1;
            for (int i = 0; i < ftsLen; i++)
            {
                // Each list is its length followed by that many ids, so an empty list is a single
                // zero.
                Integer[] arr = new Integer[d.readInt()];
                for (int j = 0; j < arr.length; j++) arr[j] = d.readInt();
                forbiddenVehCatIds.add(ImmutableList.copyOf(arr));
            }
            this.forbiddenVehCatIds = forbiddenVehCatIds.build();
        }
    	
    	@Override
        public void save(ApiDataOutput d, int saveVersion)
        {
        	this.place.save(d, saveVersion);
        	if (this.dir == null) d.write(false);
        	else { d.write(true); this.dir.save(d, saveVersion); }
        	d.write(this.startDateTime.getMillis());
        	d.write(this.byArrival);
        	d.write(this.forwards);
        	// The count is always written, while the reader expects it only when the data version
        	// is at least 1.
        	d.write(this.forbiddenVehCatIds.size());
        	for (ImmutableList<Integer> vehCatIds : this.forbiddenVehCatIds)
        	{
        		d.write(vehCatIds.size());
        		for (Integer vehCatId : vehCatIds) d.write(vehCatId.intValue());
        	}
        }
    	
    	/**
    	 * Translates vehicle category ids into category indexes for each timetable, because
    	 * FdParamsTt receives indexes. For example, if timetable i lists category ids [7, 3, 9]
    	 * and its forbidden ids are [9, 7, 42], the result is indexes [0, 2]; 42 is not a category
    	 * there and is ignored, and duplicate ids collapse in the set.
    	 */
    	FdParams createBase(GroupBase groupBase)
    	{
    		FdParamsTt[] ftsArr = new FdParamsTt[groupBase.getTtBases().size()];
    		// Requires exactly one forbidden list per timetable; a mismatch throws instead of
    		// applying lists to the wrong timetables.
    		if (ftsArr.length != this.forbiddenVehCatIds.size())
    			throw new RuntimeException("ApiFdParams|createBase");
    		
    		for (int i = 0; i < groupBase.getTtBases().size(); i++)
    		{
    			Set<Integer> forbiddenVehCatIdsSet = new HashSet<Integer>(this.forbiddenVehCatIds.get(i));
    			TtBase.VehicleCats v = groupBase.getTtBases().get(i).getVehicleCats();
    			
    			List<Integer> forbiddenVehCatIndexes = new ArrayList<Integer>();
    			// Scanning the timetable's categories in order keeps the resulting indexes
    			// ascending.
    			for (int j = 0; j < v.getLength(); j++)
    				if (forbiddenVehCatIdsSet.contains(v.getId(j)))
    					forbiddenVehCatIndexes.add(j);
    			
    			ftsArr[i] = new FdParamsTt(ImmutableList.copyOf(forbiddenVehCatIndexes));
    		}
    		
        	// The direction is converted only when present, so a null dir gives a null base
        	// direction.
        	return new FdParams(this.place.createBase(groupBase),
        			            this.getDir() == null ? null : this.getDir().createBase(groupBase),
        			            this.startDateTime, this.byArrival, this.forwards, ImmutableList.copyOf(ftsArr));
    	}
    	
    	public ApiFdPlaceIn getPlace() { return place; }
    	
    	public ApiFdPlaceIn getDir() { return dir; }
    	
        public DateTime getStartDateTime() { return startDateTime; }
        
        public boolean getByArrival() { return byArrival; }
        
        public boolean getForwards() { return forwards; }
        
        public ImmutableList<ImmutableList<Integer>> getForbiddenVehCatIds() { return forbiddenVehCatIds; }
    }
    
    public static class ApiFdResult extends ApiObject
    {
        private final ApiFdResultErrorCode errorCode;
        private final ImmutableList<ApiFdTrip> trips;
        
        public ApiFdResult(ApiFdResultErrorCode errorCode, ImmutableList<ApiFdTrip> trips)
        {
            this.errorCode = errorCode;
            this.trips = trips;
        }
        
        public ApiFdResult(ApiDataInput d)
        {
            // The error code is stored as its ordinal, so reordering or inserting
            // ApiFdResultErrorCode constants changes the meaning of saved results.
            errorCode = ApiFdResultErrorCode.values()[d.readInt()];
            
            // A trip count followed by that many trips; save writes the trips through
            // writeToDataOutput, which must produce this count-then-items layout.
            ApiFdTrip[] trips = new ApiFdTrip[d.readInt()];
            for (int i = 0; i < trips.length; i++) trips[i] = new ApiFdTrip(d);
            this.trips = ImmutableList.copyOf(trips);
        }

        @Override
        public void save(ApiDataOutput d, int saveVersion)
        {
            d.write(errorCode.ordinal());

            writeToDataOutput(d, saveVersion, trips);
        }
        
        /**
         * Builds the API result from a base search result. The language index is looked up
         * separately for each trip from that trip's own TtComp, and the same screen density is
         * passed to every trip.
         */
        ApiFdResult(FdResult fdResult, String lang, int screenDensity, ILangIndexGetter langIndexGetter)
        {
    		ApiFdTrip[] trips = new ApiFdTrip[fdResult.getTrips().size()];
    		for (int i = 0; i < trips.length; i++)
    			trips[i] = new ApiFdTrip(fdResult.getTrips().get(i), langIndexGetter.getLangIndex(fdResult.getTrips().get(i).getTrip().getTtComp(), lang), screenDensity);
    		
    		// Maps the base error code by ordinal, which requires both enums to declare matching
    		// codes in the same order.
    		this.errorCode = ApiFdResultErrorCode.values()[fdResult.getErrorCode().ordinal()];
            this.trips = ImmutableList.copyOf(trips);
        }
        
        public static enum ApiFdResultErrorCode
        {
        	NO_ERROR_CODE,
        	NO_TRIPS_FOUND,
        	START_DATE_OUT_OF_RANGE, 
            WRONG_PATH, 
           	LICENSE_NOT_VALID;
        }
        
        public ApiFdResultErrorCode getErrorCode() { return errorCode; }
        
        public ImmutableList<ApiFdTrip> getTrips() { return trips; }
    }
    
    public static class ApiFdTrip extends ApiObject
    {
        private final ApiTrip trip;
        private final ApiTripStop tripStop;
        /**
         * The trip's stop at the direction place; like every object field here it must be non-null
         * for save.
         */
        private final ApiTripStop dirTripStop;
        
        private final DateMidnight tripDepartureDate;
        private final Duration duration;
        private final int distance;

        public ApiFdTrip(ApiTrip trip, ApiTripStop tripStop, ApiTripStop dirTripStop,
                         DateMidnight tripDepartureDate, Duration duration, int distance)
        {
            this.trip = trip;
            this.tripStop = tripStop;
            this.dirTripStop = dirTripStop;
            this.tripDepartureDate = tripDepartureDate;
            this.duration = duration;
            this.distance = distance;
        }
        
        /**
         * Reads in the order save writes: trip, stop, direction stop, departure date millis,
         * duration millis and distance.
         */
        public ApiFdTrip(ApiDataInput d)
        {
            this.trip = new ApiTrip(d);
            this.tripStop = new ApiTripStop(d);
            this.dirTripStop = new ApiTripStop(d);
            // The date is rebuilt from millis in the default time zone, as with the other Joda
            // values here.
            this.tripDepartureDate = new DateMidnight(d.readLong());
            this.duration = new Duration(d.readLong());
            this.distance = d.readInt();
        }

        @Override
        public void save(ApiDataOutput d, int saveVersion)
        {
            trip.save(d, saveVersion);
            tripStop.save(d, saveVersion);
            dirTripStop.save(d, saveVersion);
            d.write(tripDepartureDate.getMillis());
            d.write(duration.getMillis());
            d.write(distance);
        }
        
        /**
         * Builds the trip, stop and direction stop from the same TtComp and trip index, differing
         * only in the stop index, so all three use one language index and screen density.
         */
        ApiFdTrip(FdTrip fdTrip, int langIndex, int screenDensity)
        {
        	TtComp ttComp = fdTrip.getTrip().getTtComp();
        	int tripIndex = fdTrip.getTrip().getTripIndex();
        	
        	this.trip = new ApiTrip(ttComp, tripIndex, langIndex, screenDensity);
        	this.tripStop = new ApiTripStop(ttComp, tripIndex, fdTrip.getTripStopIndex(), langIndex, screenDensity);
        	this.dirTripStop = new ApiTripStop(ttComp, tripIndex, fdTrip.getDirTripStopIndex(), langIndex, screenDensity);
        	this.tripDepartureDate = fdTrip.getTripDepartureDate();
        	this.duration = fdTrip.getDuration();
        	this.distance = fdTrip.getDistance();
        }
        
        public ApiTrip getTrip() { return trip; }
        
        public ApiTripStop getTripStop() { return tripStop; }
        
        public ApiTripStop getDirTripStop() { return dirTripStop; }
        
        public DateMidnight getTripDepartureDate() { return tripDepartureDate; }
        
        public Duration getDuration() { return duration; }
        
        public int getDistance() { return distance; }
    }
}
