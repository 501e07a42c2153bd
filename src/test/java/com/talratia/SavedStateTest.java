package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.LocatorActivity;
import com.talratia.lifelabs.R;
import com.talratia.services.ServerClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

/** Job 19: guest, search, address cache and category info survive a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class SavedStateTest {
    /**
     * The fetch point both searching tests expect once the test geocoder shadow has resolved their
     * address query.
     */
    static final LatLng BLOOR_WEST = new LatLng(43.6496, -79.4840);

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
    }

    @After
    public void tearDown() {
        AppDriver.stopServer();
    }

    static SharedPreferences prefs() {
        // The same preferences file the app reads. Tests write to it with commit() so the values
        // are on disk before the next app object loads them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE);
    }

    /** A new app object on the same preferences, as after the process was restarted. */
    static NCIApp restart() throws Exception {
        NCIApp again = new NCIApp();
        // attachBaseContext is protected in ContextWrapper, so reflection is used to reach it.
        // ContextWrapper forwards calls such as getSharedPreferences to this base context, and the
        // new object has no base context until this call.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(again, RuntimeEnvironment.getApplication().getBaseContext());
        // The context must be attached first; the assertions after each restart read the state
        // restored by this call.
        again.initialize(null);
        return again;
    }

    @Test
    public void guestSearchAndCategoryInfoSurviveRestart() throws Exception {
        LocatorActivity locator = LocatorTest.openLocator(0).get();
        LocatorTest.search(locator, "Bloor West Village");
        LocatorTest.awaitStores(locator, 104);
        // The invoice number returned for this check-in is what the restarted app must report as
        // the guest's queue id.
        long invoice = AppDriver.checkInGuest(AppDriver.selectStore(101), "{\"name\":\"Ann\",\"products\":[1011]}");

        // Every check from here reads the second app object, never the first.
        NCIApp again = restart();
        assertEquals(101, again.getGuest().getStoreId());
        assertEquals(invoice, again.getGuest().getQueueId());
        assertEquals(LocatorTest.STORE_101, again.getGuestStoreLatLng());
        assertEquals("Bloor West Village", again.getSearchQuery());
        assertEquals(NCIApp.FetchMode.MANUAL_ADDRESS, again.getFetchMode());
        assertEquals(BLOOR_WEST, again.getFetchPoint());

        // Without the server, the category info comes from the copy kept on the device.
        assertTrue(again.getInfoFor(null).getServiceFilters(null).isEmpty());
        // The URL is taken before the server stops, so the client points at a port where nothing
        // listens and the fetch fails rather than reaching any host.
        String deadUrl = AppDriver.baseUrl();
        AppDriver.stopServer();
        ServerClient.defaultBaseUrl = deadUrl;
        again.fetchInfo(again.createApiClient());
        // The test polls for up to 60 seconds until the four stored service filters appear.
        // infoFetched must still be false afterwards, because the server fetch failed.
        assertTrue(AppDriver.pumpUntil(() -> again.getInfoFor(null).getServiceFilters(null).size() == 4, 60000));
        assertFalse(again.infoFetched);
    }

    /** On restart the locator takes up the saved address search (an automatic one as manual). */
    @Test
    public void restartResumesSavedAddressSearch() {
        // An automatic search is saved with a different point from BLOOR_WEST. On restart the
        // search box must show the saved query, the mode must read as manual, and after the stores
        // load the point must be the one geocoded for that query.
        prefs().edit().putString("SearchQueryKey", "Bloor West Village")
                .putString("FetchModeKey", "AUTO_ADDRESS")
                .putString("FetchPointKey", LocatorTest.json(new LatLng(43.6532, -79.3832))).commit();
        LocatorActivity locator = LocatorTest.openLocator(0).get();
        assertEquals("Bloor West Village", ((EditText) locator.findViewById(R.id.searchBox)).getText().toString());
        assertEquals(NCIApp.FetchMode.MANUAL_ADDRESS, LocatorTest.app().getFetchMode());
        LocatorTest.awaitStores(locator, 104);
        assertEquals(BLOOR_WEST, LocatorTest.app().getFetchPoint());
    }

    /** A saved address cache loads and stays; one that cannot be read is dropped. */
    @Test
    public void addressCacheKeptUnlessUnreadable() throws Exception {
        // The cache holds two arrays, queries and locations, each with one entry here; the
        // location is written in the same JSON form LocatorTest.json produces.
        String cache = new JSONObject().put("QueryCacheKey", new JSONArray().put("Bloor West Village"))
                .put("LocationCacheKey", new JSONArray().put(new JSONArray(LocatorTest.json(BLOOR_WEST))))
                .toString();
        prefs().edit().putString("AddressCacheKey", cache).commit();
        // Saving straight after loading must write back exactly the same string, which shows every
        // entry was read.
        restart().saveAddressCache();
        assertEquals(cache, prefs().getString("AddressCacheKey", null));

        // This cache has queries but no LocationCacheKey array. It cannot be read, so the restart
        // alone must remove the key.
        prefs().edit().putString("AddressCacheKey", "{\"QueryCacheKey\":[\"Bloor West Village\"]}").commit();
        restart();
        assertNull(prefs().getString("AddressCacheKey", null));
    }
}
