/*
 * Declares JNI accessors over a second native structure built on top of a WrpTtBase handle. create
 * takes that base handle, and getTtBaseCPtr returns a base handle from this one. Every other
 * method needs the returned ttCompCPtr, and dispose releases it. Trips, their stops, notes and
 * name changes, and the mStops with their transfers are reached through nested index levels.
 * findTrip returns its results through three JniInt holders.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.wrp.Utility.JniInt;

public class WrpTtComp {
	/**
	 * Needs a ttBaseCPtr from WrpTtBase.create plus an options handle and a library handle, so the
	 * base must exist before this call.
	 */
	public static native long create(long ttBaseCPtr, long ttCompOptionsCPtr, long libraryCPtr);
	public static native void dispose(long ttCompCPtr);
	
	
	public static native long getTtBaseCPtr(long ttCompCPtr);
	
	public static class WrpTrips {
		public static native int getLength(long ttCompCPtr);
		public static native long getCalendarPtr(long ttCompCPtr, int tripInd);
		public static native int getVehicleIndex(long ttCompCPtr, int tripInd, int sectionInd);
		public static native long getNameByTagS(long ttCompCPtr, int tripInd, int tagInd, int langInd, int caseInd);
		public static native long getIdsLineName(long ttCompCPtr, int tripInd, int dateCategory, int specService, int flags);
		@Deprecated
		public static native long generateNameS(long ttCompCPtr, int tripInd, int tagInd, int langInd, int caseInd, boolean overrideShortName, int flags);
		@Deprecated
		public static native int getTripNameStyleInd(long ttCompCPtr, int tripInd, int tagInd, int langInd);
		public static native boolean getTripFlag(long ttCompCPtr, int tripInd, int flagInd);
		public static native boolean getHasRtInfo(long ttCompCPtr, int tripInd);
		public static native boolean getHasDelayInfo(long ttCompCPtr, int tripInd);
		/**
		 * Sits in WrpTrips but takes a stopInd and no tripInd.
		 */
		public static native boolean getStopHasAnyTripWithFlag(long ttCompCPtr, int stopInd, int tripFlag);
		

		public static native int findValidDateIfAny(long ttCompCPtr, int tripInd, int dateIndFrom);
		/**
		 * The void return means the answer comes back only through the three out holders. The
		 * caller passes the search window as index bounds, a start date index, times and a trip
		 * limit.
		 */
		public static native void findTrip(long ttCompCPtr, long query, int fromInd, int toInd, int dateIndFrom, int timeFrom, int timeTo, int maxTripsLimit, int leaveBitmap, JniInt outTripIndFrom, JniInt outTripLegsCount, JniInt outTripTripCounts);
		/**
		 * Takes the same query, index, date and time arguments as findTrip plus a tripInd and two
		 * flags, but returns a single long instead of filling holders.
		 */
		public static native long findTripSectionsBySameVehPtr(long ttCompCPtr, long query, int tripInd, int fromInd, int toInd, int dateIndFrom, int timeFrom, int timeTo, boolean overlap, boolean modResolve);
		
		/**
		 * Trip stops are addressed by (tripInd, stopInd), and getLength takes only tripInd.
		 * getIndexFrom-style methods such as getTimeSpanBetweenStops take two stop positions
		 * within the same trip.
		 */
		public static class WrpStops {
			public static native int getLength(long ttCompCPtr, int tripInd);
			public static native int getStopIndex(long ttCompCPtr, int tripInd, int stopInd);
			public static native int getBaseDate(long ttCompCPtr, int tripInd, int indFrom, boolean arrival, int dateInd);
			public static native int getInTime(long ttCompCPtr, int tripInd, int stopInd);
			public static native int getOutTime(long ttCompCPtr, int tripInd, int stopInd);
			public static native int getDistance(long ttCompCPtr, int tripInd, int stopInd);
			public static native int getTimeSpanBetweenStops(long ttCompCPtr, int tripInd, int indFrom, int indTo);
			public static native int getDistanceBetweenStops(long ttCompCPtr, int tripInd, int indFrom, int indTo);
			public static native long getIntermLineNextPtr(long ttCompCPtr, int tripInd, int stopInd);
			
			public static class WrpNotes {
				public static native int getLength(long ttCompCPtr, int tripInd, int stopInd);
				public static native long getSymbolMs(long ttCompCPtr, int tripInd, int stopInd, int noteInd);
				public static native long getTextMs(long ttCompCPtr, int tripInd, int stopInd, int noteInd);
				public static native int getTtFontChar(long ttCompCPtr, int tripInd, int stopInd, int noteInd);
				public static native int getFlags(long ttCompCPtr, int tripInd, int stopInd, int noteInd);
			}
		}
		
		public static class WrpNotes {
			public static native int getLength(long ttCompCPtr, int tripInd);
			public static native long getSymbolMs(long ttCompCPtr, int tripInd, int noteInd);
			public static native long getTextMs(long ttCompCPtr, int tripInd, int noteInd);
			public static native int getTtFontChar(long ttCompCPtr, int tripInd, int noteInd);
			public static native int getFlags(long ttCompCPtr, int tripInd, int noteInd);
			/**
			 * isValidOn adds a dateInd, and the section methods add a sectionInd bounded by
			 * getTripSectionsLength for the same trip and note.
			 */
			public static native boolean isValidOn(long ttCompCPtr, int tripInd, int noteInd, int dateInd);
			public static native int getTripSectionsLength(long ttCompCPtr, int tripInd, int noteInd);
			public static native int getTripStopFromInd(long ttCompCPtr, int tripInd, int noteInd, int sectionInd);
			public static native int getTripStopToInd(long ttCompCPtr, int tripInd, int noteInd, int sectionInd);
		}
		
		public static class WrpNameChanges {
			public static native int getLength(long ttCompCPtr, int tripInd);
			public static native int getTripStopInd(long ttCompCPtr, int tripInd, int nameChangeInd);
		}
	}
	
	public static class WrpMStops {		
		public static native int getLength(long ttCompCPtr);
		/**
		 * Takes a stopInd and returns an int. WrpIntTransfers below is addressed by an int
		 * mStopInd.
		 */
		public static native int getStopToMStopInd(long ttCompCPtr, int stopInd);
		
		/**
		 * Transfers are addressed by (mStopInd, intTransferInd), and getLength takes only
		 * mStopInd.
		 */
		public static class WrpIntTransfers {
			public static native int getLength(long ttCompCPtr, int mStopInd);
			public static native int getMStopIndTo(long ttCompCPtr, int mStopInd, int intTransferInd);
			public static native int getTimeSpan32(long ttCompCPtr, int mStopInd, int intTransferInd);
			public static native int getDistance(long ttCompCPtr, int mStopInd, int intTransferInd);
		}
	}
}
