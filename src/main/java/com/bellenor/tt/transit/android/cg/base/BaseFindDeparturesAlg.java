/*
 * Runs a native departure search. Java value objects describe the query and are turned into native
 * objects, the native call runs, and its result is read back into immutable Java objects.
 * FindDeparturesAlg holds the native algorithm handle built from a GroupComp. findDepartures asks
 * FdParams.create() for native params, which in turn calls create() on its places (FdLocation or
 * FdGroupPoi) and on each FdParamsTt. Native handles are plain ints, and temporaries passed into a
 * native call are registered with a CppDisposer. FdResult and FdTrip read all their fields inside
 * their constructors.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.jni.wrp.WrpFindDeparturesAlg;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BaseFindDeparturesAlg
{
	public static class FindDeparturesAlg extends Utility.CppObject
	{
		/**
		 * Kept so each FdResult, and the trips in it, are built against the same group that
		 * created the native algorithm.
		 */
		private final BaseGroups.GroupComp groupComp;
		
		public FindDeparturesAlg(BaseGroups.GroupComp groupComp) {
			// The native algorithm is created from the group's pointer, and doDispose releases it
			// through the wrapper.
			super(WrpFindDeparturesAlg.FindDeparturesAlg.Create(groupComp.getPointer()));
			this.groupComp = groupComp;
		}
		@Override
		protected void doDispose() { WrpFindDeparturesAlg.FindDeparturesAlg.Dispose(getPointer()); }
		
		public BaseGroups.GroupComp getGroupComp() { return groupComp; }
		
		
		public FdResult findDepartures(FdParams fdParams)
		{
			// addP registers the native params object with dsp and yields its pointer. clear()
			// runs only after FdResult has finished reading the native result.
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// mustDispose is true, so FdResult frees the native result itself once it has copied
			// the trips and the error code.
			FdResult ret = new FdResult(groupComp, WrpFindDeparturesAlg.FindDeparturesAlg.FindDepartures(getPointer(), dsp.addP(fdParams.create())), true); 
			dsp.clear();
			return ret;
		}
	}


	public static class FdResult
	{
		public enum eErrorCode
		{
			NO_ERROR_CODE,
			NO_TRIPS_FOUND,
			START_DATE_OUT_OF_RANGE,
			WRONG_PATH
		}
		
		private final BaseGroups.GroupComp groupComp;
		private final eErrorCode errorCode;
		private final ImmutableList<FdTrip> trips;
		
		FdResult(BaseGroups.GroupComp groupComp, int fdResultPtr, boolean mustDispose)
		{
			// The array is sized from the native trip count, so a count of zero gives an empty
			// list.
			FdTrip trips[] = new FdTrip[WrpFindDeparturesAlg.FdResult.GetFdTripsCount(fdResultPtr)];
			for (int i = 0; i < trips.length; i++)
				trips[i] = new FdTrip(groupComp, WrpFindDeparturesAlg.FdResult.GetFdTripAt(fdResultPtr, i));
			this.groupComp = groupComp;
			// The native code is used as an index into values(), so the enum order must match the
			// native numbering: 0 gives NO_ERROR_CODE and 3 gives WRONG_PATH. Any value outside
			// 0..3 throws ArrayIndexOutOfBoundsException.
			this.errorCode = eErrorCode.values()[WrpFindDeparturesAlg.FdResult.GetFdErrorCode(fdResultPtr)];
			this.trips = ImmutableList.copyOf(trips);
			// This must come last, because every read above goes through fdResultPtr.
			if (mustDispose) dispose(fdResultPtr);
		}
		static void dispose(int fdResultPtr) { WrpFindDeparturesAlg.FdResult.Dispose(fdResultPtr); }
		
		public BaseGroups.GroupComp getGroupComp() { return groupComp; }
		public eErrorCode getErrorCode() { return errorCode; }
		public ImmutableList<FdTrip> getTrips() { return trips; }
	}
	

	public static class FdTrip
	{
		private final BaseCommon.Trip trip;
		private final int tripStopIndex;
		private final int dirTripStopIndex;
		private final DateMidnight tripDepartureDate;
		private final Duration duration;
		private final int distance;
		
		FdTrip(BaseGroups.GroupComp groupComp, int fdTripPtr)
		{
			this.trip = new BaseCommon.Trip(groupComp.getTtCompMap(), WrpFindDeparturesAlg.FdTrip.GetTrip(fdTripPtr), false);
			this.tripStopIndex = WrpFindDeparturesAlg.FdTrip.GetTripStopIndex(fdTripPtr);
			this.dirTripStopIndex = WrpFindDeparturesAlg.FdTrip.GetDirTripStopIndex(fdTripPtr);
			// The native date and time span are turned into Joda types by BaseUtility helpers.
			this.tripDepartureDate = BaseUtility.Utility.getJodaDate(WrpFindDeparturesAlg.FdTrip.GetDepartureDate(fdTripPtr));
			this.duration = BaseUtility.Utility.getJodaDuration(WrpFindDeparturesAlg.FdTrip.GetTimeSpan(fdTripPtr));
			this.distance = WrpFindDeparturesAlg.FdTrip.GetDistance(fdTripPtr);			
		}
		
		public BaseCommon.Trip getTrip() { return trip; }
		public int getTripStopIndex() { return tripStopIndex; } 
		public int getDirTripStopIndex() { return dirTripStopIndex; }
		public DateMidnight getTripDepartureDate() { return tripDepartureDate; }
		public  Duration getDuration() { return duration; }
		public int getDistance() { return distance; } 
	}
	
	
	public static abstract class FdPlace
	{
		/**
		 * The native type tag picks the subclass: 0 gives FdLocation and 1 gives FdGroupPoi. Any
		 * other tag throws a RuntimeException. When mustDispose is set, the subclass constructor
		 * frees the native place after reading its content.
		 */
		static FdPlace getFromCpp(BaseGroups.GroupBase groupBase, int fdPlacePtr, boolean mustDispose)
		{
			FdPlace place = null;
			switch (WrpFindDeparturesAlg.FdPlace.GetFdPlaceType(fdPlacePtr))
			{
				case 0:
					place = new FdLocation(fdPlacePtr, mustDispose);
					break;
				case 1:
					place = new FdGroupPoi(groupBase, fdPlacePtr, mustDispose);
					break;
				default:
					throw new RuntimeException();
			}
			return place;
		}
		static void dispose(int fdPlacePtr) { WrpFindDeparturesAlg.FdPlace.Dispose(fdPlacePtr); }
		
		
		/**
		 * Returns a new native object that the caller must release. Each implementation here
		 * releases it through FdPlace.dispose.
		 */
		abstract Utility.CppObject create();
	}


	public static class FdLocation extends FdPlace
	{
		private final BaseCommon.Location location;
		
		public FdLocation(BaseCommon.Location location)
		{
			super();
			this.location = location;
		}
		
		FdLocation(int fdLocationPtr, boolean mustDispose)
		{
			super();
			this.location = BaseCommon.Location.getFromCpp(WrpFindDeparturesAlg.FdPlace.Location.GetLocation(fdLocationPtr), false);
			if (mustDispose)
				dispose(fdLocationPtr);
		}
		
		@Override
		Utility.CppObject create()
		{
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// The native location from location.create() is registered with dsp, and only its
			// pointer is handed to the place constructor.
			Utility.CppObject ret = new Utility.CppObject(WrpFindDeparturesAlg.FdPlace.Location.Create(dsp.addP(location.create())))
			{
				@Override
				protected void doDispose() { FdPlace.dispose(getPointer()); }
			};
			dsp.clear();
			return ret;
		}
		
		
		public BaseCommon.Location getLocation() { return location; }
		
		/**
		 * langIndex is ignored. The name is the center point as "latitude,longitude", for example
		 * 50.1 and 14.4 give "50.1,14.4".
		 */
		public String getName(int langIndex)
		{
			return location.getCenterLocPoint().getLatitude() + "," + location.getCenterLocPoint().getLongitude(); 
		}
	}
	

	public static class FdGroupPoi extends FdPlace
	{
		private final BaseCommon.GroupPoiGroup groupPoi;
		
		public FdGroupPoi(BaseCommon.GroupPoiGroup groupPoi)
		{
			super();
			this.groupPoi = groupPoi;
		}
		
		FdGroupPoi(BaseGroups.GroupBase groupBase, int fdGroupPoiPtr, boolean mustDispose)
		{
			super();
			this.groupPoi = new BaseCommon.GroupPoiGroup(groupBase, WrpFindDeparturesAlg.FdPlace.GroupPoi.GetGroupPoi(fdGroupPoiPtr), false);
			if (mustDispose)
				dispose(fdGroupPoiPtr);
		}
		
		@Override
		Utility.CppObject create()
		{
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// This follows the same pattern as FdLocation.create(): the inner group POI object
			// goes to dsp, and the outer place object is returned to the caller.
			Utility.CppObject ret = new Utility.CppObject(WrpFindDeparturesAlg.FdPlace.GroupPoi.Create(dsp.addP(groupPoi.create())))
			{
				@Override
				protected void doDispose() { FdPlace.dispose(getPointer()); }
			};
			dsp.clear();
			return ret;
		}
		
		
		public BaseCommon.GroupPoiGroup getGroupPoi() { return groupPoi; }
	}
	
	
	public static class FdParams
	{
		private final FdPlace place;
		private final FdPlace dir;
		private final DateTime startDateTime;
        private final boolean byArrival;
        private final boolean forwards;
        private final ImmutableList<FdParamsTt> paramsTt;

		
        public FdParams(
        	FdPlace place,
    		FdPlace dir,
    		DateTime startDateTime,
    		boolean byArrival,
    		boolean forwards,
    		ImmutableList<FdParamsTt> paramsTt)
        {
			super();
			this.place = place;
			this.dir = dir;
			this.startDateTime = startDateTime;
			this.byArrival = byArrival;
			this.forwards = forwards;
			this.paramsTt = paramsTt;
		}

        
		public Utility.CppObject create()
		{
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// One native handle is made per FdParamsTt, in list order, and the array and its
			// length are passed together.
			int tmpFdParams[] = new int[paramsTt.size()];
			for (int i = 0; i < tmpFdParams.length; i++)
				tmpFdParams[i] = dsp.addP(paramsTt.get(i).create());
			
			Utility.CppObject ret = new Utility.CppObject(WrpFindDeparturesAlg.FdParams.Create(
					dsp.addP(place.create()),
					dir == null ? 0 : dsp.addP(dir.create()),
					BaseUtility.Utility.getCppDateTime(startDateTime),
					byArrival,
					forwards,
					tmpFdParams,
					tmpFdParams.length))
			{
				@Override
				protected void doDispose() { FdParams.dispose(getPointer()); }
			};
			// This is reached only after the native Create call has taken the pointers of every
			// temporary registered above.
			dsp.clear();
			return ret;
		}
		
		static void dispose(int fdParamsPtr) { WrpFindDeparturesAlg.FdParams.Dispose(fdParamsPtr); }


		public FdPlace getPlace() { return place; }
		public FdPlace getDir() { return dir; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getByArrival() { return byArrival; }
		public boolean getForwards() { return forwards; }
		public ImmutableList<FdParamsTt> getParamsTt() { return paramsTt; }
	}
	
	
	public static class FdParamsTt
	{
		private final ImmutableList<Integer> forbiddenVehCatInds;

		public FdParamsTt(ImmutableList<Integer> forbiddenVehCatInds)
		{
			super();
			this.forbiddenVehCatInds = forbiddenVehCatInds;
		}

		Utility.CppObject create()
		{
			// Each Integer is unboxed here, so a null element throws a NullPointerException.
			int tmp[] = new int[forbiddenVehCatInds.size()];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = forbiddenVehCatInds.get(i);
			
			return new Utility.CppObject(WrpFindDeparturesAlg.FdParamsTt.Create(tmp, tmp.length))
			{
				@Override
				protected void doDispose() {FdParamsTt.dispose(getPointer()); }
			};
		}
		
		static void dispose(int fdParamsTtPtr) { WrpFindDeparturesAlg.FdParamsTt.Dispose(fdParamsTtPtr); }


		public ImmutableList<Integer> getForbiddenVehCatInds() { return forbiddenVehCatInds; }		
	}
}
