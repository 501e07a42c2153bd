/*
 * Puts a StoreMapFragment on a bare activity and checks the texts it makes for stores built by
 * ModelRulesTest.store, seen by one guest entry. For each store it compares the status text, the
 * marker title, the status kind and the wait tag lines. Branding is loaded from the app's
 * resources and then wrapped in a child that sets only the closing soon text. The check helper
 * compares getStatusText with the marker's own status text, so both paths must agree.
 */
package com.talratia.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.talratia.activities.StoreMapFragment.StoreStatus;
import com.talratia.model.Branding;
import com.talratia.model.ModelRulesTest;
import com.talratia.model.OpeningHours;
import com.talratia.model.Store;
import com.talratia.model.StoreMarker;
import com.talratia.model.WaitListEntry;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The map's store texts: wait codes, guest and state flags to status text, subtitle, status and tags. */
@RunWith(RobolectricTestRunner.class)
public class StoreMapFragmentTest {
    /**
     * The open/close pair used for stores whose hours do not affect the test, and for the days
     * filled around the single open day in opensAtText.
     */
    private static final String CLOSED = "00:00:00.000/00:00:00.000";
    private StoreMapFragment fragment;
    private WaitListEntry guest;

    @Before
    public void setUp() throws Exception {
        Branding.load(RuntimeEnvironment.getApplication().getResources());
        // Only closingSoonText differs from the loaded branding; it is the text expected for wait
        // code -6 and state flag -6.
        Branding.instance = new Branding(new JSONObject("{closingSoonText:'Closing in a moment'}"), Branding.instance);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new StoreMapFragment();
        // commitNow attaches the fragment at once, so its methods can be called straight after
        // setUp.
        activity.getFragmentManager().beginTransaction().add(fragment, "map").commitNow();
        // A new entry has no store id, so no store counts as the guest's until a test sets one.
        guest = new WaitListEntry();
    }

    private static Store store(long id, int wait, String extra, String... hours) throws Exception {
        return ModelRulesTest.store(id, wait, extra, hours);
    }

    private void check(Store store, String status, String subtitle, StoreStatus type, String... tags) {
        // The wait and state flag label every assertion so a failing case can be identified.
        String what = store.getCurrentEstimatedWaitTime() + "/" + store.getStateFlag();
        assertEquals(what, status, fragment.getStatusText(store, guest));
        StoreMarker marker = fragment.getStoreStatusMarker(store, guest);
        assertEquals(what, subtitle, marker.title);
        assertEquals(what, status, marker.statusText);
        assertEquals(what, type, marker.status);
        assertEquals(what, Arrays.asList(tags), marker.waitTimeLines);
    }

    @Test
    public void waitCodes() throws Exception {
        String[] texts = {"Not Available", "Closed", "View Details", "Coming Soon", "Not Available",
            "Closing in a moment", "Wait List Full", "Lunch Break", "Not Available", "Not Available",
            "By Appt. Only", "Partner", "Not Available"};
        StoreStatus n = StoreStatus.NOT_AVAILABLE, c = StoreStatus.CLOSED;
        StoreStatus[] types = {n, c, c, StoreStatus.COMING_SOON, n, n, n, n, n, n, c, StoreStatus.PARTNER, c};
        // Codes -1 to -13 index both arrays by -code - 1: -1 gives index 0 and -13 gives index 12.
        for (int code = -1; code >= -13; code--) {
            Store store = store(101, code, "{}", CLOSED);
            // No tags are passed, so a special wait code must leave the tag lines empty.
            check(store, texts[-code - 1], "Queen West", types[-code - 1]);
        }
        // A wait code wins over a state flag.
        check(store(101, -6, "{stateFlag:-7}", CLOSED), "Closing in a moment", "Queen West", n);
    }

    @Test
    public void guestFlagsAndAppointments() throws Exception {
        Store store = store(101, 10, "{}");
        check(store, "Check In", "Est.\nWait", StoreStatus.CHECK_IN, "10", "min");
        // A 1500 minute wait is shown capped at 999.
        check(store(101, 1500, "{}"), "Check In", "Est.\nWait", StoreStatus.CHECK_IN, "999", "min");
        check(store(101, 10, "{stateFlag:-6}"), "Closing in a moment", "Queen West", StoreStatus.WALK_IN_ONLY, "10", "min");
        check(store(101, 10, "{stateFlag:-7}"), "Wait List Full", "Queen West", StoreStatus.WALK_IN_ONLY, "10", "min");
        check(store(101, 10, "{stateFlag:-13}"), "Walk-In Only", "Queen West", StoreStatus.WALK_IN_ONLY, "10", "min");
        // With check-in disabled the status shows the store name, while a positive wait keeps the
        // wait subtitle and tags.
        check(store(101, 10, "{checkInDisabled:true}"), "Queen West", "Est.\nWait", StoreStatus.DISABLED, "10", "min");
        check(store(101, -1, "{checkInDisabled:true}"), "Queen West", "Queen West", StoreStatus.DISABLED_CLOSED);
        // Appointment stores show the next appointment time split into time and AM/PM; without a
        // next time they are not available.
        check(store(103, 20, "{appointmentBased:true,nextAppointmentTime:'2030-01-02T09:30:00'}"),
                "Check In", "Next\nAppt.", StoreStatus.CHECK_IN, "9:30", "AM");
        check(store(103, 20, "{appointmentBased:true}"), "Not Available", "Queen West", StoreStatus.NOT_AVAILABLE);

        // Giving the guest this store's id makes it the guest's store. Without wait minutes the
        // tag reads N/A.
        guest.setStoreId(101);
        check(store, "Checked In", "Est.\nWait", StoreStatus.CHECKED_IN, "N/A", "min");
        guest.setWaitMinutes(3);
        check(store, "Checked In", "Est.\nWait", StoreStatus.CHECKED_IN, "3", "min");
        guest.setStatus(WaitListEntry.EntryStatus.INVITED.ordinal());
        check(store, "Come on in!", "We're ready for you", StoreStatus.INVITED_IN); // not bookable: no tags
    }

    @Test
    public void opensAtText() throws Exception {
        Calendar now = Calendar.getInstance();
        // The weekday is converted to Monday-first numbering, 1 to 7, so index today - 1 is today
        // in the hours array.
        int today = OpeningHours.toMondayFirst(now.get(Calendar.DAY_OF_WEEK));
        String[] hours = new String[7];
        Arrays.fill(hours, CLOSED);
        // An opening just before midnight is still ahead at almost any time the test runs, so the
        // text is an opening time and not a day.
        hours[today - 1] = "23:59:59.998/23:59:59.999";
        assertEquals("Opens at 11:59", fragment.getOpensAtText(store(101, -2, "{}", hours)));
        // Check-in before opening shows the same text, unless a special wait code is set.
        String early = "{checkInBeforeOpenAllowed:true,beforeOpenSameDay:true,checkInAllowedNow:true}";
        assertEquals("Opens at 11:59", fragment.getStatusText(store(101, 30, early, hours), guest));
        assertEquals("View Details", fragment.getStatusText(store(101, -3, early, hours), guest));
        // Past today's opening: the next open day, which may be today a week on.
        hours[today - 1] = "00:00:00.000/12:00:00.000";
        // %ta gives the short US weekday name for now, which must be today's name, because today's
        // midnight opening is already past.
        assertEquals("Opens on " + String.format(Locale.US, "%ta", now) + ".",
                fragment.getOpensAtText(store(101, -2, "{}", hours)));
        hours[today - 1] = CLOSED;
        // today % 7 is tomorrow's index, because it wraps around: with today 7, Sunday, it gives
        // 0, Monday.
        hours[today % 7] = "09:00:00.000/17:00:00.000";
        now.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("Opens on " + String.format(Locale.US, "%ta", now) + ".",
                fragment.getOpensAtText(store(101, -2, "{}", hours)));
    }
}
