/*
 * Turns push messages into system notifications and keeps the latest messaging token in a static
 * field for other code to read. A received message passes through several gates. The notification
 * channel is created once per service instance, and nothing is shown when notifications are off
 * for the app or its channel. While the app is in the foreground, only messages whose title or
 * subtitle contains the localised ready-for-you text get through. A message also needs a non-empty
 * title and subtitle; it is then posted under a random id, with a one-shot tap action that opens
 * the locator.
 */
package com.talratia.activities;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talratia.lifelabs.R;

import java.util.Random;

public class NciFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Tracked per service instance; a new instance creates the channel again, which the platform
     * accepts for an existing id.
     */
    private boolean channelCreated;

    private void createNotificationChannel() {
        // Notification channels exist only from Android O, so older versions have nothing to
        // create.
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

    /**
     * Set by fetchToken and by onNewToken, and null until either has delivered a token.
     */
    public static String token;

    public static void fetchToken() {
        // The lookup is asynchronous: token changes only when it succeeds, and a failure leaves
        // the previous value.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult result) {
                token = result.getToken();
            }
        });
    }

    private int randomNotificationId() {
        Random rand = new Random();
        // nextInt(Integer.MAX_VALUE - 1) gives 0 to MAX_VALUE - 2, so adding 1 yields ids from 1
        // to MAX_VALUE - 1, never zero.
        return rand.nextInt(Integer.MAX_VALUE - 1) + 1;
    }

    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Fills in this process's importance; on older versions the object is left as
            // constructed.
            ActivityManager.getMyMemoryState(info);
        }
        // A process that is visible but not focused also counts as foreground.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // Ensure the notification channel is created, once per service instance.
        if (!channelCreated) {
            channelCreated = true;
            createNotificationChannel();
        }
        // Skip alert if notifications are disabled for the application
        if(!notificationsEnabled(this)) {
            return;
        }

        // While the app is in the foreground, only "ready for you" messages are shown.
        boolean isReadyMessage = false;
        // The match ignores case and can be in either the title or the subtitle; a match sets
        // isReadyMessage.
        String readyMsg = getResources().getString(R.string.Were_Ready_For_You).toLowerCase();
        if(msg.getData() != null) {
            if (msg.getData().get("title") != null &&
                msg.getData().get("title").toLowerCase().contains(readyMsg)) {
                isReadyMessage = true;
            }

            if (msg.getData().get("subtitle") != null &&
                    msg.getData().get("subtitle").toLowerCase().contains(readyMsg)) {
                isReadyMessage = true;
            }
        }
        // Only foreground messages are dropped when they lack the ready text; in the background
        // every message goes on to the checks below.
        if(!isReadyMessage && isAppInForeground()) {
            return;
        }

        // If we got this far, we know it's okay to build a message for the user.

        if(msg.getData() == null)
            return;

        String title = msg.getData().get("title");
        String subtitle = msg.getData().get("subtitle");
        // Both texts are required because they become the notification's title and body.
        if(title == null || title.isEmpty() || subtitle == null || subtitle.isEmpty()) {
            return;
        }

        // Build the notification
        String channelId = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(subtitle);
        // PRIORITY_MAX takes effect before Android O; from O onward the channel's IMPORTANCE_HIGH
        // decides.
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_EVENT);
        builder.setAutoCancel(true);

        // Tapping the notification brings the locator to the front
        Intent intent = new Intent(this, LocatorActivity.class);
        // SINGLE_TOP reuses a locator that is already on top instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT means the pending intent can fire only once; the notification's own id as
        // request code gives each notification a pending intent of its own.
        int notificationId = randomNotificationId();
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, notificationId,
                        intent, PendingIntent.FLAG_ONE_SHOT);

        builder.setContentIntent(pendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, builder.build());
    }


    public static boolean notificationsEnabled(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            String chId = c.getString(R.string.default_notification_channel_id);
            // A missing manager, a missing channel id or a global opt-out each count as disabled.
            if (nm == null || chId == null || !nm.areNotificationsEnabled()) {
                return false;
            }

            NotificationChannel channel = nm.getNotificationChannel(chId);

            if (channel != null) {
                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }

            // A channel that does not exist yet counts as enabled, since onMessageReceived creates
            // it before posting.
            return true;
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // Below O only the app-wide switch is checked.
        return nm.areNotificationsEnabled();
    }

    @Override
    public void onNewToken(String s) {
        token = s;
    }
}
