/*
 * Declares JNI entry points that read a native timetable structure through a long handle, with no
 * Java-side state. create returns the handle, every other method takes it as its first argument,
 * and dispose ends its use. Nested classes mirror the data's nesting: each level adds one int
 * index after those of its parent, and getLength at that level takes the parent indices only.
 * Results needing more than one value come back through JniInt and JniBoolean holders, because
 * Java passes ints and booleans by value.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.wrp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.wrp.Utility.JniInt;

public class WrpTtBase {
	/**
	 * Builds the handle from two other handles, ttDefCPtr and libraryCPtr, so both must already
	 * exist. Every later call in this file needs the returned value, and dispose must be called
	 * once with it after the last such call.
	 */
	public static native long create(long ttDefCPtr, long libraryCPtr);
	public static native void dispose(long ttBaseCPtr);
	

	/**
	 * Returns a handle that the WrpTtDef accessors accept, so code holding only the base handle
	 * can still read definition-level data.
	 */
	public static native long getTtDefCPtr(long ttBaseCPtr);
	
	
	/**
	 * Stops are addressed by the int stopInd. findIndById takes an external stopId and returns a
	 * stopInd, while getId goes from stopInd back to an id.
	 */
	public static class WrpStops {
		public static native int getLength(long ttBaseCPtr);
		public static native int findIndById(long ttBaseCPtr, int stopId);
		public static native int getId(long ttBaseCPtr, int stopInd);
		public static native int getAltId(long ttBaseCPtr, int stopInd);
		public static native int getFlags(long ttBaseCPtr, int stopInd);
		public static native int getPoiInd(long ttBaseCPtr, int stopInd);
		public static native int getPoiCatInd(long ttBaseCPtr, int stopInd);
		public static native long getStationPoiPtr(long ttBaseCPtr, int stopInd);
		
		/**
		 * Edges belong to one stop, so each call takes stopInd and then edgeInd; getLength here
		 * takes only stopInd.
		 */
		public static class WrpRideEdges {
			public static native int getLength(long ttBaseCPtr, int stopInd);
			public static native int getStopToIndex(long ttBaseCPtr, int stopInd, int edgeInd);
			public static native int getDistance(long ttBaseCPtr, int stopInd, int edgeInd);
			
			/**
			 * Points sit three levels deep (stop, edge, point), so a full walk nests three loops,
			 * each bounded by the getLength of its level.
			 */
			public static class WrpLinePoints {
				public static native int getLength(long ttBaseCPtr, int stopInd, int edgeInd);
				public static native int getLatE6(long ttBaseCPtr, int stopInd, int edgeInd, int pointInd);
				public static native int getLonE6(long ttBaseCPtr, int stopInd, int edgeInd, int pointInd);
			}
		}
	}
	
	public static class WrpVehicles {
		public static native int getLength(long ttBaseCPtr);
		public static native int getVehicleCatIndex(long ttBaseCPtr, int vehicleInd);
		public static native int getStyledIconInd(long ttBaseCPtr, int vehicleInd);
		public static native int getId(long ttBaseCPtr, int vehicleInd);
		public static native int getFlags(long ttBaseCPtr, int vehicleInd);
		/**
		 * The void return means the four results reach the caller only through the JniInt holders,
		 * which the caller must create before the call.
		 */
		public static native void getPathFirstAndLastPoiInd(long ttBaseCPtr, int vehicleInd, int pathInd, JniInt firstStopPoiInd, JniInt lastStopPoiInd, JniInt firstPoiInd, JniInt lastPoiInd);
		/**
		 * pathInd here, in getPathFirstAndLastPoiInd and in generateVehPathPtr is the same
		 * second-level index under vehicleInd.
		 */
		public static native long getIntermLinePtr(long ttBaseCPtr, int vehicleInd, int pathInd, int intermInd);
		public static native long getNameByTagS(long ttBaseCPtr, int vehicleInd, int tagInd, int langInd);
		@Deprecated
		public static native long generateNameS(long ttBaseCPtr, int vehicleInd, int tagInd, int langInd, int caseInd, int flags);
		@Deprecated
		public static native int getTripNameStyleInd(long ttBaseCPtr, int vehicleInd, int tagInd);
		public static native long generateVehPathPtr(long ttBaseCPtr, int vehicleInd, int pathInd);
		public static native int findVehicle(long ttBaseCPtr, int vehicleId);
		/**
		 * Takes fromInd and toInd besides the vehicle and stop indices, so the caller chooses the
		 * index range passed in.
		 */
		public static native int findVehStopIndIfAny(long ttBaseCPtr, int vehicleInd, int stopInd, int fromInd, int toInd);
	}
	
	public static class WrpVehicleCats {
		public static native int getLength(long ttBaseCPtr);
		public static native int getCategoryId(long ttBaseCPtr, int catInd);
		@Deprecated
		public static native int getTripNameStyleInd(long ttBaseCPtr, int catInd, int tagInd);
		public static native int getStyledIconInd(long ttBaseCPtr, int catInd);
		public static native int getOrderKey(long ttBaseCPtr, int catInd);
		public static native int getId(long ttBaseCPtr, int catInd);
		public static native long getNameByTagS(long ttBaseCPtr, int catInd, int tagInd, int langInd);
		@Deprecated
		public static native long generateNameS(long ttBaseCPtr, int catInd, int tagInd, int langInd);
	}
	
	public static class WrpTripNameStyles {
		public static native int getLength(long ttBaseCPtr);
		public static native int getId(long ttBaseCPtr, int styleInd);
		public static native int getTagByCaseInd(long ttBaseCPtr, int caseInd);
		public static native int getTag(long ttBaseCPtr, int styleInd);
		public static native int getAttr(long ttBaseCPtr, int styleInd, int attrInd);
	}
	
	/**
	 * Vehicles, vehicle categories and POIs each have a getStyledIconInd accessor returning an
	 * int. This class and its WrpColors are addressed by an int iconInd.
	 */
	public static class WrpStyledIcons {
		public static native int getLength(long ttBaseCPtr);
		public static native int getIconType(long ttBaseCPtr, int iconInd);
		
		public static class WrpColors {
			public static native int getLength(long ttBaseCPtr, int iconInd);
			public static native int getColor(long ttBaseCPtr, int iconInd, int colorInd);
			public static native int getTag(long ttBaseCPtr, int iconInd, int colorInd);
		}
	}
	
	public static class WrpPoiCats {
		public static native int getLength(long ttBaseCPtr);
		public static native int getId(long ttBaseCPtr, int catInd);
		public static native int getTypeFlags(long ttBaseCPtr, int catInd);
		
		/**
		 * POIs are addressed by the pair (catInd, poiInd), and getLength takes only catInd, so the
		 * POI count is per category.
		 */
		public static class WrpPois {
			public static native int getLength(long ttBaseCPtr, int catInd);
			public static native int getId(long ttBaseCPtr, int catInd, int poiInd);
			public static native long getLocationPtr(long ttBaseCPtr, int catInd, int poiInd);
			public static native int getPriority(long ttBaseCPtr, int catInd, int poiInd);
			public static native boolean getPoiFlag(long ttBaseCPtr, int catInd, int poiInd, int flagInd);
			@Deprecated
			public static native int getTripNameStyleInd(long ttBaseCPtr, int catInd, int poiInd, int tagInd);
			public static native int getStyledIconInd(long ttBaseCPtr, int catInd, int poiInd);
			public static native long getNameByTagS(long ttBaseCPtr, int catInd, int poiInd, int tagInd, int langInd);
			public static native long generateFullNameS(long ttBaseCPtr, int catInd, int poiInd, int langInd);
			public static native long generateDescNameS(long ttBaseCPtr, int catInd, int poiInd, int langInd);
			public static native long getStationPoiPtr(long ttBaseCPtr, int catInd, int poiInd);
			
			/**
			 * Reports its result in two ways, the boolean return and the found holder. On a hit,
			 * outCatInd and outPoiInd form the (catInd, poiInd) pair that the other WrpPois
			 * methods take.
			 */
			public static native boolean tryFindFirstPoiByMask(long ttBaseCPtr, long mask, int lang, JniInt outCatInd, JniInt outPoiInd, JniBoolean found);
			
			/**
			 * Notes, zoom levels and vehicles below all take (catInd, poiInd) before their own
			 * index.
			 */
			public static class WrpNotes {
				public static native int getLength(long ttBaseCPtr, int catInd, int poiInd);
				public static native long getSymbolMs(long ttBaseCPtr, int catInd, int poiInd, int noteInd);
				public static native long getTextMs(long ttBaseCPtr, int catInd, int poiInd, int noteInd);
				public static native int getTtFontChar(long ttBaseCPtr, int catInd, int poiInd, int noteInd);
				public static native int getFlags(long ttBaseCPtr, int catInd, int poiInd, int noteInd);
			}
			
			public static class WrpZoomLevels {
				public static native int getLength(long ttBaseCPtr, int catInd, int poiInd);
				public static native int getZoomLevel(long ttBaseCPtr, int catInd, int poiInd, int zoomLevelInd);
			}
			
			/**
			 * Shares its simple name with the outer WrpVehicles. Inside WrpPois the name means
			 * this class, so code there needs the qualified name to reach the outer one.
			 */
			public static class WrpVehicles {
				public static native int getLength(long ttBaseCPtr, int catInd, int poiInd);
				public static native int getVehicleInd(long ttBaseCPtr, int catInd, int poiInd, int vehicleInd);
				public static native int getTnsTag(long ttBaseCPtr, int catInd, int poiInd, int tnsVehicleInd);
				@Deprecated
				public static native int getFlags(long ttBaseCPtr, int catInd, int poiInd, int tnsVehicleInd);
			}
		}
	}
}
