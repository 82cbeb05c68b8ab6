/*
 * Builds Google Maps web service requests as WsParam tasks and turns their JSON answers into typed
 * results. GoogleParam gives every call the same URL shape, execution settings and status
 * handling. A subclass supplies its sub-path and query parameters, and it gets the parsed JSON
 * only when the status is OK or ZERO_RESULTS. A JSONException thrown while a subclass parses
 * becomes an unexpected-response error, so a missing field fails the whole result and never gives
 * a partial one. Coordinates that come back are stored as LocPoint in millionths of a degree
 * through createLocPoint, which the polyline decoder also uses.
 */
package com.bellenor.tt.cg.an.google;

import android.net.Uri;
import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CommonClasses.Couple;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskCommon.TaskExecutionSettings;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.ws.WsBase.IWsResult;
import com.bellenor.liban.ws.WsBase.WsParam;
import com.bellenor.liban.ws.WsBase.WsResult;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.transit.android.ws.WsHosts;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the Google Maps web services: place autocomplete, place detail, directions and the
 * distance matrix. Requests are GETs with the parameters in the query, answers are JSON with a
 * "status" that is "OK" on success.
 */
public class WsGoogleApis
{
    // travel modes and units by the index that the params take
    private static final String[] MODES = { "driving", "walking", "bicycling", "transit" };
    /**
     * Indexed by the mode and units fields of the directions and distance matrix params; an index
     * outside the array throws ArrayIndexOutOfBoundsException while the query is built.
     */
    private static final String[] UNITS = { "metric", "imperial" };

    /**
     * The same settings object is returned for every GoogleParam.
     */
    public static final TaskExecutionSettings EXECUTION_SETTINGS_GOOGLE = new TaskExecutionSettings("GOOGLE_WS", false);


    public static abstract class GoogleParam extends WsParam
    {
        @Override
        public TaskExecutionSettings getExecutionSettings(ITaskContext context)
        {
            return EXECUTION_SETTINGS_GOOGLE;
        }

        @Override
        protected Request.Builder createRequest(ITaskContext context, ITask task)
        {
            // The sub-path picks the service; for example, "directions" gives the URL ending in
            // "/maps/api/directions/json", which is passed through WsHosts.url before any query
            // parameter is added.
            Uri.Builder b = Uri.parse(WsHosts.url("https://maps.googleapis.com/maps/api/" + getSubPath() + "/json")).buildUpon();
            addQueryParams(context, b);
            return new Request.Builder().url(b.build().toString()).get();
        }

        @Override
        protected IWsResult createResult(ITaskContext context, ITask task, Response response) throws TaskException, IOException
        {
            try
            {
                // An IOException from reading the body is not caught here; it goes up to the retry
                // loop of createResultUncached.
                JSONObject json = new JSONObject(response.body().string());
                String status = json.optString("status");
                // ZERO_RESULTS is a valid answer for the searches; the subclass decides what an
                // empty answer means.
                if (status.equals("OK") || status.equals("ZERO_RESULTS"))
                    return createResult(context, task, json);
                else
                    return createErrorResult(context, task, new GoogleError(TaskErrorDebugInfo.createErr(this, task), status, json.optString("error_message")));
            }
            catch (JSONException e)
            {
                // This also catches a JSONException thrown by the JSON overload of createResult in
                // a subclass, so a missing or mistyped field becomes this error.
                return createErrorResult(context, task, BaseError.createConnectionUnexpectedRes(TaskErrorDebugInfo.createErr(this, task, e, "Exception while parsing result json from Google")));
            }
        }

        protected abstract String getSubPath();
        protected abstract void addQueryParams(ITaskContext context, Uri.Builder b);
        /**
         * Receives only answers whose status is OK or ZERO_RESULTS, so it has to handle an answer
         * with no results.
         */
        protected abstract IWsResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException;
    }


    /**
     * An error status of a Google answer, such as REQUEST_DENIED or OVER_QUERY_LIMIT.
     */
    public static class GoogleError extends TaskError
    {
        /**
         * Rebuilds a saved error through the constructor that reads from ApiDataInput.
         */
        public static final ApiCreator<GoogleError> CREATOR = new ApiCreator<GoogleError>()
        {
            @Override public GoogleError create(ApiDataInput in) { return new GoogleError(in); }
            @Override public GoogleError[] newArray(int size) { return new GoogleError[size]; }
        };

        private final String status;
        private final String errorMessage;

        public GoogleError(TaskErrorDebugInfo debugInfo, String status, String errorMessage)
        {
            super(debugInfo);
            this.status = status;
            this.errorMessage = errorMessage;
        }

        /**
         * Reads the fields in the same order that save writes them, status and then errorMessage;
         * the two have to change together.
         */
        public GoogleError(ApiDataInput in)
        {
            super(in);
            this.status = in.readString();
            this.errorMessage = in.readString();
        }

        @Override
        public void save(ApiDataOutput out, int flags)
        {
            super.save(out, flags);
            out.write(status);
            out.write(errorMessage);
        }

        @Override
        public String getMsg(ITaskContext context)
        {
            // The generic server error text, followed by Google's error_message on a new line when
            // there is one.
            return context.getAndroidContext().getString(R.string.err_server_error) + (TextUtils.isEmpty(errorMessage) ? "" : "\n" + errorMessage);
        }

        @Override
        public String getGoogleAnalyticsId()
        {
            // For example, a denied request gives "GoogleError:REQUEST_DENIED".
            return "GoogleError:" + status;
        }
    }


    /**
     * A point, or an address when the point is not valid.
     */
    public static class GoogleLocationOrAddress
    {
        private final LocPoint locPoint;
        private final String address;

        public GoogleLocationOrAddress(LocPoint locPoint, String address)
        {
            this.locPoint = locPoint;
            this.address = address;
        }

        public String toQueryValue()
        {
            // A null or invalid point falls back to the address, which may itself be null.
            return locPoint != null && locPoint.isValid() ? locPoint.getLatitude() + "," + locPoint.getLongitude() : address;
        }
    }

    /**
     * A duration, or a distance in metres, of a Google answer.
     */
    public static class GoogleValue<T>
    {
        private final T value;

        public GoogleValue(T value)
        {
            this.value = value;
        }

        public T getValue()
        {
            return value;
        }
    }


    // ===============================================================================================
    // Place autocomplete
    // ===============================================================================================

    public static class GooglePrediction
    {
        private final String description;
        private final String placeId;

        /**
         * getString throws JSONException when either key is missing, and that fails the whole
         * autocomplete result.
         */
        public GooglePrediction(JSONObject json) throws JSONException
        {
            this.description = json.getString("description");
            this.placeId = json.getString("place_id");
        }

        public String getDescription()
        {
            return description;
        }

        public String getPlaceId()
        {
            return placeId;
        }
    }

    public static class GooglePlaceAutocompleteParam extends GoogleParam
    {
        private final String input;
        private final String key;
        private final LocPoint locPoint;
        private final int radius;
        private final int offset;
        private final String types;

        /**
         * An invalid locPoint or a radius below 0 sends no location bias; a null types limits
         * nothing.
         */
        public GooglePlaceAutocompleteParam(String input, String key, LocPoint locPoint, int radius, int offset, String types)
        {
            this.input = input;
            this.key = key;
            this.locPoint = locPoint;
            this.radius = radius;
            this.offset = offset;
            this.types = types;
        }

        public String getInput()
        {
            return input;
        }

        @Override
        protected String getSubPath()
        {
            return "place/autocomplete";
        }

        @Override
        protected void addQueryParams(ITaskContext context, Uri.Builder b)
        {
            b.appendQueryParameter("input", input);
            b.appendQueryParameter("key", key);
            // The language comes from the app's current language, not from the device locale.
            b.appendQueryParameter("language", context.getAppCurrentLangAbbrev());
            // An offset of 0 or less is left out of the query.
            if (offset > 0)
                b.appendQueryParameter("offset", String.valueOf(offset));
            // The location and the radius are sent together or not at all; a radius of 0 still
            // counts and is sent.
            if (locPoint != null && locPoint.isValid() && radius >= 0)
            {
                b.appendQueryParameter("location", locPoint.getLatitude() + "," + locPoint.getLongitude());
                b.appendQueryParameter("radius", String.valueOf(radius));
            }
            if (types != null)
                b.appendQueryParameter("types", types);
        }

        @Override
        protected GooglePlaceAutocompleteResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException
        {
            ImmutableList.Builder<GooglePrediction> predictions = ImmutableList.builder();
            // A ZERO_RESULTS answer may have no predictions array; the loop then adds nothing, and
            // the result holds an empty list, not null.
            JSONArray jPredictions = json.optJSONArray("predictions");
            for (int i = 0; jPredictions != null && i < jPredictions.length(); i++)
                predictions.add(new GooglePrediction(jPredictions.getJSONObject(i)));
            return new GooglePlaceAutocompleteResult(this, BaseError.createOk(this, task), predictions.build());
        }

        @Override
        public GooglePlaceAutocompleteResult createErrorResult(ITaskContext context, ITask task, ITaskError error)
        {
            // An error result has null predictions, which tells it apart from an answer with no
            // predictions.
            return new GooglePlaceAutocompleteResult(this, error, null);
        }
    }

    public static class GooglePlaceAutocompleteResult extends WsResult<GooglePlaceAutocompleteParam>
    {
        private final ImmutableList<GooglePrediction> predictions;

        public GooglePlaceAutocompleteResult(GooglePlaceAutocompleteParam param, ITaskError error, ImmutableList<GooglePrediction> predictions)
        {
            super(param, error);
            this.predictions = predictions;
        }

        /**
         * Null when the result is not valid.
         */
        public ImmutableList<GooglePrediction> getPredictions()
        {
            return predictions;
        }
    }


    // ===============================================================================================
    // Place detail
    // ===============================================================================================

    public static class GooglePlaceDetailParam extends GoogleParam
    {
        private final String key;
        private final String placeId;

        public GooglePlaceDetailParam(String key, String placeId)
        {
            this.key = key;
            this.placeId = placeId;
        }

        @Override
        protected String getSubPath()
        {
            return "place/details";
        }

        @Override
        protected void addQueryParams(ITaskContext context, Uri.Builder b)
        {
            b.appendQueryParameter("placeid", placeId);
            b.appendQueryParameter("key", key);
            // Asks only for the geometry, which is the only part that createResult reads.
            b.appendQueryParameter("fields", "geometry");
        }

        @Override
        protected GooglePlaceDetailResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException
        {
            // Each getJSONObject throws when its key is missing, as in a ZERO_RESULTS answer with
            // no result; GoogleParam then turns that into an unexpected-response error.
            JSONObject jLocation = json.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
            return new GooglePlaceDetailResult(this, BaseError.createOk(this, task), createLocPoint(jLocation.getDouble("lat"), jLocation.getDouble("lng")));
        }

        @Override
        public GooglePlaceDetailResult createErrorResult(ITaskContext context, ITask task, ITaskError error)
        {
            // An error result holds LocPoint.INVALID, not null, as its location.
            return new GooglePlaceDetailResult(this, error, LocPoint.INVALID);
        }
    }

    public static class GooglePlaceDetailResult extends WsResult<GooglePlaceDetailParam>
    {
        private final LocPoint location;

        public GooglePlaceDetailResult(GooglePlaceDetailParam param, ITaskError error, LocPoint location)
        {
            super(param, error);
            this.location = location;
        }

        public LocPoint getLocation()
        {
            return location;
        }
    }


    // ===============================================================================================
    // Directions
    // ===============================================================================================

    public static class GoogleDirectionsParam extends GoogleParam
    {
        private final GoogleLocationOrAddress origin;
        private final GoogleLocationOrAddress destination;
        private final int mode;
        private final int units;

        public GoogleDirectionsParam(GoogleLocationOrAddress origin, GoogleLocationOrAddress destination, int mode, int units)
        {
            this.origin = origin;
            this.destination = destination;
            this.mode = mode;
            this.units = units;
        }

        @Override
        protected String getSubPath()
        {
            return "directions";
        }

        @Override
        protected void addQueryParams(ITaskContext context, Uri.Builder b)
        {
            b.appendQueryParameter("origin", origin.toQueryValue());
            b.appendQueryParameter("destination", destination.toQueryValue());
            // mode and units are indexes into MODES and UNITS; for example, mode 1 sends "walking"
            // and units 0 sends "metric".
            b.appendQueryParameter("mode", MODES[mode]);
            b.appendQueryParameter("units", UNITS[units]);
        }

        /**
         * The first route is taken; its legs are summed and its overview polyline decoded.
         */
        @Override
        protected GoogleDirectionsResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException
        {
            // A ZERO_RESULTS answer has no route; it becomes a GoogleError that carries the
            // status, so a directions result is either complete or an error.
            JSONArray routes = json.optJSONArray("routes");
            if (routes == null || routes.length() == 0)
                return createErrorResult(context, task, new GoogleError(TaskErrorDebugInfo.createErr(this, task), json.optString("status"), json.optString("error_message")));
            JSONObject route = routes.getJSONObject(0);
            JSONArray legs = route.getJSONArray("legs");
            // The duration is summed in a long; the distance is summed in an int.
            long seconds = 0;
            int metres = 0;
            // The legs are summed in order; for example, legs of 600 s and 4200 m and of 300 s and
            // 1800 m give 900 s and 6000 m.
            for (int i = 0; i < legs.length(); i++)
            {
                seconds += legs.getJSONObject(i).getJSONObject("duration").getLong("value");
                metres += legs.getJSONObject(i).getJSONObject("distance").getInt("value");
            }
            // The duration, the distance and the polyline all come from the first route only.
            return new GoogleDirectionsResult(this, BaseError.createOk(this, task),
                new GoogleValue<>(Duration.standardSeconds(seconds)),
                new GoogleValue<>(metres),
                GoogleUtils.decodePolyline(route.getJSONObject("overview_polyline").getString("points")));
        }

        @Override
        public GoogleDirectionsResult createErrorResult(ITaskContext context, ITask task, ITaskError error)
        {
            // In an error result the duration, the distance and the polyline are all null.
            return new GoogleDirectionsResult(this, error, null, null, null);
        }
    }

    public static class GoogleDirectionsResult extends WsResult<GoogleDirectionsParam>
    {
        private final GoogleValue<Duration> duration;
        private final GoogleValue<Integer> distance;
        private final ImmutableList<LocPoint> polyline;

        public GoogleDirectionsResult(GoogleDirectionsParam param, ITaskError error, GoogleValue<Duration> duration, GoogleValue<Integer> distance, ImmutableList<LocPoint> polyline)
        {
            super(param, error);
            this.duration = duration;
            this.distance = distance;
            this.polyline = polyline;
        }

        public GoogleValue<Duration> getDuration()
        {
            return duration;
        }

        public GoogleValue<Integer> getDistance()
        {
            return distance;
        }

        public ImmutableList<LocPoint> getPolyline()
        {
            return polyline;
        }
    }


    // ===============================================================================================
    // Distance matrix
    // ===============================================================================================

    public static class GoogleDistanceMatrixParam extends GoogleParam
    {
        private final ImmutableList<GoogleLocationOrAddress> origins;
        private final ImmutableList<GoogleLocationOrAddress> destinations;
        private final int mode;
        private final int units;

        public GoogleDistanceMatrixParam(ImmutableList<GoogleLocationOrAddress> origins, ImmutableList<GoogleLocationOrAddress> destinations, int mode, int units)
        {
            this.origins = origins;
            this.destinations = destinations;
            this.mode = mode;
            this.units = units;
        }

        @Override
        protected String getSubPath()
        {
            return "distancematrix";
        }

        @Override
        protected void addQueryParams(ITaskContext context, Uri.Builder b)
        {
            // Places are joined with '|', in list order; the answer rows and elements follow that
            // same order.
            b.appendQueryParameter("origins", joinPlaces(origins));
            b.appendQueryParameter("destinations", joinPlaces(destinations));
            b.appendQueryParameter("mode", MODES[mode]);
            b.appendQueryParameter("units", UNITS[units]);
        }

        /**
         * For example, places A, B and C give "A|B|C"; an empty list gives an empty string.
         */
        private static String joinPlaces(ImmutableList<GoogleLocationOrAddress> places)
        {
            StringBuilder sb = new StringBuilder();
            for (GoogleLocationOrAddress p : places)
            {
                if (sb.length() > 0)
                    sb.append('|');
                sb.append(p.toQueryValue());
            }
            return sb.toString();
        }

        @Override
        protected GoogleDistanceMatrixResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException
        {
            ImmutableList.Builder<GoogleDistanceMatrixRow> rows = ImmutableList.builder();
            // Unlike the autocomplete answer, the rows array is required; without it the result
            // becomes an unexpected-response error.
            JSONArray jRows = json.getJSONArray("rows");
            for (int i = 0; i < jRows.length(); i++)
                rows.add(new GoogleDistanceMatrixRow(jRows.getJSONObject(i)));
            return new GoogleDistanceMatrixResult(this, BaseError.createOk(this, task), rows.build());
        }

        @Override
        public GoogleDistanceMatrixResult createErrorResult(ITaskContext context, ITask task, ITaskError error)
        {
            return new GoogleDistanceMatrixResult(this, error, null);
        }
    }

    /**
     * The answers from one origin, one element per destination in request order.
     */
    public static class GoogleDistanceMatrixRow
    {
        private final ImmutableList<GoogleDistanceMatrixElement> elements;

        public GoogleDistanceMatrixRow(JSONObject json) throws JSONException
        {
            ImmutableList.Builder<GoogleDistanceMatrixElement> b = ImmutableList.builder();
            JSONArray jElements = json.getJSONArray("elements");
            for (int i = 0; i < jElements.length(); i++)
                b.add(new GoogleDistanceMatrixElement(jElements.getJSONObject(i)));
            this.elements = b.build();
        }

        public ImmutableList<GoogleDistanceMatrixElement> getElements()
        {
            return elements;
        }
    }

    public static class GoogleDistanceMatrixElement
    {
        private final GoogleValue<Duration> duration;
        private final GoogleValue<Integer> distance;

        public GoogleDistanceMatrixElement(JSONObject json) throws JSONException
        {
            // Each element has its own status; for any value other than OK, the duration and the
            // distance stay null, and the JSON fields for them are not read.
            boolean ok = json.getString("status").equals("OK");
            this.duration = ok ? new GoogleValue<>(Duration.standardSeconds(json.getJSONObject("duration").getLong("value"))) : null;
            this.distance = ok ? new GoogleValue<>(json.getJSONObject("distance").getInt("value")) : null;
        }

        /**
         * 0 when the element has a duration and a distance; 1 for any other status of Google's.
         */
        public int getStatus()
        {
            // The duration alone decides the status, since the constructor sets both values or
            // neither.
            return duration != null ? 0 : 1;
        }

        public GoogleValue<Duration> getDuration()
        {
            return duration;
        }

        public GoogleValue<Integer> getDistance()
        {
            return distance;
        }
    }

    public static class GoogleDistanceMatrixResult extends WsResult<GoogleDistanceMatrixParam>
    {
        private final ImmutableList<GoogleDistanceMatrixRow> rows;

        public GoogleDistanceMatrixResult(GoogleDistanceMatrixParam param, ITaskError error, ImmutableList<GoogleDistanceMatrixRow> rows)
        {
            super(param, error);
            this.rows = rows;
        }

        /**
         * One row per origin, in request order.
         */
        public ImmutableList<GoogleDistanceMatrixRow> getRows()
        {
            return rows;
        }
    }


    /**
     * Rounds degrees to millionths; for example, 50.0875 becomes 50087500 and -14.4213 becomes
     * -14421300.
     */
    private static LocPoint createLocPoint(double lat, double lng)
    {
        return new LocPoint((int)Math.round(lat * 1E6), (int)Math.round(lng * 1E6));
    }

    public static class GoogleUtils
    {
        /**
         * Splits an address at its first line break or comma: "Main Square 1, Springfield, USA"
         * gives ("Main Square 1", "Springfield, USA"). A text with neither gives an empty
         * description.
         */
        public static Couple<String, String> generateNameDesc(String address)
        {
            // A line break comes before a comma, so in "Main Square 1, Springfield\nUSA" the split
            // is at the line break, which gives ("Main Square 1, Springfield", "USA").
            int ind = address.indexOf('\n');
            if (ind < 0)
                ind = address.indexOf(',');
            if (ind < 0)
                return new Couple<String, String>(address.trim(), "");
            // Further line breaks in the rest become commas with no space; for example, "A\nB\nC"
            // gives ("A", "B,C").
            return new Couple<String, String>(address.substring(0, ind).trim(), address.substring(ind + 1).replace('\n', ',').trim());
        }

        /**
         * Decodes Google's encoded polyline: each coordinate is a delta from the previous one in
         * 1E-5 degrees, zig-zag signed and written in 5-bit chunks offset by 63.
         */
        public static ImmutableList<LocPoint> decodePolyline(String encoded)
        {
            ImmutableList.Builder<LocPoint> b = ImmutableList.builder();
            int index = 0, lat = 0, lng = 0;
            // Each pass reads one latitude delta and one longitude delta; the string has to end on
            // a complete pair, or charAt throws StringIndexOutOfBoundsException.
            while (index < encoded.length())
            {
                int[] coord = new int[2];
                for (int c = 0; c < 2; c++)
                {
                    int shift = 0, result = 0, chunk;
                    do
                    {
                        // Subtracting 63 gives a value from 0 to 63 for each character of the
                        // encoding.
                        chunk = encoded.charAt(index++) - 63;
                        // The low five bits are placed above those already read, so the first
                        // chunk fills bits 0 to 4 and the second fills bits 5 to 9.
                        result |= (chunk & 0x1f) << shift;
                        shift += 5;
                    }
                    while (chunk >= 0x20);
                    // The lowest bit gives the sign: a result of 4 gives 2, and a result of 3
                    // gives ~1, which is -2.
                    coord[c] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
                }
                // Deltas add up, so each point is relative to the one before it, starting from
                // 0,0.
                lat += coord[0];
                lng += coord[1];
                // The sums are in 1E-5 degrees; dividing by 1E5 and rounding in createLocPoint
                // makes each unit 10 millionths, so 5008750 becomes 50.0875 and then 50087500.
                b.add(createLocPoint(lat / 1E5, lng / 1E5));
            }
            return b.build();
        }
    }
}
