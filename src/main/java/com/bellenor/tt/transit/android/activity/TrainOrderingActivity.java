/*
 * Shows the train-ordering HTML for one trip in a WebView. It fetches the HTML through a
 * background trip task the first time and keeps the fetched result in the saved instance state, so
 * recreation reuses it. onCreate either renders the restored value or starts the task if none is
 * registered. onTaskCompleted stores the result and renders it, or shows an error dialog.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.bellenor.liban.base.Exceptions;
import com.bellenor.liban.task.TaskInterfaces;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cr.CrwsCommon;
import com.bellenor.tt.transit.android.ws.cr.CrwsTasks;

public class TrainOrderingActivity extends BaseActivity implements TaskInterfaces.ITaskResultListener {
	
	public static final String GA_SCREEN_NAME = "TrainOrdering";
	
	/**
	 * Task name used both to avoid a duplicate request after recreation and to route the
	 * completion callback.
	 */
	private static final String TASK_GET_ONLINE_INFOS_CRWS = "TASK_GET_ONLINE_INFOS_CRWS";
	
	private View loadingView;
	
	private WebView webView;
	
	private CrwsCommon.CrwsTripTrainOrder tripTrainOrder;
	
	/**
	 * The trip description under "trip" feeds the task, and the service name under "tripName" sets
	 * the toolbar title in onCreate.
	 */
	public static Intent createIntent(Context ctx, CrwsCommon.CrwsTripDesc tripDesc, CmnTrips.ServiceName tripName) {
		return (new Intent(ctx, TrainOrderingActivity.class).putExtra("trip", tripDesc).putExtra("tripName", tripName));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentViewWrappedWithNavDrawer(R.layout.train_ordering_activity, false, false, true);
		
		loadingView = findViewById(R.id.loading_view);
		
		webView = (WebView)findViewById(R.id.web_view);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		// Initial scale is given in percent and multiplied by screen density, so at a density of
		// 2.0 the page starts at 200.
		webView.setInitialScale((int)(100 * getResources().getDisplayMetrics().density));
		
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		
		setSupportActionBar((Toolbar)findViewById(R.id.action_bar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setTitle(((CmnTrips.ServiceName)getIntent().getParcelableExtra("tripName")).getFullLongName());
		
		// A restored value means the HTML was fetched before recreation, so no task runs again.
		if (savedInstanceState != null) {
			tripTrainOrder = savedInstanceState.getParcelable("tripTrainOrder");
		}

		if (tripTrainOrder != null) {
			loadTrainOrderingToWebView();
		} else {
			if (!getTaskHandler().containsTask(TASK_GET_ONLINE_INFOS_CRWS)) {
				final CrwsCommon.CrwsTripDesc tripDesc = (CrwsCommon.CrwsTripDesc)getIntent().getParcelableExtra("trip");
				final CrwsTasks.CrwsTripParam param = new CrwsTasks.CrwsTripParam(tripDesc, false, true);
				getTaskHandler().executeTask(TASK_GET_ONLINE_INFOS_CRWS, param, null, false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved even while still null; the next onCreate then falls back to starting the task or
		// waiting for the registered one.
		outState.putParcelable("tripTrainOrder", tripTrainOrder);
	}

	@Override
	public String getOptTrackScreenName() {
		return GA_SCREEN_NAME;
	}
	
	@Override
	public void onTaskCompleted(String taskName, TaskInterfaces.ITaskResult result, Bundle routerParam) {
		if (taskName.equals(TASK_GET_ONLINE_INFOS_CRWS)) {
			if (result.isValidResult()) {
				final CrwsTasks.CrwsTripResult taskResult = (CrwsTasks.CrwsTripResult)result;
				tripTrainOrder = taskResult.tripTrainOrder;
				
				loadTrainOrderingToWebView();
			} else {
				// On failure nothing is loaded into the WebView; only the error message is shown.
				getSimpleDialogs().showErrorMsg(GlobalContext.get(), result, true);
			}
		} else {
			throw new Exceptions.NotImplementedException();
		}
	}
	
	private void loadTrainOrderingToWebView() {
		// Swaps the loading view for the WebView; callers must set tripTrainOrder first, since its
		// HTML is read here.
		loadingView.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		
		webView.loadDataWithBaseURL("http://razeni.idos.cz", tripTrainOrder.trainOrderHtml, "text/html", "UTF-8", ""); // base url, abychom mohli pouzivat relativni odkazy v HTML
	}
}
