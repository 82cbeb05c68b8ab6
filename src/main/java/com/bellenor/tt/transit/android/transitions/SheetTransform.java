package com.bellenor.tt.transit.android.transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionValues;

import com.bellenor.liban.base.ApiBase;
import com.bellenor.liban.base.ApiDataIO;
import com.bellenor.tt.transit.android.R;

/**
 * Shared element transition from a list card to the sheet of the detail fragment that it opens,
 * and back. The bounds change as in ChangeBounds, while a layer in the card colour fades over the
 * view: on the way in it goes from colorFrom to colorTo and clears, on the way back it returns.
 * The sheet view carries its top margin (the part of the view the sheet does not cover) in the tag
 * R.id.sheet_transition_margin_top; the layer starts below it.
 */
public class SheetTransform extends ChangeBounds {
    private static final String EXTRA_PARAMS = "SheetTransform.params";

    public static class SheetTransitionParams extends ApiBase.ApiParcelable {
        public static final ApiBase.ApiCreator<SheetTransitionParams> CREATOR = new ApiBase.ApiCreator<SheetTransitionParams>() {
            public SheetTransitionParams create(ApiDataIO.ApiDataInput in) { return new SheetTransitionParams(in); }
            public SheetTransitionParams[] newArray(int size) { return new SheetTransitionParams[size]; } };

        public final int colorFrom;
        public final int colorTo;
        public final String transitionName;

        public SheetTransitionParams(int colorFrom, int colorTo, String transitionName) {
            this.colorFrom = colorFrom;
            this.colorTo = colorTo;
            this.transitionName = transitionName;
        }

        public SheetTransitionParams(ApiDataIO.ApiDataInput in) {
            this.colorFrom = in.readInt();
            this.colorTo = in.readInt();
            this.transitionName = in.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput out, int flags) {
            out.write(colorFrom);
            out.write(colorTo);
            out.write(transitionName);
        }
    }

    private final SheetTransitionParams params;

    private SheetTransform(SheetTransitionParams params) {
        this.params = params;
    }

    public SheetTransitionParams getParams() {
        return params;
    }

    /**
     * Called by the fragment that opens target, before the transaction that shares source.
     */
    public static void setupInFragmentFrom(Fragment target, View source, SheetTransitionParams params) {
        Bundle args = target.getArguments();
        if (args == null) {
            args = new Bundle();
            target.setArguments(args);
        }
        args.putParcelable(EXTRA_PARAMS, params);
        source.setTransitionName(params.transitionName);
    }

    /**
     * Called by the opened fragment; returns null when it was not opened through setupInFragmentFrom.
     */
    public static SheetTransform setupInFragmentTo(Fragment fragment, View optTarget) {
        SheetTransitionParams params = fragment.getArguments() == null ? null : (SheetTransitionParams)fragment.getArguments().getParcelable(EXTRA_PARAMS);
        if (params == null) {
            return null;
        }
        if (optTarget != null) {
            optTarget.setTransitionName(params.transitionName);
        }
        SheetTransform ret = new SheetTransform(params);
        fragment.setSharedElementEnterTransition(ret);
        fragment.setSharedElementReturnTransition(ret);
        return ret;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        Animator bounds = super.createAnimator(sceneRoot, startValues, endValues);
        if (endValues == null) {
            return bounds;
        }

        final View view = endValues.view;
        Object marginTag = view.getTag(R.id.sheet_transition_margin_top);
        final boolean toSheet = marginTag != null;
        final int marginTop = toSheet ? (Integer)marginTag : 0;
        final ColorDrawable layer = new ColorDrawable(toSheet ? params.colorFrom : params.colorTo);
        final ArgbEvaluator argb = new ArgbEvaluator();

        ValueAnimator fade = ValueAnimator.ofFloat(0, 1);
        fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                float f = toSheet ? animation.getAnimatedFraction() : 1 - animation.getAnimatedFraction();
                layer.setColor((Integer)argb.evaluate(f, params.colorFrom, params.colorTo));
                layer.setAlpha((int)(255 * (1 - f)));
                layer.setBounds(0, marginTop, view.getWidth(), view.getHeight());
            }
        });
        fade.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationStart(Animator animation) {
                view.getOverlay().add(layer);
            }
            @Override public void onAnimationEnd(Animator animation) {
                view.getOverlay().remove(layer);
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
