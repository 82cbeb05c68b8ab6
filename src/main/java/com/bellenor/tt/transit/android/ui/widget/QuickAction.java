package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One action of a QuickActionWidget: an icon and a title.
 */
public class QuickAction {
	final Drawable drawable;
	final CharSequence title;
	
	public QuickAction(Context context, int drawableId, int titleId) {
		this.drawable = context.getResources().getDrawable(drawableId);
		this.title = context.getString(titleId);
	}
}
