/*
 * Wraps a timetable file held in native memory as three layers: a definition, a base built on it
 * and a composite built on the base. CppTt builds the definition right away and copies its
 * metadata into final fields. It builds the base and composite only when first asked for them, and
 * frees them in reverse order. Styled icons read from the base are cached by index. Static helpers
 * check a file's CRC or hash without loading it, and ICppImageCont describes image data addressed
 * by index and version.
 */
package com.bellenor.tt.cg.an.cpp;

import android.text.TextUtils;

import com.bellenor.liban.base.CommonClasses;
import com.bellenor.liban.base.CommonClasses.IDisposable;
import com.bellenor.liban.base.CommonClasses.LargeHash;
import com.bellenor.liban.base.CustomCollections.CacheWeakRef;
import com.bellenor.liban.base.CustomCollections.ISynchronizedCache;
import com.bellenor.liban.location.LocPoint;
import com.bellenor.liban.task.TaskErrors.TaskException;
import com.bellenor.tt.cg.an.app.cmn.R;
import com.bellenor.tt.cg.an.cmn.CmnClasses.ColorWtTag;
import com.bellenor.tt.cg.an.cmn.CmnClasses.StyledIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.CmnError;
import com.bellenor.tt.cg.an.cpp.CppCommon.CppContextWrp;
import com.bellenor.tt.cg.an.cpp.CppCommon.ICppContext;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppDisposer;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.CppNatObj;
import com.bellenor.tt.cg.an.cpp.CppNatObjects.ICppDisposerBlock;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppColorUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppLocationUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppMStringUtils;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppStringUtils;
import com.bellenor.tt.cg.an.wrp.Utility.JniInt;
import com.bellenor.tt.cg.an.wrp.WrpTtBase;
import com.bellenor.tt.cg.an.wrp.WrpTtComp;
import com.bellenor.tt.cg.an.wrp.WrpTtDef;
import com.bellenor.tt.cg.an.wrp.WrpUtility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class CppTts {
	
	/**
	 * Owns the native layers. Create it with create(), and call dispose() when done so native
	 * memory is freed.
	 */
	public static class CppTt implements IDisposable
	{
		private final static int[] DENSITY_LEVELS = new int[] { 120, 160, 240, 320, 480 };
		
		/**
		 * Bit masks tested against getInfoFlags(), e.g. (getInfoFlags() & INFO_FLAGS_HAS_LINES) !=
		 * 0 checks bit value 2.
		 */
		public static final int INFO_FLAGS_NONE = 0;
		public static final int INFO_FLAGS_IS_GTFS = 1;
		public static final int INFO_FLAGS_HAS_LINES = 1 << 1;
		public static final int INFO_FLAGS_NO_GPS = 1 << 2;
		public static final int INFO_FLAGS_CAN_SEARCH_BARRIER_FREE_TRIPS = 1 << 4;
		public static final int INFO_FLAGS_CAN_SEARCH_BARRIER_FREE_STOPS = 1 << 5;
		public static final int INFO_FLAGS_CAN_SEARCH_TRAIN_WHEELCHAIR_TRANSPORT = 1 << 6;
		public static final int INFO_FLAGS_CAN_SEARCH_TRAIN_BIKE_TRANSPORT = 1 << 7;
		public static final int INFO_FLAGS_CAN_SEARCH_TRAIN_CHILDREN_TRANSPORT = 1 << 8;
		public static final int INFO_FLAGS_CAN_LOAD_FJ_DETAIL_INFO_ONLINE = 1 << 10;
		public static final int INFO_FLAGS_CAN_LOAD_TRIP_DETAIL_INFO_ONLINE = 1 << 11;
		
		/**
		 * Values returned by getTtType().
		 */
		public static final int TT_TYPE_CITY = 0;
		public static final int TT_TYPE_TRAIN = 1;
		public static final int TT_TYPE_BUS = 2;
		
		/**
		 * Every final field is read once from the native definition in the constructor and is
		 * never refreshed.
		 */
		private final String fileName;
		private final String ident;
		private final String identGroup;
		private final DateTime version;
		private final int versionInt;
		private final DateMidnight firstDay;
		private final int infoFlags;
		private final int ttType;
		private final int ttCatId;
		private final int dataFormatVersion;
		private final LargeHash hash;
		private final ImmutableMap<String, Integer> langAbbrevToInd;
		private final ImmutableSet<String> platformLegends;
		private final String crwsCombId;
		private final String crwsCombIdFallback;
		private final int crwsTrCat;
		private final int crwsTrSubCat;
		private final int rtInfoDepTimeLowerBoundMinutes;
		private final int rtInfoDepTimeUpperBoundMinutes;
		
		
		/**
		 * Keyed by styled icon index. Weak references let unused icons be collected, and the
		 * synchronized view lets threads share it.
		 */
		private final ISynchronizedCache<Integer, StyledIcon> styledIconsCache = new CacheWeakRef<Integer, StyledIcon>().getSynchronizedCache();
		
		/**
		 * ttDef is null only after dispose(). ttBase and ttComp are null until first requested or
		 * after being released.
		 */
		private CppTtDef ttDef;
		private CppTtBase ttBase;
		private CppTtComp ttComp;
		
		public static CppTt create(CppContextWrp contextWrp, String fileName) throws TaskException {
			return new CppTt(contextWrp, fileName);
		}
		
		/**
		 * ttDef must be created first because every later field is read through its pointer. A
		 * load failure surfaces as TaskException and no CppTt is built.
		 */
		private CppTt(CppContextWrp contextWrp, String fileName) throws TaskException
		{
			this.fileName = fileName;
			
			ttDef = CppTtDef.create(contextWrp, this);
			
			this.ident = CppStringUtils.getFromCpp(WrpTtDef.getIdentS(ttDef.getPointer()), true);
			this.identGroup = CppStringUtils.getFromCpp(WrpTtDef.getIdentGroupS(ttDef.getPointer()), true);
			this.version = CppDateTimeUtils.getDateTimeFromCpp(WrpTtDef.getVersionDateTime(ttDef.getPointer()));
			// Same native value as version, kept unconverted.
			this.versionInt = WrpTtDef.getVersionDateTime(ttDef.getPointer());
			this.firstDay = CppDateTimeUtils.getDateFromCpp(WrpTtDef.getFirstDay(ttDef.getPointer()));
			this.infoFlags = WrpTtDef.getFlags(ttDef.getPointer());
			this.ttType = WrpTtDef.getTtType(ttDef.getPointer());
			this.ttCatId = WrpTtDef.getTtCatId(ttDef.getPointer());
			this.dataFormatVersion = WrpTtDef.getDataFormatVersion(ttDef.getPointer());
			// The buffer is sized by the native hash length before the native call fills it.
			byte[] javaBuffor = new byte[WrpTtDef.getHashLength(ttDef.getPointer())];
			WrpTtDef.getHash(ttDef.getPointer(), javaBuffor);
			this.hash = new LargeHash(javaBuffor);
			
			// Maps each language abbreviation to its position in the native list. If an
			// abbreviation repeats, put keeps the later index.
			HashMap<String, Integer> langAbbrevToIndHm = new HashMap<String, Integer>();
			int len = WrpTtDef.WrpLangs.getLength(ttDef.getPointer());
			for (int i = 0; i < len; i++)
				langAbbrevToIndHm.put(CppStringUtils.getFromCpp(WrpTtDef.WrpLangs.getAbbrevS(ttDef.getPointer(), i), true), i);
			this.langAbbrevToInd = ImmutableMap.copyOf(langAbbrevToIndHm);
			
			String pls = CppStringUtils.getFromCpp(WrpTtDef.getPlatformLegendsS(ttDef.getPointer()), true);
			// The pipe is escaped because split takes a regex; "A|B" gives {A, B}, and an empty
			// string gives a set holding one empty string. Repeated legends collapse into one set
			// entry.
			String[] plsSpl = pls.split("\\|");
			this.platformLegends = ImmutableSet.copyOf(plsSpl);
			this.crwsCombId = CppStringUtils.getFromCpp(WrpTtDef.getCrwsCombIdS(ttDef.getPointer()), true);
			this.crwsCombIdFallback = CppStringUtils.getFromCpp(WrpTtDef.getCrwsCombIdFallbackS(ttDef.getPointer()), true);
			this.crwsTrCat = WrpTtDef.getCrwsTrCat(ttDef.getPointer());
			this.crwsTrSubCat = WrpTtDef.getCrwsTrSubCat(ttDef.getPointer());
			this.rtInfoDepTimeLowerBoundMinutes = WrpTtDef.getRtInfoDepTimeLowerBound(ttDef.getPointer());
			this.rtInfoDepTimeUpperBoundMinutes = WrpTtDef.getRtInfoDepTimeUpperBound(ttDef.getPointer());
		}

		public String getIdent() { return ident; }
		public String getIdentGroup() { return identGroup; }
		public DateTime getVersion() { return version; }
		public int getVersionInt() { return versionInt; }
		public DateMidnight getFirstDay() { return firstDay; }
		public LargeHash getHash() { return hash; }
		public String getFileName() { return fileName; }
		public int getInfoFlags() { return infoFlags; }
		public int getTtType() { return ttType; }
		public int getTtCatId() { return ttCatId; }
		public int getDataFormatVersion() { return dataFormatVersion; }
		public CppTtDef getTtDef() { return ttDef; }
		/**
		 * Built on first call and reused afterwards; later calls ignore contextWrp. There is no
		 * locking, so concurrent first calls are not coordinated here.
		 */
		public CppTtBase getTtBase(CppContextWrp contextWrp) throws TaskException {
			if (ttBase == null)
				ttBase = CppTtBase.create(contextWrp, ttDef);
			return ttBase;
		}
		/**
		 * The composite needs the base, so a first call here also loads the base through
		 * getTtBase.
		 */
		public CppTtComp getTtComp(CppContextWrp contextWrp) throws TaskException {
			if (ttComp == null)
				ttComp = CppTtComp.create(contextWrp, getTtBase(contextWrp));
			return ttComp;
		}
		
		/**
		 * An app language missing from the timetable falls back to index 0.
		 */
		public int getCurrentLangIndex(ICppContext context) {
			String curLangAbbrev = context.getAppCurrentLangAbbrev();
			if (langAbbrevToInd.containsKey(curLangAbbrev)) {
				return langAbbrevToInd.get(curLangAbbrev);
			} else {
				return 0; // pouzijeme default jazyk
			}
		}
		
		private static class eTnsAttr {
			public static final int Tag = 0;
			public static final int BackgIconInd = 1;
			public static final int BackgIconScalePixelX = 2;
			public static final int BackgIconScalePixelY = 3;
			public static final int PaddingLeft = 4;
			public static final int PaddingTop = 5;
			public static final int PaddingRight = 6;
			public static final int PaddingBottom = 7;
			public static final int ForegIconInd = 8;
			public static final int ForegIconPrimTextPaddingTop = 9;
			public static final int ForegIconPrimTextPaddingLeft = 10;
			public static final int PrimTextHorizontalAlign = 11;
			public static final int PrimTextVerticalAlign = 12;
			public static final int PrimTextSize = 13;
			public static final int PrimTextStyle = 14;
			public static final int PrimTextTypeface = 15;
			public static final int PrimTextEllipsize = 16;
			public static final int SecTextSize = 17;
			public static final int SecTextStyle = 18;
			public static final int SecTextTypeface = 19;
			public static final int SecTextEllipsize = 20;
			public static final int PrimTextMaxWidth = 21;
			public static final int Flags = 22;
			public static final int BackgIconMinWidth = 23;
			
			public static final int BackgIconColorFilter = 65536;
			public static final int ForegIconColorFilter = 65537;
			public static final int PrimTextColor = 65538;
			public static final int SecTextColor = 65539;
			public static final int LineFillColor = 65540;
			
		}
		
		private static int getTnsAttr(long ptr, int tnsIndex, int attrId) {
			return WrpTtBase.WrpTripNameStyles.getAttr(ptr, tnsIndex, attrId);
		}
		
		private static TextUtils.TruncateAt getTruncateAt(int v) {
			switch (v) {
			case 0: return null;
			case 1: return TextUtils.TruncateAt.START;
			case 2: return TextUtils.TruncateAt.MIDDLE;
			case 3: return TextUtils.TruncateAt.END;
			case 4: return TextUtils.TruncateAt.MARQUEE;
			default: throw new RuntimeException("Not implemented");
			}
		}
		
		/**
		 * A negative index returns StyledIcon.INVALID without touching native data. On a cache
		 * miss the base is loaded if needed, which can throw TaskException. The icon's tagged
		 * colours are read in native order, and the result is cached under the same index.
		 */
		public StyledIcon getStyledIcon(CppContextWrp contextWrp, int styledIcoInd) throws TaskException {
			if (styledIcoInd < 0) {
				return StyledIcon.INVALID;
			} else {
				StyledIcon res = styledIconsCache.get(styledIcoInd);
				if (res != null)
					return res;
				
				long ttBasePtr = getTtBase(contextWrp).getPointer();
				
				ImmutableList.Builder<ColorWtTag> colorsBuilder = ImmutableList.builder();
				int len = WrpTtBase.WrpStyledIcons.WrpColors.getLength(ttBasePtr, styledIcoInd);
				for (int i = 0; i < len; i++)
					colorsBuilder.add(new ColorWtTag(WrpTtBase.WrpStyledIcons.WrpColors.getTag(ttBasePtr, styledIcoInd, i), CppColorUtils.getColorFromCpp(WrpTtBase.WrpStyledIcons.WrpColors.getColor(ttBasePtr, styledIcoInd, i))));
				
				res = new StyledIcon(WrpTtBase.WrpStyledIcons.getIconType(ttBasePtr, styledIcoInd), colorsBuilder.build());
				
				styledIconsCache.put(styledIcoInd, res);
				return res;
			}
		}
		
		/**
		 * Resolves the language like getCurrentLangIndex, falling back to index 0, then reads that
		 * entry of the native multilingual name.
		 */
		public String GetName(String langAbbrev) {
			int curLangInd = 0;
			if (langAbbrevToInd.containsKey(langAbbrev)) {
				curLangInd = langAbbrevToInd.get(langAbbrev);
			}
			return CppMStringUtils.getFromCpp(WrpTtDef.getNameMs(ttDef.getPointer()), curLangInd, true);
		}
		
		public boolean containsLocPoint(LocPoint point)
		{
			// The native copy of the point is disposed in finally, so it is freed even if the
			// native test throws.
			CppNatObj cppPoint = CppLocationUtils.createCppLocPoint(point);
			try 
			{
				return WrpTtDef.getTtContainsLocPoint(ttDef.getPointer(), cppPoint.getPointer());
			}
			finally
			{
				cppPoint.dispose();
			}
		}

		public ImmutableSet<String> getPlatformLegends() { return platformLegends; }

		public String getCrwsCombId() { return crwsCombId; }

		public String getCrwsCombIdFallback() { return crwsCombIdFallback; }

		public int getCrwsTrCat() { return crwsTrCat; }

		public int getCrwsTrSubCat() { return crwsTrSubCat; }
		
		public int getRtInfoDepTimeLowerBoundMinutes() { return rtInfoDepTimeLowerBoundMinutes; }
		
		public int getRtInfoDepTimeUpperBoundMinutes() { return rtInfoDepTimeUpperBoundMinutes; }
	
		/**
		 * Frees only the composite. A later getTtComp call rebuilds it.
		 */
		public void releaseComp() {
			if (ttComp != null) {
				ttComp.dispose();
				ttComp = null;
			}
		}
		
		/**
		 * The composite is released before the base because it was built on top of the base.
		 */
		public void releaseBaseComp() {
			releaseComp();
			if (ttBase != null) {
				ttBase.dispose();
				ttBase = null;
			}

		}
		
		/**
		 * The ttDef null check makes repeated calls do nothing. Layers are freed composite, then
		 * base, then definition.
		 */
		public void dispose() {
			if (ttDef != null) {
				releaseBaseComp();
				
				ttDef.dispose();
				ttDef = null;				
			}
		}
		
		/**
		 * The native file-name string is added to the disposer, so it is freed when run finishes.
		 */
		public static boolean checkTimetableCRC(final String fileName) {
			return CppDisposer.run(new ICppDisposerBlock<Boolean>() {
				@Override public Boolean using(CppDisposer d) {
					return WrpUtility.checkTimetableCRC(d.addP(CppStringUtils.create(fileName)));
				}
			});
		}
		
		/**
		 * Compares the file's stored hash with the given bytes. The native file name is managed by
		 * the disposer as in checkTimetableCRC.
		 */
		public static boolean checkSameHash(final String fileName, final byte[] hash) {
			return CppDisposer.run(new ICppDisposerBlock<Boolean>() {
				@Override public Boolean using(CppDisposer d) {
					return WrpUtility.checkSameHash(d.addP(CppStringUtils.create(fileName)), hash);
				}
			});
		}
	}
	
	public static enum CppTtPartType
	{
		TT_DEF,
		TT_BASE,
		TT_COMP
	}
	
	/**
	 * Native timetable definition that CppTt reads its metadata from and that CppTtBase is created
	 * on.
	 */
	public static class CppTtDef extends CppNatObj
	{
		/**
		 * Hands out ids under a lock so concurrent loads never get the same one. The
		 * post-increment returns the old value, so ids run -1, 0, 1 and so on.
		 */
		private static class InstanceIdGetter {
			private final static Object instanceIdLock = new Object();
			private static int instanceId = -1;
			
			public static int GetNewInstanceId() {
				synchronized (instanceIdLock) {
					return instanceId++;					
				}
			}
		}
		
		private CppTt tt;
		private final long fileSize;
		
		/**
		 * Calls the native loader with the file name, a fresh instance id and an error-code
		 * output. A nonzero code frees the native object before throwing, so it is not leaked. Any
		 * exception is turned into a TaskException that reports a loading error for this file.
		 */
		public static CppTtDef create(final CppContextWrp contextWrp, final CppTt tt) throws TaskException {
			try {
				return CppDisposer.run(new ICppDisposerBlock<CppTtDef>() {
					@Override public CppTtDef using(CppDisposer d) {
						final JniInt calcCrcErrCode = new JniInt();
						long ptr = WrpTtDef.create(d.addP(CppStringUtils.create(tt.getFileName())), InstanceIdGetter.GetNewInstanceId(), 19, calcCrcErrCode);
						// File.length returns 0 when the file does not exist.
						long ttFileSize = (new File(tt.getFileName())).length();
						if (calcCrcErrCode.value != 0) {
							WrpTtDef.dispose(ptr);
							throw new RuntimeException();
						}
						return new CppTtDef(ptr, tt, ttFileSize);
					}
				});
			} catch (Exception e) {
				throw new TaskException(CmnError.createErrorLoadingTt(contextWrp.createDebugInfoErr(e, "Exception while loading CppTtDef"), tt.getFileName()));
			}
		}
		private CppTtDef(long ptr, CppTt tt, long fileSize) {
			super(ptr);
			this.tt = tt;
			this.fileSize = fileSize;
		}
		
		/**
		 * Frees the native definition and drops the link back to the owning CppTt.
		 */
		protected void doDispose() {
			WrpTtDef.dispose(getPointer());
			tt = null;
		}

		public CppTt getTt() { return tt; }
		public long getFileSize() { return fileSize; }
	}
	/**
	 * Native base layer created from a definition pointer and the timetable file; CppTt builds the
	 * composite on it.
	 */
	public static class CppTtBase extends CppNatObj
	{
		private CppTtDef ttDef;
		
		/**
		 * Any exception from the native create is reported as a TaskException naming the timetable
		 * file.
		 */
		public static CppTtBase create(final CppContextWrp contextWrp, final CppTtDef ttDef) throws TaskException {
			try {
				return CppDisposer.run(new ICppDisposerBlock<CppTtBase>() {
					@Override public CppTtBase using(CppDisposer d) {
						long ptr = WrpTtBase.create(ttDef.getPointer(), d.addP(CppStringUtils.create(ttDef.getTt().getFileName())));
						return new CppTtBase(ptr, ttDef);
					}
				});
			} catch (Exception e) {
				throw new TaskException(CmnError.createErrorLoadingTt(contextWrp.createDebugInfoErr(e, "CppTtBase:create thrown exception"), ttDef.getTt().getFileName()));
			}
		}
		private CppTtBase(long ptr, CppTtDef ttDef) {
			super(ptr);
			this.ttDef = ttDef;
		}
		
		/**
		 * Frees only this layer. The definition stays owned by CppTt.
		 */
		protected void doDispose() {
			WrpTtBase.dispose(this.getPointer());
			ttDef = null;
		}
		
		public CppTt getTt() { return ttDef.getTt(); }
		public CppTtDef getTtDef() { return ttDef; }
	}
	public static class CppTtComp extends CppNatObj
	{
		private CppTtBase ttBase;
		
		/**
		 * The license is checked before any native work, unless the resource flag
		 * can_ignore_license is true. An invalid license throws with the timetable name in the
		 * app's current language. The native composite then gets the timetable file name and a
		 * cache file path, which may be an empty string.
		 */
		public static CppTtComp create(final CppContextWrp contextWrp, final CppTtBase ttBase) throws TaskException {
			if (!contextWrp.context.getAndroidContext().getResources().getBoolean(R.bool.can_ignore_license)) {
				if (!contextWrp.context.isLicenseValid(ttBase.getTt().getIdent())) {
					throw new TaskException(CmnError.createLicenseNotValid(contextWrp.createDebugInfoErr(), ttBase.getTt().GetName(contextWrp.context.getAppCurrentLangAbbrev())));
				}
			}
			
			try {
				return CppDisposer.run(new ICppDisposerBlock<CppTtComp>() {
					@Override public CppTtComp using(CppDisposer d) {
						String oflLoadSrcFName = contextWrp.context.getEngine().getMStopTripsCacheFilePathOrEmptyString(ttBase.getTt());
						long ptr = WrpTtComp.create(ttBase.getPointer(), d.addP(CppStringUtils.create(ttBase.getTt().getFileName())), d.addP(CppStringUtils.create(oflLoadSrcFName)));
						return new CppTtComp(ptr, ttBase);
					}
				});
			} catch (Exception e) {
				throw new TaskException(CmnError.createErrorLoadingTt(contextWrp.createDebugInfoErr(e, "CppTtComp.create thrown Exception"), ttBase.getTt().getFileName()));
			}
		}
		private CppTtComp(long ptr, CppTtBase ttBase) {
			super(ptr);
			this.ttBase = ttBase;
		}
		
		/**
		 * Frees only the composite. The base stays owned by CppTt.
		 */
		protected void doDispose() {
			WrpTtComp.dispose(this.getPointer());
			ttBase = null;
		}
		public CppTt getTt() { return ttBase.getTt(); }
		public CppTtBase getTtBase() { return ttBase; }
	}
	
    /**
     * Images are addressed by index, from 0 to getLength(), and each index has versions from 0 to
     * getVersionsLength(index). Each index and version pair exposes its own hash, pixel width,
     * resolution type and raw bytes.
     */
    public static interface ICppImageCont
    {
		public abstract int getLength();
        public abstract int getVersionsLength(int index);
        
        public abstract CommonClasses.LargeHash getHash(int index, int ver);
        public abstract int getPixelWidth(int index, int ver);
        public abstract int getResolutionType(int index, int ver);
		
        public abstract byte[] getImageData(int index, int ver);
    }
}
