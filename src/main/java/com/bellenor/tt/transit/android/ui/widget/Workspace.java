/*
 * A FrameLayout that stacks its children and shows only the one at currentScreen, setting the
 * others to GONE. Every addView reaches the overridden three-argument form, which the other
 * ViewGroup overloads route to, so pages added later start hidden. setCurrentScreen and
 * setCurrentScreenNow behave the same. A switch notifies the listener before and after the
 * visibility changes.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Pages (the children, in order) of which one, the current screen, is shown at a time.
 */
public class Workspace extends FrameLayout
{
	public interface OnScreenChangeListener
	{
		void onScreenChanging(View newScreen, int newScreenIndex);
		void onScreenChanged(View newScreen, int newScreenIndex);
	}
	
	/**
	 * Not adjusted when children are removed. With index 0 and no children nothing shows until the
	 * first page is added.
	 */
	private int currentScreen = 0;
	private OnScreenChangeListener onScreenChangeListener;
	
	public Workspace(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		showCurrentScreen();
	}
	
	public int getCurrentScreen()
	{
		return currentScreen;
	}
	
	public void setCurrentScreen(int index)
	{
		setCurrentScreenNow(index);
	}
	
	/**
	 * An index outside the pages is ignored.
	 */
	public void setCurrentScreenNow(int index)
	{
		// Selecting the index already shown also returns, so a non-change gives no listener calls.
		if (index < 0 || index >= getChildCount() || index == currentScreen)
			return;
		
		if (onScreenChangeListener != null)
			onScreenChangeListener.onScreenChanging(getChildAt(index), index);
		currentScreen = index;
		showCurrentScreen();
		if (onScreenChangeListener != null)
			onScreenChangeListener.onScreenChanged(getChildAt(index), index);
	}
	
	public void setOnScreenChangeListener(OnScreenChangeListener l)
	{
		onScreenChangeListener = l;
	}
	
	private void showCurrentScreen()
	{
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setVisibility(i == currentScreen ? View.VISIBLE : View.GONE);
	}
}
