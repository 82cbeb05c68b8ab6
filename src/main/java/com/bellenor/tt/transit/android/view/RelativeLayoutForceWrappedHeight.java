/*
 * RelativeLayout that, when its own layout height is wrap_content, lets its children measure to
 * their full height rather than the height offered by the parent.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RelativeLayoutForceWrappedHeight extends RelativeLayout {

	public RelativeLayoutForceWrappedHeight(Context context) {
		super(context);
	}

	public RelativeLayoutForceWrappedHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutForceWrappedHeight(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// with wrap_content, measure the height unconstrained
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// With UNSPECIFIED the size 0 is ignored; the width spec passes through unchanged.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
