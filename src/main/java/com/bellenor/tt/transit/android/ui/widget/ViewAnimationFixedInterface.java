/*
 * Declares one method that views use to accept an animation listener.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.view.animation.Animation;

	public interface ViewAnimationFixedInterface
	{
		public void setAnimationListenerFixed(Animation.AnimationListener listener);
	}
