/*
 * Exposes a native object, reached through an int handle, to Java as nested static classes of int
 * calls grouped by the data they reach: stops with their ride edges and line points, images,
 * vehicle categories, vehicles, trip name styles, point-of-interest categories with their entries,
 * and routes. Most methods share one shape. Each makes a fresh JniInt holder and passes its int
 * arguments and the holder to the matching JniTtBase native function. A non-zero status becomes an
 * unchecked RuntimeException; otherwise the method returns the value the native side wrote. Create
 * yields the handle that every other method takes first as ttBasePtr. Each deeper class adds one
 * index argument, and each level's GetLength takes only the indices above it.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.JniTtBase;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

/**
 * Has no fields or members of its own and only hosts the nested TtBase class. All the calls live
 * as static methods below it, so nothing here is instantiated or kept between calls.
 */
public class WrpTtBase {
	/**
	 * Groups every call against one native handle. None of the nested classes hold fields, so the
	 * only state shared between calls is whatever the native side keeps behind the int handles
	 * passed in.
	 */
	public static class TtBase {
		/**
		 * Asks native code to build the object from ttDefPtr and fileNameS and returns the new
		 * handle. If the status is non-zero the exception is thrown before the holder is read, so
		 * a failed create never hands back a handle.
		 */
		public static int Create(int ttDefPtr, int fileNameS) {
			// Each call gets its own holder, so concurrent Java calls never share an output slot
			// on this side.
			final JniInt outTtBasePtr = new JniInt();
			// The status value itself is not carried into the exception, which has no message or
			// cause. Callers can tell only that the native call failed, not why.
			if (JniTtBase.TtBaseXCreate(ttDefPtr, fileNameS, outTtBasePtr) != 0)
				throw new RuntimeException();

			// Reached only when the status was 0, so the returned int is the value the native call
			// wrote. For example, a zero status with 42 written returns 42.
			return outTtBasePtr.value;
		}

		/**
		 * Passes the handle to the native dispose entry point and returns nothing. Like the
		 * getters, a non-zero status is turned into a RuntimeException.
		 */
		public static void Dispose(int ttBasePtr) {
			if (JniTtBase.TtBaseXDispose(ttBasePtr) != 0)
				throw new RuntimeException();
		}

		/**
		 * Reads back an int handle from an existing ttBasePtr. Its name matches the ttDefPtr
		 * argument that Create takes, but the value is returned as written, with no check here.
		 */
		public static int GetTtDefPtr(int ttBasePtr) {
			final JniInt outTtDefCPtr = new JniInt();
			if (JniTtBase.TtBaseXGetTtDefPtr(ttBasePtr, outTtDefCPtr) != 0)
				throw new RuntimeException();

			return outTtDefCPtr.value;
		}


		/**
		 * Each getter here takes a stop index beside the handle. GetLength takes only the handle,
		 * so a walk over stops first asks for the count and then queries each index.
		 */
		public static class Stops {
			public static int GetLength(int ttBasePtr) {
				final JniInt outStopsLength = new JniInt();
				if (JniTtBase.TtBaseXStopsXGetLength(ttBasePtr, outStopsLength) != 0)
					throw new RuntimeException();

				return outStopsLength.value;
			}
			/**
			 * Returns an int whose name matches the poiCatIndex argument of the PoiCats getters.
			 * GetPoiInd takes the same stopInd, so two calls with one stop give the pair of
			 * values.
			 */
			public static int GetPoiCatInd(int ttBasePtr, int stopInd) {
				final JniInt outPoiCatInd = new JniInt();
				if (JniTtBase.TtBaseXStopsXGetPoiCatInd(ttBasePtr, stopInd, outPoiCatInd) != 0)
					throw new RuntimeException();

				return outPoiCatInd.value;
			}
			/**
			 * Takes the same two arguments as GetPoiCatInd. Its result is read independently, so
			 * the two values come from two separate native calls.
			 */
			public static int GetPoiInd(int ttBasePtr, int stopInd) {
				final JniInt outPoiInd = new JniInt();
				if (JniTtBase.TtBaseXStopsXGetPoiInd(ttBasePtr, stopInd, outPoiInd) != 0)
					throw new RuntimeException();

				return outPoiInd.value;
			}


			/**
			 * Adds a second index, stopRideEdgeIndex, under a stopIndex. GetLength takes only
			 * ttBasePtr and stopIndex, giving the count of ride edges for that one stop.
			 */
			public static class RideEdges {
				public static int GetLength(int ttBasePtr, int stopIndex) {
					final JniInt outStopRideEdgesLength = new JniInt();
					if (JniTtBase.TtBaseXStopsXRideEdgesXGetLength(ttBasePtr, stopIndex, outStopRideEdgesLength) != 0)
						throw new RuntimeException();

					return outStopRideEdgesLength.value;
				}
				/**
				 * Returns an int named as a stop index for the ride edge chosen by the stopIndex
				 * and stopRideEdgeIndex pair. GetDistance below takes the same three arguments and
				 * is read by a separate native call.
				 */
				public static int GetStopToIndex(int ttBasePtr, int stopIndex, int stopRideEdgeIndex) {
					final JniInt outStopToIndex = new JniInt();
					if (JniTtBase.TtBaseXStopsXRideEdgesXGetStopToIndex(ttBasePtr, stopIndex, stopRideEdgeIndex, outStopToIndex) != 0)
						throw new RuntimeException();

					return outStopToIndex.value;
				}
				public static int GetDistance(int ttBasePtr, int stopIndex, int stopRideEdgeIndex) {
					final JniInt outDistance = new JniInt();
					if (JniTtBase.TtBaseXStopsXRideEdgesXGetDistance(ttBasePtr, stopIndex, stopRideEdgeIndex, outDistance) != 0)
						throw new RuntimeException();

					return outDistance.value;
				}

				/**
				 * Nests a third index under a stop and one of its ride edges. GetLength here takes
				 * stopIndex and stopRideEdgeIndex, and each coordinate getter adds linePointIndex.
				 */
				public static class LinePoints {
					public static int GetLength(int ttBasePtr, int stopIndex, int stopRideEdgeIndex) {
						final JniInt outLinePointsLength = new JniInt();
						if (JniTtBase.TtBaseXStopsXRideEdgesXLinePointsXGetLength(ttBasePtr, stopIndex, stopRideEdgeIndex, outLinePointsLength) != 0)
							throw new RuntimeException();

						return outLinePointsLength.value;
					}

					/**
					 * Sends all four indices plus the holder to native code. For example,
					 * GetLatitude(h, 3, 1, 0) asks for point 0 of ride edge 1 of stop 3. A status
					 * of 0 returns the int written, and any other status throws. The coordinate is
					 * an int, and no scaling is applied on the Java side.
					 */
					public static int GetLatitude(int ttBasePtr, int stopIndex, int stopRideEdgeIndex, int linePointIndex) {
						final JniInt latitude = new JniInt();
						if (JniTtBase.TtBaseXStopsXRideEdgesXLinePointsXGetLatitude(ttBasePtr, stopIndex, stopRideEdgeIndex, linePointIndex, latitude) != 0)
							throw new RuntimeException();

						return latitude.value;
					}

					/**
					 * Same four arguments as GetLatitude, so a full point takes two native calls
					 * with identical indices. Nothing here ties the two reads together.
					 */
					public static int GetLongitude(int ttBasePtr, int stopIndex, int stopRideEdgeIndex, int linePointIndex) {
						final JniInt longitude = new JniInt();
						if (JniTtBase.TtBaseXStopsXRideEdgesXLinePointsXGetLongitude(ttBasePtr, stopIndex, stopRideEdgeIndex, linePointIndex, longitude) != 0)
							throw new RuntimeException();

						return longitude.value;
					}
				}
			}
		}


		/**
		 * Addresses images by imageInd and, under each, versions by versionInd. GetLengh, spelled
		 * as it stands, gives the image count. GetVersionsLength gives the version count for one
		 * image, and the remaining getters take both indices.
		 */
		public static class ImageCont {
			public static int GetLengh(final int ttBasePtr) {
				final JniInt outLength = new JniInt();
				if (JniTtBase.TtBaseXImageContXGetLengh(ttBasePtr, outLength) != 0)
					throw new RuntimeException();

				return outLength.value;
			}

			/**
			 * The count returned is per image, so a different imageInd can give a different number
			 * of versions.
			 */
			public static int GetVersionsLength(final int ttBasePtr, final int imageInd) {
				final JniInt outVersionsLength = new JniInt();
				if (JniTtBase.TtBaseXImageContXGetVersionsLength(ttBasePtr, imageInd, outVersionsLength) != 0)
					throw new RuntimeException();

				return outVersionsLength.value;
			}

			/**
			 * Returns the raw int for one image version. GetPixelWidth and GetImageDataLength use
			 * the same three arguments, so each property of a version is its own native call.
			 */
			public static int GetResolutionType(final int ttBasePtr, final int imageInd, final int versionInd) {
				final JniInt outResolutionType = new JniInt();
				if (JniTtBase.TtBaseXImageContXGetResolutionType(ttBasePtr, imageInd, versionInd, outResolutionType) != 0)
					throw new RuntimeException();

				return outResolutionType.value;
			}

			public static int GetPixelWidth(final int ttBasePtr, final int imageInd, final int versionInd) {
				final JniInt outPixelWidth = new JniInt();
				if (JniTtBase.TtBaseXImageContXGetPixelWidth(ttBasePtr, imageInd, versionInd, outPixelWidth) != 0)
					throw new RuntimeException();

				return outPixelWidth.value;
			}

			/**
			 * Returns the int that matches the byte array GetImageData fills. It takes the same
			 * ttBasePtr, imageInd and versionInd, so it is the natural size to allocate before
			 * that call.
			 */
			public static int GetImageDataLength(final int ttBasePtr, final int imageInd, final int versionInd) {
				final JniInt outImageDataLength = new JniInt();
				if (JniTtBase.TtBaseXImageContXGetImageDataLength(ttBasePtr, imageInd, versionInd, outImageDataLength) != 0)
					throw new RuntimeException();

				return outImageDataLength.value;
			}

			/**
			 * Has no return value and uses no holder; the caller-allocated array passed to native
			 * code is the only output path. On a non-zero status the exception is thrown, and the
			 * array may not have been filled.
			 */
			public static void GetImageData(final int ttBasePtr, final int imageInd, final int versionInd, final byte[] refImageData) {
				if (JniTtBase.TtBaseXImageContXGetImageData(ttBasePtr, imageInd, versionInd, refImageData) != 0)
					throw new RuntimeException();
			}
		}


		/**
		 * Each getter takes vehicleCatIndex next to the handle. GetLength takes only the handle
		 * and gives the count to walk.
		 */
		public static class VehicleCats {
			public static int GetLength(int ttBasePtr) {
				final JniInt outVehicleCatsLength = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGetLength(ttBasePtr, outVehicleCatsLength) != 0)
					throw new RuntimeException();

				return outVehicleCatsLength.value;
			}
			public static int GetId(int ttBasePtr, int vehicleCatIndex) {
				final JniInt outId = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGetId(ttBasePtr, vehicleCatIndex, outId) != 0)
					throw new RuntimeException();

				return outId.value;
			}
			/**
			 * The result is an int from the holder, not a Java String. Any text has to be reached
			 * through other calls that accept this value.
			 */
			public static int GetName(int ttBasePtr, int vehicleCatIndex) {
				final JniInt outNameMs = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGetName(ttBasePtr, vehicleCatIndex, outNameMs) != 0)
					throw new RuntimeException();

				return outNameMs.value;
			}
			public static int GetColor(int ttBasePtr, int vehicleCatIndex) {
				final JniInt outColor = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGetColor(ttBasePtr, vehicleCatIndex, outColor) != 0)
					throw new RuntimeException();

				return outColor.value;
			}
			public static int GetIconIndex(int ttBasePtr, int vehicleCatIndex) {
				final JniInt outIconIndex = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGetIconIndex(ttBasePtr, vehicleCatIndex, outIconIndex) != 0)
					throw new RuntimeException();

				return outIconIndex.value;
			}
			/**
			 * Unlike GetName, it also takes langIndex and tag, and all four arguments go straight
			 * to native code. The result is again an int from the holder.
			 */
			public static int GenerateName(int ttBasePtr, int vehicleCatIndex, int langIndex, int tag) {
				final JniInt outShortNameS = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGenerateName(ttBasePtr, vehicleCatIndex, langIndex, tag, outShortNameS) != 0)
					throw new RuntimeException();

				return outShortNameS.value;
			}
			/**
			 * Its result carries the name of the tripNameStyleInd argument of the TripNameStyles
			 * getters. The tag argument is forwarded unchanged.
			 */
			public static int GetTripNameStyleInd(int ttBasePtr, int vehicleCatIndex, int tag) {
				final JniInt outTripNameStyleInd = new JniInt();
				if (JniTtBase.TtBaseXVehicleCatsXGetTripNameStyleInd(ttBasePtr, vehicleCatIndex, tag, outTripNameStyleInd) != 0)
					throw new RuntimeException();

				return outTripNameStyleInd.value;
			}
		}


		/**
		 * Each getter takes vehicleIndex next to the handle. GetLength gives the count from the
		 * handle alone.
		 */
		public static class Vehicles {
			public static int GetLength(int ttBasePtr) {
				final JniInt outVehiclesLength = new JniInt();
				if (JniTtBase.TtBaseXVehiclesXGetLength(ttBasePtr, outVehiclesLength) != 0)
					throw new RuntimeException();

				return outVehiclesLength.value;
			}
			public static int GetId(int ttBasePtr, int vehicleIndex) {
				final JniInt outId = new JniInt();
				if (JniTtBase.TtBaseXVehiclesXGetId(ttBasePtr, vehicleIndex, outId) != 0)
					throw new RuntimeException();

				return outId.value;
			}
			/**
			 * GetAbbrev and GetName each return an int from the holder rather than a Java String.
			 */
			public static int GetAbbrev(int ttBasePtr, int vehicleIndex) {
				final JniInt outAbbrevMs = new JniInt();
				if (JniTtBase.TtBaseXVehiclesXGetAbbrev(ttBasePtr, vehicleIndex, outAbbrevMs) != 0)
					throw new RuntimeException();

				return outAbbrevMs.value;
			}
			public static int GetName(int ttBasePtr, int vehicleIndex) {
				final JniInt outNameMs = new JniInt();
				if (JniTtBase.TtBaseXVehiclesXGetName(ttBasePtr, vehicleIndex, outNameMs) != 0)
					throw new RuntimeException();

				return outNameMs.value;
			}
			/**
			 * Returns an int named to match the vehicleCatIndex argument of the VehicleCats
			 * getters.
			 */
			public static int GetVehicleCatIndex(int ttBasePtr, int vehicleIndex) {
				final JniInt outVehicleCatIndex = new JniInt();
				if (JniTtBase.TtBaseXVehiclesXGetVehicleCatIndex(ttBasePtr, vehicleIndex, outVehicleCatIndex) != 0)
					throw new RuntimeException();

				return outVehicleCatIndex.value;
			}
			/**
			 * Mirrors the VehicleCats method of the same name but is keyed by vehicleIndex. The
			 * tag is forwarded unchanged in both.
			 */
			public static int GetTripNameStyleInd(int ttBasePtr, int vehicleIndex, int tag) {
				final JniInt outTripNameStyleInd = new JniInt();
				if (JniTtBase.TtBaseXVehiclesXGetTripNameStyleInd(ttBasePtr, vehicleIndex, tag, outTripNameStyleInd) != 0)
					throw new RuntimeException();

				return outTripNameStyleInd.value;
			}
		}


		/**
		 * Every getter after GetLength takes one tripNameStyleInd and returns a single raw int
		 * property. The class holds no per-style object, so reading a whole style takes one native
		 * call per property.
		 */
		public static class TripNameStyles {
			public static int GetLength(int ttBasePtr) {
				final JniInt outTripNameStylesLength = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetLength(ttBasePtr, outTripNameStylesLength) != 0)
					throw new RuntimeException();

				return outTripNameStylesLength.value;
			}
			public static int GetTag(int ttBasePtr, int tripNameStyleInd) {
				// The holder keeps the same generic name in every getter of this class; only the
				// native function called differs.
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetTag(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetBackgIconInd(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetBackgIconInd(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			/**
			 * The X and Y scale values are read by separate calls with the same index, so both
			 * must be fetched to get the pair.
			 */
			public static int GetBackgIconScalePixelX(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetBackgIconScalePixelX(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetBackgIconScalePixelY(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetBackgIconScalePixelY(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetBackgIconColorFilter(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetBackgIconColorFilter(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			/**
			 * The four padding getters each return one side. None is derived from another on the
			 * Java side.
			 */
			public static int GetPaddingLeft(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPaddingLeft(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPaddingTop(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPaddingTop(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPaddingRight(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPaddingRight(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPaddingBottom(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPaddingBottom(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetForegIconInd(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetForegIconInd(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetForegIconPrimTextPaddingTop(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetForegIconPrimTextPaddingTop(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetForegIconPrimTextPaddingLeft(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetForegIconPrimTextPaddingLeft(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetForegIconColorFilter(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetForegIconColorFilter(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			/**
			 * The prim-text getters and their sec-text counterparts are separate native calls. No
			 * value is shared or defaulted between the two sets here.
			 */
			public static int GetPrimTextHorizontalAlign(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextHorizontalAlign(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextVerticalAlign(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextVerticalAlign(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextSize(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextSize(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextColor(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextColor(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextStyle(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextStyle(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextTypeface(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextTypeface(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextEllipsize(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextEllipsize(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetSecTextSize(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetSecTextSize(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetSecTextColor(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetSecTextColor(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetSecTextStyle(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetSecTextStyle(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetSecTextTypeface(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetSecTextTypeface(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetSecTextEllipsize(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetSecTextEllipsize(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			public static int GetPrimTextMaxWidth(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetPrimTextMaxWidth(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
			/**
			 * Returns the flags int as written by native code. Nothing on the Java side splits it
			 * into bits.
			 */
			public static int GetFlags(int ttBasePtr, int tripNameStyleInd) {
				final JniInt outValue = new JniInt();
				if (JniTtBase.TtBaseXTripNameStylesXGetFlags(ttBasePtr, tripNameStyleInd, outValue) != 0)
					throw new RuntimeException();
				return outValue.value;
			}
		}


		/**
		 * Each getter takes poiCatIndex next to the handle. Pois nests under it with a second
		 * index.
		 */
		public static class PoiCats {
			public static int GetLength(int ttBasePtr) {
				final JniInt outPoiCatsLength = new JniInt();
				if (JniTtBase.TtBaseXPoiCatsXGetLength(ttBasePtr, outPoiCatsLength) != 0)
					throw new RuntimeException();

				return outPoiCatsLength.value;
			}
			public static int GetId(int ttBasePtr, int poiCatIndex) {
				final JniInt outId = new JniInt();
				if (JniTtBase.TtBaseXPoiCatsXGetId(ttBasePtr, poiCatIndex, outId) != 0)
					throw new RuntimeException();

				return outId.value;
			}
			public static int GetName(int ttBasePtr, int poiCatIndex) {
				final JniInt outNameMs = new JniInt();
				if (JniTtBase.TtBaseXPoiCatsXGetName(ttBasePtr, poiCatIndex, outNameMs) != 0)
					throw new RuntimeException();

				return outNameMs.value;
			}
			/**
			 * Returns the raw int, and no bit tests are done here.
			 */
			public static int GetTypeFlags(int ttBasePtr, int poiCatIndex) {
				final JniInt outTypeFlags = new JniInt();
				if (JniTtBase.TtBaseXPoiCatsXGetTypeFlags(ttBasePtr, poiCatIndex, outTypeFlags) != 0)
					throw new RuntimeException();

				return outTypeFlags.value;
			}
			public static int GetIconIndex(int ttBasePtr, int poiCatIndex) {
				final JniInt outIconIndex = new JniInt();
				if (JniTtBase.TtBaseXPoiCatsXGetIconIndex(ttBasePtr, poiCatIndex, outIconIndex) != 0)
					throw new RuntimeException();

				return outIconIndex.value;
			}



			/**
			 * Adds poiIndex under a poiCatIndex. GetLength takes only the category index, so
			 * counts are per category.
			 */
			public static class Pois {
				public static int GetLength(int ttBasePtr, int poiCatIndex) {
					final JniInt outPoisLength = new JniInt();
					if (JniTtBase.TtBaseXPoiCatsXPoisXGetLength(ttBasePtr, poiCatIndex, outPoisLength) != 0)
						throw new RuntimeException();

					return outPoisLength.value;
				}
				public static int GetId(int ttBasePtr, int poiCatIndex, int poiIndex) {
					final JniInt outId = new JniInt();
					if (JniTtBase.TtBaseXPoiCatsXPoisXGetId(ttBasePtr, poiCatIndex, poiIndex, outId) != 0)
						throw new RuntimeException();

					return outId.value;
				}
				public static int GetName(int ttBasePtr, int poiCatIndex, int poiIndex) {
					final JniInt outNameMs = new JniInt();
					if (JniTtBase.TtBaseXPoiCatsXPoisXGetName(ttBasePtr, poiCatIndex, poiIndex, outNameMs) != 0)
						throw new RuntimeException();

					return outNameMs.value;
				}
				/**
				 * GenerateFullName and GenerateDescName take the same three indices plus langInd.
				 * Each result is an int from the holder, and each is a separate native call.
				 */
				public static int GenerateFullName(int ttBasePtr, int poiCatIndex, int poiIndex, int langInd) {
					final JniInt outFullNameS = new JniInt();
					if (JniTtBase.TtBaseXPoiCatsXPoisXGenerateFullName(ttBasePtr, poiCatIndex, poiIndex, langInd, outFullNameS) != 0)
						throw new RuntimeException();

					return outFullNameS.value;
				}
				public static int GenerateDescName(int ttBasePtr, int poiCatIndex, int poiIndex, int langInd) {
					final JniInt outDescNameS = new JniInt();
					if (JniTtBase.TtBaseXPoiCatsXPoisXGenerateDescName(ttBasePtr, poiCatIndex, poiIndex, langInd, outDescNameS) != 0)
						throw new RuntimeException();

					return outDescNameS.value;
				}
				/**
				 * Returns the holder's int unchanged; whatever it refers to is resolved only on
				 * the native side.
				 */
				public static int GetLocation(int ttBasePtr, int poiCatIndex, int poiIndex) {
					final JniInt outLocationPtr = new JniInt();
					if (JniTtBase.TtBaseXPoiCatsXPoisXGetLocation(ttBasePtr, poiCatIndex, poiIndex, outLocationPtr) != 0)
						throw new RuntimeException();

					return outLocationPtr.value;
				}


				/**
				 * Adds poiNoteIndex under a poiCatIndex and poiIndex pair. GetLength gives the
				 * note count for that one entry, and each getter fetches one property per call.
				 */
				public static class Notes {
					public static int GetLength(int ttBasePtr, int poiCatIndex, int poiIndex) {
						final JniInt outPoiNotesLength = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetLength(ttBasePtr, poiCatIndex, poiIndex, outPoiNotesLength) != 0)
							throw new RuntimeException();

						return outPoiNotesLength.value;
					}
					public static int GetType(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
						final JniInt outType = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetType(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outType) != 0)
							throw new RuntimeException();

						return outType.value;
					}
					public static int GetSymbol(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
						final JniInt outSymbolMs = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetSymbol(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outSymbolMs) != 0)
							throw new RuntimeException();

						return outSymbolMs.value;
					}
					public static int GetText(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
						final JniInt outTextMs = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetText(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outTextMs) != 0)
							throw new RuntimeException();

						return outTextMs.value;
					}
					public static int GetIconIndex(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
						final JniInt outIconIndex = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetIconIndex(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outIconIndex) != 0)
							throw new RuntimeException();

						return outIconIndex.value;
					}
					/**
					 * Returns the int as written; no conversion to a Java char is done here.
					 */
					public static int GetTtFontChar(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
						final JniInt outTtFontChar = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetTtFontChar(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outTtFontChar) != 0)
							throw new RuntimeException();

						return outTtFontChar.value;
					}
					public static int GetFlags(int ttBasePtr, int poiCatIndex, int poiIndex, int poiNoteIndex) {
						final JniInt outFlags = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXNotesXGetFlags(ttBasePtr, poiCatIndex, poiIndex, poiNoteIndex, outFlags) != 0)
							throw new RuntimeException();

						return outFlags.value;
					}
				}

				/**
				 * Adds zoomLevelIndex under one entry. GetLength gives the count and GetZoomLevel
				 * one value per index.
				 */
				public static class ZoomLevels {
					public static int GetLength(int ttBasePtr, int poiCatIndex, int poiIndex) {
						final JniInt outZoomLevelsLength = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXZoomLevelsXGetLength(ttBasePtr, poiCatIndex, poiIndex, outZoomLevelsLength) != 0)
							throw new RuntimeException();

						return outZoomLevelsLength.value;
					}
					public static int GetZoomLevel(int ttBasePtr, int poiCatIndex, int poiIndex, int zoomLevelIndex) {
						final JniInt zoomLevel = new JniInt();
						if (JniTtBase.TtBaseXPoiCatsXPoisXZoomLevelsXGetZoomLevel(ttBasePtr, poiCatIndex, poiIndex, zoomLevelIndex, zoomLevel) != 0)
							throw new RuntimeException();

						return zoomLevel.value;
					}
				}
			}


		}


		/**
		 * Each getter takes routeIndex next to the handle, and GetLength gives the count from the
		 * handle alone. Notes and Stops nest under a single route.
		 */
		public static class Routes {
			public static int GetLength(int ttBasePtr) {
				final JniInt outRoutesLength = new JniInt();
				if (JniTtBase.TtBaseXRoutesXGetLength(ttBasePtr, outRoutesLength) != 0)
					throw new RuntimeException();

				return outRoutesLength.value;
			}
			public static int GetId(int ttBasePtr, int routeIndex) {
				final JniInt outRouteId = new JniInt();
				if (JniTtBase.TtBaseXRoutesXGetId(ttBasePtr, routeIndex, outRouteId) != 0)
					throw new RuntimeException();

				return outRouteId.value;
			}
			/**
			 * Returns an int named to match the vehicleIndex argument of the Vehicles getters.
			 */
			public static int GetVehicleIndex(int ttBasePtr, int routeIndex) {
				final JniInt outVehicleIndex = new JniInt();
				if (JniTtBase.TtBaseXRoutesXGetVehicleIndex(ttBasePtr, routeIndex, outVehicleIndex) != 0)
					throw new RuntimeException();

				return outVehicleIndex.value;
			}
			/**
			 * GetRouteNumber and GetFullName each return an int from the holder rather than a Java
			 * String.
			 */
			public static int GetRouteNumber(int ttBasePtr, int routeIndex) {
				final JniInt outRouteNumberS = new JniInt();
				if (JniTtBase.TtBaseXRoutesXGetRouteNumber(ttBasePtr, routeIndex, outRouteNumberS) != 0)
					throw new RuntimeException();

				return outRouteNumberS.value;
			}
			public static int GetFullName(int ttBasePtr, int routeIndex) {
				final JniInt outFullNameMs = new JniInt();
				if (JniTtBase.TtBaseXRoutesXGetFullName(ttBasePtr, routeIndex, outFullNameMs) != 0)
					throw new RuntimeException();

				return outFullNameMs.value;
			}

			/**
			 * Adds routeNoteIndex under a routeIndex. GetLength gives the note count for that
			 * route only.
			 */
			public static class Notes {
				public static int GetLength(int ttBasePtr, int routeIndex) {
					final JniInt outRouteNotesLength = new JniInt();
					if (JniTtBase.TtBaseXRoutesXNotesXGetLength(ttBasePtr, routeIndex, outRouteNotesLength) != 0)
						throw new RuntimeException();

					return outRouteNotesLength.value;
				}
				public static int GetType(int ttBasePtr, int routeIndex, int routeNoteIndex) {
					final JniInt outType = new JniInt();
					if (JniTtBase.TtBaseXRoutesXNotesXGetType(ttBasePtr, routeIndex, routeNoteIndex, outType) != 0)
						throw new RuntimeException();

					return outType.value;
				}
				public static int GetSymbol(int ttBasePtr, int routeIndex, int routeNoteIndex) {
					final JniInt outSymbolMs = new JniInt();
					if (JniTtBase.TtBaseXRoutesXNotesXGetSymbol(ttBasePtr, routeIndex, routeNoteIndex, outSymbolMs) != 0)
						throw new RuntimeException();

					return outSymbolMs.value;
				}
				public static int GetText(int ttBasePtr, int routeIndex, int routeNoteIndex) {
					final JniInt outTextMs = new JniInt();
					if (JniTtBase.TtBaseXRoutesXNotesXGetText(ttBasePtr, routeIndex, routeNoteIndex, outTextMs) != 0)
						throw new RuntimeException();

					return outTextMs.value;
				}
			}


			/**
			 * Adds routeStopIndex under a routeIndex. GetFwStopIndex and GetBwStopIndex take the
			 * same pair and are read by separate native calls.
			 */
			public static class Stops {
				public static int GetLength(int ttBasePtr, int routeIndex) {
					final JniInt outRouteStopsLength = new JniInt();
					if (JniTtBase.TtBaseXRoutesXStopsXGetLength(ttBasePtr, routeIndex, outRouteStopsLength) != 0)
						throw new RuntimeException();

					return outRouteStopsLength.value;
				}
				/**
				 * Returns an int named as a stop index for the forward case. The backward one
				 * below uses identical arguments, and the two values are not compared here.
				 */
				public static int GetFwStopIndex(int ttBasePtr, int routeIndex, int routeStopIndex) {
					final JniInt outFwStopIndex = new JniInt();
					if (JniTtBase.TtBaseXRoutesXStopsXGetFwStopIndex(ttBasePtr, routeIndex, routeStopIndex, outFwStopIndex) != 0)
						throw new RuntimeException();

					return outFwStopIndex.value;
				}
				public static int GetBwStopIndex(int ttBasePtr, int routeIndex, int routeStopIndex) {
					final JniInt outBwStopIndex = new JniInt();
					if (JniTtBase.TtBaseXRoutesXStopsXGetBwStopIndex(ttBasePtr, routeIndex, routeStopIndex, outBwStopIndex) != 0)
						throw new RuntimeException();

					return outBwStopIndex.value;
				}


				/**
				 * Adds a third index, routeBwRideEdgeIndex, under a route and route stop pair.
				 * GetLength takes only routeIndex and routeStopIndex.
				 */
				public static class BwRideEdges {
					public static int GetLength(int ttBasePtr, int routeIndex, int routeStopIndex) {
						final JniInt outRpBwRideEdgesLength = new JniInt();
						if (JniTtBase.TtBaseXRoutesXStopsXBwRideEdgesXGetLength(ttBasePtr, routeIndex, routeStopIndex, outRpBwRideEdgesLength) != 0)
							throw new RuntimeException();

						return outRpBwRideEdgesLength.value;
					}
					/**
					 * Returns an int named as a route stop index for the chosen backward ride
					 * edge, as written by native code.
					 */
					public static int GetRouteStopToIndex(int ttBasePtr, int routeIndex, int routeStopIndex, int routeBwRideEdgeIndex) {
						final JniInt outRouteStopToIndex = new JniInt();
						if (JniTtBase.TtBaseXRoutesXStopsXBwRideEdgesXGetRouteStopToIndex(ttBasePtr, routeIndex, routeStopIndex, routeBwRideEdgeIndex, outRouteStopToIndex) != 0)
							throw new RuntimeException();

						return outRouteStopToIndex.value;
					}

					/**
					 * Adds a fourth index, routeReToSeIndex, so each leaf call takes five ints
					 * after the handle chain. GetLength takes the first three indices.
					 */
					public static class ToStopRideEdges {
						public static int GetLength(int ttBasePtr, int routeIndex, int routeStopIndex, int routeBwRideEdgeIndex) {
							final JniInt outRouteReToSeLength = new JniInt();
							if (JniTtBase.TtBaseXRoutesXStopsXBwRideEdgesXToStopRideEdgesXGetLength(ttBasePtr, routeIndex, routeStopIndex, routeBwRideEdgeIndex, outRouteReToSeLength) != 0)
								throw new RuntimeException();

							return outRouteReToSeLength.value;
						}
						/**
						 * GetStopInd and GetStopReInd take identical arguments, so a caller gets
						 * the pair through two native calls on the same indices.
						 */
						public static int GetStopInd(int ttBasePtr, int routeIndex, int routeStopIndex, int routeBwRideEdgeIndex, int routeReToSeIndex) {
							final JniInt outStopInd = new JniInt();
							if (JniTtBase.TtBaseXRoutesXStopsXBwRideEdgesXToStopRideEdgesXGetStopInd(ttBasePtr, routeIndex, routeStopIndex, routeBwRideEdgeIndex, routeReToSeIndex, outStopInd) != 0)
								throw new RuntimeException();

							return outStopInd.value;
						}
						public static int GetStopReInd(int ttBasePtr, int routeIndex, int routeStopIndex, int routeBwRideEdgeIndex, int routeReToSeIndex) {
							final JniInt outStopReInd = new JniInt();
							if (JniTtBase.TtBaseXRoutesXStopsXBwRideEdgesXToStopRideEdgesXGetStopReInd(ttBasePtr, routeIndex, routeStopIndex, routeBwRideEdgeIndex, routeReToSeIndex, outStopReInd) != 0)
								throw new RuntimeException();

							return outStopReInd.value;
						}
					}
				}

				/**
				 * Mirrors BwRideEdges with a forward ride-edge index in third place. The argument
				 * order and nesting are the same, so the two classes can be walked by the same
				 * loop shape.
				 */
				public static class FwRideEdges {
					public static int GetLength(int ttBasePtr, int routeIndex, int routeStopIndex) {
						final JniInt outRouteFwRideEdgesLength = new JniInt();
						if (JniTtBase.TtBaseXRoutesXStopsXFwRideEdgesXGetLength(ttBasePtr, routeIndex, routeStopIndex, outRouteFwRideEdgesLength) != 0)
							throw new RuntimeException();

						return outRouteFwRideEdgesLength.value;
					}
					public static int GetRouteStopToIndex(int ttBasePtr, int routeIndex, int routeStopIndex, int routeFwRideEdgeIndex) {
						final JniInt outRouteStopToIndex = new JniInt();
						if (JniTtBase.TtBaseXRoutesXStopsXFwRideEdgesXGetRouteStopToIndex(ttBasePtr, routeIndex, routeStopIndex, routeFwRideEdgeIndex, outRouteStopToIndex) != 0)
							throw new RuntimeException();

						return outRouteStopToIndex.value;
					}

					/**
					 * Same four-level indexing as the backward ToStopRideEdges, keyed by
					 * routeFwRideEdgeIndex instead.
					 */
					public static class ToStopRideEdges {
						public static int GetLength(int ttBasePtr, int routeIndex, int routeStopIndex, int routeFwRideEdgeIndex) {
							final JniInt outRouteReToSeLength = new JniInt();
							if (JniTtBase.TtBaseXRoutesXStopsXFwRideEdgesXToStopRideEdgesXGetLength(ttBasePtr, routeIndex, routeStopIndex, routeFwRideEdgeIndex, outRouteReToSeLength) != 0)
								throw new RuntimeException();

							return outRouteReToSeLength.value;
						}
						public static int GetStopInd(int ttBasePtr, int routeIndex, int routeStopIndex, int routeFwRideEdgeIndex, int routeReToSeIndex) {
							final JniInt outStopInd = new JniInt();
							if (JniTtBase.TtBaseXRoutesXStopsXFwRideEdgesXToStopRideEdgesXGetStopInd(ttBasePtr, routeIndex, routeStopIndex, routeFwRideEdgeIndex, routeReToSeIndex, outStopInd) != 0)
								throw new RuntimeException();

							return outStopInd.value;
						}
						/**
						 * Each failing status in this chain throws, and no partial result is
						 * returned. For example, a walk over routes, stops, edges and entries
						 * stops at the first non-zero status.
						 */
						public static int GetStopReInd(int ttBasePtr, int routeIndex, int routeStopIndex, int routeFwRideEdgeIndex, int routeReToSeIndex) {
							final JniInt outStopReInd = new JniInt();
							if (JniTtBase.TtBaseXRoutesXStopsXFwRideEdgesXToStopRideEdgesXGetStopReInd(ttBasePtr, routeIndex, routeStopIndex, routeFwRideEdgeIndex, routeReToSeIndex, outStopReInd) != 0)
								throw new RuntimeException();

							return outStopReInd.value;
						}
					}
				}

			}
		}


	}
}
