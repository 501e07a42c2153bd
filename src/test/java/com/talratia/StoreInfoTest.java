package com.talratia;

import static com.talratia.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.talratia.activities.StoreInfo;
import com.talratia.lifelabs.R;
import com.talratia.model.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 5: the store's info screen, as the locator opens it. */
@RunWith(RobolectricTestRunner.class)
public class StoreInfoTest {
    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    /**
     * Selection must come first; the screen shows whatever store the app has selected when it is
     * created.
     */
    private static StoreInfo open(long storeId) throws Exception {
        AppDriver.selectStore(storeId);
        return AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), StoreInfo.class));
    }

    @Test
    public void showsStoreHoursMessagesAndOpensMapsAndDialer() throws Exception {
        StoreInfo screen = open(101);
        assertEquals("Northway Labs", screen.getTitle().toString());
        assertEquals("Queen West", text(screen, R.id.info_storename));
        assertTrue(text(screen, R.id.info_address).contains("412 Queen St W"));
        // The label column starts with Sunday, so rows here are Sunday first.
        assertTrue(text(screen, R.id.info_hourslabels).startsWith("Sunday:\nMonday:"));
        // The closing column has one line per weekday.
        assertEquals(7, text(screen, R.id.info_closehours).split("\n").length);
        assertEquals(screen.getString(R.string.Check_In_During_Business_Hours), text(screen, R.id.info_business_hours));
        assertEquals("Please bring your requisition form and health card.", text(screen, R.id.info_message));
        assertEquals("Open around the clock, holidays included.", text(screen, R.id.info_footer));

        // button1 sends a geo: view intent. The address is the query, followed by the store name
        // in brackets and its coordinates.
        screen.findViewById(R.id.button1).performClick();
        Intent maps = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:0,0?q=412 Queen St W")
                && maps.getDataString().endsWith("(Northway Labs)@43.6487,-79.3976"));

        assertEquals("(416) 555-0101", text(screen, R.id.button2));
        // button2 shows the phone as formatted and dials it with the punctuation stripped.
        screen.findViewById(R.id.button2).performClick();
        Intent dial = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4165550101", dial.getDataString());
    }

    @Test
    public void closedDaysEmergencyMessageAndPhoneExtension() throws Exception {
        StoreInfo screen = open(102);
        // Sunday, the first row, has no hours: blank open and dash columns, "Closed".
        assertTrue(text(screen, R.id.info_closehours).startsWith("Closed\n"));
        assertTrue(text(screen, R.id.info_openhours).startsWith("\n"));
        assertTrue(text(screen, R.id.info_dashhours).startsWith("\n-"));

        // Store 103 carries an emergency message and a phone extension; the extension is dialled
        // after a semicolon.
        screen = open(103);
        // The emergency message replaces the normal layout: hours hidden, footer gone.
        assertEquals("In an emergency call 911.", text(screen, R.id.info_message));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.info_hours_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.info_footer).getVisibility());
        screen.findViewById(R.id.button2).performClick();
        assertEquals("tel:4165550103;2", AppDriver.nextStarted().getDataString());
    }

    @Test
    public void businessHoursLineFollowsTheStoreState() throws Exception {
        StoreInfo screen = open(105);
        Store store = ((NCIApp) screen.getApplication()).getSelectedLocation();
        // Rows with check-in disabled trace the flag checks in turn: wait 5 with flag -13 gives
        // the after-opening text with 0 minutes, and wait -12 gives an empty line. The two enabled
        // rows show the before-close text using the 30 minutes set below, and the unavailable text
        // for wait -1.
        Object[][] cases = { // wait, state flag, check-in disabled, expected line
                {5, 0, true, screen.getString(R.string.checkInDisabled)},
                {-1, 0, true, screen.getString(R.string.checkInDisabled)},
                {-11, -6, true, screen.getString(R.string.ByApptOnlyMessageText)},
                {5, -13, true, screen.getString(R.string.MinutesUnavailableAfterOpenText, 0)},
                {5, -7, true, screen.getString(R.string.MinutesUnavailableLongWaitBeforeCloseText)},
                {-12, 0, true, ""},
                {5, -6, false, screen.getString(R.string.MinutesUnavailableBeforeCloseText, 30)},
                {-1, 0, false, screen.getString(R.string.Sorry_Net_Check_In_is_currently_unavailable_at_this_location)},
        };
        // Set once for all rows; only the row with state flag -6 and check-in enabled shows it.
        store.setMinutesUnavailableBeforeClosing(30);
        for (Object[] c : cases) {
            store.setCurrentEstimatedWaitTime((Integer) c[0]);
            store.setStateFlag((Integer) c[1]);
            store.setCheckInDisabled((Boolean) c[2]);
            screen.updateBusinessHours();
            // The wait and flag head each failure message so a failing row can be found.
            assertEquals(c[0] + "/" + c[1], c[3], text(screen, R.id.info_business_hours));
        }
    }
}
