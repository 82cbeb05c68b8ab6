package com.bellenor.liban.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * A PagerAdapter of views, like a list adapter: the pages that the pager drops are kept and handed
 * to getView again as convertView.
 */
public abstract class RecyclingPagerAdapter extends PagerAdapter {
	private final ArrayList<View> recycledViews = new ArrayList<>();

	public abstract View getView(int position, View convertView, ViewGroup container);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
		View view = getView(position, convertView, container);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		recycledViews.add(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
