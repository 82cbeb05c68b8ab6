/*
 * Wraps a natively loaded timetable component, built from a TtBase and a file name, and exposes
 * read-only views over its trip paths, trips, notes, stop times and images. TtComp holds the
 * native pointer through CppObject and frees it in doDispose. Each nested view is a non-static
 * inner object created once per TtComp and keeps no data of its own. Every getter forwards the
 * outer object's getPointer() and the caller's indices to the matching WrpTtComp call. Nested
 * views take the indices of every enclosing level first: trip, then trip stop, then note.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.base.Utility.CppDisposer;
import com.bellenor.tt.transit.android.cg.base.Utility.CppObject;
import com.bellenor.tt.transit.android.cg.jni.wrp.WrpTtComp;
import com.google.common.collect.ImmutableMap;

import org.joda.time.Duration;

public class BaseTtComp {

	public static class TtComp extends CppObject {
		
		/**
		 * Creates the native component for filename against ttBase's native object and wraps the
		 * returned pointer. The TtBase reference is kept so that getTtBase returns the base this
		 * component was built on.
		 */
		public static TtComp create(BaseTtBase.TtBase ttBase, String filename) {
			CppDisposer dsp = new CppDisposer();
			// The file name becomes a native string registered with the disposer. clear() runs
			// only after Create has returned, so that string is still registered for the whole
			// native call.
			int ptr = WrpTtComp.TtComp.Create(ttBase.getPointer(), dsp.addP(BaseCommon.String.create(filename)));
			dsp.clear();
			
			return new TtComp(ttBase, ptr);
		}

		

		/**
		 * Single-entry map from this component's native pointer to the component itself. It is
		 * fixed at construction and handed out only within the package.
		 */
		private final ImmutableMap<Integer, TtComp> ttCompMap;
		private final BaseTtBase.TtBase ttBase;

		/**
		 * Private, so create is the only way to get an instance, and pointer always comes from
		 * WrpTtComp.TtComp.Create.
		 */
		private TtComp(BaseTtBase.TtBase ttBase, int pointer) {
			super(pointer);
			
			this.ttBase = ttBase;
			this.ttCompMap = ImmutableMap.of(pointer, this);
		}
		
		/**
		 * Releases the native component. Every nested view reads through this same pointer.
		 */
		@Override
		protected void doDispose() {
			WrpTtComp.TtComp.Dispose(getPointer());
		}
		
		public BaseTtBase.TtBase getTtBase() {
			return ttBase;
		}
		
		ImmutableMap<Integer, TtComp> getTtCompMap() {
			return ttCompMap;
		}



		/**
		 * Inner-class view created together with this TtComp. Its calls resolve getPointer() to
		 * this outer object, so results always reflect this component and nothing is copied.
		 */
		private final TripPaths tripPaths = new TripPaths();
		
		public TripPaths getTripPaths() {
			return tripPaths;
		}
		
		public class TripPaths {
			
			private final TripPathRideEdges tripPathRideEdges = new TripPathRideEdges();
			
			public TripPathRideEdges getTripPathRideEdges() {
				return tripPathRideEdges;
			}
			
			public class TripPathRideEdges {
				
				private final ToStopRideEdges toStopRideEdges = new ToStopRideEdges();
				
				public ToStopRideEdges getToStopRideEdges() {
					return toStopRideEdges;
				}
				
				/**
				 * Third level below a trip path: each getter takes the trip path index and ride
				 * edge index of the enclosing levels, plus tripPathReToSeInd for the entry within
				 * that ride edge.
				 */
				public class ToStopRideEdges {
					
					public int getLength(int tripPathInd, int tripPathReInd) {
						return WrpTtComp.TtComp.TripPaths.TripPathRideEdges.ToStopRideEdges.GetLength(getPointer(), tripPathInd, tripPathReInd);
					}
					public int getStopInd(int tripPathInd, int tripPathReInd, int tripPathReToSeInd) {
						return WrpTtComp.TtComp.TripPaths.TripPathRideEdges.ToStopRideEdges.GetStopInd(getPointer(), tripPathInd, tripPathReInd, tripPathReToSeInd);
					}
					public int getStopReInd(int tripPathInd, int tripPathReInd, int tripPathReToSeInd) {
						return WrpTtComp.TtComp.TripPaths.TripPathRideEdges.ToStopRideEdges.GetStopReInd(getPointer(), tripPathInd, tripPathReInd, tripPathReToSeInd);
					}
				}
				
				
				/**
				 * Number of ride edges of trip path tripPathInd, read natively on each call.
				 */
				public int getLength(int tripPathInd) {
					return WrpTtComp.TtComp.TripPaths.TripPathRideEdges.GetLength(getPointer(), tripPathInd);
				}
				public int getRpStopIndex(int tripPathInd, int tripPathReInd) {
					return WrpTtComp.TtComp.TripPaths.TripPathRideEdges.GetRpStopIndex(getPointer(), tripPathInd, tripPathReInd);
				}
				public int getRpRideEdgeIndex(int tripPathInd, int tripPathReInd) {
					return WrpTtComp.TtComp.TripPaths.TripPathRideEdges.GetRpRideEdgeIndex(getPointer(), tripPathInd, tripPathReInd);
				}
			}
			
			
			/**
			 * Number of trip paths, which bounds the tripPathInd accepted by the getters of this
			 * view and of its nested views.
			 */
			public int getLength() {
				return WrpTtComp.TtComp.TripPaths.GetLength(getPointer());
			}
			public int getVehicleIndex(int tripPathInd) {
				return WrpTtComp.TtComp.TripPaths.GetVehicleIndex(getPointer(), tripPathInd);
			}
			public int getRouteIndex(int tripPathInd) {
				return WrpTtComp.TtComp.TripPaths.GetRouteIndex(getPointer(), tripPathInd);
			}
			public int getRoutePathIndex(int tripPathInd) {
				return WrpTtComp.TtComp.TripPaths.GetRoutePathIndex(getPointer(), tripPathInd);
			}
			public boolean getRoutePathDirection(int tripPathInd) {
				return WrpTtComp.TtComp.TripPaths.GetRoutePathDirection(getPointer(), tripPathInd);
			}
		}


		
		private final Trips trips = new Trips();
		
		public Trips getTrips() {
			return trips;
		}
		
		/**
		 * Trip-level view. getLength gives the trip count, and the nested Notes and Stops views
		 * take tripIndex as their first index.
		 */
		public class Trips {
			
			private final Notes notes = new Notes();
			public Notes getNotes() {
				return notes;
			}
			
			public class Notes {
				
				public int getLength(int tripIndex) {
					return WrpTtComp.TtComp.Trips.Notes.GetLength(getPointer(), tripIndex);
				}
				public int getType(int tripIndex, int tripNoteIndex) {
					return WrpTtComp.TtComp.Trips.Notes.GetType(getPointer(), tripIndex, tripNoteIndex);
				}
				public boolean getIsImportant(int tripIndex, int tripNoteIndex) {
					return WrpTtComp.TtComp.Trips.Notes.GetIsImportant(getPointer(), tripIndex, tripNoteIndex);
				}
				
				
	    		/**
	    		 * The symbol is read natively as a multi-language string and converted by
	    		 * BaseCommon.MString.getFromCpp for language langInd. getText works the same way.
	    		 */
	    		public String getSymbol(int tripIndex, int tripNoteIndex, int langInd) {
	    			return BaseCommon.MString.getFromCpp(WrpTtComp.TtComp.Trips.Notes.GetSymbol(getPointer(), tripIndex, tripNoteIndex), langInd, true);
	    		}
	    		public String getText(int tripIndex, int tripNoteIndex, int langInd) {
	    			return BaseCommon.MString.getFromCpp(WrpTtComp.TtComp.Trips.Notes.GetText(getPointer(), tripIndex, tripNoteIndex), langInd, true);
	    		}
				public int getIconIndex(int tripIndex, int tripNoteIndex) {
					return WrpTtComp.TtComp.Trips.Notes.GetIconIndex(getPointer(), tripIndex, tripNoteIndex);
				}
				public int getTtFontChar(int tripIndex, int tripNoteIndex) {
					return WrpTtComp.TtComp.Trips.Notes.GetTtFontChar(getPointer(), tripIndex, tripNoteIndex);
				}
				public int getFlags(int tripIndex, int tripNoteIndex) {
					return WrpTtComp.TtComp.Trips.Notes.GetFlags(getPointer(), tripIndex, tripNoteIndex);
				}
			}
			
			
			private final Stops stops = new Stops();
			public Stops getStops() {
				return stops;
			}
			
			public class Stops {
				
				private final Notes notes = new Notes();
				public Notes getNotes() {
					return notes;
				}
				
				/**
				 * Notes attached to one stop of one trip, addressed by tripIndex, then
				 * tripStopIndex, then tripStopNoteIndex.
				 */
				public class Notes {
					
					public int getLength(int tripIndex, int tripStopIndex) {
						return WrpTtComp.TtComp.Trips.Stops.Notes.GetLength(getPointer(), tripIndex, tripStopIndex);
					}
					public int getType(int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						return WrpTtComp.TtComp.Trips.Stops.Notes.GetType(getPointer(), tripIndex, tripStopIndex, tripStopNoteIndex);
					}
					
					
		    		public String getSymbol(int tripIndex, int tripStopIndex, int tripStopNoteIndex, int langInd) {
		    			return BaseCommon.MString.getFromCpp(WrpTtComp.TtComp.Trips.Stops.Notes.GetSymbol(getPointer(), tripIndex, tripStopIndex, tripStopNoteIndex), langInd, true);
		    		}
		    		public String getText(int tripIndex, int tripStopIndex, int tripStopNoteIndex, int langInd) {
		    			return BaseCommon.MString.getFromCpp(WrpTtComp.TtComp.Trips.Stops.Notes.GetText(getPointer(), tripIndex, tripStopIndex, tripStopNoteIndex), langInd, true);
		    		}
					public int getIconIndex(int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						return WrpTtComp.TtComp.Trips.Stops.Notes.GetIconIndex(getPointer(), tripIndex, tripStopIndex, tripStopNoteIndex);
					}
					public int getTtFontChar(int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						return WrpTtComp.TtComp.Trips.Stops.Notes.GetTtFontChar(getPointer(), tripIndex, tripStopIndex, tripStopNoteIndex);
					}
					public int getFlags(int tripIndex, int tripStopIndex, int tripStopNoteIndex) {
						return WrpTtComp.TtComp.Trips.Stops.Notes.GetFlags(getPointer(), tripIndex, tripStopIndex, tripStopNoteIndex);
					}
				}	
				
				
				public int getLength(int tripIndex) {
					return WrpTtComp.TtComp.Trips.Stops.GetLength(getPointer(), tripIndex);
				}
				public int getStopIndex(int tripIndex, int tripStopIndex) {
					return WrpTtComp.TtComp.Trips.Stops.GetStopIndex(getPointer(), tripIndex, tripStopIndex);
				}
				/**
				 * The native value is converted through BaseUtility.Utility.getJodaDuration, which
				 * treats it as minutes: for example, 450 gives a Duration of 7.5 hours. getOutTime
				 * converts the same way.
				 */
				public Duration getInTime(int tripIndex, int tripStopIndex) {
					return BaseUtility.Utility.getJodaDuration(WrpTtComp.TtComp.Trips.Stops.GetInTime(getPointer(), tripIndex, tripStopIndex));
				}
				public Duration getOutTime(int tripIndex, int tripStopIndex) {
					return BaseUtility.Utility.getJodaDuration(WrpTtComp.TtComp.Trips.Stops.GetOutTime(getPointer(), tripIndex, tripStopIndex));
				}
				public int getDistance(int tripIndex, int tripStopIndex) {
					return WrpTtComp.TtComp.Trips.Stops.GetDistance(getPointer(), tripIndex, tripStopIndex);
				}
				
			}


			
			public int getLength() {
				return WrpTtComp.TtComp.Trips.GetLength(getPointer());
			}
			public int getTripPathIndex(int tripIndex) {
				return WrpTtComp.TtComp.Trips.GetTripPathIndex(getPointer(), tripIndex);
			}
			public String getFullName(int tripIndex, int langInd) {
	    		// Resolves the trip's native multi-language name for language langInd.
	    		// getFullNameWithSymbols does the same for its own native string.
	    		return BaseCommon.MString.getFromCpp(WrpTtComp.TtComp.Trips.GetFullName(getPointer(), tripIndex), langInd, true);
			}
			public String getFullNameWithSymbols(int tripIndex, int langInd) {
	    		return BaseCommon.MString.getFromCpp(WrpTtComp.TtComp.Trips.GetFullNameWithSymbols(getPointer(), tripIndex), langInd, true);
			}
			/**
			 * Wraps the returned native calendar pointer in a new BaseCommon.Calendar on every
			 * call, so two calls yield two distinct wrapper objects.
			 */
			public BaseCommon.Calendar getCalendarPtr(int tripIndex) {
				return new BaseCommon.Calendar(WrpTtComp.TtComp.Trips.GetCalendarPtr(getPointer(), tripIndex), true);
			}
			public boolean getHasDelayInfo(int tripIndex) {
				return WrpTtComp.TtComp.Trips.GetHasDelayInfo(getPointer(), tripIndex);
			}
		}
		


		private final ImageCont imageCont = new ImageCont();
		
		public ImageCont getImageCont() {
			return imageCont;
		}
		
		/**
		 * Images stored in the component. getLength bounds imageInd, and
		 * getVersionsLength(imageInd) bounds versionInd.
		 */
		public class ImageCont {
			
			public int getLength() {
				return WrpTtComp.TtComp.ImageCont.GetLengh(getPointer());
			}	
			public int getVersionsLength(int imageInd) {
				return WrpTtComp.TtComp.ImageCont.GetVersionsLength(getPointer(), imageInd);
			}
			public int getResolutionType(int imageInd, int versionInd) {
				return WrpTtComp.TtComp.ImageCont.GetResolutionType(getPointer(), imageInd, versionInd);
			}
			public int getPixelWidth(int imageInd, int versionInd) {
				return WrpTtComp.TtComp.ImageCont.GetPixelWidth(getPointer(), imageInd, versionInd);
			}
	
			/**
			 * Takes two native calls: the first returns the byte count and sizes the array, the
			 * second fills that array in place. A count of 0 gives an empty array.
			 */
			public byte[] getImageData(int imageInd, int versionInd) {
				byte[] ret = new byte[WrpTtComp.TtComp.ImageCont.GetImageDataLength(getPointer(), imageInd, versionInd)];
				WrpTtComp.TtComp.ImageCont.GetImageData(getPointer(), imageInd, versionInd, ret);
				return ret;
			}
		}
	}
}
