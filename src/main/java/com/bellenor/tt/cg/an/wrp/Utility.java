/*
 * Mutable holders whose public value field native calls fill as out-parameters.
 */
package com.bellenor.tt.cg.an.wrp;

public class Utility {

	public static class JniLong { public long value; }
	public static class JniInt { public int value; }
	public static class JniBoolean { public boolean value; }
	
}
