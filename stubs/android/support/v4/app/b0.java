// Stand-in for the Android support library's NotificationManagerCompat: hands on to the
// framework's NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class b0 {

    private final NotificationManager manager;

    private b0(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification manager for the context. */
    public static b0 b(Context context) {
        return new b0(context);
    }

    /** Whether the user lets the app post notifications. */
    public boolean a() {
        return manager.areNotificationsEnabled();
    }

    /** Posts the notification under the id, replacing one with the same id. */
    public void d(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
