/*
 * Backs a spinner that lists timetable infos. refreshTimetables swaps in a new immutable list,
 * notifies the attached data observers, and then calls each registered refresh listener in the
 * order it was added. The closed spinner view and its drop-down rows come from one shared getView:
 * it inflates a different layout for each mode, reuses recycled views through a tag-held holder,
 * and shows each entry's name with its icon on the left. Lookup by ident and the stable item ids
 * both depend on the ident string.
 */
package com.bellenor.tt.transit.android.ui.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class TimetablesAdapterSpinner extends BaseAdapter {
	public interface OnTimetablesRefreshedListener {
		public void onTimetablesRefreshed();
	}
	
	private final Context context;
	private final LayoutInflater inflater;
	private final TimetablesAdapterSpinnerDialogWrp adapterDialogWrp;
	
	/**
	 * Starts empty, so getCount returns 0 and the spinner shows nothing before the first refresh.
	 */
	private ImmutableList<ApiTtInfo> ttInfos = ImmutableList.of();
	private List<OnTimetablesRefreshedListener> onTimetablesRefreshedListener = new ArrayList<OnTimetablesRefreshedListener>();
	
	
	public TimetablesAdapterSpinner(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.adapterDialogWrp = new TimetablesAdapterSpinnerDialogWrp(this);
	}
	
	public TimetablesAdapterSpinnerDialogWrp getAdapterDialogWrp() {
		return adapterDialogWrp;
	}
	
	public void refreshTimetables(ImmutableList<ApiTtInfo> ttInfos) {
		this.ttInfos = ttInfos;
		
		// Data observers are notified before the listeners run, so a listener that reads
		// getTtInfos or getPositionOfTt already sees the new list.
		this.notifyDataSetChanged();
		
		for(OnTimetablesRefreshedListener listener : this.onTimetablesRefreshedListener) {
			listener.onTimetablesRefreshed();
		}
	}
	
	public ImmutableList<ApiTtInfo> getTtInfos() {
		return this.ttInfos;
	}
	
	/**
	 * Scans linearly and returns the index of the first matching ident, or -1 when none matches;
	 * for idents [a, b, b] and "b" it returns 1.
	 */
	public int getPositionOfTt(String ttIdent) {
		for(int i = 0; i < this.ttInfos.size(); i++) {
			if(this.ttInfos.get(i).getIdent().equals(ttIdent)) {
				return i;
			}
		}
		return -1;
	}	

	@Override
	public int getCount() {
		return this.ttInfos.size();
	}
	
	@Override
	public ApiTtInfo getItem(int position) {
		return this.ttInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		ApiTtInfo tt = this.ttInfos.get(position);
		// The id is the ident's hash, so an entry keeps its id across refreshes, which
		// hasStableIds promises; two idents with equal hashes would share an id.
		return tt.getIdent().hashCode();
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, true);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, false);
	}
	
	protected View getView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
		// view holder design pattern
		ViewHolder holder = null;
		// A recycled view already carries its ViewHolder in its tag, so findViewById runs only
		// when a view is first inflated.
		if(convertView == null) {
			convertView = this.inflater.inflate(isDropDown ?
					R.layout.timetable_selector_dropdown_item :
					R.layout.timetable_selector_item, parent, false);
			
			holder = new ViewHolder((TextView)convertView.findViewById(R.id.text));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.getTextView().setText(getTtInfos().get(position).getName());
		// A new BitmapDrawable wraps the icon on every bind; the three nulls leave the top, right
		// and bottom sides without a drawable.
		holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(
						new BitmapDrawable(this.context.getResources(),
											this.ttInfos.get(position).getTtIcon()),
						null, null, null);
		
		return convertView;
	}
	
	public void addOnTimetablesRefreshedListener(OnTimetablesRefreshedListener listener) {
		this.onTimetablesRefreshedListener.add(listener);
	}

	private static class ViewHolder {
		private final TextView textView;

		public ViewHolder(TextView textView) {
			this.textView = textView;
		}
		
		public TextView getTextView() {
			return this.textView;
		}	
	}
}
