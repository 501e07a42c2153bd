/*
 * Checks that the reminder screen keeps the server and the saved Reminders map in step. setUp
 * selects store 101 and checks a guest in, and the confirmation screen's button opens the reminder
 * screen. Each change of the switch or of the minutes spinner must be answered by the server and
 * saved under the store id. A second opening reads the reminder back from the server, and a saved
 * reminder the server no longer knows still leaves the settings on show.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.RemindersActivity;
import com.talratia.lifelabs.R;
import com.talratia.model.Store;

import org.json.JSONObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16: the reminder switch and minutes create, update and restore a reminder on the server. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final NCIApp app = (NCIApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
        Store store = AppDriver.selectStore(101);
        AppDriver.checkInGuest(store, "{\"name\":\"Ann Lee\",\"products\":[1011]}");
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    /** The reminder kept for the store, as the server last answered it, or null. */
    private JSONObject kept() {
        // Reminders are saved under the store id as a string key. Anything that is not a
        // JSONObject, such as the plain map the second test saves, counts as no reminder.
        Object reminder = app.loadMap("Reminders").get("101");
        return reminder instanceof JSONObject ? (JSONObject) reminder : null;
    }

    private boolean keptAs(int mask, int minutes) {
        JSONObject r = kept();
        // optInt yields 0 for a missing field, so a reminder lacking either field never matches a
        // nonzero mask or minutes.
        return r != null && r.optInt("alertMask") == mask && r.optInt("alertThresholdMinutes") == minutes;
    }

    @Test
    public void switchAndMinutesCreateUpdateAndRestoreReminder() throws Exception {
        CheckInConfirmation confirmation = AppDriver.launch(new Intent(app, CheckInConfirmation.class));
        confirmation.findViewById(R.id.reminders_button).performClick();
        RemindersActivity screen = AppDriver.follow(5000);
        Switch alert = screen.findViewById(R.id.reminders_switch);
        Spinner minutes = screen.findViewById(R.id.wait_spinner);
        AppDriver.pump(200);
        assertFalse(alert.isChecked());
        assertFalse(minutes.isEnabled());
        assertEquals("15 min", minutes.getSelectedItem());
        assertEquals(null, kept()); // no reminder until the switch is on

        // Switching on sends mask 3 with the 15 minutes shown. Spinner position 5 is the 30 min
        // entry, and an unchanged name shows that the same reminder was updated.
        alert.performClick();
        assertTrue(minutes.isEnabled());
        assertTrue(AppDriver.pumpUntil(() -> keptAs(3, 15), 10000));
        String name = kept().getString("name");
        minutes.setSelection(5);
        assertTrue(AppDriver.pumpUntil(() -> keptAs(3, 30), 10000));
        assertEquals(name, kept().getString("name")); // updated, not a second reminder

        // opened again: the reminder is fetched from the server and shown
        RemindersActivity again = AppDriver.launch(new Intent(app, RemindersActivity.class));
        Switch alert2 = again.findViewById(R.id.reminders_switch);
        Spinner minutes2 = again.findViewById(R.id.wait_spinner);
        assertTrue(AppDriver.pumpUntil(() -> alert2.isChecked(), 10000));
        AppDriver.pump(100);
        assertEquals(View.VISIBLE, alert2.getVisibility());
        assertTrue(minutes2.isEnabled());
        assertEquals("30 min", minutes2.getSelectedItem());

        // switched off: the server's reminder keeps the minutes without the alert bit
        alert2.performClick();
        // Mask 3 is 2 plus the alert bit 1, so switching off leaves 2 while the minutes stay at
        // 30.
        assertTrue(AppDriver.pumpUntil(() -> keptAs(2, 30), 10000));
        assertFalse(minutes2.isEnabled());
    }

    /** A kept reminder the server no longer has: the switch and minutes are still shown. */
    @Test
    public void reminderNotFetchedStillShowsTheSettings() {
        Map<String, Object> gone = new HashMap<>();
        // The saved reminder is a plain map whose id the server has no record of, so the fetch
        // finds nothing.
        gone.put("id", 999);
        gone.put("name", "Reminder gone");
        app.saveReminders(Collections.singletonMap("101", gone));
        RemindersActivity screen = AppDriver.launch(new Intent(app, RemindersActivity.class));
        Switch alert = screen.findViewById(R.id.reminders_switch);
        assertTrue(AppDriver.pumpUntil(() -> alert.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.fetchingIndicator).getVisibility());
        assertEquals("15 min", ((Spinner) screen.findViewById(R.id.wait_spinner)).getSelectedItem());
    }
}
