package com.bellenor.liban.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout row with a checked state: its drawables get state_checked, and so do those of
 * the children that duplicate the parent state (a check box in the row).
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
	private boolean checked = false;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		int[] ret = super.onCreateDrawableState(extraSpace + 1);
		if (checked) {
			mergeDrawableStates(ret, Common.CHECKED_STATE_SET);
		}
		return ret;
	}
}
