/*
 * Fades views in and out over the platform's short animation duration and offers chaining helpers
 * that attach an interpolator or listener to an animator and return that same animator. The
 * duration is read from resources once and kept in a static field shared by every fade.
 * LayerEnablingAnimatorListener puts a view on a hardware layer while an animation runs and
 * restores its previous layer type when the animation ends.
 */
package com.bellenor.tt.transit.android.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

public class AnimationUtils {

    /**
     * A negative value means not yet loaded. The first caller's context fills it, and every later
     * call returns that value without reading resources again.
     */
    private static int shortAnimTime = -1;
    public static int getShortAnimTime(Context context) {
        if (shortAnimTime < 0) {
            shortAnimTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
        return shortAnimTime;
    }

    public static void fadeInView(View view) {
        final int duration = AnimationUtils.getShortAnimTime(view.getContext());

        view.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(duration).start();
    }

    public static void fadeOutView(View view) {
        final int duration = AnimationUtils.getShortAnimTime(view.getContext());

        ObjectAnimator a = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration);
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is reset to 1 once the view is gone, so a view later made visible by other
                // code shows fully opaque.
                view.setAlpha(1f);
                view.setVisibility(View.GONE);
            }
        });
        a.start();
    }

    public static void crossfadeViews(View fadeInView, View fadeOutView) {
        fadeInView(fadeInView);
        fadeOutView(fadeOutView);
    }

    /**
     * Returns its argument so calls can nest, e.g. withInterpolator(withAddedListener(anim, l),
     * i), keeping the concrete animator type.
     */
    public static <TAnimator extends Animator> TAnimator withInterpolator(TAnimator animation, TimeInterpolator value) {
        animation.setInterpolator(value);
        return animation;
    }
    public static <TAnimator extends Animator> TAnimator withAddedListener(TAnimator animation, Animator.AnimatorListener value) {
        animation.addListener(value);
        return animation;
    }
    public static <TAnimator extends Animator> TAnimator withAddedLayerEnablingListener(TAnimator animation, View targetView) {
        animation.addListener(new LayerEnablingAnimatorListener(targetView));
        return animation;
    }

    public static class LayerEnablingAnimatorListener extends AnimatorListenerAdapter {
        private final View mTargetView;
        /**
         * Holds the layer type saved at start and restored at end. There is only one such field
         * per listener, so each listener should serve one running animation at a time.
         */
        private int mLayerType;

        public LayerEnablingAnimatorListener(View targetView) {
            mTargetView = targetView;
        }

        public View getTargetView() {
            return mTargetView;
        }

        @Override
        public void onAnimationStart(Animator animator) {
            super.onAnimationStart(animator);
            mLayerType = mTargetView.getLayerType();
            mTargetView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        @Override
        public void onAnimationEnd(Animator animator) {
            super.onAnimationEnd(animator);
            mTargetView.setLayerType(mLayerType, null);
        }
    }
}
