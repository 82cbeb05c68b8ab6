/*
 * Shared helpers for the API layer: string ids for trips and stops, handle and usage counters,
 * color conversion, and decoding of images stored in timetable layers. Decoded images are cached
 * per layer in three maps of weak references. The maps are keyed by timetable ident, version time,
 * image index and screen density, so an image is decoded again only when its key is absent or its
 * bitmap has been collected.
 */
package com.bellenor.tt.transit.android.cg.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bellenor.tt.transit.android.cg.base.BaseTtBase;
import com.bellenor.tt.transit.android.cg.base.BaseTtComp;
import com.bellenor.tt.transit.android.cg.base.BaseTtDef;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;

class Utility {
	
	static class TripId {
		
		private final String ttIdent;
		private final DateTime ttVersionDateTime;
		private final int tripIndex;
		
		public TripId(String ttIdent, DateTime ttVersionDateTime, int tripIndex) {
			this.ttIdent = ttIdent;
			this.ttVersionDateTime = ttVersionDateTime;
			this.tripIndex = tripIndex;
		}
		
		/**
		 * Expects "trip|<ident>|<millis>|<index>" as written by encodeTripId. Returns null instead
		 * of throwing on null input, a wrong prefix, too few fields or unparsable numbers, and
		 * ignores fields after the fourth.
		 */
		public static TripId decodeTripId(String encodedTripId) {
			TripId id = null;
			try {
				String[] s = encodedTripId.split("\\|");
				if (!s[0].equals("trip")) throw new RuntimeException();
				id = new TripId(s[1],
								new DateTime(Long.parseLong(s[2])),
								Integer.parseInt(s[3]));
			} catch (Exception ex) {
			}
			return id;
		}
		
		public String encodeTripId() {
			return "trip|" + ttIdent + "|" + ttVersionDateTime.getMillis() + "|" + tripIndex;
		}

		public String getTtIdent() {
			return ttIdent;
		}

		public DateTime getTtVersionDateTime() {
			return ttVersionDateTime;
		}

		public int getTripIndex() {
			return tripIndex;
		}		 
	}
	
	static class HandleGenerator {
		private int freeId;
		
		public HandleGenerator() {
			// Seeds from the current time in milliseconds cast to int, keeping its low 32 bits.
			// Each call returns the next consecutive value, wrapping to negative numbers past
			// Integer.MAX_VALUE.
			freeId = (int)(new DateTime().getMillis());
		}
		
		public int generateHandleId() {
			return freeId++;
		}
	}
	
	static class Converter {
		
		/**
		 * Red comes from the lowest byte, green from the next and blue from the rest; for example,
		 * 197121 = 3*65536 + 2*256 + 1 gives rgb(1, 2, 3).
		 */
		public static int convertColor(int cgColor) {
			return Color.rgb((cgColor % 256),
				(cgColor / 256 % 256),
				(cgColor / 65536));
		}
		
		/**
		 * Uses the same field layout as encodeTripId, with the prefix "stop" and a stop index in
		 * place of a trip index.
		 */
		public static String getStopId(BaseTtDef.TtDef ttDef, int stopIndex) {
			return "stop|" + ttDef.getIdent() + "|" + ttDef.getVersionDateTime().getMillis() + "|" + stopIndex;
		}
		
	}
	
	static class UsageCounter {
		private int usageCount = 0;
		
		/**
		 * Returns the count after the change; for example, inc on a fresh counter returns 1.
		 */
		public int inc() {
			return ++usageCount;
		}
		
		public int dec() {
			return --usageCount;
		}
		
		public int get() {
			return usageCount;
		}
	}
	
	interface IActionBeforeRemove {
		void onBeforeRemove(int freeId);
	}
	
	/**
	 * Lets callers get a language index from any timetable layer; Group resolves the layer to its
	 * timetable by ident, while Timetable ignores it.
	 */
	interface ILangIndexGetter {
		int getLangIndex(BaseTtDef.TtDef ttDef, String langAbbrev);
		int getLangIndex(BaseTtBase.TtBase ttBase, String langAbbrev);
		int getLangIndex(BaseTtComp.TtComp ttComp, String langAbbrev);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	// BITMAP CACHING SUPPORT METHODS
	//////////////////////////////////////////////////////////////////////////////////////
	
	private static final BitmapCache bmpCacheTtDef = new BitmapCache();
	/**
	 * Each layer has its own cache because keys carry only the definition's ident and version, so
	 * the same key can name different images in different layers.
	 */
	private static final BitmapCache bmpCacheTtBase = new BitmapCache();
	private static final BitmapCache bmpCacheTtComp = new BitmapCache();

	/**
	 * For example, ident "X", version millis 1000, image 4 and density 2 give "X|1000|4|2".
	 */
	private static String getBitmapCacheKey(BaseTtDef.TtDef ttDef, int imageInd, int screenDensity) {
		return ttDef.getIdent() + "|" + ttDef.getVersionDateTime().getMillis() + "|" + imageInd + "|" + screenDensity;
	}
	
	public static Bitmap loadImageFromTtDef(int imageInd, BaseTtDef.TtDef ttDef, int screenDensity) {
		String key = getBitmapCacheKey(ttDef, imageInd, screenDensity);
		Bitmap icon = bmpCacheTtDef.get(key);

		if (icon == null) {
			// Picks the first version whose resolution type equals screenDensity. With no match
			// the loop ends on the last version, and with no versions index 0 is used.
			int versionsLength = ttDef.getImageCont().getVersionsLength(imageInd);
			int versionInd = 0;
			for (int i = 0; i < versionsLength; i++) {
				versionInd = i;
				int resolutionType = ttDef.getImageCont().getResolutionType(imageInd, i);
				if (resolutionType == screenDensity) break;
			}
			byte[] imageData = ttDef.getImageCont().getImageData(imageInd, versionInd);
			icon = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			bmpCacheTtDef.add(key, icon);
		}

		return icon;
	}
	
	public static Bitmap loadImageFromTtBase(int imageInd, BaseTtBase.TtBase ttBase, int screenDensity) {
		String key = getBitmapCacheKey(ttBase.getTtDef(), imageInd, screenDensity);
		Bitmap icon = bmpCacheTtBase.get(key);

		if (icon == null) {
			int versionsLength = ttBase.getImageCont().getVersionsLength(imageInd);
			int versionInd = 0;
			for (int i = 0; i < versionsLength; i++) {
				versionInd = i;
				int resolutionType = ttBase.getImageCont().getResolutionType(imageInd, i);
				if (resolutionType == screenDensity) break;
			}
			byte[] imageData = ttBase.getImageCont().getImageData(imageInd, versionInd);
			icon = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			bmpCacheTtBase.add(key, icon);
		}

		return icon;
	}

	public static Bitmap loadImageFromTtComp(int imageInd, BaseTtComp.TtComp ttComp, int screenDensity) {
		String key = getBitmapCacheKey(ttComp.getTtBase().getTtDef(), imageInd, screenDensity);
		Bitmap icon = bmpCacheTtComp.get(key);

		if (icon == null) {
			int versionsLength = ttComp.getImageCont().getVersionsLength(imageInd);
			int versionInd = 0;
			for (int i = 0; i < versionsLength; i++) {
				versionInd = i;
				int resolutionType = ttComp.getImageCont().getResolutionType(imageInd, i);
				if (resolutionType == screenDensity) break;
			}
			byte[] imageData = ttComp.getImageCont().getImageData(imageInd, versionInd);
			icon = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			bmpCacheTtComp.add(key, icon);
		}

		return icon;
	}
	
	/**
	 * Holds bitmaps through WeakReference so the cache does not keep them alive; entries whose
	 * bitmaps were collected are swept out periodically.
	 */
	private static class BitmapCache {
		private final Map<String, WeakReference<Bitmap>> cache;
		private int counter;

		public BitmapCache() {
			this.cache = new HashMap<String, WeakReference<Bitmap>>();
			this.counter = 0;
		}

		public void add(String key, Bitmap value) {
			// An existing key is left unchanged, even if its bitmap has already been collected.
			if (!cache.containsKey(key)) {
				cache.put(key, new WeakReference<Bitmap>(value));

				// The post-increment compares the old count: adds 1 to 100 see 0 to 99, the 101st
				// sees 100 and triggers a sweep, and counting then restarts at 0.
				if (counter++ >= 100) {
					removeEmptyReferences();
					counter = 0;
				}
			}
		}

		public Bitmap get(String key) {
			WeakReference<Bitmap> ret = cache.get(key);
			// Returns null both for a missing key and for a bitmap that has been collected.
			return ret != null ? ret.get() : null;
		}

		private void removeEmptyReferences() {
			Iterator<Map.Entry<String, WeakReference<Bitmap>>> entries = cache.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, WeakReference<Bitmap>> entry = entries.next();
				if (entry.getValue().get() == null) {
					// Removing through the iterator is the supported way to delete from a HashMap
					// while iterating over it.
					entries.remove();
				}
			}
		}
	}
}
