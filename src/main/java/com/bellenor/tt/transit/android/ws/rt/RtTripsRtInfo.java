/*
 * Requests real-time predictions for a batch of trip sections from a web service and turns the
 * JSON reply into serializable records. RtGetTripsRtInfoParam posts each RtTripSection as JSON
 * under "Trips" to the "rtinfo" sub path, and createResult hands the reply to
 * RtGetTripsRtInfoResult. That result pairs the i-th entry of "Records" with the i-th requested
 * section, so the reply must list records in request order. Each RtRecord maps its numeric error
 * code through RtRecordError.getError into a CacheObjectInfo and parses its RtRealtimeTrip list
 * only when that info has a value. Every type writes its fields in save in the same order that its
 * ApiDataInput constructor reads them back.
 */
package com.bellenor.tt.transit.android.ws.rt;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;

import android.content.Context;
import android.os.SystemClock;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.BaseError;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.task.TaskErrors.TaskError;
import com.bellenor.liban.task.TaskErrors.TaskErrorDebugInfo;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.liban.task.TaskInterfaces.ITaskContext;
import com.bellenor.liban.task.TaskInterfaces.ITaskParam;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripOnlineInfoSpec;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.CacheObjectInfo;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.ICachedOnlineInfo;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses.ICachedOnlineInfoSpec;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.ws.rt.RtBase.IRtContext;
import com.bellenor.tt.transit.android.ws.rt.RtBase.IRtParam;
import com.bellenor.tt.transit.android.ws.rt.RtBase.RtParam;
import com.bellenor.tt.transit.android.ws.rt.RtBase.RtResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtTripsRtInfo {
	/**
	 * Request parameter holding the sections to ask about; it also builds the POST body and
	 * creates both the success and the error results.
	 */
	public static class RtGetTripsRtInfoParam extends RtParam {
		public static final ApiCreator<RtTripsRtInfo.RtGetTripsRtInfoParam> CREATOR = new ApiCreator<RtTripsRtInfo.RtGetTripsRtInfoParam>() {
			public RtTripsRtInfo.RtGetTripsRtInfoParam create(ApiDataInput src) { return new RtTripsRtInfo.RtGetTripsRtInfoParam(src); }
			public RtTripsRtInfo.RtGetTripsRtInfoParam[] newArray(int size) { return new RtTripsRtInfo.RtGetTripsRtInfoParam[size]; };
		};
		
		/**
		 * Order matters: the result looks up the section for the i-th returned record by index i
		 * in this list.
		 */
		private final ImmutableList<RtTripSection> trips;
		
		public RtGetTripsRtInfoParam(ImmutableList<RtTripSection> trips) {
			this.trips = trips;
		}

		public RtGetTripsRtInfoParam(ApiDataInput src) {
			trips = src.readImmutableList(RtTripSection.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(trips, flags);
		}
		
		public ImmutableList<RtTripSection> getTrips() {
			return trips;
		}
		
		@Override
		public RtGetTripsRtInfoResult createErrorResult(ITaskContext c, ITask t, ITaskError err) {
			return new RtGetTripsRtInfoResult(this, err, null);
		}
		
		@Override
		protected String getSubPath() {
			return "rtinfo";
		}
		@Override
		protected JSONObject getPostContentParam(IRtContext rtContext, ITask task) throws JSONException {
			JSONObject postParam = new JSONObject();
			
			JSONArray jsonArr = new JSONArray();
			for (RtTripSection section : trips)
				jsonArr.put(section.createJSON());

			postParam.put("Trips", jsonArr);
			
			return postParam;
		}
		@Override
		protected RtGetTripsRtInfoResult createResult(IRtContext wsContext, ITask task, JSONObject json) throws JSONException {
			return new RtGetTripsRtInfoResult(this, task, wsContext, json);
		}
	}
	
	/**
	 * One predicted vehicle trip for a section; the natural order is by estimated time.
	 */
	public static class RtRealtimeTrip extends ApiParcelable implements Comparable<RtRealtimeTrip> {
		public static final ApiCreator<RtTripsRtInfo.RtRealtimeTrip> CREATOR = new ApiCreator<RtTripsRtInfo.RtRealtimeTrip>() {
			public RtTripsRtInfo.RtRealtimeTrip create(ApiDataInput src) { return new RtTripsRtInfo.RtRealtimeTrip(src); }
			public RtTripsRtInfo.RtRealtimeTrip[] newArray(int size) { return new RtTripsRtInfo.RtRealtimeTrip[size];	};
		};
		
		/**
		 * Bit values meant to be OR-ed together into the single flags int read from JSON; for
		 * example, delayed plus uncertain arrival stop is 16 | 32 = 48.
		 */
		public static final int FLAG_NONE		= 0;
		public static final int FLAG_ADDED		= 1 << 0; // Added
		public static final int FLAG_CANCELED		= 1 << 1; // Canceled
		public static final int FLAG_SKIPPED_DEP_STOP 	= 1 << 2; // Skipped stop - Departure
		public static final int FLAG_SKIPPED_ARR_STOP	= 1 << 3; // Skipped stop - Arrival
		public static final int FLAG_IS_DELAYED 	= 1 << 4; // Is delayed
		public static final int FLAG_ARR_STOP_NOT_SURE	= 1 << 5; // Arrival stop is not sure
		public static final int FLAG_AFFECTED_BY_LAYOVER= 1 << 6; // Affected by layover
		public static final int FLAG_IS_STALLED		= 1 << 7; // Is stalled
		
		private final String name;
		private final int color, textColor;
		private final int flags;
		private final DateTime estTime;
		private final LocPoint locPoint;
		private final DateTime timestamp;
		
		/**
		 * Missing keys fall back to defaults: optInt gives 0 and optStringNotNull gives a non-null
		 * string. EstTime and Timestamp arrive as ints and are converted to DateTime by
		 * CppDateTimeUtils.
		 */
		public RtRealtimeTrip(JSONObject json) throws JSONException {
			name = JSONUtils.optStringNotNull(json, "Name");
			color = json.optInt("Color");
			textColor = json.optInt("TextColor");
			flags = json.optInt("Flags");
			estTime = CppDateTimeUtils.getDateTimeFromCpp(json.optInt("EstTime"));
			int latE6 = json.optInt("LatE6");
			int lngE6 = json.optInt("LngE6");
			// Both coordinates zero means no position, so the point is LocPoint.INVALID; a point
			// where only one coordinate is zero, such as LatE6 0 with LngE6 14000000, is still
			// kept as a real point.
			if (latE6 == 0 && lngE6 == 0)
				locPoint = LocPoint.INVALID;
			else
				locPoint = new LocPoint(latE6, lngE6);
			timestamp = CppDateTimeUtils.getDateTimeFromCpp(json.optInt("Timestamp"));
		}
		
		public RtRealtimeTrip(ApiDataInput src) {
			name = src.readString();
			color = src.readInt();
			textColor = src.readInt();
			flags = src.readInt();
			estTime = src.readDateTime();
			locPoint = src.readObject(LocPoint.CREATOR);
			timestamp = src.readDateTime();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(name);
			dest.write(color);
			dest.write(textColor);
			dest.write(this.flags);
			dest.write(estTime);
			dest.write(locPoint, flags);
			dest.write(timestamp);
		}
		
		public String getName() { return name; }
		public int getColor() { return color; }
		public int getTextColor() { return textColor; }
		public int getFlags() { return flags; }
		public DateTime getEstTime() { return estTime; }
		public LocPoint getLocPoint() { return locPoint; }
		public DateTime getTimestamp() { return timestamp; }
		
		@Override
		public int compareTo(RtRealtimeTrip another) {
			return estTime.compareTo(another.estTime);
		}
		
		/**
		 * Appends "!" if any of the delayed, stalled or layover bits is set, then "*" if the
		 * arrival stop is uncertain; with flags 48 the result is the time text followed by "!*",
		 * and with flags 0 it is the bare time.
		 */
		public String getEstTimeText(Context context) {
			String text = TimeAndDistanceUtils.getTimeToStringNoAmPm(context, estTime);
			if ((flags & FLAG_IS_DELAYED) != 0 || (flags & FLAG_IS_STALLED) != 0 || (flags & FLAG_AFFECTED_BY_LAYOVER) != 0)
				text += "!";
			if ((flags & FLAG_ARR_STOP_NOT_SURE) != 0)
				text += "*";
			return text;
		}
	}
	
	/**
	 * Real-time answer for one requested section: its cache state plus the predicted trips, or
	 * null trips when the cache info has no value.
	 */
	public static class RtRecord extends ApiParcelable implements ICachedOnlineInfo {
		public static final ApiCreator<RtTripsRtInfo.RtRecord> CREATOR = new ApiCreator<RtTripsRtInfo.RtRecord>() {
			public RtTripsRtInfo.RtRecord create(ApiDataInput src) { return new RtTripsRtInfo.RtRecord(src); }
			public RtTripsRtInfo.RtRecord[] newArray(int size) { return new RtTripsRtInfo.RtRecord[size]; };
		};
	
		public final RtTripSection tripSection; // Trip section this record belongs to
		/**
		 * Not final, unlike the other fields; cloneWithCacheObjectInfo builds a new record instead
		 * of changing this one.
		 */
		public CacheObjectInfo cacheObjectInfo;
		public final ImmutableList<RtRealtimeTrip> trips;
		
		public RtRecord(RtTripSection tripSection, CacheObjectInfo cacheObjectInfo, ImmutableList<RtRealtimeTrip> trips) {
			this.tripSection = tripSection;
			this.cacheObjectInfo = cacheObjectInfo;
			this.trips = trips;
		}
		
		/**
		 * Builds one record from one element of the reply's "Records" array; serverTimeUtc is read
		 * once by the result and shared by all records.
		 */
		public RtRecord(IRtParam param, ITask task, JSONObject json, RtTripSection tripSection, long serverTimeUtc) throws JSONException {
			this.tripSection = tripSection;
			int errCode = json.optInt("Error");
			ITaskError err = RtRecordError.getError(param, task, errCode);
			// The age passed on is server time minus the record's TimeStampUtc; for example, 1000
			// and 940 give 60, in whatever unit both values use. A missing TimeStampUtc reads as
			// 0, so the age becomes the full server time.
			cacheObjectInfo = CacheObjectInfo.create(err, err.isOk(), serverTimeUtc - json.optLong("TimeStampUtc"), json.optLong("CacheTimeSecs"));
			if (cacheObjectInfo.hasValue()) {
				Builder<RtRealtimeTrip> tripBuilder = new Builder<RtRealtimeTrip>();
				// A missing "Trips" key gives an empty array through optJSONArraytNotNull, so a
				// record with a value can still hold zero trips.
				JSONArray tripsArray = JSONUtils.optJSONArraytNotNull(json, "Trips");
				for (int i = 0; i < tripsArray.length(); i++)
					tripBuilder.add(new RtRealtimeTrip(tripsArray.getJSONObject(i)));
				trips = tripBuilder.build();
			}
			else {
				// No trips are parsed when the cache info reports no value, so readers must check
				// for null here as well.
				trips = null;
			}
		}
		
		public RtRecord(ApiDataInput src) {
			// Fields are read in the same order as save writes them: section, cache info, trips.
			tripSection = src.readObject(RtTripSection.CREATOR);
			cacheObjectInfo = src.readObject(CacheObjectInfo.CREATOR);
			trips = src.readImmutableList(RtRealtimeTrip.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(tripSection, flags);
			dest.write(cacheObjectInfo, flags);
			dest.write(trips, flags);
		}
		
		@Override
		public CacheObjectInfo getCacheObjectInfo() { return cacheObjectInfo; }
		
		@Override
		public RtRecord cloneWithCacheObjectInfo(CacheObjectInfo newCacheObjectInfo) {
			return new RtRecord(this.tripSection, newCacheObjectInfo, this.trips);
		}
	}
	
	/**
	 * Parsed reply holding one RtRecord per requested section, or null records when the reply was
	 * not valid.
	 */
	public static class RtGetTripsRtInfoResult extends RtResult<RtGetTripsRtInfoParam> {
		public static final ApiCreator<RtTripsRtInfo.RtGetTripsRtInfoResult> CREATOR = new ApiCreator<RtTripsRtInfo.RtGetTripsRtInfoResult>() {
			public RtTripsRtInfo.RtGetTripsRtInfoResult create(ApiDataInput src) { return new RtTripsRtInfo.RtGetTripsRtInfoResult(src); }
			public RtTripsRtInfo.RtGetTripsRtInfoResult[] newArray(int size) { return new RtTripsRtInfo.RtGetTripsRtInfoResult[size]; };
		};
		
		private final ImmutableList<RtRecord> records;
		
		public RtGetTripsRtInfoResult(RtGetTripsRtInfoParam param, ITaskError err, ImmutableList<RtRecord> records) {
			super(param, err);
			this.records = records;
		}
		
		public RtGetTripsRtInfoResult(RtGetTripsRtInfoParam param, ITask task, IRtContext wsContext, JSONObject json) throws JSONException {
			// The base class parses the common reply fields first; isValidResult below depends on
			// what it read.
			super(param, task, wsContext, json);
			
			if (isValidResult()) {
				SystemClock.elapsedRealtime();
				// Taken once so every record measures its age against the same server time.
				long serverTimeUtc = getServerTimeUtc();
				
				Builder<RtTripsRtInfo.RtRecord> recordsBuilder = new ImmutableList.Builder<RtTripsRtInfo.RtRecord>();
				JSONArray recordsArray = JSONUtils.optJSONArraytNotNull(json, "Records");
				// Records are matched to sections by position alone. get throws if the reply holds
				// more records than sections were sent, and a shorter reply leaves the trailing
				// sections without a record.
				for (int i = 0; i < recordsArray.length(); i++) {
					RtTripSection tripSection = param.getTrips().get(i);
					recordsBuilder.add(new RtTripsRtInfo.RtRecord(param, task, recordsArray.getJSONObject(i), tripSection, serverTimeUtc));
				}
				records = recordsBuilder.build();
			}
			else {
				records = null;
			}
		}
		
		public RtGetTripsRtInfoResult(ApiDataInput src) {
			super(src, RtTripsRtInfo.RtGetTripsRtInfoParam.CREATOR);
			// Records were written by save only for a valid result, so the same check must decide
			// whether to read them here, or the stream would be read out of step.
			if (isValidResult()) {
				records = src.readImmutableList(RtTripsRtInfo.RtRecord.CREATOR);
			}
			else {
				records = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.write(records, flags);
			}
		}

		public ImmutableList<RtTripsRtInfo.RtRecord> getRecords() { return records; }
	}
	
	/**
	 * Identifies a trip between two stops in a given timetable version; equals and hashCode let it
	 * serve as a lookup key, for example for cached online info.
	 */
	public static class RtTripSection extends ApiParcelable implements ITripOnlineInfoSpec, ICachedOnlineInfoSpec {
		public static final ApiCreator<RtTripsRtInfo.RtTripSection> CREATOR = new ApiCreator<RtTripsRtInfo.RtTripSection>() {
			public RtTripsRtInfo.RtTripSection create(ApiDataInput src) { return new RtTripsRtInfo.RtTripSection(src); }
			public RtTripsRtInfo.RtTripSection[] newArray(int size) { return new RtTripsRtInfo.RtTripSection[size]; };
		};
		
		private final String ttIdent;
		private final int ttVersionDateTime;
		private final int depStopId, arrStopId;
		/**
		 * Kept locally and included in equality, but never sent to the server.
		 */
		private final int depTimeLowerBoundMinutes, depTimeUpperBoundMinutes;
		
		
		public RtTripSection(String ttIdent, int ttVersionDateTime, int depStopId, int arrStopId, int depTimeLowerBoundMinutes, int depTimeUpperBoundMinutes) {
			this.ttIdent = ttIdent;
			this.ttVersionDateTime = ttVersionDateTime;
			this.depStopId = depStopId;
			this.arrStopId = arrStopId;
			this.depTimeLowerBoundMinutes = depTimeLowerBoundMinutes;
			this.depTimeUpperBoundMinutes = depTimeUpperBoundMinutes;
		}
		
		public RtTripSection(ApiDataInput src) {
			ttIdent = src.readString();
			ttVersionDateTime = src.readInt();
			depStopId = src.readInt();
			arrStopId = src.readInt();
			depTimeLowerBoundMinutes = src.readInt();
			depTimeUpperBoundMinutes = src.readInt();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(ttIdent);
			dest.write(ttVersionDateTime);
			dest.write(depStopId);
			dest.write(arrStopId);
			dest.write(depTimeLowerBoundMinutes);
			dest.write(depTimeUpperBoundMinutes);
		}
		
		public JSONObject createJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("TtIdent", ttIdent);
			json.put("TtVersionDateTime", ttVersionDateTime);
			json.put("DepStopId", depStopId);
			// The server only sees these four keys; two sections that differ only in their time
			// bounds produce identical request JSON.
			json.put("ArrStopId", arrStopId);
			// depTimeLowerBoundMinutes and depTimeUpperBoundMinutes are not sent
			return json;
		}
		
		public String getTtIdent() { return ttIdent; }
		public int getTtVersionDateTime() { return ttVersionDateTime; }
		public int getDepStopId() { return depStopId; }
		public int getArrStopId() { return arrStopId; }
		public int getDepTimeLowerBoundMinutes() { return depTimeLowerBoundMinutes; }
		public int getDepTimeUpperBoundMinutes() { return depTimeUpperBoundMinutes; }
		
		@Override
		public int hashCode() {
			// Combines all six fields with the same 17/29 scheme, matching the fields compared in
			// equals so that equal sections hash alike.
			int result = 17;
			result = 29 * result + hashCodeCheckNull(ttIdent);
			result = 29 * result + ttVersionDateTime;
			result = 29 * result + depStopId;
			result = 29 * result + arrStopId;
			result = 29 * result + depTimeLowerBoundMinutes;
			result = 29 * result + depTimeUpperBoundMinutes;
			return result;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof RtTripsRtInfo.RtTripSection)) return false;
			
			RtTripsRtInfo.RtTripSection other = (RtTripsRtInfo.RtTripSection)o;
			if (other == null) return false;
			return 	equalsCheckNull(ttIdent, other.ttIdent) &&
					ttVersionDateTime == other.ttVersionDateTime &&
					depStopId == other.depStopId &&
					arrStopId == other.arrStopId &&
					depTimeLowerBoundMinutes == other.depTimeLowerBoundMinutes &&
					depTimeUpperBoundMinutes == other.depTimeUpperBoundMinutes;
		}
		
		@Override
		public boolean canGetDelayInfo() { return true; }
	}
	
	/**
	 * Per-record error decoded from a record's "Error" code; it keeps the code so the message and
	 * analytics id can be chosen later.
	 */
	public static class RtRecordError extends TaskError {
		public static final ApiCreator<RtTripsRtInfo.RtRecordError> CREATOR = new ApiCreator<RtTripsRtInfo.RtRecordError>() {
			public RtTripsRtInfo.RtRecordError create(ApiDataInput src) { return new RtTripsRtInfo.RtRecordError(src); }
			public RtTripsRtInfo.RtRecordError[] newArray(int size) { return new RtTripsRtInfo.RtRecordError[size]; };
		};
		
		private static final String TAG = RtRecordError.class.getSimpleName();
		
		/**
		 * Server codes for a failed record; 0 means success and is not stored as an RtRecordError.
		 */
		public static final int PROCESSING_ERROR = 1;
		public static final int CANT_GET_PREDICTIONS_FOR_SUPPLIED_PARAMS = 2;
		
		private final int errCode;
		
		public static RtRecordError createProcessingError(TaskErrorDebugInfo debugInfo) {
			return new RtRecordError(debugInfo, PROCESSING_ERROR);
		}
		public static RtRecordError createCantGetPredictionForSuppliedParams(TaskErrorDebugInfo debugInfo) {
			return new RtRecordError(debugInfo, CANT_GET_PREDICTIONS_FOR_SUPPLIED_PARAMS);
		}
		/**
		 * Maps 0 to an OK error and 1 or 2 to an RtRecordError; any other code, such as 7, becomes
		 * a generic unknown error rather than an RtRecordError.
		 */
		public static ITaskError getError(ITaskParam param, ITask task, int errCode) {
			switch (errCode) {
			case 0 : return BaseError.createOk(param, task);
			case PROCESSING_ERROR : return createProcessingError(TaskErrorDebugInfo.createErr(param, task));
			case CANT_GET_PREDICTIONS_FOR_SUPPLIED_PARAMS : return createCantGetPredictionForSuppliedParams(TaskErrorDebugInfo.createErr(param, task));
			default : return BaseError.createUnknown(TaskErrorDebugInfo.createErr(param, task));
			}
		}
		
		/**
		 * Private, so instances come only from the two factories or from deserialization.
		 */
		private RtRecordError(TaskErrorDebugInfo debugInfo, int errCode) {
			super(debugInfo);
			this.errCode = errCode;
		}
		
		/**
		 * The base state is read before errCode, matching the order in save.
		 */
		public RtRecordError(ApiDataInput src) {
			super(src);
			this.errCode = src.readInt();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			dest.write(errCode);
		}
		
		public int getErrCode() { return errCode; }
		@Override
		public String getMsg(ITaskContext c) {
			switch (errCode) {
			case PROCESSING_ERROR : return c.getAndroidContext().getString(R.string.err_server_error);
			case CANT_GET_PREDICTIONS_FOR_SUPPLIED_PARAMS : return c.getAndroidContext().getString(R.string.rt_err_server_cant_get_predictions_for_supplied_params);
			default : LogUtils.e(TAG, "Unknown errCode: " + errCode); return c.getAndroidContext().getString(R.string.err_unknown_error);
			}
		}
		@Override
		public String getGoogleAnalyticsId() {
			return "RtRecordError:" + errCode;
		}
	}
}
