/*
 * Defines the serializable data types and request/result pairs for timetable-group queries:
 * timetable infos and categories, journey section details, place descriptions, POI existence
 * checks, vehicle categories and vehicle paths. Every class here except the interface writes its
 * fields in save and reads them back, in the same order, in its ApiDataInput constructor, so the
 * two must always change together. Each Param subclass defines equals and hashCode over its
 * inputs, and its createErrorResult builds the matching Result with a null payload. Most Result
 * types serialize their payload only when isValidResult() is true. Readers branch on
 * getDataAppVersionCode(): at or below 93 (60 for Note) they skip legacy fields, derive defaults,
 * or throw ApiIncompatibleDataVersion.
 */
package com.bellenor.tt.cg.an.cmn;

import static com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiIncompatibleDataVersion;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.CommonClasses.LargeHash;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IGroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceWithLoc;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IJourneySectionWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripOnlineInfoSpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionWtDepArr;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripStopOnlineInfoSpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ServiceName;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class  CmnGroupFunc {
	/**
	 * One timetable: identity hash, names, validity dates, map position, sizes and kind. Equality
	 * and hashing use only hash and ident, so two TtInfo objects with the same hash and ident are
	 * equal even if their dates or sizes differ.
	 */
	public static class TtInfo extends ApiParcelable {
		/**
		 * Factory used by readObject and readImmutableList to rebuild a TtInfo from a stream and
		 * to allocate typed arrays; every parcelable below has one in the same shape.
		 */
		public static final ApiCreator<TtInfo> CREATOR = new ApiCreator<TtInfo>() {
			@Override
			public TtInfo create(ApiDataInput src) { return new TtInfo(src); }
			@Override
			public TtInfo[] newArray(int size) { return new TtInfo[size]; }
		};
		
		/**
		 * Allowed values of ttType; getStyledIcon maps each one to an icon type and color.
		 */
		public static final int TT_TYPE_CITY = 0;
		public static final int TT_TYPE_TRAIN = 1;
		public static final int TT_TYPE_BUS = 2;
		
		public final LargeHash hash;
		public final String ident;
		public final String abbrev;
		public final String name;
		public final DateTime versionDateTime;
		public final DateMidnight firstDate;
		public final DateMidnight lastDate;
		public final DateMidnight lastDateBeforeChange;
		public final String productId;
		public final LocPoint ttLocPoint;
		public final int ttZoomLevel;
		public final int memBytesCount;
		public final long fileSize;
		public final String dataProvider;
		public final int ttType;

		/**
		 * Lazily built cache filled by getStyledIcon; save does not write it, so a deserialized
		 * copy starts with null and rebuilds it on first use.
		 */
		private StyledIcon styledIcon;
		
		public TtInfo(LargeHash hash, String ident, String abbrev, String name, DateTime versionDateTime, DateMidnight firstDate, DateMidnight lastDate, DateMidnight lastDateBeforeChange, String productId, LocPoint ttLocPoint, int ttZoomLevel, int memBytesCount, long fileSize, String dataProvider, int ttType) {
			this.hash = hash;
			this.ident = ident;
			this.abbrev = abbrev;
			this.name = name;
			this.versionDateTime = versionDateTime;
			this.firstDate = firstDate;
			this.lastDate = lastDate;
			this.lastDateBeforeChange = lastDateBeforeChange;
			this.productId = productId;
			this.ttLocPoint = ttLocPoint;
			this.ttZoomLevel = ttZoomLevel;
			this.memBytesCount = memBytesCount;
			this.fileSize = fileSize;
			this.dataProvider = dataProvider;
			this.ttType = ttType;
		}
		/**
		 * Reads fields in exactly the order save writes them. For data version 93 or lower the
		 * stream holds two extra strings after memBytesCount and no ttType, so ttType is derived
		 * from the ident prefix: an ident starting with "bus" gives TT_TYPE_BUS, one starting with
		 * "vlak" gives TT_TYPE_TRAIN, and any other gives TT_TYPE_CITY.
		 */
		public TtInfo(ApiDataInput src) {
			hash = src.readObject(LargeHash.CREATOR);
			ident = src.readString();
			abbrev = src.readString();
			name = src.readString();
			versionDateTime = src.readDateTime();
			firstDate = src.readDateMidnight();
			lastDate = src.readDateMidnight();
			lastDateBeforeChange = src.readDateMidnight();
			productId = src.readString();
			ttLocPoint = src.readObject(LocPoint.CREATOR);
			ttZoomLevel = src.readInt();
			memBytesCount = src.readInt();
			if (src.getDataAppVersionCode() <= 93) {
				// legacy fields, no longer used
				src.readString();
				src.readString();
			}
			fileSize = src.readLong();
			// dataProvider may be null; readOptString here pairs with writeOpt in save.
			dataProvider = src.readOptString();
			if (src.getDataAppVersionCode() <= 93) {
				// ident must be non-null on this path, otherwise startsWith throws.
				if (ident.startsWith("bus"))
					ttType = TT_TYPE_BUS;
				else if (ident.startsWith("vlak"))
					ttType = TT_TYPE_TRAIN;
				else
					ttType = TT_TYPE_CITY;
			} else
				ttType = src.readInt();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(hash, flags);
			dest.write(ident);
			dest.write(abbrev);
			dest.write(name);
			dest.write(versionDateTime);
			dest.write(firstDate);
			dest.write(lastDate);
			dest.write(lastDateBeforeChange);
			dest.write(productId);
			dest.write(ttLocPoint, flags);
			dest.write(ttZoomLevel);
			dest.write(memBytesCount);
			dest.write(fileSize);
			dest.writeOpt(dataProvider);
			dest.write(ttType);
		}
		
		@Override
		public int hashCode() {
			// Uses the same two fields as equals, with null-safe helpers, so equal objects always
			// hash alike.
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.hash);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(this.ident);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TtInfo))
				return false;
			TtInfo other = (TtInfo)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(this.hash, other.hash)
				&& EqualsUtils.equalsCheckNull(this.ident, other.ident);
		}
		
		/**
		 * On first call builds the icon from ttType, taking the color from the global context cast
		 * to IContext; later calls return the cached styledIcon without touching the context
		 * again.
		 */
		public StyledIcon getStyledIcon() {
			if (styledIcon == null) {
				switch (ttType) {
				case TT_TYPE_CITY:
					styledIcon = new StyledIcon(StyledIcon.TYPE_City, ((IContext)GlobalContextLib.get()).getColor(IContext.COLOR_BLUE_GRAY));
					break;
				case TT_TYPE_TRAIN:
					styledIcon = new StyledIcon(StyledIcon.TYPE_Train, ((IContext)GlobalContextLib.get()).getColor(IContext.COLOR_GREEN));
					break;
				// default is placed just before TT_TYPE_BUS, so any unrecognized ttType falls
				// through to the bus icon.
				default:
				case TT_TYPE_BUS:
					styledIcon = new StyledIcon(StyledIcon.TYPE_Bus, ((IContext)GlobalContextLib.get()).getColor(IContext.COLOR_BLUE));
					break;
				}
			}
			return styledIcon;
		}
	}
	
	/**
	 * A timetable category with its id, name and flags telling which barrier-free and transport
	 * search options it supports. Unlike TtInfo, equals and hashCode cover every field.
	 */
	public static class TtCat extends ApiParcelable {
		public static final ApiCreator<TtCat> CREATOR = new ApiCreator<TtCat>() {
			@Override
			public TtCat create(ApiDataInput src) { return new TtCat(src); }
			@Override
			public TtCat[] newArray(int size) { return new TtCat[size]; }
		};
		
		public final int id;
		public final String name;

		public final boolean canSearchBarrierFreeTrips;
		public final boolean canSearchBarrierFreeStops;

		public final boolean canSearchWheelchairTransport;
		public final boolean canSearchChildrenTransport;
		public final boolean canSearchBikeTransport;
		
		public TtCat(int id, String name, boolean canSearchBarrierFreeTrips, boolean canSearchBarrierFreeStops, boolean canSearchWheelchairTransport, boolean canSearchChildrenTransport, boolean canSearchBikeTransport) {
			this.id = id;
			this.name = name;
			this.canSearchBarrierFreeTrips = canSearchBarrierFreeTrips;
			this.canSearchBarrierFreeStops = canSearchBarrierFreeStops;
			this.canSearchWheelchairTransport = canSearchWheelchairTransport;
			this.canSearchChildrenTransport = canSearchChildrenTransport;
			this.canSearchBikeTransport = canSearchBikeTransport;
		}
		/**
		 * The five booleans are read in the same order save writes them; swapping any two would
		 * silently exchange their meanings.
		 */
		public TtCat(ApiDataInput src) {
			id = src.readInt();
			name = src.readString();
			canSearchBarrierFreeTrips = src.readBoolean();
			canSearchBarrierFreeStops = src.readBoolean();
			canSearchWheelchairTransport = src.readBoolean();
			canSearchChildrenTransport = src.readBoolean();
			canSearchBikeTransport = src.readBoolean();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(id);
			dest.write(name);
			dest.write(canSearchBarrierFreeTrips);
			dest.write(canSearchBarrierFreeStops);
			dest.write(canSearchWheelchairTransport);
			dest.write(canSearchChildrenTransport);
			dest.write(canSearchBikeTransport);
		}
		
		@Override
		public int hashCode() {
			// Each boolean contributes 1 or 0 to the running 29-multiplier hash, so flipping any
			// one flag changes the result.
			int hash = 17;
			hash = 29 * hash + id;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(name);
			hash = 29 * hash + (canSearchBarrierFreeTrips ? 1 : 0);
			hash = 29 * hash + (canSearchBarrierFreeStops ? 1 : 0);
			hash = 29 * hash + (canSearchWheelchairTransport ? 1 : 0);
			hash = 29 * hash + (canSearchChildrenTransport ? 1 : 0);
			hash = 29 * hash + (canSearchBikeTransport ? 1 : 0);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TtCat))
				return false;
			TtCat other = (TtCat)obj;
			if (other == null)
				return false;
			return id == other.id
				&& EqualsUtils.equalsCheckNull(name, other.name)
				&& canSearchBarrierFreeTrips == other.canSearchBarrierFreeTrips
				&& canSearchBarrierFreeStops == other.canSearchBarrierFreeStops
				&& canSearchWheelchairTransport == other.canSearchWheelchairTransport
				&& canSearchChildrenTransport == other.canSearchChildrenTransport
				&& canSearchBikeTransport == other.canSearchBikeTransport;
		}
	}
	
	/**
	 * Abstract request for the categories of one group; concrete subclasses supply the remaining
	 * Param behaviour.
	 */
	public static abstract class GetTtCatsParam extends Param {
		public final IGroupId groupId;
		
		public GetTtCatsParam(IGroupId groupId) {
			this.groupId = groupId;
		}
		public GetTtCatsParam(ApiDataInput src) {
			// The id is stored with its class name, so the concrete IGroupId type is recreated;
			// the cast relies on the stream holding an IGroupId here.
			groupId = (IGroupId)src.readParcelableWithName();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(groupId, flags);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GetTtCatsParam))
				return false;
			GetTtCatsParam other = (GetTtCatsParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(groupId, other.groupId);
		}
		
		@Override
		public GetTtCatsResult createErrorResult(ITaskError error) {
			return new GetTtCatsResult(this, error, null);
		}
	}
	/**
	 * Unlike the other results in this class, its constructor and save handle ttCats without
	 * checking isValidResult, so the list field is part of the stream for error results too.
	 */
	public static class GetTtCatsResult extends Result<GetTtCatsParam> {
		public static final ApiCreator<GetTtCatsResult> CREATOR = new ApiCreator<GetTtCatsResult>() {
			@Override
			public GetTtCatsResult create(ApiDataInput src) { return new GetTtCatsResult(src); }
			@Override
			public GetTtCatsResult[] newArray(int size) { return new GetTtCatsResult[size]; }
		};
		
		public final ImmutableList<TtCat> ttCats;
	
		public GetTtCatsResult(GetTtCatsParam param, ITaskError error, ImmutableList<TtCat> ttCats) {
			super(param, error);
			this.ttCats = ttCats;
		}
		public GetTtCatsResult(ApiDataInput src) {
			super(src);
			ttCats = src.readImmutableList(TtCat.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			dest.write(ttCats, flags);
		}
	}
	
	/**
	 * Request for the list of timetables; both the current location and the icon-loading flag take
	 * part in equality, so requests differing only in loadTtIcons are distinct.
	 */
	public static abstract class GetTtInfosParam extends Param {
		public final LocPoint currLocPoint;
		public final boolean loadTtIcons;
		
		public GetTtInfosParam(LocPoint currLocPoint, boolean loadTtIcons) {
			this.currLocPoint = currLocPoint;
			this.loadTtIcons = loadTtIcons;
		}
		public GetTtInfosParam(ApiDataInput src) {
			currLocPoint = src.readObject(LocPoint.CREATOR);
			loadTtIcons = src.readBoolean();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(currLocPoint, flags);
			dest.write(loadTtIcons);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(currLocPoint);
			hash = 29 * hash + (loadTtIcons ? 1 : 0);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GetTtInfosParam))
				return false;
			GetTtInfosParam other = (GetTtInfosParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(currLocPoint, other.currLocPoint)
				&& loadTtIcons == other.loadTtIcons;
		}
		
		@Override
		public GetTtInfosResult createErrorResult(ITaskError error) {
			return new GetTtInfosResult(this, error, null, null);
		}
	}
	/**
	 * Result of GetTtInfosParam holding two lists; invalid results skip both in the stream and
	 * deserialize with both set to null.
	 */
	public static class GetTtInfosResult extends Result<GetTtInfosParam> {
		public static final ApiCreator<GetTtInfosResult> CREATOR = new ApiCreator<GetTtInfosResult>() {
			@Override
			public GetTtInfosResult create(ApiDataInput src) { return new GetTtInfosResult(src); }
			@Override
			public GetTtInfosResult[] newArray(int size) { return new GetTtInfosResult[size]; }
		};
		
		public final ImmutableList<TtInfo> ttInfos;
		public final ImmutableList<Boolean> currLocWithinTts;
	
		public GetTtInfosResult(GetTtInfosParam param, ITaskError error, ImmutableList<TtInfo> ttInfos, ImmutableList<Boolean> currLocWithinTts) {
			super(param, error);
			this.ttInfos = ttInfos;
			this.currLocWithinTts = currLocWithinTts;
		}
		public GetTtInfosResult(ApiDataInput src) {
			super(src);
			if (isValidResult()) {
				ttInfos = src.readImmutableList(TtInfo.CREATOR);
				// currLocWithinTts goes through readBooleans/writeBooleans rather than the
				// object-list helpers, so it must keep using this pair on both sides.
				currLocWithinTts = src.readBooleans();
			} else {
				ttInfos = null;
				currLocWithinTts = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.write(ttInfos, flags);
				dest.writeBooleans(currLocWithinTts);
			}
		}

		/**
		 * Returns a new result that keeps this result's param and error but carries the given
		 * lists; this instance is unchanged because all its fields are final.
		 */
		public GetTtInfosResult clone(ImmutableList<TtInfo> ttInfos, ImmutableList<Boolean> currLocWithinTts) {
			return new GetTtInfosResult(getParam(), getError(), ttInfos, currLocWithinTts);
		}
		
		/**
		 * Always reports this result type as not cacheable, overriding the base Result answer.
		 */
		@Override public boolean isCacheableResult() { return false; }
	}
	
	
	/**
	 * Request for details of a list of journey sections in a group, with the current location, a
	 * first-and-last-stop flag and an optional target place id. Its hash is computed once and
	 * cached because it walks the whole section list.
	 */
	public static abstract class GetJourneySectionDetailsParam extends Param {
		/**
		 * Holds HASHCODE_INVALID until hashCode runs; the cache stays correct because every field
		 * it depends on is final.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		public final IGroupId groupId;
		public final ImmutableList<IJourneySectionId> sectionsIds;
		
		public final LocPoint currentLocPoint;
		public final boolean mustBeFirstAndLastStop;
		public final IPlaceId optOrigPlaceIdTo;
		
		public GetJourneySectionDetailsParam(IGroupId groupId, ImmutableList<IJourneySectionId> sectionsIds, LocPoint currentLocPoint, boolean mustBeFirstAndLastStop, IPlaceId optOrigPlaceIdTo) {
			this.groupId = groupId;
			this.sectionsIds = sectionsIds;
			this.currentLocPoint = currentLocPoint;
			this.mustBeFirstAndLastStop = mustBeFirstAndLastStop;
			this.optOrigPlaceIdTo = optOrigPlaceIdTo;
		}
		public GetJourneySectionDetailsParam(ApiDataInput src) {
			// Older data cannot be converted, so the constructor throws before reading anything.
			if (src.getDataAppVersionCode() <= 93)
				throw new ApiIncompatibleDataVersion();
			groupId = (IGroupId)src.readParcelableWithName();
			// Each id is read with its class name, so the list may mix concrete IJourneySectionId
			// types.
			sectionsIds = src.readImmutableListWithNames();
			currentLocPoint = src.readObject(LocPoint.CREATOR);
			mustBeFirstAndLastStop = src.readBoolean();
			// optOrigPlaceIdTo may be null; the optional reader pairs with writeOptWithName in
			// save.
			optOrigPlaceIdTo = (IPlaceId)src.readOptParcelableWithName();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(groupId, flags);
			dest.writeWithNames(sectionsIds, flags);
			dest.write(currentLocPoint, flags);
			dest.write(mustBeFirstAndLastStop);
			dest.writeOptWithName(optOrigPlaceIdTo, flags);
		}
		
		@Override
		public int hashCode() {
			// Computes the hash only while the cache still holds the sentinel.
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int hash = 17;
			    hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			    // itemsHashCode and itemsEqual compare the section list element by element,
			    // matching each other.
			    hash = 29 * hash + EqualsUtils.itemsHashCode(sectionsIds);
			    hash = 29 * hash + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			    hash = 29 * hash + (mustBeFirstAndLastStop ? 1 : 0);
			    hash = 29 * hash + EqualsUtils.hashCodeCheckNull(optOrigPlaceIdTo);
			    // If the computed value happens to equal the sentinel it is swapped for
			    // HASHCODE_INVALID_REPLACEMENT; otherwise the cache would look empty and be
			    // recomputed on every call.
			    _hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
			}
			return _hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GetJourneySectionDetailsParam))
				return false;
			GetJourneySectionDetailsParam other = (GetJourneySectionDetailsParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(groupId, other.groupId)
				&& EqualsUtils.itemsEqual(sectionsIds, other.sectionsIds)
				&& EqualsUtils.equalsCheckNull(currentLocPoint, other.currentLocPoint)
				&& mustBeFirstAndLastStop == other.mustBeFirstAndLastStop
				&& EqualsUtils.equalsCheckNull(optOrigPlaceIdTo, other.optOrigPlaceIdTo);
		}
		
		@Override
		public GetJourneySectionDetailsResult createErrorResult(ITaskError error) {
			// Passing null details makes the result constructor set depTime and arrTime to null as
			// well.
			return new GetJourneySectionDetailsResult(this, error, null, null, null);
		}
	}
	
	/**
	 * A set of legend strings, serialized as a count followed by that many strings.
	 */
	public static class PlatformLegends extends ApiParcelable {
		public static final ApiCreator<PlatformLegends> CREATOR = new ApiCreator<PlatformLegends>() {
			@Override
			public PlatformLegends create(ApiDataInput src) { return new PlatformLegends(src); }
			@Override
			public PlatformLegends[] newArray(int size) { return new PlatformLegends[size]; }
		};
		
		public final ImmutableSet<String> platformLegends;
		public PlatformLegends(ImmutableSet<String> platformLegends) {
			this.platformLegends = platformLegends;
		}
		public PlatformLegends(ApiDataInput src) {
			// Reads the count and then exactly that many strings; the builder keeps first-seen
			// order and drops duplicates, so the set can be smaller than count if the stream
			// repeats a string.
			int count = src.readInt();
			ImmutableSet.Builder<String> platformLegends = ImmutableSet.builder();
			for (int i = 0; i < count; i++)
				platformLegends.add(src.readString());
			this.platformLegends = platformLegends.build();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			// The count must precede the strings so the reader knows how many follow; iterating
			// the ImmutableSet yields insertion order, so a round trip keeps the order.
			dest.write(platformLegends.size());
			for (String s : platformLegends)
				dest.write(s);
		}
	}
	/**
	 * Result holding the section details plus overall departure and arrival times taken from the
	 * first and last section.
	 */
	public static class GetJourneySectionDetailsResult extends Result<GetJourneySectionDetailsParam> {
		public static final ApiCreator<GetJourneySectionDetailsResult> CREATOR = new ApiCreator<GetJourneySectionDetailsResult>() {
			@Override
			public GetJourneySectionDetailsResult create(ApiDataInput src) { return new GetJourneySectionDetailsResult(src); }
			@Override
			public GetJourneySectionDetailsResult[] newArray(int size) { return new GetJourneySectionDetailsResult[size]; }
		};
		
		public final ImmutableList<IJourneySectionDetail> details;
		public final DateTime depTime;
		public final DateTime arrTime;
		public final String crwsCombId;
		public final PlatformLegends platformLegends;
		
		public GetJourneySectionDetailsResult(GetJourneySectionDetailsParam param, ITaskError error, ImmutableList<IJourneySectionDetail> details, String crwsCombId, PlatformLegends platformLegends) {
			super(param, error);
			
			this.details = details;
			this.crwsCombId = crwsCombId;
			this.platformLegends = platformLegends;
			
			// With non-null details, depTime is the first section's getInDateTime and arrTime the
			// last section's getOutDateTime; with three sections they come from details.get(0) and
			// details.get(2). A non-null list must therefore hold at least one element, or get(0)
			// throws.
			if (details != null) {
				depTime = details.get(0).getInDateTime();
				arrTime = details.get(details.size() - 1).getOutDateTime();
			} else {
				depTime = null;
				arrTime = null;
			}
		}
		public GetJourneySectionDetailsResult(ApiDataInput src) {
			super(src);
			if (isValidResult()) {
				// The stream stores depTime and arrTime explicitly, so deserialization reads them
				// rather than recomputing them from details.
				details = src.readImmutableListWithNames();
				depTime = src.readDateTime();
				arrTime = src.readDateTime();
				crwsCombId = src.readString();
				platformLegends = src.readObject(PlatformLegends.CREATOR);
			} else {
				details = null;
				depTime = null;
				arrTime = null;
				crwsCombId = null;
				platformLegends = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.writeWithNames(details, flags);
				dest.write(depTime);
				dest.write(arrTime);
				dest.write(crwsCombId);
				dest.write(platformLegends, flags);
			}
		}
	}
	
	
	/**
	 * Request for the description of one place in a group, relative to the current location; all
	 * three fields take part in equality.
	 */
	public static abstract class GetPlaceDescParam extends Param {
		public final IGroupId groupId;
		public final IPlaceId placeId;
		public final LocPoint currentLocPoint;
		
		public GetPlaceDescParam(IGroupId groupId, IPlaceId placeId, LocPoint currentLocPoint) {
			this.groupId = groupId;
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
		}

		public GetPlaceDescParam(ApiDataInput src) {
			groupId = (IGroupId)src.readParcelableWithName();
			// placeId is stored with its class name so any concrete IPlaceId type can be restored.
			placeId = (IPlaceId)src.readParcelableWithName();
			currentLocPoint = src.readObject(LocPoint.CREATOR);
		}
		
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(groupId, flags);
			dest.writeWithName(placeId, flags);
			dest.write(currentLocPoint, flags);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(placeId);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GetPlaceDescParam))
				return false;
			GetPlaceDescParam other = (GetPlaceDescParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(groupId, other.groupId)
				&& EqualsUtils.equalsCheckNull(placeId, other.placeId)
				&& EqualsUtils.equalsCheckNull(currentLocPoint, other.currentLocPoint);
		}
		
		@Override
		public GetPlaceDescResult createErrorResult(ITaskError error) {
			return new GetPlaceDescResult(this, error, null);
		}
	}
	/**
	 * Result carrying a polymorphic IPlaceDesc, written with its class name and present in the
	 * stream only for valid results.
	 */
	public static class GetPlaceDescResult extends Result<GetPlaceDescParam> {
		public static final ApiCreator<GetPlaceDescResult> CREATOR = new ApiCreator<GetPlaceDescResult>() {
			@Override
			public GetPlaceDescResult create(ApiDataInput src) { return new GetPlaceDescResult(src); }
			@Override
			public GetPlaceDescResult[] newArray(int size) { return new GetPlaceDescResult[size]; }
		};
		
		public final IPlaceDesc placeDesc;
		
		public GetPlaceDescResult(GetPlaceDescParam param, ITaskError error, IPlaceDesc placeDesc) {
			super(param, error);
			this.placeDesc = placeDesc;
		}
		public GetPlaceDescResult(ApiDataInput src) {
			super(src);
			if (isValidResult()) {
				placeDesc = (IPlaceDesc)src.readParcelableWithName();
			} else {
				placeDesc = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.writeWithName(placeDesc, flags);
			}
		}
	}
	
	
	/**
	 * Request naming a group and a list of group POI ids to look up; its hash is cached in the
	 * same way as GetJourneySectionDetailsParam.
	 */
	public static abstract class CheckPoisExistParam extends Param {
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		
		public final IGroupId groupId;
		public final ImmutableList<IGroupPoiId> groupPoiIds;
		
		public CheckPoisExistParam(IGroupId groupId, ImmutableList<IGroupPoiId> groupPoiIds) {
			this.groupId = groupId;
			this.groupPoiIds = groupPoiIds;
		}

		public CheckPoisExistParam(ApiDataInput src) {
			groupId = (IGroupId)src.readParcelableWithName();
			// Ids are read with their class names, matching writeWithNames in save.
			groupPoiIds = src.readImmutableListWithNames();
		}
		
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(groupId, flags);
			dest.writeWithNames(groupPoiIds, flags);
		}
		
		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int hash = 17;
			    hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			    hash = 29 * hash + EqualsUtils.itemsHashCode(groupPoiIds);
			    // A computed value equal to the sentinel is replaced, so the cache is never
			    // mistaken for empty.
			    _hash = hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash;
			}
			return _hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof CheckPoisExistParam))
				return false;
			CheckPoisExistParam other = (CheckPoisExistParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(groupId, other.groupId)
				&& EqualsUtils.itemsEqual(groupPoiIds, other.groupPoiIds);
		}
		
		@Override
		public CheckPoisExistResult createErrorResult(ITaskError error) {
			return new CheckPoisExistResult(this, error, null);
		}
	}
	/**
	 * Answer to CheckPoisExistParam as a list of booleans, serialized with
	 * readBooleans/writeBooleans only for valid results.
	 */
	public static class CheckPoisExistResult extends Result<CheckPoisExistParam> {
		public static final ApiCreator<CheckPoisExistResult> CREATOR = new ApiCreator<CheckPoisExistResult>() {
			@Override
			public CheckPoisExistResult create(ApiDataInput src) { return new CheckPoisExistResult(src); }
			@Override
			public CheckPoisExistResult[] newArray(int size) { return new CheckPoisExistResult[size]; }
		};
		
		public final ImmutableList<Boolean> poisExist;
		
		public CheckPoisExistResult(CheckPoisExistParam param, ITaskError error, ImmutableList<Boolean> poisExist) {
			super(param, error);
			this.poisExist = poisExist;
		}
		public CheckPoisExistResult(ApiDataInput src) {
			super(src);
			if (isValidResult()) {
				poisExist = src.readBooleans();
			} else {
				poisExist = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.writeBooleans(poisExist);
			}
		}
	}
	
	
	/**
	 * Request for the vehicle categories of one group; equality depends on groupId alone.
	 */
	public static abstract class GetVehicleCatsParam extends Param {
		public final IGroupId groupId;
		
		public GetVehicleCatsParam(IGroupId groupId) {
			this.groupId = groupId;
		}

		public GetVehicleCatsParam(ApiDataInput src) {
			groupId = (IGroupId)src.readParcelableWithName();
		}
		
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(groupId, flags);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GetVehicleCatsParam))
				return false;
			GetVehicleCatsParam other = (GetVehicleCatsParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(groupId, other.groupId);
		}
		
		@Override
		public GetVehicleCatsResult createErrorResult(ITaskError error) {
			return new GetVehicleCatsResult(this, error, null);
		}
	}
	/**
	 * Result holding one VehicleCatList per category group; invalid results carry no lists in the
	 * stream.
	 */
	public static class GetVehicleCatsResult extends Result<GetVehicleCatsParam> {
		public static final ApiCreator<GetVehicleCatsResult> CREATOR = new ApiCreator<GetVehicleCatsResult>() {
			@Override
			public GetVehicleCatsResult create(ApiDataInput src) { return new GetVehicleCatsResult(src); }
			@Override
			public GetVehicleCatsResult[] newArray(int size) { return new GetVehicleCatsResult[size]; }
		};
		
		public final ImmutableList<VehicleCatList> lists;
		
		public GetVehicleCatsResult(GetVehicleCatsParam param, ITaskError error, ImmutableList<VehicleCatList> lists) {
			super(param, error);
			this.lists = lists;
		}
		public GetVehicleCatsResult(ApiDataInput src) {
			super(src);
			if (isValidResult()) {
				lists = src.readImmutableList(VehicleCatList.CREATOR);
			} else {
				lists = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.write(lists, flags);
			}
		}
	}
	
	
	/**
	 * Vehicle categories grouped under a single categoryId.
	 */
	public static class VehicleCatList extends ApiParcelable {
		public static final ApiCreator<VehicleCatList> CREATOR = new ApiCreator<VehicleCatList>() {
			@Override
			public VehicleCatList create(ApiDataInput src) { return new VehicleCatList(src); }
			@Override
			public VehicleCatList[] newArray(int size) { return new VehicleCatList[size]; }
		};
		
		/**
		 * Possible categoryId values for this list.
		 */
		public static final int CATEGORY_ID_TRAIN = 0;
		public static final int CATEGORY_ID_BUS = 100;
		public static final int CATEGORY_ID_CITY = 200;

		
		public final int categoryId;
		public final ImmutableList<VehicleCat> vehicleCats;

		public VehicleCatList(int categoryId, ImmutableList<VehicleCat> vehicleCats) {
			this.categoryId = categoryId;
			this.vehicleCats = vehicleCats;
		}
		public VehicleCatList(ApiDataInput src) {
			// Streams of data version 93 or lower are refused with ApiIncompatibleDataVersion
			// before any field is read.
			if (src.getDataAppVersionCode() <= 93)
				throw new ApiIncompatibleDataVersion();
			categoryId = src.readInt();
			vehicleCats = src.readImmutableList(VehicleCat.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(categoryId);
			dest.write(vehicleCats, flags);
		}
	}
	
	/**
	 * One vehicle category: numeric id, display name and icon.
	 */
	public static class VehicleCat extends ApiParcelable {
		public static final ApiCreator<VehicleCat> CREATOR = new ApiCreator<VehicleCat>() {
			@Override
			public VehicleCat create(ApiDataInput src) { return new VehicleCat(src); }
			@Override
			public VehicleCat[] newArray(int size) { return new VehicleCat[size]; }
		};
		
		public final int id;
		public final String name;
		public final StyledIcon styledIcon;

		public VehicleCat(int id, String name, StyledIcon styledIcon) {
			this.id = id;
			this.name = name;
			this.styledIcon = styledIcon;
		}
		/**
		 * For data version 93 or lower, one leading string is skipped, the name is read, a legacy
		 * trip-name style is consumed by readTripNameStyleLegacy and its value dropped, and
		 * styledIcon becomes StyledIcon.INVALID. save always writes the current layout with the
		 * icon object.
		 */
		public VehicleCat(ApiDataInput src) {
			id = src.readInt();
			if (src.getDataAppVersionCode() <= 93) {
				src.readString();
				name = src.readString();
				styledIcon = StyledIcon.INVALID;
				StyledIcon.readTripNameStyleLegacy(src);
			} else {
				name = src.readString();
				styledIcon = src.readObject(StyledIcon.CREATOR);
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(id);
			dest.write(name);
			dest.write(styledIcon, flags);
		}
	}


	/**
	 * Coach count and coach selection for a train; both take part in equals and hashCode.
	 */
	public static class TrainExits extends ApiParcelable {
		public static final ApiCreator<TrainExits> CREATOR = new ApiCreator<TrainExits>() {
			@Override
			public TrainExits create(ApiDataInput src) { return new TrainExits(src); }
			@Override
			public TrainExits[] newArray(int size) { return new TrainExits[size]; }
		};
		
		/**
		 * Pocet vozu
		 */
		public final int coachCount;
		public final int coachSelection;

		public TrainExits(int coachCount, int coachSelection) {
			this.coachCount = coachCount;
			this.coachSelection = coachSelection;
		}
		/**
		 * The two ints are read in the same order save writes them.
		 */
		public TrainExits(ApiDataInput src) {
			coachCount = src.readInt();
			coachSelection = src.readInt();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(coachCount);
			dest.write(coachSelection);
		}
		
		@Override
		public int hashCode() {
			// For coachCount 5 and coachSelection 2: 17 * 29 + 5 = 498, then 498 * 29 + 2 = 14444.
			int hash = 17;
			hash = 29 * hash + coachCount;
			hash = 29 * hash + coachSelection;
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof TrainExits))
				return false;
			TrainExits other = (TrainExits)obj;
			if (other == null)
				return false;
			return this.coachCount == other.coachCount
				&& this.coachSelection == other.coachSelection;
		}
	}



	/**
	 * Request for the path of one vehicle in a group, optionally for a given date; all three
	 * fields take part in equality.
	 */
	public static abstract class GetVehPathParam extends Param {
		public final IGroupId groupId;
		public final IVehicleId vehId;
		public final DateMidnight optDate;
		
		public GetVehPathParam(IGroupId groupId, IVehicleId vehId, DateMidnight optDate) {
			this.groupId = groupId;
			this.vehId = vehId;
			this.optDate = optDate;
		}

		public GetVehPathParam(ApiDataInput src) {
			groupId = (IGroupId)src.readParcelableWithName();
			vehId = (IVehicleId)src.readParcelableWithName();
			// Old streams hold no date, so optDate becomes the MIN_VALUE_DATE_MIDNIGHT_UTC
			// constant rather than null, and save later writes that constant as a real date.
			if (src.getDataAppVersionCode() <= 93)
				optDate = MIN_VALUE_DATE_MIDNIGHT_UTC;
			else
				optDate = src.readDateMidnight();
		}
		
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(groupId, flags);
			dest.writeWithName(vehId, flags);
			dest.write(optDate);
		}
		
		@Override
		public int hashCode() {
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(groupId);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(vehId);
			hash = 29 * hash + EqualsUtils.hashCodeCheckNull(optDate);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof GetVehPathParam))
				return false;
			GetVehPathParam other = (GetVehPathParam)obj;
			if (other == null)
				return false;
			return EqualsUtils.equalsCheckNull(groupId, other.groupId)
				&& EqualsUtils.equalsCheckNull(vehId, other.vehId)
				&& EqualsUtils.equalsCheckNull(optDate, other.optDate);
		}
		
		/**
		 * Declared abstract, so each concrete subclass supplies the param returned for the given
		 * date.
		 */
		public abstract GetVehPathParam cloneWtDate(DateMidnight optDate);
		
		@Override
		public GetVehPathResult createErrorResult(ITaskError error) {
			// The error result has a null vehPath.
			return new GetVehPathResult(this, error, null);
		}
	}
	/**
	 * Result carrying one VehPath, present in the stream only for valid results.
	 */
	public static class GetVehPathResult extends Result<GetVehPathParam> {
		public static final ApiCreator<GetVehPathResult> CREATOR = new ApiCreator<GetVehPathResult>() {
			@Override
			public GetVehPathResult create(ApiDataInput src) { return new GetVehPathResult(src); }
			@Override
			public GetVehPathResult[] newArray(int size) { return new GetVehPathResult[size]; }
		};
		
		public final VehPath vehPath;
		
		public GetVehPathResult(GetVehPathParam param, ITaskError error, VehPath vehPath) {
			super(param, error);
			this.vehPath = vehPath;
		}
		public GetVehPathResult(ApiDataInput src) {
			super(src);
			if (isValidResult()) {
				vehPath = src.readObject(VehPath.CREATOR);
			} else {
				vehPath = null;
			}
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isValidResult()) {
				dest.write(vehPath, flags);
			}
		}
	}
	
	/**
	 * A vehicle's identity, name and icon together with its forward and backward paths, each a
	 * VehPathDir.
	 */
	public static class VehPath extends ApiParcelable {
		public static final ApiCreator<VehPath> CREATOR = new ApiCreator<VehPath>() {
			@Override
			public VehPath create(ApiDataInput src) { return new VehPath(src); }
			@Override
			public VehPath[] newArray(int size) { return new VehPath[size]; }
		};

		public final IVehicleId vehId;
		public final ServiceName vehName;
		public final StyledIcon styledIcon;

		public final VehPathDir vehPathFw;
		public final VehPathDir vehPathBw;

		public VehPath(IVehicleId vehId, ServiceName vehName, StyledIcon styledIcon, VehPathDir vehPathFw, VehPathDir vehPathBw) {
			this.vehId = vehId;
			this.vehName = vehName;
			this.styledIcon = styledIcon;
			this.vehPathFw = vehPathFw;
			this.vehPathBw = vehPathBw;
		}
		public VehPath(ApiDataInput src) {
			// Data of version 93 or lower is refused before any field is read.
			if (src.getDataAppVersionCode() <= 93)
				throw new ApiIncompatibleDataVersion();
			vehId = (IVehicleId)src.readParcelableWithName();
			// ServiceName is read through its own constructor with the flag true rather than
			// through a CREATOR, and must stay compatible with what dest.write(vehName, flags) in
			// save produces.
			vehName = new ServiceName(src, true);
			styledIcon = src.readObject(StyledIcon.CREATOR);
			vehPathFw = src.readObject(VehPathDir.CREATOR);
			vehPathBw = src.readObject(VehPathDir.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(vehId, flags);
			dest.write(vehName, flags);
			dest.write(styledIcon, flags);
			dest.write(vehPathFw, flags);
			dest.write(vehPathBw, flags);
		}
	}
	
	/**
	 * One direction of a vehicle path as an ordered list of stops.
	 */
	public static class VehPathDir extends ApiParcelable {
		public static final ApiCreator<VehPathDir> CREATOR = new ApiCreator<VehPathDir>() {
			@Override
			public VehPathDir create(ApiDataInput src) { return new VehPathDir(src); }
			@Override
			public VehPathDir[] newArray(int size) { return new VehPathDir[size]; }
		};

		public final ImmutableList<VehStopDir> vehStopDirs;

		public VehPathDir(ImmutableList<VehStopDir> vehStopDirs) {
			this.vehStopDirs = vehStopDirs;
		}
		public VehPathDir(ApiDataInput src) {
			vehStopDirs = src.readImmutableList(VehStopDir.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(vehStopDirs, flags);
		}
	}
	
	/**
	 * A stop within one direction: its index, the group POI it stands at and the path segments
	 * attached to it.
	 */
	public static class VehStopDir extends ApiParcelable {
		public static final ApiCreator<VehStopDir> CREATOR = new ApiCreator<VehStopDir>() {
			@Override
			public VehStopDir create(ApiDataInput src) { return new VehStopDir(src); }
			@Override
			public VehStopDir[] newArray(int size) { return new VehStopDir[size]; }
		};
		
		public final int vehStopInd;
		public final VehStopGroupPoi groupPoi;
		
		public final ImmutableList<VehStopPath> vehStopPaths;

		public VehStopDir(int vehStopInd, VehStopGroupPoi groupPoi, ImmutableList<VehStopPath> vehStopPaths) {
			this.vehStopInd = vehStopInd;
			this.groupPoi = groupPoi;
			this.vehStopPaths = vehStopPaths;
		}
		public VehStopDir(ApiDataInput src) {
			vehStopInd = src.readInt();
			groupPoi = src.readObject(VehStopGroupPoi.CREATOR);
			vehStopPaths = src.readImmutableList(VehStopPath.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(vehStopInd);
			dest.write(groupPoi, flags);
			dest.write(vehStopPaths, flags);
		}
	}
	
	/**
	 * One segment between two stop POIs, with the intermediate line points and an index offset.
	 */
	public static class VehStopPath extends ApiParcelable {
		public static final ApiCreator<VehStopPath> CREATOR = new ApiCreator<VehStopPath>() {
			@Override
			public VehStopPath create(ApiDataInput src) { return new VehStopPath(src); }
			@Override
			public VehStopPath[] newArray(int size) { return new VehStopPath[size]; }
		};
		
		public final int vehStopDirIndOffset;
		
		public final VehStopGroupPoi groupPoiFrom;
		public final VehStopGroupPoi groupPoiTo;

		/**
		 * Points are stored in the order the list was built and restored in the same order.
		 */
		public final ImmutableList<LocPoint> intermLine;

		public VehStopPath(int vehStopDirIndOffset, VehStopGroupPoi groupPoiFrom, VehStopGroupPoi groupPoiTo, ImmutableList<LocPoint> intermLine) {
			this.vehStopDirIndOffset = vehStopDirIndOffset;
			this.groupPoiFrom = groupPoiFrom;
			this.groupPoiTo = groupPoiTo;
			this.intermLine = intermLine;
		}
		public VehStopPath(ApiDataInput src) {
			vehStopDirIndOffset = src.readInt();
			groupPoiFrom = src.readObject(VehStopGroupPoi.CREATOR);
			groupPoiTo = src.readObject(VehStopGroupPoi.CREATOR);
			intermLine = src.readImmutableList(LocPoint.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(vehStopDirIndOffset);
			dest.write(groupPoiFrom, flags);
			dest.write(groupPoiTo, flags);
			dest.write(intermLine, flags);
		}
	}
	
	/**
	 * A stop POI exposed as an IPlaceWithLoc: getName ignores the context and getLocPoint ignores
	 * the current location, both returning the stored values.
	 */
	public static class VehStopGroupPoi extends ApiParcelable implements IPlaceWithLoc {
		public static final ApiCreator<VehStopGroupPoi> CREATOR = new ApiCreator<VehStopGroupPoi>() {
			@Override
			public VehStopGroupPoi create(ApiDataInput src) { return new VehStopGroupPoi(src); }
			@Override
			public VehStopGroupPoi[] newArray(int size) { return new VehStopGroupPoi[size]; }
		};
		
		public final GroupPoiId groupPoiId;
		public final String name;
		public final LocPoint locPoint;
		
		public VehStopGroupPoi(GroupPoiId groupPoiId, String name, LocPoint locPoint) {
			this.groupPoiId = groupPoiId;
			this.name = name;
			this.locPoint = locPoint;
		}
		public VehStopGroupPoi(ApiDataInput src) {
			groupPoiId = src.readObject(GroupPoiId.CREATOR);
			name = src.readString();
			locPoint = src.readObject(LocPoint.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(groupPoiId, flags);
			dest.write(name);
			dest.write(locPoint, flags);
		}
		@Override
		public IPlaceId getPlaceId() {
			return groupPoiId;
		}
		@Override
		public String getName(IContext context) {
			return name;
		}
		@Override
		public LocPoint getLocPoint(LocPoint currLocPoint) {
			return locPoint;
		}
	}
	
	
	/**
	 * Journey section whose in and out places also carry a location; the static helpers in
	 * CmnGroupFunc$IJourneySectionDetail$_CC call these two methods.
	 */
	public interface IJourneySectionDetail extends IJourneySectionWtDepArr {
		IPlaceWithLoc getInPlace();
        IPlaceWithLoc getOutPlace();
	}
	
	/**
	 * One ridden trip section: stops holds the section's stops, and inTripStopInd and
	 * outTripStopInd pick the boarding and alighting stop within it, from which the places and
	 * times are derived.
	 */
	public static class TripSectionDetail extends ApiParcelable implements IJourneySectionDetail, ITripSectionWtDepArr {
		public static final ApiCreator<TripSectionDetail> CREATOR = new ApiCreator<TripSectionDetail>() {
			@Override
			public TripSectionDetail create(ApiDataInput src) { return new TripSectionDetail(src); }
			@Override
			public TripSectionDetail[] newArray(int size) { return new TripSectionDetail[size]; }
		};
		
		public final ITripSectionId tripSectionId;
		
		public final int inTripStopInd;
		public final int outTripStopInd;
		
		public final ServiceName tripName;
		public final StyledIcon styledIcon;
		
		public final ImmutableList<TripStop> stops;
		public final Duration timeSpan;
		public final int distance;
		
		public final ImmutableList<Note> notes;
		
		public final ITripOnlineInfoSpec onlineInfoSpec;
		public final String inmiteSmsTicketArea;
		public final PlatformLegends platformLegends;
		public final boolean isSameVehAsPrevTrip;
		public final TrainExits optTrainExits;
		
		public TripSectionDetail(ITripSectionId tripSectionId, int inTripStopInd, int outTripStopInd, ServiceName tripName, StyledIcon styledIcon, ImmutableList<TripStop> stops, Duration timeSpan, int distance, ImmutableList<Note> notes, ITripOnlineInfoSpec onlineInfoSpec, String inmiteSmsTicketArea, PlatformLegends platformLegends, boolean isSameVehAsPrevTrip, TrainExits optTrainExits) {
			this.tripSectionId = tripSectionId;
			this.inTripStopInd = inTripStopInd;
			this.outTripStopInd = outTripStopInd;
			this.tripName = tripName;
			this.styledIcon = styledIcon;
			this.stops = stops;
			this.timeSpan = timeSpan;
			this.distance = distance;
			this.notes = notes;
			this.onlineInfoSpec = onlineInfoSpec;
			this.inmiteSmsTicketArea = inmiteSmsTicketArea;
			this.platformLegends = platformLegends;
			this.isSameVehAsPrevTrip = isSameVehAsPrevTrip;
			this.optTrainExits = optTrainExits;
		}
		public TripSectionDetail(ApiDataInput src) {
			// Data of version 93 or lower is refused before any field is read.
			if (src.getDataAppVersionCode() <= 93)
				throw new ApiIncompatibleDataVersion();
			tripSectionId = (ITripSectionId)src.readParcelableWithName();
			inTripStopInd = src.readInt();
			outTripStopInd = src.readInt();
			tripName = src.readObject(ServiceName.CREATOR);
			styledIcon = src.readObject(StyledIcon.CREATOR);
			stops = src.readImmutableList(TripStop.CREATOR);
			timeSpan = src.readDuration();
			distance = src.readInt();
			notes = src.readImmutableList(Note.CREATOR);
			// onlineInfoSpec may be null; it is read with its class name through the optional
			// reader, matching writeOptWithName.
			onlineInfoSpec = (ITripOnlineInfoSpec)src.readOptParcelableWithName();
			inmiteSmsTicketArea = src.readString();
			platformLegends = src.readObject(PlatformLegends.CREATOR);
			isSameVehAsPrevTrip = src.readBoolean();
			// optTrainExits may be null; readOptObject pairs with writeOpt in save.
			optTrainExits = src.readOptObject(TrainExits.CREATOR);
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeWithName(tripSectionId, flags);
			dest.write(inTripStopInd);
			dest.write(outTripStopInd);
			dest.write(tripName, flags);
			dest.write(styledIcon, flags);
			dest.write(stops, flags);
			dest.write(timeSpan);
			dest.write(distance);
			dest.write(notes, flags);
			dest.writeOptWithName(onlineInfoSpec, flags);
			dest.write(inmiteSmsTicketArea);
			dest.write(platformLegends, flags);
			dest.write(isSameVehAsPrevTrip);
			dest.writeOpt(optTrainExits, flags);
		}
		
		@Override
		public Duration getTimeSpan() {
			return timeSpan;
		}
		@Override
		public int getDistance() {
			return distance;
		}

		@Override
		public ITripSectionId getSectionId() {
			return tripSectionId;
		}
		@Override
		public ServiceName getTripName() {
			return tripName;
		}
		@Override
		public StyledIcon getStyledIcon() {
			return styledIcon;
		}
		@Override
		public ImmutableList<Note> getNotes() {
			return notes;
		}

		@Override
		public TripStop getInPlace() {
			return stops.get(inTripStopInd);
		}
		@Override
		public TripStop getOutPlace() {
			return stops.get(outTripStopInd);
		}
		/**
		 * Departure is the boarding stop's out time and arrival the alighting stop's in time; with
		 * inTripStopInd 2 and outTripStopInd 5, depTime is stops.get(2).outDateTime and arrTime
		 * stops.get(5).inDateTime.
		 */
		@Override
		public DateTime getInDateTime() {
			return stops.get(inTripStopInd).outDateTime;
		}
		@Override
		public DateTime getOutDateTime() {
			return stops.get(outTripStopInd).inDateTime;
		}
		
		/**
		 * Always true for this class.
		 */
		@Override
		public boolean isTripSection() { return true; }

		@Override
		public ITripOnlineInfoSpec getOnlineInfoSpec() {
			return onlineInfoSpec;
		}
	}
	/**
	 * One stop of a trip with its POI ids, name, location, notes, in and out times, the line to
	 * the next stop and optional online info.
	 */
	public static class TripStop extends ApiParcelable implements IPlaceWithLoc {
		public static final ApiCreator<TripStop> CREATOR = new ApiCreator<TripStop>() {
			@Override
			public TripStop create(ApiDataInput src) { return new TripStop(src); }
			@Override
			public TripStop[] newArray(int size) { return new TripStop[size]; }
		};
		
		public final int index;
		public final GroupPoiId groupPoiId;
		public final GroupPoiId stationGroupPoiId;
		public final long altId;
		public final String name;
		public final LocPoint locPoint;
		public final ImmutableList<Note> poiNotes;
		public final DateTime inDateTime;
		public final DateTime outDateTime;
		public final ImmutableList<Note> tripStopNotes;
		public final ImmutableList<LocPoint> nextIntermLine;
		
		public final ITripStopOnlineInfoSpec tripStopOnlineInfoSpec;

		public TripStop(int index, GroupPoiId groupPoiId, GroupPoiId stationGroupPoiId, long altId, String name, LocPoint locPoint, ImmutableList<Note> poiNotes, DateTime inDateTime, DateTime outDateTime, ImmutableList<Note> tripStopNotes, ImmutableList<LocPoint> nextIntermLine, ITripStopOnlineInfoSpec tripStopOnlineInfoSpec) {
			this.index = index;
			this.groupPoiId = groupPoiId;
			this.stationGroupPoiId = stationGroupPoiId;
			this.altId = altId;
			this.name = name;
			this.locPoint = locPoint;
			this.poiNotes = poiNotes;
			this.inDateTime = inDateTime;
			this.outDateTime = outDateTime;
			this.tripStopNotes = tripStopNotes;
			this.nextIntermLine = nextIntermLine;
			this.tripStopOnlineInfoSpec = tripStopOnlineInfoSpec;
		}
		public TripStop(ApiDataInput src) {
			// Data of version 93 or lower is refused before any field is read.
			if (src.getDataAppVersionCode() <= 93)
				throw new ApiIncompatibleDataVersion();
			index = src.readInt();
			groupPoiId = src.readObject(GroupPoiId.CREATOR);
			stationGroupPoiId = src.readObject(GroupPoiId.CREATOR);
			altId = src.readLong();
			name = src.readString();
			locPoint = src.readObject(LocPoint.CREATOR);
			poiNotes = src.readImmutableList(Note.CREATOR);
			inDateTime = src.readDateTime();
			outDateTime = src.readDateTime();
			tripStopNotes = src.readImmutableList(Note.CREATOR);
			nextIntermLine = src.readImmutableList(LocPoint.CREATOR);
			// tripStopOnlineInfoSpec may be null; the optional reader pairs with writeOptWithName.
			tripStopOnlineInfoSpec = (ITripStopOnlineInfoSpec)src.readOptParcelableWithName();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(index);
			dest.write(groupPoiId, flags);
			dest.write(stationGroupPoiId, flags);
			dest.write(altId);
			dest.write(name);
			dest.write(locPoint, flags);
			dest.write(poiNotes, flags);
			dest.write(inDateTime);
			dest.write(outDateTime);
			dest.write(tripStopNotes, flags);
			dest.write(nextIntermLine, flags);
			dest.writeOptWithName(tripStopOnlineInfoSpec, flags);
		}
		@Override
		public IPlaceId getPlaceId() {
			return groupPoiId;
		}
		@Override
		public String getName(IContext context) {
			return name;
		}
		@Override
		public LocPoint getLocPoint(LocPoint currLocPoint) {
			return locPoint;
		}
	}
	
	/**
	 * A note shown on a trip or stop: symbol, text, timetable font character, a bit mask of flags
	 * and an optional symbol color.
	 */
	public static class Note extends ApiParcelable {
		public static final ApiCreator<Note> CREATOR = new ApiCreator<Note>() {
			@Override
			public Note create(ApiDataInput src) { return new Note(src); }
			@Override
			public Note[] newArray(int size) { return new Note[size]; }
		};
		
		/**
		 * FLAG_ANY is -1, every bit set, so masking with it matches any set flag; the other
		 * constants are single bits that can be OR-ed, e.g. FLAG_IMPORTANT | FLAG_SHOW_AS_SYMBOL
		 * gives 257.
		 */
		public static final int FLAG_ANY = -1;
		public static final int FLAG_SHOW_AS_SYMBOL = 1;
		public static final int FLAG_SHOW_IN_TEXT_NOTES = 2;
		public static final int FLAG_SHOW_SYMBOL_AFTER_TT_CHAR = 4;
		public static final int FLAG_SHOW_AS_SYMBOL_EVERYWHERE = 16;
		public static final int FLAG_REQUIRED_ONLY_ON_WHOLE_TRIP_SECTION = 32;
		public static final int FLAG_DATE = 128;
		public static final int FLAG_IMPORTANT = 256;
		public static final int FLAG_OWNER = 512;
		public static final int FLAG_LINE_NAME = 1024;
		public static final int FLAG_PLATFORM = 4096;
		
		public final String symbol;
		public final String text;
		public final int ttFontChar;
		public final int flags;
		public final int optSymbolColor;
		
		public Note(String symbol, String text, int ttFontChar, int flags, int optSymbolColor) {
			this.symbol = symbol;
			this.text = text;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
			this.optSymbolColor = optSymbolColor;
		}
		public Note(ApiDataInput src) {
			symbol = src.readString();
			text = src.readString();
			// Streams of data version 60 or lower hold an optional icon between text and
			// ttFontChar; reading it keeps the following ints aligned.
			if (src.getDataAppVersionCode() <= 60)
				src.readOptObject(CmnIcon.CREATOR); // legacy icon, read and discarded
			ttFontChar = src.readInt();
			flags = src.readInt();
			optSymbolColor = src.readInt();
		}
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.write(symbol);
			dest.write(text);
			dest.write(ttFontChar);
			// this.flags is needed because the parameter named flags shadows the field; writing
			// the bare name would store the serialization flags instead.
			dest.write(this.flags);
			dest.write(optSymbolColor);
		}
		
		/**
		 * Joins symbol, text and ttFontChar with "^|^", e.g. "x", "y" and 65 give "x^|^y^|^65".
		 * flags and optSymbolColor are left out, so notes differing only in those share a key, and
		 * a null symbol or text becomes "null" in the key.
		 */
		public String createKey() {
			return symbol + "^|^" + text + "^|^" + ttFontChar;
		}
	}
}
