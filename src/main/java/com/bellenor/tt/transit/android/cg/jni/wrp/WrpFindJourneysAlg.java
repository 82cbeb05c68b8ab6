/*
 * Exposes a native journey planner to Java through static methods that pass each native object as
 * an int handle and keep no state between calls. Each method creates a fresh Utility.JniInt, lets
 * the native call write into it, checks the returned status, and returns the int that was written.
 * A search is built in steps: place handles go into a place list, and place lists and FjParamsTt
 * handles go into a params handle. The params handle is run by an algorithm handle made from a
 * group handle. Results are read by walking result, journey and section handles through count and
 * index getters.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniFindJourneysAlg;
import com.bellenor.tt.transit.android.cg.jni.Utility;

// Static wrappers over the native journey search calls; a non-zero native status becomes a RuntimeException.
public class WrpFindJourneysAlg {

	/**
	 * Create returns the handle that FindJourneys, FindNextJourneys and FindPrevJourneys take as
	 * their first argument, and Dispose takes that same handle.
	 */
	public static class FindJourneysAlg {

	    /**
	     * The value is read from the holder only after a zero status, so a failed create throws
	     * instead of handing the caller a handle.
	     */
	    public static int Create(int groupCompPtr) {
	    	Utility.JniInt outFindJourneysAlgPtr = new Utility.JniInt();
	    	// The RuntimeException carries no message and the native status value is not kept, so
	    	// the exception alone does not show which failure happened. Every wrapper below
	    	// follows this same pattern.
	    	if (JniFindJourneysAlg.FindJourneysAlgXCreate(groupCompPtr, outFindJourneysAlgPtr) != 0) throw new RuntimeException();
	        return outFindJourneysAlgPtr.value;
	    }

	    /**
	     * Any non-zero status throws. A caller releasing several handles in a row stops at the
	     * first failure unless each call is wrapped in its own try.
	     */
	    public static void Dispose(int findJourneysAlgPtr) {
	    	if (JniFindJourneysAlg.FindJourneysAlgXDispose(findJourneysAlgPtr) != 0) throw new RuntimeException();
	    }

	    /**
	     * Takes a params handle from FjParams.Create and returns a result handle to read through
	     * FjResult. This method throws only on the call's own status; FjResult.GetFjErrorCode is a
	     * separate value read afterwards.
	     */
	    public static int FindJourneys(int findJourneysAlgPtr, int fjParamsPtr) {
	    	Utility.JniInt outFjResultPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FindJourneysAlgXFindJourneys(findJourneysAlgPtr, fjParamsPtr, outFjResultPtr) != 0) throw new RuntimeException();
	        return outFjResultPtr.value;
	    }

	    /**
	     * The earlier result handle is only an input, and the new result arrives through a
	     * separate holder. The caller therefore ends up with two distinct handles, not one updated
	     * handle.
	     */
	    public static int FindNextJourneys(int findJourneysAlgPtr, int fjResultPtr) {
	    	Utility.JniInt outFjResultPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FindJourneysAlgXFindNextJourneys(findJourneysAlgPtr, fjResultPtr, outFjResultPtr) != 0) throw new RuntimeException();
	        return outFjResultPtr.value;
	    }

	    /**
	     * Has the same inputs and output shape as FindNextJourneys but calls the native
	     * previous-journeys entry point.
	     */
	    public static int FindPrevJourneys(int findJourneysAlgPtr, int fjResultPtr) {
	    	Utility.JniInt outFjResultPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FindJourneysAlgXFindPrevJourneys(findJourneysAlgPtr, fjResultPtr, outFjResultPtr) != 0) throw new RuntimeException();
	        return outFjResultPtr.value;
	    }

	}


	/**
	 * Gathers a whole search request into one native handle in a single Create call: place lists,
	 * start time, direction flag, interchange limit and FjParamsTt handles.
	 */
	public static class FjParams {

	    /**
	     * Each array comes with an explicit length that is passed through unchanged and never
	     * compared with the array's size here. Callers keep the two equal, for example three
	     * place-list handles with placeListPtrsLength 3. The unit of startDateTime is not set by
	     * this code.
	     */
	    public static int Create(int[] placeListPtrs, int placeListPtrsLength, int startDateTime, boolean byArrival, int maxInterchanges, int[] fjParamsTtPtrs, int fjParamsTtPtrsLength) {
	    	Utility.JniInt outFjParamsPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjParamsXCreate(placeListPtrs, placeListPtrsLength, startDateTime, byArrival, maxInterchanges, fjParamsTtPtrs, fjParamsTtPtrsLength, outFjParamsPtr) != 0) throw new RuntimeException();
	        return outFjParamsPtr.value;
	    }

	    public static void Dispose(int fjParamsPtr) {
	    	if (JniFindJourneysAlg.FjParamsXDispose(fjParamsPtr) != 0) throw new RuntimeException();
	    }

	}
	

	/**
	 * Holds a minimum interchange time and a list of forbidden vehicle category indices. Its
	 * handles go into the fjParamsTtPtrs array of FjParams.Create.
	 */
	public static class FjParamsTt {

	    /**
	     * The Java side adds no check of its own. An empty array with length 0 is passed to native
	     * code just as given.
	     */
	    public static int Create(int minInterchangeTime, int[] forbiddenVehCatInds, int forbiddenVehCatIndsLength) {
	    	Utility.JniInt outFjParamsTtPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjParamsTtXCreate(minInterchangeTime, forbiddenVehCatInds, forbiddenVehCatIndsLength, outFjParamsTtPtr) != 0) throw new RuntimeException();
	        return outFjParamsTtPtr.value;
	    }

	    public static void Dispose(int fjParamsTtPtr) {
	    	if (JniFindJourneysAlg.FjParamsTtXDispose(fjParamsTtPtr) != 0) throw new RuntimeException();
	    }

	}


	/**
	 * FjPlace has Dispose and a type getter but no Create of its own; the Create methods are in
	 * the nested Location and GroupPoi classes.
	 */
	public static class FjPlace {

	    public static void Dispose(int fjPlacePtr) {
	    	if (JniFindJourneysAlg.FjPlaceXDispose(fjPlacePtr) != 0) throw new RuntimeException();
	    }

	    /**
	     * The type code is returned raw, and nothing here maps it to Location or GroupPoi. Callers
	     * use this value to choose which nested getter applies.
	     */
	    public static int GetFjPlaceType(int fjPlacePtr) {
	    	Utility.JniInt outFjPlaceType = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjPlaceXGetFjPlaceType(fjPlacePtr, outFjPlaceType) != 0) throw new RuntimeException();
	        return outFjPlaceType.value;
	    }


		/**
		 * Create wraps a location handle as a place, and GetLocation reads the wrapped location
		 * handle back from it.
		 */
		public static class Location {

		    public static int Create(int locationPtr) {
		    	Utility.JniInt outFjLocationPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjPlaceXLocationXCreate(locationPtr, outFjLocationPtr) != 0) throw new RuntimeException();
		        return outFjLocationPtr.value;
		    }
		
		    public static int GetLocation(int fjLocationPtr) {
		    	Utility.JniInt outLocationCPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjPlaceXLocationXGetLocation(fjLocationPtr, outLocationCPtr) != 0) throw new RuntimeException();
		        return outLocationCPtr.value;
		    }

		}


		/**
		 * Has the same shape as Location, but Create wraps a GroupPoi handle and GetGroupPoi reads
		 * it back.
		 */
		public static class GroupPoi {

		    public static int Create(int groupPoiPtr) {
		    	Utility.JniInt outFjGroupPoiPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjPlaceXGroupPoiXCreate(groupPoiPtr, outFjGroupPoiPtr) != 0) throw new RuntimeException();
		        return outFjGroupPoiPtr.value;
		    }
		
		    public static int GetGroupPoi(int fjGroupPoiPtr) {
		    	Utility.JniInt outGroupPoiCPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjPlaceXGroupPoiXGetGroupPoi(fjGroupPoiPtr, outGroupPoiCPtr) != 0) throw new RuntimeException();
		        return outGroupPoiCPtr.value;
		    }

		}

	}


	/**
	 * Collects place handles into one list handle, which is the kind FjParams.Create accepts in
	 * its placeListPtrs array.
	 */
	public static class FjPlaceList {

	    /**
	     * fjPlacePtrsLength is forwarded without being checked against the array's size.
	     */
	    public static int Create(int[] fjPlacePtrs, int fjPlacePtrsLength) {
	    	Utility.JniInt outFjPlaceListPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjPlaceListXCreate(fjPlacePtrs, fjPlacePtrsLength, outFjPlaceListPtr) != 0) throw new RuntimeException();
	        return outFjPlaceListPtr.value;
	    }

	    public static void Dispose(int fjPlaceListPtr) {
	    	if (JniFindJourneysAlg.FjPlaceListXDispose(fjPlaceListPtr) != 0) throw new RuntimeException();
	    }

	    public static int GetFjPlacesCount(int fjPlaceListPtr) {
	    	Utility.JniInt outFjPlacesCount = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjPlaceListXGetFjPlacesCount(fjPlaceListPtr, outFjPlacesCount) != 0) throw new RuntimeException();
	        return outFjPlacesCount.value;
	    }

	    /**
	     * No bounds check is made on the Java side. Callers normally stay within 0 to
	     * GetFjPlacesCount minus one, for example 0 to 2 for a count of 3. If a bad index makes
	     * the native call return a non-zero status, this throws.
	     */
	    public static int GetFjPlaceAt(int fjPlaceListPtr, int index) {
	    	Utility.JniInt outFjPlaceCPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjPlaceListXGetFjPlaceAt(fjPlaceListPtr, index, outFjPlaceCPtr) != 0) throw new RuntimeException();
	        return outFjPlaceCPtr.value;
	    }

	}


	/**
	 * Read side of a search: its error and warning codes, plus its journeys reached by count and
	 * index.
	 */
	public static class FjResult {

	    public static void Dispose(int fjResultPtr) {
	    	if (JniFindJourneysAlg.FjResultXDispose(fjResultPtr) != 0) throw new RuntimeException();
	    }

	    /**
	     * The code is returned as a plain int. A zero call status means only that the read worked;
	     * callers must still inspect the returned code themselves.
	     */
	    public static int GetFjErrorCode(int fjResultPtr) {
	    	Utility.JniInt outFjErrorCode = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjResultXGetFjErrorCode(fjResultPtr, outFjErrorCode) != 0) throw new RuntimeException();
	        return outFjErrorCode.value;
	    }

	    public static int GetFjWarningCode(int fjResultPtr) {
	    	Utility.JniInt outFjWarningCode = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjResultXGetFjWarningCode(fjResultPtr, outFjWarningCode) != 0) throw new RuntimeException();
	        return outFjWarningCode.value;
	    }

	    public static int GetFjJourneysCount(int fjResultPtr) {
	    	Utility.JniInt outFjJourneysCount = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjResultXGetFjJourneysCount(fjResultPtr, outFjJourneysCount) != 0) throw new RuntimeException();
	        return outFjJourneysCount.value;
	    }

	    /**
	     * Index convention matches GetFjPlaceAt: 0 to GetFjJourneysCount minus one, with no
	     * Java-side check.
	     */
	    public static int GetFjJourneyAt(int fjResultPtr, int fjJourneyIndex) {
	    	Utility.JniInt outFjJourneyCPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjResultXGetFjJourneyAt(fjResultPtr, fjJourneyIndex, outFjJourneyCPtr) != 0) throw new RuntimeException();
	        return outFjJourneyCPtr.value;
	    }

	}


	/**
	 * Gives read access to one journey: its endpoint indices, total distance and time span, a
	 * calendar handle, and its sections by index.
	 */
	public static class FjJourney {

	    /**
	     * The result is written into a holder named as a place index, not as a handle.
	     * GetToParamIndex reads the other end the same way.
	     */
	    public static int GetFromParamIndex(int fjJourneyPtr) {
	    	Utility.JniInt outFjPlaceIndex = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetFromParamIndex(fjJourneyPtr, outFjPlaceIndex) != 0) throw new RuntimeException();
	        return outFjPlaceIndex.value;
	    }

	    public static int GetToParamIndex(int fjJourneyPtr) {
	    	Utility.JniInt outFjPlaceIndex = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetToParamIndex(fjJourneyPtr, outFjPlaceIndex) != 0) throw new RuntimeException();
	        return outFjPlaceIndex.value;
	    }

	    public static int GetDistance(int fjJourneyPtr) {
	    	Utility.JniInt outDistance = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetDistance(fjJourneyPtr, outDistance) != 0) throw new RuntimeException();
	        return outDistance.value;
	    }

	    public static int GetTimeSpan(int fjJourneyPtr) {
	    	Utility.JniInt outTimeSpan = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetTimeSpan(fjJourneyPtr, outTimeSpan) != 0) throw new RuntimeException();
	        return outTimeSpan.value;
	    }

	    /**
	     * Unlike the distance and time span getters, this one writes into a holder named as a
	     * pointer, so the int it returns is a handle, not a measure.
	     */
	    public static int GetCalendar(int fjJourneyPtr) {
	    	Utility.JniInt outCalendarCPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetCalendar(fjJourneyPtr, outCalendarCPtr) != 0) throw new RuntimeException();
	        return outCalendarCPtr.value;
	    }
	    
	    public static int GetFjJourneySectionsCount(int fjJourneyPtr) {
	    	Utility.JniInt outFjJourneySectionsCount = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetFjJourneySectionsCount(fjJourneyPtr, outFjJourneySectionsCount) != 0) throw new RuntimeException();
	        return outFjJourneySectionsCount.value;
	    }
	    
	    /**
	     * Follows the same 0 to count minus one convention as the other At getters, again with no
	     * Java-side check.
	     */
	    public static int GetFjJourneySectionAt(int fjJourneyPtr, int fjJourneySectionIndex) {
	    	Utility.JniInt outFjJourneySectionCPtr = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneyXGetFjJourneySectionAt(fjJourneyPtr, fjJourneySectionIndex, outFjJourneySectionCPtr) != 0) throw new RuntimeException();
	        return outFjJourneySectionCPtr.value;
	    }

	}

	
	/**
	 * Holds getters shared by all sections, plus nested Transfer and TripSection getters.
	 * GetFjJourneySectionType returns the raw int code for a section's kind.
	 */
	public static class FjJourneySection {
		
		public static int GetFjJourneySectionType(int fjJourneySectionPtr) {
	    	Utility.JniInt outFjJourneySectionType = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneySectionXGetFjJourneySectionType(fjJourneySectionPtr, outFjJourneySectionType) != 0) throw new RuntimeException();
	        return outFjJourneySectionType.value;
		}

		public static int GetInDateTime(int fjJourneySectionPtr) {
	    	Utility.JniInt outInDateTime = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneySectionXGetInDateTime(fjJourneySectionPtr, outInDateTime) != 0) throw new RuntimeException();
	        return outInDateTime.value;
		}

		public static int GetOutDateTime(int fjJourneySectionPtr) {
	    	Utility.JniInt outOutDateTime = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneySectionXGetOutDateTime(fjJourneySectionPtr, outOutDateTime) != 0) throw new RuntimeException();
	        return outOutDateTime.value;
		}

		public static int GetTimeSpan(int fjJourneySectionPtr) {
	    	Utility.JniInt outTimeSpan = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneySectionXGetTimeSpan(fjJourneySectionPtr, outTimeSpan) != 0) throw new RuntimeException();
	        return outTimeSpan.value;
		}

	    public static int GetDistance(int fjJourneySectionPtr) {
	    	Utility.JniInt outDistance = new Utility.JniInt();
	    	if (JniFindJourneysAlg.FjJourneySectionXGetDistance(fjJourneySectionPtr, outDistance) != 0) throw new RuntimeException();
	        return outDistance.value;
	    }

	    
		/**
		 * Each end of a transfer is returned as two separate values: a place type code and a place
		 * handle. Callers pair GetInPlaceType with GetInPlace and GetOutPlaceType with GetOutPlace
		 * to read them.
		 */
		public static class Transfer {
			
			public static int GetInPlaceType(int fjTransferPtr) {
		    	Utility.JniInt outInPlaceType = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTransferXGetInPlaceType(fjTransferPtr, outInPlaceType) != 0) throw new RuntimeException();
		        return outInPlaceType.value;
			}
	
			public static int GetInPlace(int fjTransferPtr) {
		    	Utility.JniInt outInPlaceCPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTransferXGetInPlace(fjTransferPtr, outInPlaceCPtr) != 0) throw new RuntimeException();
		        return outInPlaceCPtr.value;
			}
	
			public static int GetOutPlaceType(int fjTransferPtr) {
		    	Utility.JniInt outOutPlaceType = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTransferXGetOutPlaceType(fjTransferPtr, outOutPlaceType) != 0) throw new RuntimeException();
		        return outOutPlaceType.value;
			}
	
			public static int GetOutPlace(int fjTransferPtr) {
		    	Utility.JniInt outOutPlaceCPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTransferXGetOutPlace(fjTransferPtr, outOutPlaceCPtr) != 0) throw new RuntimeException();
		        return outOutPlaceCPtr.value;
			}

		}


		/**
		 * Returns a trip handle, the in and out stop indices on that trip, and a departure date.
		 */
		public static class TripSection {

			public static int GetTrip(int fjTripSectionPtr) {
		    	Utility.JniInt outTripCPtr = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTripSectionXGetTrip(fjTripSectionPtr, outTripCPtr) != 0) throw new RuntimeException();
		        return outTripCPtr.value;
			}
	
			public static int GetInTripStopIndex(int fjTripSectionPtr) {
		    	Utility.JniInt outInTripStopIndex = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTripSectionXGetInTripStopIndex(fjTripSectionPtr, outInTripStopIndex) != 0) throw new RuntimeException();
		        return outInTripStopIndex.value;
			}
	
			public static int GetOutTripStopIndex(int fjTripSectionPtr) {
		    	Utility.JniInt outOutTripStopIndex = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTripSectionXGetOutTripStopIndex(fjTripSectionPtr, outOutTripStopIndex) != 0) throw new RuntimeException();
		        return outOutTripStopIndex.value;
			}
	
			/**
			 * The date comes back as an int whose format this code does not define.
			 */
			public static int GetDepartureDate(int fjTripSectionPtr) {
		    	Utility.JniInt outDepartureDate = new Utility.JniInt();
		    	if (JniFindJourneysAlg.FjJourneySectionXTripSectionXGetDepartureDate(fjTripSectionPtr, outDepartureDate) != 0) throw new RuntimeException();
		        return outDepartureDate.value;
			}

		}		
	    
	}	
	
}
