/*
 * Manages an autocomplete handle that depends on a group handle for a list of timetable idents;
 * both are held through HandleHelper's queued task scheme. attach binds an activity that supplies
 * the routing service and API access. It registers callbacks so that a service connection or a
 * group-handle confirmation retries executeNextTaskIfReady. acquireHandle converts the place lists
 * from AcParams, requests the group handle, and then queues an acquire task. That task builds its
 * parameters on the UI thread just before it runs, using the group handle current at that moment.
 * Release can either drop the group handle too or keep it.
 */
package com.bellenor.tt.transit.android.ui.handle;

import android.app.Activity;

import com.bellenor.tt.transit.android.cg.api.ApiAutoComplete;
import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.utils.Params.AcParams;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

public class HandleHelperAc<RSActivity extends Activity & RoutingServiceActivityInterface & BaseActivityInterface>
		extends HandleHelper<ApiClasses.ApiAcquireAcHandleResult, ApiClasses.ApiReleaseAcHandleResult> {
	
	private final HandleHelperGroup<RSActivity> handleHelperGroup = new HandleHelperGroup<RSActivity>();
	private RSActivity routingServiceActivity;
	private AcParams lastAcParams;
	
	public HandleHelperAc() {
		super();
		// Once the group handle is confirmed, a queued autocomplete acquire that
		// canAcquireHandleNow was holding back can start.
		this.handleHelperGroup.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				executeNextTaskIfReady();
			}
		});
	}
	
	public boolean isHandleReady() {
		// Ready only when the service is bound, the group handle is ready, a handle is held and no
		// task is running. It dereferences the activity, so calling it while detached throws
		// NullPointerException.
		return this.routingServiceActivity.isRoutingServiceBound() &&
				this.handleHelperGroup.isHandleReady() && super.isHandleSet() && !super.isProcessingTask();
	}
	
	public int getGroupHandle() {
		return this.handleHelperGroup.getHandle();
	}
	
	public AcParams getLastAcParams() {
		return this.lastAcParams;
	}
	
	public void attach(RSActivity activity) {
		// attach and detach must alternate; attaching again without a detach throws.
		if(this.routingServiceActivity != null) {
			throw new RuntimeException();
		}
		this.handleHelperGroup.attach(activity);
		this.routingServiceActivity = activity;
		
		// Work queued while the service was unbound is retried as soon as the service connects.
		this.routingServiceActivity.addOnRoutingServiceConnectedListener(
				new RoutingServiceActivityInterface.OnRoutingServiceConnectedListener() {					
					@Override
					public void onRoutingServiceConnected() {
						executeNextTaskIfReady();
					}
				});
	}
	
	public void detach() {
		if(this.routingServiceActivity == null) {
			throw new RuntimeException();
		}
		this.handleHelperGroup.detach();
		this.routingServiceActivity = null;
	}
	
	public void acquireHandle(ImmutableList<String> ttIdents, AcParams params) {
		// Kept so callers can read back the parameters of the latest request through
		// getLastAcParams.
		this.lastAcParams = params;
		
		// The four place lists are converted here on the calling thread, not inside the task.
		ImmutableList<ApiAutoComplete.ApiAcPlace> favPlaces = AcParams.convertApiAcPlaces(this.routingServiceActivity, params.getFavPlaces());
		ImmutableList<ApiAutoComplete.ApiAcPlace> histPlaces = AcParams.convertApiAcPlaces(this.routingServiceActivity, params.getHistPlaces());
		ImmutableList<ApiAutoComplete.ApiAcPlace> userPlaces = AcParams.convertApiAcPlaces(this.routingServiceActivity, params.getUserPlaces());
		ImmutableList<ApiAutoComplete.ApiAcPlace> specPlaces = AcParams.convertApiAcPlaces(this.routingServiceActivity, params.getSpecPlaces());

		// The group handle is requested first, so canAcquireHandleNow stays false, and the
		// autocomplete acquire waits, until the group handle is ready.
		this.handleHelperGroup.acquireGroupHandle(ttIdents);
		
		super.acquireHandle(new AcquireAcHandleTask(favPlaces, histPlaces, userPlaces, specPlaces,
				params.getPoiCatFlagsAny(), params.getPoiCatFlagsNone()));
	}
	
	public void releaseAcHandle() {
		super.releaseHandle();
		// The autocomplete release is queued before the group release it depends on.
		this.handleHelperGroup.releaseHandle();
	}
	
	public void releaseAcHandleKeepGroupHandle() {
		super.releaseHandle();
	}
	
	@Override
	protected ReleaseAcHandleTask createReleaseHandleTask() {
		return new ReleaseAcHandleTask();
	}

	@Override
	protected boolean canAcquireHandleNow() {
		return this.routingServiceActivity.isRoutingServiceBound() && this.handleHelperGroup.isHandleReady();
	}

	@Override
	protected boolean canReleaseHandleNow() {
		return this.routingServiceActivity.isRoutingServiceBound();
	}
	
	private class AcquireAcHandleTask extends AcquireHandleTask {
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> favPlaces;
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> histPlaces;
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> userPlaces;
		private final ImmutableList<ApiAutoComplete.ApiAcPlace> specPlaces;
		
		private final int poiCatFlagsAny;
		private final int poiCatFlagsNone;
		
		private ApiFunc func;
		private ApiClasses.ApiAcquireAcHandleParam param;
		
		public AcquireAcHandleTask(ImmutableList<ApiAutoComplete.ApiAcPlace> favPlaces,
				ImmutableList<ApiAutoComplete.ApiAcPlace> histPlaces,
				ImmutableList<ApiAutoComplete.ApiAcPlace> userPlaces,
				ImmutableList<ApiAutoComplete.ApiAcPlace> specPlaces, 
				int poiCatFlagsAny, int poiCatFlagsNone) {
			this.favPlaces = favPlaces;
			this.histPlaces = histPlaces;
			this.userPlaces = userPlaces;
			this.specPlaces = specPlaces;
			
			this.poiCatFlagsAny = poiCatFlagsAny;
			this.poiCatFlagsNone = poiCatFlagsNone;			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			this.func = HandleHelperAc.this.routingServiceActivity.getApiFunc();
			
			// The group handle is read only here, after canAcquireHandleNow has seen it ready, so
			// it matches the group the task runs against.
			this.param = new ApiClasses.ApiAcquireAcHandleParam(Utility.getCurrentLangAbbrev(routingServiceActivity),
					Utility.getScreenDensity(routingServiceActivity), HandleHelperAc.this.handleHelperGroup.getHandle(),
					this.favPlaces, this.histPlaces, this.userPlaces, this.specPlaces, this.poiCatFlagsAny, this.poiCatFlagsNone);
		}
		
		@Override
		protected ApiClasses.ApiAcquireAcHandleResult doInBackground(Void... params) {
			// Runs off the UI thread and uses only the objects built in onPreExecute.
			return this.func.acquireAcGroupHandle(this.param);
		}
	}
	
	private class ReleaseAcHandleTask extends ReleaseHandleTask {
		private ApiFunc func;
		private ApiClasses.ApiReleaseAcHandleParam param;
		
		protected void onPreExecute() {
			// Params are built before super.onPreExecute clears the handle, because getHandle
			// throws once the handle is unset.
			this.func = HandleHelperAc.this.routingServiceActivity.getApiFunc();
			this.param = new ApiClasses.ApiReleaseAcHandleParam(Utility.getCurrentLangAbbrev(routingServiceActivity),
					Utility.getScreenDensity(routingServiceActivity), HandleHelperAc.this.getHandle());
			
			super.onPreExecute();
		}
		
		@Override
		protected ApiClasses.ApiReleaseAcHandleResult doInBackground(Void... params) {
			return this.func.releaseAcGroupHandle(this.param);
		}
	}
}
