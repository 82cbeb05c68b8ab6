/*
 * Defines immutable value types for one trip and its stops, and for the online extras fetched for
 * them: delay and platform, live position, restrictions and price, train order HTML and stop
 * coordinates. Each type can be built from a JSON object, and can be written and read through
 * ApiDataOutput and ApiDataInput using its CREATOR. The trip and stop descriptors can also be
 * written back to JSON. The spec classes wrap a descriptor and compare by value through equals and
 * hashCode, while the result classes carry a CacheObjectInfo and write their payload only when it
 * hasValue, reading back null otherwise. In every class the ApiDataInput constructor must consume
 * fields in exactly the order save writes them.
 */
package com.bellenor.tt.transit.android.ws.cr;

import static com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils.getCppDateTime;
import static com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils.getDateTimeFromCpp;

import android.text.TextUtils;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.utils.JSONUtils;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.common.OnlineInfoClasses;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsCommon {
	/**
	 * Reads the integer keys Age and MaxAge and passes them to createOkFresh. getInt throws
	 * JSONException if either key is missing or not numeric, so a response without them aborts the
	 * whole enclosing JSON constructor. The delay/platform, position, restrictions-and-price and
	 * restrictions results use this helper; train order and coordinates use fixed values instead.
	 */
	private static OnlineInfoClasses.CacheObjectInfo createCacheObjectInfo(JSONObject jroot) throws JSONException {
		return OnlineInfoClasses.CacheObjectInfo.createOkFresh(jroot.getInt("Age"), jroot.getInt("MaxAge"));
	}

	/**
	 * Immutable description of one trip: identifiers, category numbers, route name, four stop
	 * descriptors and an ordered list of further stops. All fields take part in equals and
	 * hashCode, so two descriptors match only when every stop and every important stop matches
	 * too.
	 */
	public static class CrwsTripDesc extends ApiParcelable {
		public final String ident;
		public final String combId;
		public final int trCat;
		public final int trSubCat;
		public final String routeShortName;
		public final CrwsTripStopDesc firstStop;
		public final CrwsTripStopDesc lastStop;
		public final CrwsTripStopDesc inStop;
		public final CrwsTripStopDesc outStop;
		/**
		 * When built from JSON it holds the ImportantStops entries in array order, and it is empty
		 * when the array has no entries.
		 */
		public final ImmutableList<CrwsTripStopDesc> importantStops;



		/**
		 * Stores the given references without null checks. createJSON and canDownloadDelayInfoNow
		 * dereference the stop fields, so they must be non-null before either is called.
		 */
		public CrwsTripDesc(String ident, String combId, int trCat, int trSubCat, String routeShortName,
							CrwsTripStopDesc firstStop, CrwsTripStopDesc lastStop, CrwsTripStopDesc inStop, CrwsTripStopDesc outStop,
							ImmutableList<CrwsTripStopDesc> importantStops) {
			this.ident = ident;
			this.combId = combId;
			this.trCat = trCat;
			this.trSubCat = trSubCat;
			this.routeShortName = routeShortName;
			this.firstStop = firstStop;
			this.lastStop = lastStop;
			this.inStop = inStop;
			this.outStop = outStop;
			this.importantStops = importantStops;
		}
		/**
		 * Every key except ImportantStops is read with a get call, so a missing or mistyped key
		 * throws JSONException and no object is created. The nested stop objects are parsed by the
		 * CrwsTripStopDesc JSON constructor, which has its own required keys.
		 */
		public CrwsTripDesc(JSONObject jroot) throws JSONException {
			ident = jroot.getString("Ident");
			combId = jroot.getString("CombId");
			trCat = jroot.getInt("TrCat");
			trSubCat = jroot.getInt("TrSubCat");
			routeShortName = jroot.getString("RouteShortName");
			firstStop = new CrwsTripStopDesc(jroot.getJSONObject("FirstStop"));
			lastStop = new CrwsTripStopDesc(jroot.getJSONObject("LastStop"));
			inStop = new CrwsTripStopDesc(jroot.getJSONObject("InStop"));
			outStop = new CrwsTripStopDesc(jroot.getJSONObject("OutStop"));
			ImmutableList.Builder<CrwsTripStopDesc> importantStopsBuilder = new ImmutableList.Builder<CrwsTripStopDesc>();
			// ImportantStops is optional. The loop calls length() on the helper's result directly,
			// so it relies on getting a non-null array back.
			JSONArray jImportantStops = JSONUtils.optJSONArraytNotNull(jroot, "ImportantStops");
			for (int i = 0; i < jImportantStops.length(); i++) importantStopsBuilder.add(new CrwsTripStopDesc(jImportantStops.getJSONObject(i)));
			importantStops = importantStopsBuilder.build();
		}

		/**
		 * Reads in the exact order save writes: three fields, two ints, one string, four stop
		 * objects, then the list. Reordering either side corrupts every field after the change.
		 */
		public CrwsTripDesc(ApiDataInput in) {
			ident = in.readString();
			combId = in.readString();
			trCat = in.readInt();
			trSubCat = in.readInt();
			routeShortName = in.readString();
			firstStop = in.readObject(CrwsTripStopDesc.CREATOR);
			lastStop = in.readObject(CrwsTripStopDesc.CREATOR);
			inStop = in.readObject(CrwsTripStopDesc.CREATOR);
			outStop = in.readObject(CrwsTripStopDesc.CREATOR);
			importantStops = in.readImmutableList(CrwsTripStopDesc.CREATOR);
		}
		/**
		 * Nested stops and the list are written with the same flags so that their own save methods
		 * see them. The matching reader is the ApiDataInput constructor above.
		 */
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(ident);
			out.write(combId);
			out.write(trCat);
			out.write(trSubCat);
			out.write(routeShortName);
			out.write(firstStop, flags);
			out.write(lastStop, flags);
			out.write(inStop, flags);
			out.write(outStop, flags);
			out.write(importantStops, flags);
		}
		public static final ApiCreator<CrwsTripDesc> CREATOR = new ApiCreator<CrwsTripDesc>() {
			@Override public CrwsTripDesc create(ApiDataInput in) { return new CrwsTripDesc(in); }
			@Override public CrwsTripDesc[] newArray(int size) { return new CrwsTripDesc[size]; }
		};

		/**
		 * Writes the same keys the JSON constructor reads, with stops serialized by their own
		 * createJSON. ImportantStops is always written, as an empty array if there are no entries.
		 * The output of this method is therefore accepted by the JSON constructor.
		 */
		public JSONObject createJSON() throws JSONException {
			JSONObject o = new JSONObject();

			o.put("Ident", ident);
			o.put("CombId", combId);
			o.put("TrCat", trCat);
			o.put("TrSubCat", trSubCat);
			o.put("RouteShortName", routeShortName);
			o.put("FirstStop", firstStop.createJSON());
			o.put("LastStop", lastStop.createJSON());
			o.put("InStop", inStop.createJSON());
			o.put("OutStop", outStop.createJSON());

			JSONArray a = new JSONArray();
			for (CrwsTripStopDesc i : importantStops) a.put(i.createJSON());
			o.put("ImportantStops", a);

			return o;
		}

		/**
		 * Lazily cached hash. HASHCODE_INVALID means "not computed yet". Caching is sound only
		 * because every field feeding the hash is final.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		/**
		 * Classic 17/29 polynomial over all fields in declaration order. Null strings and stops
		 * are absorbed by hashCodeCheckNull, and the stop list is hashed element by element with
		 * itemsHashCode.
		 */
		@Override public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int h = 17;
				h = h * 29 + EqualsUtils.hashCodeCheckNull(ident);
				h = h * 29 + EqualsUtils.hashCodeCheckNull(combId);
				h = h * 29 + trCat;
				h = h * 29 + trSubCat;
				h = h * 29 + EqualsUtils.hashCodeCheckNull(routeShortName);
				h = h * 29 + EqualsUtils.hashCodeCheckNull(firstStop);
				h = h * 29 + EqualsUtils.hashCodeCheckNull(lastStop);
				h = h * 29 + EqualsUtils.hashCodeCheckNull(inStop);
				h = h * 29 + EqualsUtils.hashCodeCheckNull(outStop);
				h = h * 29 + EqualsUtils.itemsHashCode(importantStops);
				// A computed hash that happens to equal the sentinel is swapped for the
				// replacement value. Otherwise it would be stored as "not computed" and recomputed
				// on every call.
				if (h == EqualsUtils.HASHCODE_INVALID) h = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = h;
			}
			return _hash;
		}
		/**
		 * Compares the same fields that hashCode uses, with the stop list compared element by
		 * element. Equal objects therefore always get equal hashes.
		 */
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripDesc)) return false;
			CrwsTripDesc oo = (CrwsTripDesc) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(ident, oo.ident) || !EqualsUtils.equalsCheckNull(combId, oo.combId)
					|| this.trCat != oo.trCat || this.trSubCat != oo.trSubCat || !EqualsUtils.equalsCheckNull(routeShortName, oo.routeShortName)
					|| !EqualsUtils.equalsCheckNull(firstStop, oo.firstStop) || !EqualsUtils.equalsCheckNull(lastStop, oo.lastStop)
					|| !EqualsUtils.equalsCheckNull(inStop, oo.inStop) || !EqualsUtils.equalsCheckNull(outStop, oo.outStop)
					|| !EqualsUtils.itemsEqual(importantStops, oo.importantStops)) return false;
			return true;
		}

		/**
		 * The window opens before the first stop's departure and closes after the last stop's
		 * arrival, with margins that depend on trCat. For trCat 1 it opens 20 minutes early and
		 * closes 4*60 = 240 minutes late; any other trCat opens exactly at departure and closes 60
		 * minutes after arrival. Example with trCat 1, departure 10:00 and arrival 12:00: the
		 * result is true strictly between 9:40 and 16:00.
		 */
		public boolean canDownloadDelayInfoNow() {
			return firstStop.outDateTime.minusMinutes(trCat == 1 ? 20 : 0).isBeforeNow()
					&& lastStop.inDateTime.plusMinutes(trCat == 1 ? 4*60 : 60).isAfterNow();
		}
	}

	/**
	 * Immutable description of one stop of a trip: route name, stop ids and arrival and departure
	 * times. It is the piece that the delay/platform and coordinates specs wrap, and that
	 * CrwsTripDesc holds for its first, last, in, out and important stops.
	 */
	public static class CrwsTripStopDesc extends ApiParcelable implements CmnTrips.ITripStopOnlineInfoSpec {
		public final String routeShortName;
		public final long stopId;
		public final long destStopId;
		public final DateTime inDateTime;
		public final DateTime outDateTime;

		public CrwsTripStopDesc(String routeShortName, long stopId, long destStopId, DateTime inDateTime, DateTime outDateTime) {
			this.routeShortName = routeShortName;
			this.stopId = stopId;
			this.destStopId = destStopId;
			this.inDateTime = inDateTime;
			this.outDateTime = outDateTime;
		}
		/**
		 * All five keys are required, and getInt or getLong throw JSONException when one is
		 * missing. The times arrive as ints and are converted with getDateTimeFromCpp; createJSON
		 * converts them back with getCppDateTime.
		 */
		public CrwsTripStopDesc(JSONObject jroot) throws JSONException {
			routeShortName = jroot.getString("RouteShortName");
			stopId = jroot.getLong("StopId");
			destStopId = jroot.getLong("DestStopId");
			inDateTime = getDateTimeFromCpp(jroot.getInt("InDateTime"));
			outDateTime = getDateTimeFromCpp(jroot.getInt("OutDateTime"));
		}
		/**
		 * The read order is the string, the two longs, then the two DateTimes. save below must
		 * keep this order.
		 */
		public CrwsTripStopDesc(ApiDataInput in) {
			this.routeShortName = in.readString();
			this.stopId = in.readLong();
			this.destStopId = in.readLong();
			this.inDateTime = in.readDateTime();
			this.outDateTime = in.readDateTime();
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(this.routeShortName);
			out.write(this.stopId);
			out.write(this.destStopId);
			out.write(this.inDateTime);
			out.write(this.outDateTime);
		}
		public static final ApiCreator<CrwsTripStopDesc> CREATOR = new ApiCreator<CrwsTripStopDesc>() {
			@Override public CrwsTripStopDesc create(ApiDataInput in) { return new CrwsTripStopDesc(in); }
			@Override public CrwsTripStopDesc[] newArray(int size) { return new CrwsTripStopDesc[size]; }
		};

		/**
		 * Uses the same keys as the JSON constructor, so a CrwsTripDesc can serialize its stops to
		 * JSON and parse them back.
		 */
		public JSONObject createJSON() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("RouteShortName", routeShortName);
			o.put("StopId", stopId);
			o.put("DestStopId", destStopId);
			o.put("InDateTime", getCppDateTime(inDateTime));
			o.put("OutDateTime", getCppDateTime(outDateTime));
			return o;
		}

		/**
		 * Unlike CrwsTripDesc, this hash is recomputed on every call rather than cached. It uses
		 * the same 17/29 scheme over the same fields that equals compares.
		 */
		@Override public int hashCode() {
			int h = 17;
			h = h * 29 + EqualsUtils.hashCodeCheckNull(routeShortName);
			// Folds a long into an int by XORing its high and low halves. Example: stopId
			// 4294967297 has high half 1 and low half 1; 4294967297 ^ 1 = 4294967296, which
			// truncates to 0.
			h = h * 29 + (int)(stopId ^ (stopId >>> 32));
			h = h * 29 + (int)(destStopId ^ (destStopId >>> 32));
			h = h * 29 + EqualsUtils.hashCodeCheckNull(inDateTime);
			h = h * 29 + EqualsUtils.hashCodeCheckNull(outDateTime);
			return h;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripStopDesc)) return false;
			CrwsTripStopDesc oo = (CrwsTripStopDesc) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(routeShortName, oo.routeShortName) || this.stopId != oo.stopId || this.destStopId != oo.destStopId
					|| !EqualsUtils.equalsCheckNull(inDateTime, oo.inDateTime) || !EqualsUtils.equalsCheckNull(outDateTime, oo.outDateTime)) return false;
			return true;
		}
	}

	/**
	 * Pairs a trip descriptor with a stored flag saying whether delay info may be requested. It
	 * has no JSON constructor, so it is built only directly or from ApiDataInput.
	 */
	public static class CrwsTripSpec extends ApiParcelable implements CmnTrips.ITripOnlineInfoSpec {
        public final CrwsTripDesc tripDesc;
        public final boolean canGetDelayInfo;

        public CrwsTripSpec(CrwsTripDesc tripDesc, boolean canGetDelayInfo) {
            this.tripDesc = tripDesc;
            this.canGetDelayInfo = canGetDelayInfo;
        }
        public CrwsTripSpec(ApiDataInput in) {
            tripDesc = in.readObject(CrwsTripDesc.CREATOR);
            canGetDelayInfo = in.readBoolean();
        }
        @Override public void save(ApiDataOutput out, int flags) {
            out.write(tripDesc, flags);
            out.write(canGetDelayInfo);
        }
        public static final ApiCreator<CrwsTripSpec> CREATOR = new ApiCreator<CrwsTripSpec>() {
            @Override public CrwsTripSpec create(ApiDataInput in) { return new CrwsTripSpec(in); }
            @Override public CrwsTripSpec[] newArray(int size) { return new CrwsTripSpec[size]; }
        };

        /**
         * Example: for a tripDesc hash of 5 and a true flag, the result is (17*29 + 5)*29 + 1 =
         * 498*29 + 1 = 14443.
         */
        @Override public int hashCode() {
            int h = 17;
            h = h * 29 + EqualsUtils.hashCodeCheckNull(tripDesc);
            h = h * 29 + (canGetDelayInfo ? 1 : 0);
            return h;
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof CrwsTripSpec)) return false;
            CrwsTripSpec oo = (CrwsTripSpec) o;
            if (oo == null || !EqualsUtils.equalsCheckNull(tripDesc, oo.tripDesc) || canGetDelayInfo != oo.canGetDelayInfo) return false;
            return true;
        }

        /**
         * Returns the flag fixed at construction. It is not recomputed from
         * tripDesc.canDownloadDelayInfoNow, so its value does not change as time passes.
         */
        @Override public boolean canGetDelayInfo() {
            return canGetDelayInfo;
        }
    }

	/**
	 * Identifies a delay-and-platform request by its stop descriptor. equals and hashCode delegate
	 * to that descriptor.
	 */
	public static class CrwsTripStopDelayAndPlatformSpec extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfoSpec {
		public final CrwsTripStopDesc desc;
		public CrwsTripStopDelayAndPlatformSpec(CrwsTripStopDesc desc) { this.desc = desc; }
		public CrwsTripStopDelayAndPlatformSpec(ApiDataInput in) { desc = in.readObject(CrwsTripStopDesc.CREATOR); }
		@Override public void save(ApiDataOutput out, int flags) { out.write(desc, flags); }
		public static final ApiCreator<CrwsTripStopDelayAndPlatformSpec> CREATOR = new ApiCreator<CrwsTripStopDelayAndPlatformSpec>() {
			@Override public CrwsTripStopDelayAndPlatformSpec create(ApiDataInput in) { return new CrwsTripStopDelayAndPlatformSpec(in); }
			@Override public CrwsTripStopDelayAndPlatformSpec[] newArray(int size) { return new CrwsTripStopDelayAndPlatformSpec[size]; }
		};

		@Override public int hashCode() {
			int h = 17;
			h = h * 29 + EqualsUtils.hashCodeCheckNull(desc);
			return h;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripStopDelayAndPlatformSpec)) return false;
			CrwsTripStopDelayAndPlatformSpec oo = (CrwsTripStopDelayAndPlatformSpec) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(this.desc, oo.desc)) return false;
			return true;
		}
	}

	/**
	 * Cached result of a delay-and-platform request for one stop: the spec it answers, its cache
	 * info, and the platform and delay payloads. The payloads are null when it was read back with
	 * a cache info that has no value.
	 */
	public static class CrwsTripStopDelayAndPlatform extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfo {
		public final CrwsTripStopDelayAndPlatformSpec desc;
		public final OnlineInfoClasses.CacheObjectInfo cacheObjectInfo;
		public final CrwsPlatformInfo platform;
		public final CrwsDelay delay;

		public CrwsTripStopDelayAndPlatform(CrwsTripStopDelayAndPlatformSpec desc, OnlineInfoClasses.CacheObjectInfo cacheObjectInfo,
													  CrwsPlatformInfo platform, CrwsDelay delay) {
			this.desc = desc;
			this.cacheObjectInfo = cacheObjectInfo;
			this.platform = platform;
			this.delay = delay;
		}
		/**
		 * Desc and the keys read by createCacheObjectInfo are required. Platform and Delay are
		 * optional and are fetched through optJSONObjectNotNull; the CrwsPlatformInfo and
		 * CrwsDelay constructors supply their own defaults for any missing inner keys.
		 */
		public CrwsTripStopDelayAndPlatform(JSONObject jroot) throws JSONException {
			desc = new CrwsTripStopDelayAndPlatformSpec(new CrwsTripStopDesc(jroot.getJSONObject("Desc")));
			cacheObjectInfo = createCacheObjectInfo(jroot);
			platform = new CrwsPlatformInfo(JSONUtils.optJSONObjectNotNull(jroot, "Platform"));
			delay = new CrwsDelay(JSONUtils.optJSONObjectNotNull(jroot, "Delay"));
		}
		/**
		 * platform and delay are present in the stream only when the cache info hasValue,
		 * mirroring save. Otherwise both fields become null.
		 */
		public CrwsTripStopDelayAndPlatform(ApiDataInput in) {
			desc = in.readObject(CrwsTripStopDelayAndPlatformSpec.CREATOR);
			cacheObjectInfo = in.readObject(OnlineInfoClasses.CacheObjectInfo.CREATOR);
			if (cacheObjectInfo.hasValue()) {
				platform = in.readObject(CrwsPlatformInfo.CREATOR);
				delay = in.readObject(CrwsDelay.CREATOR);
			} else {
				platform = null;
				delay = null;
			}
		}
		/**
		 * The payload is written only when the cache info hasValue. The reader applies the same
		 * test to the same cache info it has just read, so both sides agree on whether the payload
		 * follows.
		 */
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(desc, flags);
			out.write(cacheObjectInfo, flags);
			if (cacheObjectInfo.hasValue()) {
				out.write(platform, flags);
				out.write(delay, flags);
			}
		}
		public static final ApiCreator<CrwsTripStopDelayAndPlatform> CREATOR = new ApiCreator<CrwsTripStopDelayAndPlatform>() {
			@Override public CrwsTripStopDelayAndPlatform create(ApiDataInput in) { return new CrwsTripStopDelayAndPlatform(in); }
			@Override public CrwsTripStopDelayAndPlatform[] newArray(int size) { return new CrwsTripStopDelayAndPlatform[size]; }
		};

		@Override public OnlineInfoClasses.CacheObjectInfo getCacheObjectInfo() {
			return cacheObjectInfo;
		}

		/**
		 * Returns a new object that shares this one's spec and payload references and replaces
		 * only the cache info. save will then write the payload or skip it according to the new
		 * info's hasValue.
		 */
		@Override public CrwsTripStopDelayAndPlatform cloneWithCacheObjectInfo(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo) {
			return new CrwsTripStopDelayAndPlatform(this.desc, cacheObjectInfo, this.platform, this.delay);
		}

		/**
		 * hasValue is tested first, and && short-circuits, so delay and platform are dereferenced
		 * only when a value exists; after a read without a value they are null. Example: a delay
		 * of -1 with an empty message, not from the table, and platform "3" gives true, because
		 * the platform is not default.
		 */
		public boolean hasAnyValidInfo() {
			return cacheObjectInfo.hasValue() && (!delay.isDefault() || !platform.isDefault());
		}
	}

	/**
	 * Platform label and its legend text, read from optional JSON keys.
	 */
	public static class CrwsPlatformInfo extends ApiParcelable {
		/**
		 * Built from an empty JSON object, so both strings come from the helper's missing-key
		 * result. isDefault treats both null and empty as empty, so this instance reports
		 * isDefault true.
		 */
		public final static CrwsPlatformInfo DEFAULT = new CrwsPlatformInfo(new JSONObject());

		public final String platform;
		public final String platformLegend;

		/**
		 * Never throws for missing keys, because both keys are read through optStringNotNull.
		 */
		public CrwsPlatformInfo(JSONObject jroot) {
			platform = JSONUtils.optStringNotNull(jroot, "Platform");
			platformLegend = JSONUtils.optStringNotNull(jroot, "PlatformLegend");
		}
		public CrwsPlatformInfo(ApiDataInput in) {
			platform = in.readString();
			platformLegend = in.readString();
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(platform);
			out.write(platformLegend);
		}
		public static final ApiCreator<CrwsPlatformInfo> CREATOR = new ApiCreator<CrwsPlatformInfo>() {
			@Override public CrwsPlatformInfo create(ApiDataInput in) { return new CrwsPlatformInfo(in); }
			@Override public CrwsPlatformInfo[] newArray(int size) { return new CrwsPlatformInfo[size]; }
		};

		/**
		 * True only when both strings are null or empty. A legend without a platform still counts
		 * as non-default.
		 */
		public boolean isDefault() {
			return TextUtils.isEmpty(platform) && TextUtils.isEmpty(platformLegend);
		}
	}

	/**
	 * Delay value with an optional message and a fromTable flag. Absent data is signalled by a
	 * delay of -1, an empty message and fromTable false.
	 */
	public static class CrwsDelay extends ApiParcelable {
		/**
		 * Parsed from an empty object: delay becomes -1 and fromTable becomes false, and the
		 * message ends up empty or null. isDefault therefore returns true for this instance.
		 */
		public final static CrwsDelay DEFAULT = new CrwsDelay(new JSONObject());

		public final int delay;
		public final String delayMsg;
		public final boolean fromTable;

		public CrwsDelay(int delay, String delayMsg, boolean fromTable) {
			this.delay = delay;
			this.delayMsg = delayMsg;
			this.fromTable = fromTable;
		}
		public CrwsDelay(JSONObject jroot) {
			// A missing Delay key gives -1, which is the value isDefault treats as "no delay
			// known". A server value of -1 is indistinguishable from a missing one.
			delay = jroot.optInt("Delay", -1);
			String delayMsg = JSONUtils.optStringNotNull(jroot, "DelayMsg");
			this.delayMsg = "null".equals(delayMsg) ? "" : delayMsg; // the literal text "null" is treated as no message
			// optBoolean returns false when FromTable is missing or not a boolean.
			this.fromTable = jroot.optBoolean("FromTable");
		}
		public CrwsDelay(ApiDataInput in) {
			delay = in.readInt();
			delayMsg = in.readString();
			fromTable = in.readBoolean();
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(delay);
			out.write(delayMsg);
			out.write(fromTable);
		}
		public static final ApiCreator<CrwsDelay> CREATOR = new ApiCreator<CrwsDelay>() {
			@Override public CrwsDelay create(ApiDataInput in) { return new CrwsDelay(in); }
			@Override public CrwsDelay[] newArray(int size) { return new CrwsDelay[size]; }
		};

		/**
		 * All three conditions must hold. Example: a delay of 0 with no message is not default,
		 * because 0 differs from -1.
		 */
		public boolean isDefault() {
			return delay == -1 && TextUtils.isEmpty(delayMsg) && fromTable == false;
		}

		// a delay value of -2 marks an expected delay
		public boolean isExpectedDelay() {
			// fromTable alone is enough to count. Example: a delay of 5 with fromTable true is
			// reported as expected.
			return fromTable || delay == -2;
		}
	}

	/**
	 * Identifies a live position request by its whole trip descriptor. Equality therefore depends
	 * on every stop of the trip.
	 */
	public static class CrwsTripPositionSpec extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfoSpec {
		public final CrwsTripDesc tripDesc;
		public CrwsTripPositionSpec(CrwsTripDesc tripDesc) { this.tripDesc = tripDesc; }
		public CrwsTripPositionSpec(ApiDataInput in) { tripDesc = in.readObject(CrwsTripDesc.CREATOR); }
		@Override public void save(ApiDataOutput out, int flags) { out.write(tripDesc, flags); }
		public static final ApiCreator<CrwsTripPositionSpec> CREATOR = new ApiCreator<CrwsTripPositionSpec>() {
			@Override public CrwsTripPositionSpec create(ApiDataInput in) { return new CrwsTripPositionSpec(in); }
			@Override public CrwsTripPositionSpec[] newArray(int size) { return new CrwsTripPositionSpec[size]; }
		};

		@Override public int hashCode() {
			int h = 17;
			h = h * 29 + EqualsUtils.hashCodeCheckNull(tripDesc);
			return h;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripPositionSpec)) return false;
			CrwsTripPositionSpec oo = (CrwsTripPositionSpec) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(tripDesc, oo.tripDesc)) return false;
			return true;
		}
	}

	/**
	 * Cached live position result for one trip: the spec it answers, its cache info, and a
	 * position payload. The payload is null after a read whose cache info has no value.
	 */
	public static class CrwsTripPosition extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfo {
        public final CrwsTripPositionSpec desc;
        public final OnlineInfoClasses.CacheObjectInfo cacheObjectInfo;
        public final CrwsPositionInfo position;

        public CrwsTripPosition(CrwsTripPositionSpec desc, OnlineInfoClasses.CacheObjectInfo cacheObjectInfo, CrwsPositionInfo position) {
            this.desc = desc;
            this.cacheObjectInfo = cacheObjectInfo;
            this.position = position;
        }
        /**
         * Desc must contain a full CrwsTripDesc, whose keys are required. Position is optional,
         * but the keys inside it follow the rules of CrwsPositionInfo.
         */
        public CrwsTripPosition(JSONObject jroot) throws JSONException {
			desc = new CrwsTripPositionSpec(new CrwsTripDesc(jroot.getJSONObject("Desc")));
            cacheObjectInfo = createCacheObjectInfo(jroot);
            position = new CrwsPositionInfo(JSONUtils.optJSONObjectNotNull(jroot, "Position"));
        }
        /**
         * position is read only when the cache info hasValue, matching the condition in save.
         */
        public CrwsTripPosition(ApiDataInput in) {
			desc = in.readObject(CrwsTripPositionSpec.CREATOR);
            cacheObjectInfo = in.readObject(OnlineInfoClasses.CacheObjectInfo.CREATOR);
            if (cacheObjectInfo.hasValue()) {
                position = in.readObject(CrwsPositionInfo.CREATOR);
            } else {
                position = null;
            }
        }
        @Override public void save(ApiDataOutput out, int flags) {
			out.write(desc, flags);
            out.write(cacheObjectInfo, flags);
            if (cacheObjectInfo.hasValue()) {
                out.write(position, flags);
            }
        }
        public static final ApiCreator<CrwsTripPosition> CREATOR = new ApiCreator<CrwsTripPosition>() {
            @Override public CrwsTripPosition create(ApiDataInput in) { return new CrwsTripPosition(in); }
            @Override public CrwsTripPosition[] newArray(int size) { return new CrwsTripPosition[size]; }
        };

        @Override public OnlineInfoClasses.CacheObjectInfo getCacheObjectInfo() {
            return cacheObjectInfo;
        }

        /**
         * Keeps the spec and position references and swaps only the cache info.
         */
        @Override public CrwsTripPosition cloneWithCacheObjectInfo(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo) {
            return new CrwsTripPosition(this.desc, cacheObjectInfo, this.position);
        }
    }

    /**
     * Snapshot of a vehicle's position: delay and message, a location, a station name, and real
     * and regular arrival and departure times.
     */
    public static class CrwsPositionInfo extends ApiParcelable {
        public final int delay;
        public final String delayMsg;
        public final LocPoint location;
        public final String station;
        public final DateTime realArr;
        public final DateTime realDep;
        public final DateTime regularArr;
        public final DateTime regularDep;

        public CrwsPositionInfo(JSONObject jrec) throws JSONException {
            // A missing Delay key gives Integer.MIN_VALUE here, unlike the -1 that CrwsDelay uses.
            // Code reading this field must test for MIN_VALUE, not -1.
            delay = jrec.optInt("Delay", Integer.MIN_VALUE);
            delayMsg = JSONUtils.optStringNotNull(jrec, "DelayMsg");
			// isNull is true both for a missing key and for JSON null, and both cases give
			// LocPoint.INVALID. If Location holds a non-object, or lacks LatE6 or LonE6,
			// JSONException is thrown.
			if (!jrec.isNull("Location")) {
				JSONObject jlocation = jrec.getJSONObject("Location");
				location = new LocPoint(jlocation.getInt("LatE6"), jlocation.getInt("LonE6"));
			} else {
				location = LocPoint.INVALID;
			}
            station = JSONUtils.optStringNotNull(jrec, "Station");
            // Each time defaults to -1 when its key is missing, and that value is passed to
            // getDateTimeFromCpp like any other int.
            realArr = getDateTimeFromCpp(jrec.optInt("RealArr", -1));
            realDep = getDateTimeFromCpp(jrec.optInt("RealDep", -1));
            regularArr = getDateTimeFromCpp(jrec.optInt("RegularArr", -1));
            regularDep = getDateTimeFromCpp(jrec.optInt("RegularDep", -1));
        }

        /**
         * Reads in the exact order save writes. location is read as a nested object through
         * LocPoint.CREATOR.
         */
        public CrwsPositionInfo(ApiDataInput in) {
            delay = in.readInt();
            delayMsg = in.readString();
            location = in.readObject(LocPoint.CREATOR);
            station = in.readString();
            realArr = in.readDateTime();
            realDep = in.readDateTime();
			regularArr = in.readDateTime();
			regularDep = in.readDateTime();
        }

        @Override public void save(ApiDataOutput out, int flags) {
            out.write(delay);
            out.write(delayMsg);
            out.write(location, flags);
            out.write(station);
            out.write(realArr);
            out.write(realDep);
			out.write(regularArr);
			out.write(regularDep);
        }

        public static final ApiCreator<CrwsPositionInfo> CREATOR = new ApiCreator<CrwsPositionInfo>() {
            @Override public CrwsPositionInfo create(ApiDataInput in) { return new CrwsPositionInfo(in); }
            @Override public CrwsPositionInfo[] newArray(int size) { return new CrwsPositionInfo[size]; }
        };
    }

	/**
	 * Identifies a restrictions-and-price request by an ordered list of trip descriptors. The
	 * lists are compared element by element, so the same trips in a different order make a
	 * different spec.
	 */
	public static class CrwsJourneyRestrAndPriceSpec extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfoSpec {
		public final ImmutableList<CrwsTripDesc> tripDescs;
		public CrwsJourneyRestrAndPriceSpec(ImmutableList<CrwsTripDesc> tripDescs) {
			this.tripDescs = tripDescs;
		}
		public CrwsJourneyRestrAndPriceSpec(ApiDataInput in) {
			tripDescs = in.readImmutableList(CrwsTripDesc.CREATOR);
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(tripDescs, flags);
		}
		public static final ApiCreator<CrwsJourneyRestrAndPriceSpec> CREATOR = new ApiCreator<CrwsJourneyRestrAndPriceSpec>() {
			@Override public CrwsJourneyRestrAndPriceSpec create(ApiDataInput in) { return new CrwsJourneyRestrAndPriceSpec(in); }
			@Override public CrwsJourneyRestrAndPriceSpec[] newArray(int size) { return new CrwsJourneyRestrAndPriceSpec[size]; }
		};

		/**
		 * The same lazy hash cache as in CrwsTripDesc: the sentinel means "not computed", and a
		 * computed hash that equals the sentinel is swapped for the replacement. tripDescs is
		 * final, so the cached value stays valid.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		@Override public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int h = 17;
				h = h * 29 + EqualsUtils.itemsHashCode(tripDescs);
				if (h == EqualsUtils.HASHCODE_INVALID) h = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = h;
			}
			return _hash;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsJourneyRestrAndPriceSpec)) return false;
			CrwsJourneyRestrAndPriceSpec oo = (CrwsJourneyRestrAndPriceSpec) o;
			if (oo == null || !EqualsUtils.itemsEqual(tripDescs, oo.tripDescs)) return false;
			return true;
		}
	}

	/**
	 * Cached restrictions and price for a whole journey. Unlike the other results, it does not
	 * store the spec it answers.
	 */
	public static class CrwsJourneyRestrAndPrice extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfo {
		public final OnlineInfoClasses.CacheObjectInfo cacheObjectInfo;
		public final ImmutableList<CrwsRestriction> restrictions;
		public final String price;
		public final ImmutableList<CrwsPriceDetailSection> priceDetails;

		public CrwsJourneyRestrAndPrice(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo, ImmutableList<CrwsRestriction> restrictions, String price, ImmutableList<CrwsPriceDetailSection> priceDetails) {
			this.cacheObjectInfo = cacheObjectInfo;
			this.restrictions = restrictions;
			this.price = price;
			this.priceDetails = priceDetails;
		}
		/**
		 * Restrictions and PriceDetails are optional arrays. Each entry must be an object, and
		 * each restriction must carry all four of its required keys, or JSONException is thrown. A
		 * missing Price becomes whatever optStringNotNull returns.
		 */
		public CrwsJourneyRestrAndPrice(JSONObject jroot) throws JSONException {
			cacheObjectInfo = createCacheObjectInfo(jroot);
			{
				ImmutableList.Builder<CrwsRestriction> builder = new ImmutableList.Builder<CrwsRestriction>();
				JSONArray jItems = JSONUtils.optJSONArraytNotNull(jroot, "Restrictions");
				for (int i = 0; i < jItems.length(); i++) builder.add(new CrwsRestriction(jItems.getJSONObject(i)));
				restrictions = builder.build();
			}
			price = JSONUtils.optStringNotNull(jroot, "Price");
			{
				ImmutableList.Builder<CrwsPriceDetailSection> builder = new ImmutableList.Builder<CrwsPriceDetailSection>();
				JSONArray jItems = JSONUtils.optJSONArraytNotNull(jroot, "PriceDetails");
				for (int i = 0; i < jItems.length(); i++) builder.add(new CrwsPriceDetailSection(jItems.getJSONObject(i)));
				priceDetails = builder.build();
			}
		}
		/**
		 * The three payload fields are present only when the cache info hasValue, and are read in
		 * the order restrictions, price, details. Otherwise all three are null.
		 */
		public CrwsJourneyRestrAndPrice(ApiDataInput in) {
			cacheObjectInfo = in.readObject(OnlineInfoClasses.CacheObjectInfo.CREATOR);
			if (cacheObjectInfo.hasValue()) {
				restrictions = in.readImmutableList(CrwsRestriction.CREATOR);
				price = in.readString();
				priceDetails = in.readImmutableList(CrwsPriceDetailSection.CREATOR);
			} else {
				restrictions = null;
				price = null;
				priceDetails = null;
			}
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(cacheObjectInfo, flags);
			if (cacheObjectInfo.hasValue()) {
				out.write(restrictions, flags);
				out.write(price);
				out.write(priceDetails, flags);
			}
		}
		public static final ApiCreator<CrwsJourneyRestrAndPrice> CREATOR = new ApiCreator<CrwsJourneyRestrAndPrice>() {
			@Override public CrwsJourneyRestrAndPrice create(ApiDataInput in) { return new CrwsJourneyRestrAndPrice(in); }
			@Override public CrwsJourneyRestrAndPrice[] newArray(int size) { return new CrwsJourneyRestrAndPrice[size]; }
		};

		@Override public OnlineInfoClasses.CacheObjectInfo getCacheObjectInfo() {
			return cacheObjectInfo;
		}

		/**
		 * Shares the restriction list, price and details with this instance, and replaces only the
		 * cache info.
		 */
		@Override public CrwsJourneyRestrAndPrice cloneWithCacheObjectInfo(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo) {
			return new CrwsJourneyRestrAndPrice(cacheObjectInfo, this.restrictions, this.price, this.priceDetails);
		}
	}

	/**
	 * Identifies a restrictions request for a single trip by its descriptor.
	 */
	public static class CrwsTripRestrictionsSpec extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfoSpec {
		public final CrwsTripDesc tripDesc;
		public CrwsTripRestrictionsSpec(CrwsTripDesc tripDesc) { this.tripDesc = tripDesc; }
		public CrwsTripRestrictionsSpec(ApiDataInput in) { tripDesc = in.readObject(CrwsTripDesc.CREATOR); }
		@Override public void save(ApiDataOutput out, int flags) { out.write(tripDesc, flags); }
		public static final ApiCreator<CrwsTripRestrictionsSpec> CREATOR = new ApiCreator<CrwsTripRestrictionsSpec>() {
			@Override public CrwsTripRestrictionsSpec create(ApiDataInput in) { return new CrwsTripRestrictionsSpec(in); }
			@Override public CrwsTripRestrictionsSpec[] newArray(int size) { return new CrwsTripRestrictionsSpec[size]; }
		};

		@Override public int hashCode() {
			int h = 17;
			h = h * 29 + EqualsUtils.hashCodeCheckNull(tripDesc);
			return h;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripRestrictionsSpec)) return false;
			CrwsTripRestrictionsSpec oo = (CrwsTripRestrictionsSpec) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(tripDesc, oo.tripDesc)) return false;
			return true;
		}
	}

	/**
	 * Cached list of restrictions for one trip. Built from JSON it is never null; it is null only
	 * after a read whose cache info has no value.
	 */
	public static class CrwsTripRestrictions extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfo {
		public final OnlineInfoClasses.CacheObjectInfo cacheObjectInfo;
		public final ImmutableList<CrwsRestriction> restrictions;
		public CrwsTripRestrictions(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo, ImmutableList<CrwsRestriction> restrictions) {
			this.cacheObjectInfo = cacheObjectInfo;
			this.restrictions = restrictions;
		}
		/**
		 * Apart from the cache keys, the only input is the optional Restrictions array. Each entry
		 * is parsed by the CrwsRestriction JSON constructor, which throws if any of its keys is
		 * missing.
		 */
		public CrwsTripRestrictions(JSONObject jroot) throws JSONException {
			cacheObjectInfo = createCacheObjectInfo(jroot);
			{
				ImmutableList.Builder<CrwsRestriction> builder = new ImmutableList.Builder<CrwsRestriction>();
				JSONArray jItems = JSONUtils.optJSONArraytNotNull(jroot, "Restrictions");
				for (int i = 0; i < jItems.length(); i++) builder.add(new CrwsRestriction(jItems.getJSONObject(i)));
				restrictions = builder.build();
			}
		}
		public CrwsTripRestrictions(ApiDataInput in) {
			cacheObjectInfo = in.readObject(OnlineInfoClasses.CacheObjectInfo.CREATOR);
			if (cacheObjectInfo.hasValue()) {
				restrictions = in.readImmutableList(CrwsRestriction.CREATOR);
			} else {
				restrictions = null;
			}
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(cacheObjectInfo, flags);
			if (cacheObjectInfo.hasValue()) {
				out.write(restrictions, flags);
			}
		}
		public static final ApiCreator<CrwsTripRestrictions> CREATOR = new ApiCreator<CrwsTripRestrictions>() {
			@Override public CrwsTripRestrictions create(ApiDataInput in) { return new CrwsTripRestrictions(in); }
			@Override public CrwsTripRestrictions[] newArray(int size) { return new CrwsTripRestrictions[size]; }
		};

		@Override public OnlineInfoClasses.CacheObjectInfo getCacheObjectInfo() {
			return cacheObjectInfo;
		}

		@Override public CrwsTripRestrictions cloneWithCacheObjectInfo(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo) {
			return new CrwsTripRestrictions(cacheObjectInfo, this.restrictions);
		}
	}

	/**
	 * Identifies a train order request by its trip descriptor. Unlike the other spec classes here,
	 * it implements no cached-info spec interface.
	 */
	public static class CrwsTripTrainOrderSpec extends ApiParcelable {
		public final CrwsTripDesc tripDesc;
		public CrwsTripTrainOrderSpec(CrwsTripDesc tripDesc) {
			this.tripDesc = tripDesc;
		}
		public CrwsTripTrainOrderSpec(ApiDataInput in) {
			tripDesc = in.readObject(CrwsTripDesc.CREATOR);
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(tripDesc, flags);
		}
		public static final ApiCreator<CrwsTripTrainOrderSpec> CREATOR = new ApiCreator<CrwsTripTrainOrderSpec>() {
			@Override public CrwsTripTrainOrderSpec create(ApiDataInput in) { return new CrwsTripTrainOrderSpec(in); }
			@Override public CrwsTripTrainOrderSpec[] newArray(int size) { return new CrwsTripTrainOrderSpec[size]; }
		};

		@Override public int hashCode() {
			int h = 17;
			h = h * 29 + EqualsUtils.hashCodeCheckNull(tripDesc);
			return h;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripTrainOrderSpec)) return false;
			CrwsTripTrainOrderSpec oo = (CrwsTripTrainOrderSpec) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(tripDesc, oo.tripDesc)) return false;
			return true;
		}
	}

	/**
	 * Cached train order content for one trip, held as a single HTML string.
	 */
	public static class CrwsTripTrainOrder extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfo {
		public final OnlineInfoClasses.CacheObjectInfo cacheObjectInfo;
		public final String trainOrderHtml;

		public CrwsTripTrainOrder(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo, String trainOrderHtml) {
			this.cacheObjectInfo = cacheObjectInfo;
			this.trainOrderHtml = trainOrderHtml;
		}
		public CrwsTripTrainOrder(JSONObject jroot) throws JSONException {
			// Age and MaxAge are not read from the response. The cache info is always created with
			// age 0 and max age 600, whatever the JSON contains.
			cacheObjectInfo = OnlineInfoClasses.CacheObjectInfo.createOkFresh(0L, 600L);
			trainOrderHtml = JSONUtils.optStringNotNull(jroot, "TrainOrderHtml");
		}
		/**
		 * The HTML string is present only when the cache info hasValue; otherwise the field is
		 * null.
		 */
		public CrwsTripTrainOrder(ApiDataInput in) {
			cacheObjectInfo = in.readObject(OnlineInfoClasses.CacheObjectInfo.CREATOR);
			if (cacheObjectInfo.hasValue()) {
				trainOrderHtml = in.readString();
			} else {
				trainOrderHtml = null;
			}
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(cacheObjectInfo, flags);
			if (cacheObjectInfo.hasValue()) {
				out.write(trainOrderHtml);
			}
		}
		public static final ApiCreator<CrwsTripTrainOrder> CREATOR = new ApiCreator<CrwsTripTrainOrder>() {
			@Override public CrwsTripTrainOrder create(ApiDataInput in) { return new CrwsTripTrainOrder(in); }
			@Override public CrwsTripTrainOrder[] newArray(int size) { return new CrwsTripTrainOrder[size]; }
		};

		@Override public OnlineInfoClasses.CacheObjectInfo getCacheObjectInfo() {
			return cacheObjectInfo;
		}

		@Override public CrwsTripTrainOrder cloneWithCacheObjectInfo(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo) {
			return new CrwsTripTrainOrder(cacheObjectInfo, this.trainOrderHtml);
		}
	}

	/**
	 * A named group of price details, parsed from the optional Section string and the optional
	 * Details array.
	 */
	public static class CrwsPriceDetailSection extends ApiParcelable {
		public final String section;
		public final ImmutableList<CrwsPriceDetail> details;
		public CrwsPriceDetailSection(JSONObject jroot) throws JSONException {
			section = JSONUtils.optStringNotNull(jroot, "Section");
			ImmutableList.Builder<CrwsPriceDetail> builder = new ImmutableList.Builder<CrwsPriceDetail>();
			JSONArray jItems = JSONUtils.optJSONArraytNotNull(jroot, "Details");
			// Each Details entry must be a JSON object, or getJSONObject throws. The order of the
			// array is preserved.
			for (int i = 0; i < jItems.length(); i++) builder.add(new CrwsPriceDetail(jItems.getJSONObject(i)));
			details = builder.build();
		}
		public CrwsPriceDetailSection(ApiDataInput in) {
			section = in.readString();
			details = in.readImmutableList(CrwsPriceDetail.CREATOR);
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(section);
			out.write(details, flags);
		}
		public static final ApiCreator<CrwsPriceDetailSection> CREATOR = new ApiCreator<CrwsPriceDetailSection>() {
			@Override public CrwsPriceDetailSection create(ApiDataInput in) { return new CrwsPriceDetailSection(in); }
			@Override public CrwsPriceDetailSection[] newArray(int size) { return new CrwsPriceDetailSection[size]; }
		};
	}

	/**
	 * One price line with its tariff and detail text. All three keys are optional strings.
	 */
	public static class CrwsPriceDetail extends ApiParcelable {
		public final String price;
		public final String tariff;
		public final String priceDetail;
		public CrwsPriceDetail(JSONObject jroot) throws JSONException {
			price = JSONUtils.optStringNotNull(jroot, "Price");
			tariff = JSONUtils.optStringNotNull(jroot, "Tariff");
			priceDetail = JSONUtils.optStringNotNull(jroot, "PriceDetail");
		}
		public CrwsPriceDetail(ApiDataInput in) {
			price = in.readString();
			tariff = in.readString();
			priceDetail = in.readString();
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(price);
			out.write(tariff);
			out.write(priceDetail);
		}
		public static final ApiCreator<CrwsPriceDetail> CREATOR = new ApiCreator<CrwsPriceDetail>() {
			@Override public CrwsPriceDetail create(ApiDataInput in) { return new CrwsPriceDetail(in); }
			@Override public CrwsPriceDetail[] newArray(int size) { return new CrwsPriceDetail[size]; }
		};
	}

	/**
	 * A single restriction notice. All four keys are required: getBoolean and getString throw
	 * JSONException on a missing or mistyped key, and that aborts the parse of the whole
	 * containing result.
	 */
	public static class CrwsRestriction extends ApiParcelable {
		public final boolean isException;
		public final String restrictionId;
		public final String detailUrl;
		public final String title;
		public CrwsRestriction(JSONObject jroot) throws JSONException {
			isException = jroot.getBoolean("IsException");
			restrictionId = jroot.getString("RestrictionId");
			detailUrl = jroot.getString("DetailUrl");
			title = jroot.getString("Title");
		}
		public CrwsRestriction(ApiDataInput in) {
			isException = in.readBoolean();
			restrictionId = in.readString();
			detailUrl = in.readString();
			title = in.readString();
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(isException);
			out.write(restrictionId);
			out.write(detailUrl);
			out.write(title);
		}
		public static final ApiCreator<CrwsRestriction> CREATOR = new ApiCreator<CrwsRestriction>() {
			@Override public CrwsRestriction create(ApiDataInput in) { return new CrwsRestriction(in); }
			@Override public CrwsRestriction[] newArray(int size) { return new CrwsRestriction[size]; }
		};
	}

	/**
	 * Identifies a coordinates request by its stop descriptor. equals and hashCode delegate to
	 * that descriptor.
	 */
	public static class CrwsTripStopCoordinatesSpec extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfoSpec {
		public final CrwsTripStopDesc desc;

		public CrwsTripStopCoordinatesSpec(CrwsTripStopDesc desc) { this.desc = desc; }
		public CrwsTripStopCoordinatesSpec(ApiDataInput in) { desc = in.readObject(CrwsTripStopDesc.CREATOR); }
		@Override public void save(ApiDataOutput out, int flags) { out.write(desc, flags); }
		public static final ApiCreator<CrwsTripStopCoordinatesSpec> CREATOR = new ApiCreator<CrwsTripStopCoordinatesSpec>() {
			@Override public CrwsTripStopCoordinatesSpec create(ApiDataInput in) { return new CrwsTripStopCoordinatesSpec(in); }
			@Override public CrwsTripStopCoordinatesSpec[] newArray(int size) { return new CrwsTripStopCoordinatesSpec[size]; }
		};

		@Override public int hashCode() {
			int h = 17;
			h = h * 29 + EqualsUtils.hashCodeCheckNull(desc);
			return h;
		}
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsTripStopCoordinatesSpec)) return false;
			CrwsTripStopCoordinatesSpec oo = (CrwsTripStopCoordinatesSpec) o;
			if (oo == null || !EqualsUtils.equalsCheckNull(this.desc, oo.desc)) return false;
			return true;
		}
	}

	/**
	 * Cached list of coordinate points for one trip stop, paired with the spec it answers.
	 */
	public static class CrwsTripStopCoordinates extends ApiParcelable implements OnlineInfoClasses.ICachedOnlineInfo {
		public final CrwsTripStopCoordinatesSpec spec;
		public final OnlineInfoClasses.CacheObjectInfo cacheObjectInfo;
		public final ImmutableList<LocPoint> coordinates;

		public CrwsTripStopCoordinates(CrwsTripStopCoordinatesSpec spec, OnlineInfoClasses.CacheObjectInfo cacheObjectInfo,
				ImmutableList<LocPoint> coordinates) {
			this.spec = spec;
			this.cacheObjectInfo = cacheObjectInfo;
			this.coordinates = coordinates;
		}
		public CrwsTripStopCoordinates(JSONObject jroot) throws JSONException {
			// Like the train order, this ignores any Age and MaxAge in the response and always
			// uses age 0 and max age 600. The cache info is assigned before spec, but the order
			// has no effect because neither depends on the other.
			cacheObjectInfo = OnlineInfoClasses.CacheObjectInfo.createOkFresh(0L, 600L);
			spec = new CrwsTripStopCoordinatesSpec(new CrwsTripStopDesc(jroot.getJSONObject("Desc")));
			{
				ImmutableList.Builder<LocPoint> builder = new ImmutableList.Builder<LocPoint>();
				JSONArray jItems = JSONUtils.optJSONArraytNotNull(jroot, "Coordinates");
				// Each entry must be an object with integer LatE6 and LonE6 keys, or JSONException
				// is thrown. The points keep their order from the array.
				for (int i = 0; i < jItems.length(); i++) {
					JSONObject jItem = jItems.getJSONObject(i);
					builder.add(new LocPoint(jItem.getInt("LatE6"), jItem.getInt("LonE6")));
				}
				coordinates = builder.build();
			}
		}
		/**
		 * spec is read before the cache info, and the coordinate list only when the cache info
		 * hasValue. save writes in the same order.
		 */
		public CrwsTripStopCoordinates(ApiDataInput in) {
			spec = in.readObject(CrwsTripStopCoordinatesSpec.CREATOR);
			cacheObjectInfo = in.readObject(OnlineInfoClasses.CacheObjectInfo.CREATOR);
			if (cacheObjectInfo.hasValue()) {
				coordinates = in.readImmutableList(LocPoint.CREATOR);
			} else {
				coordinates = null;
			}
		}
		@Override public void save(ApiDataOutput out, int flags) {
			out.write(spec, flags);
			out.write(cacheObjectInfo, flags);
			if (cacheObjectInfo.hasValue()) {
				out.write(coordinates, flags);
			}
		}
		public static final ApiCreator<CrwsTripStopCoordinates> CREATOR = new ApiCreator<CrwsTripStopCoordinates>() {
			@Override public CrwsTripStopCoordinates create(ApiDataInput in) { return new CrwsTripStopCoordinates(in); }
			@Override public CrwsTripStopCoordinates[] newArray(int size) { return new CrwsTripStopCoordinates[size]; }
		};

		@Override public OnlineInfoClasses.CacheObjectInfo getCacheObjectInfo() {
			return cacheObjectInfo;
		}

		/**
		 * Keeps the spec and coordinate list references and replaces only the cache info.
		 */
		@Override public CrwsTripStopCoordinates cloneWithCacheObjectInfo(OnlineInfoClasses.CacheObjectInfo cacheObjectInfo) {
			return new CrwsTripStopCoordinates(this.spec, cacheObjectInfo, this.coordinates);
		}
	}
}
