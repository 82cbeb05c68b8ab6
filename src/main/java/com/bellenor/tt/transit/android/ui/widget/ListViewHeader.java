/*
 * Styles a TextView as a list section header: light header background, small bold text, single
 * line with marquee ellipsizing, vertical centering and 8dp left padding. Both shorter
 * constructors chain down to the three-argument one with the platform textViewStyle default, so
 * every construction path applies this same setup.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.Utility;

public class ListViewHeader extends TextView
{		
	 public ListViewHeader(Context context) {
		this(context, null);
	}

	 public ListViewHeader(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public ListViewHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(R.drawable.light_header);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setTextAppearance(context, R.style.TextAppereance_Small_Bold);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(Utility.getPixelsFromDp(context, 8), 0, 0, 0);
	}
}
