/*
 * Checks measurement and state in the library's custom views. The padded layout grows its side
 * padding to centre content of a set width and reports only the added part. The bounded layout
 * caps its measured width unless the cap is 0. The checkable button toggles and reports changes,
 * and the checkable row passes its checked state to children that duplicate it.
 */
package com.bellenor.liban.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibanViewsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Builds a measure spec that forces the given size.
	 */
	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void paddedLayoutCentresContentAndReportsTheAddedPadding() {
		PaddedLinearLayout layout = new PaddedLinearLayout(ctx, null);
		layout.setPadding(10, 5, 10, 5);
		ArrayList<int[]> reported = new ArrayList<>();
		layout.setOnPaddingChangedListener((left, top, right, bottom) -> reported.add(new int[] { left, top, right, bottom }));
		// The content is to be 600 wide; any extra width goes into the side padding.
		layout.setPaddedWidth(600);

		layout.measure(exactly(1000), exactly(100));
		// Worked numbers: 1000 wide with 600 for content leaves 400, that is 200 per side. Added
		// to the own 10 this gives 210, and the top and bottom keep their own 5.
		assertArrayEquals(new int[] { 210, 5, 210, 5 }, new int[] { layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom() });

		// narrower than the padded width: the own padding comes back
		layout.measure(exactly(500), exactly(100));
		assertEquals(10, layout.getPaddingLeft());
		assertEquals(10, layout.getPaddingRight());
		// One report per change: first the 200 added per side, then the return to zero.
		assertEquals("[[200, 0, 200, 0], [0, 0, 0, 0]]", Arrays.deepToString(reported.toArray()));
	}

	@Test
	public void boundedLayoutCapsItsWidthUnlessTheBoundIsZero() {
		BoundedLinearLayout layout = new BoundedLinearLayout(ctx, null);
		View child = new View(ctx);
		child.setMinimumWidth(800);
		layout.addView(child);

		// The child asks for 800 under an unspecified width, and the cap of 300 wins.
		layout.setMaximumWidth(300);
		layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, layout.getMeasuredWidth());

		// A bound of 0 means no cap, so the child's 800 decides the width.
		layout.setMaximumWidth(0);
		layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(800, layout.getMeasuredWidth());
	}

	@Test
	public void checkableViewsShowTheirStateAndTheButtonToggles() {
		CheckableImageButton star = new CheckableImageButton(ctx, null);
		ArrayList<Boolean> changes = new ArrayList<>();
		star.setOnCheckedChangeListener((view, isChecked) -> changes.add(isChecked));
		// Two clicks toggle to checked and back, each reported; setChecked(false) then changes
		// nothing, so no third call comes.
		star.performClick();
		star.performClick();
		star.setChecked(false);
		assertEquals(Arrays.asList(true, false), changes);

		CheckableLinearLayout row = new CheckableLinearLayout(ctx, null);
		CheckBox checkBox = new CheckBox(ctx);
		// Duplicating the parent's state makes the checkbox take the row's drawable state,
		// including checked.
		checkBox.setDuplicateParentStateEnabled(true);
		row.addView(checkBox);
		row.toggle();
		assertTrue(row.isChecked());
		assertTrue(hasCheckedState(row) && hasCheckedState(checkBox));
		row.toggle();
		// After the second toggle the checkbox's drawable state no longer contains the checked
		// state, so the row is unchecked again.
		assertFalse(hasCheckedState(checkBox));
	}

	/**
	 * A view counts as showing checked when its current drawable state contains state_checked.
	 */
	private static boolean hasCheckedState(View view) {
		for (int state : view.getDrawableState()) {
			if (state == android.R.attr.state_checked) return true;
		}
		return false;
	}
}
