/*
 * Wraps the spinner adapter and passes count, items, ids and observers straight to it, but draws
 * each row with getDropDownView, so the dialog list looks like the open spinner. Observers are
 * registered on the wrapped adapter itself, so its data changes refresh the dialog with no notify
 * call here.
 */
package com.bellenor.tt.transit.android.ui.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;

/**
 * The timetables of a TimetablesAdapterSpinner as a list for a dialog, each row drawn as the
 * spinner's drop-down row.
 */
public class TimetablesAdapterSpinnerDialogWrp extends BaseAdapter {
	private final TimetablesAdapterSpinner adapter;
	
	public TimetablesAdapterSpinnerDialogWrp(TimetablesAdapterSpinner adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public int getCount() {
		return adapter.getCount();
	}
	
	@Override
	public ApiTtInfo getItem(int position) {
		return adapter.getItem(position);
	}
	
	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is passed through, so recycling follows the wrapped adapter's drop-down
		// handling.
		return adapter.getDropDownView(position, convertView, parent);
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}
}
