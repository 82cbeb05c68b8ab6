/*
 * Holds a recent journey search, a list of timetable identifiers plus journey-search parameters,
 * and builds a list-row view for it. The parcel constructor and save share one order: an int
 * count, that many strings, then the parameters' own fields. createView walks the journey path,
 * whose points may each hold several alternative places, and adds a label/value row per place,
 * then an optional When row. The rows are stacked beside an edit/remove quick-action selector
 * purely through consecutive view ids.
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

public class RecentJourneySearchItem extends ApiBase.ApiParcelable {
	/**
	 * Id of the first label; every row uses two consecutive ids, label then value, and the helpers
	 * treat FIRST_ID and FIRST_ID + 1 as the top row.
	 */
	static final int FIRST_ID = 1000000;
	
	public static final Parcelable.Creator<RecentJourneySearchItem> CREATOR = new Parcelable.Creator<RecentJourneySearchItem>() {
		public RecentJourneySearchItem createFromParcel(Parcel source) {
			ApiDataIO.ApiDataInput d = new ApiDataIO.ApiParcelWrp(source, false);
			return new RecentJourneySearchItem(d);
		}
		public RecentJourneySearchItem[] newArray(int size) {
			return new RecentJourneySearchItem[size];
		}
	};
	
	
	private final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forStyle("SS");
	
	private final ImmutableList<String> ttIdents;
	private final Params.FjParams fjParams;

	/**
	 * The count comes first, then that many strings; a negative count makes the array allocation
	 * throw.
	 */
	public RecentJourneySearchItem(ApiDataIO.ApiDataInput d) {
		String[] ttIdents = new String[d.readInt()];
		for (int i = 0; i < ttIdents.length; i++) ttIdents[i] = d.readString();
		this.ttIdents = ImmutableList.copyOf(ttIdents);
		this.fjParams = new Params.FjParams(d);
	}
	
	public RecentJourneySearchItem(ImmutableList<String> ttIdents, Params.FjParams fjParams) {
		this.ttIdents = ttIdents;
		this.fjParams = fjParams;
	}

	public View createView(Context context) {
		RelativeLayout rl = new RelativeLayout(context);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		rl.setBackgroundResource(android.R.drawable.menuitem_background);
		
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
		// Labels here are 60dp wide, narrower than the departure row's 80dp.
		final int labelWidth = Utility.getPixelsFromDp(context, 60);
		
		
		// From is tested first, then To for the last point, then Via for index 1, and Than for the
		// rest, so a one-point path shows only From. Example: path [[A], [B, C], [D]] gives From
		// A, Via B, Or C, To D with ids 1000000 to 1000007; a four-point path labels its third
		// point Than.
		for (int i = 0; i < fjParams.getPath().size(); i++) {
			int labelId = i == 0 ? R.string.label_from :
				(i == fjParams.getPath().size() - 1) ? R.string.label_to :
					(i == 1) ? R.string.label_via : R.string.label_than;
			
			// Each place in a path point gets its own row, so a point with no places adds nothing.
			for (int j = 0; j < fjParams.getPath().get(i).size(); j++) {
				Places.Place p = fjParams.getPath().get(i).get(j);
				TextView tv1 = createTextViewLabel(context, id++, labelId, labelWidth);
				TextView tv2 = createTextViewValue(context, id++, p.getText(context));
				
				rl.addView(tv1);
				rl.addView(tv2);
				// alternative places of the same path point are labelled "or"
				labelId = R.string.label_or;
			}
		}
		
		// The time row takes the next two ids; with an empty path it becomes the top row at
		// FIRST_ID and gets no BELOW rule.
		if (fjParams.getStartDateTime() != null) {
			TextView tv1 = createTextViewLabel(context, id++, R.string.label_when, labelWidth);
			TextView tv2 = createTextViewValue(context, id++, dateTimeFormatter.print(fjParams.getStartDateTime()));
			
			rl.addView(tv1);
			rl.addView(tv2);
		}
		
		return rl;
	}
	
	/**
	 * Unlike the departure row there is no centring case, because any row after the first is
	 * stacked BELOW viewId - 1, the previous row's value.
	 */
	private static TextView createTextViewLabel(Context context, int viewId, int textId, int labelWidth) {
		TextView tv = new TextView(context);
		RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(labelWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		if (viewId != FIRST_ID)
			tvLayoutParams.addRule(RelativeLayout.BELOW, viewId - 1);
		
		tv.setLayoutParams(tvLayoutParams);
		tv.setId(viewId);
		tv.setText(textId);
		tv.setTextAppearance(context, R.style.TextAppereance_Medium_Bold);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		return tv;
	}
	
	private static TextView createTextViewValue(Context context, int viewId, String text) {
		TextView tv = new TextView(context);
		RelativeLayout.LayoutParams tvLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// viewId - 1 is this row's label, so the value fills the space between its label and the
		// selector.
		tvLayoutParams.addRule(RelativeLayout.RIGHT_OF, viewId - 1);
		tvLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.quick_action_selector);

		// viewId - 2 is the previous row's value, e.g. value 1000003 goes below 1000001.
		if (viewId != FIRST_ID + 1)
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
		fjParams.save(d, flags);
	}
	
	public ImmutableList<String> getTtIdents() { return ttIdents; }
	public Params.FjParams getFjParams() { return fjParams; }
}
