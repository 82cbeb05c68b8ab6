package com.bellenor.tt.transit.android.transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionValues;

/**
 * Shared element transition between a floating action button and the screen that it opens. The
 * bounds change as in ChangeBounds, while a layer in the button colour with its icon covers the
 * view: on the way in it shows the button's icon (iconEnter) and clears, on the way back it
 * gathers again with the icon that the button shows afterwards (iconReturn).
 */
public class FabTransform extends ChangeBounds {
    private static final String EXTRA_COLOR = "FabTransform.color";
    private static final String EXTRA_ICON_ENTER = "FabTransform.iconEnter";
    private static final String EXTRA_ICON_RETURN = "FabTransform.iconReturn";

    private final int color;
    private final int iconEnter;
    private final int iconReturn;

    private FabTransform(int color, int iconEnter, int iconReturn) {
        this.color = color;
        this.iconEnter = iconEnter;
        this.iconReturn = iconReturn;
    }

    /**
     * Puts the button's look into the arguments of the fragment that the button opens.
     */
    public static void addExtras(Bundle args, int color, int iconEnter, int iconReturn) {
        args.putInt(EXTRA_COLOR, color);
        args.putInt(EXTRA_ICON_ENTER, iconEnter);
        args.putInt(EXTRA_ICON_RETURN, iconReturn);
    }

    /**
     * Called by the opened fragment; returns null when it was not opened with addExtras.
     */
    public static FabTransform setup(Fragment fragment, View optTarget) {
        Bundle args = fragment.getArguments();
        if (args == null || !args.containsKey(EXTRA_COLOR)) {
            return null;
        }
        FabTransform ret = new FabTransform(args.getInt(EXTRA_COLOR), args.getInt(EXTRA_ICON_ENTER), args.getInt(EXTRA_ICON_RETURN));
        if (optTarget != null) {
            ret.addTarget(optTarget);
        }
        fragment.setSharedElementEnterTransition(ret);
        fragment.setSharedElementReturnTransition(ret);
        return ret;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        Animator bounds = super.createAnimator(sceneRoot, startValues, endValues);
        if (startValues == null || endValues == null) {
            return bounds;
        }

        final View view = endValues.view;
        final boolean fromFab = endValues.view.getWidth() > startValues.view.getWidth();
        final ColorDrawable layer = new ColorDrawable(color);
        final Drawable icon = AppCompatResources.getDrawable(view.getContext(), fromFab ? iconEnter : iconReturn).mutate();

        ValueAnimator fade = ValueAnimator.ofFloat(0, 1);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                int alpha = (int)(255 * (fromFab ? 1 - f : f));
                layer.setAlpha(alpha);
                icon.setAlpha(alpha);
                int w = view.getWidth(), h = view.getHeight();
                layer.setBounds(0, 0, w, h);
                int iw = icon.getIntrinsicWidth(), ih = icon.getIntrinsicHeight();
                icon.setBounds((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
            }
        });
        fade.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                view.getOverlay().add(layer);
                view.getOverlay().add(icon);
            }
            @Override public void onAnimationEnd(Animator animation) {
                view.getOverlay().remove(layer);
                view.getOverlay().remove(icon);
            }
        });

        if (bounds == null) {
            return fade;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(bounds, fade);
        return set;
    }
}
