/*
 * Java value objects mirroring native timetable objects, which are reached through int handles
 * passed to the static WrpCommon JNI wrappers. Each type has a package-private constructor that
 * copies the native fields into final Java fields and then releases the handle when mustDispose is
 * true. Each type also has a create method that builds a fresh native object from those fields.
 * Some return a raw int handle; others return a Utility.CppObject whose doDispose calls the
 * matching static dispose. Locations are rebuilt by native type code, and text crosses the
 * boundary as byte arrays.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.jni.wrp.WrpCommon;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import org.joda.time.DateMidnight;
import org.joda.time.Days;

public class BaseCommon {
	/**
	 * Snapshot of a native validity calendar as one boolean per day, where index i stands for
	 * firstDay plus i days.
	 */
	public static class Calendar {
		private final DateMidnight firstDay;
		private final boolean[] boolValues;
		
		/**
		 * Dates are read as consecutive ints, so the array spans first to last inclusive: first
		 * 100 and last 106 give 7 entries, and entry i asks native about 100 + i. The handle is
		 * disposed only after every GetIsValidOn call, because each one needs it alive.
		 */
		Calendar(int cppPtr, boolean mustDispose) {
			int cppFirstDay = WrpCommon.Calendar.GetFirstDate(cppPtr);
			firstDay = BaseUtility.Utility.getJodaDate(cppFirstDay);
			boolValues = new boolean[WrpCommon.Calendar.GetLastDate(cppPtr) - cppFirstDay + 1];
			for (int i = 0; i < boolValues.length; i++)
				boolValues[i] = WrpCommon.Calendar.GetIsValidOn(cppPtr, cppFirstDay + i);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		static void dispose(int cppPtr) { WrpCommon.Calendar.Dispose(cppPtr); }
		
		
		public DateMidnight getFirstDay() { return firstDay; }
		public DateMidnight getLastDay() { return firstDay.plusDays(boolValues.length - 1); }
		
		public boolean getIsValidOn(DateMidnight date) {
			// Days outside the range are never valid. Inside it, the index is the whole-day
			// distance from firstDay, so a date two days after firstDay reads entry 2.
			return date.isBefore(firstDay) || date.isAfter(getLastDay()) ? false : boolValues[Days.daysBetween(firstDay, date).getDays()]; 
		}
	}
	
	/**
	 * Group id plus its POIs, copied out of native memory. Subclasses differ only in which owner
	 * object the native group is created from.
	 */
	public abstract static class GroupPoi {
		private final int id;
		private final ImmutableList<Poi> pois;
		
		
		/**
		 * POI handles from GetPoiAt are read with mustDispose false, so only the group handle
		 * itself is released. ttBaseMap resolves each POI's native base id to a Java TtBase.
		 */
		GroupPoi(ImmutableMap<Integer, BaseTtBase.TtBase> ttBaseMap, int cppPtr, boolean mustDispose) {
			Poi[] tmp = new Poi[WrpCommon.GroupPoi.GetPoisCount(cppPtr)];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = new Poi(ttBaseMap, WrpCommon.GroupPoi.GetPoiAt(cppPtr, i), false);
			id = WrpCommon.GroupPoi.GetId(cppPtr);
			pois = ImmutableList.copyOf(tmp);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		public int getId() { return id; }
		public ImmutableList<Poi> getPois() { return pois; }
		
		
		static void dispose(int cppPtr) { WrpCommon.GroupPoi.Dispose(cppPtr); }
		/**
		 * Rebuilds the native group from the owner's pointer and this id. The returned CppObject
		 * releases it through GroupPoi.dispose.
		 */
		abstract Utility.CppObject create();
	}
	
	public static class GroupPoiGroup extends GroupPoi {
		private final BaseGroups.GroupBase groupBase;
		
		public GroupPoiGroup(BaseGroups.GroupBase groupBase, int id) {
			// The native group is created, read and disposed at once (true), so the Java object
			// keeps no native handle.
			super(groupBase.getTtBaseMap(), WrpCommon.GroupPoi.GroupPoiGroup.Create(groupBase.getPointer(), id), true);
			this.groupBase = groupBase;
		}
		
		GroupPoiGroup(BaseGroups.GroupBase groupBase, int cppPtr, boolean mustDispose) {
			super(groupBase.getTtBaseMap(), cppPtr, mustDispose);
			this.groupBase = groupBase;
		}
		
		public BaseGroups.GroupBase getGroupBase() { return groupBase; }
		
		
		Utility.CppObject create() {
			return new Utility.CppObject(WrpCommon.GroupPoi.GroupPoiGroup.Create(groupBase.getPointer(), getId())) {
				@Override protected void doDispose() {
					GroupPoi.dispose(getPointer());
				}
			};
		}
	}
	
	public static class GroupPoiTt extends GroupPoi {
		private final BaseTtBase.TtBase ttBase;
		
		public GroupPoiTt(BaseTtBase.TtBase ttBase, int id) {
			// Same create, read and dispose sequence as GroupPoiGroup, but the native group is
			// built from a TtBase pointer.
			super(ttBase.getTtBaseMap(), WrpCommon.GroupPoi.GroupPoiTt.Create(ttBase.getPointer(), id), true);
			this.ttBase = ttBase;
		}
		
		GroupPoiTt(BaseTtBase.TtBase ttBase, int cppPtr, boolean mustDispose) {
			super(ttBase.getTtBaseMap(), cppPtr, mustDispose);
			this.ttBase = ttBase;
		}

		public BaseTtBase.TtBase getTtBase() { return ttBase; }
		
		
		Utility.CppObject create() {
			return new Utility.CppObject(WrpCommon.GroupPoi.GroupPoiTt.Create(ttBase.getPointer(), getId())) {
				@Override protected void doDispose() {
					GroupPoi.dispose(getPointer());
				}
			};
		}
	}

	public abstract static class Location {
		/**
		 * A 0 handle gives null. Type code 0 builds a point, 1 a line and 2 a polygon, and any
		 * other code throws. mustDispose is passed on so the chosen subclass constructor releases
		 * the handle.
		 */
		static Location getFromCpp(int cppPtr, boolean mustDispose) {
			Location location;
			if (cppPtr == 0)
				location = null;
			else {
				switch (WrpCommon.Location.GetLocationType(cppPtr)) {
					case 0: location = new LocPoint(cppPtr, mustDispose); break;
					case 1: location = new LocLine(cppPtr, mustDispose); break;
					case 2: location = new LocPolygon(cppPtr, mustDispose); break;
					default: throw new RuntimeException(); 
				}
			}
			return location;
		}
		
		
		static void dispose(int cppPtr) { WrpCommon.Location.Dispose(cppPtr); }
		
		
		abstract Utility.CppObject create();
		public abstract LocPoint getCenterLocPoint();
	}
	
	public static class LocPoint extends Location {
		/**
		 * Native coordinates are ints scaled by 10^7, so a native latitude of 501234567 becomes
		 * 50.1234567.
		 */
		private final static int MULT_COEF = 10000000;
		
		private final double latitude;
		private final double longitude;
		
		public LocPoint(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}
		
		LocPoint(int cppPtr, boolean mustDispose) { 
			latitude = ((double)WrpCommon.Location.LocPoint.GetLatitude(cppPtr)) / ((double)MULT_COEF);
			longitude = ((double)WrpCommon.Location.LocPoint.GetLongitude(cppPtr)) / ((double)MULT_COEF);
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		@Override
		public LocPoint getCenterLocPoint() { return this; }
		
		public double getLatitude() { return latitude; }
		public double getLongitude() { return longitude; }
		
		Utility.CppObject create() {
			// The int cast truncates toward zero: 50.12345678 * 10^7 = 501234567.8 becomes
			// 501234567. Digits below 1e-7 degrees are lost on the way to native code.
			return new Utility.CppObject(WrpCommon.Location.LocPoint.Create((int)(latitude * (double)MULT_COEF), (int)(longitude * (double)MULT_COEF))) {
				@Override protected void doDispose() {
					Location.dispose(getPointer());
				}
			};
		}
	}

	public static class LocLine extends Location {
		private final ImmutableList<LocPoint> locPoints;  
		private final LocPoint centerLocPoint;
		
		/**
		 * The center is stored as given; it is not computed from the points.
		 */
		public LocLine(LocPoint centerLocPoint, ImmutableList<LocPoint> locPoints) {
			this.centerLocPoint = centerLocPoint;
			this.locPoints = locPoints;
		}
		
		/**
		 * Per-point handles belong to the line and are read without disposal. The center handle
		 * from GetCenterLocPoint is released right after it is read.
		 */
		LocLine(int cppPtr, boolean mustDispose) {
			LocPoint[] tmp = new LocPoint[WrpCommon.Location.LocLine.GetLocPointsCount(cppPtr)];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = new LocPoint(WrpCommon.Location.LocLine.GetLocPointAt(cppPtr, i), false);
			locPoints = ImmutableList.copyOf(tmp);
			
			centerLocPoint = new LocPoint(WrpCommon.Location.GetCenterLocPoint(cppPtr), true);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		@Override
		public LocPoint getCenterLocPoint() { return centerLocPoint; }
		
		
		public ImmutableList<LocPoint> getLocPoints() { return locPoints; }
		
		Utility.CppObject create() {
			// Each point's native object is created and registered with dsp, and addP yields the
			// pointer put in tmp. dsp.clear runs only after LocLine.Create has consumed every
			// pointer.
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			int[] tmp = new int[locPoints.size()];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = dsp.addP(locPoints.get(i).create());
			Utility.CppObject ret = new Utility.CppObject(WrpCommon.Location.LocLine.Create(tmp, tmp.length)) {
				@Override protected void doDispose() {
					Location.dispose(getPointer());
				}
			};
			dsp.clear();
			return ret;
		}
	} 

	public static class LocPolygon extends Location {
		private final ImmutableList<LocPoint> locPoints;  
		private final LocPoint centerLocPoint;
		
		public LocPolygon(LocPoint centerLocPoint, ImmutableList<LocPoint> locPoints) {
			this.centerLocPoint = centerLocPoint;
			this.locPoints = locPoints;
		}
		
		/**
		 * Reads a polygon the same way LocLine reads a line, through the polygon wrappers; only
		 * the center handle and, if asked, the polygon handle are disposed.
		 */
		LocPolygon(int cppPtr, boolean mustDispose) {
			LocPoint[] tmp = new LocPoint[WrpCommon.Location.LocPolygon.GetLocPointsCount(cppPtr)];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = new LocPoint(WrpCommon.Location.LocPolygon.GetLocPointAt(cppPtr, i), false);
			locPoints = ImmutableList.copyOf(tmp);
			
			centerLocPoint = new LocPoint(WrpCommon.Location.GetCenterLocPoint(cppPtr), true);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		@Override
		public LocPoint getCenterLocPoint() { return centerLocPoint; }
		
		
		public ImmutableList<LocPoint> getLocPoints() { return locPoints; }
		
		Utility.CppObject create() {
			// Same scheme as LocLine.create: the point objects stay registered in dsp until the
			// native polygon has been built from their pointers.
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			int[] tmp = new int[locPoints.size()];
			for (int i = 0; i < tmp.length; i++)
				tmp[i] = dsp.addP(locPoints.get(i).create());
			Utility.CppObject ret = new Utility.CppObject(WrpCommon.Location.LocPolygon.Create(tmp, tmp.length)) {
				@Override protected void doDispose() {
					Location.dispose(getPointer());
				}
			};
			dsp.clear();
			return ret;
		}
	} 
	
	static class MString {
		/**
		 * GetStringInLang returns 0 when the language has no text, which yields null. The inner
		 * string handle is read without disposal; only the outer multilingual handle is released
		 * when mustDispose is true.
		 */
		static java.lang.String getFromCpp(int cppPtr, int langIndex, boolean mustDispose) {
			int strPtr = WrpCommon.MString.GetStringInLang(cppPtr, langIndex);
			java.lang.String ret = strPtr == 0 ? null : String.getFromCpp(strPtr, false);
			
			if (mustDispose)
				dispose(cppPtr);
			
			return ret;
		}
		
		/**
		 * A non-zero translation handle means a translation exists. The handle is not disposed
		 * here.
		 */
		static boolean containsTransl(int cppPtr, int langIndex) {
			return WrpCommon.MString.GetTranslationByLang(cppPtr, langIndex) != 0;
		}
		
		
		static void dispose(int cppPtr) { WrpCommon.MString.Dispose(cppPtr); }
	}
	
	/**
	 * A POI is identified by its base plus category and POI indexes; the name is generated on
	 * demand from the base's POI tables.
	 */
	public static class Poi {
		private final BaseTtBase.TtBase ttBase;
		private final int poiCatIndex;
		private final int poiIndex;
		
		public Poi(BaseTtBase.TtBase ttBase, int poiCatIndex, int poiIndex) {
			this.ttBase = ttBase;
			this.poiCatIndex = poiCatIndex;
			this.poiIndex = poiIndex;
		}
		
		Poi(ImmutableMap<Integer, BaseTtBase.TtBase> ttBaseMap, int cppPtr, boolean mustDispose) {
			// ImmutableMap.get gives null for an unknown native base id, which leaves ttBase null,
			// so getName and create would then throw NullPointerException.
			ttBase = ttBaseMap.get(WrpCommon.Poi.GetTtBase(cppPtr));
			poiCatIndex = WrpCommon.Poi.GetPoiCatIndex(cppPtr);
			poiIndex = WrpCommon.Poi.GetPoiIndex(cppPtr);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		public BaseTtBase.TtBase getTtBase() { return ttBase; }
		public int getPoiCatIndex() { return poiCatIndex; }
		public int getPoiIndex() { return poiIndex; }
		public java.lang.String getName(int langIndex) { return ttBase.getPoiCats().getPois().generateFullName(poiCatIndex, poiIndex, langIndex); }
		
		
		/**
		 * Returns a raw handle rather than a CppObject, so nothing releases it automatically;
		 * Poi.dispose is the matching release.
		 */
		int create() { return WrpCommon.Poi.Create(ttBase.getPointer(), poiCatIndex, poiIndex); }
		
		static void dispose(int cppPtr) { WrpCommon.Poi.Dispose(cppPtr); }
	}
	
	/**
	 * Unlike Poi, the TtBase is passed in by the caller rather than looked up from a map.
	 */
	public static class Stop implements Utility.FjJourneySectionPlace {
		private final BaseTtBase.TtBase ttBase;
		private final int stopIndex;
		
		public Stop(BaseTtBase.TtBase ttBase, int stopIndex) {
			this.ttBase = ttBase;
			this.stopIndex = stopIndex;
		}
		
		Stop(BaseTtBase.TtBase ttBase, int cppPtr, boolean mustDispose) {
			this.ttBase = ttBase;
			stopIndex = WrpCommon.Stop.GetStopIndex(cppPtr);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		public BaseTtBase.TtBase getTtBase() { return ttBase; }
		public int getStopIndex() { return stopIndex; }
		
		int create() {
			return WrpCommon.Stop.Create(ttBase.getPointer(), stopIndex);
		}
		
		static void dispose(int cppPtr) { WrpCommon.Stop.Dispose(cppPtr); }
		
		
		/**
		 * The stop is mapped through the stops table to its POI category and index, so its name
		 * comes from the same full-name generator as Poi.getName.
		 */
		public java.lang.String getName(int langInd) { 
			int poiCatInd = ttBase.getStops().getPoiCatInd(stopIndex);
			int poiInd = ttBase.getStops().getPoiInd(stopIndex);
			return ttBase.getPoiCats().getPois().generateFullName(poiCatInd, poiInd, langInd);
		}
	}
	
	public static class Trip {
		private final BaseTtComp.TtComp ttComp;
		private final int tripIndex;
		
		public Trip(BaseTtComp.TtComp ttComp, int tripIndex) {
			this.ttComp = ttComp;
			this.tripIndex = tripIndex;
		}
		
		Trip(ImmutableMap<Integer, BaseTtComp.TtComp> ttCompMap, int cppPtr, boolean mustDispose) {
			// The trip's comp is resolved through ttCompMap by native id, and an unknown id leaves
			// it null.
			ttComp = ttCompMap.get(WrpCommon.Trip.GetTtComp(cppPtr));
			tripIndex = WrpCommon.Trip.GetTripIndex(cppPtr);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		public BaseTtComp.TtComp getTtComp() { return ttComp; }
		public int getTripIndex() { return tripIndex; }
		
		/**
		 * Name lookup is delegated to the comp's trip table by trip index and language.
		 */
		public java.lang.String getName(int langIndex) { return ttComp.getTrips().getFullName(tripIndex, langIndex); }
		
		
		int create() { return WrpCommon.Trip.Create(ttComp.getPointer(), tripIndex); }
		
		static void dispose(int cppPtr) { WrpCommon.Trip.Dispose(cppPtr); }
	}
	
	public static class Vehicle {
		private final BaseTtBase.TtBase ttBase;
		private final int vehicleIndex;
		
		public Vehicle(BaseTtBase.TtBase ttBase, int vehicleIndex) {
			this.ttBase = ttBase;
			this.vehicleIndex = vehicleIndex;
		}
		
		Vehicle(ImmutableMap<Integer, BaseTtBase.TtBase> ttBaseMap, int cppPtr, boolean mustDispose) {
			// As with Poi, an unknown native base id leaves ttBase null.
			ttBase = ttBaseMap.get(WrpCommon.Vehicle.GetTtBase(cppPtr));
			vehicleIndex = WrpCommon.Vehicle.GetVehicleIndex(cppPtr);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		public BaseTtBase.TtBase getTtBase() { return ttBase; }
		public int getVehicleIndex() { return vehicleIndex; }
		
		
		int create() { return WrpCommon.Vehicle.Create(ttBase.getPointer(), vehicleIndex); }
		
		static void dispose(int cppPtr) { WrpCommon.Vehicle.Dispose(cppPtr); }
	}
	
	public static class VehicleCat {
		private final BaseTtBase.TtBase ttBase;
		private final int vehicleCatIndex;
		
		public VehicleCat(BaseTtBase.TtBase ttBase, int vehicleCatIndex) {
			this.ttBase = ttBase;
			this.vehicleCatIndex = vehicleCatIndex;
		}

		VehicleCat(ImmutableMap<Integer, BaseTtBase.TtBase> ttBaseMap, int cppPtr, boolean mustDispose) {
			// Same lookup pattern as Vehicle, here keyed by vehicle category index.
			ttBase = ttBaseMap.get(WrpCommon.VehicleCat.GetTtBase(cppPtr));
			vehicleCatIndex = WrpCommon.VehicleCat.GetVehicleCatIndex(cppPtr);
			
			if (mustDispose)
				dispose(cppPtr);
		}
		
		
		public BaseTtBase.TtBase getTtBase() { return ttBase; }
		public int getVehicleCatIndex() { return vehicleCatIndex; }

		
		int create() { return WrpCommon.VehicleCat.Create(ttBase.getPointer(), vehicleCatIndex); }
		
		static void dispose(int cppPtr) { WrpCommon.VehicleCat.Dispose(cppPtr); }
	}
	
	/**
	 * This nested class shadows java.lang.String inside BaseCommon, which is why Java strings are
	 * written fully qualified throughout the file.
	 */
	static class String {
		static java.lang.String getFromCpp(int cppPtr, boolean mustDispose) {
			// The native length sizes the buffer, GetString fills it, and the jni Utility turns
			// the bytes into a Java string before the handle is released.
			byte[] b = new byte[WrpCommon.String.GetStringLength(cppPtr)];
			WrpCommon.String.GetString(cppPtr, b);
			java.lang.String ret = com.bellenor.tt.transit.android.cg.jni.Utility.getString(b);
			
			if (mustDispose)
				dispose(cppPtr);
			
			return ret;
		}

		static Utility.CppObject create(java.lang.String str) {
			// The string is encoded with getUtf8, and the byte count goes to native code with the
			// bytes; the returned CppObject frees the native string through String.dispose.
			byte[] b = com.bellenor.tt.transit.android.cg.jni.Utility.getUtf8(str);
			Utility.CppObject ret = new Utility.CppObject(WrpCommon.String.Create(b, b.length)) {
				@Override protected void doDispose() {
					String.dispose(getPointer());
				}
			};
			return ret;
		}
		
		static void dispose(int cppPtr) { WrpCommon.String.Dispose(cppPtr); }
	}

}
