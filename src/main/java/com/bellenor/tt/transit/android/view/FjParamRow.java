/*
 * A list row that shows one saved parameter as place names in groups, with a star toggle for
 * favorite, a fill button and a drag handle. setSavedFjParam rebuilds the place text views only
 * when the parameter or the favorite state differs from what is shown, inflating or trimming
 * children so their count matches the path's total place count. Star changes and fill clicks go
 * through the protected hooks to an optional IFjParamRowCallbacks, and are dropped when none is
 * set. The star listener is detached while the row sets the checked state itself, so the row's own
 * updates never reach the callback.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.liban.utils.EqualsUtils;
import com.bellenor.liban.view.CheckableImageButton;
import com.bellenor.liban.view.Common;
import com.bellenor.tt.cg.an.cmn.CmnPlaces;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.FjCommonClasses;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.FjParamsDb;
import com.bellenor.tt.transit.android.utils.PhoneBitmapUtils;

public class FjParamRow extends LinearLayout {
	private final GlobalContext gct;
	
	private final CheckableImageButton btnStar;
	private final View btnFill;
	private final LayoutInflater inflater;
	private final LinearLayout placesParent;
	private final View handle;
	
	private FjParamsDb.SavedFjParam param;
	private IFjParamRowCallbacks fjParamRowCallbacks;
	
	public FjParamRow(Context context) {
		this(context, null);		
	}
		
	public FjParamRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.gct = GlobalContext.get(context);
		this.inflater = LayoutInflater.from(context);
		
		// Inflating with this row as root attaches the layout's children directly to the row,
		// which is why findViewById below finds them.
		inflater.inflate(R.layout.fj_param_row, this);
		
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.line_height_xlarge));
				
		handle = findViewById(R.id.handle);
		placesParent = (LinearLayout)findViewById(R.id.places_parent);
		btnStar = (CheckableImageButton)findViewById(R.id.btn_star);
		btnFill = findViewById(R.id.btn_fill);
		
		// Clears any text the place views in the layout carry, so the row shows nothing until
		// setSavedFjParam fills it.
		for(int i = 0; i < placesParent.getChildCount(); i++) {
			TextView textView = (TextView)placesParent.getChildAt(i);
			textView.setText("");
		}

		btnStar.setImageDrawable(PhoneBitmapUtils.getStarSmallDrawable(context));
		// onStarCheckedChangeListener is declared further down, but field initializers run before
		// the constructor body, so it is not null here.
		btnStar.setOnCheckedChangeListener(onStarCheckedChangeListener);
		btnFill.setOnClickListener(new View.OnClickListener() {
			public @Override void onClick(View v) {
				FjParamRow.this.onBtnFillClick(FjParamRow.this);
			}
		});
		// Keeps both buttons from taking focus away from the row.
		btnStar.setFocusable(false);
		btnFill.setFocusable(false);
	}
	
	public FjParamsDb.SavedFjParam getSavedFjParam() {
		return param;
	}
	
	public boolean isFavorite() {
		return btnStar.isChecked();
	}
	
	public View getHandle() {
		return handle;
	}

	public void setSavedFjParam(FjParamsDb.SavedFjParam param, boolean favorite) {
		// A rebuild happens only when EqualsUtils.equalsCheckNull reports a different parameter or
		// the star state differs from favorite; param must be non-null past this point because
		// getParam is called on it.
		if(!EqualsUtils.equalsCheckNull(this.param, param) || btnStar.isChecked() != favorite) {
			this.param = param;

			FjCommonClasses.FjPathInfo pathInfo = param.getParam().getPathInfo();

			// Brings the child count to the total place count: with 3 children and 5 places two
			// views are inflated, with 7 children the last two are removed from the end.
			int totalChildCount = pathInfo.getPlacesTotalCount();
			for(int i = placesParent.getChildCount(); i < totalChildCount; i++) {
				inflater.inflate(R.layout.fj_param_row_place, placesParent);
			}
			while(placesParent.getChildCount() > totalChildCount) {
				placesParent.removeViewAt(placesParent.getChildCount() - 1);
			}

			int orSpace = getResources().getDimensionPixelOffset(R.dimen.dp16);
			int padding = 0;

			// j is a flat index over all groups, so the child views are filled in group order and
			// must number as many as the places summed over all groups.
			int j = 0;
			for(int i = 0; i < pathInfo.getPlaceGroupCount(); i++) {
				FjCommonClasses.PlaceGroup placeGroup = pathInfo.getPlaceGroupAt(i);
				for(int k = 0; k < placeGroup.getPlaces().size(); k++, j++) {
					CmnPlaces.IPlaceDesc place = placeGroup.getPlaces().get(k);
					TextView textView = (TextView)placesParent.getChildAt(j);
					textView.setText(place.getName(gct));

					// The first place of each group gets no left padding and later ones get the
					// dp16 offset, so a group of three is padded 0, dp16, dp16.
					if(k == 0) padding = 0;
					else {
						padding = orSpace;
					}

					textView.setPadding(padding, textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());
				}
			}

			// Detaching the listener around setChecked stops this programmatic change from calling
			// onFavoriteChange.
			btnStar.setOnCheckedChangeListener(null);
			btnStar.setChecked(favorite);
			btnStar.setOnCheckedChangeListener(onStarCheckedChangeListener);
		}
	}
	
	public void setHandleVisible(boolean visible) {
    	// An INVISIBLE handle counts as hidden here; hiding uses GONE, so the handle then takes no
    	// space.
    	if((handle.getVisibility() == View.VISIBLE) != visible) {
    		handle.setVisibility(visible ? View.VISIBLE : View.GONE);
    	}
	}
	
	protected void onFavoriteChange(FjParamRow row, boolean checked) {
		if(fjParamRowCallbacks != null) fjParamRowCallbacks.onFavoriteChange(row, checked);
	}
	
	protected void onBtnFillClick(FjParamRow row) {
		if(fjParamRowCallbacks != null) fjParamRowCallbacks.onBtnFillClick(row);
	}
	
	public void setIFjParamRowCallbacks(IFjParamRowCallbacks callback) {
		fjParamRowCallbacks = callback;
	}

	public interface IFjParamRowCallbacks {
		void onFavoriteChange(FjParamRow row, boolean checked);
		void onBtnFillClick(FjParamRow row);
	}

	private final Common.OnCheckedChangeListener onStarCheckedChangeListener = new Common.OnCheckedChangeListener() {
		public @Override void onCheckedChanged(View buttonView, boolean isChecked) {
			FjParamRow.this.onFavoriteChange(FjParamRow.this, isChecked);
		}
	};

}
