/*
 * setChecked is the single place the flag changes: it refreshes the drawable state and notifies
 * the listener, while toggle and clicks go through it.
 */
package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * An ImageButton that a click toggles between checked and not checked (a star). Its drawables get
 * state_checked, and the listener hears every change of the state.
 */
public class CheckableImageButton extends ImageButton implements Checkable {
	private boolean checked = false;
	private Common.OnCheckedChangeListener onCheckedChangeListener;

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(Common.OnCheckedChangeListener onCheckedChangeListener) {
		this.onCheckedChangeListener = onCheckedChangeListener;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value does nothing, so the listener hears only real changes.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(this, checked);
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		toggle();
		// The state flips before the click listener runs, so that listener already sees the new
		// state.
		return super.performClick();
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// The one extra slot is room for the checked state merged below.
		int[] ret = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(ret, Common.CHECKED_STATE_SET);
		}
		return ret;
	}
}
