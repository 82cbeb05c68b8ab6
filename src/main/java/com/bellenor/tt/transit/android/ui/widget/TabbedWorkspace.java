/*
 * Combines a horizontally scrolling row of radio-button tabs with a Workspace of pages, plus a
 * progress bar and a connection error line. Tabs and pages are added in pairs, so a tab's index in
 * the radio group equals its page index. Checking a tab moves the workspace, centers the tab and
 * notifies the listener. A finished page change checks the matching tab, and the tab handler moves
 * the workspace only when its screen differs, so the two do not drive each other in circles.
 */
package com.bellenor.tt.transit.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;

import java.util.ArrayList;
import java.util.List;

public class TabbedWorkspace extends LinearLayout
{
	private final TextView connectionErrorTextView;
	private final ProgressBar progressBar;
	private final RadioGroup tabsRadioGroup;
	private final LayoutInflater inflater;
	private final HorizontalScrollView tabsScrollView;
	private final Workspace workspace;
	
	private final List<TabWithContent> tabs = new ArrayList<TabWithContent>();
	private OnTabChangedListener onTabChangedListener;
	
	public TabbedWorkspace(Context context)
	{
		this(context, null);
	}
	public TabbedWorkspace(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tabbed_workspace, this);
		
		tabsScrollView = (HorizontalScrollView)this.findViewById(R.id.tabs_scroll_view);
		tabsScrollView.setHorizontalScrollBarEnabled(false);
		progressBar = (ProgressBar)this.findViewById(R.id.progress_bar);
		connectionErrorTextView = (TextView)this.findViewById(R.id.connection_error_text_view);
		tabsRadioGroup = (RadioGroup)this.findViewById(R.id.tabs_radio_group);
		workspace = (Workspace)this.findViewById(R.id.workspace);
		workspace.setOnScreenChangeListener(new Workspace.OnScreenChangeListener()
		{
			@Override public void onScreenChanging(View newScreen, int newScreenIndex) { }
			@Override public void onScreenChanged(View newScreen, int newScreenIndex)
			{
				// Ignores screens without a tab. Checking the tab fires
				// onTabCheckedChangedListener, which finds the workspace already on that screen.
				if (newScreenIndex >= 0 && newScreenIndex < tabs.size())
					tabs.get(newScreenIndex).getTab().setChecked(true);
			}
		});
    }
	
	public boolean getProgressBarIsVisible() { return progressBar.getVisibility() == View.VISIBLE; }
	public void setProgressBarIsVisible(boolean value)
	{ 
		progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
	}
	
	public void setConnectionErrorIsVisible(boolean value)
	{
		connectionErrorTextView.setVisibility(value ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Inflates one tab button into the radio group and appends its page, so the new tab is the
	 * group's last child and its index matches the page. The first tab added is checked at once,
	 * which selects page 0 and notifies the listener.
	 */
	public void addTabWithContent(String tabText, View content)
	{
		inflater.inflate(R.layout.tabbed_workspace_tab, tabsRadioGroup);
		workspace.addView(content);
		
		// The cast requires the tab layout's root to be a RadioButton.
		RadioButton button = (RadioButton)tabsRadioGroup.getChildAt(tabsRadioGroup.getChildCount() - 1);
		TabWithContent tabWithContent = new TabWithContent(button, content);
		tabWithContent.getTab().setText(tabText);
		tabWithContent.getTab().setOnCheckedChangeListener(onTabCheckedChangedListener);
		
		tabs.add(tabWithContent);
		
		if (tabs.size() == 1)
			tabs.get(0).getTab().setChecked(true);
	}
	
	public static class TabWithContent
	{
		private final RadioButton tab;
		private final View content;
		
		public TabWithContent(RadioButton tab, View content)
		{
			this.tab = tab;
			this.content = content;
		}

		public RadioButton getTab() { return tab; }
		public View getContent() { return content; }
	}
	
	private CompoundButton.OnCheckedChangeListener onTabCheckedChangedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// Unchecking the previous tab also calls this handler and is ignored.
			if (isChecked)
			{
				int index = tabsRadioGroup.indexOfChild(buttonView);
				if (workspace.getCurrentScreen() != index)
					workspace.setCurrentScreen(index);
				// Scrolls so the tab sits in the middle of the widget. Example: a tab at left 500
				// and 100 wide in a widget 400 wide gives 500 - 150 = 350, leaving 150 px on each
				// side.
				tabsScrollView.smoothScrollTo(buttonView.getLeft() - (getWidth() - buttonView.getWidth())/2, 0);
				onTabChanged(index);
			}
		}
	};

	public int getTabCount() { return tabs.size(); }
	public int getSelectedTabIndex() { return workspace.getCurrentScreen(); }
	/**
	 * Tabs are checked from screen changes only through onScreenChanged, so the checked tab
	 * follows this call only if the workspace reports the change there.
	 */
	public void setSelectedTabIndex(int index) { workspace.setCurrentScreenNow(index); }
	
	public interface OnTabChangedListener
	{
		void onTabChanged(int tabIndex);
	}
	
	protected void onTabChanged(int tabIndex)
	{
		if (onTabChangedListener != null)
			onTabChangedListener.onTabChanged(tabIndex);
	}
	
	public void setOnTabChangedListener(OnTabChangedListener l)
	{
		onTabChangedListener = l;
	}
}
