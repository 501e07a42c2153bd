package com.talratia.activities;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.b0;
import android.support.v4.app.y;

import c.a.a.a.f.e;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.a;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.c_2;
import com.talratia.lifelabs.R;

import java.util.Random;

public class NciFirebaseMessagingService extends FirebaseMessagingService {

    private boolean channelCreated;

    /**
     * Notification channels exist only on Android O and later; earlier versions skip creating one.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = getString(R.string.default_notification_channel_id);
            CharSequence name = getString(R.string.default_notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setShowBadge(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    public static String token;

    public static void fetchToken() {
        // Fetches the token asynchronously; token stays null until the callback runs or the
        // service receives a new token.
        FirebaseInstanceId.a().b().e(new e<a>() {
            @Override
            public void d(a result) {
                token = result.a();
            }
        });
    }

    /**
     * The result lies between 1 and Integer.MAX_VALUE - 1, so it is never 0. Each notification
     * gets its own id and does not replace earlier ones.
     */
    private int randomNotificationId() {
        Random rand = new Random();
        return rand.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    /**
     * Below Jelly Bean the memory state is never read, so importance keeps its default value.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.getMyMemoryState(info);
        }
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    @Override
    public void g(c_2 msg) {
        // Ensure the notification channel is created, once per service instance.
        if (!channelCreated) {
            channelCreated = true;
            createNotificationChannel2();
        }
        // Skip alert if notifications are disabled for the application
        if(!notificationsEnabled(this)) {
            return;
        }

        // While the app is in the foreground, only "ready for you" messages are shown.
        boolean outOfScope = false;
        // The match ignores case and can be in either the title or the subtitle; a match sets
        // outOfScope.
        String readyMsg = getResources().getString(R.string.Were_Ready_For_You).toLowerCase();
        if(msg.b() != null) {
            if (msg.b().get("title") != null &&
                ((String) msg.b().get("title")).toLowerCase().contains(readyMsg)) {
                outOfScope = true;
            }

            if (msg.b().get("subtitle") != null &&
                    ((String) msg.b().get("subtitle")).toLowerCase().contains(readyMsg)) {
                outOfScope = true;
            }
        }
        // Other messages are dropped while the app is visible.
        if(!outOfScope && isAppInForeground()) {
            return;
        }

        // If we got this far, we know it's okay to build a message for the user.

        if(msg.b() == null)
            return;

        String clipped = (String) msg.b().get("title");
        String butSkipped = (String) msg.b().get("subtitle");
        // Both the title and the subtitle must be non-empty, or no notification is posted.
        if(clipped == null || clipped.isEmpty() || butSkipped == null || butSkipped.isEmpty()) {
            return;
        }

        // Build the notification
        String channelId = getString(R.string.default_notification_channel_id);

        y.c_2 builder = new y.c_2(this, channelId);
        builder.p(R.drawable.ic_launcher);
        builder.k(clipped);
        builder.j(butSkipped);
        builder.o(2);
        builder.f(Notification.CATEGORY_EVENT);
        builder.e(true);

        // Tapping the notification brings the locator to the front
        Intent intent = new Intent(this, LocatorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT means the pending intent can fire only once; the notification's own id as
        // request code gives each notification a pending intent of its own.
        int notificationId = randomNotificationId();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, notificationId,
                        intent, PendingIntent.FLAG_ONE_SHOT);

        builder.i(pendingIntent);

        b0 notificationManager = b0.b(this);
        notificationManager.d(notificationId, builder.b());
    }


    /**
     * Disabled means notifications are blocked for the app or the channel's importance is NONE. A
     * channel that does not exist yet counts as enabled.
     */
    public static boolean notificationsEnabled(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            String chId = c.getString(R.string.default_notification_channel_id);
            if (nm == null || chId == null || !nm.areNotificationsEnabled()) {
                return false;
            }

            NotificationChannel channel = nm.getNotificationChannel(chId);

            if (channel != null) {
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }

            return true;
        }
        b0 nm = b0.b(c);
        return nm.a();
    }

    @Override
    public void i(String s) {
        token = s;
    }
}
