/*
 * RetryingTask that polls the current store's per-employee wait times while the check-in screen is
 * resumed. activity.super() binds the task to the activity as its enclosing BaseActivity instance.
 * Replies go to handleWaitTimesResponse, and nextDelay spaces polls about 30 s after the last
 * stored update.
 */
package com.talratia.activities;

import android.os.SystemClock;

import app.common.ServerCallback;

import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

class EmployeeWaitTimesPoller extends BaseActivity.RetryingTask<JSONObject> {
    final CheckInStepActivity activity;

    EmployeeWaitTimesPoller(CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    protected void execute(ServerCallback<JSONObject, Long> callback) {
        activity.serverService.getEmployeeWaitTimes(activity.sessionData.getStoreId(), callback);
    }

    @Override
    public long nextDelay(long minDelay) {
        // Only the -1 request is rewritten, and only once wait times are cached. For example, data
        // updated 12000 ms ago gives 18000 ms; with no data, -1 is returned unchanged.
        if (minDelay == -1 && activity.sessionData.hasEmployeeWaitTimes())
            minDelay = Math.min(
                    30000L,
                    30000L - (SystemClock.uptimeMillis() - activity.sessionData.getEmployeeWaitTimesUpdatedAt()));
        return minDelay;
    }

    @Override
    protected void attempt(JSONObject result, long waitListId, Runnable err) {
        activity.handleWaitTimesResponse(result, waitListId, err);
    }
}
