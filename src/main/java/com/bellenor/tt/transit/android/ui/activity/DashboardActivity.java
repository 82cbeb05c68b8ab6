/*
 * Home screen that routes to the app's main sections. The action bar and four buttons start the
 * journeys, departures, timetables and settings screens through inherited go methods. An options
 * menu item opens an about dialog showing the installed version name.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.ServiceUtility;
import com.bellenor.tt.transit.android.ui.widget.ActionBar;

public class DashboardActivity extends RoutingServiceActivity
{
	private static final int DIALOG_ABOUT = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_activity);
		
		ActionBar actionBar = setupActionbar(ActionBar.ActionBarType.DASHBOARD, getString(R.string.action_bar_dashboard), ActionBar.ActionBarButtonType.SEARCH);
		actionBar.setOnActionBarButtonClickListener(new ActionBar.OnActionBarButtonClickListener() {			
			@Override
			public void onClick(int buttonIndex)
			{
				// Button index 0 opens journeys, index 1 does nothing here, and any other index
				// throws.
				switch(buttonIndex)
				{
				case 0:
					goJourneys();
					break;
				case 1:
					break;
				default:
					throw new RuntimeException();
				}
			}
		});
		
		ServiceUtility.getFlagsId(this);
		
		Button journeysButton = (Button)findViewById(R.id.dashboard_button_journeys);
		Button departuresButton = (Button)findViewById(R.id.dashboard_button_departures);
		Button timetablesButton = (Button)findViewById(R.id.dashboard_button_timetables);
		Button settingsButton = (Button)findViewById(R.id.dashboard_button_settings);
		
		journeysButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				goJourneys();				
			}
		});
		departuresButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{	
				goDepartures();
			}
		});
		timetablesButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{	
				goTimetables();
			}
		});
		settingsButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v)
			{	
				goSettings();
			}
		});
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
		// With showDialog, Android builds this dialog once and reuses it on later calls.
		case DIALOG_ABOUT:
			
			View layout = getLayoutInflater().inflate(R.layout.about, null);
			String versionName = "";
			// If the package lookup fails, the version stays empty and the dialog is still shown.
			try { versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
			TextView text2 = (TextView)layout.findViewById(R.id.text2);
			// Shows the localized version label followed by the package's version name.
			text2.setText(getString(R.string.version)+": "+versionName+"\nAlex Example, Sam Sample");
			TextView credits = (TextView)layout.findViewById(R.id.credits);
			// Makes the links in the credits text clickable.
			credits.setMovementMethod(LinkMovementMethod.getInstance());
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			// A null listener means OK just dismisses the dialog.
			builder.setPositiveButton(getString(android.R.string.ok), null);
			dialog = builder.create();
			
			break;
		default:
			// Ids this class does not know are passed on to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dashboard_activity_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		
		switch(item.getItemId())
		{
		// Only the about item is handled here; every other item goes to the superclass.
		case R.id.about:
			showDialog(DIALOG_ABOUT);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		
		return result;
	}
}
