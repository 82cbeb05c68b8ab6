/*
 * Holds the serializable request and result types for three operations: finding trips at a place,
 * finding stations around a place and location, and fetching paged stop previews. Each type writes
 * its fields in save and reads them back in a constructor taking ApiDataInput, in the same order,
 * so the two must change together. Each result calls the base Result's save or reading constructor
 * first, then writes or reads its own payload only when isValidResult() holds. Reading
 * constructors check getDataAppVersionCode() to accept older layouts, at the cut-offs 93 and 111.
 * The three param types and FdAlgId are abstract, so copies with changed fields are built through
 * a factory rather than by calling a constructor here.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiIncompatibleDataVersion;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.ITaskError;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IFuncClassesFactory;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Param;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc.Note;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.GroupPoiId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlace;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripOnlineInfoSpec;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ITripSectionId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.IVehicleId;
import com.bellenor.tt.cg.an.cmn.CmnTrips.ServiceName;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnDateTimeUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

import static com.bellenor.liban.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.liban.utils.EqualsUtils.hashCodeCheckNull;

@SuppressWarnings({"WeakerAccess", "unused"})
public class CmnFindDeparturesAlg {
	// Identifies an algorithm run by its group id alone. Subclasses add no state here, so any two
	// FdAlgId instances with equal group ids compare equal and hash alike, even if they are
	// different subclasses. The group id is written with writeWithName and read back with
	// readParcelableWithName; these calls must stay paired.
	public static abstract class FdAlgId extends ApiParcelable {
		private final CmnClasses.IGroupId groupId;

		public FdAlgId(CmnClasses.IGroupId groupId) {
			this.groupId = groupId;
		}

		public FdAlgId(ApiDataInput in) {
			groupId = in.readParcelableWithName();
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(groupId, flags);
		}

		public CmnClasses.IGroupId getGroupId() {
			return groupId;
		}

		/**
		 * With one field the hash is 29 * 17 + hashCodeCheckNull(groupId), that is 493 plus the
		 * group id's hash.
		 */
		@Override public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(groupId);
			return result;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			// The instanceof test rejects null and unrelated types before the cast, so the cast
			// below cannot fail.
			if (!(o instanceof FdAlgId)) return false;

			FdAlgId other = (FdAlgId)o;
			return other != null &&
				equalsCheckNull(groupId, other.groupId)
			;
		}
	}

	// Describes one trip query at placeId, with dirId and vehStopDirId as optional filters that
	// may be null. Every field takes part in equals and hashCode, so two requests that differ only
	// in the arrivals or forwards flag are distinct keys.
	public static abstract class FdFindDeparturesParam extends Param {
		public final FdAlgId fdAlgId;
		public final CmnPlaces.IPlaceId placeId;
		public final IPlaceId dirId; // optional
		public final LocPoint currentLocPoint;
		public final DateTime startDateTime;
		public final boolean arrivals;
		public final boolean forwards;
		public final FdVehStopDirId vehStopDirId; // optional


		public FdFindDeparturesParam(FdAlgId fdAlgId, CmnPlaces.IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean forwards, FdVehStopDirId vehStopDirId) {
			this.fdAlgId = fdAlgId;
			this.placeId = placeId;
			this.dirId = dirId;
			this.currentLocPoint = currentLocPoint;
			// The stored start time is the result of CmnDateTimeUtils.roundToMinute, and equals,
			// hashCode and save all use this stored value. The reading constructor keeps the value
			// it reads without rounding it again.
			this.startDateTime = CmnDateTimeUtils.roundToMinute(startDateTime);
			this.arrivals = arrivals;
			this.forwards = forwards;
			this.vehStopDirId = vehStopDirId;
		}

		/**
		 * Fields are read in exactly the order save writes them. The optional ones use the readOpt
		 * variants to match writeOpt and writeOptWithName.
		 */
		public FdFindDeparturesParam(ApiDataInput in) {
			this.fdAlgId = in.readParcelableWithName();
			this.placeId = in.readParcelableWithName();
			this.dirId = in.readOptParcelableWithName();
			this.currentLocPoint = in.readObject(LocPoint.CREATOR);
			this.startDateTime = in.readDateTime();
			this.arrivals = in.readBoolean();
			this.forwards = in.readBoolean();
			this.vehStopDirId = in.readOptObject(FdVehStopDirId.CREATOR);

			// save never writes this extra boolean, so the check depends on the version recorded
			// in the input stream and not on the running code. Skipping it keeps anything read
			// after this param aligned.
			if(in.getDataAppVersionCode() <= 93) {
				// skip a field present only in old data versions
				in.readBoolean();
			}
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(fdAlgId, flags);
			out.writeWithName(placeId, flags);
			out.writeOptWithName(dirId, flags);
			out.write(currentLocPoint, flags);
			out.write(startDateTime);
			out.write(arrivals);
			out.write(forwards);
			out.writeOpt(vehStopDirId, flags);
		}

		/**
		 * Each field is folded in as result = 29 * result + hash, starting from 17. Booleans count
		 * as 1 for true and 0 for false, so flipping arrivals alone changes the final hash by a
		 * power of 29.
		 */
		@Override public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(fdAlgId);
			result = 29 * result + hashCodeCheckNull(placeId);
			result = 29 * result + hashCodeCheckNull(dirId);
			result = 29 * result + hashCodeCheckNull(currentLocPoint);
			result = 29 * result + hashCodeCheckNull(startDateTime);
			result = 29 * result + (arrivals ? 1 : 0);
			result = 29 * result + (forwards ? 1 : 0);
			result = 29 * result + hashCodeCheckNull(vehStopDirId);
			return result;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdFindDeparturesParam)) return false;

			FdFindDeparturesParam other = (FdFindDeparturesParam)o;
			return other != null &&
				equalsCheckNull(fdAlgId, other.fdAlgId) &&
				equalsCheckNull(placeId, other.placeId) &&
				equalsCheckNull(dirId, other.dirId) &&
				equalsCheckNull(currentLocPoint, other.currentLocPoint) &&
				equalsCheckNull(startDateTime, other.startDateTime) &&
				arrivals == other.arrivals &&
				forwards == other.forwards &&
				equalsCheckNull(vehStopDirId, other.vehStopDirId)
			;
		}

		/**
		 * The error result keeps this param and its fdAlgId and sets trips to null, which matches
		 * how FdFindDeparturesResult skips trips for invalid results.
		 */
		@Override public FdFindDeparturesResult createErrorResult(ITaskError error) {
			return new FdFindDeparturesResult(this, error, fdAlgId, null);
		}

		/**
		 * Each clone overload builds a new param through the given factory. It copies every field
		 * from this instance except the ones passed in; this one swaps the algorithm id, the start
		 * time and the forwards flag.
		 */
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, FdAlgId newFdAlgId, DateTime newDt, boolean newForwards) {
			return factory.createFdFindDeparturesParam(newFdAlgId, placeId, dirId, currentLocPoint, newDt, arrivals, newForwards, vehStopDirId);
		}

		public FdFindDeparturesParam clone(IFuncClassesFactory factory, DateTime newDt, boolean newArrivals) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, newDt, newArrivals, forwards, vehStopDirId);
		}

		public FdFindDeparturesParam clone(IFuncClassesFactory factory, DateTime value) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, value, arrivals, forwards, vehStopDirId);
		}

		/**
		 * Keeps the unrounded-by-this-call startDateTime that is already stored and changes only
		 * the arrivals flag.
		 */
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, boolean newArrivals) {
			return factory.createFdFindDeparturesParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, newArrivals, forwards, vehStopDirId);
		}

		/**
		 * Replaces the place and the vehicle-stop filter together. Passing null for
		 * newVehStopDirId yields a request without that optional filter.
		 */
		public FdFindDeparturesParam clone(IFuncClassesFactory factory, CmnPlaces.IPlaceId newPlaceId, FdVehStopDirId newVehStopDirId) {
			return factory.createFdFindDeparturesParam(fdAlgId, newPlaceId, dirId, currentLocPoint, startDateTime, arrivals, forwards, newVehStopDirId);
		}
	}

	// Result of a trip query; it carries the fdAlgId from the request alongside the trip list.
	public static class FdFindDeparturesResult extends Result<FdFindDeparturesParam> {
		/**
		 * ApiCreator used by readObject and readImmutableList to rebuild instances from a stream;
		 * newArray only allocates an array of the requested size.
		 */
		public static final ApiCreator<FdFindDeparturesResult> CREATOR = new ApiCreator<FdFindDeparturesResult>() {
			@Override public FdFindDeparturesResult create(ApiDataInput in) {
				return new FdFindDeparturesResult(in);
			}

			@Override public FdFindDeparturesResult[] newArray(int size) {
				return new FdFindDeparturesResult[size];
			}
		};

		public final FdAlgId fdAlgId;
		public final ImmutableList<FdTrip> trips; // null on error


		public FdFindDeparturesResult(FdFindDeparturesParam param, ITaskError error, FdAlgId fdAlgId, ImmutableList<FdTrip> trips) {
			super(param, error);
			this.fdAlgId = fdAlgId;
			this.trips = trips;
		}

		/**
		 * super(in) reads the base result state first, so isValidResult() can decide whether a
		 * trip list follows. For an error result trips stays null and nothing more is read.
		 */
		public FdFindDeparturesResult(ApiDataInput in) {
			super(in);
			fdAlgId = in.readParcelableWithName();
			trips = isValidResult() ? in.readImmutableList(FdTrip.CREATOR) : null;
		}

		/**
		 * fdAlgId is written for both valid and error results, but trips only for valid ones. This
		 * mirrors the reading constructor exactly.
		 */
		@Override public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			out.writeWithName(fdAlgId, flags);
			if(isValidResult()) {
				out.write(trips, flags);
			}
		}
	}


	// Points at one vehicle's stop: the vehicle, the POI id, an approximate stop index and a trip
	// direction. It is carried as the optional vehStopDirId filter of FdFindDeparturesParam.
	public static class FdVehStopDirId extends ApiParcelable {
		public static final ApiCreator<FdVehStopDirId> CREATOR = new ApiCreator<FdVehStopDirId>() {
			@Override public FdVehStopDirId create(ApiDataInput in) {
				return new FdVehStopDirId(in);
			}

			@Override public FdVehStopDirId[] newArray(int size) {
				return new FdVehStopDirId[size];
			}
		};

		/**
		 * These are the intended values for tripDir. The constructor does not check them, so any
		 * int given is stored and serialized as is.
		 */
		public static final int DIR_BACKWARDS = 1;
		public static final int DIR_FORWARDS = 0;
		public static final int DIR_NOT_SET = -1;

		public final IVehicleId vehId;
		public final long poiId;
		public final int vehStopIndApproximate;
		public final int tripDir;

		public FdVehStopDirId(IVehicleId vehId, long poiId, int vehStopIndApproximate, int tripDir) {
			this.vehId = vehId;
			this.poiId = poiId;
			this.vehStopIndApproximate = vehStopIndApproximate;
			this.tripDir = tripDir;
		}

		public FdVehStopDirId(ApiDataInput in) {
			this.vehId = in.readParcelableWithName();
			this.poiId = in.readLong();
			this.vehStopIndApproximate = in.readInt();
			this.tripDir = in.readInt();
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(vehId, flags);
			out.write(poiId);
			out.write(vehStopIndApproximate);
			out.write(tripDir);
		}

		@Override public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(vehId);
			// Folds the 64-bit poiId into an int by XOR-ing its high and low halves. For example,
			// poiId 0x100000002 gives 1 ^ 2 = 3.
			result = 29 * result + (int)(poiId ^ (poiId >>> 32));
			result = 29 * result + vehStopIndApproximate;
			// tripDir is an int, so it is boxed to Integer before hashCodeCheckNull here and
			// equalsCheckNull in equals.
			result = 29 * result + hashCodeCheckNull(tripDir);
			return result;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdVehStopDirId)) return false;

			FdVehStopDirId other = (FdVehStopDirId)o;
			return other != null &&
				equalsCheckNull(vehId, other.vehId) &&
				poiId == other.poiId &&
				vehStopIndApproximate == other.vehStopIndApproximate &&
				equalsCheckNull(tripDir, other.tripDir)
			;
		}

		/**
		 * Returns a copy for the same vehicle, stop and index with only the direction replaced,
		 * for example DIR_BACKWARDS in place of DIR_FORWARDS.
		 */
		public FdVehStopDirId clone(int newTripDir) {
			return new FdVehStopDirId(vehId, poiId, vehStopIndApproximate, newTripDir);
		}
	}

	// Request keyed by group, place and current location; all three take part in equals and
	// hashCode.
	public static abstract class FdFindStationsAroundParam extends Param {
		public final CmnClasses.IGroupId groupId;
		public final CmnPlaces.IPlaceId placeId;
		public final LocPoint currentLocPoint;


		public FdFindStationsAroundParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint currentLocPoint) {
			this.groupId = groupId;
			this.placeId = placeId;
			this.currentLocPoint = currentLocPoint;
		}

		public FdFindStationsAroundParam(ApiDataInput in) {
			this.groupId = in.readParcelableWithName();
			this.placeId = in.readParcelableWithName();
			this.currentLocPoint = in.readObject(LocPoint.CREATOR);
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(groupId, flags);
			out.writeWithName(placeId, flags);
			out.write(currentLocPoint, flags);
		}

		@Override public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(groupId);
			result = 29 * result + hashCodeCheckNull(placeId);
			result = 29 * result + hashCodeCheckNull(currentLocPoint);
			return result;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdFindStationsAroundParam)) return false;

			FdFindStationsAroundParam other = (FdFindStationsAroundParam)o;
			return other != null &&
				equalsCheckNull(groupId, other.groupId) &&
				equalsCheckNull(placeId, other.placeId) &&
				equalsCheckNull(currentLocPoint, other.currentLocPoint)
			;
		}

		/**
		 * Unlike the other params' createErrorResult, this one is protected. It returns a result
		 * whose stations list is null.
		 */
		@Override protected FdFindStationsAroundResult createErrorResult(ITaskError taskError) {
			return new FdFindStationsAroundResult(this, taskError, null);
		}
	}

	public static class FdFindStationsAroundResult extends Result<FdFindStationsAroundParam> {
		public static final ApiCreator<FdFindStationsAroundResult> CREATOR = new ApiCreator<FdFindStationsAroundResult>() {
			@Override public FdFindStationsAroundResult create(ApiDataInput in) {
				return new FdFindStationsAroundResult(in);
			}

			@Override public FdFindStationsAroundResult[] newArray(int size) {
				return new FdFindStationsAroundResult[size];
			}
		};

		public final ImmutableList<FdStation> stations; // null on error


		public FdFindStationsAroundResult(FdFindStationsAroundParam params, ITaskError error, ImmutableList<FdStation> stations) {
			super(params, error);
			this.stations = stations;
		}

		/**
		 * The station list is present in the stream only for valid results; error results read
		 * back with stations set to null.
		 */
		public FdFindStationsAroundResult(ApiDataInput in) {
			super(in);
			this.stations = isValidResult() ? in.readImmutableList(FdStation.CREATOR) : null;
		}

		@Override public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if(isValidResult()) {
				out.write(stations, flags);
			}
		}
	}

	// A named station that serves as an IPlace. Its place id is the groupPoiId, and getName
	// ignores the context and returns the stored name.
	public static class FdStation extends ApiParcelable implements IPlace {
		public static final ApiCreator<FdStation> CREATOR = new ApiCreator<FdStation>() {
			@Override public FdStation create(ApiDataInput in) {
				return new FdStation(in);
			}

			@Override public FdStation[] newArray(int size) {
				return new FdStation[size];
			}
		};

		public final GroupPoiId groupPoiId;
		public final String name;
		public final StyledIcon styledIcon;
		public final LocPoint locPoint;


		public FdStation(GroupPoiId groupPoiId, String name, StyledIcon styledIcon, LocPoint locPoint) {
			this.groupPoiId = groupPoiId;
			this.name = name;
			this.styledIcon = styledIcon;
			this.locPoint = locPoint;
		}

		public FdStation(ApiDataInput in) {
			// groupPoiId is written with plain write and not writeWithName, so it is read back
			// directly through GroupPoiId.CREATOR with no type name in the stream.
			this.groupPoiId = in.readObject(GroupPoiId.CREATOR);
			this.name = in.readString();

			// Data at version 93 or below stores a legacy trip-name style where the StyledIcon now
			// goes. It is read only to advance the stream, and the icon becomes
			// StyledIcon.INVALID. save always writes the current layout.
			if(in.getDataAppVersionCode() <= 93) {
				StyledIcon.readTripNameStyleLegacy(in);
				styledIcon = StyledIcon.INVALID;
			} else {
				styledIcon = in.readObject(StyledIcon.CREATOR);
			}

			this.locPoint = in.readObject(LocPoint.CREATOR);
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.write(groupPoiId, flags);
			out.write(name);
			out.write(styledIcon, flags);
			out.write(locPoint, flags);
		}

		@Override public IPlaceId getPlaceId() {
			return groupPoiId;
		}

		@Override public String getName(IContext context) {
			return name;
		}
	}

	// One departure or arrival of a trip section at a stop, with its display name, icon, notes,
	// direction text and optional online-info spec.
	public static class FdTrip extends ApiParcelable {
		public static final ApiCreator<FdTrip> CREATOR = new ApiCreator<FdTrip>() {
			@Override public FdTrip create(ApiDataInput in) {
				return new FdTrip(in);
			}

			@Override public FdTrip[] newArray(int size) {
				return new FdTrip[size];
			}
		};

		public final CmnTrips.ITripSectionId tripId;
		public final boolean arrival; // false = departure
		public final ServiceName tripName;
		public final StyledIcon styledIcon;

		public final ImmutableList<Note> symbolNotes;
		public final ImmutableList<Note> tripStopNotes;

		public final String direction;

		public final ITripOnlineInfoSpec onlineInfoSpec; // optional

		public final String inmiteSmsTicketArea;


		/**
		 * The tripSpecialElems argument is stored in tripStopNotes.
		 */
		public FdTrip(ITripSectionId tripId, boolean arrival, ServiceName tripName, StyledIcon styledIcon, ImmutableList<Note> symbolNotes, ImmutableList<Note> tripSpecialElems, String direction, ITripOnlineInfoSpec onlineInfoSpec, String inmiteSmsTicketArea) {
			this.tripId = tripId;
			this.arrival = arrival;
			this.tripName = tripName;
			this.styledIcon = styledIcon;
			this.symbolNotes = symbolNotes;
			this.tripStopNotes = tripSpecialElems;
			this.direction = direction;
			this.onlineInfoSpec = onlineInfoSpec;
			this.inmiteSmsTicketArea = inmiteSmsTicketArea;
		}

		public FdTrip(ApiDataInput in) {
			this.tripId = in.readParcelableWithName();
			this.arrival = in.readBoolean();

			// Legacy data holds the trip name as a plain string followed by the old style block.
			// The name is wrapped with ServiceName.create and the icon set to StyledIcon.INVALID.
			// Data at version 93 takes this branch and also the empty-notes branch below, while
			// data at version 100 takes only the notes branch.
			if(in.getDataAppVersionCode() <= 93) {
				String tripNameStr = in.readString();
				StyledIcon.readTripNameStyleLegacy(in);
				this.tripName = ServiceName.create(tripNameStr);
				styledIcon = StyledIcon.INVALID;
			} else {
				this.tripName = in.readObject(ServiceName.CREATOR);
				styledIcon = in.readObject(StyledIcon.CREATOR);
			}

			this.symbolNotes = in.readImmutableList(Note.CREATOR);
			// tripStopNotes did not exist in data at version 111 or below, so an empty list is
			// used instead of null. save always writes it.
			if(in.getDataAppVersionCode() <= 111) {
				this.tripStopNotes = ImmutableList.of();
			} else {
				this.tripStopNotes = in.readImmutableList(Note.CREATOR);
			}
			this.direction = in.readString();

			this.onlineInfoSpec = in.readOptParcelableWithName();

			this.inmiteSmsTicketArea = in.readString();
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(tripId, flags);
			out.write(arrival);
			out.write(tripName, flags);
			out.write(styledIcon, flags);
			out.write(symbolNotes, flags);
			out.write(tripStopNotes, flags);
			out.write(direction);
			out.writeOptWithName(onlineInfoSpec, flags);
			out.write(inmiteSmsTicketArea);
		}

		/**
		 * Chooses the stop's arrival time when this entry is an arrival and its departure time
		 * otherwise, both taken from tripId.
		 */
		public DateTime getDateTime() {
			return arrival ? tripId.getStopDateTimeArr() : tripId.getStopDateTimeDep();
		}
	}

	// Paged preview request. pageInd selects the page and takes part in equality, so each page of
	// the same query is a distinct key.
	public static abstract class FdGetStopPreviewsParam extends Param {
		public final FdAlgId fdAlgId;
		public final CmnPlaces.IPlaceId placeId;
		public final IPlaceId dirId; // optional
		public final LocPoint currentLocPoint;
		public final DateTime startDateTime;
		public final boolean arrivals;
		public final boolean groupByStops;
		public final int pageInd;


		public FdGetStopPreviewsParam(FdAlgId fdAlgId, CmnPlaces.IPlaceId placeId, IPlaceId dirId, LocPoint currentLocPoint, DateTime startDateTime, boolean arrivals, boolean groupByStops, int pageInd) {
			this.fdAlgId = fdAlgId;
			this.placeId = placeId;
			this.dirId = dirId;
			this.currentLocPoint = currentLocPoint;
			this.startDateTime = CmnDateTimeUtils.roundToMinute(startDateTime);
			this.arrivals = arrivals;
			this.groupByStops = groupByStops;
			this.pageInd = pageInd;
		}

		public FdGetStopPreviewsParam(ApiDataInput in) {
			this.fdAlgId = in.readParcelableWithName();
			this.placeId = in.readParcelableWithName();
			this.dirId = in.readOptParcelableWithName();
			this.currentLocPoint = in.readObject(LocPoint.CREATOR);
			this.startDateTime = in.readDateTime();
			this.arrivals = in.readBoolean();
			this.groupByStops = in.readBoolean();
			this.pageInd = in.readInt();
		}

		@Override public void save(ApiDataOutput out, int flags) {
			out.writeWithName(fdAlgId, flags);
			out.writeWithName(placeId, flags);
			out.writeOptWithName(dirId, flags);
			out.write(currentLocPoint, flags);
			out.write(startDateTime);
			out.write(arrivals);
			out.write(groupByStops);
			out.write(pageInd);
		}

		/**
		 * An error result has a null stops list and moreResults false, which is the same state the
		 * reading constructor produces for invalid results.
		 */
		@Override public FdGetStopPreviewsResult createErrorResult(ITaskError error) {
			return new FdGetStopPreviewsResult(this, error, fdAlgId, null, false);
		}

		@Override public int hashCode() {
			int result = 17;
			result = 29 * result + hashCodeCheckNull(fdAlgId);
			result = 29 * result + hashCodeCheckNull(placeId);
			result = 29 * result + hashCodeCheckNull(dirId);
			result = 29 * result + hashCodeCheckNull(currentLocPoint);
			result = 29 * result + hashCodeCheckNull(startDateTime);
			result = 29 * result + (arrivals ? 1 : 0);
			result = 29 * result + (groupByStops ? 1 : 0);
			// pageInd is added as is. With all other fields equal, the hashes of pages 0 and 1
			// differ by exactly 1.
			result = 29 * result + pageInd;
			return result;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof FdGetStopPreviewsParam)) return false;

			FdGetStopPreviewsParam other = (FdGetStopPreviewsParam)o;
			return other != null &&
				equalsCheckNull(fdAlgId, other.fdAlgId) &&
				equalsCheckNull(placeId, other.placeId) &&
				equalsCheckNull(dirId, other.dirId) &&
				equalsCheckNull(currentLocPoint, other.currentLocPoint) &&
				equalsCheckNull(startDateTime, other.startDateTime) &&
				arrivals == other.arrivals &&
				groupByStops == other.groupByStops &&
				pageInd == other.pageInd
			;
		}

		/**
		 * Copies the request with a new algorithm id and page index through the context's factory,
		 * keeping every other field.
		 */
		public FdGetStopPreviewsParam cloneWithAlgIdAndPageInd(IContext context, FdAlgId newFdAlgId, int newPageInd) {
			return context.getFactory().createFdGetStopPreviewsParam(newFdAlgId, placeId, dirId, currentLocPoint, startDateTime, arrivals, groupByStops, newPageInd);
		}

		/**
		 * Swaps only the start time and keeps the current pageInd.
		 */
		public FdGetStopPreviewsParam clone(IContext context, DateTime newDt) {
			return context.getFactory().createFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, newDt, arrivals, groupByStops, pageInd);
		}

		public FdGetStopPreviewsParam clone(IContext context, boolean newArrivals) {
			return context.getFactory().createFdGetStopPreviewsParam(fdAlgId, placeId, dirId, currentLocPoint, startDateTime, newArrivals, groupByStops, pageInd);
		}
	}

	// Result of a preview page. moreResults, like stops, is serialized only when the result is
	// valid.
	public static class FdGetStopPreviewsResult extends Result<FdGetStopPreviewsParam> {
		public static final ApiCreator<FdGetStopPreviewsResult> CREATOR = new ApiCreator<FdGetStopPreviewsResult>() {
			@Override public FdGetStopPreviewsResult create(ApiDataInput in) {
				return new FdGetStopPreviewsResult(in);
			}

			@Override public FdGetStopPreviewsResult[] newArray(int size) {
				return new FdGetStopPreviewsResult[size];
			}
		};

		public final FdAlgId fdAlgId;
		public final ImmutableList<FdStopPreview> stops; // null on error
		public final boolean moreResults;


		public FdGetStopPreviewsResult(FdGetStopPreviewsParam params, ITaskError error, FdAlgId fdAlgId, ImmutableList<FdStopPreview> stops, boolean moreResults) {
			super(params, error);
			this.fdAlgId = fdAlgId;
			this.stops = stops;
			this.moreResults = moreResults;
		}

		/**
		 * The else branch gives the final fields defined values for error results, because nothing
		 * past fdAlgId was written for them.
		 */
		public FdGetStopPreviewsResult(ApiDataInput in) {
			super(in);
			this.fdAlgId = in.readParcelableWithName();
			if(isValidResult()) {
				this.stops = in.readImmutableList(FdStopPreview.CREATOR);
				this.moreResults = in.readBoolean();
			} else {
				this.stops = null;
				this.moreResults = false;
			}
		}

		@Override public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			out.writeWithName(fdAlgId, flags);
			if(isValidResult()) {
				out.write(stops, flags);
				out.write(moreResults);
			}
		}
	}

	// A stop with its name, location and the trips shown for it; it serves as an IPlace keyed by
	// groupPoiId.
	public static class FdStopPreview extends ApiParcelable implements IPlace {
		public static final ApiCreator<FdStopPreview> CREATOR = new ApiCreator<FdStopPreview>() {
			@Override public FdStopPreview create(ApiDataInput in) {
				return new FdStopPreview(in);
			}

			@Override public FdStopPreview[] newArray(int size) {
				return new FdStopPreview[size];
			}
		};

		public final GroupPoiId groupPoiId;
		public final String name;
		public final LocPoint locPoint;
		public final ImmutableList<FdTrip> trips;


		public FdStopPreview(GroupPoiId groupPoiId, String name, LocPoint locPoint, ImmutableList<FdTrip> trips) {
			this.groupPoiId = groupPoiId;
			this.name = name;
			this.locPoint = locPoint;
			this.trips = trips;
		}

		public FdStopPreview(ApiDataInput in) {
			// Unlike FdStation and FdTrip, this type converts no legacy data. Input at version 93
			// or below is rejected with ApiIncompatibleDataVersion.
			if(in.getDataAppVersionCode() <= 93) {
				throw new ApiIncompatibleDataVersion();
			}

			// GroupPoiId and LocPoint are read through their own constructors, paired with save
			// calling groupPoiId.save and locPoint.save directly instead of out.write. This layout
			// must stay matched between the two methods.
			this.groupPoiId = new GroupPoiId(in);
			this.name = in.readString();
			this.locPoint = new LocPoint(in);
			// Each nested FdTrip is read with its own version checks, so older trip layouts inside
			// a preview are still converted.
			this.trips = in.readImmutableList(FdTrip.CREATOR);
		}

		@Override public void save(ApiDataOutput out, int flags) {
			groupPoiId.save(out, flags);
			out.write(name);
			locPoint.save(out, flags);
			out.write(trips, flags);
		}

		@Override public IPlaceId getPlaceId() {
			return groupPoiId;
		}

		@Override public String getName(IContext context) {
			return name;
		}
	}
}
