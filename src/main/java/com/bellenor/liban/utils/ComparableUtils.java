package com.bellenor.liban.utils;

import java.util.List;

public class ComparableUtils {
	/**
	 * Throws IllegalArgumentException when the items are not in ascending (or, with ascending
	 * false, descending) order. Equal neighbours are allowed.
	 */
	public static <T extends Comparable<? super T>> void assertSorted(List<T> items, boolean ascending) {
		for (int i = 1; i < items.size(); i++) {
			int cmp = items.get(i - 1).compareTo(items.get(i));
			if (ascending ? cmp > 0 : cmp < 0)
				throw new IllegalArgumentException("Items are not sorted at index " + i);
		}
	}
}
