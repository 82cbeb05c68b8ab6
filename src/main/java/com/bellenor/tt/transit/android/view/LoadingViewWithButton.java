/*
 * Combines a LoadingView with a button that starts hidden, inflating both from one layout into
 * this frame. Callers reach the loading view directly and control the button's visibility, text
 * and click handling through setters.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bellenor.liban.view.LoadingView;
import com.bellenor.tt.transit.android.R;

public class LoadingViewWithButton extends FrameLayout {
	private final LoadingView loadingView;
	private final Button button;
	

	public LoadingViewWithButton(Context context) {
		this(context, null);
	}
	
	public LoadingViewWithButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public LoadingViewWithButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Passing this as root attaches the inflated children to this frame.
		LayoutInflater.from(context).inflate(R.layout.loading_view_with_button, this);
		loadingView = (LoadingView)findViewById(R.id.loading_view);
		// Both ids must exist in the inflated layout, otherwise the final fields are null and the
		// setters throw.
		button = (Button)findViewById(R.id.button);
		button.setVisibility(GONE);
	}

	public LoadingView getLoadingView() {
		return loadingView;
	}
	
	public void setButtonVisible(boolean visible) {
		button.setVisibility(visible ? VISIBLE : GONE);
	}
	
	/**
	 * Takes a string resource id, not a number to display.
	 */
	public void setButtonText(int text) {
		button.setText(text);
	}
	
	public void setButtonText(CharSequence text) {
		button.setText(text);
	}
	
	public void setOnButtonClickListener(View.OnClickListener onClickListener) {
		button.setOnClickListener(onClickListener);
	}
}
