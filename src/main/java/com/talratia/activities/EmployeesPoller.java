/*
 * RetryingTask that polls the current store's employee list while the check-in screen is resumed.
 * activity.super() binds it to the activity as its enclosing BaseActivity instance. Replies go to
 * handleEmployeesResponse, and nextDelay keeps polls about 30 s apart.
 */
package com.talratia.activities;

import android.os.SystemClock;

import app.common.ServerCallback;

import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONArray;

class EmployeesPoller extends BaseActivity.RetryingTask<JSONArray> {
    final CheckInStepActivity activity;

    EmployeesPoller(CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    protected void execute(ServerCallback<JSONArray, Long> callback) {
        activity.serverService.getEmployees(activity.sessionData.getStoreId(), callback);
    }

    @Override
    public long nextDelay(long minDelay) {
        // A -1 request becomes 30000 minus the age of the cached list, so a list stored 25000 ms
        // ago gives 5000 ms. With no list yet, -1 passes through unchanged.
        if (minDelay == -1 && activity.sessionData.hasEmployees())
            minDelay = Math.min(
                    30000L,
                    30000L - (SystemClock.uptimeMillis() - activity.sessionData.getEmployeesUpdatedAt()));
        return minDelay;
    }

    @Override
    protected void attempt(JSONArray result, long waitListId, Runnable err) {
        activity.handleEmployeesResponse(result, waitListId, err);
    }
}
