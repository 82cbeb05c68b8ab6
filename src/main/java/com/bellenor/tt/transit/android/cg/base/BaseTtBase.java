/*
 * Wraps one native object, held as an int pointer in the Utility.CppObject base, and exposes its
 * tables through read-only Java accessors. TtBase.create passes the TtDef's pointer and a native
 * copy of a file name to WrpTtBase's Create call, then builds the wrapper around the returned
 * pointer. The nested inner classes keep no pointer or state of their own: each data accessor
 * passes the enclosing TtBase's pointer plus caller-supplied indices to the matching WrpTtBase
 * function. Results come back as ints, byte arrays or values converted by BaseCommon helpers, and
 * doDispose releases the native object.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.jni.wrp.WrpTtBase;
import com.google.common.collect.ImmutableMap;

/**
 * Holds only the nested TtBase type and keeps no state of its own.
 */
public class BaseTtBase {

	// *********************************************************************************************
	// TTBase
	// *********************************************************************************************
	public static class TtBase extends Utility.CppObject {
		/**
		 * Kept so getTtDef can return the definition this base was created with; create reads its
		 * pointer only once, during the native Create call.
		 */
		private final BaseTtDef.TtDef ttDef;
		
		/**
		 * Built once per TtBase by field initializers. Each is an inner object bound to this
		 * TtBase, so its calls to getPointer resolve to this instance's pointer, and the getters
		 * below return the same helper object every time.
		 */
		private final PoiCats poiCats = new PoiCats();
		private final VehicleCats vehicleCats = new VehicleCats();
		private final Vehicles vehicles = new Vehicles();
		private final Stops stops = new Stops();
		private final ImageCont imageCont = new ImageCont();

		/**
		 * Holds a single entry, built once in the constructor and never changed because the map is
		 * immutable.
		 */
		private final ImmutableMap<Integer, TtBase> ttBaseMap;

		private TtBase(BaseTtDef.TtDef ttDef, int ttBasePtr) {
			super(ttBasePtr);
			this.ttDef = ttDef;
			// The key is the raw pointer value also passed to super, and the value is this
			// wrapper.
			ttBaseMap = ImmutableMap.of(ttBasePtr, this);
		}


		// *********************************************************************************************
		// Static functions
		// *********************************************************************************************
		public static TtBase create(BaseTtDef.TtDef ttDef, String fileName) {
			// Collects the native string made from fileName so it can be handled together after
			// the native call.
			Utility.CppDisposer dsp = new Utility.CppDisposer();
			// addP registers the converted file name with the disposer and yields the value handed
			// to Create; the TtDef must still hold a live native pointer at this point.
			int ttBasePtr = WrpTtBase.TtBase.Create(ttDef.getPointer(), dsp.addP(BaseCommon.String.create(fileName)));
			// Called only after Create has returned, so the registered file-name string stays in
			// place for the whole native call.
			dsp.clear();
			return new TtBase(ttDef, ttBasePtr);
		}


		// *********************************************************************************************
		// CppObject stuff
		// *********************************************************************************************
		@Override
		protected void doDispose() {
			// The nested helpers read through this same pointer, so none of their accessors should
			// be called after disposal.
			WrpTtBase.TtBase.Dispose(getPointer());
		}



		// *********************************************************************************************
		// Getters
		// *********************************************************************************************
		public BaseTtDef.TtDef getTtDef() {
			return ttDef;
		}
		public PoiCats getPoiCats() {
			return poiCats;
		}
		public VehicleCats getVehicleCats() {
			return vehicleCats;
		}
		public Vehicles getVehicles() {
			return vehicles;
		}
		public Stops getStops() {
			return stops;
		}
		public ImageCont getImageCont() {
			return imageCont;
		}

		/**
		 * Package-private, so only code in this package can reach the pointer-to-wrapper map.
		 */
		ImmutableMap<Integer, TtBase> getTtBaseMap() {
			return ttBaseMap;
		}



		// *********************************************************************************************
		// Classes
		// *********************************************************************************************
		public class PoiCats {
			/**
			 * Pois is addressed by category first, so each of its methods takes poiCatIndex before
			 * poiIndex.
			 */
			private final Pois pois = new Pois();
			public Pois getPois() {
				return pois;
			}

			public int getLength() {
				// Returns the number of categories; the Java side checks none of the indices
				// passed to the other methods and hands them straight to native code.
				return WrpTtBase.TtBase.PoiCats.GetLength(getPointer());
			}
			public int getId(int poiCatIndex) {
				return WrpTtBase.TtBase.PoiCats.GetId(getPointer(), poiCatIndex);
			}			
			public String getName(int poiCatIndex, int langIndex) {
				// The native call returns a multi-language string, and MString.getFromCpp picks
				// the entry for langIndex on the Java side.
				return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.PoiCats.GetName(getPointer(), poiCatIndex), langIndex, true);
			}
			public int getTypeFlags(int poiCatIndex) {
				return WrpTtBase.TtBase.PoiCats.GetTypeFlags(getPointer(), poiCatIndex);
			}
			public int getIconIndex(int poiCatIndex) {
				return WrpTtBase.TtBase.PoiCats.GetIconIndex(getPointer(), poiCatIndex);
			}

			public class Pois {
				private final Notes notes = new Notes();
				private final ZoomLevels zoomLevels = new ZoomLevels();
				public Notes getNotes() {
					return notes;
				}
				public ZoomLevels getZoomLevels() {
					return zoomLevels;
				}

				/**
				 * Counts the pois within one category, so it bounds poiIndex only for that
				 * poiCatIndex.
				 */
				public int getLength(int poiCatIndex) {
					return WrpTtBase.TtBase.PoiCats.Pois.GetLength(getPointer(), poiCatIndex);
				}
				public int getId(int poiCatIndex, int poiIndex) {
					return WrpTtBase.TtBase.PoiCats.Pois.GetId(getPointer(), poiCatIndex, poiIndex);
				}
				public String getName(int poiCatIndex, int poiIndex, int langIndex) {
					return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.PoiCats.Pois.GetName(getPointer(), poiCatIndex, poiIndex), langIndex, true);
				}
				public String generateFullName(int poiCatIndex, int poiIndex, int langInd) {
					// Unlike getName, the language index goes to native code, which builds a
					// single string, so BaseCommon.String rather than MString converts the result.
					return BaseCommon.String.getFromCpp(WrpTtBase.TtBase.PoiCats.Pois.GenerateFullName(getPointer(), poiCatIndex, poiIndex, langInd), true);
				}
				public String generateDescName(int poiCatIndex, int poiIndex, int langInd) {
					return BaseCommon.String.getFromCpp(WrpTtBase.TtBase.PoiCats.Pois.GenerateDescName(getPointer(), poiCatIndex, poiIndex, langInd), true);
				}
				public BaseCommon.Location getLocation(int poiCatIndex, int poiIndex) {
					// The native result is turned into a Java value by
					// BaseCommon.Location.getFromCpp.
					return BaseCommon.Location.getFromCpp(WrpTtBase.TtBase.PoiCats.Pois.GetLocation(getPointer(), poiCatIndex, poiIndex), true);
				}

				public class Notes {
					/**
					 * Notes use three indices: category, poi, then note; this count bounds
					 * poiNoteIndex for one poi.
					 */
					public int getLength(int poiCatIndex, int poiIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.Notes.GetLength(getPointer(), poiCatIndex, poiIndex);
					}
					public int getType(int poiCatIndex, int poiIndex, int poiNoteIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.Notes.GetType(getPointer(), poiCatIndex, poiIndex, poiNoteIndex);
					}
					public String getSymbol(int poiCatIndex, int poiIndex, int poiNoteIndex, int langIndex) {
						// Symbol and text are multi-language, so langIndex is applied in Java by
						// MString, as in getName.
						return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.PoiCats.Pois.Notes.GetSymbol(getPointer(), poiCatIndex, poiIndex, poiNoteIndex), langIndex, true);
					}
					public String getText(int poiCatIndex, int poiIndex, int poiNoteIndex, int langIndex) {
						return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.PoiCats.Pois.Notes.GetText(getPointer(), poiCatIndex, poiIndex, poiNoteIndex), langIndex, true);
					}
					public int getIconIndex(int poiCatIndex, int poiIndex, int poiNoteIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.Notes.GetIconIndex(getPointer(), poiCatIndex, poiIndex, poiNoteIndex);
					}
					public int getTtFontChar(int poiCatIndex, int poiIndex, int poiNoteIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.Notes.GetTtFontChar(getPointer(), poiCatIndex, poiIndex, poiNoteIndex);
					}
					public int getFlags(int poiCatIndex, int poiIndex, int poiNoteIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.Notes.GetFlags(getPointer(), poiCatIndex, poiIndex, poiNoteIndex);
					}
				}

				public class ZoomLevels {
					/**
					 * Returns how many zoom levels the given poi has, which bounds zoomLevelIndex
					 * in getZoomLevel.
					 */
					public int getLength(int poiCatIndex, int poiIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.ZoomLevels.GetLength(getPointer(), poiCatIndex, poiIndex);
					}
					public int getZoomLevel(int poiCatIndex, int poiIndex, int zoomLevelIndex) {
						return WrpTtBase.TtBase.PoiCats.Pois.ZoomLevels.GetZoomLevel(getPointer(), poiCatIndex, poiIndex, zoomLevelIndex);
					}
				}
			}

		}

		public class VehicleCats {
			public int getLength() {
				// Returns the number of vehicle categories, which is the range for the index that
				// Vehicles.getVehicleCatIndex returns.
				return WrpTtBase.TtBase.VehicleCats.GetLength(getPointer());
			}
			public int getId(int vehicleCatIndex) {
				return WrpTtBase.TtBase.VehicleCats.GetId(getPointer(), vehicleCatIndex);
			}
			public String getName(int vehicleCatIndex, int langIndex) {
				return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.VehicleCats.GetName(getPointer(), vehicleCatIndex), langIndex, true);
			}
			public int getColor(int vehicleCatIndex) {
				return WrpTtBase.TtBase.VehicleCats.GetColor(getPointer(), vehicleCatIndex);
			}
			public int getIconIndex(int vehicleCatIndex) {
				return WrpTtBase.TtBase.VehicleCats.GetIconIndex(getPointer(), vehicleCatIndex);
			}
		}

		public class Vehicles {
			public int getLength() {
				return WrpTtBase.TtBase.Vehicles.GetLength(getPointer());
			}
			public int getId(int vehicleIndex) {
				return WrpTtBase.TtBase.Vehicles.GetId(getPointer(), vehicleIndex);
			}
			public String getAbbrev(int vehicleIndex, int langIndex) {
				// Abbreviation and name are both multi-language native strings; langIndex picks
				// one entry in Java.
				return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.Vehicles.GetAbbrev(getPointer(), vehicleIndex), langIndex, true);
			}
			public String getName(int vehicleIndex, int langIndex) {
				return BaseCommon.MString.getFromCpp(WrpTtBase.TtBase.Vehicles.GetName(getPointer(), vehicleIndex), langIndex, true);
			}
			public int getVehicleCatIndex(int vehicleIndex) {
				// Returns an index into VehicleCats, not a category id.
				return WrpTtBase.TtBase.Vehicles.GetVehicleCatIndex(getPointer(), vehicleIndex);
			}
			// the icon comes from the vehicle's category
			public int getIconIndex(int vehicleIndex) {
				// Two native calls are made. If getVehicleCatIndex(4) returns 2, the result equals
				// getVehicleCats().getIconIndex(2).
				return WrpTtBase.TtBase.VehicleCats.GetIconIndex(getPointer(), getVehicleCatIndex(vehicleIndex));
			}
		}

		public class Stops {
			/**
			 * Ride edges are stored per stop, so each of their methods takes stopIndex first.
			 */
			private final RideEdges rideEdges = new RideEdges();
			public RideEdges getRideEdges() {
				return rideEdges;
			}

			public int getLength() {
				return WrpTtBase.TtBase.Stops.GetLength(getPointer());
			}
			public int getPoiCatInd(int stopInd) {
				// getPoiCatInd and getPoiInd each make a separate native call for the same
				// stopInd.
				return WrpTtBase.TtBase.Stops.GetPoiCatInd(getPointer(), stopInd);
			}
			public int getPoiInd(int stopInd) {
				return WrpTtBase.TtBase.Stops.GetPoiInd(getPointer(), stopInd);
			}
			
			public class RideEdges {
				private final LinePoints linePoints = new LinePoints();
				public LinePoints getLinePoints() {
					return linePoints;
				}
				
				public int getLength(int stopIndex) {
					// Counts the edges under one stop and bounds stopRideEdgeIndex for that stop.
					return WrpTtBase.TtBase.Stops.RideEdges.GetLength(getPointer(), stopIndex);
				}
				public int getStopToIndex(int stopIndex, int stopRideEdgeIndex) {
					return WrpTtBase.TtBase.Stops.RideEdges.GetStopToIndex(getPointer(), stopIndex, stopRideEdgeIndex);
				}
				public int getDistance(int stopIndex, int stopRideEdgeIndex) {
					return WrpTtBase.TtBase.Stops.RideEdges.GetDistance(getPointer(), stopIndex, stopRideEdgeIndex);
				}
				

				public class LinePoints {
					/**
					 * Line points need three indices: stop, edge, then point; this count bounds
					 * linePointIndex.
					 */
					public int getLength(int stopIndex, int stopRideEdgeIndex) {
						return WrpTtBase.TtBase.Stops.RideEdges.LinePoints.GetLength(getPointer(), stopIndex, stopRideEdgeIndex);
					}
					public int getLatitude(int stopIndex, int stopRideEdgeIndex, int linePointIndex) {
						// Latitude and longitude are read as ints by separate native calls, so one
						// point costs two calls.
						return WrpTtBase.TtBase.Stops.RideEdges.LinePoints.GetLatitude(getPointer(), stopIndex, stopRideEdgeIndex, linePointIndex);
					}
					public int getLongitude(int stopIndex, int stopRideEdgeIndex, int linePointIndex) {
						return WrpTtBase.TtBase.Stops.RideEdges.LinePoints.GetLongitude(getPointer(), stopIndex, stopRideEdgeIndex, linePointIndex);
					}
				}
			}

		}

		public class ImageCont {
			/**
			 * Returns the number of images; each image then has its own count of versions.
			 */
			public int getLength() {
				return WrpTtBase.TtBase.ImageCont.GetLengh(getPointer());
			}
			public int getVersionsLength(int imageInd) {
				// Bounds versionInd for the given imageInd in the per-version getters below.
				return WrpTtBase.TtBase.ImageCont.GetVersionsLength(getPointer(), imageInd);
			}
			public int getResolutionType(int imageInd, int versionInd) {
				return WrpTtBase.TtBase.ImageCont.GetResolutionType(getPointer(), imageInd, versionInd);
			}
			public int getPixelWidth(int imageInd, int versionInd) {
				return WrpTtBase.TtBase.ImageCont.GetPixelWidth(getPointer(), imageInd, versionInd);
			}
			public byte[] getImageData(int imageInd, int versionInd) {
				// Asks native code for the data length first and sizes the array to match; a
				// length of 0 gives an empty array, and a negative length would make Java throw
				// NegativeArraySizeException.
				byte[] ret = new byte[WrpTtBase.TtBase.ImageCont.GetImageDataLength(getPointer(), imageInd, versionInd)];
				// Native code writes the bytes into ret, which must already have the exact length
				// read above.
				WrpTtBase.TtBase.ImageCont.GetImageData(getPointer(), imageInd, versionInd, ret);
				return ret;
			}
		}


		/**
		 * Each getter takes one style index and returns the native int unchanged, with no
		 * conversion or range check on the Java side.
		 */
		public class TripNameStyles {
			public int getLength() {
				return WrpTtBase.TtBase.TripNameStyles.GetLength(getPointer());
			}
			public int getTag(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetTag(getPointer(), tripNameStyleInd);
			}
			/**
			 * Background icon settings: icon index, x and y scale in pixels, and color filter,
			 * each read by its own native call.
			 */
			public int getBackgIconInd(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetBackgIconInd(getPointer(), tripNameStyleInd);
			}
			public int getBackgIconScalePixelX(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetBackgIconScalePixelX(getPointer(), tripNameStyleInd);
			}
			public int getBackgIconScalePixelY(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetBackgIconScalePixelY(getPointer(), tripNameStyleInd);
			}
			public int getBackgIconColorFilter(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetBackgIconColorFilter(getPointer(), tripNameStyleInd);
			}
			/**
			 * The four padding values are fetched one per call, so reading a full set takes four
			 * native calls.
			 */
			public int getPaddingLeft(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPaddingLeft(getPointer(), tripNameStyleInd);
			}
			public int getPaddingTop(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPaddingTop(getPointer(), tripNameStyleInd);
			}
			public int getPaddingRight(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPaddingRight(getPointer(), tripNameStyleInd);
			}
			public int getPaddingBottom(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPaddingBottom(getPointer(), tripNameStyleInd);
			}
			
			/**
			 * Foreground icon settings: icon index, offsets for the primary text, and its own
			 * color filter.
			 */
			public int getForegIconInd(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetForegIconInd(getPointer(), tripNameStyleInd);
			}
			public int getForegIconPrimTextPaddingTop(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetForegIconPrimTextPaddingTop(getPointer(), tripNameStyleInd);
			}
			public int getForegIconPrimTextPaddingLeft(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetForegIconPrimTextPaddingLeft(getPointer(), tripNameStyleInd);
			}
			public int getForegIconColorFilter(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetForegIconColorFilter(getPointer(), tripNameStyleInd);
			}
			
			/**
			 * Primary text settings: alignment, size, color, style, typeface and ellipsizing, each
			 * read separately.
			 */
			public int getPrimTextHorizontalAlign(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextHorizontalAlign(getPointer(), tripNameStyleInd);
			}
			public int getPrimTextVerticalAlign(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextVerticalAlign(getPointer(), tripNameStyleInd);
			}
			public int getPrimTextSize(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextSize(getPointer(), tripNameStyleInd);
			}
			public int getPrimTextColor(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextColor(getPointer(), tripNameStyleInd);
			}
			public int getPrimTextStyle(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextStyle(getPointer(), tripNameStyleInd);
			}
			public int getPrimTextTypeface(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextTypeface(getPointer(), tripNameStyleInd);
			}
			public int getPrimTextEllipsize(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextEllipsize(getPointer(), tripNameStyleInd);
			}

			/**
			 * The secondary text has the same settings as the primary text except alignment.
			 */
			public int getSecTextSize(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetSecTextSize(getPointer(), tripNameStyleInd);
			}
			public int getSecTextColor(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetSecTextColor(getPointer(), tripNameStyleInd);
			}
			public int getSecTextStyle(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetSecTextStyle(getPointer(), tripNameStyleInd);
			}
			public int getSecTextTypeface(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetSecTextTypeface(getPointer(), tripNameStyleInd);
			}
			public int getSecTextEllipsize(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetSecTextEllipsize(getPointer(), tripNameStyleInd);
			}
			
			/**
			 * Kept apart from the other primary text settings, but read the same way, by style
			 * index.
			 */
			public int getPrimTextMaxWidth(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetPrimTextMaxWidth(getPointer(), tripNameStyleInd);
			}
			
			/**
			 * Returns the style's flags as one int straight from native code.
			 */
			public int getFlags(int tripNameStyleInd) {
				return WrpTtBase.TtBase.TripNameStyles.GetFlags(getPointer(), tripNameStyleInd);
			}
		}

	}

}
