package com.bellenor.liban.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress bar above a text, centred. Shows "loading" with the bar, or a message (no results,
 * an error) without it. The text may be given in the layout as android:text.
 */
public class LoadingView extends LinearLayout {
	private final ProgressBar progressBar;
	private final TextView text;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);

		progressBar = new ProgressBar(context);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		text.setPadding(padding, padding, padding, padding);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
		text.setText(a.getText(0));
		a.recycle();
		addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setProgresBarVisible(boolean visible) {
		progressBar.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setText(int resId) {
		text.setText(resId);
	}

	public void setText(CharSequence text) {
		this.text.setText(text);
	}
}
