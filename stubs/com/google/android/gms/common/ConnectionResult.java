// Stand-in for Google Play services' ConnectionResult: why a client could not connect, and the
// intent (if any) that lets the user fix it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {

    /** The services this client needs are missing on the device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;
    private final PendingIntent resolution;

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /** The error code. */
    public int getErrorCode() {
        return errorCode;
    }

    /** Whether an intent can resolve the error. */
    public boolean hasResolution() {
        return resolution != null;
    }

    /** Starts the resolution; its answer arrives in the activity's onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution()) {
            return;
        }
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
