/*
 * Adapts an array of suggestion items plus an optional extra row at the end. setItems replaces the
 * array and the flag together and notifies observers. Positions below items.length are
 * suggestions. The position equal to items.length exists only when isMoreResults is true, and
 * getItem, getItemViewType and getView all branch on that boundary. Two view types stop the list
 * from recycling a two-line suggestion row as the one-line row.
 */
package com.bellenor.tt.transit.android.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Places;

/**
 * Suggestions of AutocompleteActivity, followed by a row asking for more results when the last
 * query had more than it returned.
 */
public class AutocompleteAdapter extends BaseAdapter {
	
	public static class Item {
		private final Places.Place place;
		private final String name;
		private final String desc;
		
		public Item(Places.Place place, String name, String desc) {
			this.place = place;
			this.name = name;
			this.desc = desc;
		}
		
		public Places.Place getPlace() {
			return place;
		}
	}
	
	private static final int VIEW_TYPE_SUGGESTION = 0;
	private static final int VIEW_TYPE_MORE = 1;
	
	private final LayoutInflater inflater;
	/**
	 * An empty array rather than null, so counts and lookups work before the first setItems.
	 */
	private Item[] items = new Item[0];
	private boolean isMoreResults;
	
	public AutocompleteAdapter(Context context) {
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * items must not be null, since getCount reads its length. Example: 5 items with isMoreResults
	 * true gives getCount 6, and position 5 is the more-results row.
	 */
	public void setItems(Item[] items, boolean isMoreResults) {
		this.items = items;
		this.isMoreResults = isMoreResults;
		notifyDataSetChanged();
	}
	
	/**
	 * Leaves out the more-results row, unlike getCount.
	 */
	public int getSuggestionsCount() {
		return items.length;
	}
	
	@Override
	public int getCount() {
		return items.length + (isMoreResults ? 1 : 0);
	}
	
	/**
	 * Null for the row asking for more results.
	 */
	@Override
	public Item getItem(int position) {
		return position < items.length ? items[position] : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return position < items.length ? VIEW_TYPE_SUGGESTION : VIEW_TYPE_MORE;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == VIEW_TYPE_MORE) {
			// The more-results text never changes, so it is set only when the view is inflated. A
			// recycled view of this type already carries it.
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				((TextView)convertView.findViewById(android.R.id.text1)).setText(R.string.more_results);
			}
			return convertView;
		}
		
		// Suggestion rows set both texts every time, because a recycled view still shows another
		// item's.
		if (convertView == null)
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView)convertView.findViewById(android.R.id.text1)).setText(items[position].name);
		((TextView)convertView.findViewById(android.R.id.text2)).setText(items[position].desc);
		return convertView;
	}
}
