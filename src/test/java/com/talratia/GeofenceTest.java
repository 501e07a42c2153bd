package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talratia.model.Store;
import com.talratia.model.WaitListEntry.EntryStatus;
import com.talratia.services.GeofenceBroadcastReceiver;
import com.talratia.services.NearbyJobService;
import com.talratia.services.ServerClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import server.CheckInServer;

/** Job 14: a geofence broadcast reports the guest nearby, at once in front, by a job behind. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private static final String FORM = "{\"name\":\"Ann Lee\",\"products\":[1011]}";
    private final NCIApp app = (NCIApp) RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private CheckInServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        // Granted before each test, ahead of any fence the app registers.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    /** Sends the broadcast the geofencing stand-in sends when the fence is crossed. */
    private void fenceBroadcast() {
        // Called directly with a bare explicit intent that carries no geofencing event data.
        new GeofenceBroadcastReceiver().onReceive(app, new Intent(app, GeofenceBroadcastReceiver.class));
    }

    /** Runs the scheduled job's service as the host would; returns whether it finished. */
    private boolean runJob() {
        NearbyJobService service = Robolectric.buildService(NearbyJobService.class).create().get();
        // Called with no JobParameters. A true return means the work goes on after onStartJob
        // returns, so finishing is awaited for up to 10 s.
        assertTrue(service.onStartJob(null));
        return AppDriver.pumpUntil(() -> shadowOf(service).getIsJobFinished(), 10000);
    }

    @Test
    public void walkingUpInFrontReportsNearby() throws Exception {
        Store store = AppDriver.selectStore(101);
        AppDriver.checkInGuest(store, FORM);
        // Registers the fence directly instead of going through the Submit screen.
        app.checkGeofence(app.createApiClient(), store); // as Submit does for an invite store
        assertTrue(AppDriver.pumpUntil(app::isGeofenceActive, 5000));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // 0.0003° of latitude × about 111,000 m per degree ≈ 33 m.
        here.setLatitude(store.getLocation().latitude + 0.0003); // about 33 m away
        here.setLongitude(store.getLocation().longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        assertTrue(AppDriver.pumpUntil(
                () -> app.getGuest().getStatus() == EntryStatus.NEARBY.ordinal() && !app.isGeofenceActive(), 10000));
        // In front, the report is made at once: no job is left pending and the in-progress flag is
        // cleared.
        assertTrue(jobs.getAllPendingJobs().isEmpty());
        assertFalse(app.isGeofenceInProgress());
    }

    @Test
    public void behindAJobReportsNearbyAndTheStatusSurvives() throws Exception {
        // the app's process was started by the broadcast: no screen has loaded the guest
        long invoice = AppDriver.checkIn(101, FORM);
        app.setGeofenceNearbyUrl(new ServerClient(null).buildNearbyInvoiceUrl(invoice,
                Collections.singletonMap("store", 101L)));
        // Behind, the receiver schedules a job instead of reporting at once.
        AppDriver.setInForeground(false);
        fenceBroadcast();
        // A second broadcast must not add a second job.
        fenceBroadcast();
        List<JobInfo> pending = jobs.getAllPendingJobs();
        assertEquals(1, pending.size()); // the fixed job id replaces the earlier one
        assertEquals(NearbyJobService.class.getName(), pending.get(0).getService().getClassName());
        // The job waits for any network connection before it runs.
        assertEquals(JobInfo.NETWORK_TYPE_ANY, pending.get(0).getNetworkType());

        assertTrue(runJob());
        assertNull(app.getGeofenceNearbyUrl()); // the fence is done with
        // kept for the guest, whom the next screen loads
        app.initialize(null);
        assertEquals(EntryStatus.NEARBY.ordinal(), app.getGuest().getStatus());
    }

    @Test
    public void stoppedJobClearsTheInProgressFlag() throws Exception {
        app.setGeofenceNearbyUrl(new ServerClient(null).buildNearbyInvoiceUrl(AppDriver.checkIn(101, FORM),
                Collections.singletonMap("store", 101L)));
        AppDriver.setInForeground(false);
        NearbyJobService service = Robolectric.buildService(NearbyJobService.class).create().get();
        // The server's monitor is released only at the end of this block, so its answer, and the
        // clearing of the flag, come only after onStopJob.
        synchronized (server) { // the server answers only after the system stops the job
            service.onStartJob(null);
            assertTrue(AppDriver.pumpUntil(app::isGeofenceInProgress, 5000));
            // A false return asks the system not to reschedule the job. The flag must still be
            // cleared once the held request ends.
            assertFalse(service.onStopJob(null));
        }
        assertTrue(AppDriver.pumpUntil(() -> !app.isGeofenceInProgress(), 10000));
    }

    @Test
    public void jobWithoutUsableFenceChangesNothing() {
        // Loads a stored state that has no nearby URL.
        app.initialize(null);
        AppDriver.setInForeground(false);
        assertTrue(runJob()); // no nearby URL kept: nothing is sent, the job still finishes
        app.setGeofenceNearbyUrl(new ServerClient(null).buildNearbyInvoiceUrl(9999,
                Collections.singletonMap("store", 101L)));
        assertTrue(runJob()); // unknown invoice: the server answers Not found (404)
        // A failed report leaves the status WAITING, and it still clears the in-progress flag and
        // the kept URL.
        assertEquals(EntryStatus.WAITING.ordinal(), app.getGuest().getStatus());
        assertFalse(app.isGeofenceInProgress());
        assertNull(app.getGeofenceNearbyUrl());
    }
}
