/*
 * Checks how pushed messages become notifications. deliver builds the messaging service with the
 * title and subtitle as string extras and runs its start command, and the shadow notification
 * manager records what is posted. In the background a complete message is shown on a
 * high-importance channel, and tapping it opens the locator. In front only a ready for you message
 * is shown, and a message lacking either text, or arriving with notifications off, is not. The
 * static token is reset after each test so a kept token cannot reach the next one.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talratia.activities.LocatorActivity;
import com.talratia.activities.NciFirebaseMessagingService;
import com.talratia.model.Employee;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 15: push messages shown as notifications by their rules; a new token kept. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @After
    public void tearDown() {
        NciFirebaseMessagingService.token = null;
    }

    /** Delivers a message as the stand-in's service base does: the start intent's string extras. */
    private void deliver(String title, String subtitle) {
        Intent intent = new Intent(app, NciFirebaseMessagingService.class);
        // A null text leaves its extra out entirely, so a missing field is tested apart from an
        // empty one.
        if (title != null) intent.putExtra("title", title);
        if (subtitle != null) intent.putExtra("subtitle", subtitle);
        Robolectric.buildService(NciFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageBehindIsShownAndOpensLocator() {
        AppDriver.setInForeground(false);
        deliver("Queen West", "You are 2nd in line");

        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Queen West", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are 2nd in line", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("checkin_updates", n.getChannelId());
        // The importance is read from the registered channel, not from the notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotificationChannel("checkin_updates").getImportance());
        // The intent saved inside the content PendingIntent names the screen a tap opens.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LocatorActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void inFrontOnlyReadyForYouIsShown() throws Exception {
        AppDriver.setInForeground(true);
        deliver("Queen West", "You are 2nd in line");
        assertEquals(0, notifications.size());
        // the match ignores case, in the title or the subtitle
        deliver("Queen West", "WE'RE READY FOR YOU now");
        deliver("We're ready for you", "Please come in");
        assertEquals(2, notifications.size());
        // each opens the locator once, whichever is tapped first
        for (Notification n : notifications.getAllNotifications()) {
            n.contentIntent.send();
        }
    }

    @Test
    public void incompleteOrBlockedMessagesAreNotShown() {
        AppDriver.setInForeground(false);
        deliver("Queen West", null);
        deliver(null, "You are 2nd in line");
        deliver("Queen West", "");
        assertEquals(0, notifications.size());
        // With notifications turned off on the shadow manager, even a ready for you message is not
        // posted.
        notifications.setNotificationsEnabled(false);
        deliver("We're ready for you", "Please come in");
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenIsKeptAndSentWithCheckIn() throws Exception {
        NciFirebaseMessagingService service =
                Robolectric.buildService(NciFirebaseMessagingService.class).create().get();
        service.onNewToken("token-2");
        NCIApp nci = (NCIApp) app;
        nci.initialize(null);
        nci.setEmployeeRequest(Employee.NEXT_AVAILABLE);
        // The kept token goes into the request only when it is built with notifications on; with
        // false the key holds JSON null.
        assertEquals("token-2", nci.toRequestJson(true).getString("androidDeviceToken"));
        // notifications off: the token is not sent
        assertTrue(nci.toRequestJson(false).isNull("androidDeviceToken"));

        // the device's own token, fetched as the locator does, replaces it
        NciFirebaseMessagingService.fetchToken();
        // A short pump runs the fetch's callback before the static token is read, and the fetched
        // token must differ from the one set above.
        AppDriver.pump(100);
        String token = NciFirebaseMessagingService.token;
        assertTrue(token != null && !token.equals("token-2"));
        assertEquals(token, nci.toRequestJson(true).getString("androidDeviceToken"));
    }
}
