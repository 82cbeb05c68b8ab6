/*
 * Wraps a native journey-finding engine, with every native handle passed as an int pointer through
 * WrpFindJourneysAlg. Java value objects describing a search (FjParams, FjParamsTt and the FjPlace
 * subclasses) become native objects through their create methods. FindJourneysAlg.findJourneys
 * hands the native params to the engine and copies the native result into immutable Java objects
 * (FjResult, FjJourney, FjTransfer, FjTripSection). Temporary native inputs are registered with a
 * CppDisposer and cleared only after the call that consumes them. A result pointer is disposed
 * only once all its data has been read.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.jni.wrp.WrpCommon;
import com.bellenor.tt.transit.android.cg.jni.wrp.WrpFindJourneysAlg;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class BaseFindJourneysAlg
{
	/**
	 * Owns a native engine instance created from the GroupComp's pointer and keeps the GroupComp,
	 * which results use to resolve trips and stops; doDispose frees that native instance.
	 */
	public static class FindJourneysAlg extends Utility.CppObject
	{
		private final BaseGroups.GroupComp groupComp;
		
		public FindJourneysAlg(BaseGroups.GroupComp groupComp)
		{
			super(WrpFindJourneysAlg.FindJourneysAlg.Create(groupComp.getPointer()));
			this.groupComp = groupComp;
		}

		@Override
		protected void doDispose()
		{
			WrpFindJourneysAlg.FindJourneysAlg.Dispose(super.getPointer());
		}

		public BaseGroups.GroupComp getGroupComp()
		{
			return this.groupComp;
		}
		
		public FjResult findJourneys(FjParams fjParams)
		{
			// The native params pointer must stay valid for the whole native search, so
			// dsp.clear() runs only after FindJourneys has returned and the result has been
			// converted. FjResult gets mustDispose true, so the native result is freed inside its
			// constructor after it has been copied.
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			FjResult ret = new FjResult(groupComp, WrpFindJourneysAlg.FindJourneysAlg.FindJourneys(super.getPointer(), dsp.addP(fjParams.create())), true);
			dsp.clear();
			return ret;
		}
	}

	public static class FjGroupPoi extends FjPlace
	{
		private final BaseCommon.GroupPoiGroup groupPoi;
		
		public FjGroupPoi(BaseCommon.GroupPoiGroup groupPoi)
		{
			this.groupPoi = groupPoi;
		}
		
		/**
		 * Reads the group POI out of an existing native place. The native place is disposed here
		 * only when mustDispose is set, and only after the POI has been read from it.
		 */
		FjGroupPoi(BaseGroups.GroupBase groupBase, int fjGroupPoiPtr, boolean mustDispose)
		{
			this.groupPoi = new BaseCommon.GroupPoiGroup(groupBase, WrpFindJourneysAlg.FjPlace.GroupPoi.GetGroupPoi(fjGroupPoiPtr), false);
			
			if (mustDispose) FjGroupPoi.dispose(fjGroupPoiPtr);
		}

		@Override
		Utility.CppObject create()
		{
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// The native place is built from a temporary native POI made by groupPoi.create(). The
			// returned wrapper frees the place through FjPlace.dispose, while the temporary POI is
			// cleared through dsp once the place exists.
			Utility.CppObject ret = new Utility.CppObject(WrpFindJourneysAlg.FjPlace.GroupPoi.Create(dsp.addP(groupPoi.create()))) {
				@Override
				protected void doDispose() {
					FjPlace.dispose(super.getPointer());
				}
			};
			dsp.clear();
			return ret;
		}

		public BaseCommon.GroupPoiGroup getGroupPoi()
		{
			return this.groupPoi;
		}
	}
	
	public static class FjJourney 
	{
		private final ImmutableList<FjJourneySection> sections;
		private final int fromParamIndex;
		private final int toParamIndex;
		private final int distance;
		private final Duration timeSpan;
		private final BaseCommon.Calendar calendar;

		/**
		 * Copies one native journey into Java fields. The pointer is not disposed here because it
		 * comes from the enclosing FjResult, which disposes the whole result after every journey
		 * is built.
		 */
		FjJourney(BaseGroups.GroupComp groupComp, int fjJourneyPtr) 
		{
			// Each section pointer is dispatched by its native type in getFromCpp, so the list can
			// mix transfers and trip sections in native order.
			FjJourneySection[] sections = new FjJourneySection[WrpFindJourneysAlg.FjJourney.GetFjJourneySectionsCount(fjJourneyPtr)];
			for (int i = 0; i < sections.length; i++)
				sections[i] = FjJourneySection.getFromCpp(groupComp, WrpFindJourneysAlg.FjJourney.GetFjJourneySectionAt(fjJourneyPtr, i));
			this.sections = ImmutableList.copyOf(sections);
			this.fromParamIndex = WrpFindJourneysAlg.FjJourney.GetFromParamIndex(fjJourneyPtr);
			this.toParamIndex = WrpFindJourneysAlg.FjJourney.GetToParamIndex(fjJourneyPtr);
			this.distance = WrpFindJourneysAlg.FjJourney.GetDistance(fjJourneyPtr);
			this.timeSpan = BaseUtility.Utility.getJodaDuration(WrpFindJourneysAlg.FjJourney.GetTimeSpan(fjJourneyPtr));
			this.calendar = new BaseCommon.Calendar(WrpFindJourneysAlg.FjJourney.GetCalendar(fjJourneyPtr), false);
		}

		public ImmutableList<FjJourneySection> getSections()
		{
			return sections;
		}
		
		public int getFromParamIndex()
		{
			return fromParamIndex;
		}
		
		public int getToParamIndex()
		{
			return toParamIndex;
		}

		public int getDistance()
		{
			return distance;
		}

		public Duration getTimeSpan()
		{
			return timeSpan;
		}

		public BaseCommon.Calendar getCalendar()
		{
			return calendar;
		}
	}
	
	public static abstract class FjJourneySection
	{
		private final DateTime inDateTime;
		private final DateTime outDateTime;
		private final Duration timeSpan;
		private final int distance;
		
		FjJourneySection(int fjJourneySectionPtr)
		{
			this.inDateTime = BaseUtility.Utility.getJodaDateTime(WrpFindJourneysAlg.FjJourneySection.GetInDateTime(fjJourneySectionPtr));
			this.outDateTime = BaseUtility.Utility.getJodaDateTime(WrpFindJourneysAlg.FjJourneySection.GetOutDateTime(fjJourneySectionPtr));
			this.timeSpan = BaseUtility.Utility.getJodaDuration(WrpFindJourneysAlg.FjJourneySection.GetTimeSpan(fjJourneySectionPtr));
			this.distance = WrpFindJourneysAlg.FjJourneySection.GetDistance(fjJourneySectionPtr);
		}
		
		static FjJourneySection getFromCpp(BaseGroups.GroupComp groupComp, int fjJourneySectionPtr)
		{
			// Native type 0 becomes a transfer resolved against the GroupBase, and type 1 becomes
			// a trip section resolved against the whole GroupComp. Any other value throws, so a
			// new native section type needs its own case here.
			switch (WrpFindJourneysAlg.FjJourneySection.GetFjJourneySectionType(fjJourneySectionPtr))
			{
				case 0: return new FjTransfer(groupComp.getGroupBase(), fjJourneySectionPtr);
				case 1: return new FjTripSection(groupComp, fjJourneySectionPtr);
				default: throw new RuntimeException();
			}
		}
		
		public DateTime getInDateTime()
		{
			return inDateTime;
		}
		
		public DateTime getOutDateTime()
		{
			return outDateTime;
		}
		
		public Duration getTimeSpan()
		{
			return timeSpan;
		}
		
		public int getDistance()
		{
			return distance;
		}
		
		public abstract String getName(int langIndex);
		
		public abstract Utility.FjJourneySectionPlace getInPlace();
		
		public abstract Utility.FjJourneySectionPlace getOutPlace();
	}

	public static class FjLocation extends FjPlace
	{
		private final BaseCommon.Location location;

		public FjLocation(BaseCommon.Location location)
		{
			this.location = location;
		}
		
		/**
		 * Counterpart of the GroupPoi constructor: reads the location from a native place and
		 * disposes that place only when mustDispose is set.
		 */
		FjLocation(int fjLocationPtr, boolean mustDispose)
		{
			this.location = BaseCommon.Location.getFromCpp(WrpFindJourneysAlg.FjPlace.Location.GetLocation(fjLocationPtr), false);
			
			if (mustDispose) FjLocation.dispose(fjLocationPtr);
		}

		@Override
		Utility.CppObject create()
		{
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// As in FjGroupPoi.create, the temporary native location is registered with dsp and
			// cleared after the native place has been created from it.
			Utility.CppObject ret = new Utility.CppObject(WrpFindJourneysAlg.FjPlace.Location.Create(dsp.addP(location.create()))) {
				@Override
				protected void doDispose() {
					FjPlace.dispose(super.getPointer());
				}
			};
			dsp.clear();
			return ret;
		}

		public BaseCommon.Location getLocation()
		{
			return this.location;
		}
	}
	
	public static class FjParams
	{
		private final ImmutableList<ImmutableList<FjPlace>> path;
		private final DateTime startDateTime;
		private final boolean byArrival;
		private final int maxInterchanges;
		private final ImmutableList<FjParamsTt> paramsTt;

		public FjParams(ImmutableList<ImmutableList<FjPlace>> path, DateTime startDateTime, boolean byArrival, int maxInterchanges, ImmutableList<FjParamsTt> paramsTt)
		{
			this.path = path;
			this.startDateTime = startDateTime;
			this.byArrival = byArrival;
			this.maxInterchanges = maxInterchanges;
			this.paramsTt = paramsTt;
		}

		public Utility.CppObject create()
		{
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// Each inner list becomes one native FjPlaceList. For path [[A, B], [C]], tmpPath has
			// two entries: a list built from the pointers of A and B, then a list built from the
			// pointer of C. All place and list pointers stay registered in dsp until the params
			// object exists.
			int[] tmpPath = new int[path.size()];
			for (int i = 0; i < tmpPath.length; i++)
			{
				int[] tmpPathInner = new int[path.get(i).size()];
				for (int j = 0; j < tmpPathInner.length; j++)
					tmpPathInner[j] = dsp.addP(path.get(i).get(j).create());
				tmpPath[i] = dsp.addP(new Utility.CppObject(WrpFindJourneysAlg.FjPlaceList.Create(tmpPathInner, tmpPathInner.length)) {
					@Override
					protected void doDispose() {
						WrpFindJourneysAlg.FjPlaceList.Dispose(super.getPointer());
					}
				});
			}
			// One native object per FjParamsTt, in list order, passed as a pointer array with its
			// length.
			int[] tmpFjParams = new int[paramsTt.size()];
			for (int i = 0; i < tmpFjParams.length; i++)
				tmpFjParams[i] = dsp.addP(paramsTt.get(i).create());
			// The start time is converted to the native date-time form, and byArrival and
			// maxInterchanges are passed through unchanged. The returned wrapper is the only
			// object left alive after dsp.clear(), and freeing it calls FjParams.dispose.
			Utility.CppObject ret = new Utility.CppObject(WrpFindJourneysAlg.FjParams.Create(tmpPath, tmpPath.length, BaseUtility.Utility.getCppDateTime(startDateTime), byArrival, maxInterchanges, tmpFjParams, tmpFjParams.length)) {
				@Override
				protected void doDispose() {
					FjParams.dispose(super.getPointer());
				}
			};
			dsp.clear();
			return ret;
		}
		
		static void dispose(int fjParamsPtr)
		{
			WrpFindJourneysAlg.FjParams.Dispose(fjParamsPtr);
		}
		
		public ImmutableList<ImmutableList<FjPlace>> getPath()
		{
			return this.path;
		}

		public DateTime startDateTime()
		{
			return this.startDateTime;
		}

		public boolean byArrival()
		{
			return this.byArrival;
		}

		public int maxInterchanges()
		{
			return this.maxInterchanges;
		}

		public ImmutableList<FjParamsTt> paramsTt()
		{
			return this.paramsTt;
		}
	}
	
	public static class FjParamsTt
	{
		private final int minInterchangeTime;
		private final ImmutableList<Integer> forbiddenVehCatInds;
		
		public FjParamsTt(int minInterchangeTime, ImmutableList<Integer> forbiddenVehCatInds)
		{
			this.minInterchangeTime = minInterchangeTime;
			this.forbiddenVehCatInds = forbiddenVehCatInds;
		}
		
		Utility.CppObject create()
		{
			// Unboxes the Integer list into an int array for the native call. A null element would
			// throw NullPointerException during unboxing.
			int[] tmp = new int[this.forbiddenVehCatInds.size()];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = this.forbiddenVehCatInds.get(i);
			return new Utility.CppObject(WrpFindJourneysAlg.FjParamsTt.Create(this.minInterchangeTime, tmp, tmp.length)) {
				@Override
				protected void doDispose() {
					FjParamsTt.dispose(super.getPointer());
				}
			};
		}
		
		static void dispose(int fjParamsTtPtr)
		{
			WrpFindJourneysAlg.FjParamsTt.Dispose(fjParamsTtPtr);
		}
		
		public int getMinInterchangeTime() {
			return this.minInterchangeTime;
		}

		public ImmutableList<Integer> getForbiddenVehCatInds() {
			return this.forbiddenVehCatInds;
		}
	}
	
	public static abstract class FjPlace implements Utility.FjJourneySectionPlace
	{		
		static FjPlace getFromCpp(BaseGroups.GroupBase groupBase, int fjPlacePtr, boolean mustDispose)
		{
			// Native place type 0 is a location and type 1 is a group POI; any other value throws.
			// mustDispose is forwarded so the chosen subclass decides whether to free the pointer
			// after reading it.
			switch (WrpFindJourneysAlg.FjPlace.GetFjPlaceType(fjPlacePtr))
			{
				case 0: return new FjLocation(fjPlacePtr, mustDispose);
				case 1: return new FjGroupPoi(groupBase, fjPlacePtr, mustDispose);			
				default: throw new RuntimeException();
			}
		}
		
		static void dispose(int fjPlacePtr)
		{
			WrpFindJourneysAlg.FjPlace.Dispose(fjPlacePtr);
		}
		
		abstract Utility.CppObject create();
	}
	
	public static class FjResult
	{
		public static enum eErrorCode
		{
			NO_ERROR_CODE,
		    NO_JOURNEYS_FOUND,
		    OUT_OF_MEMORY,
		    SEARCH_CANCELED,
		    START_DATE_OUT_OF_RANGE,
		    WRONG_PATH
		};
		
		public static enum eWarningCode
		{
			NO_WARNING_CODE,
		    SEARCH_NOT_FINISHER
		};
		
		private final BaseGroups.GroupComp groupComp;
		private final eErrorCode errorCode;
		private final eWarningCode warningCode;
		private final ImmutableList<FjJourney> journeys;
		
		FjResult(BaseGroups.GroupComp groupComp, int fjResultPtr, boolean mustDispose)
		{
			// Journeys are read while the native result is still alive, since their pointers
			// belong to it.
			FjJourney[] journeys = new FjJourney[WrpFindJourneysAlg.FjResult.GetFjJourneysCount(fjResultPtr)];
			for (int i = 0; i < journeys.length; i++)
				journeys[i] = new FjJourney(groupComp, WrpFindJourneysAlg.FjResult.GetFjJourneyAt(fjResultPtr, i));
			
			this.groupComp = groupComp;
			// Codes map to enum constants by position, so the order of the constants must match
			// the native numbering. For example, native error 3 gives SEARCH_CANCELED. A code
			// outside the array throws ArrayIndexOutOfBoundsException.
			this.errorCode = eErrorCode.values()[WrpFindJourneysAlg.FjResult.GetFjErrorCode(fjResultPtr)];
			this.warningCode = eWarningCode.values()[WrpFindJourneysAlg.FjResult.GetFjWarningCode(fjResultPtr)];
			this.journeys = ImmutableList.copyOf(journeys);

			// Disposal comes last; moving it earlier would invalidate the pointers read above.
			if (mustDispose) FjResult.dispose(fjResultPtr);
		}
		
		static void dispose(int fjResultPtr)
		{
			WrpFindJourneysAlg.FjResult.Dispose(fjResultPtr);
		}

		public BaseGroups.GroupComp getGroupComp()
		{
			return this.groupComp;
		}
		
		public eErrorCode getErrorCode()
		{
			return this.errorCode;
		}
		
		public eWarningCode getWarningCode()
		{
			return this.warningCode;
		}
		
		public ImmutableList<FjJourney> getJourneys()
		{
			return this.journeys;
		}
	}
	
	public static class FjTransfer extends FjJourneySection
	{
		private final Utility.FjJourneySectionPlace inPlace;
		private final Utility.FjJourneySectionPlace outPlace;
		
		/**
		 * Each end of a transfer is either a timetable stop (type 0) or a search place (type 1).
		 * Places are read with mustDispose false because the pointers belong to the transfer
		 * section.
		 */
		FjTransfer(BaseGroups.GroupBase groupBase, int fjTransferPtr)
		{
			super(fjTransferPtr);
			
			int inPlacePtr = WrpFindJourneysAlg.FjJourneySection.Transfer.GetInPlace(fjTransferPtr);
			Utility.FjJourneySectionPlace inPlace;
			switch (WrpFindJourneysAlg.FjJourneySection.Transfer.GetInPlaceType(fjTransferPtr))
			{
				// The stop's TtBase is found by looking up the native TtBase pointer in the
				// group's map. A pointer missing from the map gives a null TtBase here.
				case 0: inPlace = new BaseCommon.Stop(groupBase.getTtBaseMap().get(WrpCommon.Stop.GetTtBase(inPlacePtr)), inPlacePtr, false); break;
				case 1: inPlace = FjPlace.getFromCpp(groupBase, inPlacePtr, false); break;
				default: throw new RuntimeException();
			}
			this.inPlace = inPlace;
			
			int outPlacePtr = WrpFindJourneysAlg.FjJourneySection.Transfer.GetOutPlace(fjTransferPtr);
			Utility.FjJourneySectionPlace outPlace;
			switch (WrpFindJourneysAlg.FjJourneySection.Transfer.GetOutPlaceType(fjTransferPtr))
			{
				case 0: outPlace = new BaseCommon.Stop(groupBase.getTtBaseMap().get(WrpCommon.Stop.GetTtBase(outPlacePtr)), outPlacePtr, false); break;
				case 1: outPlace = FjPlace.getFromCpp(groupBase, outPlacePtr, false); break;
				default: throw new RuntimeException();
			}
			this.outPlace = outPlace;
		}

		@Override
		public String getName(int langIndex)
		{
			// Reports whole minutes through integer division; a 150-second transfer gives 150 / 60
			// = 2.
			return "přesun asi " + this.getTimeSpan().getStandardSeconds() / 60 + " min";
		}
		
		public Utility.FjJourneySectionPlace getInPlace()
		{
			return inPlace;
		}
		
		public Utility.FjJourneySectionPlace getOutPlace()
		{
			return outPlace;
		}
	}
	
	public static class FjTripSection extends FjJourneySection
	{
		private final BaseCommon.Trip trip;
		private final int inTripStopIndex;
		private final int outTripStopIndex;
		private final DateMidnight departureDate;
		
		FjTripSection(BaseGroups.GroupComp groupComp, int fjTripSectionPtr)
		{
			super(fjTripSectionPtr);
			// The trip is resolved against the GroupComp's map of components; the two indices are
			// positions within that trip's stop sequence, not global stop indices.
			this.trip = new BaseCommon.Trip(groupComp.getTtCompMap(), WrpFindJourneysAlg.FjJourneySection.TripSection.GetTrip(fjTripSectionPtr), false);
			this.inTripStopIndex = WrpFindJourneysAlg.FjJourneySection.TripSection.GetInTripStopIndex(fjTripSectionPtr);
			this.outTripStopIndex = WrpFindJourneysAlg.FjJourneySection.TripSection.GetOutTripStopIndex(fjTripSectionPtr);
			this.departureDate = BaseUtility.Utility.getJodaDate(WrpFindJourneysAlg.FjJourneySection.TripSection.GetDepartureDate(fjTripSectionPtr));
		}
		
		public BaseCommon.Trip getTrip()
		{
			return trip;
		}
		
		public int getInTripStopIndex()
		{
			return inTripStopIndex;
		}
		
		public int getOutTripStopIndex()
		{
			return outTripStopIndex;
		}
		
		public DateMidnight getDepartureDate()
		{
			return departureDate;
		}

		@Override
		public String getName(int langIndex)
		{
			return trip.getName(langIndex);
		}

		@Override
		public BaseCommon.Stop getInPlace()
		{
			// Builds a new Stop on each call by mapping the in-trip stop index to a global stop
			// index through the trip's own component; getOutPlace does the same with the out
			// index.
			return new BaseCommon.Stop(trip.getTtComp().getTtBase(), trip.getTtComp().getTrips().getStops().getStopIndex(trip.getTripIndex(), this.inTripStopIndex));
		}

		@Override
		public BaseCommon.Stop getOutPlace()
		{
			return new BaseCommon.Stop(trip.getTtComp().getTtBase(), trip.getTtComp().getTrips().getStops().getStopIndex(trip.getTripIndex(), this.outTripStopIndex));
		}
	}
}
