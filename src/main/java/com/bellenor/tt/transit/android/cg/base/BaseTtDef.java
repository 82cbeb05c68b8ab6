/*
 * Opens a timetable definition file natively and exposes its header data: provider key/value
 * entries, languages, images, hash, identity, names, validity dates, location, zoom level and a
 * compatibility verdict. create returns null unless the native header error code is zero, so
 * callers must check for null before use. Every nested view and getter forwards this object's
 * getPointer() to WrpTtDef. Multi-language values are converted by BaseCommon.MString.getFromCpp
 * for a caller-chosen language index, and Langs lists the available languages.
 */
package com.bellenor.tt.transit.android.cg.base;

import com.bellenor.tt.transit.android.cg.base.Utility.CppDisposer;
import com.bellenor.tt.transit.android.cg.base.Utility.CppObject;
import com.bellenor.tt.transit.android.cg.jni.Utility.JniInt;
import com.bellenor.tt.transit.android.cg.jni.wrp.WrpTtDef;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class BaseTtDef {
	public static class TtDef extends CppObject {

		public static TtDef create(String filename) {
			CppDisposer dsp = new CppDisposer();
			JniInt outTtHeadErrorCode = new JniInt();
			// Besides the file name, Create receives fixed numeric and string arguments and an out
			// parameter for the header error code. All native strings are registered with the
			// disposer, which is cleared only after the call returns.
			int ptr = WrpTtDef.TtDef.Create(dsp.addP(BaseCommon.String.create(filename)), 1,  0, 0,  dsp.addP(BaseCommon.String.create("android")),  dsp.addP(BaseCommon.String.create("0")), dsp.addP(BaseCommon.String.create("unknown")),  outTtHeadErrorCode);
			dsp.clear();
			
			// error code 0 means the header was read successfully
			return outTtHeadErrorCode.value == 0 ? new TtDef(ptr) : null;
		}
		
		
		
		private TtDef(int pointer) {
			super(pointer);
		}
		
		@Override
		protected void doDispose() {
			WrpTtDef.TtDef.Dispose(getPointer());
		}
		


		private final ProviderInfo providerInfo = new ProviderInfo();
		public ProviderInfo getProviderInfo() {
			return providerInfo;
		}
		
		/**
		 * Keys and values are read by the same index, from 0 up to getProviderInfoLength. Each is
		 * converted for language langIndex.
		 */
		public class ProviderInfo {

			public int getProviderInfoLength() {
				return WrpTtDef.TtDef.ProviderInfo.GetProviderInfoLength(getPointer());
			}
			public String getProviderInfoKey(int index, int langIndex) {
				return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.ProviderInfo.GetProviderInfoKey(getPointer(), index), langIndex, true);
			}
			public String getProviderInfoValue(int index, int langIndex) {
				return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.ProviderInfo.GetProviderInfoValue(getPointer(), index), langIndex, true);
			}
		}


		
		private final Langs langs = new Langs();
		public Langs getLangs() {
			return langs;
		}
		
		/**
		 * getLength bounds index. getAbbrev returns a single-language string, while getName is
		 * itself multi-language and is shown in language langIndex.
		 */
		public class Langs {
			
			public int getLength() {
				return WrpTtDef.TtDef.Langs.GetLength(getPointer());
			}
			
    		public String getAbbrev(int index) {
    			return BaseCommon.String.getFromCpp(WrpTtDef.TtDef.Langs.GetAbbrev(getPointer(), index), true);
    		}
    		public String getName(int index, int langIndex) {
    			return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.Langs.GetName(getPointer(), index), langIndex, true);
    		}
		}
		
		
		
		private final ImageCont imageCont = new ImageCont();
		public ImageCont getImageCont() {
			return imageCont;
		}
		
		public class ImageCont {
			
			public int getLength() {
				return WrpTtDef.TtDef.ImageCont.GetLengh(getPointer());
			}	
			public int getVersionsLength(int imageInd) {
				return WrpTtDef.TtDef.ImageCont.GetVersionsLength(getPointer(), imageInd);
			}
			public int getResolutionType(int imageInd, int versionInd) {
				return WrpTtDef.TtDef.ImageCont.GetResolutionType(getPointer(), imageInd, versionInd);
			}
			public int getPixelWidth(int imageInd, int versionInd) {
				return WrpTtDef.TtDef.ImageCont.GetPixelWidth(getPointer(), imageInd, versionInd);
			}
			
	
			/**
			 * Uses the same two-step read as getHash: the native length sizes the array, then the
			 * native side fills it.
			 */
			public byte[] getImageData(int imageInd, int versionInd) {
				byte[] ret = new byte[WrpTtDef.TtDef.ImageCont.GetImageDataLength(getPointer(), imageInd, versionInd)];
				WrpTtDef.TtDef.ImageCont.GetImageData(getPointer(), imageInd, versionInd, ret);
				return ret;
			}
		}


		

		/**
		 * Cache for getIdent, which is null until the first call reads the identifier from native
		 * code.
		 */
		private String ttIdent;
		
		public byte[] getHash() {
			byte[] ret = new byte[WrpTtDef.TtDef.GetHashLength(getPointer())];
			WrpTtDef.TtDef.GetHash(getPointer(), ret);
			return ret;
		}
		
		/**
		 * Only the first call that finds ttIdent null goes to native code. Later calls return the
		 * cached string, so the identifier is assumed not to change for this object.
		 */
		public String getIdent() {
			if (ttIdent != null)
				return ttIdent;
			else {
				ttIdent = BaseCommon.String.getFromCpp(WrpTtDef.TtDef.GetIdent(getPointer()), true);
				return ttIdent;
			}
		}
		
		public String getAbbrev(int langIndex) {
			return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.GetAbbrev(getPointer()), langIndex, true);
		}
		public String getName(int langIndex) {
			return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.GetName(getPointer()), langIndex, true);
		}
		/**
		 * The native value is interpreted in the Europe/Prague zone, not in the device's default
		 * zone.
		 */
		public DateTime getVersionDateTime() {
			return BaseUtility.Utility.getJodaDateTimePrague(WrpTtDef.TtDef.GetVersionDateTime(getPointer()));
		}
		/**
		 * Native day values are converted by getJodaDate into local dates at midnight, with no
		 * time part. getLastDay and getLastDayBeforeChange convert the same way.
		 */
		public DateMidnight getFirstDay() {
			return BaseUtility.Utility.getJodaDate(WrpTtDef.TtDef.GetFirstDay(getPointer()));
		}
		public DateMidnight getLastDay() {
			return BaseUtility.Utility.getJodaDate(WrpTtDef.TtDef.GetLastDay(getPointer()));
		}
		public DateMidnight getLastDayBeforeChange() {
			return BaseUtility.Utility.getJodaDate(WrpTtDef.TtDef.GetLastDayBeforeChange(getPointer()));
		}
		public String getProductId() {
			return BaseCommon.String.getFromCpp(WrpTtDef.TtDef.GetProductId(getPointer()), true);
		}
		public BaseCommon.LocPoint getTtLocPoint() {
			return new BaseCommon.LocPoint(WrpTtDef.TtDef.GetTtLocPoint(getPointer()), true);
		}
		public int getTtZoomLevel() {
			return WrpTtDef.TtDef.GetTtZoomLevel(getPointer());
		}
		public int getTtIconIndex() {
			return WrpTtDef.TtDef.GetTtIconIndex(getPointer());
		}
		public int getMemBytesCount() {
			return WrpTtDef.TtDef.GetMemBytesCount(getPointer());
		}
		/**
		 * The native integer is used directly as an index into the enum values. For example, 1
		 * maps to COMPATIBLE_WITH_WARNS, and any value outside 0 to 2 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public eDataCompatibilityType getDataCompatibilityType() {
			return eDataCompatibilityType.values()[WrpTtDef.TtDef.GetDataCompatibilityType(getPointer())];
		}
		public String getDataCompatibilityMessage(int langIndex) {
			return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.GetDataCompatibilityMessage(getPointer()), langIndex, false);
		}
		public int getProviderIconIndex() {
			return WrpTtDef.TtDef.GetProviderIconIndex(getPointer());
		}
		public String getProviderName(int langIndex) {
			return BaseCommon.MString.getFromCpp(WrpTtDef.TtDef.GetProviderName(getPointer()), langIndex, true);
		}
		
		
		

		/**
		 * Constant order must match the native numeric codes 0, 1 and 2 that
		 * getDataCompatibilityType indexes by.
		 */
		public static enum eDataCompatibilityType {
			COMPATIBLE,
			COMPATIBLE_WITH_WARNS,
			INCOMPATIBLE
		}
	}
}
