package com.bellenor.liban.utils;

import java.util.List;

public class EqualsUtils {
	/**
	 * Marks a cached hash code that is not computed yet; a computed hash equal to it is stored as
	 * HASHCODE_INVALID_REPLACEMENT.
	 */
	public static final int HASHCODE_INVALID = Integer.MIN_VALUE;
	public static final int HASHCODE_INVALID_REPLACEMENT = Integer.MIN_VALUE + 1;

	public static boolean equalsCheckNull(Object a, Object b) {
		if (a == b)
			return true;
		if (a == null || b == null)
			return false;
		return a.equals(b);
	}

	public static int hashCodeCheckNull(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	/**
	 * Compares the lists item by item, so order matters.
	 */
	public static boolean itemsEqual(List<?> a, List<?> b) {
		if (a == b)
			return true;
		if (a == null || b == null || a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++) {
			if (!equalsCheckNull(a.get(i), b.get(i)))
				return false;
		}
		return true;
	}

	public static int itemsHashCode(List<?> items) {
		if (items == null)
			return 0;
		int hash = 17;
		for (Object item : items)
			hash = 29 * hash + hashCodeCheckNull(item);
		return hash;
	}
}
