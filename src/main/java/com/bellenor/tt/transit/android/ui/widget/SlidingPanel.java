/*
 * Slides a panel up into view and back down, animating a vertical offset equal to its height.
 * setIsOpen drives it: opening makes the panel visible before the slide, and closing hides it when
 * the slide ends. The duration and a fallback height come from layout attributes.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.bellenor.tt.transit.android.R;

public class SlidingPanel extends LinearLayout
{
	private int speed = 300;

    private int targetHeight;
    private boolean isOpen = false;
    
    public SlidingPanel(Context ctxt, AttributeSet attrs)
    {
        super(ctxt, attrs);

        // Get the attributes
        TypedArray typedArray = ctxt.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Attributes are read by index: the first is the duration in milliseconds (default 300),
        // the second a fallback height in pixels (-1 when unset).
        speed = typedArray.getInt(0, 300);
        targetHeight = typedArray.getDimensionPixelSize(1, -1);
        typedArray.recycle();
    }

    public boolean getIsOpen() { return isOpen; }

    public void setIsOpen(boolean isOpen)
    {
        // A call with the current state does nothing, so no animation restarts.
        if (isOpen != this.isOpen)
        {
            this.isOpen = isOpen;
            TranslateAnimation anim;
            
            if (isOpen)
            {
            	setVisibility(View.VISIBLE);
            	anim = new TranslateAnimation(0, 0, getAnimHeight(), 0);
            }
            else
            {
        		// Closing slides down by the panel height; collapseListener then sets GONE so the
        		// panel stops taking up space.
        		anim = new TranslateAnimation(0, 0, 0, getAnimHeight());
        		anim.setAnimationListener(collapseListener);
            }
            anim.setDuration(speed);
            anim.setInterpolator(new AccelerateInterpolator(1.0f));
            
            this.startAnimation(anim);
        }
    }

    Animation.AnimationListener collapseListener = new Animation.AnimationListener()
    {
        public void onAnimationEnd(Animation animation)
        {
            setVisibility(View.GONE);
        }
        public void onAnimationRepeat(Animation animation) { }
        public void onAnimationStart(Animation animation) { }
    };
    
    /**
     * Uses the laid-out height, or targetHeight while the view has no height yet. Example: height
     * 0 and targetHeight 120 give 120; height 0 with the attribute unset gives 0, so the slide
     * covers no distance.
     */
    private int getAnimHeight()
    {
    	int h = getHeight();
    	if (h <= 0 && targetHeight >= 0) h = targetHeight;
    	return h;
    }
}
