/*
 * Covers the screen shown after a check-in: it shows the wait the app polls from the server, it
 * ends once the invoice is no longer found, and it lets the guest cancel through a confirm dialog.
 * Each test reaches it through CheckInTest.checkInAtStore104 and then acts on the server from
 * outside, either by stopping it and restarting it on the same port or by voiding the invoice
 * through a separate ServerClient. ShadowLooper advances the main looper's clock, so timed polls
 * and retries run without real waiting.
 */
package com.talratia;

import static com.talratia.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.common.ServerResult;

import com.talratia.activities.Cancelled;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.lifelabs.R;
import com.talratia.services.ServerClient;
import com.talratia.services.ServerException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import server.CheckInServer;

/** Jobs 11 and 12: the confirmation screen's polled wait, its end on a 404, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationTest {
    /**
     * Kept so tests can stop and restart the server in the middle of a flow.
     */
    private CheckInServer server;
    private NCIApp app;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = (NCIApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    private void restartServer() throws Exception {
        // Restarted on the port of AppDriver's base URL, so the app's client reaches the new
        // server at the same address.
        server.start(URI.create(AppDriver.baseUrl()).getPort());
    }

    /** Asks the server, as another client would, to void (or report on) an invoice of store 104. */
    private static ServerResult<JSONObject, Long> invoice(long id, boolean voidIt) {
        // The reply comes through a callback; the AtomicReference carries it out of the lambda,
        // and the assert fails when none arrives within 5000.
        AtomicReference<ServerResult<JSONObject, Long>> reply = new AtomicReference<>();
        ServerClient client = new ServerClient(null);
        if (voidIt) {
            // Store 104 is passed as the store parameter of both requests.
            client.getVoidInvoice(id, Collections.singletonMap("store", 104L), reply::set);
        } else {
            client.getWaitInvoice(id, Collections.singletonMap("store", 104L), reply::set);
        }
        assertTrue(AppDriver.pumpUntil(() -> reply.get() != null, 5000));
        return reply.get();
    }

    /** The confirmation as the locator opens it for the guest's own store: with a cancel button. */
    private CheckInConfirmation openToCancel() throws Exception {
        CheckInTest.checkInAtStore104();
        // The intent from the check-in is dropped; the CancelMode extra set to true makes the
        // cancel button show.
        return AppDriver.launch(new Intent(app, CheckInConfirmation.class).putExtra("CancelMode", true));
    }

    private static void answer(int button) {
        // Checks that the latest dialog is the cancel prompt for Bloor West before answering it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove yourself from the wait list at Bloor West?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        AppDriver.pump(0);
    }

    @Test
    public void showsThePolledWaitRetriesAndEndsOn404() throws Exception {
        Intent intent = CheckInTest.checkInAtStore104();
        CheckInConfirmation screen = AppDriver.launch(intent);
        long invoiceId = app.getGuest().getQueueId();
        assertTrue(text(screen, R.id.confirmation_template).startsWith("You are on the wait list at Bloor West."));
        // Opened from the check-in's own intent, without CancelMode, the screen hides the cancel
        // button.
        assertEquals(View.GONE, screen.findViewById(R.id.button2).getVisibility());
        // One walk-in ahead, two serving, ten minutes each: 5 minutes.
        assertTrue(AppDriver.pumpUntil(() -> app.getGuest().getStatus() == 0 && text(screen, R.id.wait_estwaitmin).equals("5 min"), 5000));

        // The next poll fails: it is retried 10 s later, and by then the invoice is gone.
        server.stop();
        // Advancing the main looper by 30 seconds makes the next poll fire against the stopped
        // server; its failure is logged under the BaseActivity tag with the invoice id in
        // parentheses.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(AppDriver.pumpUntil(() -> ShadowLog.getLogsForTag("BaseActivity").stream()
                .anyMatch(log -> log.msg.contains("(" + invoiceId + ")")), 5000));
        restartServer();
        // The invoice is voided from outside while the screen is still waiting to retry.
        assertTrue(invoice(invoiceId, true).getError() == null);
        assertFalse(screen.isFinishing());
        // Ten more seconds reach the retry, which now gets the 404: the screen finishes with
        // result code 2 and the guest is unlinked.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(AppDriver.pumpUntil(screen::isFinishing, 2000));
        assertEquals(2, shadowOf(screen).getResultCode());
        assertFalse(app.getGuest().isLinked());
    }

    @Test
    public void cancelAsksVoidsAndShowsCancelled() throws Exception {
        CheckInConfirmation screen = openToCancel();
        long invoiceId = app.getGuest().getQueueId();
        View cancel = screen.findViewById(R.id.button2);
        assertEquals(View.VISIBLE, cancel.getVisibility());

        cancel.performClick();
        // The button stays disabled while the dialog is up; declining enables it again and starts
        // nothing.
        assertFalse(cancel.isEnabled());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancel.isEnabled());
        assertNull(AppDriver.nextStarted());

        cancel.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming voids the invoice and moves on to Cancelled; the confirmation finishes with
        // result code 2, and a later lookup of the invoice gets a 404.
        Cancelled cancelled = AppDriver.follow(5000);
        assertEquals(2, shadowOf(screen).getResultCode());
        assertFalse(app.getGuest().isLinked());
        assertEquals(404, ((ServerException) invoice(invoiceId, false).getError()).getStatusCode());

        assertEquals("Check-In Cancelled", cancelled.getTitle().toString());
        assertEquals("Bloor West", text(cancelled, R.id.cancelled_title));
        assertTrue(text(cancelled, R.id.cancelled_template).startsWith("Your check-in at Bloor West has been cancelled."));
        // The Cancelled screen's button finishes that screen with RESULT_OK.
        cancelled.findViewById(R.id.checkin_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void cancelFailureKeepsTheCheckInAndAVoidedInvoiceCountsAsCancelled() throws Exception {
        CheckInConfirmation screen = openToCancel();
        long invoiceId = app.getGuest().getQueueId();
        View cancel = screen.findViewById(R.id.button2);

        // With the server down the void fails: the button comes back, the failure toast shows and
        // the check-in stays linked.
        server.stop();
        cancel.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.pumpUntil(() -> cancel.isEnabled(), 5000));
        assertEquals(screen.getString(R.string.Your_request_could_not_be_completed_), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(app.getGuest().isLinked());

        restartServer();
        // The invoice is voided out of band first, and the second cancel still ends on Cancelled
        // with the guest unlinked.
        invoice(invoiceId, true);
        cancel.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Cancelled.class, AppDriver.follow(5000).getClass());
        assertFalse(app.getGuest().isLinked());
    }
}
