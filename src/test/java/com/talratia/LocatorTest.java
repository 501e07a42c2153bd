/*
 * Drives the store locator against the check-in server, which setUp starts and tearDown stops for
 * each test. The static helpers reach the locator as a user does, through Splash and the visit
 * type list. They then read its map fragment, wait for store markers, type searches, call the
 * server over HTTP as another client would, and seed the saved preferences of a guest who checked
 * in earlier. Time is advanced by pumping, so the 30 s refresh, the location timeout and the
 * status polls run without real waiting. GeocoderShadow answers the address lookups made by the
 * searches.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talratia.activities.CheckIn;
import com.talratia.activities.CheckInConfirmation;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.StoreInfo;
import com.talratia.activities.StoreMapFragment;
import com.talratia.activities.VisitType;
import com.talratia.lifelabs.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Jobs 3 (locator search), 4 (marker taps) and 13 (guest status and arrival on the locator). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class LocatorTest {
    static final LatLng STORE_101 = new LatLng(43.6487, -79.3976);

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    static NCIApp app() {
        return (NCIApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the app from Splash, picks the visit type at the index and opens the locator. */
    static ActivityController<LocatorActivity> openLocator(int visitType) {
        // follow is given up to 60 s to reach the VisitType screen. The caller's index is the list
        // position clicked, and the intent that click starts is built into the locator and taken
        // through create, start and resume by setup.
        AppDriver.startSplash(StartTest.launcher());
        VisitType list = AppDriver.follow(60000);
        shadowOf((ListView) list.findViewById(R.id.visitTypeListView)).performItemClick(visitType);
        return Robolectric.buildActivity(LocatorActivity.class, AppDriver.nextStarted()).setup();
    }

    static StoreMapFragment map(LocatorActivity locator) {
        return (StoreMapFragment) locator.getFragmentManager().findFragmentById(R.id.map);
    }

    static GoogleMap googleMap(LocatorActivity locator) {
        // A one-element array carries the map out of the lambda, since a lambda cannot assign a
        // local. The map is read right after withMap returns, so this gives a map only when the
        // callback runs at once, and null otherwise.
        GoogleMap[] map = new GoogleMap[1];
        map(locator).withMap(m -> map[0] = m);
        return map[0];
    }

    static void awaitStores(LocatorActivity locator, long... ids) {
        // Every requested id must have a marker before the wait ends. One missing id makes the
        // check false, and with no ids it is true at once.
        assertTrue("store markers", AppDriver.pumpUntil(() -> {
            for (long id : ids) {
                if (map(locator).getMarker(id) == null) {
                    return false;
                }
            }
            return true;
        }, 60000));
    }

    static void search(LocatorActivity locator, String query) {
        // Requesting search first puts the box on screen with focus, and the editor action then
        // acts as the keyboard's search key.
        locator.onSearchRequested();
        EditText box = locator.findViewById(R.id.searchBox);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    static String json(LatLng point) {
        // Each coordinate is written as the raw 64-bit pattern of its double, not as a decimal, so
        // 43.6487 goes in as a long and comes back bit for bit through Double.longBitsToDouble.
        return new JSONArray().put(Double.doubleToRawLongBits(point.latitude))
                .put(Double.doubleToRawLongBits(point.longitude)).toString();
    }

    /** Calls the server stand-in as another client would; returns its JSON answer. */
    static JSONObject call(String method, String path, String body) throws Exception {
        // A body is written only when one is given, and setDoOutput has to come before the output
        // stream is opened. Reading the input stream throws for an error status such as 404, so
        // this helper suits only calls the server answers successfully, and with a JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A guest checked in earlier (as saved by the app), whose last search was at their store. */
    static void saveCheckedInGuest(long store, long invoice, LatLng storeLocation) {
        // commit writes synchronously, so the guest's store, invoice and last search point are in
        // place before the locator opens and reads them.
        app().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE).edit()
                .putLong("GuestStoreIdKey", store).putLong("GuestInvoiceKey", invoice)
                .putString("GuestStoreLatlngKey", json(storeLocation))
                .putString("FetchPointKey", json(storeLocation))
                .putString("FetchModeKey", "MANUAL_LOCATION").commit();
    }

    /** Job 3: a typed address is geocoded, stores near it shown as markers, refreshed every 30 s. */
    @Test
    public void typedAddressSearchShowsStoresAndRefreshes() throws Exception {
        LocatorActivity locator = openLocator(0).get();
        search(locator, "Bloor West Village");
        awaitStores(locator, 101, 102, 103, 104, 105);
        // The point is what GeocoderShadow returns for this query, and a typed search is recorded
        // as a manual address search.
        assertEquals(new LatLng(43.6496, -79.4840), app().getFetchPoint());
        assertEquals("Bloor West Village", app().getSearchQuery());
        assertEquals(NCIApp.FetchMode.MANUAL_ADDRESS, app().getFetchMode());
        assertEquals(6, googleMap(locator).getMarkers().size()); // five stores and the search pin

        // The marker object is kept so that a redrawn marker can be told from the old one. The new
        // check-in changes store 101's wait, yet at 29 s no refresh has run. The extra 1.1 s
        // passes the 30 s mark, after which the marker must be replaced and the search counts as
        // automatic.
        Marker before = map(locator).getMarker(101);
        call("PUT", "/invoice/public?store=101", "{\"name\":\"Ann\",\"products\":[1011]}"); // its wait grows
        AppDriver.pump(29000);
        assertSame(before, map(locator).getMarker(101));
        AppDriver.pump(1100);
        assertTrue(AppDriver.await(() -> map(locator).getMarker(101) != before, 60000));
        assertEquals(NCIApp.FetchMode.AUTO_ADDRESS, app().getFetchMode());
    }

    /** Job 3: the current location button searches near the device's location. */
    @Test
    public void currentLocationSearch() {
        ActivityController<LocatorActivity> controller = openLocator(0);
        LocatorActivity locator = controller.get();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locator.findViewById(R.id.currentLocationButton).performClick();
        AppDriver.pump(500);
        controller.pause().stop().restart().start().resume(); // away and back: the search goes on
        AppDriver.pump(500);
        // A network fix near store 105 completes the search started before the pause and resume,
        // so that store's marker appears and the fix becomes the search point.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(43.768);
        here.setLongitude(-79.413);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(here);
        awaitStores(locator, 105);
        assertEquals(new LatLng(43.768, -79.413), app().getFetchPoint());
        assertEquals(NCIApp.FetchMode.MANUAL_LOCATION, app().getFetchMode());

        // A suspended connection ends the search: the button starts another, which times out.
        locator.findViewById(R.id.currentLocationButton).performClick();
        AppDriver.pump(500);
        // Cause 1 is the suspension reason. String.valueOf turns a missing toast into the text
        // null instead of throwing while polling.
        locator.onConnectionSuspended(1);
        locator.findViewById(R.id.currentLocationButton).performClick();
        assertTrue(AppDriver.pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .contains("(timed out)"), 20000));
    }

    /** Job 3: the search box takes focus, Back leaves it; the back arrow (visit types) goes back. */
    @Test
    public void searchBoxAndBackArrow() {
        LocatorActivity locator = openLocator(0).get();
        EditText box = locator.findViewById(R.id.searchBox);
        locator.onSearchRequested();
        assertTrue(box.hasFocus());
        // The Back key is consumed before the input method handles it, which clears the box's
        // focus instead of leaving the screen.
        assertTrue(box.onKeyPreIme(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(box.hasFocus());
        View arrow = locator.findViewById(R.id.searchBarBackButton);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        arrow.performClick();
        assertTrue(locator.isFinishing());
    }

    /** Search problems are told for the user's own searches; failed refreshes stay silent. */
    @Test
    public void searchProblemsToldOnlyForUserSearches() throws Exception {
        LocatorActivity locator = openLocator(0).get();
        search(locator, "Nowhere Special");
        // Two queries end in an Unable to find toast and the third in a no stores message.
        // startsWith is used because the text goes on after the quoted query.
        assertTrue(AppDriver.pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Unable to find 'Nowhere Special'"), 60000));
        search(locator, "No Service");
        assertTrue(AppDriver.pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Unable to find 'No Service'"), 60000));
        search(locator, "Vancouver");
        assertTrue(AppDriver.pumpUntil(() -> "No stores found near search location"
                .equals(ShadowToast.getTextOfLatestToast()), 60000));

        search(locator, "Toronto");
        awaitStores(locator, 101);
        // The toast record is cleared so that the null check sees only what the 35 s of pumping
        // produce. That span includes a 30 s refresh, which fails against the stopped server
        // without a toast, while the typed search after it does show the error message.
        ShadowToast.reset();
        AppDriver.stopServer();
        AppDriver.pump(35000); // the refresh fails
        assertNull(ShadowToast.getTextOfLatestToast());
        search(locator, "Bloor West Village");
        assertTrue(AppDriver.pumpUntil(() -> app().getString(R.string.search_error_message)
                .equals(ShadowToast.getTextOfLatestToast()), 60000));
    }

    /** Job 4: a tap opens CheckIn (open store), StoreInfo (otherwise) or CheckInConfirmation. */
    @Test
    public void markerTapRouting() {
        ActivityController<LocatorActivity> controller = openLocator(0);
        LocatorActivity locator = controller.get();
        search(locator, "Toronto");
        awaitStores(locator, 101, 102, 103, 104, 105);
        GoogleMap map = googleMap(locator);

        // Every intent started so far, the location permission request included, is drained so
        // that the next nextStarted sees only the tap's intent.
        while (AppDriver.nextStarted() != null) { } // the location permission request
        map.clickMarker(map(locator).getMarker(101));
        assertEquals(CheckIn.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertEquals(101, app().getSelectedLocation().getStoreId());
        map.clickMarker(map(locator).getMarker(104)); // one tap per resume
        assertNull(AppDriver.nextStarted());

        controller.pause().resume();
        map.clickMarker(map(locator).getMarker(105)); // check-in disabled
        assertEquals(StoreInfo.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        // With store 101 and a queue id, that store becomes the guest's own, so tapping it opens
        // the confirmation in cancel mode, while another open store goes to StoreInfo.
        app().getGuest().setStoreId(101);
        app().getGuest().setQueueId(1001);
        controller.pause().resume();
        map.clickMarker(map(locator).getMarker(101));
        Intent own = AppDriver.nextStarted();
        assertEquals(CheckInConfirmation.class.getName(), own.getComponent().getClassName());
        assertTrue(own.getBooleanExtra("CancelMode", false));
        controller.pause().resume();
        map.clickMarker(map(locator).getMarker(104)); // open, but the guest is already in a line
        assertEquals(StoreInfo.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    /** Job 13: the guest's status is polled; arrival panel, confirm, and a voided visit ends it. */
    @Test
    public void guestStatusPolledWithArrivalPanel() throws Exception {
        long invoice = AppDriver.checkIn(101, "{\"name\":\"Ann\",\"products\":[1011]}");
        saveCheckedInGuest(101, invoice, STORE_101);
        LocatorActivity locator = openLocator(0).get();
        Button confirm = locator.findViewById(R.id.confirmArrival);
        assertTrue(AppDriver.pumpUntil(() -> confirm.getVisibility() == View.VISIBLE, 60000));
        assertEquals("Confirm your arrival at Northway Labs", confirm.getText().toString());
        assertTrue(AppDriver.pumpUntil(() -> app().getGuest().getWaitMinutes() > 0, 60000));

        // Confirming marks the guest nearby: the tracker replaces the button and status 1 is saved
        // under GuestStatusKey.
        confirm.performClick();
        View tracker = locator.findViewById(R.id.arrivalTrackerView);
        assertTrue(AppDriver.pumpUntil(() -> tracker.getVisibility() == View.VISIBLE, 60000));
        assertEquals(View.GONE, confirm.getVisibility());
        assertTrue(app().getGuest().isNearby());
        assertEquals(1, app().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE)
                .getInt("GuestStatusKey", 0));

        // After the invoice is voided, a poll within 45 s must clear the queue id, hide the
        // tracker and save invoice 0. The default of -1 tells a reset value from a missing key.
        call("GET", "/invoice/" + invoice + "/void/public", null);
        assertTrue(AppDriver.pumpUntil(() -> app().getGuest().getQueueId() == 0, 45000));
        assertEquals(View.GONE, tracker.getVisibility());
        assertEquals(0, app().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE)
                .getLong("GuestInvoiceKey", -1));
    }

    /** Job 13 rules: a store that invites only after confirmed arrival never offers the button. */
    @Test
    public void confirmBeforeInviteStoreShowsTrackerOnlyOnceConfirmed() throws Exception {
        StartTest.startServerWith(data -> { // store 102 open around the clock
            // The hours of the second entry in the stores array become 00:00 to 24:00 on every
            // day, so store 102 is open whatever the clock reads.
            JSONObject hours = data.optJSONArray("stores").optJSONObject(1).optJSONObject("hours");
            for (String day : new String[] {"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
                hours.put(day, new JSONArray().put("00:00").put("24:00"));
            }
        });
        LatLng store102 = new LatLng(43.706, -79.3984);
        long invoice = AppDriver.checkIn(102, "{\"name\":\"Bo\",\"phone\":\"4165550101\",\"products\":[1021]}");
        saveCheckedInGuest(102, invoice, store102);
        LocatorActivity locator = openLocator(0).get();
        awaitStores(locator, 102);
        AppDriver.pump(2000);
        assertTrue(app().getGuest().canMessage());
        View tracker = locator.findViewById(R.id.arrivalTrackerView);
        assertEquals(View.GONE, locator.findViewById(R.id.confirmArrival).getVisibility());
        assertEquals(View.GONE, tracker.getVisibility());

        // An empty POST reports the invoice nearby, as the geofence would. Once this is polled,
        // the guest's status is 2 and the tracker shows.
        call("POST", "/invoice/" + invoice + "/nearby/public", ""); // arrival seen by the geofence
        assertTrue(AppDriver.pumpUntil(() -> tracker.getVisibility() == View.VISIBLE, 45000));
        assertEquals(2, app().getGuest().getStatus());
    }
}
