/*
 * Models a paged autocomplete query for vehicles and trips, and its reply. A VaGetSuggestionsParam
 * carries a VaAlgId (group plus current location), the typed text, a date and a page index. A
 * VaGetSuggestionsResult pairs that param with either an error or a list of VaSuggestion items and
 * a flag saying more pages exist. Each type's save writes fields in exactly the order its data
 * constructor reads them, so the two must change together. Reading also branches on the stream's
 * app version code, with 93 as the cutoff.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateMidnight;

public class CmnVehAutocomplete {

	/**
	 * Only group and location make up identity, so hashCode and equals agree and any two instances
	 * with equal fields compare equal.
	 */
	public static abstract class VaAlgId extends ApiBase.ApiParcelable {		
		public final CmnClasses.IGroupId groupId;		
		public final LocPoint currentLocPoint;

		public VaAlgId(CmnClasses.IGroupId groupId, LocPoint currentLocPoint) {
			this.groupId = groupId;
			this.currentLocPoint = currentLocPoint;
		}
		public VaAlgId(ApiDataIO.ApiDataInput data) {
			// The declared type is an interface, so it is read with its name to mirror
			// writeWithName in save.
			groupId = (CmnClasses.IGroupId) data.readParcelableWithName();
			currentLocPoint = data.readObject(LocPoint.CREATOR);
		}

		public CmnClasses.IGroupId getGroupId() {
			return groupId;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput data, int flags) {		
			data.writeWithName(groupId, flags);		
			data.write(currentLocPoint, flags);
		}
		@Override
		public int hashCode() {
			// Standard 17/29 combination over both fields, in the same order equals compares them.
			int hash = 17;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(groupId);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(currentLocPoint);
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			// The test is instanceof VaAlgId, not the exact class, so instances of different
			// subclasses with equal fields are equal.
			if (obj instanceof VaAlgId == false) return false;
			VaAlgId objCast = (VaAlgId) obj;
			return objCast != null && 
				EqualsUtils.equalsCheckNull(groupId, objCast.groupId) &&		
				EqualsUtils.equalsCheckNull(currentLocPoint, objCast.currentLocPoint);
		}
	}
	/**
	 * Request for one page of suggestions; createErrorResult below gives the matching failure
	 * reply.
	 */
	public static abstract class VaGetSuggestionsParam extends CmnFuncBase.Param {	
		public final VaAlgId vaAlgId;	
		public final String text;
		public final DateMidnight optDate;
		public final int pageInd;

		public VaGetSuggestionsParam(VaAlgId vaAlgId, String text, DateMidnight optDate, int pageInd) {
			this.vaAlgId = vaAlgId;
			this.text = text;
			this.optDate = optDate;
			this.pageInd = pageInd;
		}
		public VaGetSuggestionsParam(ApiDataIO.ApiDataInput data) {
			vaAlgId = (VaAlgId) data.readParcelableWithName();
			text = data.readString();

			// older data versions don't contain the date
			if (data.getDataAppVersionCode() <= 93)
				optDate = CmnUtils.CmnConstants.MIN_VALUE_DATE_MIDNIGHT_UTC;
			else
				optDate = data.readDateMidnight();
			// The page index follows the date in the stream, so for version 93 no date is consumed
			// and this int is read next; for version 94 the date is read first.
			pageInd = data.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput data, int flags) {
			data.writeWithName(vaAlgId, flags);
			data.write(text);
			// The date is always written, so a reader on version 94 or later reads it back in
			// place.
			data.write(optDate);
			data.write(pageInd);
		}

		@Override
		public int hashCode() {
			int hash = 17;
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(vaAlgId);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(text);
			hash = hash * 29 + EqualsUtils.hashCodeCheckNull(optDate);
			// The int page index is added directly, so requests differing only by page hash
			// differently.
			hash = hash * 29 + pageInd;
			return hash;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj instanceof VaGetSuggestionsParam == false) return false;
			VaGetSuggestionsParam objCast = (VaGetSuggestionsParam)obj;
			return objCast != null &&
				EqualsUtils.equalsCheckNull(vaAlgId, objCast.vaAlgId) &&
				EqualsUtils.equalsCheckNull(text, objCast.text) &&
				EqualsUtils.equalsCheckNull(optDate, objCast.optDate) &&
				pageInd == objCast.pageInd;
		}

		@Override
		public VaGetSuggestionsResult createErrorResult(TaskErrors.ITaskError taskError) {
			// Null suggestions and false moreResults match what the result's data constructor sets
			// when isValidResult() is false.
			return new VaGetSuggestionsResult(this, taskError, null, false);
		}
	}
	/**
	 * Shared fields of one suggestion; subclasses append their own name fields after these in both
	 * save and the data constructor.
	 */
	public static abstract class VaSuggestion extends ApiBase.ApiParcelable {
		public final CmnTrips.IVehOrTripSectionId id;
		public final CmnClasses.StyledIcon styledIcon;
		public final String desc;
		public final ImmutableList<CmnGroupFunc.Note> symbolNotes;

		public VaSuggestion(CmnTrips.IVehOrTripSectionId id, CmnClasses.StyledIcon styledIcon, String desc, ImmutableList<CmnGroupFunc.Note> symbolNotes) {
			this.id = id;
			this.styledIcon = styledIcon;
			this.desc = desc;
			this.symbolNotes = symbolNotes;
		}
		public VaSuggestion(ApiDataIO.ApiDataInput data) {
			// data from older versions can't be read
			if (data.getDataAppVersionCode() <= 93)			
				throw new ApiBase.ApiIncompatibleDataVersion();			

			// Unlike the param, there is no default here: version 93 or lower throws before any
			// field is read.
			id = (CmnTrips.IVehOrTripSectionId) data.readParcelableWithName();
			styledIcon = data.readObject(CmnClasses.StyledIcon.CREATOR);
			desc = data.readString();
			symbolNotes = data.readImmutableList(CmnGroupFunc.Note.CREATOR);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput data, int flags) {
			data.writeWithName(id, flags);
			data.write(styledIcon, flags);
			data.write(desc);
			data.write(symbolNotes, flags);
		}

		/**
		 * Subclasses narrow the return type by casting id, so an id of the wrong kind fails with
		 * ClassCastException at getId, not at construction.
		 */
		public abstract CmnTrips.IVehOrTripSectionId getId();
		public abstract CmnTrips.ServiceName getName();
	}
	/**
	 * Vehicle suggestion whose name is stored after the base fields.
	 */
	public static class VaSuggestionVeh extends VaSuggestion {
		public static final ApiBase.ApiCreator<VaSuggestionVeh> CREATOR = new ApiBase.ApiCreator<VaSuggestionVeh>() {
			public VaSuggestionVeh create(ApiDataIO.ApiDataInput data) {
				return new VaSuggestionVeh(data);
			}
			public VaSuggestionVeh[] newArray(int size) {
				return new VaSuggestionVeh[size];
			}
		};
		
		public final CmnTrips.ServiceName vehName;

		public VaSuggestionVeh(CmnTrips.IVehOrTripSectionId id, CmnClasses.StyledIcon styledIcon, String desc, ImmutableList<CmnGroupFunc.Note> symbolNotes, CmnTrips.ServiceName vehName) {							
			super(id, styledIcon, desc, symbolNotes);
			this.vehName = vehName;
		}
		public VaSuggestionVeh(ApiDataIO.ApiDataInput data) {
			super(data);

			// Must stay after super(data), matching save, which writes vehName after super.save.
			vehName = new CmnTrips.ServiceName(data, true);
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput data, int flags) {		
			super.save(data, flags);

			data.write(vehName, flags);
		}

		@Override
		public CmnTrips.IVehicleId getId() { return (CmnTrips.IVehicleId) id; }
		@Override
		public CmnTrips.ServiceName getName() { return vehName; }		
	}
	/**
	 * Trip suggestion adding its name and the stop it ends at.
	 */
	public static class VaSuggestionTrip extends VaSuggestion {
		public static final ApiBase.ApiCreator<VaSuggestionTrip> CREATOR = new ApiBase.ApiCreator<VaSuggestionTrip>() {
			public VaSuggestionTrip create(ApiDataIO.ApiDataInput data) {
				return new VaSuggestionTrip(data);
			}
			public VaSuggestionTrip[] newArray(int size) {
				return new VaSuggestionTrip[size];
			}
		};

		public final CmnTrips.ServiceName tripName;
		public final CmnPlaces.IGroupPoiId finalStopId;

		public VaSuggestionTrip(CmnTrips.IVehOrTripSectionId id, CmnClasses.StyledIcon styledIcon, String desc, ImmutableList<CmnGroupFunc.Note> symbolNotes, CmnTrips.ServiceName tripName, CmnPlaces.IGroupPoiId finalStopId) {							
			super(id, styledIcon, desc, symbolNotes);
			this.tripName = tripName;
			this.finalStopId = finalStopId;
		}

		public VaSuggestionTrip(ApiDataIO.ApiDataInput data) {
			super(data);

			tripName = data.readObject(CmnTrips.ServiceName.CREATOR);
			// Read with its name because the declared type is an interface, mirroring
			// writeWithName in save.
			finalStopId = (CmnPlaces.IGroupPoiId) data.readParcelableWithName();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput data, int flags) {		
			super.save(data, flags);

			data.write(tripName, flags);
			data.writeWithName(finalStopId, flags);
		}

		@Override
		public CmnTrips.ITripSectionId getId() { return (CmnTrips.ITripSectionId) id; }
		@Override
		public CmnTrips.ServiceName getName() { return tripName; }
	}
	/**
	 * Reply to VaGetSuggestionsParam; moreResults tells the caller whether requesting the next
	 * pageInd can return more.
	 */
	public static class VaGetSuggestionsResult extends CmnFuncBase.Result<VaGetSuggestionsParam> {
		public static final ApiBase.ApiCreator<VaGetSuggestionsResult> CREATOR = new ApiBase.ApiCreator<VaGetSuggestionsResult>() {
			public VaGetSuggestionsResult create(ApiDataIO.ApiDataInput data) {
				return new VaGetSuggestionsResult(data);
			}
			public VaGetSuggestionsResult[] newArray(int size) {
				return new VaGetSuggestionsResult[size];
			}
		};

		public final ImmutableList<VaSuggestion> suggestions;
		public final boolean moreResults;

		public VaGetSuggestionsResult(VaGetSuggestionsParam param, TaskErrors.ITaskError taskError, ImmutableList<VaSuggestion> suggestions, boolean moreResults) {
			super(param, taskError);
			this.suggestions = suggestions;
			this.moreResults = moreResults;
		}
		public VaGetSuggestionsResult(ApiDataIO.ApiDataInput data) {
			super(data);

			// The list and flag are in the stream only for valid results; isValidResult relies on
			// state read by super(data), so that call must come first.
			if (isValidResult()) {			
				// Elements are read with their names, mirroring writeWithNames, because the list
				// can hold both VaSuggestionVeh and VaSuggestionTrip items.
				suggestions = data.readImmutableListWithNames();			
				moreResults = data.readBoolean();
			}
			else {
				suggestions = null;
				moreResults = false;
			}
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput data, int flags) {		
			super.save(data, flags);

			// Uses the same condition as the reader, so an error result writes nothing after the
			// base fields.
			if (isValidResult()) {
				data.writeWithNames(suggestions, flags);
				data.write(moreResults);
			}
		}
	}		
}
