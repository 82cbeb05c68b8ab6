/*
 * Toolbar that stretches its ActionMenuView to the full toolbar width when the view is added.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class SplitToolbar extends Toolbar {
	
	

    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
    	// Only adds through this two-argument overload are affected, and the caller's params
    	// object is changed in place.
    	if (child instanceof ActionMenuView)
    		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
    	
    	super.addView(child, params);
    }
}
