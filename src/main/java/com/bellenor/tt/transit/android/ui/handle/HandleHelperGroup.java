/*
 * Acquires and releases a group handle for a list of TT identifiers through the routing service
 * API, using the task classes of the HandleHelper base. acquireGroupHandle skips a new request
 * when the sorted identifier list matches the last requested one and a handle is already acquired
 * or pending. Tasks build their parameters from the attached activity only when they start. An
 * acquire that returns an error message shows it and ends the activity. attach must come before
 * use, and its service-connected listener retries pending work.
 */
package com.bellenor.tt.transit.android.ui.handle;

import android.app.Activity;

import com.bellenor.tt.transit.android.cg.api.ApiClasses;
import com.bellenor.tt.transit.android.cg.api.ApiFunc;
import com.bellenor.tt.transit.android.interf.BaseActivityInterface;
import com.bellenor.tt.transit.android.interf.RoutingServiceActivityInterface;
import com.bellenor.tt.transit.android.utils.Utility;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HandleHelperGroup<RSActivity extends Activity &
        RoutingServiceActivityInterface &
        BaseActivityInterface>
        extends HandleHelper<ApiClasses.ApiAcquireGroupHandleResult, ApiClasses.ApiReleaseGroupHandleResult> {
    /**
     * Sorted copy of the identifiers from the last acquire that was issued. It is null before the
     * first acquire and after releaseGroupHandle, which forces the next acquire to request a new
     * handle.
     */
    private ImmutableList<String> lastTtIdents;

    private RSActivity routingServiceActivity;

    /**
     * Dereferences the activity, so it is valid only while attached.
     */
    public boolean isHandleReady() {
        return routingServiceActivity.isRoutingServiceBound() &&
                super.isHandleSet() &&
                !super.isProcessingTask();
    }

    /**
     * Throws if already attached. The listener added here calls executeNextTaskIfReady when the
     * service connects, so work submitted before binding is retried.
     */
    public void attach(RSActivity activity) {
        if (routingServiceActivity != null)
            throw new RuntimeException();

        routingServiceActivity = activity;

        routingServiceActivity.addOnRoutingServiceConnectedListener(new RoutingServiceActivityInterface.OnRoutingServiceConnectedListener() {
            @Override
            public void onRoutingServiceConnected() {
                executeNextTaskIfReady();
            }
        });
    }

    /**
     * Throws if not attached; it only clears the activity reference.
     */
    public void detach() {
        if (routingServiceActivity == null)
            throw new RuntimeException();

        routingServiceActivity = null;
    }

    @Override
    protected HandleHelper<ApiClasses.ApiAcquireGroupHandleResult, ApiClasses.ApiReleaseGroupHandleResult>.ReleaseHandleTask createReleaseHandleTask() {
        return new ReleaseGroupHandleTask();
    }

    /**
     * Unlike the FJ helper, acquisition here depends only on the service binding.
     */
    @Override
    protected boolean canAcquireHandleNow() {
        return routingServiceActivity.isRoutingServiceBound();
    }

    @Override
    protected boolean canReleaseHandleNow() {
        return routingServiceActivity.isRoutingServiceBound();
    }

    public void acquireGroupHandle(ImmutableList<String> ttIdents) {
        // Nový handle nezískáváme, pokud se seřazený seznam {ttIdents} nezměnil
        // a handle už je nebo bude získán.
        List<String> tmp = new ArrayList<>(ttIdents);
        // Sorting a copy makes the check ignore order: after [A, B], a request for [B, A] sorts to
        // [A, B] and counts as unchanged.
        Collections.sort(tmp);

        boolean isSameAsAlreadyAcquired = true;
        // A missing history or a different length means a new list. Otherwise elements are
        // compared pairwise, so duplicates matter: [A, A] differs from [A, B].
        if (lastTtIdents == null || lastTtIdents.size() != ttIdents.size()) {
            isSameAsAlreadyAcquired = false;
        } else {
            for (int i = 0; i < tmp.size(); i++) {
                if (!tmp.get(i).equals(lastTtIdents.get(i))) {
                    isSameAsAlreadyAcquired = false;
                    break;
                }
            }
        }

        // An unchanged list is still requested again if no handle is held or pending. The task
        // receives the caller's unsorted list, while the sorted copy is what gets remembered.
        if (!isSameAsAlreadyAcquired || !super.handleIsOrWillBeAcquired()) {
            super.acquireHandle(new AcquireGroupHandleTask(ttIdents));
            lastTtIdents = ImmutableList.copyOf(tmp);
        }
    }

    public void releaseGroupHandle() {
        // Clearing the history makes the next acquireGroupHandle request a new handle even for the
        // same identifiers.
        lastTtIdents = null;
        super.releaseHandle();
    }

    private class AcquireGroupHandleTask extends HandleHelper<ApiClasses.ApiAcquireGroupHandleResult,
            ApiClasses.ApiReleaseGroupHandleResult>.AcquireHandleTask {
        private ApiFunc func;
        private ApiClasses.ApiAcquireGroupHandleParam param;
        private final ImmutableList<String> ttIdents;

        public AcquireGroupHandleTask(ImmutableList<String> ttIdents) {
            this.ttIdents = ttIdents;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Parameters are built when the task starts, from the identifiers captured when it was
            // created.
            func = routingServiceActivity.getApiFunc();
            param = new ApiClasses.ApiAcquireGroupHandleParam(
                    Utility.getCurrentLangAbbrev(routingServiceActivity),
                    Utility.getScreenDensity(routingServiceActivity),
                    ttIdents);
        }

        @Override
        protected ApiClasses.ApiAcquireGroupHandleResult doInBackground(Void... params) {
            return func.acquireGroupHandle(param);
        }

        @Override
        protected void onPostExecute(ApiClasses.ApiAcquireGroupHandleResult res) {
            // Při chybě Activity ukončíme a výsledek dál nezpracováváme.
            boolean hasError = routingServiceActivity != null && res.getErrorMessage() != null &&
                    res.getErrorMessage().length() > 0;
            // An error requires both an attached activity and a non-empty message. When detached,
            // both messages are skipped and the result still reaches the base handler.
            if (hasError)
                routingServiceActivity.showErrorMessageAndExit(res.getErrorMessage());
            else {
                if (routingServiceActivity != null && res.getWarningMessage() != null &&
                        res.getWarningMessage().length() > 0)
                    routingServiceActivity.showWarningMessage(res.getWarningMessage());

                // A warning does not stop processing; the result is still passed to the base
                // onPostExecute.
                super.onPostExecute(res);
            }
        }
    }

    private class ReleaseGroupHandleTask extends HandleHelper<ApiClasses.ApiAcquireGroupHandleResult,
            ApiClasses.ApiReleaseGroupHandleResult>.ReleaseHandleTask {
        private ApiFunc func;
        private ApiClasses.ApiReleaseGroupHandleParam param;

        @Override
        protected void onPreExecute() {
            // The handle is read before the base onPreExecute runs.
            func = routingServiceActivity.getApiFunc();
            param = new ApiClasses.ApiReleaseGroupHandleParam(
                    Utility.getCurrentLangAbbrev(routingServiceActivity),
                    Utility.getScreenDensity(routingServiceActivity),
                    getHandle());

            super.onPreExecute();
        }

        @Override
        protected ApiClasses.ApiReleaseGroupHandleResult doInBackground(Void... params) {
            return func.releaseGroupHandle(param);
        }
    }
}
