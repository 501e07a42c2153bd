// Stand-in for Google Play services' Status: a status code and, where the user can mend the
// cause, an activity to start for it.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class Status {

    private final int statusCode;
    private final PendingIntent resolution;

    public Status(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    /** The status code: 0 success, 6 resolution required, 8502 settings change unavailable. */
    public int getStatusCode() {
        return statusCode;
    }

    /** Starts the resolution activity; its answer comes to onActivityResult with the code. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution != null) {
            activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }
}
