/*
 * A FrameLayout whose constructors only pass their arguments to the platform. It declares fields
 * for a window-insets listener, a status-bar background flag and colour, and the last insets, plus
 * a helper that requests a stable, fullscreen layout so content can extend behind the status bar.
 */
package com.bellenor.tt.transit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

public class MainActivityFragmentLayout extends FrameLayout {
	private androidx.core.view.OnApplyWindowInsetsListener mApplyWindowInsetsListener;
	
	private boolean mDrawStatusBarBackground = false;
    private int statusBarBackground = 0;
    private WindowInsets mLastInsets;


    public MainActivityFragmentLayout(Context context) {
        super(context);
    }

    public MainActivityFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainActivityFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public MainActivityFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    
    private void init(Context context) {
    	// The combined flags keep insets stable as system bars show or hide, and lay content out
    	// as if the status bar were hidden.
    	setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
