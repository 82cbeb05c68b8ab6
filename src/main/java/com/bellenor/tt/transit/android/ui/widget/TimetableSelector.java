/*
 * Keeps a vertical list of timetable picker rows under a caption and folds their choices into one
 * immutable list. Child 0 is the caption, and each later child is a TimetableSelectorLine; all
 * rows share one spinner adapter. Rows report add, remove and selection events back here through
 * the private listener fields. Row changes normally finish in timetablesChanged, which rebuilds
 * ttInfos, collapses to a single row when any row lacks a choice, and notifies the outside
 * listener.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable.ApiTtInfo;
import com.bellenor.tt.transit.android.ui.adapter.TimetablesAdapterSpinner;
import com.bellenor.tt.transit.android.ui.widget.TimetableSelectorLine.OnGetOtherTimetablesClickListener;
import com.google.common.collect.ImmutableList;

public class TimetableSelector extends LinearLayout {

	public interface OnTimetablesChangedListener {
		void onTimetablesChanged();
	}
	public interface OnTimetableAddListener {
		void onTimetableAdd(int insertIndex);
	}
	
	private final LayoutInflater inflater;
	
	private final TextView caption;
	
	private final TimetablesAdapterSpinner adapter;
	
	/**
	 * One entry per row, in row order. It is null when there are no rows or when any row has no
	 * selection.
	 */
	private ImmutableList<ApiTtInfo> ttInfos;
	
	private OnTimetableAddListener onTimetableAddListener;
	private OnTimetablesChangedListener onTimetablesChangedListener;
	private OnGetOtherTimetablesClickListener onGetOtherTimetablesClickListener;

	boolean isFirstOnTimetablesChanged = true;
	
	public TimetableSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.setOrientation(VERTICAL);
		
		// child 0 is the caption, timetable lines follow it
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.timetable_selector_caption, this, true);
		
		caption = (TextView)findViewById(R.id.timetable_selector_caption);
		
		adapter = new TimetablesAdapterSpinner(context);
		
		// Starts with one empty row. The resulting timetablesChanged leaves ttInfos null because
		// that row has nothing selected.
		addTimetable(0, false);
		
	}
	
	public TimetableSelector(Context context) {
		this(context, null);
		
	}

	public TimetablesAdapterSpinner getTimetablesAdapter() { return adapter; }
	
	public ImmutableList<ApiTtInfo> getSelectedTtInfos() {
		return ttInfos;
	}
	
	/**
	 * Row insertIndex lives at child insertIndex + 1 because the caption is child 0. Adding and
	 * selecting run silently so the half-built row cannot trigger the trimming in
	 * timetablesChanged, and the single call at the end does the recompute. If ttIdent is not in
	 * the adapter, the new row stays empty and that final call trims the selector back to one row.
	 */
	public void addTimetable(String ttIdent, int insertIndex) {
		addTimetable(insertIndex, true);
		TimetableSelectorLine line = (TimetableSelectorLine)getChildAt(insertIndex + 1);
		line.setSelectedTimetable(ttIdent, true);
		
		timetablesChanged();
	}
	
	public boolean setSelectedTimetables(String[] ttIdents) {
		boolean anyChange = false;
		
		// Drops trailing rows until at most max(1, length) remain, so an empty array still leaves
		// one row. For example, 4 rows and 2 idents removes rows 4 and 3.
		while ((getChildCount() - 1) > Math.max(1, ttIdents.length)) {
			removeTimetable((TimetableSelectorLine)getChildAt(getChildCount() - 1), true);
			anyChange = true;
		}
		// Rows are added and selected with callbacks suppressed. Otherwise timetablesChanged would
		// treat the not-yet-selected rows as empty and delete them in the middle of this loop.
		for (int i=0; i<ttIdents.length; i++) {
			if (getChildCount() <= i + 1) {
				addTimetable(i, true);
				anyChange = true;
			}
			TimetableSelectorLine line = (TimetableSelectorLine)getChildAt(i + 1);
			if (line.setSelectedTimetable(ttIdents[i], true)) {
				anyChange = true;
			}
		}
		if (anyChange) {
			timetablesChanged();
		}
		// True if any row was added, removed or reselected. An ident missing from the adapter
		// leaves its row unchanged and does not count as a change.
		return anyChange;
	}
	
	/**
	 * Returns null while ttInfos is null, that is, when there are no rows or any row has no
	 * selection.
	 */
	public String[] generateSelectedTtIdents() {
		if (ttInfos != null) {
			String[] res = new String[ttInfos.size()];
			for (int i=0; i<res.length; i++) {
				res[i] = ttInfos.get(i).getIdent();
			}
			return res;
		} else {
			return null;
		}
	}

	protected void onTimetablesChanged() {
		if (onTimetablesChangedListener != null) {
			onTimetablesChangedListener.onTimetablesChanged();
		}
	}
	
	public void setOnTimetablesChangedListener(OnTimetablesChangedListener value) { onTimetablesChangedListener = value; }
	
	protected void onTimetableAdd(int insertIndex) {
		if (onTimetableAddListener != null) {
			onTimetableAddListener.onTimetableAdd(insertIndex);
		}
	}
	
	public void setOnTimetableAddListener(OnTimetableAddListener value) { onTimetableAddListener = value; }
	
	public void setOnGetOtherTimetablesClickListener(OnGetOtherTimetablesClickListener value) {
		onGetOtherTimetablesClickListener = value;
	}
	
	private final OnGetOtherTimetablesClickListener onGetOtherTimetablesClickListenerSelector = new OnGetOtherTimetablesClickListener() {
		@Override
		public void onGetOtherTimetablesClick() {
			if (onGetOtherTimetablesClickListener != null) {
				onGetOtherTimetablesClickListener.onGetOtherTimetablesClick();
			}
		}
	};
	
	private final TimetableSelectorLine.OnAddTimetableListener onAddTimetableListener = new TimetableSelectorLine.OnAddTimetableListener() {
		@Override
		public void onAddTimetable(TimetableSelectorLine line) {
			// indexOfChild counts the caption, so the row at line index k reports k + 1, which is
			// the insert position just after it. For example, the first row (child 1) yields 1.
			onTimetableAdd(TimetableSelector.this.indexOfChild(line));
		}
	};
	
	private final TimetableSelectorLine.OnRemoveTimetableListener onRemoveTimetableListener = new TimetableSelectorLine.OnRemoveTimetableListener() {
		@Override
		public void onRemoveTimetable(TimetableSelectorLine line) {
			// Removes with notification, so ttInfos is rebuilt immediately.
			removeTimetable(line, false);
		}
	};
	
	private final TimetableSelectorLine.OnSelectedTimetableChangedListener onSelectedTimetableChangedListener = new TimetableSelectorLine.OnSelectedTimetableChangedListener() {
		@Override
		public void onSelectedTimetableChanged(TimetableSelectorLine line) {
			timetablesChanged();
		}
	};
	
	private void addTimetable(int insertIndex, boolean dontCallTimetablesChanged) {		
		TimetableSelectorLine line = new TimetableSelectorLine(getContext());
		line.setTimetablesAdapter(adapter);
		line.setOnAddTimetableListener(onAddTimetableListener);
		line.setOnRemoveTimetableListener(onRemoveTimetableListener);
		line.setOnSelectedTimetableChangedListener(onSelectedTimetableChangedListener);
		line.setOnGetOtherTimetablesClickListener(onGetOtherTimetablesClickListenerSelector);
		
		addView(line, insertIndex + 1);
		setupLines();
		
		if (!dontCallTimetablesChanged) {
			timetablesChanged();
		}
	}
	
	private void removeTimetable(TimetableSelectorLine line, boolean dontCallTimetablesChanged) {
		removeView(line);
		setupLines();
		
		if (!dontCallTimetablesChanged) {
			timetablesChanged();
		}
	}
	
	private void timetablesChanged() {
		// A child count of 1 means there are no rows at all, which also yields null.
		if (getChildCount() != 1) {
			ImmutableList.Builder<ApiTtInfo> b = new ImmutableList.Builder<ApiTtInfo>();
			for (int i=1; i<getChildCount(); i++) {
				ApiTtInfo t = ((TimetableSelectorLine)getChildAt(i)).getSelectedTtInfo();
				if (t == null) {
					ttInfos = null;
					b = null;
					break;
				} else {
					b.add(t);
				}
			}
			if (b != null) {
				ttInfos = b.build();
			}
		} else {
			ttInfos = null;
		}
		
		// An incomplete selection collapses the selector to its first row. For example, three rows
		// with the second one empty lose rows three and then two.
		if (ttInfos == null) {
			while ((getChildCount() - 1) > 1) {
				removeTimetable((TimetableSelectorLine)getChildAt(getChildCount() - 1), true);
			}
		}
		
		// The listener fires on every recompute, even when ttInfos ends up the same as before.
		onTimetablesChanged();
	}
	
	private void setupLines() {
		// Two or more rows switch the caption to its plural text and show the remove action, so a
		// lone row never offers removal.
		boolean moreTimetables = getChildCount() > 2;
		
		caption.setText(moreTimetables ? R.string.label_timetables : R.string.label_timetable);
		
		for (int i=1; i<getChildCount(); i++) {
			TimetableSelectorLine line = (TimetableSelectorLine)getChildAt(i);
			line.setShowRemoveQuickAction(moreTimetables);
		}
	}
}
