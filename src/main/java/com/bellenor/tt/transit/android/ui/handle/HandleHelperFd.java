/*
 * Holds an Fd handle that depends on a group handle for a set of timetable idents, using
 * HandleHelper's queued acquire and release tasks. An attached activity supplies the routing
 * service and API access. A service connection or a group-handle confirmation retries
 * executeNextTaskIfReady, so a waiting task starts as soon as its preconditions hold.
 * acquireHandle requests the group handle and then queues an acquire task, which reads the group
 * handle only when it starts.
 */
package com.bellenor.tt.transit.android.ui.handle;

import android.app.Activity;

import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

public class HandleHelperFd<RSActivity extends Activity & RoutingServiceActivityInterface & BaseActivityInterface>
		extends HandleHelper<ApiClasses.ApiAcquireFdHandleResult, ApiClasses.ApiReleaseFdHandleResult> {
	
	private final HandleHelperGroup<RSActivity> handleHelperGroup = new HandleHelperGroup<RSActivity>();
	private RSActivity routingServiceActivity;
	
	public HandleHelperFd() {
		super();
		// Confirmation of the group handle unblocks a queued Fd acquire held back by
		// canAcquireHandleNow.
		this.handleHelperGroup.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
			@Override
			public void onHandleConfirmed(int handle) {
				executeNextTaskIfReady();
			}
		});
	}
	
	public boolean isHandleReady() {
		return this.routingServiceActivity.isRoutingServiceBound() &&
				this.handleHelperGroup.isHandleReady() && super.isHandleSet() && !super.isProcessingTask();
	}
	
	public void attach(RSActivity activity) {
		// Attaching again without a detach throws.
		if(this.routingServiceActivity != null) {
			throw new RuntimeException();
		}
		this.handleHelperGroup.attach(activity);
		this.routingServiceActivity = activity;
		
		this.routingServiceActivity.addOnRoutingServiceConnectedListener(
				new RoutingServiceActivityInterface.OnRoutingServiceConnectedListener() {					
					@Override
					public void onRoutingServiceConnected() {
						// Tasks queued while the service was unbound are retried once it connects.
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
	
	public void acquireHandle(ImmutableList<String> ttIdents) {
		// The group handle is requested first, so the Fd acquire waits until canAcquireHandleNow
		// sees it ready.
		this.handleHelperGroup.acquireGroupHandle(ttIdents);
		
		super.acquireHandle(new AcquireFdHandleTask());
	}
	
	public void releaseFdHandle() {
		super.releaseHandle();
		// The Fd release is queued before the release of the group handle it depends on.
		this.handleHelperGroup.releaseHandle();
	}
	
	public void releaseFdHandleKeepGroupHandle() {
		// Only the Fd handle is released; the group handle stays held.
		super.releaseHandle();
	}
	
	@Override
	protected ReleaseFdHandleTask createReleaseHandleTask() {
		return new ReleaseFdHandleTask();
	}

	@Override
	protected boolean canAcquireHandleNow() {
		// An acquire needs both the bound service and a ready group handle, while a release needs
		// only the service.
		return this.routingServiceActivity.isRoutingServiceBound() && this.handleHelperGroup.isHandleReady();
	}

	@Override
	protected boolean canReleaseHandleNow() {
		return this.routingServiceActivity.isRoutingServiceBound();
	}
	
	private class AcquireFdHandleTask extends AcquireHandleTask {		
		private ApiFunc func;
		private ApiClasses.ApiAcquireFdHandleParam param;

		private AcquireFdHandleTask() {
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			this.func = HandleHelperFd.this.routingServiceActivity.getApiFunc();
			
			// The group handle is taken at start time, so it is the one canAcquireHandleNow just
			// confirmed.
			this.param = new ApiClasses.ApiAcquireFdHandleParam(Utility.getCurrentLangAbbrev(routingServiceActivity),
					Utility.getScreenDensity(routingServiceActivity), HandleHelperFd.this.handleHelperGroup.getHandle());
		}
		
		@Override
		protected ApiClasses.ApiAcquireFdHandleResult doInBackground(Void... params) {
			return this.func.acquireFdHandle(this.param);
		}
	}
	
	private class ReleaseFdHandleTask extends ReleaseHandleTask {
		private ApiFunc func;
		private ApiClasses.ApiReleaseFdHandleParam param;
		
		protected void onPreExecute() {
			// getHandle is read before super.onPreExecute clears the handle; in the reverse order
			// it would throw.
			this.func = HandleHelperFd.this.routingServiceActivity.getApiFunc();
			this.param = new ApiClasses.ApiReleaseFdHandleParam(Utility.getCurrentLangAbbrev(routingServiceActivity),
					Utility.getScreenDensity(routingServiceActivity), HandleHelperFd.this.getHandle());
			
			super.onPreExecute();
		}
		
		@Override
		protected ApiClasses.ApiReleaseFdHandleResult doInBackground(Void... params) {
			return this.func.releaseFdHandle(this.param);
		}
	}
}
