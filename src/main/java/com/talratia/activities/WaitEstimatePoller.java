/*
 * RetryingTask that polls the current store's wait estimate while the check-in screen is resumed.
 * activity.super() binds it to the activity as its enclosing BaseActivity instance. It records the
 * uptime of each reply so nextDelay can space requests about 30 s apart. Replies go to
 * handleWaitEstimateResponse.
 */
package com.talratia.activities;

import android.os.SystemClock;
import android.util.Log;

import app.common.ServerCallback;

import com.mellania.android.shared.activities.BaseActivity;

import org.json.JSONObject;

class WaitEstimatePoller extends BaseActivity.RetryingTask<JSONObject> {
    final CheckInStepActivity activity;
    /**
     * Uptime in ms of the last reply received, whether or not it parsed.
     */
    long lastReplyTime;

    WaitEstimatePoller(CheckInStepActivity activity) {
        activity.super();
        this.activity = activity;
    }

    @Override
    protected void execute(ServerCallback<JSONObject, Long> callback) {
        activity.serverService.getWait(activity.sessionData.getStoreId(), callback);
    }

    @Override
    public long nextDelay(long minDelay) {
        // Before any reply lastReplyTime is 0, so the result is 30000 minus the uptime and is
        // usually negative.
        if (minDelay == -1)
            minDelay = Math.min(
                    30000L,
                    30000L - (SystemClock.uptimeMillis() - lastReplyTime));
        else
            Log.v("ServerService", "minDelay: " + minDelay);
        return minDelay;
    }

    @Override
    protected void attempt(JSONObject result, long waitListId, Runnable err) {
        // Stamped before parsing, so a reply that fails to parse still counts as fresh for the
        // next delay.
        lastReplyTime = SystemClock.uptimeMillis();
        activity.handleWaitEstimateResponse(result, waitListId, err);
    }
}
