/*
 * Static Java entry points to native calls that open a timetable definition and read its fields.
 * Create returns an int handle, and every getter takes that handle as ttDefPtr; Dispose is passed
 * it when the caller is done. Each wrapper gives the native call a fresh JniInt as an out
 * parameter and turns a nonzero status into a RuntimeException with no message. Otherwise it
 * returns the int left in that JniInt. The nested Langs, ProviderInfo and ImageCont classes read
 * indexed lists within the same definition.
 */
package com.bellenor.tt.transit.android.cg.jni.wrp;

import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;

/**
 * Wrappers of the native timetable definition (the header of a timetable file), in the pattern of
 * WrpTtBase: a nonzero native status throws a RuntimeException.
 */
public class WrpTtDef {
	/**
	 * Holds no state of its own: everything goes through the handle argument, so the Java side
	 * shares nothing between calls on different handles.
	 */
	public static class TtDef {
		/**
		 * The header error code comes back through outTtHeadErrorCode (0 when the header was read);
		 * only a failed call throws.
		 */
		public static int Create(int fileNameS, int loadFlags, int appVersion, int appSubVersion, int osS, int osVersionS, int deviceS, JniInt outTtHeadErrorCode) {
			// The handle is read only after a zero status, so a failed open never returns a
			// handle.
			final JniInt outTtDefPtr = new JniInt();
			// The inputs and both out parameters go straight to native; nothing is checked on the
			// Java side.
			if (TtDefXCreate(fileNameS, loadFlags, appVersion, appSubVersion, osS, osVersionS, deviceS, outTtHeadErrorCode, outTtDefPtr) != 0)
				throw new RuntimeException();

			// Callers keep this handle and pass it unchanged to the getters below and finally to
			// Dispose.
			return outTtDefPtr.value;
		}

		/**
		 * Nothing on the Java side records which handles are live, so no call here can detect a
		 * handle that was already passed to Dispose.
		 */
		public static void Dispose(int ttDefPtr) {
			if (TtDefXDispose(ttDefPtr) != 0)
				throw new RuntimeException();
		}

		/**
		 * Fills the caller's array, sized by GetHashLength.
		 */
		public static void GetHash(int ttDefPtr, byte[] refHash) {
			// Writes into refHash in place; the Java side does not compare the array length with
			// GetHashLength.
			if (TtDefXGetHash(ttDefPtr, refHash) != 0)
				throw new RuntimeException();
		}

		public static int GetHashLength(int ttDefPtr) {
			// A new JniInt per call means concurrent calls never share an out slot.
			final JniInt out = new JniInt();
			if (TtDefXGetHashLength(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetIdent(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetIdent(ttDefPtr, out) != 0)
				throw new RuntimeException();

			// Returned only when the status was zero; on failure the value in the JniInt is never
			// read.
			return out.value;
		}

		public static int GetAbbrev(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetAbbrev(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetName(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetName(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		/**
		 * The raw native int is returned as is; no conversion to a Java date or time happens here.
		 */
		public static int GetVersionDateTime(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetVersionDateTime(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		/**
		 * GetFirstDay, GetLastDay and GetLastDayBeforeChange are three separate native calls, so
		 * their values are not read together in one step.
		 */
		public static int GetFirstDay(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetFirstDay(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetLastDay(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetLastDay(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetLastDayBeforeChange(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetLastDayBeforeChange(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		/**
		 * Like every getter here, one native call and one returned int, with no caching; repeated
		 * calls reach native each time.
		 */
		public static int GetProductId(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetProductId(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetTtLocPoint(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetTtLocPoint(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetTtZoomLevel(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetTtZoomLevel(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetTtIconIndex(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetTtIconIndex(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		/**
		 * The count comes straight from native; Java code does not add to it or round it.
		 */
		public static int GetMemBytesCount(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetMemBytesCount(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		/**
		 * GetDataCompatibilityType and GetDataCompatibilityMessage are read by separate calls;
		 * neither one is derived from the other on the Java side.
		 */
		public static int GetDataCompatibilityType(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetDataCompatibilityType(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetDataCompatibilityMessage(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetDataCompatibilityMessage(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetProviderIconIndex(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetProviderIconIndex(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		public static int GetProviderName(int ttDefPtr) {
			final JniInt out = new JniInt();
			if (TtDefXGetProviderName(ttDefPtr, out) != 0)
				throw new RuntimeException();

			return out.value;
		}

		/**
		 * The Java side does no range check on index, and an index the native call rejects comes
		 * back as a nonzero status and so as a RuntimeException.
		 */
		public static class Langs {
			public static int GetLength(int ttDefPtr) {
				final JniInt out = new JniInt();
				if (TtDefXLangsXGetLength(ttDefPtr, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			/**
			 * Reads one list entry per call, so walking n entries costs n native calls per field.
			 */
			public static int GetAbbrev(int ttDefPtr, int index) {
				final JniInt out = new JniInt();
				if (TtDefXLangsXGetAbbrev(ttDefPtr, index, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			public static int GetName(int ttDefPtr, int index) {
				final JniInt out = new JniInt();
				if (TtDefXLangsXGetName(ttDefPtr, index, out) != 0)
					throw new RuntimeException();

				return out.value;
			}
		}

		/**
		 * Key and value are read by separate native calls with the same index.
		 */
		public static class ProviderInfo {
			public static int GetProviderInfoLength(int ttDefPtr) {
				final JniInt out = new JniInt();
				if (TtDefXProviderInfoXGetLength(ttDefPtr, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			public static int GetProviderInfoKey(int ttDefPtr, int index) {
				final JniInt out = new JniInt();
				if (TtDefXProviderInfoXGetKey(ttDefPtr, index, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			public static int GetProviderInfoValue(int ttDefPtr, int index) {
				final JniInt out = new JniInt();
				if (TtDefXProviderInfoXGetValue(ttDefPtr, index, out) != 0)
					throw new RuntimeException();

				return out.value;
			}
		}

		/**
		 * Two-level lookup: imageInd selects the image and versionInd one of its versions.
		 * GetVersionsLength takes imageInd, so it is queried for each image separately.
		 */
		public static class ImageCont {
			public static int GetLengh(int ttDefPtr) {
				final JniInt out = new JniInt();
				if (TtDefXImageContXGetLengh(ttDefPtr, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			public static int GetVersionsLength(int ttDefPtr, int imageInd) {
				final JniInt out = new JniInt();
				if (TtDefXImageContXGetVersionsLength(ttDefPtr, imageInd, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			public static int GetResolutionType(int ttDefPtr, int imageInd, int versionInd) {
				final JniInt out = new JniInt();
				if (TtDefXImageContXGetResolutionType(ttDefPtr, imageInd, versionInd, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			public static int GetPixelWidth(int ttDefPtr, int imageInd, int versionInd) {
				final JniInt out = new JniInt();
				if (TtDefXImageContXGetPixelWidth(ttDefPtr, imageInd, versionInd, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			/**
			 * To read one version whole, for image 0 and version 1: n = GetImageDataLength(p, 0,
			 * 1), then data = new byte[n], then GetImageData(p, 0, 1, data).
			 */
			public static int GetImageDataLength(int ttDefPtr, int imageInd, int versionInd) {
				final JniInt out = new JniInt();
				if (TtDefXImageContXGetImageDataLength(ttDefPtr, imageInd, versionInd, out) != 0)
					throw new RuntimeException();

				return out.value;
			}

			/**
			 * Fills the caller's array, sized by GetImageDataLength for the same indices.
			 */
			public static void GetImageData(int ttDefPtr, int imageInd, int versionInd, byte[] refImageData) {
				// Fills refImageData in place; the Java side does not check its length.
				if (TtDefXImageContXGetImageData(ttDefPtr, imageInd, versionInd, refImageData) != 0)
					throw new RuntimeException();
			}
		}
	}

	/**
	 * Each native returns a status where zero means success; the wrappers above throw on anything
	 * else and read the out parameter only after zero.
	 */
	private static native int TtDefXCreate(int fileNameS, int loadFlags, int appVersion, int appSubVersion, int osS, int osVersionS, int deviceS, JniInt outTtHeadErrorCode, JniInt outTtDefPtr);
	private static native int TtDefXDispose(int ttDefPtr);
	/**
	 * GetHash and GetImageData are the only natives that fill a caller's Java array instead of a
	 * JniInt.
	 */
	private static native int TtDefXGetHash(int ttDefPtr, byte[] refHash);
	private static native int TtDefXGetHashLength(int ttDefPtr, JniInt out);
	private static native int TtDefXGetIdent(int ttDefPtr, JniInt out);
	private static native int TtDefXGetAbbrev(int ttDefPtr, JniInt out);
	private static native int TtDefXGetName(int ttDefPtr, JniInt out);
	private static native int TtDefXGetVersionDateTime(int ttDefPtr, JniInt out);
	private static native int TtDefXGetFirstDay(int ttDefPtr, JniInt out);
	private static native int TtDefXGetLastDay(int ttDefPtr, JniInt out);
	private static native int TtDefXGetLastDayBeforeChange(int ttDefPtr, JniInt out);
	private static native int TtDefXGetProductId(int ttDefPtr, JniInt out);
	private static native int TtDefXGetTtLocPoint(int ttDefPtr, JniInt out);
	private static native int TtDefXGetTtZoomLevel(int ttDefPtr, JniInt out);
	private static native int TtDefXGetTtIconIndex(int ttDefPtr, JniInt out);
	private static native int TtDefXGetMemBytesCount(int ttDefPtr, JniInt out);
	private static native int TtDefXGetDataCompatibilityType(int ttDefPtr, JniInt out);
	private static native int TtDefXGetDataCompatibilityMessage(int ttDefPtr, JniInt out);
	private static native int TtDefXGetProviderIconIndex(int ttDefPtr, JniInt out);
	private static native int TtDefXGetProviderName(int ttDefPtr, JniInt out);

	/**
	 * The list natives take the handle plus index arguments and follow the same status and
	 * out-parameter rule as the plain getters.
	 */
	private static native int TtDefXLangsXGetLength(int ttDefPtr, JniInt out);
	private static native int TtDefXLangsXGetAbbrev(int ttDefPtr, int index, JniInt out);
	private static native int TtDefXLangsXGetName(int ttDefPtr, int index, JniInt out);

	private static native int TtDefXProviderInfoXGetLength(int ttDefPtr, JniInt out);
	private static native int TtDefXProviderInfoXGetKey(int ttDefPtr, int index, JniInt out);
	private static native int TtDefXProviderInfoXGetValue(int ttDefPtr, int index, JniInt out);

	private static native int TtDefXImageContXGetLengh(int ttDefPtr, JniInt out);
	private static native int TtDefXImageContXGetVersionsLength(int ttDefPtr, int imageInd, JniInt out);
	private static native int TtDefXImageContXGetResolutionType(int ttDefPtr, int imageInd, int versionInd, JniInt out);
	private static native int TtDefXImageContXGetPixelWidth(int ttDefPtr, int imageInd, int versionInd, JniInt out);
	private static native int TtDefXImageContXGetImageDataLength(int ttDefPtr, int imageInd, int versionInd, JniInt out);
	private static native int TtDefXImageContXGetImageData(int ttDefPtr, int imageInd, int versionInd, byte[] refImageData);
}
