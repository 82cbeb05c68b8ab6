/*
 * Immutable value objects for the public API: locations, points of interest, stops, vehicles,
 * trips, trip stops, notes and full trip details. Most classes can be built three ways: from base
 * timetable data addressed by indexes (with a language index for texts and a screen density for
 * icons), from explicit field values, or from an ApiDataInput stream. Each save writes fields in
 * exactly the order the stream constructor reads them back, so the two must change together.
 * Locations start with an int tag so ApiLocation.create can pick the subclass. Trip details also
 * derive cumulative distances and a polyline of intermediate points from ride edges.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;

import com.bellenor.tt.transit.android.cg.base.BaseCommon;
import com.bellenor.tt.transit.android.cg.base.BaseTtBase;
import com.bellenor.tt.transit.android.cg.base.BaseTtComp;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.joda.time.Duration;

/**
 * Holder for the nested API value classes; it has no state of its own.
 */
public class ApiCommon {

	/**
	 * Immutable pair of two values of independent types; the constructor checks nothing, so either
	 * value may be null.
	 */
	public static class ApiCouple<First, Second> {
		private final First first;
		private final Second second;

		public ApiCouple(First first, Second second) {
			this.first = first;
			this.second = second;
		}

		public First getFirst() {
			return first;
		}

		public Second getSecond() {
			return second;
		}
	}

	/**
	 * Common base of the three location shapes; every subclass writes its DISCRIMINATOR first in
	 * save, which is what lets create(input) dispatch on the first int it reads.
	 */
	public abstract static class ApiLocation extends ApiBase.ApiObject {
		/**
		 * Default name is the center point's latitude and longitude joined by one space, using
		 * Java's double-to-string, so 50.08 and 14.42 give "50.08 14.42" and a whole value such as
		 * 50 gives "50.0".
		 */
		public String getName() {
			final ApiLocPoint locPoint = getCenterLocPoint();
			return locPoint.getLatitude() + " " + locPoint.getLongitude();
		}

		public abstract ApiLocPoint getCenterLocPoint();
		/**
		 * Converts back to the base representation; the inverse of create(BaseCommon.Location).
		 */
		abstract BaseCommon.Location createBase();

		/**
		 * Chooses the API class by the runtime type of the base object; any other type, and null
		 * (instanceof is false for null), ends in a RuntimeException.
		 */
		static ApiLocation create(BaseCommon.Location baseObj) {
			if(baseObj instanceof BaseCommon.LocPoint) return new ApiLocPoint((BaseCommon.LocPoint)baseObj);
			else if(baseObj instanceof BaseCommon.LocLine) return new ApiLocLine((BaseCommon.LocLine)baseObj);
			else if(baseObj instanceof BaseCommon.LocPolygon) return new ApiLocPolygon((BaseCommon.LocPolygon)baseObj);
			throw new RuntimeException();
		}
		/**
		 * Consumes the tag itself (0 point, 1 line, 2 polygon), so the chosen constructor is
		 * called with checkDiscriminator false to avoid reading a second int; any other tag
		 * throws.
		 */
		public static ApiLocation create(ApiDataIO.ApiDataInput input) {
			switch(input.readInt()) {
				case ApiLocPoint.DISCRIMINATOR: return new ApiLocPoint(input, false);
				case ApiLocLine.DISCRIMINATOR: return new ApiLocLine(input, false);
				case ApiLocPolygon.DISCRIMINATOR: return new ApiLocPolygon(input, false);
				default: throw new RuntimeException();
			}
		}
	}

	public static class ApiLocPoint extends ApiLocation {
		/**
		 * Placeholder at latitude 0 and longitude 0, used where a stop has no location
		 * (ApiTripStop.save and getStopLocPoint); equals compares by value, so it cannot be told
		 * apart from a real point at 0,0.
		 */
		public static final ApiLocPoint INVALID = new ApiLocPoint(0, 0);

		/**
		 * Tag written first by save; the three subclasses must keep distinct values that match the
		 * switch in ApiLocation.create.
		 */
		static final int DISCRIMINATOR = 0;

		private final double latitude;
		private final double longitude;

		public ApiLocPoint(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		ApiLocPoint(BaseCommon.LocPoint baseObj) {
			this.latitude = baseObj.getLatitude();
			this.longitude = baseObj.getLongitude();
		}

		/**
		 * Expects the point's own tag in the stream and throws if it is not 0; used for points
		 * nested inside other objects, which were written with save and so carry the tag.
		 */
		public ApiLocPoint(ApiDataIO.ApiDataInput input) {
			this(input, true);
		}

		/**
		 * With checkDiscriminator false the caller has already read the tag; latitude must be read
		 * before longitude to mirror save.
		 */
		ApiLocPoint(ApiDataIO.ApiDataInput input, boolean checkDiscriminator) {
            if(checkDiscriminator && input.readInt() != DISCRIMINATOR) throw new RuntimeException();
			this.latitude = input.readDouble();
			this.longitude = input.readDouble();
		}

		/**
		 * Writes tag, latitude, longitude; screenDensity plays no part because a point holds no
		 * bitmap.
		 */
		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(DISCRIMINATOR);
			output.write(latitude);
			output.write(longitude);
		}

		@Override BaseCommon.LocPoint createBase() {
			return new BaseCommon.LocPoint(latitude, longitude);
		}

		@Override public ApiLocPoint getCenterLocPoint() {
			return this;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		/**
		 * Exact double comparison with ==, with no tolerance: two points whose coordinates differ
		 * only in the last bit are not equal.
		 */
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ApiLocPoint)) return false;
			ApiLocPoint other = (ApiLocPoint)o;
			return latitude == other.latitude && longitude == other.longitude;
		}

		/**
		 * Folds each coordinate's 64-bit pattern into 32 bits by xor of its halves and combines
		 * the two with the 17/31 scheme.
		 */
		@Override public int hashCode() {
			int result = 17;
			long temp = Double.doubleToLongBits(latitude);
			result = 31 * result + (int)(temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(longitude);
			result = 31 * result + (int)(temp ^ (temp >>> 32));
			return result;
		}
	}

	/**
	 * Ordered list of points plus a separately stored center point; the center is taken from the
	 * source or the caller, never computed from the points.
	 */
	public static class ApiLocLine extends ApiLocation {
		static final int DISCRIMINATOR = 1;

		private final ApiLocPoint centerLocPoint;
		private final ImmutableList<ApiLocPoint> locPoints;

		/**
		 * Converts each base point in order and the base center separately.
		 */
		ApiLocLine(BaseCommon.LocLine baseObj) {
			ApiLocPoint[] locPoints = new ApiLocPoint[baseObj.getLocPoints().size()];
			for(int i = 0; i < locPoints.length; i++)
				locPoints[i] = new ApiLocPoint(baseObj.getLocPoints().get(i));

			this.centerLocPoint = new ApiLocPoint(baseObj.getCenterLocPoint());
			this.locPoints = ImmutableList.copyOf(locPoints);
		}

		public ApiLocLine(ApiDataIO.ApiDataInput input) {
			this(input, true);
		}

		/**
		 * After the tag the stream holds the center point (with its own tag, hence check true), an
		 * int count, then that many tagged points; a negative count fails at the array allocation.
		 */
		ApiLocLine(ApiDataIO.ApiDataInput input, boolean checkDiscriminator) {
			if(checkDiscriminator && input.readInt() != DISCRIMINATOR) throw new RuntimeException();
			this.centerLocPoint = new ApiLocPoint(input, true);
			ApiLocPoint[] locPoints = new ApiLocPoint[input.readInt()];
			for(int i = 0; i < locPoints.length; i++) {
				locPoints[i] = new ApiLocPoint(input, true);
			}
			this.locPoints = ImmutableList.copyOf(locPoints);
		}

		/**
		 * The center is written through its own save so it carries the point tag the reader
		 * checks; writeToDataOutput must produce the count followed by the items, as the stream
		 * constructor reads them.
		 */
		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
            output.write(DISCRIMINATOR);
			centerLocPoint.save(output, screenDensity);
			writeToDataOutput(output, screenDensity, locPoints);
		}

		/**
		 * Copies the collection into an immutable list, so later changes to the caller's
		 * collection do not reach this line; Guava's copyOf throws NullPointerException on a null
		 * element. The center is stored without any check.
		 */
		public ApiLocLine(ApiLocPoint centerLocPoint, Collection<ApiLocPoint> locPoints) {
			this.centerLocPoint = centerLocPoint;
			this.locPoints = ImmutableList.copyOf(locPoints);
		}

		@Override public ApiLocPoint getCenterLocPoint() {
			return centerLocPoint;
		}

		public ImmutableList<ApiLocPoint> getLocPoints() {
			return locPoints;
		}

		/**
		 * Equal only to another line with the same center and the same points in the same order; a
		 * polygon with identical points is never equal because of the instanceof test.
		 */
		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ApiLocLine)) return false;
			ApiLocLine other = (ApiLocLine)o;
			return centerLocPoint.equals(other.getCenterLocPoint()) && Iterables.elementsEqual(this.locPoints, other.locPoints);
		}

		/**
		 * Uses the center and the number of points but not their values; this stays consistent
		 * with equals, since equal lines share both.
		 */
		@Override public int hashCode() {
			int result = 17;
			result = 31 * result + centerLocPoint.hashCode();
			result = 31 * result + locPoints.size();
			return result;
		}

		/**
		 * Rebuilds base points in list order and pairs them with the converted center.
		 */
		BaseCommon.LocLine createBase() {
			BaseCommon.LocPoint[] locPoints = new BaseCommon.LocPoint[this.locPoints.size()];
			for(int i = 0; i < locPoints.length; i++)
				locPoints[i] = this.locPoints.get(i).createBase();
			return new BaseCommon.LocLine(this.centerLocPoint.createBase(), ImmutableList.copyOf(locPoints));
		}
	}

	/**
	 * Same structure and stream layout as ApiLocLine but with tag 2, kept as its own type so a
	 * polygon and a line over the same points stay distinct.
	 */
	public static class ApiLocPolygon extends ApiLocation {
		static final int DISCRIMINATOR = 2;

		private final ApiLocPoint centerLocPoint;
		private final ImmutableList<ApiLocPoint> locPoints;

		ApiLocPolygon(BaseCommon.LocPolygon baseObj) {
			ApiLocPoint[] locPoints = new ApiLocPoint[baseObj.getLocPoints().size()];
			for(int i = 0; i < locPoints.length; i++)
				locPoints[i] = new ApiLocPoint(baseObj.getLocPoints().get(i));

			this.centerLocPoint = new ApiLocPoint(baseObj.getCenterLocPoint());
			this.locPoints = ImmutableList.copyOf(locPoints);
		}

		public ApiLocPolygon(ApiDataIO.ApiDataInput input) {
			this(input, true);
		}

		/**
		 * Layout after tag 2: tagged center point, int count, then that many tagged points.
		 */
		ApiLocPolygon(ApiDataIO.ApiDataInput input, boolean checkDiscriminator) {
			if(checkDiscriminator && input.readInt() != DISCRIMINATOR) throw new RuntimeException();
			this.centerLocPoint = new ApiLocPoint(input, true);
			ApiLocPoint[] locPoints = new ApiLocPoint[input.readInt()];
			for(int i = 0; i < locPoints.length; i++) {
				locPoints[i] = new ApiLocPoint(input, true);
			}
			this.locPoints = ImmutableList.copyOf(locPoints);
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(DISCRIMINATOR);
            centerLocPoint.save(output, screenDensity);
			writeToDataOutput(output, screenDensity, locPoints);
		}

		public ApiLocPolygon(ApiLocPoint centerLocPoint, Collection<ApiLocPoint> locPoints) {
			this.centerLocPoint = centerLocPoint;
			this.locPoints = ImmutableList.copyOf(locPoints);
		}

		@Override public ApiLocPoint getCenterLocPoint() {
			return centerLocPoint;
		}

		public ImmutableList<ApiLocPoint> getLocPoints() {
			return locPoints;
		}

		@Override public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof ApiLocPolygon)) return false;
			ApiLocPolygon other = (ApiLocPolygon)o;
			return centerLocPoint.equals(other.getCenterLocPoint()) && Iterables.elementsEqual(this.locPoints, other.locPoints);
		}

		/**
		 * Like the line's hash, only the center and the point count take part.
		 */
		@Override public int hashCode() {
			int result = 17;
			result = 31 * result + centerLocPoint.hashCode();
			result = 31 * result + locPoints.size();
			return result;
		}

		BaseCommon.LocPolygon createBase() {
			BaseCommon.LocPoint[] locPoints = new BaseCommon.LocPoint[this.locPoints.size()];
			for(int i = 0; i < locPoints.length; i++)
				locPoints[i] = this.locPoints.get(i).createBase();
			return new BaseCommon.LocPolygon(this.centerLocPoint.createBase(), ImmutableList.copyOf(locPoints));
		}
	}

	/**
	 * Point of interest: numeric id, localized full name, optional location and an ordered list of
	 * notes.
	 */
	public static class ApiPoi extends ApiBase.ApiObject {
		private final int id;
		private final String name;
		private final ApiLocation location;
		private final ImmutableList<ApiPoiNote> notes;

		/**
		 * Reads the POI table of the base timetable at (poiCatIndex, poiIndex); the name is
		 * generated for langIndex, the location is null when the base has none, and each note is
		 * built with the same indexes and screen density.
		 */
		ApiPoi(BaseTtBase.TtBase ttBase, int poiCatIndex, int poiIndex, int langIndex, int screenDensity) {
			BaseTtBase.TtBase.PoiCats.Pois p = ttBase.getPoiCats().getPois();

			this.id = p.getId(poiCatIndex, poiIndex);
			this.name = p.generateFullName(poiCatIndex, poiIndex, langIndex);

			BaseCommon.Location l = p.getLocation(poiCatIndex, poiIndex);
			this.location = l == null ? null : ApiLocation.create(l);

			ApiPoiNote[] n = new ApiPoiNote[p.getNotes().getLength(poiCatIndex, poiIndex)];
			for(int poiNoteIndex = 0; poiNoteIndex < n.length; poiNoteIndex++)
				n[poiNoteIndex] = new ApiPoiNote(ttBase, poiCatIndex, poiIndex, poiNoteIndex, langIndex, screenDensity);
			this.notes = ImmutableList.copyOf(n);
		}

		public ApiPoi(int id, String name, ApiLocation location, ImmutableList<ApiPoiNote> notes) {
			this.id = id;
			this.name = name;
			this.location = location;
			this.notes = notes;
		}

		/**
		 * Stream layout: id, name, a presence flag, the tagged location only when the flag is true
		 * (read through ApiLocation.create), a note count, then the notes.
		 */
		public ApiPoi(ApiDataIO.ApiDataInput input) {
			this.id = input.readInt();
			this.name = input.readString();
			this.location = input.readBoolean() ? ApiLocation.create(input) : null;

			ApiPoiNote[] notes = new ApiPoiNote[input.readInt()];
			for(int i = 0; i < notes.length; i++)
				notes[i] = new ApiPoiNote(input);
			this.notes = ImmutableList.copyOf(notes);
		}

		/**
		 * write(boolean) returns the flag it wrote, so the location follows only when present,
		 * matching the readBoolean in the stream constructor.
		 */
		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(id);
			output.write(name);
			if(output.write(location != null)) location.save(output, screenDensity);
			writeToDataOutput(output, screenDensity, notes);
		}

		public int getId() {
			return id;
		}

		public ApiLocation getLocation() {
			return location;
		}

		public ImmutableList<ApiPoiNote> getNotes() {
			return notes;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * One note attached to a point of interest: type, localized symbol and text, an optional icon,
	 * a font character and flags, all taken as stored.
	 */
	public static class ApiPoiNote extends ApiBase.ApiObject
	{
		private final int type;
		private final String symbol, text;
		private final Bitmap icon;
		private final int ttFontChar;
		private final int flags;

		public ApiPoiNote(int type, String symbol, String text, Bitmap icon, int ttFontChar, int flags) {
			this.type = type;
			this.symbol = symbol;
			this.text = text;
			this.icon = icon;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
		}

		/**
		 * An icon index below zero means no icon and gives null; otherwise the image is loaded
		 * from the base timetable at the given screen density.
		 */
		ApiPoiNote(BaseTtBase.TtBase ttBase, int poiCatIndex, int poiIndex, int poiNoteIndex, int langIndex, int screenDensity) {
			BaseTtBase.TtBase.PoiCats.Pois.Notes n = ttBase.getPoiCats().getPois().getNotes();

			this.type = n.getType(poiCatIndex, poiIndex, poiNoteIndex);
			this.symbol = n.getSymbol(poiCatIndex, poiIndex, poiNoteIndex, langIndex);
			this.text = n.getText(poiCatIndex, poiIndex, poiNoteIndex, langIndex);
			final int iconIndex = n.getIconIndex(poiCatIndex, poiIndex, poiNoteIndex);
			this.icon = iconIndex < 0 ? null : Utility.loadImageFromTtBase(iconIndex, ttBase, screenDensity);
			this.ttFontChar = n.getTtFontChar(poiCatIndex, poiIndex, poiNoteIndex);
			this.flags = n.getFlags(poiCatIndex, poiIndex, poiNoteIndex);
		}

		/**
		 * Java evaluates the arguments left to right, so the reads follow save order: type,
		 * symbol, text, icon flag, the bitmap only when the flag is true, font character, flags.
		 */
		public ApiPoiNote(ApiDataIO.ApiDataInput input) {
			this(input.readInt(), input.readString(), input.readString(),
				 input.readBoolean() ? input.readBitmap() : null, input.readInt(), input.readInt());
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(type);
			output.write(symbol);
			output.write(text);
			if(output.write(icon != null)) output.write(icon, screenDensity);
			output.write(ttFontChar);
			output.write(flags);
		}

		public int getType() {
			return type;
		}

		public String getSymbol() {
			return symbol;
		}

		public String getText() {
			return text;
		}

		public int getTtFontChar() {
			return ttFontChar;
		}

		public Bitmap getIcon() {
			return icon;
		}

		public int getFlags() {
			return flags;
		}
	}

	/**
	 * Stop identified by a string id, with its descriptive data held in a POI; the stop's name is
	 * the POI's name.
	 */
	public static class ApiStop extends ApiBase.ApiObject {
		private final String id;
		private final ApiPoi poi;

		/**
		 * The id comes from Converter.getStopId with the timetable definition and stop index; the
		 * POI is found through the stop's POI category and index.
		 */
		ApiStop(BaseTtBase.TtBase ttBase, int stopIndex, int langIndex, int screenDensity) {
			BaseTtBase.TtBase.Stops s = ttBase.getStops();

			this.id = Utility.Converter.getStopId(ttBase.getTtDef(), stopIndex);
			this.poi = new ApiPoi(ttBase, s.getPoiCatInd(stopIndex), s.getPoiInd(stopIndex), langIndex, screenDensity);
		}

		public ApiStop(String id, ApiPoi poi) {
			this.id = id;
			this.poi = poi;
		}

		/**
		 * The id is read before the POI, matching save, because constructor arguments are
		 * evaluated in order.
		 */
		public ApiStop(ApiDataIO.ApiDataInput input) {
			this(input.readString(), new ApiPoi(input));
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(id);
			poi.save(output, screenDensity);
		}

		public String getId() {
			return id;
		}

		public ApiPoi getPoi() {
			return poi;
		}

		public String getName() { return poi.getName(); }
	}

	/**
	 * Vehicle category with id, localized name, color and icon.
	 */
	public static class ApiVehicleCat extends ApiBase.ApiObject {
		private final int id;
		private final String name;
		private final int color;
		private final Bitmap icon;

		/**
		 * The stored color passes through convertColor; unlike the notes, the icon index is used
		 * without a negative check.
		 */
		ApiVehicleCat(BaseTtBase.TtBase ttBase, int vehicleCatIndex, int langIndex, int screenDensity) {
			BaseTtBase.TtBase.VehicleCats v = ttBase.getVehicleCats();

			this.id = v.getId(vehicleCatIndex);
			this.name = v.getName(vehicleCatIndex, langIndex);
			this.color = Utility.Converter.convertColor(v.getColor(vehicleCatIndex));
			this.icon = Utility.loadImageFromTtBase(v.getIconIndex(vehicleCatIndex), ttBase, screenDensity);
		}

		public ApiVehicleCat(int id, String name, int color, Bitmap icon) {
			this.id = id;
			this.name = name;
			this.color = color;
			this.icon = icon;
		}

		/**
		 * No presence flag precedes the bitmap, matching save, which writes the icon directly.
		 */
		public ApiVehicleCat(ApiDataIO.ApiDataInput input) {
			this(input.readInt(), input.readString(), input.readInt(), input.readBitmap());
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(id);
			output.write(name);
			output.write(color);
			output.write(icon, screenDensity);
		}

		public int getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public int getColor() {
			return color;
		}
		public Bitmap getIcon() {
			return icon;
		}
	}

	/**
	 * Vehicle with its category, localized abbreviation and name.
	 */
	public static class ApiVehicle extends ApiBase.ApiObject {
		private final ApiVehicleCat vehicleCat;
		private final String abbrev;
		private final String name;

		/**
		 * The category is resolved through the vehicle's category index and built in full, so each
		 * vehicle carries its own category object.
		 */
		ApiVehicle(BaseTtBase.TtBase ttBase, int vehicleIndex, int langIndex, int screenDensity) {
			BaseTtBase.TtBase.Vehicles v = ttBase.getVehicles();

			this.vehicleCat = new ApiVehicleCat(ttBase, v.getVehicleCatIndex(vehicleIndex), langIndex, screenDensity);
			this.abbrev = v.getAbbrev(vehicleIndex, langIndex);
			this.name = v.getName(vehicleIndex, langIndex);
		}

		public ApiVehicle(ApiVehicleCat vehicleCat, String abbrev, String name) {
			this.vehicleCat = vehicleCat;
			this.abbrev = abbrev;
			this.name = name;
		}

		/**
		 * Category fields come first, then abbreviation, then name, as save writes them.
		 */
		public ApiVehicle(ApiDataIO.ApiDataInput input) {
			this(new ApiVehicleCat(input), input.readString(), input.readString());
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			vehicleCat.save(output, screenDensity);
			output.write(abbrev);
			output.write(name);
		}

		public ApiVehicleCat getVehicleCat() {
			return vehicleCat;
		}
		public String getAbbrev() {
			return abbrev;
		}
		public String getName() {
			return name;
		}
	}

	/**
	 * Trip summary: vehicle, timetable identifier, encoded trip id, name, delay-info flag, and its
	 * first and last stops.
	 */
	public static class ApiTrip extends ApiBase.ApiObject{
		private final ApiVehicle vehicle;
		private final String TtIdent;
		private final String id;
		private final String name;
		private final boolean hasDelayInfo;
		private final ApiTripStop tripStopFirst, tripStopLast;

		/**
		 * The vehicle is reached through the trip's path; the id is encoded from the timetable
		 * identifier, version date-time and trip index. First and last stops use indexes 0 and
		 * length minus 1, so a 5-stop trip uses 0 and 4, and a one-stop trip uses 0 for both; they
		 * use the per-stop distance from the trip table.
		 */
		ApiTrip(BaseTtComp.TtComp ttComp, int tripIndex, int langIndex, int screenDensity) {
			BaseTtComp.TtComp.Trips t = ttComp.getTrips();

			this.vehicle = new ApiVehicle(ttComp.getTtBase(), ttComp.getTripPaths().getVehicleIndex(
					t.getTripPathIndex(tripIndex)), langIndex, screenDensity);
			this.TtIdent = ttComp.getTtBase().getTtDef().getIdent();
			this.id = new Utility.TripId(TtIdent, ttComp.getTtBase().getTtDef().getVersionDateTime(), tripIndex).encodeTripId();
			this.name = t.getFullName(tripIndex, langIndex);
			this.hasDelayInfo = t.getHasDelayInfo(tripIndex);
			this.tripStopFirst = new ApiTripStop(ttComp, tripIndex, 0, langIndex, screenDensity);
			this.tripStopLast = new ApiTripStop(ttComp, tripIndex, t.getStops().getLength(tripIndex) - 1, langIndex, screenDensity);
		}

		public ApiTrip(ApiVehicle vehicle, String TtIdent, String id, String name, boolean hasDelayInfo,
				ApiTripStop tripStopFirst, ApiTripStop tripStopLast) {
			this.vehicle = vehicle;
			this.TtIdent = TtIdent;
			this.id = id;
			this.name = name;
			this.hasDelayInfo = hasDelayInfo;
			this.tripStopFirst = tripStopFirst;
			this.tripStopLast = tripStopLast;
		}

		/**
		 * Vehicle, identifier, id, name and flag are read before the two stops, matching save
		 * order.
		 */
		public ApiTrip(ApiDataIO.ApiDataInput input) {
			this(new ApiVehicle(input), input.readString(), input.readString(), input.readString(), input.readBoolean(),
					new ApiTripStop(input), new ApiTripStop(input));
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			vehicle.save(output, screenDensity);
			output.write(TtIdent);
			output.write(id);
			output.write(name);
			output.write(hasDelayInfo);
			tripStopFirst.save(output, screenDensity);
			tripStopLast.save(output, screenDensity);
		}

		public ApiVehicle getVehicle() {
			return vehicle;
		}
		public String getTtIdent() {
			return TtIdent;
		}
		public String getId() {
			return id;
		}
		public String getName() {
			return name;
		}
		public boolean getHasDelayInfo() {
			return hasDelayInfo;
		}
		public ApiTripStop getTripStopFirst() {
			return tripStopFirst;
		}
		public ApiTripStop getTripStopLast() {
			return tripStopLast;
		}
	}

	/**
	 * One stop of a trip: its position in the trip, the stop, arrival and departure times,
	 * distance, the stop's point (null when unknown) and its notes.
	 */
	public static class ApiTripStop extends ApiBase.ApiObject {
		private final int index;
		private final ApiStop stop;
		private final Duration inTime, outTime;
		private final int distance;
		private final ApiLocPoint locPoint;
		private final ImmutableList<ApiTripStopNote> tripStopNotes;

		/**
		 * Takes the distance from the trip stop table; ApiTripDetail uses the other constructor to
		 * pass its own cumulative value.
		 */
		ApiTripStop(BaseTtComp.TtComp ttComp, int tripIndex, int tripStopIndex, int langIndex, int screenDensity) {
			this(ttComp, tripIndex, tripStopIndex, ttComp.getTrips().getStops().getDistance(tripIndex, tripStopIndex), langIndex, screenDensity);
		}
		/**
		 * The point is the center of the stop's POI location, or null when the POI has none; the
		 * stop index links the trip's stop position to the base stop table, which gives the POI
		 * category and index.
		 */
		ApiTripStop(BaseTtComp.TtComp ttComp, int tripIndex, int tripStopIndex, int distance, int langIndex, int screenDensity) {
			BaseTtComp.TtComp.Trips t = ttComp.getTrips();
			BaseTtComp.TtComp.Trips.Stops ts = t.getStops();
			BaseTtBase.TtBase.Stops s = ttComp.getTtBase().getStops();
			BaseTtComp.TtComp.Trips.Stops.Notes n = ts.getNotes();

			int stopIndex = ts.getStopIndex(tripIndex, tripStopIndex);

			int poiCatIndex = s.getPoiCatInd(stopIndex);
			int poiIndex = s.getPoiInd(stopIndex);

			BaseCommon.Location l = ttComp.getTtBase().getPoiCats().getPois().getLocation(poiCatIndex, poiIndex);
			ApiLocPoint locPoint = l == null ? null : new ApiLocPoint(l.getCenterLocPoint());

			ApiTripStopNote[] tripStopNotes = new ApiTripStopNote[n.getLength(tripIndex, tripStopIndex)];
			for(int tripStopNoteIndex = 0; tripStopNoteIndex < tripStopNotes.length; tripStopNoteIndex++)
				tripStopNotes[tripStopNoteIndex] = new ApiTripStopNote(ttComp, tripIndex, tripStopIndex, tripStopNoteIndex, langIndex, screenDensity);

			this.index = tripStopIndex;
			this.stop = new ApiStop(ttComp.getTtBase(), stopIndex, langIndex, screenDensity);
			this.inTime = ts.getInTime(tripIndex, tripStopIndex);
			this.outTime = ts.getOutTime(tripIndex, tripStopIndex);
			this.distance = distance;
			this.locPoint = locPoint;
			this.tripStopNotes = ImmutableList.copyOf(tripStopNotes);
		}

		public ApiTripStop(int index, ApiStop stop, Duration inTime, Duration outTime, int distance, ApiLocPoint locPoint, ImmutableList<ApiTripStopNote> tripStopNotes) {
			this.index = index;
			this.stop = stop;
			this.inTime = inTime;
			this.outTime = outTime;
			this.distance = distance;
			this.locPoint = locPoint;
			this.tripStopNotes = tripStopNotes;
		}

		/**
		 * The point is read with a tag check; because save writes INVALID in place of null, a stop
		 * read back from a stream holds INVALID rather than null.
		 */
		public ApiTripStop(ApiDataIO.ApiDataInput input) {
			this.index = input.readInt();
			this.stop = new ApiStop(input);
			// Times travel as milliseconds, rebuilt with Duration(long) to match getMillis in
			// save.
			this.inTime = new Duration(input.readLong());
			this.outTime = new Duration(input.readLong());
			this.distance = input.readInt();
			this.locPoint = new ApiLocPoint(input);

			ApiTripStopNote[] tripStopNotes = new ApiTripStopNote[input.readInt()];
			for(int i = 0; i < tripStopNotes.length; i++)
				tripStopNotes[i] = new ApiTripStopNote(input);
			this.tripStopNotes = ImmutableList.copyOf(tripStopNotes);
		}

		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(index);
			stop.save(output, screenDensity);
			output.write(inTime.getMillis());
			output.write(outTime.getMillis());
			output.write(distance);
			(locPoint == null ? ApiLocPoint.INVALID : locPoint).save(output, screenDensity);
			writeToDataOutput(output, screenDensity, tripStopNotes);
		}

		public int getIndex() {
			return index;
		}
		public ApiStop getStop() {
			return stop;
		}
		public Duration getInTime() {
			return inTime;
		}
		public Duration getOutTime() {
			return outTime;
		}
		public int getDistance() {
			return distance;
		}
		public ApiLocPoint getLocPoint() {
			return locPoint;
		}
		public ImmutableList<ApiTripStopNote> getTripStopNotes() {
			return tripStopNotes;
		}
	}

	/**
	 * Note on one trip stop; same fields and stream layout as ApiPoiNote, but read from the
	 * compiled timetable's trip stop notes, with icons loaded from it too.
	 */
	public static class ApiTripStopNote extends ApiBase.ApiObject {
		private final int type;
		private final String symbol;
		private final String text;
		private final Bitmap icon;
		private final int ttFontChar;
		private final int flags;

		ApiTripStopNote(BaseTtComp.TtComp ttComp, int tripIndex, int tripStopIndex,
						int tripStopNoteIndex, int langIndex, int screenDensity) {
			BaseTtComp.TtComp.Trips.Stops.Notes n = ttComp.getTrips().getStops().getNotes();

			this.type = n.getType(tripIndex, tripStopIndex, tripStopNoteIndex);
			this.symbol = n.getSymbol(tripIndex, tripStopIndex, tripStopNoteIndex, langIndex);
			this.text = n.getText(tripIndex, tripStopIndex, tripStopNoteIndex, langIndex);
			final int iconIndex = n.getIconIndex(tripIndex, tripStopIndex, tripStopNoteIndex);
			// An icon index below zero gives no icon.
			this.icon = iconIndex < 0 ? null : Utility.loadImageFromTtComp(iconIndex, ttComp, screenDensity);
			this.ttFontChar = n.getTtFontChar(tripIndex, tripStopIndex, tripStopNoteIndex);
			this.flags = n.getFlags(tripIndex, tripStopIndex, tripStopNoteIndex);
		}

		public ApiTripStopNote(int type, String symbol, String text, Bitmap icon, int ttFontChar, int flags) {
			this.type = type;
			this.symbol = symbol;
			this.text = text;
			this.icon = icon;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
		}

		public ApiTripStopNote(ApiDataIO.ApiDataInput input) {
			this(input.readInt(), input.readString(), input.readString(), input.readBoolean() ? input.readBitmap() : null,
                    input.readInt(), input.readInt());
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(type);
			output.write(symbol);
			output.write(text);
			if (output.write(icon != null)) output.write(icon, screenDensity);
			output.write(ttFontChar);
			output.write(flags);
		}

		public int getType() {
			return type;
		}
		public String getSymbol() {
			return symbol;
		}
		public String getText() {
			return text;
		}
		public Bitmap getIcon() {
			return icon;
		}
		public int getTtFontChar() {
			return ttFontChar;
		}
		public int getFlags() {
			return flags;
		}
	}

	/**
	 * Full trip: summary, every stop, trip notes, a polyline of intermediate points and, per stop,
	 * the index in that polyline where the stop's part begins.
	 */
	public static class ApiTripDetail extends ApiBase.ApiObject {
		private final ApiTrip trip;
		private final ImmutableList<ApiTripStop> tripStops;
		private final ImmutableList<Integer> tripStopsToIntermPoints;
		private final ImmutableList<ApiLocPoint> intermPoints;
		private final ImmutableList<ApiTripNote> tripNotes;

		ApiTripDetail(BaseTtComp.TtComp ttComp, int tripIndex, int langIndex, int screenDensity) {
			BaseTtComp.TtComp.Trips t = ttComp.getTrips();

			// Cumulative distances per stop, or null when any ride edge lacks a distance; in that
			// case every stop gets -1.
			final int[] distances = getDistances(ttComp, tripIndex);
			ApiTripStop[] tripStops = new ApiTripStop[t.getStops().getLength(tripIndex)];
			for(int tripStopIndex = 0; tripStopIndex < tripStops.length; tripStopIndex++)
				tripStops[tripStopIndex] = new ApiTripStop(ttComp, tripIndex, tripStopIndex, distances == null ? -1 : distances[tripStopIndex], langIndex, screenDensity);

			ApiTripNote[] tripNotes = new ApiTripNote[t.getNotes().getLength(tripIndex)];
			for(int tripNoteIndex = 0; tripNoteIndex < tripNotes.length; tripNoteIndex++)
				tripNotes[tripNoteIndex] = new ApiTripNote(ttComp, tripIndex, tripNoteIndex, langIndex, screenDensity);

			this.trip = new ApiTrip(ttComp, tripIndex, langIndex, screenDensity);
			this.tripStops = ImmutableList.copyOf(tripStops);
			this.tripNotes = ImmutableList.copyOf(tripNotes);

			// Ride edges of the trip's path, grouped per ride between consecutive trip stops, and
			// the base stop ride edges used to find each edge's end stop.
			BaseTtComp.TtComp.TripPaths.TripPathRideEdges.ToStopRideEdges tprese = ttComp.getTripPaths().getTripPathRideEdges().getToStopRideEdges();
			BaseTtBase.TtBase.Stops.RideEdges res = ttComp.getTtBase().getStops().getRideEdges();

			int tripPathInd = t.getTripPathIndex(tripIndex);
			int stopInd, stopReInd, tripPathReToSeLength, stopToInd;

			ImmutableList.Builder<ApiLocPoint> intermPoints = new ImmutableList.Builder<ApiLocPoint>();
			int intermPointsCount = 0;
			// Entry i becomes the index in intermPoints where stop i begins; it has one entry per
			// stop.
			Integer[] tripStopsToIntermPoints = new Integer[tripStops.length];

			// Each ride between consecutive stops adds the start point of each of its edges.
			// Example: 3 stops, ride 0 with 2 edges and ride 1 with 1 edge give points p0, p1, p2,
			// then the final end point p3, and the map [0, 2, 3].
			for(int tripPathReInd = 0; tripPathReInd < tripStops.length - 1; tripPathReInd++)
			{
				tripStopsToIntermPoints[tripPathReInd] = intermPointsCount;

				tripPathReToSeLength = tprese.getLength(tripPathInd, tripPathReInd);
				for(int tripPathReToSeInd = 0; tripPathReToSeInd < tripPathReToSeLength; tripPathReToSeInd++)
				{
					stopInd = tprese.getStopInd(tripPathInd, tripPathReInd, tripPathReToSeInd);
					final ApiLocPoint locPoint = getStopLocPoint(ttComp.getTtBase(), stopInd);
					intermPoints.add(locPoint);
					intermPointsCount++;

					// Only on the last edge of the last ride is the end stop of that edge
					// appended, so the final stop closes the polyline once.
					if (tripPathReInd + 2 == tripStops.length && tripPathReToSeInd + 1 == tripPathReToSeLength)
					{
						stopReInd = tprese.getStopReInd(tripPathInd, tripPathReInd, tripPathReToSeInd);
						// The end stop is found from the edge's start stop and its ride-edge index
						// in the base stop table.
						stopToInd = res.getStopToIndex(stopInd, stopReInd);
						final ApiLocPoint locPointTo = getStopLocPoint(ttComp.getTtBase(), stopToInd);

						tripStopsToIntermPoints[tripPathReInd + 1] = intermPointsCount;
						intermPoints.add(locPointTo);
						intermPointsCount++;
					}
				}
			}

			if (intermPoints != null)
			{
				this.intermPoints = intermPoints.build();
				this.tripStopsToIntermPoints = ImmutableList.copyOf(tripStopsToIntermPoints);
			}
			else
			{
				this.intermPoints = null;
				this.tripStopsToIntermPoints = null;
			}
		}

		public ApiTripDetail(ApiTrip trip, ImmutableList<ApiTripStop> tripStops, ImmutableList<Integer> tripStopsToIntermPoints, ImmutableList<ApiLocPoint> intermPoints, ImmutableList<ApiTripNote> tripNotes) {
			this.trip = trip;
			this.tripStops = tripStops;
			this.tripStopsToIntermPoints = tripStopsToIntermPoints;
			this.intermPoints = intermPoints;
			this.tripNotes = tripNotes;
		}

		/**
		 * Stream layout: trip, stop count and stops, note count and notes, a presence flag, then
		 * point count and tagged points and exactly one int per stop with no count of its own.
		 */
		public ApiTripDetail(ApiDataIO.ApiDataInput input) {
			this.trip = new ApiTrip(input);

			ApiTripStop[] tripStops = new ApiTripStop[input.readInt()];
			for(int i = 0; i < tripStops.length; i++)
				tripStops[i] = new ApiTripStop(input);
			ApiTripNote[] tripNotes = new ApiTripNote[input.readInt()];
			for(int i = 0; i < tripNotes.length; i++)
				tripNotes[i] = new ApiTripNote(input);

			this.tripStops = ImmutableList.copyOf(tripStops);
			this.tripNotes = ImmutableList.copyOf(tripNotes);

			if(input.readBoolean())
			{
				ApiLocPoint[] intermPoints = new ApiLocPoint[input.readInt()];
				for(int i = 0; i < intermPoints.length; i++)
					intermPoints[i] = new ApiLocPoint(input);

				// The map's length is taken from the number of stops already read, so stops must
				// be read before this block.
				Integer[] tripStopsToIntermPoints = new Integer[tripStops.length];
				for (int i = 0; i < tripStops.length; i++)
					tripStopsToIntermPoints[i] = input.readInt();

				this.intermPoints = ImmutableList.copyOf(intermPoints);
				this.tripStopsToIntermPoints = ImmutableList.copyOf(tripStopsToIntermPoints);
			}
			else
			{
				this.intermPoints = null;
				this.tripStopsToIntermPoints = null;
			}
		}

		/**
		 * Mirrors the stream constructor's order; the per-stop ints are written without a count
		 * because the reader takes it from the stop list.
		 */
		@Override public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			trip.save(output, screenDensity);
			writeToDataOutput(output, screenDensity, tripStops);
			writeToDataOutput(output, screenDensity, tripNotes);
            if(output.write(this.intermPoints != null)) {
                writeToDataOutput(output, screenDensity, this.intermPoints);
                for(int i : this.tripStopsToIntermPoints) output.write(i);
            }
		}

		/**
		 * Center of the stop's POI location, or INVALID when the POI has none, so the polyline
		 * holds no null points.
		 */
		private static ApiLocPoint getStopLocPoint(BaseTtBase.TtBase ttBase, int stopInd)
		{
			int poiCatInd = ttBase.getStops().getPoiCatInd(stopInd);
			int poiInd = ttBase.getStops().getPoiInd(stopInd);
			BaseCommon.Location l = ttBase.getPoiCats().getPois().getLocation(poiCatInd, poiInd);
			return l == null ? ApiLocPoint.INVALID : new ApiLocPoint(l.getCenterLocPoint());
		}

		/**
		 * Sums ride edge distances into a running total per stop. Example: ride 0 with edges of
		 * 100 and 50 and ride 1 with one edge of 200 give [0, 150, 350].
		 */
		private static int[] getDistances(BaseTtComp.TtComp ttComp, int tripIndex) {
			BaseTtComp.TtComp.Trips t = ttComp.getTrips();
			BaseTtComp.TtComp.TripPaths.TripPathRideEdges.ToStopRideEdges tps = ttComp.getTripPaths().getTripPathRideEdges().getToStopRideEdges();
			BaseTtBase.TtBase.Stops.RideEdges sr = ttComp.getTtBase().getStops().getRideEdges();
			BaseTtComp.TtComp.Trips.Stops ts = t.getStops();

			int distance = 0;
			int tripPathInd = t.getTripPathIndex(tripIndex);
			int stopInd, stopReInd, tmp;

			int[] distances = new int[ts.getLength(tripIndex)];

			distances[0] = distance;
			for(int tripPathReInd = 0; tripPathReInd < ts.getLength(tripIndex) - 1; tripPathReInd++)
			{
				for(int tripPathReToSeInd = 0; tripPathReToSeInd < tps.getLength(tripPathInd, tripPathReInd); tripPathReToSeInd++)
				{
					stopInd = tps.getStopInd(tripPathInd, tripPathReInd, tripPathReToSeInd);
					stopReInd = tps.getStopReInd(tripPathInd, tripPathReInd, tripPathReToSeInd);

					tmp = sr.getDistance(stopInd, stopReInd);
					// A negative edge distance means the distance is unknown, and the whole array
					// is dropped rather than returned partial.
					if (tmp < 0) return null;
					distance += tmp;
				}
				distances[tripPathReInd + 1] = distance;
			}
			return distances;
		}

		public ApiTrip getTrip() {
			return trip;
		}
		public ImmutableList<ApiTripStop> getTripStops() {
			return tripStops;
		}
		public ImmutableList<ApiTripNote> getTripNotes() {
			return tripNotes;
		}
		public ImmutableList<ApiLocPoint> getIntermPoints() {
			return intermPoints;
		}
		public ImmutableList<Integer> getTripStopsToIntermPoints() {
			return tripStopsToIntermPoints;
		}
	}

	/**
	 * Trip-level note; like the stop notes, plus an importance flag.
	 */
	public static class ApiTripNote extends ApiBase.ApiObject {
		private final int type;
		private final String symbol;
		private final String text;
		private final boolean isImportant;
		private final Bitmap icon;
		private final int ttFontChar;
		private final int flags;

		/**
		 * Icons come from the compiled timetable; an index below zero gives none.
		 */
		ApiTripNote(BaseTtComp.TtComp ttComp, int tripIndex, int tripNoteIndex, int langIndex, int screenDensity) {
			BaseTtComp.TtComp.Trips.Notes n = ttComp.getTrips().getNotes();

			this.type = n.getType(tripIndex, tripNoteIndex);
			this.symbol = n.getSymbol(tripIndex, tripNoteIndex, langIndex);
			this.text = n.getText(tripIndex, tripNoteIndex, langIndex);
			this.isImportant = n.getIsImportant(tripIndex, tripNoteIndex);
			final int iconIndex = n.getIconIndex(tripIndex, tripNoteIndex);
			this.icon = iconIndex < 0 ? null : Utility.loadImageFromTtComp(iconIndex, ttComp, screenDensity);
			this.ttFontChar = n.getTtFontChar(tripIndex, tripNoteIndex);
			this.flags = n.getFlags(tripIndex, tripNoteIndex);
		}

		public ApiTripNote(int type, String symbol, String text, boolean isImportant, Bitmap icon, int ttFontChar, int flags) {
			this.type = type;
			this.symbol = symbol;
			this.text = text;
			this.isImportant = isImportant;
			this.icon = icon;
			this.ttFontChar = ttFontChar;
			this.flags = flags;
		}

		/**
		 * The importance flag is read before the icon presence flag, matching save.
		 */
		public ApiTripNote(ApiDataIO.ApiDataInput input) {
			this(input.readInt(), input.readString(), input.readString(), input.readBoolean(), input.readBoolean() ? input.readBitmap() : null,
                    input.readInt(), input.readInt());
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int screenDensity) {
			output.write(type);
			output.write(symbol);
			output.write(text);
			output.write(isImportant);
			if (output.write(icon != null)) output.write(icon, screenDensity);
			output.write(ttFontChar);
			output.write(flags);
		}

		public int getType() {
			return type;
		}
		public String getSymbol() {
			return symbol;
		}
		public String getText() {
			return text;
		}
		public boolean getIsImportant() {
			return isImportant;
		}
		public Bitmap getIcon() {
			return icon;
		}
		public int getTtFontChar() {
			return ttFontChar;
		}
		public int getFlags() {
			return flags;
		}
	}
}
