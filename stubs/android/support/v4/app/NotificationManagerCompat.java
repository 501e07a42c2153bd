// Stand-in for the Android support library's NotificationManagerCompat: hands on to the
// framework's NotificationManager.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {

    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification manager for the context. */
    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /** Whether the user lets the app post notifications. */
    public boolean areNotificationsEnabled() {
        return manager.areNotificationsEnabled();
    }

    /** Posts the notification under the id, replacing one with the same id. */
    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
