/*
 * Immutable parcelable value objects for three searches: place autocomplete (AcParams), departures
 * (FdParams with FdResult) and journeys (FjParams with FjResult). Each class can be built
 * directly, rebuilt from an ApiDataInput (its CREATOR wraps a Parcel in ApiParcelWrp for this),
 * and written back with save. The ApiDataInput constructor must read fields in exactly the order
 * save writes them. Optional values are stored as a boolean presence flag followed by the value.
 * Parameter classes turn into engine requests through createApiFdParams and createApiFjParams, and
 * result classes are built from engine results and can merge two successful results into one.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcGroupPoi;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcNamedPlace;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcPlace;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete.ApiAcSuggestion;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataInput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO.ApiParcelWrp;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg.ApiFdParams;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg.ApiFdResult;
import com.bellenor.tt.transit.android.cg.api.ApiFindDeparturesAlg.ApiFdTrip;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjJourney;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjParams;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjPlaceIn;
import com.bellenor.tt.transit.android.cg.api.ApiFindJourneysAlg.ApiFjResult;
import com.bellenor.tt.transit.android.utils.Journeys.Journey;
import com.bellenor.tt.transit.android.utils.Journeys.Trip;
import com.bellenor.tt.transit.android.utils.Journeys.TripTransfer;
import com.bellenor.tt.transit.android.utils.Places.Location;
import com.bellenor.tt.transit.android.utils.Places.MyLocation;
import com.bellenor.tt.transit.android.utils.Places.Place;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import org.joda.time.DateTime;

public class Params
{
	/**
	 * Input for autocomplete: two integer category flag values, the starting text, whether the
	 * current location is offered, and four place lists. Suggestions later point back into these
	 * lists by index, so the lists must stay the ones this object was created with.
	 */
	public static class AcParams extends ApiBase.ApiParcelable
	{
		/**
		 * Parcel restore goes through the same ApiDataInput constructor as any other stored data,
		 * so the parcel and file formats cannot drift apart.
		 */
		public static final Parcelable.Creator<AcParams> CREATOR = new Parcelable.Creator<AcParams>() {
			public AcParams createFromParcel(Parcel in) {
				return new AcParams(new ApiParcelWrp(in, false));
			}

			public AcParams[] newArray(int size) {
				return new AcParams[size];
			}
		};

		private final String initialText;
		private final boolean useMyLocation;
		private final ImmutableList<Places.Place> favPlaces;
		private final ImmutableList<Places.Place> histPlaces;
		private final ImmutableList<Places.Place> userPlaces;
		private final ImmutableList<Places.Place> specPlaces;
		private final int poiCatFlagsAny, poiCatFlagsNone;
				
		public AcParams(int poiCatFlagsAny, int poiCatFlagsNone, String initialText,
				boolean useMyLocation,
				ImmutableList<Places.Place> favPlaces, ImmutableList<Places.Place> histPlaces,
				ImmutableList<Places.Place> userPlaces, ImmutableList<Places.Place> specPlaces)
		{
			this.poiCatFlagsAny = poiCatFlagsAny;
			this.poiCatFlagsNone = poiCatFlagsNone;
			this.initialText = initialText;
			this.useMyLocation = useMyLocation;
			this.favPlaces = favPlaces;
			this.histPlaces = histPlaces;
			this.userPlaces = userPlaces;
			this.specPlaces = specPlaces;
		}
		
		/**
		 * The read order mirrors save: two ints, the text, a boolean, then four lists in the order
		 * fav, hist, user, spec. Each list is a count followed by that many places read by
		 * Place.create. A count of 0 gives an empty list, not null.
		 */
		public AcParams(ApiDataInput in)
		{
			this.poiCatFlagsAny = in.readInt();
			this.poiCatFlagsNone = in.readInt();
			this.initialText = in.readString();
			this.useMyLocation = in.readBoolean();
			
			{
				Place[] tmp = new Place[in.readInt()];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = Place.create(in);
				this.favPlaces = ImmutableList.copyOf(tmp);
			}
			
			{
				Place[] tmp = new Place[in.readInt()];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = Place.create(in);
				this.histPlaces = ImmutableList.copyOf(tmp);
			}
			
			{
				Place[] tmp = new Place[in.readInt()];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = Place.create(in);
				this.userPlaces = ImmutableList.copyOf(tmp);
			}
			
			{
				Place[] tmp = new Place[in.readInt()];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = Place.create(in);
				this.specPlaces = ImmutableList.copyOf(tmp);
			}
		}
		
		/**
		 * Any change to the order here must be mirrored in the ApiDataInput constructor, or every
		 * later field is read from the wrong position.
		 */
		public void save(ApiDataOutput out, int flags) {
			out.write(this.poiCatFlagsAny);
			out.write(this.poiCatFlagsNone);
			out.write(this.initialText);
			out.write(this.useMyLocation);
			
			writeToDataOutput(out, flags, this.favPlaces);
			writeToDataOutput(out, flags, this.histPlaces);
			writeToDataOutput(out, flags, this.userPlaces);
			writeToDataOutput(out, flags, this.specPlaces);
		}

		public int getPoiCatFlagsAny() { return poiCatFlagsAny; }
		public int getPoiCatFlagsNone() { return poiCatFlagsNone; }
		public String getInitialText() { return initialText; }
		public boolean getUseMyLocation() { return useMyLocation; }
		public ImmutableList<Place> getFavPlaces() { return favPlaces; }
		public ImmutableList<Place> getHistPlaces() { return histPlaces; }
		public ImmutableList<Place> getUserPlaces() { return userPlaces; }
		public ImmutableList<Place> getSpecPlaces() { return specPlaces; }
		
		/**
		 * Group POI suggestions become a new Poi built from the suggestion's poi and icon.
		 * Named-place suggestions are resolved by the first non-negative index, checked in the
		 * order fav, hist, user, spec. Example: indexInFav -1 and indexInHist 3 returns
		 * histPlaces.get(3). If every index is negative, the code throws with marker 1. Any other
		 * suggestion type throws with marker 2.
		 */
		public Place getPlaceFromApiSuggestion(ApiAcSuggestion s)
		{
			if (s.getAcPlace() instanceof ApiAcGroupPoi)
				return new Places.Poi(s.getPoi(), s.getIcon());

			else if (s.getAcPlace() instanceof ApiAcNamedPlace) {
				// A non-negative index that lies outside the matching list makes ImmutableList.get
				// throw IndexOutOfBoundsException.
				if (s.getIndexInFav() >= 0) return this.getFavPlaces().get(s.getIndexInFav());
				else if (s.getIndexInHist() >= 0) return this.getHistPlaces().get(s.getIndexInHist());
				else if (s.getIndexInUser() >= 0) return this.getUserPlaces().get(s.getIndexInUser());
				else if (s.getIndexInSpec() >= 0) return this.getSpecPlaces().get(s.getIndexInSpec());
				else throw new RuntimeException("AcParams|getPlaceFromApiSuggestion|1");
			}
			throw new RuntimeException("AcParams|getPlaceFromApiSuggestion|2");
		}
		
		/**
		 * Each place is converted with createAcPlace in input order, so position i in the result
		 * corresponds to position i in the given list.
		 */
		public static ImmutableList<ApiAcPlace> convertApiAcPlaces(Context context, ImmutableList<Place> places)
		{
			ImmutableList.Builder<ApiAcPlace> b = new ImmutableList.Builder<ApiAcPlace>();
			for (Place p : places) {
				b.add(p.createAcPlace(context));				
			}
			return b.build();
		}
	}

	/**
	 * Departure search input: a place, an optional direction place, an optional start time,
	 * direction flags and lists of forbidden vehicle category ids. The current location is carried
	 * separately so that places can be resolved against it on conversion.
	 */
	public static class FdParams extends ApiBase.ApiParcelable
	{
		public static final Parcelable.Creator<FdParams> CREATOR = new Parcelable.Creator<FdParams>() {
			public FdParams createFromParcel(Parcel in) {
				return new FdParams(new ApiParcelWrp(in, false));
			}

			public FdParams[] newArray(int size) {
				return new FdParams[size];
			}			
		};
		
		private final Location myLocation;
		private final DateTime startDateTime;
		private final Place place;
		private final Place dir;
		private final boolean byArrival;
		private final boolean forwards;
		private final ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds;
		
		public FdParams(Location myLocation, Place place, Place dir,
				DateTime startDateTime, boolean byArrival, boolean forwards,
				ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds)
		{
			this.myLocation = myLocation;
			this.place = place;
			this.dir = dir;
			this.startDateTime = startDateTime;
			this.byArrival = byArrival;
			this.forwards = forwards;
			this.forbiddenVehCatIds = forbiddenVehCatIds;
		}
		
		/**
		 * myLocation, dir and startDateTime are each preceded by a presence flag. place has no
		 * flag, so it must never be null when saved.
		 */
		public FdParams(ApiDataInput in)
		{
			this.myLocation = in.readBoolean() ? new Location(in) : null;
			this.place = Place.create(in);
			this.dir = in.readBoolean() ? Place.create(in) : null;
			this.startDateTime = in.readBoolean() ? new DateTime(in.readLong()) : null;
			this.byArrival = in.readBoolean();
			this.forwards = in.readBoolean();			
			ImmutableList.Builder<ImmutableList<Integer>> tmp = new ImmutableList.Builder<ImmutableList<Integer>>();
			// data version 0 stored a single list without a count
			int cnt = 1;
			if (in.getDataVersion() >= 1) 
				cnt = in.readInt();
			for (int i = 0; i < cnt; i++) {
				Integer[] arr = new Integer[in.readInt()];
				for (int j = 0; j < arr.length; j++)
					arr[j] = in.readInt();
				tmp.add(ImmutableList.copyOf(arr));
			}
			this.forbiddenVehCatIds = tmp.build();
		}
		
		/**
		 * The outer count of forbiddenVehCatIds is written on every save, so the output matches
		 * the reader for data version 1 or later. The start time is stored as epoch milliseconds.
		 */
		public void save(ApiDataOutput out, int flags) {
			if (out.write(this.myLocation != null))
				this.myLocation.save(out, flags);
			this.place.save(out, flags);
			if (out.write(this.dir != null)) 
				this.dir.save(out, flags);
			if (out.write(this.startDateTime != null)) 
				out.write(this.startDateTime.getMillis());
			out.write(this.byArrival);
			out.write(this.forwards);
			out.write(this.forbiddenVehCatIds.size());
			for (ImmutableList<Integer> cats : this.forbiddenVehCatIds) {
				out.write(cats.size());
				for (Integer id : cats)
					out.write(id);
			}
		}
		
		/**
		 * Only the location is replaced. The other fields are immutable and are shared with the
		 * new object rather than copied.
		 */
		public FdParams cloneWithMyLocation(Location myLocation)
		{
			 return new FdParams(myLocation, this.place, this.dir, this.startDateTime, this.byArrival, this.forwards, this.forbiddenVehCatIds);
		}
		
		/**
		 * A null start time means "now": new DateTime() takes the current time when the request is
		 * built, not when the parameters were created. myLocation is passed to each place
		 * conversion; a null dir stays null.
		 */
		public ApiFdParams createApiFdParams()
		{
			return new ApiFdParams(place.createFdPlaceIn(myLocation), dir != null ? dir.createFdPlaceIn(myLocation) : null, startDateTime != null ? startDateTime : new DateTime(), byArrival, forwards, forbiddenVehCatIds);
		}
		
		public Location getMyLocation() { return myLocation; }
		public Place getPlace() { return place; }
		public Place getDir() { return dir; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getByArrival() { return byArrival; }
		public boolean getForwards() { return forwards; }
		public ImmutableList<ImmutableList<Integer>> getForbiddenVehCatIds() { return forbiddenVehCatIds; }
		
		/**
		 * A null dir fails instanceof and counts as false.
		 */
		public boolean containsMyLocation()
		{
			return (place instanceof MyLocation) || (dir instanceof MyLocation);
		}
	}
	
	/**
	 * Departure search result: an error code plus a trip list. A null trip list (the engine
	 * returned none) is kept distinct from an empty one.
	 */
	public static class FdResult extends ApiBase.ApiParcelable
	{
		public static final Parcelable.Creator<FdResult> CREATOR = new Parcelable.Creator<FdResult>() {
			public FdResult createFromParcel(Parcel in) {
				return new FdResult(new ApiParcelWrp(in, false));
			}

			public FdResult[] newArray(int size) {
				return new FdResult[size];
			}			
		};
		
		/**
		 * save stores the ordinal and the reader indexes values() with it. Inserting or reordering
		 * constants therefore changes the meaning of stored data.
		 */
		public static enum FdResultErrorCode { 
			NO_ERROR_CODE, 
			NO_TRIPS_FOUND,
			START_DATE_OUT_OF_RANGE,
			WRONG_PATH,
			LICENSE_NOT_VALID;
		}
		
		private final FdResultErrorCode errorCode;
		private final ImmutableList<Trip> trips;
		
		public FdResult(FdResultErrorCode errorCode, ImmutableList<Trip> trips)
		{
			this.errorCode = errorCode;
			this.trips = trips;
		}
		
		/**
		 * Engine error codes are mapped one-to-one by name, and an unmapped code throws. Each
		 * engine trip is converted with the context, and trip order is preserved.
		 */
		public FdResult(ApiFdResult r, Context context)
		{
			switch (r.getErrorCode())
			{
			case NO_ERROR_CODE: this.errorCode = FdResultErrorCode.NO_ERROR_CODE; break;
			case NO_TRIPS_FOUND: this.errorCode = FdResultErrorCode.NO_TRIPS_FOUND; break;
			case START_DATE_OUT_OF_RANGE: this.errorCode = FdResultErrorCode.START_DATE_OUT_OF_RANGE; break;
			case WRONG_PATH: this.errorCode = FdResultErrorCode.WRONG_PATH; break;
			case LICENSE_NOT_VALID: this.errorCode = FdResultErrorCode.LICENSE_NOT_VALID; break;
			default: throw new RuntimeException();
			}		
			if (r.getTrips() != null)
			{
				ImmutableList.Builder<Trip> b = new ImmutableList.Builder<Trip>();
				for (ApiFdTrip t : r.getTrips()) 
				{
					Trip newTrip = new Trip(t, context);
					b.add(newTrip);
				}
				this.trips = b.build();
			}
			else
			{
				this.trips = null;
			}
		}
		
		/**
		 * Merges two successful results. If either has an error code other than NO_ERROR_CODE, it
		 * throws. The trips of res1 come first, then those of res2; both trip lists must be
		 * non-null.
		 */
		public FdResult(FdResult res1, FdResult res2)
		{
			if (res1.errorCode != FdResultErrorCode.NO_ERROR_CODE || res2.errorCode != FdResultErrorCode.NO_ERROR_CODE) throw new RuntimeException();
			this.errorCode = FdResultErrorCode.NO_ERROR_CODE;
			{
				Builder<Trip> b = new ImmutableList.Builder<Trip>();
				for (Trip j : res1.trips) b.add(j);
				for (Trip j : res2.trips) b.add(j);
				this.trips = b.build();
			}
		}		
		
		/**
		 * The error code is read as an ordinal into values(). The trip list follows its presence
		 * flag as a count and that many Trip.load entries.
		 */
		public FdResult(ApiDataInput in)
		{
			this.errorCode = FdResultErrorCode.values()[in.readInt()];
			if (in.readBoolean()) {
				Trip[] tmp = new Trip[in.readInt()];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = Trip.load(in);
				this.trips = ImmutableList.copyOf(tmp);
			}								
			else this.trips = null;
		}
		
		/**
		 * The trip list is written only when present; the boolean returned by out.write of the
		 * flag decides this.
		 */
		public void save(ApiDataOutput out, int flags) {
			out.write(this.errorCode.ordinal());
			if (out.write(this.trips != null))
				writeToDataOutput(out, flags, this.trips);
		}
		
		public FdResultErrorCode getErrorCode() { return errorCode; }
		public ImmutableList<Trip> getTrips() { return trips; }
	}	
	
	/**
	 * Journey search input. path is a list of stages, each a list of alternative places, plus
	 * interchange limits and forbidden vehicle category ids. Like FdParams, it carries the current
	 * location for place resolution.
	 */
	public static class FjParams extends ApiBase.ApiParcelable
	{
		public static final Parcelable.Creator<FjParams> CREATOR = new Parcelable.Creator<FjParams>() {
			public FjParams createFromParcel(Parcel in) {
				return new FjParams(new ApiParcelWrp(in, false));
			}

			public FjParams[] newArray(int size) {
				return new FjParams[size];
			}			
		};
		
		private final Location myLocation;
		private final DateTime startDateTime;
		private final ImmutableList<ImmutableList<Place>> path;
		private final boolean byArrival;
		private final int maxInterchanges;
		private final int minInterchangeTime;
		private final ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds;
		
		public FjParams(Location myLocation, ImmutableList<ImmutableList<Place>> path,
				DateTime startDateTime, boolean byArrival, int maxInterchanges, int minInterchangeTime,
				ImmutableList<ImmutableList<Integer>> forbiddenVehCatIds)
		{
			this.myLocation = myLocation;
			this.path = path;
			this.startDateTime = startDateTime;
			this.byArrival = byArrival;
			this.maxInterchanges = maxInterchanges;
			this.minInterchangeTime = minInterchangeTime;
			this.forbiddenVehCatIds = forbiddenVehCatIds;
		}
		
		/**
		 * path is read as an outer count, then for each entry an inner count and that many places.
		 * It has no presence flag and is never null after reading. An outer count of 0 gives an
		 * empty path.
		 */
		public FjParams(ApiDataInput in)
		{
			this.myLocation = in.readBoolean() ? new Location(in) : null;
			
			{
				ImmutableList.Builder<ImmutableList<Place>> b = new ImmutableList.Builder<ImmutableList<Place>>();
				int cnt = in.readInt();
				for (int i = 0; i < cnt; i++) {
					Place[] arr = new Place[in.readInt()];
					for (int j = 0; j < arr.length; j++) arr[j] = Place.create(in);
					b.add(ImmutableList.copyOf(arr));
				}
				this.path = b.build();
			}
			
			this.startDateTime = in.readBoolean() ? new DateTime(in.readLong()) : null;
			this.byArrival = in.readBoolean();
			this.maxInterchanges = in.readInt();
			this.minInterchangeTime = in.readInt();
			{
				// This uses the same versioned layout as in FdParams: at data version 0 exactly
				// one list is read, with no outer count.
				ImmutableList.Builder<ImmutableList<Integer>> b = new ImmutableList.Builder<ImmutableList<Integer>>();
				// data version 0 stored a single list without a count
				int cnt = 1;
				if (in.getDataVersion() >= 1) 
					cnt = in.readInt();
				for (int i = 0; i < cnt; i++) {
					Integer[] arr = new Integer[in.readInt()];
					for (int j = 0; j < arr.length; j++) arr[j] = in.readInt();
					b.add(ImmutableList.copyOf(arr));
				}
				this.forbiddenVehCatIds = b.build();
			}
		}
		
		/**
		 * The field order must match the ApiDataInput constructor: location, path, start time,
		 * byArrival, the two interchange ints, then the forbidden ids with their outer count.
		 */
		public void save(ApiDataOutput out, int flags) {
			if (out.write(this.myLocation != null))
				this.myLocation.save(out, flags);

			out.write(this.path.size());
			for (ImmutableList<Place> l : this.path)
				writeToDataOutput(out, flags, l);
			
			if (out.write(this.startDateTime != null))
				out.write(this.startDateTime.getMillis());
			out.write(this.byArrival);
			out.write(this.maxInterchanges);
			out.write(this.minInterchangeTime);
			out.write(this.forbiddenVehCatIds.size());
			for (ImmutableList<Integer> cats : this.forbiddenVehCatIds) {
				out.write(cats.size());
				for (Integer id : cats)
					out.write(id);
			}
		}
		
		public FjParams cloneWithMyLocation(Location myLocation)
		{
			return new FjParams(myLocation, this.path, this.startDateTime, this.byArrival, this.maxInterchanges, this.minInterchangeTime, this.forbiddenVehCatIds);
		}
		
		/**
		 * The nesting of path is kept: each inner list becomes a list of engine places, converted
		 * against myLocation. A null start time is replaced by the current time at this call.
		 */
		public ApiFjParams createApiFjParams()
		{
			ImmutableList.Builder<ImmutableList<ApiFjPlaceIn>> b = new ImmutableList.Builder<ImmutableList<ApiFjPlaceIn>>();
			for (ImmutableList<Place> l : path) {
				ImmutableList.Builder<ApiFjPlaceIn> b2 = new ImmutableList.Builder<ApiFjPlaceIn>();
				for (Place p : l) {
					b2.add(p.createFjPlaceIn(myLocation));
				}
				b.add(b2.build());
			}
			return new ApiFjParams(b.build(), startDateTime != null ? startDateTime : new DateTime(), byArrival, maxInterchanges, minInterchangeTime, forbiddenVehCatIds);
		}
		
		public Location getMyLocation() { return myLocation; }
		public ImmutableList<ImmutableList<Place>> getPath() { return path; }
		public DateTime getStartDateTime() { return startDateTime; }
		public boolean getByArrival() { return byArrival; }
		public int getMaxInterchanges() { return maxInterchanges; }
		public int getMinInterchangeTime() { return minInterchangeTime; }
		public ImmutableList<ImmutableList<Integer>> getForbiddenVehCatIds() { return forbiddenVehCatIds; }
		
		/**
		 * Scans every place in every stage and returns on the first MyLocation. An empty path
		 * returns false.
		 */
		public boolean containsMyLocation()
		{
			for (ImmutableList<Place> l : path)
				for (Place p : l)
					if (p instanceof MyLocation) return true;
			return false;
		}
	}
	
	/**
	 * Journey search result: error and warning codes, an optional journey list, the earliest
	 * arrival and the latest departure among the journeys.
	 */
	public static class FjResult extends ApiBase.ApiParcelable
	{
		public static final Parcelable.Creator<FjResult> CREATOR = new Parcelable.Creator<FjResult>() {
			public FjResult createFromParcel(Parcel in) {
				return new FjResult(new ApiParcelWrp(in, false));
			}

			public FjResult[] newArray(int size) {
				return new FjResult[size];
			}			
		};
		
		/**
		 * The ordinals of both enums are persisted by save, so the order of their constants is
		 * part of the stored format.
		 */
		public static enum FjResultErrorCode { 
			NO_ERROR_CODE, 
			NO_JOURNEYS_FOUND,
			OUT_OF_MEMORY,
			SEARCH_CANCELED,
			START_DATE_OUT_OF_RANGE,
			WRONG_PATH,
			LICENSE_NOT_VALID;
		}
		
		public static enum FjResultWarningCode { 
			NO_WARNING_CODE, 
			SEARCH_NOT_FINISHER;
		}
		
		private final FjResultErrorCode errorCode;
		private final FjResultWarningCode warningCode;
		private final ImmutableList<Journey> journeys;
		private final DateTime firstArrival;
		private final DateTime lastDeparture;
		
		public FjResult(FjResultErrorCode errorCode, FjResultWarningCode warningCode, ImmutableList<Journey> journeys,
				                          DateTime firstArrival, DateTime lastDeparture)
		{
			this.errorCode = errorCode;
			this.warningCode = warningCode;
			this.journeys = journeys;
			this.firstArrival = firstArrival;
			this.lastDeparture = lastDeparture;
		}
		
		/**
		 * Codes are mapped by name and unknown ones throw. While converting the journeys,
		 * firstArrival keeps the minimum getDateTimeTo and lastDeparture the maximum
		 * getDateTimeFrom. Example: journeys 8:00–9:00 and 8:30–9:10 give firstArrival 9:00 and
		 * lastDeparture 8:30. An empty engine list gives an empty journey list with both times
		 * null.
		 */
		public FjResult(ApiFjResult r, ImmutableList<ImmutableList<Place>> path, Context context)
		{
			switch (r.getErrorCode())
			{
			case NO_ERROR_CODE: this.errorCode = FjResultErrorCode.NO_ERROR_CODE; break;
			case NO_JOURNEYS_FOUND: this.errorCode = FjResultErrorCode.NO_JOURNEYS_FOUND; break;
			case OUT_OF_MEMORY: this.errorCode = FjResultErrorCode.OUT_OF_MEMORY; break;
			case SEARCH_CANCELED: this.errorCode = FjResultErrorCode.SEARCH_CANCELED; break;
			case START_DATE_OUT_OF_RANGE: this.errorCode = FjResultErrorCode.START_DATE_OUT_OF_RANGE; break;
			case WRONG_PATH: this.errorCode = FjResultErrorCode.WRONG_PATH; break;
			case LICENSE_NOT_VALID: this.errorCode = FjResultErrorCode.LICENSE_NOT_VALID; break;
			default: throw new RuntimeException();
			}
			switch (r.getWarningCode())
			{
			case NO_WARNING_CODE: this.warningCode = FjResultWarningCode.NO_WARNING_CODE; break;
			case SEARCH_NOT_FINISHER: this.warningCode = FjResultWarningCode.SEARCH_NOT_FINISHER; break;
			default: throw new RuntimeException();
			}			
			if (r.getJourneys() != null)
			{
				DateTime f = null, l = null;
				ImmutableList.Builder<Journey> b = new ImmutableList.Builder<Journey>();
				for (ApiFjJourney j : r.getJourneys())
				{
					Journey newJourney = new Journey(j, path, context);
					b.add(newJourney);
					if (f == null || newJourney.getDateTimeTo().isBefore(f))
						f = newJourney.getDateTimeTo();
					if (l == null || newJourney.getDateTimeFrom().isAfter(l))
						l = newJourney.getDateTimeFrom();

				}
				this.firstArrival = f;
				this.lastDeparture = l;
				this.journeys = b.build();
			} else {
				this.journeys = null;
				this.firstArrival = null;
				this.lastDeparture = null;
			}
		}
		
		/**
		 * Both inputs must be successful, or it throws, and both journey lists must be non-null.
		 * The warning comes from res1 if it has one, otherwise from res2. firstArrival prefers
		 * res1 and lastDeparture prefers res2; no times are compared. Journeys of res1 precede
		 * those of res2.
		 */
		public FjResult(FjResult res1, FjResult res2)
		{
			if (res1.errorCode != FjResultErrorCode.NO_ERROR_CODE || res2.errorCode != FjResultErrorCode.NO_ERROR_CODE) throw new RuntimeException();
			this.errorCode = FjResultErrorCode.NO_ERROR_CODE;
			this.warningCode = res1.warningCode != FjResultWarningCode.NO_WARNING_CODE ? res1.warningCode : res2.warningCode;
			this.firstArrival = res1.firstArrival != null ? res1.firstArrival : res2.firstArrival;
			this.lastDeparture = res2.lastDeparture != null ? res2.lastDeparture : res1.lastDeparture;
			{
				Builder<Journey> b = new ImmutableList.Builder<Journey>();
				for (Journey j : res1.journeys) b.add(j);
				for (Journey j : res2.journeys) b.add(j);
				this.journeys = b.build();				
			}
		}
		
		/**
		 * The order is error ordinal, warning ordinal, flagged journey list, flagged firstArrival
		 * millis, then flagged lastDeparture millis.
		 */
		public FjResult(ApiDataInput in)
		{
			this.errorCode = FjResultErrorCode.values()[in.readInt()];
			this.warningCode = FjResultWarningCode.values()[in.readInt()];
			if (in.readBoolean()) {
				Journey[] tmp = new Journey[in.readInt()];
				for (int i = 0; i < tmp.length; i++)
					tmp[i] = Journey.load(in);
				this.journeys = ImmutableList.copyOf(tmp);
			} else this.journeys = null;
			if (in.readBoolean()) this.firstArrival = new DateTime(in.readLong());
			else this.firstArrival = null;
			if (in.readBoolean()) this.lastDeparture = new DateTime(in.readLong());
			else this.lastDeparture = null;
		}
		
		/**
		 * Null journeys and null times are written as a false flag with no value, which the reader
		 * turns back into null.
		 */
		public void save(ApiDataOutput out, int flags) {
			out.write(this.errorCode.ordinal());
			out.write(this.warningCode.ordinal());
			if (out.write(this.journeys != null))
				writeToDataOutput(out, flags, this.journeys);
			if (out.write(this.firstArrival != null)) 
				out.write(this.firstArrival.getMillis());
			if (out.write(this.lastDeparture != null)) 
				out.write(this.lastDeparture.getMillis());
		}
		
		public FjResultErrorCode getErrorCode() { return errorCode; }
		public FjResultWarningCode getWarningCode() { return warningCode; }
		public ImmutableList<Journey> getJourneys() { return journeys; }
		public DateTime getFirstArrival() { return firstArrival; }
		public DateTime getLastDeparture() { return lastDeparture; }
		
		/**
		 * Flattens the trips of every transfer of every journey in order, skipping transfers whose
		 * trip is null. Null journeys give an empty list rather than null.
		 */
		public ImmutableList<Trip> extractAllTrips() {
			if (journeys != null) {
				ImmutableList.Builder<Trip> b = new ImmutableList.Builder<Trip>();
				for (Journey j : journeys) 
					for (TripTransfer t : j.getTripTransfers())
						if (t.getTrip() != null)
							b.add(t.getTrip());
				return b.build();
			} else return ImmutableList.of();
		}
	}		
}
