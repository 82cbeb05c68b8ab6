/*
 * Wraps native timetable objects, reached through long pointers and the Wrp* bindings, in Java
 * classes for trips, trip sections, runs of sections on one vehicle, vehicles and vehicle
 * categories. It also defines two parcelable identifiers that let a section run or a vehicle be
 * found again later. Each wrapper holds a CppTt plus an index and reads names, stop times,
 * distances and notes on demand through a CppContextWrp, which supplies the native timetable
 * pointers. The createFromPtr methods turn native results into wrappers, and createInCpp rebuilds
 * native objects inside CppDisposer blocks that register each intermediate pointer. The
 * createFromIdOrThrow methods resolve an identifier through a native search and throw a
 * TaskException carrying a not-found error when nothing matches.
 */
package com.bellenor.tt.cg.an.cpp;

import static com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObjImpl.createMustDispose;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ServiceName;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppGroups.CppGroup;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlockThrows;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppExplDisposable;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppNatObj;
import com.bellenor.tt.cg.an.cpp.CppPlaces.CppGroupPoi;
import com.bellenor.tt.cg.an.cpp.CppTts.CppTt;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppMStringUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppTtFontUtils;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpTrip;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpTripSection;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpTripSectionsBySameVeh;
import com.bellenor.tt.cg.an.wrp.WrpCommon.WrpVehicle;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpStops;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicleCats;
import com.bellenor.tt.cg.an.wrp.WrpTtBase.WrpVehicles;
import com.bellenor.tt.cg.an.wrp.WrpTtComp.WrpTrips;
import com.bellenor.tt.cg.an.wrp.WrpTtDef.WrpSmsTickets;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Holder of the nested wrapper classes; it keeps no state of its own.
 */
public class CppTrips
{ 
	    
    /**
     * Identifies a vehicle by timetable ident and numeric vehicle id. save and the ApiDataInput
     * constructor handle the two fields in the same order, and only those two fields take part in
     * equals and hashCode.
     */
    public static class CppVehicleId extends ApiParcelable implements CmnTrips.IVehicleId
    {
        /**
         * Parcel factory that rebuilds an instance by delegating to the reading constructor.
         */
        public static final ApiCreator<CppVehicleId> CREATOR = new ApiCreator<CppVehicleId>() {
            public CppVehicleId create(ApiDataInput in) { return new CppVehicleId(in); }
            public CppVehicleId[] newArray(int count) { return new CppVehicleId[count]; } };
        
        private final String ttIdent; 
        private final long vehId;
        /**
         * Lazily built text key. It is not saved, so a restored instance rebuilds it on first use,
         * and equals and hashCode ignore it.
         */
        private String stringId;
        
        public CppVehicleId(String ttIdent, long vehId)
        {
            this.ttIdent = ttIdent;
            this.vehId = vehId;
        }
        
        /**
         * Must read in exactly the order save writes, string then long, or every later field in
         * the stream is misread.
         */
        public CppVehicleId(ApiDataInput in)
        {
            this.ttIdent = in.readString();
            this.vehId = in.readLong();
        }
        @Override
        public void save(ApiDataOutput out, int flags)
        {
            out.write(ttIdent);
            out.write(vehId);
        }
        
        @Override
        public String getTtIdent() 
        {
            return ttIdent;
        }
        
        @Override
        public long getVehId() 
        {
            return vehId;
        }

        /**
         * CppTripSectionId returns false here, so the two identifier kinds sharing CmnTrips can be
         * told apart without instanceof.
         */
        @Override
        public boolean isVehId() 
        {
            return true;
        }
        
        @Override
        public String getStringId()
        {
        	// Built on first call and reused; for ident "T" and vehId 42 the key is "vehId: T:42".
        	if (stringId == null)
            {
	        	stringId = "vehId: " + ttIdent + ":" + vehId;
            }
        	return stringId;
        }
        
		@Override
		public int hashCode()
		{
			// Starts at 17 and multiplies by 29 before adding each field. The long id is folded to
			// an int by XORing its high and low 32 bits, so vehId 1L << 32 contributes 1.
			int result = 17;
	        result = 29 * result + EqualsUtils.hashCodeCheckNull(ttIdent);
	        result = 29 * result + (int)(vehId ^ (vehId >>> 32));
	        return result;
		}
		
		@Override
        public boolean equals(Object other)
        {
			if (this == other)
				return true;
			if (!(other instanceof CppVehicleId))
				return false;
			CppVehicleId o = (CppVehicleId)other;
			// Equal only when the timetable ident, compared through EqualsUtils, and the vehicle
			// id both match.
			return (o != null)
					&& EqualsUtils.equalsCheckNull(ttIdent, o.ttIdent)
					&& (vehId == o.vehId);
        }
    }
    
    /**
     * Identifies a trip section by stable values rather than native indices: timetable ident,
     * route short name, and departure and arrival stop ids with their date times.
     * findTripSectionsBySameVehPtr searches with exactly these values, so an id can be resolved
     * again after the native objects are gone.
     */
    public static class CppTripSectionId extends ApiParcelable implements CmnTrips.ITripSectionId
    {
        public static final ApiCreator<CppTripSectionId> CREATOR = new ApiCreator<CppTripSectionId>() {
            public CppTripSectionId create(ApiDataInput in) { return new CppTripSectionId(in); }
            public CppTripSectionId[] newArray(int count) { return new CppTripSectionId[count]; } };
        
        private final String ttIdent;
        private final String routeShortName;
        private final int stopIdDep;
        private final DateTime stopDateTimeDep;
        private final int stopIdArr;
        private final DateTime stopDateTimeArr;
        /**
         * Lazily built text key; it is neither saved nor compared.
         */
        private String stringId;
            
        public CppTripSectionId(String ttIdent, String routeShortName, int stopIdDep, DateTime stopDateTimeDep, int stopIdArr, DateTime stopDateTimeArr)
        {
            this.ttIdent = ttIdent;
            this.routeShortName = routeShortName;
            this.stopIdDep = stopIdDep;
            this.stopDateTimeDep = stopDateTimeDep;
            this.stopIdArr = stopIdArr;
            this.stopDateTimeArr = stopDateTimeArr;
        }
        
        /**
         * Field order must mirror save: ident, route, departure stop and time, then arrival stop
         * and time.
         */
        public CppTripSectionId(ApiDataInput in)
        {
            this.ttIdent = in.readString();
            this.routeShortName = in.readString();
            this.stopIdDep = in.readInt();
            this.stopDateTimeDep = in.readDateTime();
            this.stopIdArr = in.readInt();
            this.stopDateTimeArr = in.readDateTime();
        }
        @Override
        public void save(ApiDataOutput out, int flags)
        {
            out.write(ttIdent);
            out.write(routeShortName);
            out.write(stopIdDep);
            out.write(stopDateTimeDep);
            out.write(stopIdArr);
            out.write(stopDateTimeArr);
        }
        
        @Override
        public String getTtIdent() 
        {
            return ttIdent;
        }
        
        @Override
        public String getRouteShortName() 
        {
            return routeShortName;
        }
        
        @Override
        public int getStopIdDep() 
        {
            return stopIdDep;
        }
        
        @Override
        public DateTime getStopDateTimeDep() 
        {
            return stopDateTimeDep;
        }
        
        @Override
        public int getStopIdArr() 
        {
            return stopIdArr;
        }
        
        @Override
        public DateTime getStopDateTimeArr()
        {
            return stopDateTimeArr;
        }
        
        @Override
        public boolean isVehId()
        {
            return false;
        }
        
        @Override
        public String getStringId()
        {
        	if (stringId == null)
            {
	        	// Both date times must be non-null here because getMillis is called on them. With
	        	// ident "T", route "5" and stops 10 and 20, the key is "tsId:T:5:10:<dep
	        	// millis>:20:<arr millis>".
	        	stringId = "tsId:" + ttIdent + ":" + routeShortName + ":" + 
	    	            stopIdDep + ":" + stopDateTimeDep.getMillis() + ":" +
	    	            stopIdArr + ":" + stopDateTimeArr.getMillis();
            }
        	return stringId;
        }
        
		@Override
		public int hashCode()
		{
			// Uses the same 17/29 combining scheme as CppVehicleId; the int stop ids are added
			// directly, and the other fields go through EqualsUtils.
			int result = 17;
	        result = 29 * result + EqualsUtils.hashCodeCheckNull(ttIdent);
	        result = 29 * result + EqualsUtils.hashCodeCheckNull(routeShortName);
	        result = 29 * result + stopIdDep;
	        result = 29 * result + EqualsUtils.hashCodeCheckNull(stopDateTimeDep);
	        result = 29 * result + stopIdArr;
	        result = 29 * result + EqualsUtils.hashCodeCheckNull(stopDateTimeArr);
	        return result;
		}
		
		@Override
        public boolean equals(Object other)
        {
			if (this == other)
				return true;
			if (!(other instanceof CppTripSectionId))
				return false;
			CppTripSectionId o = (CppTripSectionId)other;
			// All six key fields must match; the cached stringId is not compared.
			return (o != null)
					&& EqualsUtils.equalsCheckNull(ttIdent, o.ttIdent)
					&& EqualsUtils.equalsCheckNull(routeShortName, o.routeShortName)
					&& (stopIdDep == o.stopIdDep)
					&& EqualsUtils.equalsCheckNull(stopDateTimeDep, o.stopDateTimeDep)
					&& (stopIdArr == o.stopIdArr)
					&& EqualsUtils.equalsCheckNull(stopDateTimeArr, o.stopDateTimeArr);
        }
    }
        
    
    /**
     * Ordered, immutable list of sections ridden on one vehicle. Departure values come from the
     * first section and arrival values from the last, so those getters need a non-empty list; on
     * an empty list get throws IndexOutOfBoundsException. The id, time span and distance are
     * computed on first request and then cached in package-private fields.
     */
    public static class CppTripSectionsBySameVeh
    {
        private final ImmutableList<CppTripSection> tripSections;
        /**
         * Null until getId first builds it.
         */
        CmnTrips.ITripSectionId id;
        /**
         * Null until getTimeSpan first computes it.
         */
        Duration timeSpan;
        /**
         * Integer.MIN_VALUE marks "not computed yet"; getDistance stores only sums in which every
         * section's distance was known.
         */
        int distance = Integer.MIN_VALUE;
        
        
        
        /**
         * Reads the section count from the native object and wraps each section pointer in order.
         * This method only reads ptr; it does not register it with any disposer.
         */
        public static CppTripSectionsBySameVeh createFromPtr(CppContextWrp context, CppGroup group, long ptr)
        		throws TaskException
		{
        	ImmutableList.Builder<CppTripSection> tsListBuilder = ImmutableList.builder();
       		int cnt = WrpTripSectionsBySameVeh.getTripSectionsLength(ptr);
            for (int i = 0; i < cnt; i++)
            {
            	tsListBuilder.add(CppTripSection.createFromPtr(context, group, WrpTripSectionsBySameVeh.getTripSectionAtCPtr(ptr, i)));
            }
            return new CppTripSectionsBySameVeh(tsListBuilder.build());
		}	
        
        
        
        public CppTripSectionsBySameVeh(ImmutableList<CppTripSection> tripSections)
        {
            this.tripSections = tripSections;
        }

        public ImmutableList<CppTripSection> getTripSections()
        {
        	return tripSections;
        }
                    
        /**
         * Builds every section natively first, registering each pointer with the block's disposer,
         * then creates the native container from the pointer array. The returned object carries a
         * callback that calls WrpTripSectionsBySameVeh.dispose.
         */
        public ICppNatObj createInCpp(final CppContextWrp context) throws TaskException
        {
            return CppDisposer.runThrows(new ICppDisposerBlockThrows<ICppNatObj>()
            {
				@Override
				public ICppNatObj using(CppDisposer disp) throws TaskException
				{
					int cnt = tripSections.size();
                    int i;
                    long[] tripSectionPtrs = new long[cnt];
                    for (i = 0; i < cnt; i++)
                    {
                        // The pointer array keeps the list order, so the native container sees the
                        // sections in riding order.
                        tripSectionPtrs[i] = disp.addP(tripSections.get(i).createInCpp(context));
                    }
                    
                    return createMustDispose(WrpTripSectionsBySameVeh.create(tripSectionPtrs, cnt), new ICppExplDisposable()
                    {
						public void dispose(long ptr)
						{
							WrpTripSectionsBySameVeh.dispose(ptr);
						}
                    });
				}
            });
        }
        
            
        /**
         * Departure of the whole run is the first section's departure stop.
         */
        public int getDepStopID(CppContextWrp context) throws TaskException
        {
            return tripSections.get(0).getDepStopID(context);
        }

        /**
         * Arrival of the whole run is the last section's arrival stop.
         */
        public int getArrStopID(CppContextWrp context) throws TaskException
        {
        	return tripSections.get(tripSections.size() - 1).getArrStopID(context);
        }

        public DateTime getDepDateTime(CppContextWrp context) throws TaskException
        {
            return tripSections.get(0).getDepDateTime(context);
        }

        public DateTime getArrDateTime(CppContextWrp context) throws TaskException
        {
        	return tripSections.get(tripSections.size() - 1).getArrDateTime(context);
        }

        /**
         * Sums each section's own span plus the wait between one section's arrival and the next
         * section's departure. If A has a 20 min span and arrives at 08:20, and B departs at 08:25
         * with a 15 min span, the total is 20 + 5 + 15 = 40 min.
         */
        public Duration getTimeSpan(CppContextWrp context) throws TaskException
        {
            if (timeSpan == null)
            {
                Duration span = Duration.ZERO;
                CppTripSection prevSect = null;
                for (CppTripSection t : tripSections)
                {
                    if (prevSect != null)
                        span = span.plus(new Duration(prevSect.getArrDateTime(context), t.getDepDateTime(context)));

                    span = span.plus(t.getTimeSpan(context));
                    prevSect = t;
                }
                // Cached once; later calls return this value even when they pass a different
                // context.
                timeSpan = span;
            }
            return timeSpan;
        }

        /**
         * Adds the sections' distances. If any section reports a negative distance, the whole run
         * is treated as unknown.
         */
        public int getDistance(CppContextWrp context) throws TaskException
        {
            if (distance == Integer.MIN_VALUE)
            {
                int dist = 0;
                for (CppTripSection tripSect : tripSections)
                {
                    int sectDist = tripSect.getDistance(context);
                    if (sectDist >= 0)
                    {
                        dist += sectDist;
                    }
                    else
                    {
                    	// unknown distance is not cached
                    	return -1;
                    }
                }
             	// Reached only when every section was known; for 1200 and 800 the cached value is
             	// 2000.
             	distance = dist;
            }
            return distance;
        }

        public CmnTrips.ITripSectionId getId(CppContextWrp context) throws TaskException
        {
            // Built once and cached. The route short name is read at the departure trip stop of
            // the first section, in language index 0, which the lookup also uses.
            if (id == null)
            {
                CppTripSection firstTripSect = tripSections.get(0);
                CppTrip trip = firstTripSect.getTrip();

                // Same key shape as CppTripSection.createId, but the stop ids and times span the
                // whole run: departure from the first section and arrival from the last.
                id = new CppTripSectionId(
                    trip.getTt().getIdent(),
                    CppStringUtils.getFromCpp(WrpTrips.getNameByTagS(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), firstTripSect.getTripStopIndDep(), 0, CppTripNameTag.ROUTE_SHORT_NAME), true),
                    getDepStopID(context),
                    getDepDateTime(context),
                    getArrStopID(context),
                    getArrDateTime(context));
            }
            return id;
        }
        
        /**
         * Resolves an id with multiple set to true and wraps every returned section in order. The
         * native result is registered with this block's disposer, and the wrappers keep only a
         * CppTt, indices and dates read from it, not the pointer.
         */
        public static CppTripSectionsBySameVeh createFromIdOrThrow(final CppContextWrp context, final CppGroup group,
        		final CmnTrips.ITripSectionId id, final boolean mustBeFirstAndLastStop) throws TaskException
		{
        	return CppDisposer.runThrows(new ICppDisposerBlockThrows<CppTripSectionsBySameVeh>()
        	{
				@Override
				public CppTripSectionsBySameVeh using(CppDisposer disp) throws TaskException
				{
                    long ptr = findTripSectionsBySameVehPtr(disp, context, group, id, mustBeFirstAndLastStop, true);
                    
                    int cnt = WrpTripSectionsBySameVeh.getTripSectionsLength(ptr);
                    // An empty search result is reported as trip-not-found rather than returning
                    // an empty run, which the departure and arrival getters could not handle.
                    if (cnt == 0)
                    {
                        throw new TaskException(CmnFuncBase.CmnError.createTripNotFound(context.createDebugInfoErr()));
                    }
                    
                    ImmutableList.Builder<CppTripSection> tripSectListBuilder = ImmutableList.builder();
                    for (int i = 0; i < cnt; i++) 			
                    {
                    	tripSectListBuilder.add(CppTripSection.createFromPtr(context, group, WrpTripSectionsBySameVeh.getTripSectionAtCPtr(ptr, i)));
                    }
                    return new CppTripSectionsBySameVeh(tripSectListBuilder.build());
				}
        	});
		}
        
        
        
        
        /**
         * Native search behind both createFromIdOrThrow methods. The route short name is passed as
         * a native string under ROUTE_SHORT_NAME with language index 0, which matches how getId
         * and createId build ids. The stop date times are converted to native form. The result
         * pointer is registered with disp, so the caller must finish using it inside the same
         * disposer block. CppTripSectionsBySameVeh passes multiple as true; CppTripSection passes
         * false and then demands exactly one section.
         */
        public static long findTripSectionsBySameVehPtr(CppDisposer disp, CppContextWrp context, CppGroup group, CmnTrips.ITripSectionId id, boolean mustBeFirstAndLastStop, boolean multiple)
                throws TaskException
        {
            // An id from a timetable not in this group fails here, before any native call.
            if (!group.containsTtByIdent(id.getTtIdent()))
                throw new TaskException(CmnFuncBase.CmnError.createTripNotFound(context.createDebugInfoErr()));
                        
            return disp.addP(createMustDispose(WrpTrips.findTripSectionsBySameVehPtr(
                    group.getTtByIdent(id.getTtIdent()).getTtComp(context).getPointer(),
                    disp.addP(CppStringUtils.create(id.getRouteShortName())), 
                    CppTripNameTag.ROUTE_SHORT_NAME, 
                    0,
                    id.getStopIdDep(),
                    CppDateTimeUtils.getCppDateTime(id.getStopDateTimeDep()), 
                    id.getStopIdArr(),
                    CppDateTimeUtils.getCppDateTime(id.getStopDateTimeArr()), 
                    mustBeFirstAndLastStop,
                    multiple),
                new ICppExplDisposable()
                {
					@Override
					public void dispose(long ptr)
					{
						WrpTripSectionsBySameVeh.dispose(ptr);
					}
                }));
        }
        
      
    }

    
    /**
     * One ride on one trip, from a departure trip-stop index to an arrival trip-stop index, on a
     * base date. Trip-stop indices are positions within the trip: getDepStopInd and getArrStopInd
     * map them to timetable stop indices, and getDepStopID and getArrStopID map those on to stop
     * ids. Times come from adding the trip's stop times to baseDate.
     */
    public static class CppTripSection
    {   
        private final CppTrip trip;
        private final int tripStopIndDep;
        private final int tripStopIndArr;
        /**
         * Day to which the trip's stop times are added in getDepDateTime and getArrDateTime.
         */
        private final DateMidnight baseDate;

        /**
         * The native "in" trip-stop index becomes the departure index and the "out" index becomes
         * the arrival index.
         */
        public static CppTripSection createFromPtr(CppContextWrp context, CppGroup group, long ptr) 
        		throws TaskException
		{
            return new CppTripSection(
            		CppTrip.createFromPtr(context, group, WrpTripSection.getTripCPtr(ptr)), 
            		WrpTripSection.getInTripStopIndex(ptr), 
            		WrpTripSection.getOutTripStopIndex(ptr), 
            		CppDateTimeUtils.getDateFromCpp(WrpTripSection.getBaseDate(ptr)));
		}
        
        public CppTripSection(CppTrip trip, int tripStopIndDep, int tripStopIndArr, DateMidnight baseDate)
        {
            this.trip = trip;
            this.tripStopIndDep = tripStopIndDep;
            this.tripStopIndArr = tripStopIndArr;
            this.baseDate = baseDate;
        }

        public CppTrip getTrip()
        {
        	return trip;
        } 
        
        public int getTripStopIndDep()
        {
        	return tripStopIndDep;
        }
        public int getTripStopIndArr()
        {
        	return tripStopIndArr;
        }
        
        public DateMidnight getBaseDate()
        {
        	return baseDate;
        }
        
        /**
         * The native trip is built and registered first because the native section is created from
         * the trip's pointer; the base date is converted to a native date.
         */
        public ICppNatObj createInCpp(final CppContextWrp context) throws TaskException
        {
            return CppDisposer.runThrows(new ICppDisposerBlockThrows<ICppNatObj>()
            {
				@Override
				public ICppNatObj using(CppDisposer disp) throws TaskException
				{
		            long tripPtr = disp.addP(trip.createInCpp(context));
		            return createMustDispose(WrpTripSection.create(tripPtr, tripStopIndDep, tripStopIndArr, CppDateTimeUtils.getCppDate(baseDate.toDateTime())),
		                    new ICppExplDisposable()
		                    {
								@Override
								public void dispose(long ptr)
								{
									WrpTripSection.dispose(ptr);
								}
		                    });
				}
            });
        }

        /**
         * Maps the position within the trip to the timetable's stop index through the ttComp data.
         */
        public int getDepStopInd(CppContextWrp context) throws TaskException
        {
            return WrpTrips.WrpStops.getStopIndex(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), tripStopIndDep);
        }

        public int getArrStopInd(CppContextWrp context) throws TaskException
        {
        	return WrpTrips.WrpStops.getStopIndex(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), tripStopIndArr);
        }

        /**
         * Two lookups: trip-stop to stop index through ttComp, then stop index to stop id through
         * ttBase.
         */
        public int getDepStopID(CppContextWrp context) throws TaskException
        {
            return WrpStops.getId(trip.getTt().getTtBase(context).getPointer(), getDepStopInd(context));
        }

        public int getArrStopID(CppContextWrp context) throws TaskException
        {
        	return WrpStops.getId(trip.getTt().getTtBase(context).getPointer(), getArrStopInd(context));
        }

        /**
         * Uses the out time at the departure stop, while getArrDateTime uses the in time at the
         * arrival stop, so dwell at either end is not counted.
         */
        public DateTime getDepDateTime(CppContextWrp context) throws TaskException
        {
            return trip.getTripStopOutTime(context, baseDate, tripStopIndDep);
        }

        public DateTime getArrDateTime(CppContextWrp context) throws TaskException
        {
           	return trip.getTripStopInTime(context, baseDate, tripStopIndArr);
        }

        public Duration getTimeSpan(CppContextWrp context) throws TaskException
        {
            // The native span between the two trip stops is converted to a Duration;
            // CppTripSectionsBySameVeh.getTimeSpan adds these spans per section.
            return CppDateTimeUtils.getTimeSpanFromCpp(WrpTrips.WrpStops.getTimeSpanBetweenStops(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), tripStopIndDep, getTripStopIndArr()));
        }

        /**
         * The native distance is returned as is; CppTripSectionsBySameVeh.getDistance treats a
         * negative value as unknown.
         */
        public int getDistance(CppContextWrp context) throws TaskException
        {
            return WrpTrips.WrpStops.getDistanceBetweenStops(trip.getTt().getTtComp(context).getPointer(), trip.getTripInd(), tripStopIndDep, getTripStopIndArr());
        }
        
        /**
         * Builds a single-section key. The route short name is read at the departure trip stop in
         * language index 0, matching the lookup in findTripSectionsBySameVehPtr.
         */
        public CmnTrips.ITripSectionId createId(CppContextWrp context) throws TaskException
        {
            long ttCompPtr = trip.getTt().getTtComp(context).getPointer();
            
            return new CppTripSectionId(
                trip.getTt().getIdent(),
                CppStringUtils.getFromCpp(WrpTrips.getNameByTagS(ttCompPtr, trip.getTripInd(), tripStopIndDep, 0, CppTripNameTag.ROUTE_SHORT_NAME), true),
                getDepStopID(context),
                getDepDateTime(context),
                getArrStopID(context),
                getArrDateTime(context));
        }

        /**
         * Searches with multiple set to false and accepts only a result of exactly one section;
         * zero or two sections both raise trip-not-found.
         */
        public static CppTripSection createFromIdOrThrow(final CppContextWrp context, final CppGroup group,
        		final CmnTrips.ITripSectionId id, final boolean mustBeFirstAndLastStop) throws TaskException
		{
        	return CppDisposer.runThrows(new ICppDisposerBlockThrows<CppTripSection>()
        	{
				@Override
				public CppTripSection using(CppDisposer disp) throws TaskException
				{
		            long ptr = CppTripSectionsBySameVeh.findTripSectionsBySameVehPtr(disp, context, group, id, mustBeFirstAndLastStop, false);
		          
		            if (WrpTripSectionsBySameVeh.getTripSectionsLength(ptr) != 1) 
		            	throw new TaskException(CmnFuncBase.CmnError.createTripNotFound(context.createDebugInfoErr()));
		
		            return CppTripSection.createFromPtr(context, group, WrpTripSectionsBySameVeh.getTripSectionAtCPtr(ptr, 0));
				}
        	});
		}
    }

    
    /**
     * A trip identified by its timetable and trip index; every trip-level value is read through
     * the timetable's ttComp pointer.
     */
    public static class CppTrip
    {
        private final CppTt tt;
        private final int tripInd;

        
        /**
         * A negative native trip index means no trip. The owning timetable is found by mapping the
         * native ttComp pointer back through the group.
         */
        public static CppTrip createFromPtr(CppContextWrp context, CppGroup group, long ptr) 
    			throws TaskException
		{
            int tripInd = WrpTrip.getTripIndex(ptr);
            if (tripInd < 0)
            {
            	throw new TaskException(CmnFuncBase.CmnError.createTripNotFound(context.createDebugInfoErr()));
            }
            
            return new CppTrip(group.getGroupComp(context).getTtCompByPtr(WrpTrip.getTtCompCPtr(ptr)).getTt(), tripInd);
		}
        
        public CppTrip(CppTt tt, int tripInd)
        {
            this.tt = tt;
            this.tripInd = tripInd;
        }
        
        public CppTt getTt()
        {
        	return tt;
        }
        
        public int getTripInd()
        {
        	return tripInd;
        }
        
        /**
         * Needs no disposer block because no intermediate native object is created; the result
         * carries a WrpTrip.dispose callback.
         */
        public ICppNatObj createInCpp(final CppContextWrp context) throws TaskException
        {
            return createMustDispose(WrpTrip.create(tt.getTtComp(context).getPointer(), tripInd), new ICppExplDisposable()
            {
				@Override
				public void dispose(long ptr)
				{
					WrpTrip.dispose(ptr);
				}
            });
        }
        
        /**
         * The vehicle is looked up at a given trip-stop index, so callers pass the stop where it
         * applies, such as the departure stop in getTripName.
         */
        public CppVehicle getVehicle(CppContextWrp context, int stopInd) throws TaskException
        {
        	return new CppVehicle(tt, WrpTrips.getVehicleIndex(tt.getTtComp(context).getPointer(), tripInd, stopInd));
        }
        
        /**
         * Reads in the timetable's current language, unlike id building, which always uses
         * language index 0.
         */
        public String getName(CppContextWrp context, int stopInd, int tag) throws TaskException
        {
            return CppStringUtils.getFromCpp(WrpTrips.getNameByTagS(tt.getTtComp(context).getPointer(), tripInd, stopInd, tt.getCurrentLangIndex(context.context), tag), true);
        }

        public CmnTrips.ServiceName getTripName(CppContextWrp context, CppTripSection tripSection, boolean longVer, boolean forPopup) throws TaskException
        {
            return getTripName(context, tripSection.tripStopIndDep, tripSection.tripStopIndArr, tripSection.baseDate, longVer, forPopup);
        }

        /**
         * The vehicle and all names are read at the departure trip stop. With longVer set, the
         * full route short name, route long name and trip short name are left empty. With forPopup
         * set, the line name is empty and its native lookup, which uses both trip-stop indices and
         * the base date, is skipped.
         */
        public CmnTrips.ServiceName getTripName(CppContextWrp context, int tripStopIndDep, int tripStopIndArr, DateMidnight baseDate, boolean longVer, boolean forPopup) throws TaskException
        {
        	CppVehicle veh = getVehicle(context, tripStopIndDep);
        	
            String tripShortName = forPopup ? "" :
            	CppStringUtils.getFromCpp(WrpTrips.getIdsLineName(tt.getTtComp(context).getPointer(), tripInd, tripStopIndDep, tripStopIndArr, CppDateTimeUtils.getCppDate(baseDate)), true);
            
            return new CmnTrips.ServiceName(veh.getVehFlags(context),
                    getName(context, tripStopIndDep, CppTripNameTag.VEH_SHORT_NAME),
                    getName(context, tripStopIndDep, CppTripNameTag.ROUTE_SHORT_NAME),
                    longVer ? "" : getName(context, tripStopIndDep, CppTripNameTag.ROUTE_SHORT_NAME_FULL),
                    longVer ? "" : getName(context, tripStopIndDep, CppTripNameTag.ROUTE_LONG_NAME),
                    !longVer ? getName(context, tripStopIndDep, CppTripNameTag.TRIP_SHORT_NAME) : "",
                    tripShortName);
        }

        /**
         * The icon comes from the vehicle at the departure trip stop.
         */
        public StyledIcon getStyledIcon(CppContextWrp context, int tripStopIndDep) throws TaskException
        {
            return getVehicle(context, tripStopIndDep).getStyledIcon(context);
        }
        
        public int getTripLength(CppContextWrp context) throws TaskException
        {
        	return WrpTrips.WrpStops.getLength(tt.getTtComp(context).getPointer(), tripInd);
        }   

        /**
         * Adds the native in time at the trip stop to baseDate through CppDateTimeUtils.
         */
        public DateTime getTripStopInTime(CppContextWrp context, DateMidnight baseDate, int tripStopInd) throws TaskException
        {
            return CppDateTimeUtils.getDateTime(baseDate, WrpTrips.WrpStops.getInTime(tt.getTtComp(context).getPointer(), tripInd, tripStopInd));
        }

        public DateTime getTripStopOutTime(CppContextWrp context, DateMidnight baseDate, int tripStopInd) throws TaskException
        {
            return CppDateTimeUtils.getDateTime(baseDate, WrpTrips.WrpStops.getOutTime(tt.getTtComp(context).getPointer(), tripInd, tripStopInd));
        }

        public int getTripStopStopInd(CppContextWrp context, int tripStopInd) throws TaskException
        {
            return WrpTrips.WrpStops.getStopIndex(tt.getTtComp(context).getPointer(), tripInd, tripStopInd);
        }
        
        /**
         * Resolves the trip stop to a timetable stop index first, then builds the group POI from
         * that index.
         */
        public CppGroupPoi getTripStopGroupPoi(CppContextWrp context, int tripStopInd) throws TaskException
        {
            return CppGroupPoi.createFromStopInd(context, tt, getTripStopStopInd(context, tripStopInd));
        }

        /**
         * Symbol and text are taken in the current language, and the font character is passed
         * through CppTtFontUtils.checkTtFontChar.
         */
        public Note getNote(CppContextWrp context, int noteInd) throws TaskException
        {
            long ttComp = tt.getTtComp(context).getPointer();
            int langInd = tt.getCurrentLangIndex(context.context);
            
            return new Note(
            	CppMStringUtils.getFromCpp(WrpTrips.WrpNotes.getSymbolMs(ttComp, tripInd, noteInd), langInd, true), 
            	CppMStringUtils.getFromCpp(WrpTrips.WrpNotes.getTextMs(ttComp, tripInd, noteInd), langInd, true), 
            	CppTtFontUtils.checkTtFontChar(WrpTrips.WrpNotes.getTtFontChar(ttComp, tripInd, noteInd)), 
            	WrpTrips.WrpNotes.getFlags(ttComp, tripInd, noteInd),
            	0); 
        }
        
        /**
         * Returns the notes whose flags pass the mask and that apply between the given trip-stop
         * indices. A note with no trip-section filters always applies; otherwise the first
         * matching filter is enough. Notes keep their native order.
         */
        public ImmutableList<Note> getNotes(CppContextWrp context, int mask, int fromStopInd, int toStopInd) throws TaskException
        {
            long ttComp = tt.getTtComp(context).getPointer();
            ImmutableList.Builder<Note> res = ImmutableList.builder();

            int cnt = WrpTrips.WrpNotes.getLength(ttComp, tripInd);

            for (int i = 0; i < cnt; i++)
            {
                int flags = WrpTrips.WrpNotes.getFlags(ttComp, tripInd, i);

                // Note.FLAG_ANY takes every note; any other mask needs at least one shared flag
                // bit.
                if ((mask == Note.FLAG_ANY) || ((flags & mask) != 0))
                {
                    boolean tripStopMatches = false;
                    int tripStopFilterCnt = WrpTrips.WrpNotes.getTripSectionsLength(ttComp, tripInd, i);
                    if (tripStopFilterCnt > 0)
                    {
                        // flag 0x20: the note section must cover the whole requested section
                        boolean fullMatch = (flags & Note.FLAG_REQUIRED_ONLY_ON_WHOLE_TRIP_SECTION) != 0;

                        for (int j = 0; j < tripStopFilterCnt; j++)
                        {
                            int tripStopFrom = WrpTrips.WrpNotes.getTripStopFromInd(ttComp, tripInd, i, j);
                            int tripStopTo = WrpTrips.WrpNotes.getTripStopToInd(ttComp, tripInd, i, j);
                            // The third test is not gated by fullMatch, so a filter that covers
                            // the requested end still matches. For a request from 2 to 5, filter
                            // 0..10 passes the first test, and filter 3..5 fails the first two
                            // tests but passes the third because 3 < 5 <= 5.
                            if ((fullMatch && (tripStopFrom <= fromStopInd) && (toStopInd <= tripStopTo)) || //platí po prvním vyhovujícím filtru
                                (!fullMatch && (tripStopFrom <= fromStopInd) && (fromStopInd < tripStopTo)) || //platí po prvním vyhovujícím filtru
                                ((tripStopFrom < toStopInd) && (toStopInd <= tripStopTo)))
                            {
                                tripStopMatches = true;
                                break;
                            }
                        }
                    }
                    else
                    {
                        tripStopMatches = true;
                    }

                    if (tripStopMatches) 
                    {
                    	res.add(getNote(context, i));
                    }
                }
            }
            return res.build();
        }
        
        /**
         * Read from the timetable's definition data, which needs no context, unlike the other
         * getters here.
         */
        public String getInmiteSmsTicketArea()
        {
            return CppStringUtils.getFromCpp(WrpSmsTickets.getInmiteAreaS(tt.getTtDef().getPointer()), true);
        }
    }

    
    /**
     * A vehicle category addressed by index in the timetable's ttBase data.
     */
    public static class CppVehCat
    {
        private final CppTt tt;
        private final int vehCatInd;

        public CppVehCat(CppTt tt, int vehCatInd)
        {
            this.tt = tt;
            this.vehCatInd = vehCatInd;
        }

        public CppTt getTt()
        {
        	return tt;
        }
        
        public int getVehCatInd()
        {
        	return vehCatInd;
        }

        public int getId(CppContextWrp context) throws TaskException
        {
            return WrpVehicleCats.getId(tt.getTtBase(context).getPointer(), vehCatInd);
        }

        public String getName(CppContextWrp context, int tag) throws TaskException
        {
            return CppStringUtils.getFromCpp(WrpVehicleCats.getNameByTagS(tt.getTtBase(context).getPointer(), vehCatInd, tt.getCurrentLangIndex(context.context), tag), true);
        }

        public String getLongName(CppContextWrp context) throws TaskException
        {
            // tag 1 = long name, tag 0 = short name
            String res = getName(context, 1);
            // An empty long name falls back to the short name; a long name "" and a short name
            // "Bus" give "Bus".
            return (res.length() == 0) ? getName(context, 0) : res;
        }

        /**
         * The native lookup gives only an icon index, which the timetable resolves to a
         * StyledIcon.
         */
        public StyledIcon getStyledIcon(CppContextWrp context) throws TaskException
        {
            return tt.getStyledIcon(context, WrpVehicleCats.getStyledIconInd(tt.getTtBase(context).getPointer(), vehCatInd));
        }
    }

   
    /**
     * A vehicle addressed by index in the timetable's ttBase data, whereas CppTrip reads through
     * ttComp.
     */
    public static class CppVehicle
    {
    	private final CppTt tt;
        private final int vehInd;

        /**
         * The owning timetable is found by mapping the native ttBase pointer back through the
         * group's base data.
         */
        public static CppVehicle createFromPtr(CppContextWrp context, CppGroup group, long ptr) 
    			throws TaskException
		{
            return new CppVehicle(group.getGroupBase(context).getTtBaseByPtr(WrpVehicle.getTtBaseCPtr(ptr)).getTt(), WrpVehicle.getVehicleIndex(ptr));
		}
        
        public CppVehicle(CppTt tt, int vehInd)
        {
            this.tt = tt;
            this.vehInd = vehInd;
        }
        
        
        public CppTt getTt() 
        {
        	return tt; 
        }
        
        public int getVehInd()
        {
        	return vehInd;
        }

        public int getVehFlags(CppContextWrp context) throws TaskException
        {
            return WrpTtBase.WrpVehicles.getFlags(tt.getTtBase(context).getPointer(), vehInd);
        }

        /**
         * The masking reads the native int id as unsigned 32 bits, so an id of -1 becomes
         * 4294967295.
         */
        public long getVehIdLong(CppContextWrp context) throws TaskException
        {
            int vehId = WrpVehicles.getId(tt.getTtBase(context).getPointer(), vehInd);
            return vehId & 0xffffffffL;
        }

        public String getName(CppContextWrp context, int tag) throws TaskException
        {
            return CppStringUtils.getFromCpp(WrpVehicles.getNameByTagS(tt.getTtBase(context).getPointer(), vehInd, tt.getCurrentLangIndex(context.context), tag), true);
        }

        /**
         * The trip short name and line name stay empty because they belong to a trip, not to a
         * vehicle on its own.
         */
        public ServiceName getVehName(CppContextWrp context, boolean longVer) throws TaskException
        {
            return new CmnTrips.ServiceName(getVehFlags(context),
                    getName(context, CppTripNameTag.VEH_SHORT_NAME),
                    getName(context, CppTripNameTag.ROUTE_SHORT_NAME),
                    longVer ? "" : getName(context, CppTripNameTag.ROUTE_SHORT_NAME_FULL),
                    longVer ? "" : getName(context, CppTripNameTag.ROUTE_LONG_NAME),
                    "",
                    "");
        }

        public StyledIcon getStyledIcon(CppContextWrp context) throws TaskException
        {
            return tt.getStyledIcon(context, WrpVehicles.getStyledIconInd(tt.getTtBase(context).getPointer(), vehInd));
        }
        
        /**
         * Stores the unsigned id from getVehIdLong, which createFromIdOrThrow narrows back to int.
         */
        public CppVehicleId createId(CppContextWrp context) throws TaskException
        {
        	return new CppVehicleId(tt.getIdent(), getVehIdLong(context));
        }
        
        /**
         * Fails with vehicle-not-found when the group lacks the timetable or the native lookup
         * returns a negative index.
         */
        public static CppVehicle createFromIdOrThrow(CppContextWrp context, CppGroup group, CmnTrips.IVehicleId id) 
        		throws TaskException
		{
            if (!group.containsTtByIdent(id.getTtIdent()))
            {
	            throw new TaskException(CmnFuncBase.CmnError.createVehicleNotFound(context.createDebugInfoErr()));
            }
            
            CppTt tt = group.getTtByIdent(id.getTtIdent());
            // The int cast undoes the unsigned widening in getVehIdLong: 4294967295 becomes -1
            // again before the search.
            int vehInd = WrpVehicles.findVehicle(tt.getTtBase(context).getPointer(), (int)id.getVehId());
            if (vehInd < 0)
            {
	            throw new TaskException(CmnFuncBase.CmnError.createVehicleNotFound(context.createDebugInfoErr()));
            }

            return new CppVehicle(tt, vehInd);
		}            
    }
    
    
    
    /**
     * Tag codes passed as the tag argument of the getNameByTagS lookups in this file to choose
     * which name is returned.
     */
    public static class CppTripNameTag
    {
        public static final int VEH_SHORT_NAME = 0;
        public static final int VEH_LONG_NAME = 1;
        public static final int ROUTE_SHORT_NAME = 2;
        public static final int TRIP_SHORT_NAME = 3;
        public static final int ROUTE_LONG_NAME = 4;
        public static final int ROUTE_SHORT_NAME_FULL = 5;
    }   
}
