/*
 * Vertical stack of VehicleCatList views, one per timetable, mirrored by vehCatsItems, whose
 * positions must match the child view positions. Bulk calls are passed to every list, and the
 * list-of-lists setters require exactly one inner list per item, in the same order, or they throw.
 * After each add, remove or clear, setupItems puts timetable names in the captions only when there
 * is more than one list.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.utils.Journeys;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class VehicleCatListCont extends LinearLayout
{
	private final List<VehCatsItem> vehCatsItems = new ArrayList<VehCatsItem>();
	
	public VehicleCatListCont(Context context) {
		super(context, null);
		setOrientation(LinearLayout.VERTICAL);
	}

	public VehicleCatListCont(Context context, AttributeSet attrs) {
		super(context, attrs);		
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public void addVehicleCatList(int index, String ttIdent, String ttName)
	{
		VehicleCatList v = new VehicleCatList(getContext());
		addView(v, index, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// A negative index appends here, just as addView does with -1, so views and items stay at
		// matching positions.
		vehCatsItems.add(index < 0 ? vehCatsItems.size() : index, new VehCatsItem(v, ttIdent, ttName));
		setupItems();
	}
	
	/**
	 * Removes the view and the item at the same index, so both lists stay aligned.
	 */
	public void remoteVehicleCatListAt(int index)
	{
		removeViewAt(index);
		vehCatsItems.remove(index);
		setupItems();
	}
	
	public void clearAllVehicleCatLists()
	{
		removeAllViews();
		vehCatsItems.clear();
		setupItems();
	}
	
	public int getVehicleCatListCount() {
		return vehCatsItems.size();
	}
	
	public void setLoading() {
		for (VehCatsItem v : vehCatsItems)
		{
			v.getVehicleCatList().setLoading();
		}		
	}
	
	public void setScrollViewVisibility(int visibility) {
		for (VehCatsItem v : vehCatsItems)
		{
			v.getVehicleCatList().setScrollViewVisibility(visibility);
		}		
	}
	
	public void shake() {
		for (VehCatsItem v : vehCatsItems)
		{
			v.getVehicleCatList().shake();
		}		
	}
	
	/**
	 * Reports only the first list's state, and NO_VEHICLE_CATS when there are no lists.
	 */
	public VehicleCatList.State getState() {
		return vehCatsItems.size() > 0 ?
				vehCatsItems.get(0).getVehicleCatList().getState() : VehicleCatList.State.NO_VEHICLE_CATS;
	}

	public void setVehicleCats(ImmutableList<ImmutableList<Journeys.VehicleCat>> vehicleCats) {
		if (vehicleCats.size() != vehCatsItems.size())
		{
			throw new RuntimeException();
		}
		
		for (int i = 0; i < vehicleCats.size(); i++)
		{
			vehCatsItems.get(i).getVehicleCatList().setVehicleCats(vehicleCats.get(i));
		}		
	}
	
	public void setForbiddenVehicleCatIds(ImmutableList<ImmutableList<Integer>> forbiddenVehicleCatIds) {
		if (forbiddenVehicleCatIds.size() != vehCatsItems.size())
		{
			throw new RuntimeException();
		}
		
		for (int i = 0; i < forbiddenVehicleCatIds.size(); i++)
		{
			vehCatsItems.get(i).getVehicleCatList().setForbiddenVehicleCatIds(forbiddenVehicleCatIds.get(i));
		}		
	}
	
	public ImmutableList<ImmutableList<Integer>> generateForbiddenVehicleCatIds() {
		ImmutableList.Builder<ImmutableList<Integer>> b = new ImmutableList.Builder<ImmutableList<Integer>>();
		for (VehCatsItem v : vehCatsItems)
		{
			b.add(v.getVehicleCatList().generateForbiddenVehicleCatIds());
		}
		return b.build();
	}
	
	private void setupItems()
	{
		// A single list gets the plain caption; with none, the loop below does nothing.
		if (vehCatsItems.size() == 1)
		{
			vehCatsItems.get(0).getVehicleCatList().setTtName(null);
		}
		else
		{
			for (VehCatsItem v : vehCatsItems)
			{
				v.getVehicleCatList().setTtName(v.getTtName());
			}			
		}
	}
	
	private static class VehCatsItem {
        
        private final VehicleCatList vehicleCatList;
        private final String ttName;

        public VehCatsItem(VehicleCatList vehicleCatList, String ttIdent, String ttName) {
            this.vehicleCatList = vehicleCatList;
            this.ttName = ttName;
        }

		public VehicleCatList getVehicleCatList() {
			return vehicleCatList;
		}
		
		public String getTtName() {
			return ttName;
		}        
    }
}
