package com.bellenor.liban.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use the given locale.
 */
public class CustomContextWrapper extends ContextWrapper {

	private CustomContextWrapper(Context base) {
		super(base);
	}

	/**
	 * A null locale keeps the locale of the context.
	 */
	public static CustomContextWrapper wrap(Context context, Locale locale) {
		if (locale == null) return new CustomContextWrapper(context);
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		return new CustomContextWrapper(context.createConfigurationContext(configuration));
	}
}
