/*
 * Models map places and their serialization. GroupPoiId identifies a POI by number and flags, and
 * CustomPlace is a place that acts as its own id. PlaceDesc is a stored description with location,
 * icon, timetable idents and vehicles. Each serializable type reads fields in the same order its
 * save method writes them, and is rebuilt through its CREATOR.
 * CustomPlace.getBetterStopWithTransfers sends the locations of candidate stops to the subclass's
 * tryGetDurDists and replaces each stop's time and distance with the returned values.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase.ApiCreator;
import com.bellenor.liban.base.ApiBase.ApiParcelable;
import com.bellenor.liban.base.ApiBase.IApiParcelable;
import com.bellenor.liban.base.ApiDataIO.ApiDataInput;
import com.bellenor.liban.base.ApiDataIO.ApiDataOutput;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDist;
import com.bellenor.tt.cg.an.cmn.CmnClasses.DurDistPolyline;
import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFindJourneysAlg.IFjTransferPlace;
import com.bellenor.tt.cg.an.cmn.CmnTrips.PoiVehicle;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.joda.time.Duration;

public class CmnPlaces
{

	/**
	 * The value getPlaceType reports: GroupPoiId returns GROUP_POI and CustomPlace returns
	 * CUSTOM_PLACE.
	 */
	public enum PlaceType
	{
		GROUP_POI,
		CUSTOM_PLACE
	}


	public interface IPlaceId extends IApiParcelable
	{
		/**
		 * The flags are bit values and can be combined with OR; for example 3 sets both
		 * FLAG_STATION and FLAG_STOP, and GroupPoiId tests each bit with AND.
		 */
		public static final int FLAG_NONE = 0;
		public static final int FLAG_STATION = 1;
		public static final int FLAG_STOP = 2;


		public String getStringId();

		public int getFlags();
		public String getGoogleAnalyticsId();


		public PlaceType getPlaceType();
	}

	public interface ICustomPlace extends IPlaceId, IPlaceDesc
	{
		public DurDistPolyline tryGetDurDistPolyline(IContext context, ITask task, LocPoint from, LocPoint to);

		public <T extends IStopWithTransfer> ImmutableList<T> getBetterStopWithTransfers(IContext context, ITask task, ImmutableList<T> data, LocPoint targetLocPoint);
	}

	/**
	 * Subclasses supply the name, description, location and routing calls, while this class fixes
	 * the defaults: no station id, no vehicles, no small pin, zoom 16, no flags.
	 */
	public static abstract class CustomPlace extends ApiParcelable implements ICustomPlace, IFjTransferPlace
	{

		public static final int DEFAULT_ZOOM_LEVEL = 16;

		public static final String TASK_PROGRESS_START_DISTANCE_MATRIX_PREFIX = CustomPlace.class.getName() + ".TASK_PROGRESS_STATE_START_DISTANCE_MATRIX";
		public static final String TASK_PROGRESS_END_DISTANCE_MATRIX = CustomPlace.class.getName() + ".TASK_PROGRESS_STATE_END_DISTANCE_MATRIX";

		public static final String TASK_PROGRESS_START_DIRECTIONS_PREFIX = CustomPlace.class.getName() + ".TASK_PROGRESS_START_DIRECTIONS_PREFIX";
		public static final String TASK_PROGRESS_END_DIRECTIONS = CustomPlace.class.getName() + ".TASK_PROGRESS_END_DIRECTIONS";


		public PlaceType getPlaceType()
		{
			return PlaceType.CUSTOM_PLACE;
		}

		public GroupPoiId getOptStationId()
		{
			return null;
		}

		public ImmutableList<PoiVehicle> getPoiVehicles()
		{
			return ImmutableList.of();
		}

		public boolean getShowSmallPin()
		{
			return false;
		}

		public int getPrefferedZoomLevel()
		{
			return DEFAULT_ZOOM_LEVEL;
		}

		public int getFlags()
		{
			return FLAG_NONE;
		}


		@Override
		public String toString()
		{
			// Assumes the global context object is an IContext; if it is not, the cast throws
			// ClassCastException.
			return getName((IContext) GlobalContextLib.get());
		}

		/**
		 * The place is its own id, because it implements IPlaceId through ICustomPlace.
		 */
		public CustomPlace getPlaceId()
		{
			return this;
		}



		public abstract String getDesc(IContext context);

		public abstract LocPoint getLocPoint(LocPoint destLocPoint);

		public abstract String getName(IContext context);


		public abstract DurDistPolyline tryGetDurDistPolyline(IContext context, ITask task, LocPoint from, LocPoint to);

		/**
		 * getBetterStopWithTransfers reads element i of the result as the value for fromPoints
		 * element i, so the list must keep that order and be at least as long; null is treated as
		 * failure.
		 */
		protected abstract List<? extends DurDist> tryGetDurDists(IContext context, ITask task, List<? extends LocPoint> fromPoints, LocPoint toPoint);

		/**
		 * Returns the stops in their original order. Stops with an invalid location are passed
		 * through unchanged. Stops among the first 50 of the sort get a clone carrying the new
		 * duration and distance, marked accurate; a stop whose new value is invalid is dropped.
		 * Any other stop is kept as it was. If there is nothing to query, or the query fails, the
		 * input list is returned unchanged.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IStopWithTransfer> ImmutableList<T> getBetterStopWithTransfers(IContext context, ITask task, ImmutableList<T> data, LocPoint targetLocPoint)
		{
			// Only stops with a valid location can be sent in the request.
			ArrayList<T> refStops = new ArrayList<T>();
			for(T item : data)
				if(item.getLocPoint().isValid())
					refStops.add(item);

			// nie je co lepsit
			if(!(refStops.size() > 0) || !getLocPoint(targetLocPoint).isValid())
				return data;

			// Sorts ascending by time span, with ties broken by shorter distance, so the quickest
			// stops get the limited request slots. For example, (5 min, 800 m), (5 min, 300 m) and
			// (3 min, 900 m) sort to 3 min/900 m, 5 min/300 m, 5 min/800 m.
			Collections.sort(refStops, new Comparator<T>() {
				@Override
				public int compare(T o1, T o2)
				{
					if(o1.getTimeSpan().isEqual(o2.getTimeSpan()))
					{
						if(o1.getDistance() != o2.getDistance())
						{
							return o1.getDistance() >= o2.getDistance() ? 1 : -1;
						}

						return 0;
					}

					return o1.getTimeSpan().getMillis() >= o2.getTimeSpan().getMillis() ? 1 : -1;
				}
			});

			// At most 50 points go into one request; stops past the limit are not in the map below
			// and keep their old values.
			final int REQUEST_MAX_ITEMS = 50;
			ArrayList<LocPoint> locPoints = new ArrayList<LocPoint>();
			for(T refStop : refStops)
				if(locPoints.size() < REQUEST_MAX_ITEMS)
					locPoints.add(refStop.getLocPoint());

			// A null result means the lookup failed, so the original list is kept.
			List<? extends DurDist> durDists = tryGetDurDists(context, task, locPoints, targetLocPoint);
			if(durDists == null)
				return data;

			// Lookup depends on LocPoint equals and hashCode, so stops at the same point share one
			// entry.
			HashMap<LocPoint, DurDist> locPointToDurdist = new HashMap<LocPoint, CmnClasses.DurDist>();
			// Pairs by index; if durDists is shorter than locPoints, get throws
			// IndexOutOfBoundsException.
			for(int i = 0; i < locPoints.size(); i++)
				locPointToDurdist.put(locPoints.get(i), durDists.get(i));

			ImmutableList.Builder<T> result = ImmutableList.builder();
			for(int i = 0; i < data.size(); i++)
			{
				T item = data.get(i);
				if(!item.getLocPoint().isValid())
				{
					result.add(item);
				}
				else
				{
					// A missing entry means the stop was past the 50-point limit.
					DurDist newDurdist = locPointToDurdist.get(item.getLocPoint());
					if(newDurdist != null)
					{
						// clone is declared to return IStopWithTransfer, so the unchecked cast to
						// T assumes each implementation returns its own type.
						if(newDurdist.isValid())
							result.add((T) item.clone(newDurdist.duration, newDurdist.getDistance(), true));
						else
							; // mozno neda iba pre tento pointer trasu... preskocime
					}
					else
						result.add(item);
				}
			}
			return result.build();
		}

		/**
		 * A custom place already holds all it needs, so it serves as its own portable version.
		 */
		public IPlaceDesc createPortableVersion(CmnClasses.IContext context)
		{
			return this;
		}

	}

	public interface IGroupPoiId extends IPlaceId
	{
		public int getPoiId();
	}


	/**
	 * Equality and hashing use both poiId and flags, so the same poiId with different flags gives
	 * two different keys.
	 */
	public static class GroupPoiId extends ApiParcelable implements IGroupPoiId
	{
		public final int poiId;
		public final int flags;


		public GroupPoiId(int poiId, int flags)
		{
			this.poiId = poiId;
			this.flags = flags;
		}

		/**
		 * Reads in the order save writes: poiId, then flags.
		 */
		public GroupPoiId(ApiDataInput input)
		{
			poiId = input.readInt();
			flags = input.readInt();
		}

		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(poiId);
			output.write(this.flags);
		}

		public int getPoiId()
		{
			return poiId;
		}

		public int getFlags()
		{
			return flags;
		}

		public PlaceType getPlaceType()
		{
			return PlaceType.GROUP_POI;
		}

		/**
		 * For example, flags 3 give "GroupPoiStationStop" and flags 0 give "GroupPoi".
		 */
		public String getGoogleAnalyticsId()
		{
			String result = "GroupPoi";
			if((flags & FLAG_STATION) != 0)
				result += "Station";
			if((flags & FLAG_STOP) != 0)
				result += "Stop";
			return result;
		}

		public String getStringId()
		{
			// For example, poiId 42 gives "poiId:42".
			return "poiId:" + poiId;
		}


		@Override
		public int hashCode()
		{
			// Mixes the fields with the usual 17/29 scheme, in the same field set that equals
			// compares.
			int hashCode = 17;
			hashCode = 29 * hashCode + poiId;
			hashCode = 29 * hashCode + flags;
			return hashCode;
		}

		@Override
		public boolean equals(Object obj)
		{
			if(this == obj)
				return true;
			if(!(obj instanceof GroupPoiId))
				return false;

			GroupPoiId other = (GroupPoiId)obj;
			if(other == null || poiId != other.poiId || flags != other.flags)
				return false;
			else
				return true;
		}


		public static final ApiCreator<GroupPoiId> CREATOR = new ApiCreator<GroupPoiId>()
		{
			public GroupPoiId create(ApiDataInput input)
			{
				return new GroupPoiId(input);
			}

			public GroupPoiId[] newArray(int size)
			{
				return new GroupPoiId[size];
			}
		};

		@Override
		public String toString()
		{
			return "PoiId:" + poiId;
		}
	}





	/**
	 * Integer category codes, named by source; the values are not contiguous or in order (75 and
	 * 76 are declared after 82), and None is -1.
	 */
	public static class PoiCatId
	{
		public static final int CdTrainStationStop = 100;

		public static final int None = -1;

		public static final int Country = 1;

		public static final int JzRegion = 2;

		public static final int JzTown = 3;

		public static final int JzDistrict = 4;

		public static final int JzBusStation = 5;

		public static final int JzTrainStation = 6;

		public static final int JzCityTrSystem = 7;

		public static final int JzCityStation = 8;

		public static final int JzCityStop = 9;


		// GTFS
		/** staty (z GTFS) */
		public static final int GtfsState = 72;

		/** stanice (z GTFS) */
		public static final int GtfsStation = 73;

		/** zastavky (z GTFS) */
		public static final int GtfsStop = 74;

		public static final int JzCityStop2 = 77;

		public static final int GtfsTown = 78;

		public static final int GtfsDistrict = 79;


		// TXC
		public static final int TxcDistrict = 80;

		/** stanice (z TXC) */
		public static final int TxcStation = 81;

		/** zastavky (z TXC) */
		public static final int TxcStop = 82;

		public static final int JzBusStop = 76;

		public static final int JzTrainStop = 75;
	}


	/**
	 * IPlace gives an id and a name; IPlaceWithLoc adds a location, and IPlaceDesc adds display
	 * data.
	 */
	public interface IPlace extends IApiParcelable
	{
		public IPlaceId getPlaceId();
		public String getName(IContext context);
	}


	public interface IPlaceWithLoc extends IPlace
	{
		/**
		 * destLocPoint is the point the caller is heading to; PlaceDesc ignores it and returns its
		 * stored location.
		 */
		public LocPoint getLocPoint(LocPoint destLocPoint);

	}

	public interface IPlaceDesc extends IPlaceWithLoc
	{
		public ImmutableList<PoiVehicle> getPoiVehicles();
		public boolean getShowSmallPin();
		public int getPrefferedZoomLevel();

		public GroupPoiId getOptStationId();


		public StyledIcon getStyledIcon(IContext context);
		public ImmutableList<String> getTtIdents(IContext context);

		public ImmutableList<String> getTtIdents(ImmutableList<String> ttCmpIdsData);


		public String getDesc(IContext context);


		public IPlaceDesc createPortableVersion(IContext context);
	}


	/**
	 * A fixed snapshot of a place description; every getter returns a stored field and ignores its
	 * context argument.
	 */
	public static class PlaceDesc extends ApiParcelable implements IPlaceDesc
	{
		public final IPlaceId placeId;
		public final LocPoint locPoint;
		public final String name;
		public final StyledIcon styledIcon;
		public final ImmutableList<String> ttIdents;
		public final String desc;
		public final ImmutableList<PoiVehicle> poiVehicles;
		public final boolean showSmallPin;
		public final int prefferedZoomLevel;
		public final GroupPoiId optStationId;


		public PlaceDesc(IPlaceId placeId, String name, LocPoint locPoint, StyledIcon styledIcon, ImmutableList<String> ttIdents, String desc, ImmutableList<PoiVehicle> poiVehicles, boolean showSmallPin, int prefferedZoomLevel, GroupPoiId optStationId)
		{
			this.placeId = placeId;
			this.name = name;
			this.locPoint = locPoint;
			this.styledIcon = styledIcon;
			this.ttIdents = ttIdents;
			this.desc = desc;
			this.poiVehicles = poiVehicles;
			this.showSmallPin = showSmallPin;
			this.prefferedZoomLevel = prefferedZoomLevel;
			this.optStationId = optStationId;
		}

		/**
		 * Reads in save order, with branches that depend on the app version code of the data: 93
		 * or lower stores a legacy style and two extra ints, and below 53 stores no station id.
		 */
		public PlaceDesc(ApiDataInput input)
		{
			this.placeId = input.readParcelableWithName();
			this.name = input.readString();
			this.locPoint = input.readObject(LocPoint.CREATOR);

			// The legacy style is read only to advance the stream; the icon becomes
			// StyledIcon.INVALID.
			if(input.getDataAppVersionCode() <= 93)
			{
				this.styledIcon = StyledIcon.INVALID;
				StyledIcon.readTripNameStyleLegacy(input);
			}
			else
			{
				this.styledIcon = input.readObject(StyledIcon.CREATOR);
			}

			this.ttIdents = input.readStrings();
			this.desc = input.readString();
			this.poiVehicles = input.readImmutableList(PoiVehicle.CREATOR);

			// stare data obsahuju dve nepouzivane hodnoty
			if(input.getDataAppVersionCode() <= 93)
			{
				input.readInt();
				input.readInt();
			}

			this.showSmallPin = input.readBoolean();
			this.prefferedZoomLevel = input.readInt();

			// Data older than version 53 has no station id field, so it stays null.
			if(input.getDataAppVersionCode() < 53)
			{
				this.optStationId = null;
			}
			else
			{
				this.optStationId = input.readOptObject(GroupPoiId.CREATOR);
			}
		}

		/**
		 * Always writes the newest layout (styled icon, no extra ints, optional station id),
		 * matching the branches taken for version codes of 94 and above.
		 */
		public void save(ApiDataOutput output, int flags)
		{
			output.writeWithName(placeId, flags);
			output.write(name);
			output.write(locPoint, flags);
			output.write(styledIcon, flags);
			output.writeStrings(ttIdents);
			output.write(desc);
			output.write(poiVehicles, flags);
			output.write(showSmallPin);
			output.write(prefferedZoomLevel);
			output.writeOpt(optStationId, flags);
		}

		public IPlaceId getPlaceId()
		{
			return placeId;
		}

		public ImmutableList<PoiVehicle> getPoiVehicles()
		{
			return poiVehicles;
		}

		public boolean getShowSmallPin()
		{
			return showSmallPin;
		}

		public int getPrefferedZoomLevel()
		{
			return prefferedZoomLevel;
		}

		public LocPoint getLocPoint(LocPoint destLocPoint)
		{
			return locPoint;
		}

		public String getName(IContext context)
		{
			return name;
		}

		public StyledIcon getStyledIcon(IContext context)
		{
			return styledIcon;
		}

		public ImmutableList<String> getTtIdents(IContext context)
		{
			return ttIdents;
		}

		public ImmutableList<String> getTtIdents(ImmutableList<String> ttCmpIdsData)
		{
			return ttIdents;
		}

		public String getDesc(IContext context)
		{
			return desc;
		}

		public GroupPoiId getOptStationId()
		{
			return optStationId;
		}

		public IPlaceDesc createPortableVersion(IContext context)
		{
			// Copies every field except the vehicles, which are replaced by an empty list.
			return new PlaceDesc(this.placeId, this.name, this.locPoint, this.styledIcon, this.ttIdents, this.desc, ImmutableList.<PoiVehicle>of(), this.showSmallPin, this.prefferedZoomLevel, this.optStationId);
		}

		public static final ApiCreator<PlaceDesc> CREATOR = new ApiCreator<PlaceDesc>()
		{
			public PlaceDesc create(ApiDataInput input)
			{
				return new PlaceDesc(input);
			}

			public PlaceDesc[] newArray(int size)
			{
				return new PlaceDesc[size];
			}
		};
	}

	/**
	 * A candidate stop that getBetterStopWithTransfers can re-time; clone returns a copy with a
	 * new time span, distance and accuracy flag.
	 */
	public interface IStopWithTransfer
	{
		public String getStopWithTransferId();

		public LocPoint getLocPoint();

		public String getTtIdent();

		public String getTtIdentGroup();


		public int getStopPriority();

		public boolean getOutsidePrimRegion();


		public boolean getIsAccurate();

		public int getDistance();

		public Duration getTimeSpan();


		public IStopWithTransfer clone(Duration newTimeSpan, int newDistance, boolean IsAccurate);
	}




}
