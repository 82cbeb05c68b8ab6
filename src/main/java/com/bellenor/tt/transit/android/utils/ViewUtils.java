/*
 * Starts a fragment's postponed enter transition just before the given view is next drawn, which
 * is after layout. It uses a one-shot pre-draw listener that unregisters itself on first use.
 */
package com.bellenor.tt.transit.android.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

@SuppressWarnings("deprecation")
public class ViewUtils extends com.bellenor.liban.utils.ViewUtils {

	public static void startPostponedEnterTransitionOnPreDraw(final View view, final Fragment fragment) {
		view.getViewTreeObserver().addOnPreDrawListener(
			new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The observer is fetched again here instead of reusing the one the listener
					// was added to. Returning true lets the pending frame draw.
					ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
					if (viewTreeObserver != null)
								viewTreeObserver.removeOnPreDrawListener(this);
							fragment.startPostponedEnterTransition();
							return true;
						}
					});
				}
}
