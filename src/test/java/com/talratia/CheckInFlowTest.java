/*
 * Drives the check-in steps that follow the form against a local CheckInServer under Robolectric.
 * A test fills the form for one store, then opens each following screen from the intent the
 * previous one started, ticks a list row and taps the check-in button. The assertions read step
 * labels, list rows and the state on NCIApp after each hop: the guest's store, queue id,
 * appointment time and the geofence. Waits go through AppDriver's pump calls with a time limit,
 * and a missed wait fails its assert.
 */
package com.talratia;

import static com.talratia.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talratia.activities.CheckIn;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.SelectAppointment;
import com.talratia.activities.SelectEmployee;
import com.talratia.activities.SelectService;
import com.talratia.lifelabs.R;
import com.talratia.model.AppDate;
import com.talratia.model.Store;
import com.talratia.views.LocationDisclosureDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.CheckInServer;

/** Jobs 7-10: provider, service and time steps, then the check-in request and its location side. */
@RunWith(RobolectricTestRunner.class)
public class CheckInFlowTest {
    /**
     * The application under test, cast to NCIApp so the tests can read the guest record and the
     * geofence state that the flow writes.
     */
    private NCIApp app;
    /**
     * Kept so pausedStepDropsRepliesInFlightAndPollsAgainOnResume can hold its monitor and delay
     * the server's replies.
     */
    private CheckInServer server;

    @Before
    public void setUp() throws Exception {
        // Started before any screen exists, so the form's polls for providers, services and waits
        // have a server to reach.
        server = AppDriver.startServer();
        app = (NCIApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    /**
     * Builds a fresh row for position from the list's adapter, passing null so that no view is
     * reused; tests read labels from this row and click it to select its entry.
     */
    private static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Waits for the next started intent, checks that it targets type and launches it. The one-slot
     * array lets the lambda keep the intent it polled, since a lambda cannot assign a local; a
     * null from nextStarted keeps the polling going until the 10000 limit fails the assert.
     */
    private static <A extends Activity> A next(Class<A> type) {
        Intent[] started = new Intent[1];
        assertTrue(AppDriver.pumpUntil(() -> (started[0] = AppDriver.nextStarted()) != null, 10000));
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return AppDriver.launch(started[0]);
    }

    /** Ticks the list's row (or none for -1), then taps the step's check-in button. */
    private static void choose(Activity screen, int listId, int position) {
        // A negative position skips the tick, for steps where the choice is already made, such as
        // the preselected first appointment time, or the form, whose listId is then never looked
        // up.
        if (position >= 0) {
            row(screen, listId, position).performClick();
        }
        // The button must already be enabled, so a step whose choice is missing fails here instead
        // of tapping a dead button.
        assertTrue(screen.findViewById(R.id.checkin_button).isEnabled());
        screen.findViewById(R.id.checkin_button).performClick();
    }

    /** The form filled in, once the polled providers, services and waits are in. */
    private SelectEmployee toEmployees(long storeId) throws Exception {
        Store store = AppDriver.selectStore(storeId);
        CheckIn form = AppDriver.launch(new Intent(app, CheckIn.class));
        ((TextView) form.findViewById(101)).setText("Ana");
        // Wait times are awaited only when the store is not appointment-based, and the button is
        // tapped only after every awaited list has arrived.
        assertTrue(AppDriver.pumpUntil(() -> store.hasEmployees() && store.hasServices()
                && (store.isAppointmentBased() || store.hasEmployeeWaitTimes()), 10000));
        // The form has no row to tick, so the listId of 0 is unused.
        choose(form, 0, -1);
        SelectEmployee employees = next(SelectEmployee.class);
        // No provider is chosen yet, so the step's button starts disabled; row 0 is the Next
        // Available entry ahead of the named providers.
        assertFalse(employees.findViewById(R.id.checkin_button).isEnabled());
        assertEquals("Next Available", text(row(employees, R.id.selectemployeelistview, 0), R.id.empname));
        return employees;
    }

    @Test
    public void providerThenServiceThenCheckIn() throws Exception {
        SelectEmployee employees = toEmployees(101);
        // Store 101 takes three steps: the form, a provider and a service.
        assertEquals("Step 2 of 3 - Select a Provider", text(employees, R.id.step_label));
        // By last name: Priya Natarajan (off shift), Marcus Okafor, Ana Silva.
        assertEquals("N/A", text(row(employees, R.id.selectemployeelistview, 1), R.id.empwait));
        // Next Available shifts every named provider down by one row, so Marcus, second by last
        // name, is row 2.
        View marcus = row(employees, R.id.selectemployeelistview, 2);
        assertEquals("Marcus Okafor", text(marcus, R.id.empname));
        // Two on shift share a line of two walk-ins at 8 minutes each: 8 minutes.
        assertEquals("5-10 mins", text(marcus, R.id.empwait));
        choose(employees, R.id.selectemployeelistview, 2);

        // The last of three steps labels its button Finish Check-In, and this screen shows the
        // same 8-minute estimate as a plain number.
        SelectService services = next(SelectService.class);
        assertEquals("Step 3 of 3 - Select a Service", text(services, R.id.step_label));
        assertEquals("Finish Check-In", text(services, R.id.checkin_button));
        assertEquals("8 min", text(services, R.id.wait_estwaitmin));
        // Only the two services Marcus offers.
        assertEquals(2, ((ListView) services.findViewById(R.id.selectservicelistview)).getAdapter().getCount());
        assertEquals("Blood Work", text(row(services, R.id.selectservicelistview, 0), R.id.label));
        // A service, like a provider, needs an explicit tick before the button enables.
        assertFalse(services.findViewById(R.id.checkin_button).isEnabled());
        choose(services, R.id.selectservicelistview, 0);

        // Finishing the service step sends the check-in: the guest records store 101 and a
        // positive queue id from the server, and the services screen finishes.
        next(CheckInConfirmation.class);
        assertTrue(services.isFinishing());
        assertEquals(101, app.getGuest().getStoreId());
        assertTrue(app.getGuest().getQueueId() > 0);
        // This test grants no fine-location permission, and no geofence is set up.
        assertFalse(app.isGeofenceActive());
    }

    @Test
    public void appointmentTimesAreFetchedAndBooked() throws Exception {
        // Fine location is granted here as it is in the disclosure test; the asserts at the end
        // show that this store still brings no disclosure and no geofence.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Tomas Reyes offers blood work only.
        choose(toEmployees(103), R.id.selectemployeelistview, 2);
        // An appointment store adds a time step, so there are four steps and the service step's
        // button reads Continue Check-In instead of Finish Check-In.
        SelectService services = next(SelectService.class);
        assertEquals("Step 3 of 4 - Select a Service", text(services, R.id.step_label));
        assertEquals("Continue Check-In", text(services, R.id.checkin_button));
        assertEquals(1, ((ListView) services.findViewById(R.id.selectservicelistview)).getAdapter().getCount());
        choose(services, R.id.selectservicelistview, 0);

        SelectAppointment times = next(SelectAppointment.class);
        // The times arrive as raw strings in the intent extra; the booked time is compared against
        // these, parsed with AppDate.
        List<String> raw = times.getIntent().getStringArrayListExtra("rawAppointmentTimes");
        assertFalse(raw.isEmpty());
        assertEquals("Step 4 of 4 - Select a Time", text(times, R.id.step_label));
        assertEquals("Finish Check-In", text(times, R.id.checkin_button));
        // The first time is chosen already; the last one (15 minutes away at least, if not the
        // first) is taken, so the time is still ahead when booked.
        assertTrue(times.findViewById(R.id.checkin_button).isEnabled());
        // With one time, last is 0 and the preselected first time is booked; with more, the last
        // row is ticked, so three times give last = 2.
        int last = raw.size() - 1;
        if (last > 0) {
            row(times, R.id.selectappointmentlistview, last).performClick();
        }
        // away and back: the chosen time stays
        new Instrumentation().callActivityOnPause(times);
        new Instrumentation().callActivityOnResume(times);
        // A position of -1 taps the button with the current choice, which must still be the last
        // time after the pause and resume.
        choose(times, R.id.selectappointmentlistview, -1);

        CheckInConfirmation done = next(CheckInConfirmation.class);
        // Both the guest's appointment time and the confirmation's wait field carry the booked raw
        // time, parsed.
        assertEquals(AppDate.parseDate(raw.get(last)), app.getGuest().getAppointmentTime());
        assertEquals(AppDate.parseDate(raw.get(last)).toString(), text(done, R.id.wait_estwaitmin));
        // Not an invite store: no disclosure and no geofence.
        assertFalse(ShadowDialog.getLatestDialog() instanceof LocationDisclosureDialog);
        assertFalse(app.isGeofenceActive());
    }

    @Test
    public void disclosureThenBackgroundPermissionThenGeofence() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Store 101 again, with Next Available and the second service in row 1; with fine location
        // granted, finishing opens the location disclosure.
        choose(toEmployees(101), R.id.selectemployeelistview, 0);
        SelectService services = next(SelectService.class);
        choose(services, R.id.selectservicelistview, 1);

        LocationDisclosureDialog disclosure = (LocationDisclosureDialog) ShadowDialog.getLatestDialog();
        assertTrue(disclosure.isShowing());
        // A queue id of 0 shows that the check-in is held back while the disclosure is open.
        assertEquals(0, app.getGuest().getQueueId());
        disclosure.findViewById(R.id.disclosure_allow).performClick();
        assertTrue(app.getGuest().isDisclosureAccepted());
        // Allowing makes the services screen ask for background location alone; Robolectric
        // records that request, and the test reports the result itself.
        String[] asked = shadowOf(services).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, asked);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Once the grant is reported, the check-in goes through and the geofence comes up with a
        // nearby URL built from the new queue id.
        services.onRequestPermissionsResult(3, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        next(CheckInConfirmation.class);
        assertTrue(AppDriver.pumpUntil(app::isGeofenceActive, 5000));
        assertTrue(app.getGeofenceNearbyUrl().contains("/invoice/" + app.getGuest().getQueueId() + "/nearby/public"));
    }

    @Test
    public void refusedCheckInShowsTheServersReason() throws Exception {
        // Priya offers ECG but is not on shift.
        choose(toEmployees(101), R.id.selectemployeelistview, 1);
        SelectService services = next(SelectService.class);
        assertEquals("ECG", text(row(services, R.id.selectservicelistview, 0), R.id.label));
        choose(services, R.id.selectservicelistview, 0);
        // The button is disabled while the check-in request is out and is enabled again when the
        // server refuses it.
        assertFalse(services.findViewById(R.id.checkin_button).isEnabled());
        assertTrue(AppDriver.pumpUntil(() -> services.findViewById(R.id.checkin_button).isEnabled(), 10000));
        // The server's own refusal text appears as a toast; the guest stays unlinked and the
        // services screen stays open for another choice.
        assertEquals("Priya is not working now", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getGuest().isLinked());
        assertFalse(services.isFinishing());
    }

    @Test
    public void pausedStepDropsRepliesInFlightAndPollsAgainOnResume() throws Exception {
        // No provider or service list is loaded yet for this store, which the check after the
        // pause relies on.
        Store store = AppDriver.selectStore(101);
        // An ActivityController lets the test step the form through setup and pause one call at a
        // time, with the lock held.
        ActivityController<CheckIn> form = Robolectric.buildActivity(CheckIn.class, new Intent(app, CheckIn.class));
        // The server (synchronized) answers only after the screen is paused.
        synchronized (server) {
            form.setup();
            form.pause();
        }
        // Pumping for 2000 after the lock is released lets the delayed replies land; the store
        // stays empty because the paused form drops them.
        AppDriver.pump(2000);
        assertFalse(store.hasEmployees() || store.hasServices());
        // Resuming starts the polls again, and this time their replies fill the store.
        form.resume();
        assertTrue(AppDriver.pumpUntil(() -> store.hasEmployees() && store.hasServices(), 10000));
    }
}
