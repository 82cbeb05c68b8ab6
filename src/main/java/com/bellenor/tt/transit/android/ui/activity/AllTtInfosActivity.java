/*
 * Loads the list of available timetables from the routing service on a background task, stores it
 * in ttInfos and then calls the onTtInfosRefreshed hook. refreshTtInfos creates the task, and
 * executeTasksIfReady starts it only once the service is bound. onStart and
 * onRoutingServiceConnected are the two triggers. Across configuration changes the running task is
 * handed to the next instance through the retained map under R.id.get_avail_tts_task. It is
 * detached from the old activity and attached to the new one, so the result lands in the current
 * instance.
 */
package com.bellenor.tt.transit.android.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.cg.api.ApiBase;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.cg.api.ApiTimetable;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

public class AllTtInfosActivity extends RoutingServiceActivity
{
	private GetAvailTtsTask getAvailTtsTask;
	private ImmutableList<ApiTimetable.ApiTtInfo> ttInfos;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// attach throws if the task already has an activity, which is why
		// onRetainNonConfigurationInstance detaches it before storing it.
		ImmutableMap<Integer, Object> map = getLastNonConfigurationInstance();
		if(map != null && map.containsKey(R.id.get_avail_tts_task))
		{
			getAvailTtsTask = (GetAvailTtsTask)map.get(R.id.get_avail_tts_task);
			getAvailTtsTask.attach(this);
		}
	}

	@Override
	public void onRoutingServiceConnected()
	{
		super.onRoutingServiceConnected();
		
		// Fetches only on the first connection; a later reconnection reuses the list already
		// loaded.
		if(ttInfos == null) refreshTtInfos();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
        // When the service is already bound at start, the list is refreshed on every start;
        // otherwise the connection callback does it.
        if(isRoutingServiceBound()) refreshTtInfos();
    }
	
	/**
	 * Hook for subclasses, run on the main thread right after ttInfos has been replaced by a
	 * successful result.
	 */
	protected void onTtInfosRefreshed()
	{
	}
	
	@Override
	public void onRetainNonConfigurationInstance(ImmutableMap.Builder<Integer, Object> map)
	{
		super.onRetainNonConfigurationInstance(map);
		if(getAvailTtsTask != null)
		{
			map.put(R.id.get_avail_tts_task, getAvailTtsTask);
			getAvailTtsTask.detach();
			getAvailTtsTask = null;
		}			
	}

	/**
	 * Returns null until the first successful fetch.
	 */
	public ImmutableList<ApiTimetable.ApiTtInfo> getTtInfos()
	{
		return ttInfos;
	}
	
	public void refreshTtInfos()
	{
		// Reusing an existing task means repeated calls never start a second request; if that task
		// is already running, executeTasksIfReady skips it because its status is no longer
		// PENDING.
		if(getAvailTtsTask == null)
		{
			getAvailTtsTask = new GetAvailTtsTask();
			getAvailTtsTask.attach(this);
		}
		
		executeTasksIfReady();
    }
	
	private void executeTasksIfReady()
	{		
		// An AsyncTask can execute only once, hence the PENDING check; while the service is
		// unbound, the task waits for a later call.
		if(isRoutingServiceBound() && getAvailTtsTask != null && getAvailTtsTask.getStatus() == AsyncTask.Status.PENDING)
		{
			getAvailTtsTask.execute();
		}
	}

	/**
	 * Static, so it holds no implicit reference to an activity; the reference is managed
	 * explicitly through attach and detach.
	 */
	private static class GetAvailTtsTask extends AsyncTask<Void, Void, ApiClasses.ApiGetAvailTtsResult>
	{
		private ApiClasses.ApiGetAvailTtsParam param;
		private ApiFunc func;
		AllTtInfosActivity activity;
		
		public void attach(AllTtInfosActivity activity)
		{
			// Keeps exactly one activity attached: attaching twice or detaching when none is
			// attached throws.
			if(this.activity != null) throw new RuntimeException();
			this.activity = activity;
		}
		
		public void detach()
		{
			if(activity == null) throw new RuntimeException();
			this.activity = null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// Reads everything it needs from the activity on the main thread, so doInBackground
			// never touches the activity, which may be detached by then.
			param = new ApiClasses.ApiGetAvailTtsParam(Utility.getCurrentLangAbbrev(activity), Utility.getScreenDensity(activity));
			func = activity.getApiFunc();
		}

		@Override
		protected ApiClasses.ApiGetAvailTtsResult doInBackground(Void... params)
		{
			return func.getAvailTts(param);
		}
		
		@Override
		protected void onPostExecute(ApiClasses.ApiGetAvailTtsResult result)
		{
			super.onPostExecute(result);
			
			// When no activity is attached, the result is dropped.
			if(activity != null)
			{
				// Cleared so the next refreshTtInfos builds a fresh task, since a finished
				// AsyncTask cannot run again.
				activity.getAvailTtsTask = null;
				if(result.getErrorCode() != ApiBase.ApiFuncErrorCode.NO_ERROR_CODE)
				{
					new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.error)
						.setMessage(R.string.unknown_error)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								activity.finish();
							}
						})
						.show();
				}
				else
				{
				    activity.ttInfos = result.getTtInfos();
				    if(result.getTtInfos().size() == 0) Utility.checkFroyoSDBug(activity);
	                activity.onTtInfosRefreshed();
				}
			}
		}
	}	
}
