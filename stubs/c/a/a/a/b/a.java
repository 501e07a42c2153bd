// Stand-in for Google Play services' ConnectionResult: why a client could not connect, and the
// intent (if any) that lets the user fix it.
package c.a.a.a.b;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class a {

    private final int errorCode;
    private final PendingIntent resolution;

    public a(int errorCode, PendingIntent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /** The error code. */
    public int b() {
        return errorCode;
    }

    /** Whether an intent can resolve the error. */
    public boolean e() {
        return resolution != null;
    }

    /** Starts the resolution; its answer arrives in the activity's onActivityResult. */
    public void g(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!e()) {
            return;
        }
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
