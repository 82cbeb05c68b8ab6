/*
 * Shared trip model types: integer bit flags and category codes for vehicles, a family of
 * parcelable interfaces for journey sections, trip ids and departure/arrival data, and two
 * parcelable value classes. ServiceName holds seven raw name parts and writes them in a fixed
 * order that its reading constructor mirrors. It derives its display names lazily from those parts
 * and caches each result. Its long-name getters depend on each other: the full long name joins the
 * base and rest parts, and both consult a static wearable flag read from the global context on
 * first use. PoiVehicle pairs a vehicle id and name with a styled icon, and reads an older layout
 * when the data version is 93 or lower.
 */
package com.bellenor.tt.cg.an.cmn;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.liban.base.GlobalContextLib;
import com.bellenor.liban.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class CmnTrips {

	/**
	 * Bit flags combined into ServiceName.vehFlags; each is a distinct power of two so bits can be
	 * tested on their own, as the name getters do with the two NAME_WT_VEH_CAT_ABBREV bits.
	 */
	public static class VehFlags {
		public static final int NONE = 0;
		public static final int HAS_DELAY_INFO = 1;
		public static final int HIGH_CLASS = 2;
		public static final int PREFFERED = 4;
		public static final int SHORT_NAME_WT_VEH_CAT_ABBREV = 8;
		public static final int LONG_NAME_WT_VEH_CAT_ABBREV = 16;
	}
	
	/**
	 * Vehicle category codes kept as plain int constants; nothing in this file reads or interprets
	 * their values.
	 */
	public static class VehCatId {
		public final static int Bus = 218136576;
		public final static int BusExpress = 218110976;
		public final static int BusRegional = 218115072;
		public final static int BusRegionalNight = 218115840;
		public final static int BusNight = 218123264;
		public final static int BusSchool = 218122240;
		public final static int BusForHandicapped = 218124288;
		public final static int BusSubstitute = 218125312;
		public final static int BusContractual = 218126336;
		public final static int BusRapid = 218109440;
		
		public final static int Bus_Local = 218109056;
		public final static int Bus_International = 218107904;
		public final static int Bus_LongDistance = 218108928;

		public final static int Train_Bus = 218126592;
		
		public final static int Subway = 100696064;
		public final static int SubwayExpress = 100687872;
		public final static int SubwayPrague = 100667392;

		public final static int Train = 83918848;
		public final static int Train_TrainHighestQuality = 83890176;
		public final static int Train_TrainHigherQuality = 83892224;
		public final static int Train_TrainInterregional = 83894272;
		public final static int Train_TrainRegional = 83896320;
		public final static int Train_Other = 83904512;
		public final static int Train_LeoExpress = 83896496;
		public final static int Train_ArrivaVlaky = 83896500;
		public final static int Train_RegioJet = 83896448;
		
		public final static int CD_TrainHighestQuality = 0x96;
		public final static int CD_TrainHigherQuality = 0x97;
		public final static int CD_TrainInterregional = 0x98;
		public final static int CD_TrainRegional = 0x99;
		public final static int CD_Bus = 0x9A;
		public final static int CD_Ferry = 0x9B;
		public final static int CD_Other = 0x9C;

		public final static int Tram = 134250496;
		public final static int TramNight = 134234112;

		public final static int Trolleybus = 184582144;
		
		public final static int Ferry = 16809984;
		public final static int Train_Ferry = 16814080;
		
		public final static int Gondola = 50364416;
		public final static int CableCar = 67141632;
		public final static int Funicular = 33587200;

		public final static int LightRail = 117473280;
		
	}

	public static interface ITtElementId extends ApiBase.IApiParcelable {
		String getTtIdent();
	}

	public static interface IVehOrTripSectionId extends ITtElementId {
		public abstract String getStringId();
		public abstract boolean isVehId();
	}

	public static interface IVehicleId extends IVehOrTripSectionId {
		public abstract long getVehId();
	}

	/**
	 * A trip section id is also a journey section id, so it can be returned wherever
	 * IJourneySectionBase.getSectionId is called; it adds the route short name and the stop ids
	 * and times at both ends.
	 */
	public static interface ITripSectionId extends IJourneySectionId, ITtElementId, IVehOrTripSectionId {	
		public abstract String getRouteShortName();
		public abstract int getStopIdDep();
		public abstract int getStopIdArr();
		public abstract DateTime getStopDateTimeDep();
		public abstract DateTime getStopDateTimeArr();
	}

	public static interface IJourneyWtDepArr extends ApiBase.IApiParcelable {
		public abstract CmnPlaces.IPlace getOutPlace();
		public abstract DateTime getOutDateTime();
		public abstract CmnPlaces.IPlace getInPlace();
		public abstract DateTime getInDateTime();
		public abstract Duration getTimeSpan();
		public abstract int getDistance();
	}

	/**
	 * Marker type with no methods of its own; a section id only has to be parcelable.
	 */
	public static interface IJourneySectionId extends ApiBase.IApiParcelable {}

	public static interface IJourneySectionBase extends ApiBase.IApiParcelable {
		public abstract IJourneySectionId getSectionId();
		public abstract boolean isTripSection();
	}

	public interface IJourneySectionWtDepArr extends IJourneySectionBase, IJourneyWtDepArr { }

	public interface ITripSectionBase extends IJourneySectionBase {
		/**
		 * Narrows the inherited return type, so a trip section exposes an ITripSectionId rather
		 * than the bare marker id.
		 */
		@Override
		ITripSectionId getSectionId();
		public abstract CmnClasses.StyledIcon getStyledIcon();
		public abstract ServiceName getTripName();
		public abstract ImmutableList<CmnGroupFunc.Note> getNotes();
	}

	public interface ITripSectionWtDepArr extends ITripSectionBase, IJourneySectionWtDepArr {

		public abstract ITripOnlineInfoSpec getOnlineInfoSpec();
	}

	public static interface ITripStopOnlineInfoSpec extends ApiBase.IApiParcelable { }

	public static interface ITripOnlineInfoSpec extends ApiBase.IApiParcelable {
		boolean canGetDelayInfo();
	}

	public static class ServiceName extends ApiBase.ApiParcelable {

		/**
		 * Builds instances from ApiDataInput through the one-argument constructor, which passes
		 * false and so takes the non-legacy path for tripShortName.
		 */
		public static final ApiBase.ApiCreator<ServiceName> CREATOR = new ApiBase.ApiCreator<ServiceName>() {
			public ServiceName[] newArray(int size) {
				return new ServiceName[size];
			}
			@Override
			public ServiceName create(ApiDataIO.ApiDataInput in) {
				return new ServiceName(in);
			}
		};
		
		/**
		 * Raw name parts; all seven are written by save and compared by equals and hashCode. The
		 * name getters call length() on every string field, so none may be null when those getters
		 * run.
		 */
		private final int vehFlags;
		private final String vehShortName;
		private final String routeShortName;
		private final String routeShortNameFull;
		private final String routeLongName;
		private final String tripShortName;
		private final String trainIdsRouteName;
		
		/**
		 * Lazily computed display names, where null means not yet computed. They are left out of
		 * equals, hashCode and save. Their inputs are final fields plus a static flag that is
		 * fixed on first use, so a cached value does not go stale.
		 */
		private String baseShortName;
		private String baseLongName;
		private String restLongName;
		private String fullLongName;

		/**
		 * Builds a name that has only a route short name, with no flags and empty other parts; for
		 * example "12" gives "12" as base short, base long and full long name.
		 */
		public static ServiceName create(String routeShortName) {
			return new ServiceName(0, "", routeShortName, "", "", "", "");
		}
		
		public ServiceName(int vehFlags, String vehShortName, String routeShortName, String routeShortNameFull, String routeLongName, String tripShortName,
				String trainIdsRouteName) {
			this.vehFlags = vehFlags;
			this.vehShortName = vehShortName;
			this.routeShortName = routeShortName;
			this.routeShortNameFull = routeShortNameFull;
			this.routeLongName = routeLongName;
			this.tripShortName = tripShortName;
			this.trainIdsRouteName = trainIdsRouteName;
		}

		public ServiceName(ApiDataIO.ApiDataInput in) {
			this(in, false);
		}
		
		@Deprecated
		public ServiceName(ApiDataIO.ApiDataInput in, boolean fromStopWtDepArrTimes) {
			this.vehFlags = in.readInt();
			this.vehShortName = in.readString();
			this.routeShortName = in.readString();
			this.routeShortNameFull = in.readString();
			this.routeLongName = in.readString();
			
			if (fromStopWtDepArrTimes && in.getDataAppVersionCode() <= 93)
				this.tripShortName = "";
			else
				this.tripShortName = in.readString();
			
			this.trainIdsRouteName = in.getDataAppVersionCode() <= 93 ? "" : in.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(vehFlags);
			out.write(vehShortName);
			out.write(routeShortName);
			out.write(routeShortNameFull);
			out.write(routeLongName);
			out.write(tripShortName);
			out.write(trainIdsRouteName);
		}
		
		@Override
		public int hashCode() {
			int result = ((493 + vehFlags) * 29 + EqualsUtils.hashCodeCheckNull(vehShortName)) * 29 + EqualsUtils.hashCodeCheckNull(routeShortName);
			return ((((result * 29 + EqualsUtils.hashCodeCheckNull(routeShortNameFull)) * 29
					+ EqualsUtils.hashCodeCheckNull(routeLongName)) * 29
					+ EqualsUtils.hashCodeCheckNull(tripShortName)) * 29
					+ EqualsUtils.hashCodeCheckNull(trainIdsRouteName));
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof ServiceName))
				return false;
			final ServiceName o = (ServiceName)obj;
			if (o == null)
				return false;
			return !(vehFlags != o.vehFlags
					|| !EqualsUtils.equalsCheckNull(vehShortName, o.vehShortName)
					|| !EqualsUtils.equalsCheckNull(routeShortName, o.routeShortName)
					|| !EqualsUtils.equalsCheckNull(routeShortNameFull, o.routeShortNameFull)
					|| !EqualsUtils.equalsCheckNull(routeLongName, o.routeLongName)
					|| !EqualsUtils.equalsCheckNull(tripShortName, o.tripShortName)
					|| !EqualsUtils.equalsCheckNull(trainIdsRouteName, o.trainIdsRouteName));			
		}
		
		/**
		 * Uses trainIdsRouteName alone when it is non-empty. Otherwise it puts vehShortName first
		 * when the SHORT_NAME_WT_VEH_CAT_ABBREV bit is set, then routeShortName, with a space only
		 * if something precedes it. Example: flags 8, vehShortName "R" and routeShortName "12"
		 * give "R 12"; flags 0 gives "12".
		 */
		public String getBaseShortName() {
			if (baseShortName == null) {
				final StringBuilder sb = new StringBuilder();
				if (trainIdsRouteName.length() > 0) {
					sb.append(trainIdsRouteName);
				}
				else {
					if ((vehFlags & VehFlags.SHORT_NAME_WT_VEH_CAT_ABBREV) != 0) sb.append(vehShortName);
					if (routeShortName.length() > 0) {
						if (sb.length() > 0) sb.append(" ");
						sb.append(routeShortName);
					}
				}
				baseShortName = sb.toString();
			}
			return baseShortName;
		}
		/**
		 * Works like the short name but is keyed on LONG_NAME_WT_VEH_CAT_ABBREV, prefers
		 * routeShortNameFull over routeShortName, and appends tripShortName when
		 * canUseTripShortNameInLongName allows it. Example with the wearable flag at -1: flags 16,
		 * vehShortName "Bus", routeShortNameFull empty, routeShortName "5", routeLongName empty
		 * and tripShortName "101" give "Bus 5 101".
		 */
		public String getBaseLongName() {
			if (baseLongName == null) {
				final StringBuilder sb = new StringBuilder();
				if (trainIdsRouteName.length() > 0) {
					sb.append(trainIdsRouteName);
				}
				else {
					if ((vehFlags & VehFlags.LONG_NAME_WT_VEH_CAT_ABBREV) != 0) sb.append(vehShortName);
					if (routeShortNameFull.length() > 0) {
						if (sb.length() > 0) sb.append(" ");
						sb.append(routeShortNameFull);
					}
					else if (routeShortName.length() > 0) {
						if (sb.length() > 0) sb.append(" ");
						sb.append(routeShortName);
					}
					if (canUseTripShortNameInLongName() && tripShortName.length() > 0) {
						sb.append(" ");
						sb.append(tripShortName);
					}
				}
				baseLongName = sb.toString();
			}
			return baseLongName;
		}
		/**
		 * Holds the part of the long name that getBaseLongName leaves out. With trainIdsRouteName
		 * set, the base holds only that name, so the route and trip parts go here in brackets.
		 * Example: flags 0, routeShortName "7" and tripShortName "42" give "(7 42)".
		 */
		public String getRestLongName() {
			if (restLongName == null) {
				if (trainIdsRouteName.length() > 0) {
					final StringBuilder sb = new StringBuilder("(");
					if ((vehFlags & VehFlags.LONG_NAME_WT_VEH_CAT_ABBREV) != 0) sb.append(vehShortName);
					// the opening bracket alone needs no separator
					if (routeShortNameFull.length() > 0) {
						if (sb.length() > 1) sb.append(" ");
						sb.append(routeShortNameFull);
					}
					else if (routeShortName.length() > 0) {
						if (sb.length() > 1) sb.append(" ");
						sb.append(routeShortName);
					}
					if (tripShortName.length() > 0) {
						if (sb.length() > 1) sb.append(" ");
						sb.append(tripShortName);
					}
					restLongName = sb.append(")").toString();
				}
				else if (canUseTripShortNameInLongName()) {
					restLongName = "";
				}
				else if (routeLongName.length() > 0 && tripShortName.length() > 0) {
					restLongName = routeLongName + " " + tripShortName;
				}
				else if (tripShortName.length() > 0) {
					restLongName = tripShortName;
				}
				else {
					restLongName = routeLongName;
				}
			}
			return restLongName;
		}
		/**
		 * Adds the rest after one space, and skips the space when the rest is empty. Example: base
		 * "5", routeLongName "Town Hall" and tripShortName "101" give rest "Town Hall 101" and
		 * full "5 Town Hall 101".
		 */
		public String getFullLongName() {
			if (fullLongName == null) {
				fullLongName = getBaseLongName();
				if (getRestLongName().length() > 0) {
					fullLongName = fullLongName + " " + getRestLongName();
				}
			}
			return fullLongName;
		}
		
		/**
		 * Tells whether the name getters take the trainIdsRouteName path.
		 */
		public boolean hasIdsRouteName() {
			return trainIdsRouteName.length() > 0;
		}
		
		// 0 = not yet determined, 1 = wearable, -1 = not wearable
		private static int isWearable = 0;
		/**
		 * Reads the global context on the first call from any instance and stores the answer in
		 * the static isWearable, so that answer holds for every instance afterwards.
		 * GlobalContextLib.get() must return a CmnClasses.IContext by then, or the cast throws.
		 * Returns true only when the context is not wearable, routeLongName is empty and
		 * tripShortName is non-empty.
		 */
		private boolean canUseTripShortNameInLongName() {
			if (isWearable == 0) {
				isWearable = ((CmnClasses.IContext) GlobalContextLib.get()).isWearable() ? +1 : -1;
			}
			return isWearable != 1 && routeLongName.length() == 0 && tripShortName.length() > 0;
		}
		
	}		
	
	public static class PoiVehicle extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<PoiVehicle> CREATOR = new ApiBase.ApiCreator<PoiVehicle>() {
			public PoiVehicle[] newArray(int size) {
				return new PoiVehicle[size];
			}
			@Override
			public PoiVehicle create(ApiDataIO.ApiDataInput in) {
				return new PoiVehicle(in);
			}
		};
		
		public final int vehId;
		public final String name;
		public final CmnClasses.StyledIcon styledIcon;

		public PoiVehicle(int vehId, String name, CmnClasses.StyledIcon styledIcon) {
			this.vehId = vehId;
			this.name = name;
			this.styledIcon = styledIcon;
		}

		/**
		 * Field order mirrors save; for data version 93 or lower the icon slot holds an older
		 * layout, and the instance gets StyledIcon.INVALID.
		 */
		public PoiVehicle(ApiDataIO.ApiDataInput in) {
			this.vehId = in.readInt();
			this.name = in.readString();
			if (in.getDataAppVersionCode() <= 93) {
				// legacy format: the old style values are read and skipped
				this.styledIcon = CmnClasses.StyledIcon.INVALID;
				in.readInt();
				CmnClasses.StyledIcon.readTripNameStyleLegacy(in);
				// This trailing int exists only in data from version 58 up to 93, so it is read
				// only in that range to keep the stream aligned.
				if (in.getDataAppVersionCode() >= 58) in.readInt();
			}
			else {
				this.styledIcon = in.readObject(CmnClasses.StyledIcon.CREATOR);
			}
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags) {
			out.write(vehId);
			out.write(name);
			out.write(styledIcon, flags);
		}
	}	
}
