/*
 * Wraps the native timetable functions in JniTtComp as static Java methods that return plain
 * values. Each method makes a fresh JniInt or JniBoolean holder and passes it, after its int
 * arguments, to the matching JniTtComp function. A non-zero status throws RuntimeException;
 * otherwise the method returns the value left in the holder. The nested classes form a tree: the
 * image container, trip paths with their ride edges and the to-stop ride edges under those, and
 * trips with their notes, their stops and the notes under each stop. Each level takes its parents'
 * indices first and then its own, and has its own GetLength (GetLengh in ImageCont) that takes the
 * same parent indices. No fields are kept, so the only state the calls share is what the native
 * side holds behind the int from Create, which every later call takes as ttCompPtr until Dispose.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniTtComp;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniBoolean;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

/**
 * Has no members of its own and serves only as the outer namespace for TtComp.
 */
public class WrpTtComp {
	
	/**
	 * Every method here except Create takes ttCompPtr as its first argument, followed by the
	 * indices that pick out an element.
	 */
	public static class TtComp {
		// TtCompRef ........................................................
		public static int Create(int ttBasePtr, int fileNameS) {
			// A new holder on each call means concurrent calls never share an out value; the value
			// is read only after the status check passes.
			JniInt outTtCompPtr = new JniInt();
			
			// The status code is dropped and the exception has no message, so a caller cannot tell
			// which native call failed or why, only that it did.
			if(JniTtComp.TtCompXCreate(ttBasePtr, fileNameS, outTtCompPtr) != 0) throw new RuntimeException();
			
			// The int read back here is what callers then pass as ttCompPtr to every other method,
			// Dispose included.
			return outTtCompPtr.value;
		}
		
		/**
		 * Java keeps no record of the handle, so nothing here stops a caller from passing the same
		 * ttCompPtr again after Dispose returns.
		 */
		public static void Dispose(int ttCompPtr) {
			if(JniTtComp.TtCompXDispose(ttCompPtr) != 0) throw new RuntimeException();
		}
		
		// GetX...................
		public static int GetTtBasePtr(int ttCompPtr) {
			// Reads the value back from native instead of keeping the ttBasePtr given to Create,
			// because this class stores nothing between calls.
			JniInt outTtBaseCPtr = new JniInt();
			
			if(JniTtComp.TtCompXGetTtBasePtr(ttCompPtr, outTtBaseCPtr) != 0) throw new RuntimeException();

			return outTtBaseCPtr.value;
		}
		
		// Functions...................
		public static void UpdateTimetable(int ttCompPtr, int fileNameS) {
			// fileNameS is passed through unchanged; success shows only as the absence of an
			// exception, since nothing is returned.
			if(JniTtComp.TtCompXUpdateTimetable(ttCompPtr, fileNameS) != 0) throw new RuntimeException();
		}
		
		/**
		 * Same contract as UpdateTimetable: one status check and no result value.
		 */
		public static void SaveTimetable(int ttCompPtr, int fileNameS) {
			if(JniTtComp.TtCompXSaveTimetable(ttCompPtr, fileNameS) != 0) throw new RuntimeException();
		}
		
		// Classes................................................................
		// ImageCont
		public static class ImageCont {
			/**
			 * Images are addressed in two levels, imageInd and then versionInd; this count takes
			 * neither index.
			 */
			public static int GetLengh(int ttCompPtr){
				JniInt outLength = new JniInt();
				if(JniTtComp.TtCompXImageContXGetLengh(ttCompPtr, outLength) != 0) throw new RuntimeException();
				return outLength.value;
			}
			
			/**
			 * Takes imageInd only, giving the count for the versionInd argument of the getters
			 * below.
			 */
			public static int GetVersionsLength(int ttCompPtr, int imageInd) {
				JniInt outVersionsLength = new JniInt();
				if(JniTtComp.TtCompXImageContXGetVersionsLength(ttCompPtr, imageInd, outVersionsLength) != 0) throw new RuntimeException();
				return outVersionsLength.value;
			}
			
			/**
			 * The type is returned as a raw int; no mapping to named values is done in Java.
			 */
			public static int GetResolutionType(int ttCompPtr, int imageInd, int versionInd) {
				JniInt outResolutionType = new JniInt();
				if(JniTtComp.TtCompXImageContXGetResolutionType(ttCompPtr, imageInd, versionInd, outResolutionType) != 0) throw new RuntimeException();
				return outResolutionType.value;
			}
			
			public static int GetPixelWidth(int ttCompPtr, int imageInd, int versionInd) {
				JniInt outPixelWidth = new JniInt();
				if(JniTtComp.TtCompXImageContXGetPixelWidth(ttCompPtr, imageInd, versionInd, outPixelWidth) != 0) throw new RuntimeException();
				return outPixelWidth.value;
			}
			
			/**
			 * Reports a length for the same imageInd and versionInd pair that GetImageData reads,
			 * so the caller can size refImageData before that call.
			 */
			public static int GetImageDataLength(int ttCompPtr, int imageInd, int versionInd) {
				JniInt outImageDataLength = new JniInt();
				if(JniTtComp.TtCompXImageContXGetImageDataLength(ttCompPtr, imageInd, versionInd, outImageDataLength) != 0) throw new RuntimeException();
				return outImageDataLength.value;
			}

			/**
			 * Returns nothing, so its data can reach the caller only through the refImageData
			 * array, which the caller allocates and which is passed as given with no length check
			 * in Java.
			 */
			public static void GetImageData(int ttCompPtr, int imageInd, int versionInd, byte[] refImageData) {
				if(JniTtComp.TtCompXImageContXGetImageData(ttCompPtr, imageInd, versionInd, refImageData) != 0) throw new RuntimeException();
			}
		}
		
		// Trips Paths
		public static class TripPaths {
			/**
			 * Top-level count of trip paths, taking only ttCompPtr; tripPathInd in the methods
			 * below selects one path.
			 */
			public static int GetLength(int ttCompPtr) {
				JniInt outTripPathsLength = new JniInt();
				if(JniTtComp.TtCompXTripPathsXGetLength(ttCompPtr, outTripPathsLength) != 0) throw new RuntimeException();
				return outTripPathsLength.value;
			}
			
			// GetX..................
			public static int GetVehicleIndex(int ttCompPtr, int tripPathInd) {
				JniInt outVehicleIndex = new JniInt();
				if(JniTtComp.TtCompXTripPathsXGetVehicleIndex(ttCompPtr, tripPathInd, outVehicleIndex) != 0) throw new RuntimeException();
				return outVehicleIndex.value;
			}
			
			public static int GetRouteIndex(int ttCompPtr, int tripPathInd) {
				JniInt outRouteIndex = new JniInt();
				if(JniTtComp.TtCompXTripPathsXGetRouteIndex(ttCompPtr, tripPathInd, outRouteIndex) != 0) throw new RuntimeException();
				return outRouteIndex.value;
			}
			
			public static int GetRoutePathIndex(int ttCompPtr, int tripPathInd) {
				JniInt outRoutePathIndex = new JniInt();
				if(JniTtComp.TtCompXTripPathsXGetRoutePathIndex(ttCompPtr, tripPathInd, outRoutePathIndex) != 0) throw new RuntimeException();
				return outRoutePathIndex.value;
			}
			
			/**
			 * The boolean is whatever native writes into the holder named outBackward, so the
			 * returned value follows that holder's meaning.
			 */
			public static boolean GetRoutePathDirection(int ttCompPtr, int tripPathInd) {
				JniBoolean outBackward = new JniBoolean();
				if(JniTtComp.TtCompXTripPathsXGetRoutePathDirection(ttCompPtr, tripPathInd, outBackward) != 0) throw new RuntimeException();
				return outBackward.value;
			}
			
			// TripPathRideEdges class
			public static class TripPathRideEdges {
				/**
				 * Ride edges sit under one trip path, so every method here takes tripPathInd
				 * before tripPathReInd.
				 */
				public static int GetLength(int ttCompPtr, int tripPathInd) {
					JniInt outTripPathReLength = new JniInt();
					if(JniTtComp.TtCompXTripPathsXTripPathRideEdgesXGetLength(ttCompPtr, tripPathInd, outTripPathReLength) != 0) throw new RuntimeException();
					return outTripPathReLength.value;
				}
				
				/**
				 * Both getters return a raw int index for one ride edge of one trip path.
				 */
				public static int GetRpStopIndex(int ttCompPtr, int tripPathInd, int tripPathReInd) {
					JniInt outRpStopIndex = new JniInt();
					if(JniTtComp.TtCompXTripPathsXTripPathRideEdgesXGetRpStopIndex(ttCompPtr, tripPathInd, tripPathReInd, outRpStopIndex) != 0) throw new RuntimeException();
					return outRpStopIndex.value;
				}
				
				public static int GetRpRideEdgeIndex(int ttCompPtr, int tripPathInd, int tripPathReInd) {
					JniInt outRpRideEdgeIndex = new JniInt();
					if(JniTtComp.TtCompXTripPathsXTripPathRideEdgesXGetRpRideEdgeIndex(ttCompPtr, tripPathInd, tripPathReInd, outRpRideEdgeIndex) != 0) throw new RuntimeException();
					return outRpRideEdgeIndex.value;
				}
				
				// ToStopRideEdges class...................................
				public static class ToStopRideEdges {
					/**
					 * Third level of indexing: tripPathInd, then tripPathReInd, then
					 * tripPathReToSeInd in the getters below.
					 */
					public static int GetLength(int ttCompPtr,int tripPathInd, int tripPathReInd) {
						JniInt outtripPathReToSeLength = new JniInt();
						if(JniTtComp.TtCompXTripPathsXTripPathRideEdgesXToStopRideEdgesXGetLength(ttCompPtr, tripPathInd, tripPathReInd, outtripPathReToSeLength) != 0) throw new RuntimeException();
						return outtripPathReToSeLength.value;
					}
					
					/**
					 * Returns the stop index for one entry, addressed by all three indices in
					 * order.
					 */
					public static int GetStopInd(int ttCompPtr,int tripPathInd, int tripPathReInd, int tripPathReToSeInd) {
						JniInt outStopInd = new JniInt();
						if(JniTtComp.TtCompXTripPathsXTripPathRideEdgesXToStopRideEdgesXGetStopInd(ttCompPtr, tripPathInd, tripPathReInd, tripPathReToSeInd, outStopInd) != 0) throw new RuntimeException();
						return outStopInd.value;
					}
					
					/**
					 * Companion to GetStopInd for the same entry: the same three indices give the
					 * second int of that entry.
					 */
					public static int GetStopReInd(int ttCompPtr,int tripPathInd, int tripPathReInd, int tripPathReToSeInd) {
						JniInt outStopReInd = new JniInt();
						if(JniTtComp.TtCompXTripPathsXTripPathRideEdgesXToStopRideEdgesXGetStopReInd(ttCompPtr, tripPathInd, tripPathReInd, tripPathReToSeInd, outStopReInd) != 0) throw new RuntimeException();
						return outStopReInd.value;
					}
				}
			}
		}
		
		// Trips..................................
		public static class Trips {
			// Functions..................
			public static int GetLength(int ttCompPtr) {
				// Top-level count of trips; tripIndex in every Trips method and nested class
				// selects one of them.
				JniInt outTripsLength = new JniInt();
				if(JniTtComp.TtCompXTripsXGetLength(ttCompPtr, outTripsLength) != 0) throw new RuntimeException();
				return outTripsLength.value;
			}
			
			// GetX................
			public static int GetTripPathIndex(int ttCompPtr, int tripIndex) {
				// Returns a trip path index for the trip, the kind of value the TripPaths methods
				// take as tripPathInd.
				JniInt outTripPathInd = new JniInt();
				if(JniTtComp.TtCompXTripsXGetTripPathIndex(ttCompPtr, tripIndex, outTripPathInd) != 0) throw new RuntimeException();
				return outTripPathInd.value;
			}
			
			/**
			 * The name comes back as an int from a JniInt holder, not as a Java String; the same
			 * holds for GetFullNameWithSymbols.
			 */
			public static int GetFullName(int ttCompPtr, int tripIndex) {
				JniInt outFullnameMs = new JniInt();
				if(JniTtComp.TtCompXTripsXGetFullName(ttCompPtr, tripIndex, outFullnameMs) != 0) throw new RuntimeException();
				return outFullnameMs.value;
			}
			
			public static int GetFullNameWithSymbols(int ttCompPtr, int tripIndex) {
				JniInt outFullnameWithSymbolsMs = new JniInt();
				if(JniTtComp.TtCompXTripsXGetFullNameWithSymbols(ttCompPtr, tripIndex, outFullnameWithSymbolsMs) != 0) throw new RuntimeException();
				return outFullnameWithSymbolsMs.value;
			}
			
			/**
			 * The calendar is returned as an int value like the other handles in this class, and
			 * Java does nothing further with it.
			 */
			public static int GetCalendarPtr(int ttCompPtr, int tripIndex) {
				JniInt outCalendarPtr = new JniInt();
				if(JniTtComp.TtCompXTripsXGetCalendarPtr(ttCompPtr, tripIndex, outCalendarPtr) != 0) throw new RuntimeException();
				return outCalendarPtr.value;
			}
			
			public static boolean GetHasDelayInfo(int ttCompPtr, int tripIndex) {
				JniBoolean outHasDelayInfo = new JniBoolean();
				if(JniTtComp.TtCompXTripsXGetHasDelayInfo(ttCompPtr, tripIndex, outHasDelayInfo) != 0) throw new RuntimeException();
				return outHasDelayInfo.value;
			}
			
			/**
			 * langIndex and tag are passed straight to native; the result is an int read from
			 * outShortNameS.
			 */
			public static int GenerateName(int ttCompPtr, int tripIndex, int langIndex, int tag) {
				JniInt outShortNameS = new JniInt();
				if(JniTtComp.TtCompXTripsXGenerateName(ttCompPtr, tripIndex, langIndex, tag, outShortNameS) != 0) throw new RuntimeException();
				return outShortNameS.value;
			}
			
			/**
			 * Takes the same tag argument as GenerateName but no langIndex.
			 */
			public static int GetTripNameStyleInd(int ttCompPtr, int tripIndex, int tag) {
				JniInt outTripNameStyleInd = new JniInt();
				if(JniTtComp.TtCompXTripsXGetTripNameStyleInd(ttCompPtr, tripIndex, tag, outTripNameStyleInd) != 0) throw new RuntimeException();
				return outTripNameStyleInd.value;
			}

			// Notes class...............................
			public static class Notes {
				/**
				 * Notes attached to a whole trip, addressed by tripIndex and then tripNoteIndex.
				 */
				public static int GetLength(int ttCompPtr, int tripIndex) {
					JniInt outTripNotesLength = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetLength(ttCompPtr, tripIndex, outTripNotesLength) != 0) throw new RuntimeException();
					return outTripNotesLength.value;
				}
				
				// GetX.............................
				public static int GetType(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniInt outType = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetType(ttCompPtr, tripIndex, tripNoteIndex, outType) != 0) throw new RuntimeException();
					return outType.value;
				}
				
				/**
				 * The only note getter here that returns a boolean; the stop-level Notes class has
				 * no counterpart to it.
				 */
				public static boolean GetIsImportant(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniBoolean outIsImportant = new JniBoolean();
					if(JniTtComp.TtCompXTripsXNotesXGetIsImportant(ttCompPtr, tripIndex, tripNoteIndex, outIsImportant) != 0) throw new RuntimeException();
					return outIsImportant.value;
				}
				
				public static int GetSymbol(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniInt outSymbolMs = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetSymbol(ttCompPtr, tripIndex, tripNoteIndex, outSymbolMs) != 0) throw new RuntimeException();
					return outSymbolMs.value;
				}
				
				public static int GetText(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniInt outTextMs = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetText(ttCompPtr, tripIndex, tripNoteIndex, outTextMs) != 0) throw new RuntimeException();
					return outTextMs.value;
				}
				
				// GetXTt..............................
				public static int GetIconIndex(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniInt outIconIndex = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetIconIndex(ttCompPtr, tripIndex, tripNoteIndex, outIconIndex) != 0) throw new RuntimeException();
					return outIconIndex.value;
				}
				
				public static int GetTtFontChar(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniInt outTtFontChar = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetTtFontChar(ttCompPtr, tripIndex, tripNoteIndex, outTtFontChar) != 0) throw new RuntimeException();
					return outTtFontChar.value;
				}
				
				/**
				 * Flags come back as one raw int, with no bit decoding in Java.
				 */
				public static int GetFlags(int ttCompPtr, int tripIndex, int tripNoteIndex) {
					JniInt outFlags = new JniInt();
					if(JniTtComp.TtCompXTripsXNotesXGetFlags(ttCompPtr, tripIndex, tripNoteIndex, outFlags) != 0) throw new RuntimeException();
					return outFlags.value;
				}
			}

			// Stops class..................
			public static class Stops {
				
				/**
				 * Stops of one trip, addressed by tripIndex and then tripStopIndex; Notes nested
				 * below adds a third index.
				 */
				public static int GetLength(int ttCompPtr, int tripIndex) {
					JniInt outTripStopsLength = new JniInt();
					if(JniTtComp.TtCompXTripsXStopsXGetLength(ttCompPtr, tripIndex, outTripStopsLength) != 0) throw new RuntimeException();
					return outTripStopsLength.value;
				}
				
				// GetX...........................
				public static int GetStopIndex(int ttCompPtr, int tripIndex, int tripStopIndex) {
					JniInt outStopIndex = new JniInt();
					if(JniTtComp.TtCompXTripsXStopsXGetStopIndex(ttCompPtr, tripIndex, tripStopIndex, outStopIndex) != 0) throw new RuntimeException();
					return outStopIndex.value;
				}
				
				/**
				 * Times and the distance below are returned as raw ints, with no unit conversion
				 * in Java.
				 */
				public static int GetInTime(int ttCompPtr, int tripIndex, int tripStopIndex) {
					JniInt outInTime = new JniInt();
					if(JniTtComp.TtCompXTripsXStopsXGetInTime(ttCompPtr, tripIndex, tripStopIndex, outInTime) != 0) throw new RuntimeException();
					return outInTime.value;
				}
				
				public static int GetOutTime(int ttCompPtr, int tripIndex, int tripStopIndex) {
					JniInt outOutTime = new JniInt();
					if(JniTtComp.TtCompXTripsXStopsXGetOutTime(ttCompPtr, tripIndex, tripStopIndex, outOutTime) != 0) throw new RuntimeException();
					return outOutTime.value;
				}
				
				public static int GetDistance(int ttCompPtr, int tripIndex, int tripStopIndex) {
					JniInt outDistance = new JniInt();
					if(JniTtComp.TtCompXTripsXStopsXGetDistance(ttCompPtr, tripIndex, tripStopIndex, outDistance) != 0) throw new RuntimeException();
					return outDistance.value;
				}
				
				// Notes class............................
				public static class Notes {
					
					/**
					 * Notes on one stop of one trip, so each getter needs tripIndex, tripStopIndex
					 * and tripStopNoteIndex in that order.
					 */
					public static int GetLength(int ttCompPtr, int tripIndex, int tripStopIndex) {
						JniInt outNotesLength = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetLength(ttCompPtr, tripIndex, tripStopIndex, outNotesLength) != 0) throw new RuntimeException();
						return outNotesLength.value;
					}
					
					// GetX..........................................
					public static int GetType(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						JniInt outType = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetType(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outType) != 0) throw new RuntimeException();
						return outType.value;
					}
					
					public static int GetSymbol(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						JniInt outSymbolMs = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetSymbol(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outSymbolMs) != 0) throw new RuntimeException();
						return outSymbolMs.value;
					}
					
					public static int GetText(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						JniInt outTextMs = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetText(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outTextMs) != 0) throw new RuntimeException();
						return outTextMs.value;
					}
					
					// GetXTt..........................................
					public static int GetIconIndex(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						JniInt outIconIndex = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetIconIndex(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outIconIndex) != 0) throw new RuntimeException();
						return outIconIndex.value;
					}
					
					public static int GetTtFontChar(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						JniInt outTtFontChar = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetTtFontChar(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outTtFontChar) != 0) throw new RuntimeException();
						return outTtFontChar.value;
					}
					
					/**
					 * As with trip notes, the flags are passed back undecoded.
					 */
					public static int GetFlags(int ttCompPtr, int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						JniInt outFlags = new JniInt();
						if(JniTtComp.TtCompXTripsXStopsXNotesXGetFlags(ttCompPtr, tripIndex, tripStopIndex, tripStopNoteIndex, outFlags) != 0) throw new RuntimeException();
						return outFlags.value;
					}
				}
			}
		}
	}
}
