package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.talratia.activities.LocatorActivity;
import com.talratia.activities.Splash;
import com.talratia.activities.VisitType;
import com.talratia.lifelabs.R;
import com.talratia.services.ServerClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 1 (start from Splash) and 2 (visit type). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    /**
     * An explicit intent to Splash, shaped like a home screen launch; tests add extras to it where
     * needed.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Splash.class));
    }

    /**
     * The cast holds because the Robolectric application here is the app's own NCIApp, whose
     * fields the screens write.
     */
    static NCIApp app() {
        return (NCIApp) RuntimeEnvironment.getApplication();
    }

    /** Job 1: Splash loads the branding, fetches the category info, then lists its visit types. */
    @Test
    public void splashFetchesInfoThenOpensVisitType() {
        AppDriver.startSplash(launcher());
        // follow is given up to 60 seconds, and the activity it returns is used as the VisitType
        // screen.
        VisitType visitType = AppDriver.follow(60000);
        assertTrue(app().infoFetched);
        ListView list = visitType.findViewById(R.id.visitTypeListView);
        assertEquals(4, list.getAdapter().getCount());
        // Index 2 is the third of the four filters in the server data; the filter test below
        // clicks the same row.
        assertEquals("ECG", list.getAdapter().getItem(2));
    }

    /** Job 1: a launch extra may not point the app at another host; the configured server stays. */
    @Test
    public void urlBaseOfAnotherHostIsIgnored() {
        // The .invalid domain never resolves. The check therefore rests on the client's base URL,
        // which must still be the local server's, and on reaching VisitType.
        AppDriver.startSplash(launcher().putExtra("urlBase", "http://elsewhere.invalid:8089"));
        assertEquals(AppDriver.baseUrl(), ServerClient.defaultBaseUrl);
        assertTrue(AppDriver.follow(60000) instanceof VisitType);
    }

    /** Starts the server stand-in on a copy of its data, changed by the given edit. */
    static void startServerWith(DataEdit edit) throws Exception {
        // The data file is read fresh on each call, so edits land only in a temporary copy, which
        // is deleted when the JVM exits.
        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(new File("stubs/server/data.json").toPath()), StandardCharsets.UTF_8));
        edit.accept(data);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set only around the start call and cleared in finally, so a failed start
        // does not leave later starts on edited data.
        System.setProperty("checkin.server.data", file.getPath());
        try {
            AppDriver.startServer();
        } finally {
            System.clearProperty("checkin.server.data");
        }
    }

    /**
     * Used instead of java.util.function.Consumer because JSON edits can throw checked exceptions
     * such as JSONException.
     */
    interface DataEdit {
        void accept(JSONObject data) throws Exception;
    }

    /** Job 1: with no visit types in the category info, Splash opens the locator. */
    @Test
    public void splashOpensLocatorWithoutVisitTypes() throws Exception {
        // Removing serviceFilters from the category entry leaves Splash with no visit types to
        // list.
        startServerWith(data -> data.optJSONObject("categoryInfo").optJSONObject("lifelabs")
                .remove("serviceFilters"));
        AppDriver.startSplash(launcher());
        assertTrue(AppDriver.follow(60000) instanceof LocatorActivity);
    }

    /** Job 1: no server: after its retries Splash shows an error dialog whose retry recovers. */
    @Test
    public void noServerShowsRetryDialog() throws Exception {
        // The port of the stopped server is kept so Splash is sent to a URL where nothing listens.
        String deadUrl = AppDriver.baseUrl();
        AppDriver.stopServer();
        Robolectric.buildActivity(Splash.class, launcher().putExtra("urlBase", deadUrl)).setup();
        // Ten seconds of pumping covers Splash's failed attempts before the dialog is expected.
        AppDriver.pump(10000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.search_error_message),
                shadowOf(dialog).getMessage().toString());
        // While the dialog shows, no activity may have started and the info must still be
        // unfetched.
        assertNull(AppDriver.nextStarted());
        assertFalse(app().infoFetched);

        // The server comes back before the positive button is clicked, so the retry can succeed
        // and lead on to VisitType.
        AppDriver.startServer();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.await(() -> app().infoFetched, 60000);
        assertTrue(AppDriver.follow(60000) instanceof VisitType);
    }

    /** Job 2: the chosen visit type is kept and sent with the store search (ECG: 101, 103, 104). */
    @Test
    public void visitTypeChoiceFiltersStoreSearch() {
        // The saved query makes the locator search on open, so its markers show the filter at
        // work.
        app().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).edit()
                .putString("SearchQueryKey", "Toronto").commit();
        AppDriver.startSplash(launcher());
        VisitType visitType = AppDriver.follow(60000);
        ListView list = visitType.findViewById(R.id.visitTypeListView);
        // Row 2 is the ECG entry checked in the first test.
        shadowOf(list).performItemClick(2);
        assertEquals("ECG", app().selectedVisitType);
        LocatorActivity locator = AppDriver.follow(60000);
        LocatorTest.awaitStores(locator, 101, 103, 104);
        // Stores 102 and 105 are outside the ECG results, so the map has no marker for them.
        assertNull(LocatorTest.map(locator).getMarker(102));
        assertNull(LocatorTest.map(locator).getMarker(105));
    }

    /** Job 2: a linked check-in less than 6 hours old skips the list with its visit type. */
    @Test
    public void recentLinkedCheckInSkipsVisitType() {
        // A guest linked to store 101 with invoice 1001 and visit type Other, checked in an hour
        // ago, is inside the six hour window.
        app().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).edit()
                .putLong("GuestStoreIdKey", 101).putLong("GuestInvoiceKey", 1001)
                .putString("LastFilterTypeKey", "Other")
                .putLong("CheckInTimeKey", System.currentTimeMillis() - 3600_000L).commit();
        AppDriver.startSplash(launcher());
        AppDriver.follow(60000);
        Intent next = AppDriver.nextStarted();
        assertEquals(LocatorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Other", app().selectedVisitType);

        // Older than 6 hours, or not linked: the list stays.
        app().selectedVisitType = null;
        // Seven hours is past the window, so this launch of VisitType must not start the locator.
        app().getGuest().setCheckInTime(System.currentTimeMillis() - 7 * 3600_000L);
        AppDriver.launch(new Intent(app(), VisitType.class));
        app().getGuest().setCheckInTime(System.currentTimeMillis());
        // A queue id of zero unlinks the guest even though the check-in time is fresh.
        app().getGuest().setQueueId(0);
        AppDriver.launch(new Intent(app(), VisitType.class));
        // Neither of the two launches may start an activity or set a visit type.
        assertNull(AppDriver.nextStarted());
        assertNull(app().selectedVisitType);
    }
}
