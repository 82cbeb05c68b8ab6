/*
 * Declares a bundle key and a getter for an immutable list of ttIdents strings.
 */
package com.bellenor.tt.transit.android.interf;

import com.google.common.collect.ImmutableList;

public interface GroupActivityInterface {
	public static final String BUNDLE_KEY_TT_IDENTS = "ttIdents";

	public abstract ImmutableList<String> getTtIdents();
}
