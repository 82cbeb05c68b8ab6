/*
 * Lets the user pick a place by typing into a search bar and choosing one of the suggestions from
 * the routing service. The chosen place goes back to the caller as an extra in a RESULT_OK intent.
 * Suggestions need an autocomplete handle, which HandleHelperAcRS acquires from the timetable
 * idents and the AcParams in the intent. Once the handle is confirmed, the list refreshes for the
 * current text. The helper survives configuration changes through the retained map, and the handle
 * is released only when the activity is destroyed for good.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.ui.adapter.AutocompleteAdapter;
import com.bellenor.tt.transit.android.ui.handle.HandleHelper;
import com.bellenor.tt.transit.android.ui.widget.SearchBar;
import com.bellenor.tt.transit.android.utils.Params.AcParams;
import com.bellenor.tt.transit.android.utils.Places;
import com.bellenor.tt.transit.android.utils.UserLocationGetter;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableMap;

public class AutocompleteActivity extends GroupActivity
{
	public static final String BUNDLE_KEY_AC_PARAMS = "acParams";
	public static final String BUNDLE_KEY_RESULT_PLACE = "resultPlace";
	
	private AutocompleteAdapter adapter;
	private ListView list;
	private AcParams acParams;
	private SearchBar searchBar;
	private RoutingServiceActivity.HandleHelperAcRS handleHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autocomplete_activity);
		
		// The launching intent must carry the AcParams under BUNDLE_KEY_AC_PARAMS.
		acParams = (AcParams)getIntent().getExtras().getParcelable(BUNDLE_KEY_AC_PARAMS);
		
		searchBar = ((SearchBar)findViewById(R.id.search_bar));
		searchBar.setOnSearchBarTextChangedListener(new SearchBar.OnSearchBarTextChangedListener()
		{
			@Override
			public void onSearchBarTextChanged(String newText)
			{
				// Typing passes -1 as the result count; only the row past the suggestions passes
				// an explicit count.
				refreshAutocomplete(newText, -1);
			}
		});
		list = (ListView)findViewById(android.R.id.list);
		list.setAdapter(adapter = new AutocompleteAdapter(this));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions below getSuggestionsCount are suggestions; any later row asks for
				// more.
				if(position < adapter.getSuggestionsCount())
				{
				    AutocompleteAdapter.Item item = adapter.getItem(position);
				    Intent intent = new Intent();
					intent.putExtra(BUNDLE_KEY_RESULT_PLACE, item.getPlace());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				else
				{
					// item past the suggestions asks for more results
					refreshAutocomplete(searchBar.getSearchBarText(), adapter.getSuggestionsCount()*2);
				}
			}
		});
		
		// Reusing the retained helper keeps a handle that is acquired or in flight across
		// rotation; otherwise a new helper starts from scratch.
		ImmutableMap<Integer, Object> map = super.getLastNonConfigurationInstance();
		if(map != null)
		{
			handleHelper = (RoutingServiceActivity.HandleHelperAcRS)map.get(R.id.ac_handle_activity_helper);
		}
		else
		{
			handleHelper = new RoutingServiceActivity.HandleHelperAcRS();
		}		
		// Listeners are set again on every create because the anonymous classes capture this
		// instance, so callbacks reach the current activity.
		handleHelper.attach(this);
		handleHelper.setOnHandleConfirmedListener(new HandleHelper.OnHandleConfirmedListener()
		{
			@Override
			public void onHandleConfirmed(int handle)
			{
				refreshAutocomplete(searchBar.getSearchBarText(), -1);
			}
		});
		handleHelper.setOnHandleUnableToConfirmListener(new HandleHelper.OnHandleUnableToConfirmListener()
		{
			@Override
			public void onHandleUnableToConfirm()
			{
				new AlertDialog.Builder(AutocompleteActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.error)
					.setMessage(R.string.cannot_load_data_files)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AutocompleteActivity.this.finish();
						}
					})
					.show();
			}
		});
		// acquireAcHandle skips the request when the retained helper already holds a handle or is
		// getting one.
		acquireAcHandle();
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map)
	{
		super.onRetainNonConfigurationInstance(map);
		// Detached before storing, so the retained helper keeps no reference to the activity being
		// torn down.
		handleHelper.detach();
		map.put(R.id.ac_handle_activity_helper, handleHelper);
	}
	
	@Override
	protected void onDestroy()
	{
		// During a configuration change the handle is kept for the next instance; otherwise it is
		// released.
		if(!isConfigurationChanging()) handleHelper.releaseAcHandle();
		super.onDestroy();
	}
	
	private void acquireAcHandle()
	{
		if(!handleHelper.handleIsOrWillBeAcquired())
		{
			handleHelper.acquireHandle(getTtIdents(), acParams);
		}
	}
	
	private void refreshAutocomplete(String text, int maxResults)
	{
		// Before the handle is ready, text changes are ignored; the confirmation listener then
		// refreshes with the current text.
		if(handleHelper.isHandleReady())
		{
			Places.Location myLocation = null;
			// The location is used only when the params ask for it, and may still be null, in
			// which case no location is sent.
			if(acParams.getUseMyLocation()) myLocation = UserLocationGetter.tryGetCurrentLocation(this);
			ApiClasses.ApiGetAcSuggestionsParam param = new ApiClasses.ApiGetAcSuggestionsParam(Utility.getCurrentLangAbbrev(this), Utility.getScreenDensity(this),
					handleHelper.getHandle(), text, myLocation != null ? myLocation.createApiLocation() : null, maxResults);
	
			ApiClasses.ApiGetAcSuggestionsResult res = getApiFunc().getSuggestionsAcGroup(param);
			// Any general API error throws; handle errors are dealt with separately below.
			if(res.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE) throw new RuntimeException();
			if(res.getHandleErrorCode() == ApiBase.ApiHandleErrorCode.NO_ERROR_CODE)
			{
			    // Each suggestion becomes one adapter item, in the same order, with its place
			    // built by acParams.getPlaceFromApiSuggestion.
			    AutocompleteAdapter.Item[] items = new AutocompleteAdapter.Item[res.getAcSuggestions().size()];
			    for(int i=0;i<items.length;i++)
			    {
			        ApiAutoComplete.ApiAcSuggestion s = res.getAcSuggestions().get(i);
			        items[i] = new AutocompleteAdapter.Item(acParams.getPlaceFromApiSuggestion(s), s.getFormattedName(),
			            s.getFormattedDesc());
			    }
			    // The more-results flag lets the adapter show the extra row. For example, with 10
			    // suggestions shown, tapping that row asks for 20.
			    adapter.setItems(items, res.getIsMoreResults());
			}
			else
			{
				// The service rejected the handle: only the autocomplete handle is released while
				// the group handle is kept, then a new one is requested, and its confirmation
				// reruns the refresh.
				handleHelper.releaseAcHandleKeepGroupHandle();
				acquireAcHandle();
			}
		}
	}
}
