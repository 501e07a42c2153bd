/*
 * RetryingTask that polls the current store's service options (the products request) while the
 * check-in screen is resumed. activity.super() binds it to the activity as its enclosing
 * BaseActivity instance. Replies go to handleServiceOptionsResponse, and nextDelay keeps polls
 * about 30 s apart.
 */
package com.talratia.activities;

import android.os.SystemClock;

import app.common.ServerCallback;

import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONArray;

class ServiceOptionsPoller extends BaseActivity.RetryingTask<JSONArray> {
    final CheckInStepActivity activity;

    ServiceOptionsPoller(CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    protected void execute(ServerCallback<JSONArray, Long> callback) {
        activity.serverService.getProducts(activity.sessionData.getStoreId(), callback);
    }

    @Override
    public long nextDelay(long minDelay) {
        // A -1 request becomes 30000 minus the age of the cached services; for example, an age of
        // 10000 ms gives 20000 ms. The min with 30000 only bites if the stored time is later than
        // the current uptime.
        if (minDelay == -1 && activity.sessionData.hasServices())
            minDelay = Math.min(
                    30000L,
                    30000L - (SystemClock.uptimeMillis() - activity.sessionData.getServicesUpdatedAt()));
        return minDelay;
    }

    @Override
    protected void attempt(JSONArray result, long waitListId, Runnable err) {
        activity.handleServiceOptionsResponse(result, waitListId, err);
    }
}
