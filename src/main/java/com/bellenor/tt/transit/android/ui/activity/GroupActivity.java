/*
 * Routing-service activity that delegates to a GroupActivityHelper built around itself. The
 * helper's onCreate runs after the superclass setup, and getTtIdents returns whatever timetable
 * idents the helper supplies.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.os.Bundle;

import com.bellenor.tt.transit.android.helper.GroupActivityHelper;
import com.bellenor.tt.transit.android.interf.GroupActivityInterface;
import com.google.common.collect.ImmutableList;

public class GroupActivity extends RoutingServiceActivity implements GroupActivityInterface
{
	private final GroupActivityHelper<GroupActivity> grhelper = new GroupActivityHelper<GroupActivity>(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		grhelper.onCreate(savedInstanceState);
	}

	@Override
	public ImmutableList<String> getTtIdents()
	{
		return grhelper.getTtIdents();
	}
	
}
