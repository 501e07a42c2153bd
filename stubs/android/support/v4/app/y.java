// Stand-in for the Android support library's NotificationCompat: its builder hands on to the
// framework's Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class y {

    /** Builds a notification for the given channel. */
    public static class c_2 {

        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public c_2(Context context, String channelId) {
            builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        /** Small icon. */
        public c_2 p(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public c_2 k(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public c_2 j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Priority (Notification.PRIORITY_*), for versions before channels. */
        @SuppressWarnings("deprecation")
        public c_2 o(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Category (Notification.CATEGORY_*). */
        public c_2 f(String category) {
            builder.setCategory(category);
            return this;
        }

        /** Whether a tap removes the notification. */
        public c_2 e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** The intent sent on a tap. */
        public c_2 i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** The notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
