/*
 * Mutable holders that native calls write results into, plus UTF-8 conversion between byte arrays
 * and strings.
 */
package com.bellenor.tt.transit.android.cg.jni;

import java.io.UnsupportedEncodingException;

public class Utility {
	/**
	 * Each holder wraps one public primitive field so native code can write a result through an
	 * object reference.
	 */
	public static class JniInt { public int value; }
	public static class JniShort { public short value; }
	public static class JniChar { public char value; }
	public static class JniBoolean { public boolean value; }
	
	/**
	 * Every Java platform is required to support UTF-8, so the checked exception is turned into an
	 * unchecked one and callers need no throws clause. A null argument still throws
	 * NullPointerException.
	 */
	public static String getString(byte[] utf8) {
		try {
			return new String(utf8, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException();
		}
	}
	public static byte[] getUtf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException();
		}
	}
}
