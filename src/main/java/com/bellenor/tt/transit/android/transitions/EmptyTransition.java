/*
 * Visibility transition whose appear and disappear animators move translationY from 0 to 0, so
 * affected views take part in the transition for its duration without visible motion.
 */
package com.bellenor.tt.transit.android.transitions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

public class EmptyTransition extends Visibility {

    @Override
    public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        // Without end values there is nothing to appear, and returning null runs no animator for
        // this view.
        if (endValues == null) {
            return null;
        }

        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 0);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null) {
            return null;
        }

        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, 0);
    }
}
