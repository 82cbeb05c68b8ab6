package com.bellenor.liban.utils;

import java.text.Normalizer;

public class StringUtils {
	/**
	 * Drops the diacritical marks, e.g. "Příliš" becomes "Prilis".
	 */
	public static String removeAccents(String s) {
		if (s == null)
			return null;
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
