/*
 * Reads the identifier strings the hosting activity was launched with and exposes them as an
 * immutable list; onCreate must run first, or getTtIdents returns null.
 */
package com.bellenor.tt.transit.android.helper;

import android.app.Activity;
import android.os.Bundle;

import com.bellenor.tt.transit.android.interf.GroupActivityInterface;
import com.google.common.collect.ImmutableList;

public class GroupActivityHelper<GActivity extends Activity & GroupActivityInterface>
{
	private final GActivity activity;
	private ImmutableList<String> ttIdents;
	
	public GroupActivityHelper(GActivity activity) {
		this.activity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		final Bundle extras = activity.getIntent().getExtras();
		// Missing extras, or an empty identifier array, stops creation with an unchecked exception
		// instead of continuing without identifiers.
		if (extras == null) throw new RuntimeException();
		
		ttIdents = ImmutableList.copyOf(extras.getStringArray("ttIdents"));
		if (ttIdents.size() == 0) throw new RuntimeException();
	}
	
	public ImmutableList<String> getTtIdents() {
		return ttIdents;
	}
}
