/*
 * Shows or hides a content child below a clickable handle child by animating the content's layout
 * height between a fixed collapsed height and its measured natural height. The constructor reads
 * both child ids and the sizing values from XML attributes. onFinishInflate then resolves the ids
 * to views, collapses the content and attaches the click toggler, and onMeasure records the
 * content's natural height before each layout pass. A handle click builds an ExpandAnimation in
 * the current direction, routes its start and end events to the optional expand or collapse
 * listener, and flips mExpanded immediately rather than when the animation ends.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;

/**
 * mHandle and mContent stay null until onFinishInflate, so setExpanded and onMeasure must not run
 * before inflation has completed.
 */
public class ExpandablePanel extends LinearLayout {
    private View mHandle;
    private View mContent;
    private OnExpandCollapseListener mExpandListener;
    private OnExpandCollapseListener mCollapseListener;
    private boolean mExpanded = false;
    /**
     * Height in pixels that the content is clamped to while collapsed; with the default of 0 the
     * content is fully hidden.
     */
    private int mCollapsedHeight = 0;
    /**
     * Refreshed on every onMeasure and used as the expand target, so an animation started before
     * the first measure pass would expand to 0.
     */
    private int mContentHeight = 0;
    private int mAnimationDuration = 0;
    private final int mHandleId;
    private final int mContentId;

    public ExpandablePanel(Context context) {
        this(context, null);
    }

    public ExpandablePanel(Context context, AttributeSet attrs) {
       super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandablePanel, 0, 0);

        // styleable indices: 0 = handle, 1 = content, 2 = collapsed height, 3 = animation duration
        mCollapsedHeight = (int) a.getDimension(2, 0.0f);
        // Falls back to 0 px and 500 ms when the attributes are absent; getDimension returns
        // pixels and the cast truncates, so 12.8 px becomes 12.
        mAnimationDuration = a.getInteger(3, 500);
        
        // A resource id of 0 means the attribute was not set, so both the handle and the content
        // attributes are required.
        int handleId = a.getResourceId(0, 0);
        if (handleId == 0)
            throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");

        int contentId = a.getResourceId(1, 0);
        if (contentId == 0)
            throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
        
        mHandleId = handleId;
        mContentId = contentId; 
        
        a.recycle();
    }
    
    public void setOnExpandListener(OnExpandCollapseListener listener) {
        mExpandListener = listener;
    }
    
    public void setOnCollapseListener(OnExpandCollapseListener listener) {
        mCollapseListener = listener;
    }
    
    public void setCollapsedHeight(int collapsedHeight) {
        mCollapsedHeight = collapsedHeight;
    }
    
    public void setAnimationDuration(int animationDuration) {
        mAnimationDuration = animationDuration;
    }
    
    public boolean getExpanded() {
        return mExpanded;
    }
    
    /**
     * With animate set, this reuses the handle's click path so the same toggler runs. performClick
     * calls onClick synchronously, which already flips mExpanded, and the assignment below then
     * writes the same value again. Without animation the height jumps straight to WRAP_CONTENT or
     * to the collapsed height.
     */
    public void setExpanded(boolean expanded, boolean animate) {
        if (expanded != mExpanded) {
            if (animate) {
                mHandle.performClick();
            } else {
                ViewGroup.LayoutParams lp = mContent.getLayoutParams();
                lp.height = expanded ? LayoutParams.WRAP_CONTENT : mCollapsedHeight;
                mContent.setLayoutParams(lp);
            }
            mExpanded = expanded;
        }
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
            
        mHandle = findViewById(mHandleId);
        if (mHandle == null)
            throw new IllegalArgumentException("The handle attribute is must refer to an existing child.");
        
        mContent = findViewById(mContentId);
        if (mContent == null)
            throw new IllegalArgumentException("The content attribute must refer to an existing child.");
        
        // The content always starts collapsed, whatever height its XML declares, which matches the
        // initial mExpanded value of false.
        ViewGroup.LayoutParams lp = mContent.getLayoutParams();
        lp.height = mCollapsedHeight;
        mContent.setLayoutParams(lp);
        mHandle.setOnClickListener(new PanelToggler());
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the content reports its full natural
        // height even while its layout height is clamped. For example, 300 px of content collapsed
        // to 0 still measures 300.
        mContent.measure(widthMeasureSpec, 0);
        mContentHeight = mContent.getMeasuredHeight();   
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Handle click handler that chooses the animation direction from mExpanded and wires up the
     * matching listener pair.
     */
    private class PanelToggler implements OnClickListener {
        public void onClick(View v) {
            Animation a;
            Animation.AnimationListener animListener;
            
            // Collapsing animates from the last measured natural height down to the collapsed
            // height.
            if (mExpanded) {
                a = new ExpandAnimation(mContentHeight, mCollapsedHeight);
                animListener = new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        onCollapseStart(mHandle, mContent, animation);
                    }
                    
                    public void onAnimationRepeat(Animation animation) {

                    }
                    
                    public void onAnimationEnd(Animation animation) {
                        onCollapseEnd(mHandle, mContent, animation);
                    }
                };
            } else {
                a = new ExpandAnimation(mCollapsedHeight,mContentHeight);
                animListener = new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                        onExpandStart(mHandle, mContent, animation);
                    }
                    
                    public void onAnimationRepeat(Animation animation) {

                    }
                    
                    public void onAnimationEnd(Animation animation) {
                        // Replacing the final fixed pixel height with WRAP_CONTENT lets the
                        // expanded content resize later when its children change.
                        mContent.getLayoutParams().height = LayoutParams.WRAP_CONTENT;                        
                       onExpandEnd(mHandle, mContent, animation);
                    }
                };
            }

            a.setDuration(mAnimationDuration);
            a.setInterpolator(new AccelerateInterpolator());
            // Content that implements ViewAnimationFixedInterface receives the listener itself and
            // fires it from its own view animation callbacks; otherwise the listener is attached
            // to the animation.
            if (mContent instanceof ViewAnimationFixedInterface) {
                ((ViewAnimationFixedInterface)mContent).setAnimationListenerFixed(animListener);
            } else {
                a.setAnimationListener(animListener);
            }
            mContent.startAnimation(a);
            // Because the flag flips before the animation finishes, a second click mid-animation
            // starts the opposite animation from mContentHeight or mCollapsedHeight, not from the
            // current height.
            mExpanded = !mExpanded;
        }       
    }
    
    /**
     * Height animation that writes an interpolated pixel height into the content's layout params
     * on every frame.
     */
    private class ExpandAnimation extends Animation {
        private final int mStartHeight;
        private final int mDeltaHeight;
        
        public ExpandAnimation(int startHeight, int endHeight) {
            mStartHeight = startHeight;
            mDeltaHeight = endHeight - startHeight;
        }
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            ViewGroup.LayoutParams lp = mContent.getLayoutParams();
            // With a start of 0 and an end of 300, the delta is 300. At half the duration,
            // AccelerateInterpolator gives 0.5 squared, which is 0.25, so the height is 75.
            lp.height = (int)(mStartHeight + mDeltaHeight * interpolatedTime);
            mContent.setLayoutParams(lp);
        }

        /**
         * This reports that the animation changes the view's bounds, because it resizes through
         * layout params rather than through the transformation matrix.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
    
    /**
     * Each hook forwards to its listener only when one has been registered, and subclasses may
     * override these hooks.
     */
    protected void onExpandStart(View handle, View content, Animation animation) {
        if (mExpandListener != null) {
            mExpandListener.onAnimationStart(handle, content, animation);
        }
    }
    
    protected void onExpandEnd(View handle, View content, Animation animation) {
        if (mExpandListener != null) {
            mExpandListener.onAnimationEnd(handle, content, animation);
        }
    }
    
    protected void onCollapseStart(View handle, View content, Animation animation) {
        if (mCollapseListener != null) {
            mCollapseListener.onAnimationStart(handle, content, animation);
        }
    }

    protected void onCollapseEnd(View handle, View content, Animation animation) {
        if (mCollapseListener != null) {
            mCollapseListener.onAnimationEnd(handle, content, animation);
        }
    }

    
    /**
     * Receives the handle, the content and the running animation at the start and at the end of
     * one toggle.
     */
    public interface OnExpandCollapseListener {
        public void onAnimationStart(View handle, View content, Animation animation);
        public void onAnimationEnd(View handle, View content, Animation animation);
    }
}
