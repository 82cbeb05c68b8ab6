/*
 * Holds a recent departure search, a list of timetable identifiers plus departure-search
 * parameters, and builds a list-row view for it. The parcel constructor and save use the same
 * order: an int count, that many strings, then the parameters' own fields. createView stacks
 * label/value rows beside an edit/remove quick-action selector, and the two static helpers place
 * each TextView only by its numeric id relative to its neighbours.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiDataIO;
import com.bellenor.tt.transit.android.ui.widget.QuickActionSelector;
import com.google.common.collect.ImmutableList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class RecentDepartureSearchItem extends ApiBase.ApiParcelable {
	/**
	 * Id of the first label; each row takes the next two ids, label then value, and the helpers
	 * find the top row by comparing against this value and FIRST_ID + 1.
	 */
	static final int FIRST_ID = 1000000;
	
	public static final Parcelable.Creator<RecentDepartureSearchItem> CREATOR = new Parcelable.Creator<RecentDepartureSearchItem>() {
		public RecentDepartureSearchItem createFromParcel(Parcel source) {
			// The parcel is wrapped so that the ApiDataInput constructor does all the field
			// reading.
			ApiDataIO.ApiDataInput d = new ApiDataIO.ApiParcelWrp(source, false);
			return new RecentDepartureSearchItem(d);
		}
		public RecentDepartureSearchItem[] newArray(int size) {
			return new RecentDepartureSearchItem[size];
		}
	};
	
	
	/**
	 * Joda short style for both date and time, used only for the When row.
	 */
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forStyle("SS");
	
	private final ImmutableList<String> ttIdents;
	private final Params.FdParams fdParams;

	public RecentDepartureSearchItem(ApiDataIO.ApiDataInput d) {
		// The count comes first, then that many strings; a negative count makes the array
		// allocation throw.
		String[] ttIdents = new String[d.readInt()];
		for (int i = 0; i < ttIdents.length; i++) ttIdents[i] = d.readString();
		this.ttIdents = ImmutableList.copyOf(ttIdents);
		this.fdParams = new Params.FdParams(d);
	}
	
	public RecentDepartureSearchItem(ImmutableList<String> ttIdents, Params.FdParams fdParams) {
		this.ttIdents = ttIdents;
		this.fdParams = fdParams;
	}

	public View createView(Context context) {
		RelativeLayout rl = new RelativeLayout(context);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		rl.setBackgroundResource(android.R.drawable.menuitem_background);
		
		// Top and bottom padding is 5dp, left 8dp and right 5dp; the 8dp value is reused as the
		// gap left of the selector.
		final int padding0 = Utility.getPixelsFromDp(context, 5);
		final int padding1 = Utility.getPixelsFromDp(context, 8);
		final int padding2 = Utility.getPixelsFromDp(context, 5);
		
		rl.setPadding(padding1, padding0, padding2, padding0);
		rl.setFocusable(true);
		rl.setClickable(true);
		rl.setEnabled(true);
		
		QuickActionSelector qas = new QuickActionSelector(context);
		RelativeLayout.LayoutParams qasLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		qasLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		qasLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		qasLayoutParams.setMargins(padding1, 0, 0, 0);
		qas.setLayoutParams(qasLayoutParams);
		qas.setId(R.id.quick_action_selector);
		qas.addQuickAction(QuickActionSelector.QuickActionType.EDIT);
		qas.addQuickAction(QuickActionSelector.QuickActionType.REMOVE);
		rl.addView(qas);
		
		int id = FIRST_ID;
		final int labelWidth = Utility.getPixelsFromDp(context, 80);
		// With neither a direction nor a start time there is exactly one row, so label and value
		// are centred vertically instead of stacked with BELOW rules.
		final boolean singleLine = fdParams.getDir() == null && fdParams.getStartDateTime() == null;
		
		
		// label/value pairs get consecutive ids, so each row can be placed below the previous one
		for (int i = 0; i < (fdParams.getDir() == null ? 1 : 2); i++)
		{
			// Row 0 shows the station; row 1 runs only when a direction is set, so getDir() is
			// non-null there.
			Places.Place p = i == 0 ? fdParams.getPlace() : fdParams.getDir();
			int labelId = i == 0 ? R.string.label_station : R.string.label_direction;
			TextView tv1 = createTextViewLabel(context, id++, labelId, labelWidth, singleLine);
			TextView tv2 = createTextViewValue(context, id++, p.getText(context), singleLine);
			
			rl.addView(tv1);
			rl.addView(tv2);
		}
		
		// The time row continues the id sequence, e.g. after station and direction it uses 1000004
		// and 1000005; centring is off because a station row always comes first.
		if (fdParams.getStartDateTime() != null) {
			TextView tv1 = createTextViewLabel(context, id++, R.string.label_when, labelWidth, false);
			TextView tv2 = createTextViewValue(context, id++, dateTimeFormatter.print(fdParams.getStartDateTime()), false);
			
			rl.addView(tv1);
			rl.addView(tv2);
		}
		
		return rl;
	}
	
	/**
	 * Unless centred, a label sits BELOW viewId - 1, the previous row's value; the FIRST_ID label
	 * has no vertical rule and stays at the top.
	 */
	private static TextView createTextViewLabel(Context context, int viewId, int textId, int labelWidth, boolean centered) {
		TextView tv = new TextView(context);
		RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (centered)
			 tvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		else if (viewId != FIRST_ID)
			tvLayoutParams.addRule(RelativeLayout.BELOW, viewId - 1);
		
		tv.setLayoutParams(tvLayoutParams);
		tv.setId(viewId);
		tv.setText(textId);
		tv.setTextAppearance(context, R.style.TextAppereance_Medium_Bold);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		return tv;
	}
	
	private static TextView createTextViewValue(Context context, int viewId, String text, boolean centered) {
		TextView tv = new TextView(context);
		RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// viewId - 1 is this row's label, so the value fills the space between its label and the
		// selector.
		tvLayoutParams.addRule(RelativeLayout.RIGHT_OF, viewId - 1);
		tvLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.quick_action_selector);
		
		if (centered)
			tvLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		else if (viewId != FIRST_ID + 1)
			tvLayoutParams.addRule(RelativeLayout.BELOW, viewId - 2);
		
		tv.setLayoutParams(tvLayoutParams);
		tv.setId(viewId);
		tv.setText(text);
		tv.setTextAppearance(context, R.style.TextAppereance_Medium);
		tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		return tv;
	}

	/**
	 * Writes in the order the ApiDataInput constructor reads back and passes flags on to the
	 * parameters.
	 */
	@Override
	public void save(ApiDataIO.ApiDataOutput d, int flags) {
		d.write(ttIdents.size());
		for (String s : ttIdents) d.write(s);
		fdParams.save(d, flags);
	}
	
	public ImmutableList<String> getTtIdents() { return ttIdents; }
	public Params.FdParams getFdParams() { return fdParams; }
}
