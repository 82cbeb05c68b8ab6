/*
 * Defines three request/result pairs for the CRWS service. Each param class names its endpoint
 * sub-path, serializes its trip descriptions and flags into the POST body, and builds its matching
 * result from the JSON reply through createResult. Each result constructor first lets the base
 * class settle the error. Only for a valid result does it parse the reply into immutable lists;
 * otherwise every field stays null. Trip-stop coordinates are parsed only when the param asked for
 * them, and the delay-and-platform result also writes stop data into the context's online-info
 * cache.
 */
package com.bellenor.tt.transit.android.ws.cr;

import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.CacheObjectInfo;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.OnlineInfoCache;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsDelay;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsJourneyRestrAndPrice;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsPlatformInfo;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripPosition;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripPositionSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripRestrictions;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopCoordinates;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatform;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDelayAndPlatformSpec;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripStopDesc;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon.CrwsTripTrainOrder;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasksBase.CrwsParam;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasksBase.CrwsResult;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasksBase.ICrwsContext;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsTasks {
	/**
	 * Request for one trip; both flags are sent to the server, and coordinates also decides
	 * whether CrwsTripResult builds a coordinates list at all.
	 */
	public static class CrwsTripParam extends CrwsParam
	{
		public final CrwsTripDesc trip;
		public final boolean coordinates;
		public final boolean trainOrder;
		
		public CrwsTripParam(CrwsTripDesc trip, boolean coordinates, boolean trainOrder)
		{
			this.trip = trip;
			this.coordinates = coordinates;
			this.trainOrder = trainOrder;
		}

		@Override
		public String getSubPath() {
			return "gettrip";
		}

		@Override
		public JSONObject getPostContent(ICrwsContext ctx) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("Trip", trip.createJSON());
			o.put("Coordinates", coordinates);
			o.put("TrainOrder", trainOrder);
			return o;
		}
		
		@Override
		public CrwsTripResult createResult(ICrwsContext ctx, ITask task, ITaskError optError, JSONObject json) throws JSONException {
			return new CrwsTripResult(this, ctx, task, optError, json);
		}
	}
	
	/**
	 * Parsed reply for a single trip: restrictions and train order both come from the TripDetail
	 * object, the position from Trip, and per-stop data from the TripStops array.
	 */
	public static class CrwsTripResult extends CrwsResult<CrwsTripParam>
	{
		public final CrwsTripRestrictions tripRestrictions;
		public final CrwsTripTrainOrder tripTrainOrder;
		public final CrwsTripPosition tripPosition;
		public final ImmutableList<CrwsTripStopDelayAndPlatform> tripStopDelayAndPlatforms;
		public final ImmutableList<CrwsTripStopCoordinates> optTripStopCoordinates;

		public CrwsTripResult(CrwsTripParam param, ICrwsContext ctx, ITask task, ITaskError error, JSONObject json) throws JSONException {
			super(param, ctx, task, error, json);

			// json is read only for a valid result; error results, which createErrorResult builds
			// with a null json, take the else branch and leave every field null.
			if (isValidResult())
			{
				// getJSONObject and getJSONArray throw JSONException when a key is missing, so a
				// valid reply lacking TripDetail, Trip or TripStops fails construction instead of
				// yielding partial data.
				tripRestrictions = new CrwsTripRestrictions(json.getJSONObject("TripDetail"));
				tripTrainOrder = new CrwsTripTrainOrder(json.getJSONObject("TripDetail"));
				tripPosition = new CrwsTripPosition(json.getJSONObject("Trip"));

				ImmutableList.Builder<CrwsTripStopDelayAndPlatform> b = ImmutableList.builder();

				// cb stays null unless coordinates were requested, so optTripStopCoordinates is
				// then null rather than empty; when built it has one entry per stop, in the same
				// order as tripStopDelayAndPlatforms.
				ImmutableList.Builder<CrwsTripStopCoordinates> cb = null;
				if (param.coordinates)
					cb = ImmutableList.builder();

				JSONArray ja = json.getJSONArray("TripStops");
				for (int i = 0; i < ja.length(); i++)
				{
					JSONObject tsj = ja.getJSONObject(i);
					b.add(new CrwsTripStopDelayAndPlatform(tsj));
					if (cb != null)
						cb.add(new CrwsTripStopCoordinates(tsj));
				}
				tripStopDelayAndPlatforms = b.build();
				optTripStopCoordinates = cb != null ? cb.build() : null;
			}
			else
			{
				tripRestrictions = null;
				tripTrainOrder = null;
				tripPosition = null;
				tripStopDelayAndPlatforms = null;
				optTripStopCoordinates = null;
			}
		}
	}
	
	
	/**
	 * Request for a whole connection: a combination ID plus its trips, whose order also fixes the
	 * order of tripPositions in the result.
	 */
	public static class CrwsConnectionParam extends CrwsParam
	{
		public final String combID;
		public final ImmutableList<CrwsTripDesc> trips;
		public final boolean coordinates;
		
		public CrwsConnectionParam(String combID, ImmutableList<CrwsTripDesc> trips, boolean coordinates)
		{
			this.combID = combID;
			this.trips = trips;
			this.coordinates = coordinates;
		}

		@Override
		public String getSubPath() {
			return "getconnection";
		}

		@Override
		public JSONObject getPostContent(ICrwsContext ctx) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("CombID", combID);
			JSONArray ta = new JSONArray();
			for (CrwsTripDesc trip : trips)
				ta.put(trip.createJSON());
			o.put("Trips", ta);
			o.put("Coordinates", coordinates);
			return o;
		}
		
		@Override
		public CrwsConnectionResult createResult(ICrwsContext ctx, ITask task, ITaskError optError, JSONObject json) throws JSONException {
			return new CrwsConnectionResult(this, ctx, task, optError, json);
		}
	}
	
	public static class CrwsConnectionResult extends CrwsResult<CrwsConnectionParam>
	{		
		public final CrwsJourneyRestrAndPrice journeyRestrAndPrice;
		public final ImmutableList<CrwsTripPosition> tripPositions;
		public final ImmutableList<CrwsTripStopDelayAndPlatform> tripStopDelayAndPlatforms;
		public final ImmutableList<CrwsTripStopCoordinates> optTripCoordinates;
		
		public CrwsConnectionResult(CrwsConnectionParam param, ICrwsContext ctx, ITask task, ITaskError optError, JSONObject json) throws JSONException {
			super(param, ctx, task, optError, json);
			
			if (isValidResult())
			{
				// isNull is true both for an absent key and for a JSON null; either way a
				// placeholder carrying an unknown error is built, so journeyRestrAndPrice is never
				// null on a valid result.
				if (json.isNull("JourneyDetail"))
					journeyRestrAndPrice = new CrwsJourneyRestrAndPrice(CacheObjectInfo.create(BaseError.createUnknown(TaskErrorDebugInfo.createErr(param, task)), false, 0, 15), null, null, null);
				else
					journeyRestrAndPrice = new CrwsJourneyRestrAndPrice(JSONUtils.optJSONObjectNotNull(json, "JourneyDetail"));
				
				// Returned trips are keyed by their trip description so they can be matched to the
				// requested ones regardless of reply order; if two reply entries share a
				// description, the later one wins.
				HashMap<CrwsTripDesc, CrwsTripPosition> tripsMap = new HashMap<CrwsTripDesc, CrwsTripPosition>();
				HashMap<CrwsTripDesc, CrwsTripDesc> tripsMapForMissing = new HashMap<CrwsTripDesc, CrwsTripDesc>();
				JSONArray jTrips = JSONUtils.optJSONArraytNotNull(json, "Trips");
				for (int i = 0; i < jTrips.length(); i++)
				{
					CrwsTripPosition tp = new CrwsTripPosition(jTrips.getJSONObject(i));
					tripsMap.put(tp.desc.tripDesc, tp);
				}
				
				// Trips missing from the response get a position with an unknown error
				ImmutableList.Builder<CrwsTripPosition> tripPositionsBuilder = new ImmutableList.Builder<CrwsTripPosition>();
				// The output follows param.trips order with exactly one position per requested
				// trip; for example, three trips requested and two returned still gives three
				// positions, with the unmatched one carrying an unknown error.
				for (int i = 0; i < param.trips.size(); i++)
				{
					CrwsTripDesc desc = param.trips.get(i);
					CrwsTripPosition tp = tripsMap.get(desc);
					if (tp == null)
						tp = new CrwsTripPosition(new CrwsTripPositionSpec(desc), CacheObjectInfo.create(BaseError.createUnknown(TaskErrorDebugInfo.createErr(param, task)), false, 0, 15), null);
					tripPositionsBuilder.add(tp);
				}
				
				ImmutableList.Builder<CrwsTripStopDelayAndPlatform> tripStopDelayAndPlatformsBuilder = ImmutableList.builder();
				ImmutableList.Builder<CrwsTripStopCoordinates> tripCoordinatesBuilder = null;
				if (param.coordinates)
					tripCoordinatesBuilder = ImmutableList.builder();
				JSONArray jTripStops = JSONUtils.optJSONArraytNotNull(json, "TripStops");
				// TripStops is an array of per-trip arrays; both builders flatten it into single
				// lists that keep reply order but no longer group stops by trip.
				for (int i = 0; i < jTripStops.length(); i++)
				{
					JSONArray JSingleTripStops = jTripStops.getJSONArray(i);
					
					for (int j = 0; j < JSingleTripStops.length(); j++)
					{
						JSONObject JSingleTripStop = JSingleTripStops.getJSONObject(j);
						tripStopDelayAndPlatformsBuilder.add(new CrwsTripStopDelayAndPlatform(JSingleTripStop));
						if (tripCoordinatesBuilder != null)
							tripCoordinatesBuilder.add(new CrwsTripStopCoordinates(JSingleTripStop));
					}
				}
				
				this.tripPositions = tripPositionsBuilder.build();
				this.tripStopDelayAndPlatforms = tripStopDelayAndPlatformsBuilder.build();
				this.optTripCoordinates = tripCoordinatesBuilder != null ? tripCoordinatesBuilder.build() : null;
			}
			else
			{
				journeyRestrAndPrice = null;
				tripPositions = null;
				tripStopDelayAndPlatforms = null;
				optTripCoordinates = null;
			}
		}
	}
	
	
	
	/**
	 * Request for current delay and platform data of the stops of the given trips.
	 */
	public static class CrwsDelayAndPlatformParam extends CrwsParam
	{
		public final ImmutableList<CrwsTripDesc> trips;
		
		public CrwsDelayAndPlatformParam(ImmutableList<CrwsTripDesc> trips)
		{
			this.trips = trips;
		}

		@Override
		public String getSubPath() {
			return "getdelayandplatform";
		}

		@Override
		public JSONObject getPostContent(ICrwsContext ctx) throws JSONException {
			JSONObject o = new JSONObject();
			JSONArray ta = new JSONArray();
			for (CrwsTripDesc trip : trips)
				ta.put(trip.createJSON());
			o.put("Trips", ta);
			return o;
		}
		
		@Override
		public CrwsDelayAndPlatformResult createResult(ICrwsContext ctx, ITask task, ITaskError optError, JSONObject json) throws JSONException
		{
			return new CrwsDelayAndPlatformResult(this, ctx, task, optError, json);
		}
	}
	
	/**
	 * Parsed delay-and-platform reply; besides building tripStops it fills the context's
	 * OnlineInfoCache as a side effect, for error results as well as valid ones.
	 */
	public static class CrwsDelayAndPlatformResult extends CrwsResult<CrwsDelayAndPlatformParam>
	{
		public final ImmutableList<CrwsTripStopDelayAndPlatform> tripStops;

		public CrwsDelayAndPlatformResult(CrwsDelayAndPlatformParam param, ICrwsContext ctx, ITask task, ITaskError optError, JSONObject json) throws JSONException {
			super(param, ctx, task, optError, json);
			OnlineInfoCache cache = ctx.getOnlineInfoCache();
			// Holds the stop descriptions already written to the cache during this call, so
			// returned stops are never overwritten with defaults and each missing stop is filled
			// in only once.
			HashSet<CrwsTripStopDesc> setInCache = new HashSet<CrwsTripStopDesc>();
			
			if (isValidResult())
			{
				ImmutableList.Builder<CrwsTripStopDelayAndPlatform> b = new ImmutableList.Builder<CrwsTripStopDelayAndPlatform>();
				
				JSONArray ja = json.getJSONArray("TripStops");
				for (int i = 0; i < ja.length(); i++)
				{
					JSONObject tsj = ja.getJSONObject(i);
					CrwsTripStopDelayAndPlatform tp = new CrwsTripStopDelayAndPlatform(tsj);
					b.add(tp);
					// The cache is keyed by the spec, while the set stores the stop description
					// inside it, which is what the fill-in loop compares against desc.inStop and
					// desc.outStop.
					cache.put(tp.desc, tp);
					setInCache.add(tp.desc.desc);
				}
				tripStops = b.build();
			}
			else
			{
				tripStops = null;
			}
			
			
			// Stops not returned by the server are cached with default platform and delay
			CacheObjectInfo info = isValidResult() ? CacheObjectInfo.createOkFresh(0, 30) : CacheObjectInfo.create(getError(), false, 0, 15);
			for (CrwsTripDesc desc : param.trips)
			{
				if (!setInCache.contains(desc.inStop))
				{
					CrwsTripStopDelayAndPlatformSpec spec = new CrwsTripStopDelayAndPlatformSpec(desc.inStop);
					cache.put(spec, new CrwsTripStopDelayAndPlatform(spec, info, CrwsPlatformInfo.DEFAULT, CrwsDelay.DEFAULT));
					setInCache.add(spec.desc);
				}
				
				// A stop shared by two trips, for example the out stop of one and the in stop of
				// the next, is written only once, because the set is updated right after each put.
				if (!setInCache.contains(desc.outStop))
				{
					CrwsTripStopDelayAndPlatformSpec spec = new CrwsTripStopDelayAndPlatformSpec(desc.outStop);
					cache.put(spec, new CrwsTripStopDelayAndPlatform(spec, info, CrwsPlatformInfo.DEFAULT, CrwsDelay.DEFAULT));
					setInCache.add(spec.desc);
				}
			}
		}
	}
}
