/*
 * Declares JNI accessors for a native object created from a library handle. Its handle is the
 * ttDefCPtr that WrpTtBase.create needs. create reports a read result code through a JniInt holder
 * alongside the returned handle. Scalar fields come back as ints and booleans, longs are passed on
 * as further values, and the nested classes index languages, tickets and key/value provider
 * entries.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.wrp.Utility.JniInt;

public class WrpTtDef {
	/**
	 * The caller must allocate outReadRc before the call, because the read result code is written
	 * into it rather than returned.
	 */
	public static native long create(long libraryCPtr, int initDataFormatVersion, int initFlags, JniInt outReadRc);
	public static native void dispose(long ttDefCPtr);
	
	public static native long getIdentS(long ttDefCPtr);
	public static native int getTtCatId(long ttDefCPtr);
	public static native long getTtCatNameMs(long ttDefCPtr);
	public static native int getTtCatOrderKey(long ttDefCPtr);
	public static native int getTtZoomLevel(long ttDefCPtr);
	public static native long getTtLocPointPtr(long ttDefCPtr);
	/**
	 * Takes a second long handle, locPtr, as well as the definition handle.
	 */
	public static native boolean getTtContainsLocPoint(long ttDefCPtr, long locPtr);
	public static native long getNameMs(long ttDefCPtr);
	public static native long getProviderNameMs(long ttDefCPtr);
	public static native int getTtType(long ttDefCPtr);
	public static native long getIdentGroupS(long ttDefCPtr);
	
	public static native long getProductIdS(long ttDefCPtr);
	
	public static native int getVersionDateTime(long ttDefCPtr);
	public static native int getFirstDay(long ttDefCPtr);
	public static native int getLastDay(long ttDefCPtr);
	public static native int getLastDayBeforeChange(long ttDefCPtr);
	public static native long getPlatformLegendsS(long ttDefCPtr);
	public static native long getCrwsCombIdS(long ttDefCPtr);
	public static native long getCrwsCombIdFallbackS(long ttDefCPtr);
	public static native int getCrwsTrCat(long ttDefCPtr);
	public static native int getCrwsTrSubCat(long ttDefCPtr);
	public static native long getAbbrevMs(long ttDefCPtr);
	public static native long getAbbrev2Ms(long ttDefCPtr);
	public static native int getFlags(long ttDefCPtr);
	public static native long getSrcFileIdsS(long ttDefCPtr);
	public static native int getRtInfoDepTimeLowerBound(long ttDefCPtr);
	public static native int getRtInfoDepTimeUpperBound(long ttDefCPtr);
	
	public static native int getMemBytesCount(long ttDefCPtr);
	
	public static native int getDataFormatVersion(long ttDefCPtr);
	
	/**
	 * getHashLength gives a size for the array that getHash then fills, so the caller allocates
	 * the array before calling getHash.
	 */
	public static native int getHashLength(long ttDefCPtr);
	/**
	 * Returns void, so the hash reaches the caller only through the contents of outHash.
	 */
	public static native void getHash(long ttDefCPtr, byte[] outHash);
	
	/**
	 * langInd here has the same name as the langInd argument of the name accessors in WrpTtBase,
	 * and getLength bounds it.
	 */
	public static class WrpLangs {
		public static native int getLength(long ttDefCPtr);
		public static native long getAbbrevS(long ttDefCPtr, int langInd);
		public static native long getNameMs(long ttDefCPtr, int langInd);
	}
	
	public static class WrpSmsTickets {
		public static native int getLength(long ttDefCPtr);
		public static native long getTitleMs(long ttDefCPtr, int ticketInd);
		public static native long getDescMs(long ttDefCPtr, int ticketInd);
		public static native long getPriceMs(long ttDefCPtr, int ticketInd);
		public static native long getBodyS(long ttDefCPtr, int ticketInd);
		public static native long getPhoneNumberS(long ttDefCPtr, int ticketInd);
		/**
		 * Sits in the ticket class but takes no ticketInd.
		 */
		public static native long getInmiteAreaS(long ttDefCPtr);
	}
	
	/**
	 * Key and value share one infoInd, so entry i pairs getProviderInfoKeyMs(i) with
	 * getProviderInfoValueMs(i).
	 */
	public static class WrpProviderInfo {
		public static native int getProviderInfoLength(long ttDefCPtr);
		public static native long getProviderInfoKeyMs(long ttDefCPtr, int infoInd);
		public static native long getProviderInfoValueMs(long ttDefCPtr, int infoInd);
	}
}
