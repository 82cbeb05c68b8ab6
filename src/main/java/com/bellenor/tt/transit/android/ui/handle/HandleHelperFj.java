/*
 * Manages an FJ handle that depends on a group handle. Acquiring first asks an owned
 * HandleHelperGroup for the group handle, then creates an FJ acquire task whose request carries
 * that group handle. Both helpers share the attached activity. The FJ acquire is allowed only once
 * the routing service is bound and the group helper reports a ready handle. Pending work is
 * retried through executeNextTaskIfReady whenever the service connects or the group handle is
 * confirmed. Call attach before any other method and detach when the activity goes away.
 */
package com.bellenor.tt.transit.android.ui.handle;

import android.app.Activity;

import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

public class HandleHelperFj<RSActivity extends Activity &
        RoutingServiceActivityInterface &
        BaseActivityInterface>
        extends HandleHelper<ApiClasses.ApiAcquireFjHandleResult, ApiClasses.ApiReleaseFjHandleResult> {
    /**
     * Owned group helper; the constructor wires its confirmation and failure callbacks, so FJ work
     * resumes or fails along with it.
     */
    private final HandleHelperGroup<RSActivity> handleHelperGroup = new HandleHelperGroup<RSActivity>();
  
    private RSActivity routingServiceActivity;


    public HandleHelperFj() {
        // A confirmed group handle can unblock a waiting FJ acquire, because canAcquireHandleNow
        // requires the group handle to be ready.
        handleHelperGroup.setOnHandleConfirmedListener(new OnHandleConfirmedListener() {
            @Override
            public void onHandleConfirmed(int handle) {
                executeNextTaskIfReady();
            }
        });
        // A group failure is reported as this helper's own failure, since FJ acquisition is gated
        // on a ready group handle.
        handleHelperGroup.setOnHandleUnableToConfirmListener(new OnHandleUnableToConfirmListener() {
            @Override
            public void onHandleUnableToConfirm() {
                HandleHelperFj.this.onHandleUnableToConfirm();
            }
        });
    }

    /**
     * Ready means the service is bound, the group handle is ready, this handle is set and no task
     * is running. It dereferences the activity, so it is only valid while attached.
     */
    public boolean isHandleReady() {
        return routingServiceActivity.isRoutingServiceBound() &&
                handleHelperGroup.isHandleReady() &&
                super.isHandleSet() &&
                !super.isProcessingTask();
    }

    /**
     * Attaching twice throws. The group helper is attached to the same activity first, so both
     * check the same service binding. The listener retries pending tasks once the service
     * connects.
     */
    public void attach(RSActivity activity) {
        if (routingServiceActivity != null)
            throw new RuntimeException();

        handleHelperGroup.attach(activity);

        routingServiceActivity = activity;

        routingServiceActivity.addOnRoutingServiceConnectedListener(new RoutingServiceActivityInterface.OnRoutingServiceConnectedListener() {
            @Override
            public void onRoutingServiceConnected() {
                executeNextTaskIfReady();
            }
        });
    }

    /**
     * Throws if not attached; it also detaches the group helper.
     */
    public void detach() {
        if (routingServiceActivity == null)
            throw new RuntimeException();

        handleHelperGroup.detach();

        routingServiceActivity = null;
    }

    @Override
    protected ReleaseFjHandleTask createReleaseHandleTask() {
        return new ReleaseFjHandleTask();
    }

    /**
     * FJ acquisition waits for both the service binding and a ready group handle; this is what
     * puts the group handle before the FJ handle.
     */
    @Override
    protected boolean canAcquireHandleNow() {
        return routingServiceActivity.isRoutingServiceBound() &&
                handleHelperGroup.isHandleReady();
    }

    /**
     * Release needs only the bound service, not the group handle.
     */
    @Override
    protected boolean canReleaseHandleNow() {
        return routingServiceActivity.isRoutingServiceBound();
    }

    public void acquireHandle(ImmutableList<String> ttIdents) {
        // Pokud není informace o skupině dřív potvrzena nemá cenu
        // tvořit samostatný handle. Tzn. skupinový handle musíme
        // nechat vytvořit dřív než obyčejný.

        handleHelperGroup.acquireGroupHandle(ttIdents);
        // The FJ task is created here, but its parameters, including the group handle, are built
        // only in onPreExecute when it starts.
        super.acquireHandle(new AcquireFjHandleTask());
    }

    /**
     * Releases the FJ handle, then the group helper's handle through its inherited releaseHandle.
     */
    public void releaseFjHandle() {
        super.releaseHandle();
        handleHelperGroup.releaseHandle();
    }

    /**
     * Releases only the FJ handle and keeps the group handle, so a later acquireHandle with the
     * same identifiers need not request a new group handle.
     */
    public void releaseFjHandleKeepGroupHandle() {
        super.releaseHandle();
    }

    private class AcquireFjHandleTask extends HandleHelper<ApiClasses.ApiAcquireFjHandleResult,
            ApiClasses.ApiReleaseFjHandleResult>.AcquireHandleTask {
        private ApiFunc func;
        private ApiClasses.ApiAcquireFjHandleParam param;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The API and parameters are read after super.onPreExecute, when the task starts, so
            // the group handle sent is the current one.
            func = routingServiceActivity.getApiFunc();
            param = new ApiClasses.ApiAcquireFjHandleParam(
                    Utility.getCurrentLangAbbrev(routingServiceActivity),
                    Utility.getScreenDensity(routingServiceActivity),
                    handleHelperGroup.getHandle());
        }

        @Override
        protected ApiClasses.ApiAcquireFjHandleResult doInBackground(Void... params) {
            return func.acquireFjHandle(param);
        }
    }

    private class ReleaseFjHandleTask extends HandleHelper<ApiClasses.ApiAcquireFjHandleResult,
            ApiClasses.ApiReleaseFjHandleResult>.ReleaseHandleTask {
        private ApiFunc func;
        private ApiClasses.ApiReleaseFjHandleParam param;

        @Override
        protected void onPreExecute() {
            // The parameter captures getHandle() before the base onPreExecute runs.
            func = routingServiceActivity.getApiFunc();
            param = new ApiClasses.ApiReleaseFjHandleParam(
                    Utility.getCurrentLangAbbrev(routingServiceActivity),
                    Utility.getScreenDensity(routingServiceActivity),
                    getHandle());

            super.onPreExecute();
        }

        @Override
        protected ApiClasses.ApiReleaseFjHandleResult doInBackground(Void... params) {
            return func.releaseFjHandle(param);
        }
    }
}
