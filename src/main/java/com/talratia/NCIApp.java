/*
 * Holds the app's process-wide state for a guest checking in to a store's wait list, and persists
 * it in one private SharedPreferences file. initialize loads branding first, then guest, search
 * and address-cache state from preferences. Setters and save methods write that state back, most
 * of them with synchronous commits. Geofence flags, the nearby URL and hadGeofence live only in
 * preferences, so they survive process restarts, while addGeofence and removeGeofence keep them in
 * step with the platform GeofencingClient. fetchInfo downloads branding per category, merges it
 * into a cached JSON blob and rebuilds infoByCategory on the main thread.
 */
package com.talratia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.ServerCallback;
import app.common.ServerResult;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.talratia.lifelabs.R;
import com.talratia.model.Branding;
import com.talratia.model.Employee;
import com.talratia.model.ServiceOption;
import com.talratia.model.Store;
import com.talratia.model.Utils;
import com.talratia.model.WaitListEntry;
import com.talratia.activities.LocatorActivity;
import com.talratia.activities.NciFirebaseMessagingService;
import com.talratia.services.GeofenceBroadcastReceiver;
import com.talratia.services.ServerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCIApp extends Application {
    /**
     * Tracks how the store search was started; each manual mode has an auto counterpart, and the
     * two conversion methods map between the pairs.
     */
    public enum FetchMode {
        MANUAL_ADDRESS, MANUAL_LOCATION, AUTO_ADDRESS, AUTO_LOCATION;

        /**
         * True only for AUTO_ADDRESS and AUTO_LOCATION, since toAuto returns itself only for
         * those; e.g. MANUAL_ADDRESS.toAuto() is AUTO_ADDRESS, which is not equal, so the result
         * is false.
         */
        public boolean isAutoVariant() {
            return this == toAuto();
        }

        public FetchMode toAuto() {
            // Constants already in auto form fall out of the switch and are returned unchanged, so
            // calling toAuto twice gives the same result as calling it once.
            switch (this) {
                case MANUAL_ADDRESS:
                    return AUTO_ADDRESS;
                case MANUAL_LOCATION:
                    return AUTO_LOCATION;
            }
            return this;
        }

        public FetchMode toManual() {
            // Mirror of toAuto: AUTO_LOCATION becomes MANUAL_LOCATION, and manual constants come
            // back unchanged.
            switch (this) {
                case AUTO_ADDRESS:
                    return MANUAL_ADDRESS;
                case AUTO_LOCATION:
                    return MANUAL_LOCATION;
            }
            return this;
        }
    }

    /**
     * One request id is used when adding and when removing, in addGeofence, removeGeofence and
     * resetLocatorState, so every call here targets the same fence.
     */
    public static String geofenceRequestId = "com.talratia.geofence";
    /**
     * Read once when the class loads, so changing the log level for the ResidOverride tag takes
     * effect only after the process restarts.
     */
    private static final boolean logResidOverride = Log.isLoggable("ResidOverride", Log.VERBOSE);
    private SharedPreferences preferences;
    private Store selectedLocation;
    private LatLng fetchPoint;
    private String searchQuery;
    public ArrayList<Bitmap> bitmaps;
    /**
     * Final so that callers of getSelectedProducts keep seeing the live set; setSelectedProducts
     * replaces its contents, not the reference.
     */
    private final Set<ServiceOption> selectedProducts = new HashSet<>();
    private WaitListEntry guest;
    /**
     * Only saveAddressCache reads this flag; while it is false that method writes nothing.
     */
    private boolean addressCacheDirty;
    private LruCache<String, LatLng> addressCache;
    /**
     * Zero until the first fetch, so the first throttleInfoFetch call always passes the
     * five-minute check.
     */
    private long lastInfoFetchTime;
    /**
     * Default for a fresh install; loadSearchState uses its name as the fallback when no
     * FetchModeKey is saved.
     */
    private FetchMode fetchMode = FetchMode.MANUAL_ADDRESS;
    private Employee employeeRequest;

    private Date appointmentTime;
    private boolean checkedIn;
    /**
     * Guards initialize so the preference loads run only once per process.
     */
    private boolean guestStateLoaded = false;
    /**
     * Set by the constructor; getInstance returns null until Android has created the Application.
     */
    private static NCIApp instance;

    private LatLng guestStoreLatLng;

    /**
     * Static so it can be used without the application instance; it checks only fine location, and
     * background location is checked separately on Android 10 and later.
     */
    public static boolean hasFineLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android instantiates the Application once per process, so the static instance refers to that
     * single object.
     */
    public NCIApp() {
        instance = this;
    }

    public static NCIApp getInstance() {
        return instance;
    }
    public String selectedVisitType;
    /**
     * Held so that resetLocatorState and refreshLocator can ask the screen to redraw its arrival
     * state; both check it for null before use.
     */
    public LocatorActivity locatorActivity;
    @SuppressLint("ApplySharedPref")
    private void loadAddressCache() {
        // Holds at most 5 entries, because LruCache counts each entry as size 1 unless sizeOf is
        // overridden; adding a sixth query drops the least recently used one.
        addressCache = new LruCache<>(5);
        SharedPreferences p = getPreferences();
        // The cache is stored as one JSON object with two parallel arrays, queries and
        // coordinates, matched by index; saveAddressCache writes the same shape.
        String serialMap = p.getString("AddressCacheKey", null);
        if (serialMap == null) return;
        try {
            JSONObject w = new JSONObject(serialMap);
            JSONArray keyList = w.getJSONArray("QueryCacheKey");
            JSONArray valueList = w.getJSONArray("LocationCacheKey");
            // If the arrays differ in length the pairs cannot be matched, so nothing is loaded and
            // the cache starts empty while the stored string stays.
            if (keyList.length() == valueList.length()) {
                for (int i = 0; i < keyList.length(); i++) {
                    addressCache.put(keyList.getString(i), parseLatLng(valueList.getJSONArray(i)));
                }
            }
        }
        catch (JSONException e) {
            Log.w("NCIApp", "Lost cache");
            // Unparseable data is deleted so the next launch does not hit the same error; commit
            // writes synchronously before returning.
            p.edit().remove("AddressCacheKey").commit();
        }
    }

    private void loadGuestState() {
        SharedPreferences prefs = getPreferences();
        // A fresh entry is filled from preferences each time; missing keys fall back to zero ids,
        // the WAITING status and false flags.
        guest = new WaitListEntry();
        guest.setExtras(loadMap("GuestFormValues"));
        guest.setStoreId(prefs.getLong("GuestStoreIdKey", 0L));
        guest.setQueueId(prefs.getLong("GuestInvoiceKey", 0L));
        // Status is stored as an enum ordinal, so reordering EntryStatus would change the meaning
        // of values already saved.
        guest.setStatus(prefs.getInt("GuestStatusKey", WaitListEntry.EntryStatus.WAITING.ordinal()));
        guest.setCanMessage(prefs.getBoolean("GuestCanMessageKey", false));
        guest.setAppointmentTime(Utils.parseDateTime(prefs.getString("GuestAppointmentTimeKey", null)));
        guest.setComment(prefs.getString("GuestEmployeeNameKey", null));
        // The display name is kept under LastFilterTypeKey and the disclosure flag under
        // GuestDidDenyBackgroundKey, the same keys saveGuestState writes; renaming a key would
        // drop the values already stored.
        guest.setDisplayName(prefs.getString("LastFilterTypeKey", null));
        guest.setCheckInTime(prefs.getLong("CheckInTimeKey", 0L));
        guest.setDisclosureAccepted(prefs.getBoolean("GuestDidDenyBackgroundKey", false));


        // Goes through loadLatLng, which deletes the key and returns null if the stored
        // coordinates cannot be parsed.
        guestStoreLatLng = loadLatLng("GuestStoreLatlngKey", null);
    }

    private void loadSearchState() {
        SharedPreferences p = getPreferences();
        searchQuery = p.getString("SearchQueryKey", null);
        // The current mode's name is the fallback, so MANUAL_ADDRESS is used when nothing was
        // saved; a stored string that is not a constant name makes valueOf throw.
        fetchMode = FetchMode.valueOf(p.getString("FetchModeKey", fetchMode.toString()));
        fetchPoint = loadLatLng("FetchPointKey", null);
    }

    private void mergeCategoryInfo(JSONObject categoryInfo) {
        // Top-level entries of the new info overwrite same-named ones in the cache, and categories
        // absent from the new response keep their cached value; with no usable cache, the new
        // object is saved as is.
        JSONObject cachedInfo = loadCachedCategoryInfo();
        if (cachedInfo == null) {
            saveCategoryInfo(categoryInfo);
        } else {
            copyJsonEntries("InfoMap", categoryInfo, cachedInfo);
            saveCategoryInfo(cachedInfo);
        }
    }

    @SuppressLint("ApplySharedPref")
    private void saveCategoryInfo(JSONObject all) {
        getPreferences().edit().putString("CategoryInfo", all.toString()).commit();
    }

    /**
     * Shallow copy of each top-level key that replaces any existing entry in the target; a JSON
     * failure is treated as fatal and rethrown as an Error.
     */
    private void copyJsonEntries(String tag, JSONObject from, JSONObject to) {
        try {
            Iterator<String> keys = from.keys();
            while (keys.hasNext()) {
                String entry = keys.next();
                to.put(entry, from.get(entry));
            }
        }
        catch (JSONException e) {
            Log.wtf(tag, "error copying json entries", e);
            throw new Error("error copying json entries", e);
        }
    }

    private JSONObject loadCachedCategoryInfo() {
        String all = getPreferences().getString("CategoryInfo", null);
        // A missing string and an unparseable one both give null, and a bad string stays in
        // preferences until mergeCategoryInfo replaces it.
        if (all == null) {
            return null;
        }

        JSONObject mapsMap;
        try {
            mapsMap = new JSONObject(all);
        }
        catch (JSONException e) {
            Log.d("InfoMap", "cached maps are invalid");
            return null;
        }

        return mapsMap;
    }

    private void addGeofence(final ServerClient api, final Store store) {
        // Does nothing while preferences mark a geofence as active, so that flag must be cleared
        // before the fence can be replaced.
        if (isGeofenceActive()) { return; }
        if (store == null) { return; }

        // The nearby URL, built from the current queue id and guest fields, is stored in
        // preferences before registration starts.
        setGeofenceNearbyUrl(api.buildNearbyInvoiceUrl(guest.getQueueId(), guest.toMap()));
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(geofenceRequestId);
        // The fence is a 100-metre circle around the store that expires after 6 hours, which is
        // 1000 × 60 × 60 × 6 = 21,600,000 ms.
        final float geofence_radius = 100.0f;
        builder.setCircularRegion(store.getLocation().latitude, store.getLocation().longitude, geofence_radius);
        long SIX_HOURS_IN_MILLIS = 1000L * 60L * 60L * 6L;
        builder.setExpirationDuration(SIX_HOURS_IN_MILLIS);

        builder.setTransitionTypes(1);
        final Geofence geofence = builder.build();
        GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
        requestBuilder.setInitialTrigger(1);
        requestBuilder.addGeofence(geofence);

        GeofencingRequest request = requestBuilder.build();
        Intent intent = new Intent(this, GeofenceBroadcastReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent to
        // GeofenceBroadcastReceiver and updates its extras instead of creating a second one.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationServices.getGeofencingClient(this).addGeofences(request, pending).addOnSuccessListener(new OnSuccessListener<Void>() {
                   @Override
                   public void onSuccess(Void aVoid) {
                       if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {
                           Log.i(GeofenceBroadcastReceiver.TAG, "Geofence added successfully");
                       }
                       // The active and had-geofence flags are set only after the platform
                       // confirms; a failure only logs, so isGeofenceActive stays false and
                       // checkGeofence can try again.
                       setGeofenceActive(true);
                       setHadGeofence(true);
                   }
               }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {
                    Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error adding");
                }
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    private JSONObject getCachedInfo(String category) {
        JSONObject all = loadCachedCategoryInfo();
        return all == null ? null : all.optJSONObject(category);
    }

    private @NonNull SharedPreferences getPreferences() {
        // Opened lazily and then kept, so all reads and writes go to the one private
        // NetCheckInSettings file.
        if (preferences == null) {
            preferences = getSharedPreferences("NetCheckInSettings", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public LatLng getFetchPoint() {
        return fetchPoint;
    }

    public synchronized void initialize(Activity activity) {
        // Synchronized and guarded by guestStateLoaded, so concurrent or repeated calls load the
        // state only once.
        if (guestStateLoaded) return;

        // Branding must load first, because getServerConfig, used on the next line and by
        // isTestMode, returns Branding.instance.
        Branding.load(getResources());
        // With PHI enabled, ServerClient debugging is turned off; the same flag makes isTestMode
        // true, which stops guest and search state from being saved.
        if (getServerConfig().isPhiEnabled()) {
            ServerClient.DEBUG = false;
        }
        loadGuestState();
        loadSearchState();
        loadAddressCache();
        SharedPreferences prefs = getPreferences();

        prefs.getBoolean("ShouldShowProducts", false);
        guestStateLoaded = true;
    }

    public boolean needsBackgroundLocation(Context context, boolean useBackground) {
        // True only on Android 10 and later, when the caller wants background use, fine location
        // is already granted, the disclosure is not accepted, and background location is still
        // missing.
        return useBackground
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && hasFineLocationPermission(context)
                && !getGuest().isDisclosureAccepted()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Tied to the PHI setting of the server config, not to a separate switch.
     */
    public boolean isTestMode() {
        return getServerConfig().isPhiEnabled();
    }

    public LatLng parseLatLng(JSONArray serialized) {
        try {
            // Each coordinate is a long holding the raw bits of a double, turned back by
            // longBitsToDouble; a missing or non-numeric element gives null, not an exception.
            return new LatLng(Double.longBitsToDouble(serialized.getLong(0)),
                    Double.longBitsToDouble(serialized.getLong(1)));
        } catch (JSONException e) {
            Log.w("NCIApp", "Bad format: " + serialized.toString(), e);
            return null;
        }
    }

    // coordinates are stored as raw double bits to keep them exact
    public JSONArray latLngToJson(LatLng latLng) {
        // e.g. latitude 0.5 is stored as 4602678819172646912, the bits 0x3FE0000000000000, and
        // reads back as exactly 0.5.
        JSONArray result = new JSONArray();
        result.put(Double.doubleToRawLongBits(latLng.latitude));
        result.put(Double.doubleToRawLongBits(latLng.longitude));
        return result;
    }

    public LatLng loadLatLng(String key, LatLng defValue) {
        SharedPreferences p = getPreferences();
        String serialized = p.getString(key, null);
        // A missing key returns the default without touching preferences.
        if (serialized == null) return defValue;
        try {
            JSONArray parsed = new JSONArray(serialized);
            LatLng deserialized = this.parseLatLng(parsed);
            if (deserialized != null) {
                return deserialized;
            }
        }
        catch (JSONException e) {
            Log.w("NCIApp", "Bad format: " + serialized, e);
        }
        // Reached when the string is not a JSON array or its elements cannot be read; the key is
        // removed and committed so the bad value is not parsed again.
        SharedPreferences.Editor edit = getPreferences().edit();
        putLatLng(edit, key, null);
        edit.commit();
        return defValue;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> loadMap(String key) {
        SharedPreferences p = getPreferences();
        String val = p.getString(key, null);
        // A missing key or bad JSON yields Collections.emptyMap, which is immutable, so callers
        // must copy it before adding entries.
        return parseMap(val, Collections.emptyMap());
    }

    public void checkGeofence(ServerClient client, Store selectedLocation) {
        if (selectedLocation == null) { return; }
        final WaitListEntry entry = getGuest();
        // A geofence is added only when the store has invites enabled, the guest is still WAITING,
        // fine location is granted and no fence is marked active.
        boolean should = selectedLocation.isInviteEnabled()
                && entry.getStatus() == WaitListEntry.EntryStatus.WAITING.ordinal()
                && hasFineLocationPermission(this)
                && !isGeofenceActive();

        // From Android 10, background location permission is also required, so without it no fence
        // is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            should = should && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        if (should) {
            // Clears the nearby URL and the in-progress flag left by an earlier fence before
            // addGeofence stores new ones.
            clearGeofence();
            addGeofence(client, selectedLocation);
        }
    }

    public void throttleInfoFetch(@NonNull ServerClient api) {
        // e.g. with the last fetch at 1,000,000 ms, a call at 1,200,000 ms gives a delta of
        // 200,000, under 300,000, so it returns; a call at 1,300,000 fetches and records the new
        // time.
        final long FIVE_MINUTES_IN_MILLIS = 1000 * 60 * 5;
        long now = System.currentTimeMillis();
        long delta = now - lastInfoFetchTime;
        if (delta < FIVE_MINUTES_IN_MILLIS) { return; }
        // The time is recorded before the request, so a failed fetch still blocks retries for five
        // minutes.
        lastInfoFetchTime = now;
        fetchInfo(api);
    }

    @NonNull
    public ServerClient createApiClient() {
        // A category of "Unknown" selects a fixed test URL; otherwise base_url is read through
        // resolveResourceOverride, so an _override_ string can replace it.
        String baseUrl = getServerConfig().getCategory().equals("Unknown") ? "https://test.server.example/rest" :
                getString(resolveResourceOverride(R.string.base_url));
        return new ServerClient(baseUrl);
    }

    /**
     * Set to true only on the main thread after a successful fetch, and never reset in this class.
     */
    public boolean infoFetched = false;

    /**
     * Runs on the main thread through fetchInfo's Handler post, so infoByCategory is changed only
     * from that thread.
     */
    protected void onInfoFetched(ServerResult<JSONObject, List<String>> result) {
        // if error, do not remove cached data, just fallback to defaults
        if (result.hasError()) {
            final String logTag = "InfoMap";
            Log.d(logTag, "error fetching info map", result.getError());
        } else {
            // just add any new data
            this.mergeCategoryInfo(result.getValue());
        }
        // use our new or old data
        for (String category : result.getMetadata()) {
            // Metadata is the category list fetchInfo sent with the request; each category with a
            // cached entry gets a new Branding, and a category without one keeps any earlier
            // value.
            JSONObject categoryInfo = this.getCachedInfo(category);
            if (categoryInfo != null) {
                infoByCategory.put(category, new Branding(categoryInfo, this.getServerConfig()));
            }
        }
    }

    /**
     * Written only by onInfoFetched on the main thread and read by getInfoFor.
     */
    private Map<String, Branding> infoByCategory = new HashMap<>(1);

    public Map<String, Object> parseBundleMap(Bundle bundle, String key, Map<String, Object> defValue) {
        // A null bundle, a missing key and bad JSON all return defValue.
        return bundle != null ? parseMap(bundle.getCharSequence(key), defValue) : defValue;
    }

    public Map<String, Object> parseMap(CharSequence serialized, Map<String, Object> defValue) {
        if (serialized != null) {
            try {
                return Utils.parseJsonToMap(serialized.toString());
            }
            catch (JSONException e) {
                Log.w("NCIApp", "failed to parse JSON map", e);
            }
        }
        return defValue;
    }

    @Nullable
    public JSONException applyGuestStatus(@NonNull final JSONObject response) {
        // Fields after the first missing one keep these defaults: for {"wait":12}, wait becomes
        // 12, status stays initialStatus, canMessage stays false, and the JSONException is
        // returned.
        int wait = -1;
        int status = WaitListEntry.initialStatus;
        boolean canMessage = false;
        JSONException jsonError = null;
        try {
            wait = response.getInt("wait");
            status = response.getInt("status");
            canMessage = response.getBoolean("canMessage");
        } catch (JSONException e) {
            jsonError = e;
        }
        // The guest is updated and saved even when parsing failed, so the caller learns of a
        // partial read only through the returned exception.
        getGuest().setWaitMinutes(wait);
        getGuest().setStatus(status);
        getGuest().setCanMessage(canMessage);
        saveGuestState();
        return jsonError;
    }

    /**
     * Resets only the preference flags and the URL; the platform geofence itself is removed by
     * removeGeofence or resetLocatorState.
     */
    public void clearGeofence() {
        setGeofenceNearbyUrl(null);
        setGeofenceActive(false);
        setGeofenceInProgress(false);
    }

    @SuppressLint("ApplySharedPref")
    public void saveAddressCache() {
        if (addressCacheDirty) {
            // snapshot orders entries from least to most recently accessed, so reloading them in
            // that order with put restores the LRU order.
            Map<String, LatLng> all = addressCache.snapshot();
            addressCacheDirty = false;
            JSONArray querys = new JSONArray();
            JSONArray locations = new JSONArray();
            for (Map.Entry<String, LatLng> entry : all.entrySet()) {
                querys.put(entry.getKey());
                locations.put(latLngToJson(entry.getValue()));
            }
            JSONObject w = new JSONObject();
            try {
                w.put("QueryCacheKey", querys);
                w.put("LocationCacheKey", locations);
            }
            catch (JSONException e) {
                Log.wtf("NCIApp", e);
                throw new Error(e);
            }
            getPreferences().edit().putString("AddressCacheKey", w.toString()).commit();
        }
    }

    @SuppressLint("ApplySharedPref")
    public void saveGuestState() {
        // Test mode never persists guest state, so values saved earlier stay on disk unchanged.
        if (isTestMode()) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        // Needs guest to be set, which loadGuestState does during initialize.
        putMap(edit, "GuestFormValues", guest.getExtras());
        putLatLng(edit, "GuestStoreLatlngKey", getGuestStoreLatLng());
        edit
                .putLong("GuestStoreIdKey", guest.getStoreId())
                .putLong("GuestInvoiceKey", guest.getQueueId())
                .putInt("GuestStatusKey", guest.getStatus())
                .putBoolean("GuestCanMessageKey", guest.canMessage())
                .putString("GuestAppointmentTimeKey",
                        Utils.formatDateTime(guest.getAppointmentTime()))
                .putString("LastFilterTypeKey",
                        guest.getDisplayName())
                .putLong("CheckInTimeKey",
                        guest.getCheckInTime())
                .putBoolean("GuestDidDenyBackgroundKey",
                        guest.isDisclosureAccepted());
        edit.commit();
    }

    public void saveSearchState() {
        if (isTestMode()) {
            return;
        }
        SharedPreferences.Editor edit = getPreferences().edit();
        // An empty query removes the key, so it reloads as null rather than an empty string.
        if (this.searchQuery == null || this.searchQuery.length() == 0) {
            edit.remove("SearchQueryKey");
        } else {
            edit.putString("SearchQueryKey", this.searchQuery);
        }
        edit.putString("FetchModeKey", fetchMode.toString());
        // A null fetch point leaves any earlier saved point in place instead of removing it.
        if (fetchPoint != null) {
            putLatLng(edit, "FetchPointKey", fetchPoint);
        }
        edit.commit();
    }

    public void setFetchMode(@NonNull FetchMode fetchMode) {
        // Saves only on a real change, so setting the same mode again costs no disk write.
        if (this.fetchMode != fetchMode) {
            this.fetchMode = fetchMode;
            saveSearchState();
        }
    }

    public JSONObject toRequestJson(boolean includeDeviceToken) {
        // custom json object format
        JSONObject w = new JSONObject();
        try {
            // copy guest form values
            for (Map.Entry<String, Object> entry : guest.getExtras().entrySet()) {
                w.put(entry.getKey(), entry.getValue());
            }

            w.put("source", "android");

            // add device token automatically
            Object token;
            String deviceToken = NciFirebaseMessagingService.token;
            // JSON null is sent when the caller opts out or no messaging token is known yet.
            if (!includeDeviceToken || deviceToken == null || deviceToken.isEmpty()) {
                token = JSONObject.NULL;
            } else {
                token = NciFirebaseMessagingService.token;
            }
            w.put("androidDeviceToken", token);

            // get product ids of the selected services
            List<Long> productIds = new ArrayList<>(selectedProducts.size());
            for (ServiceOption serviceOption : selectedProducts) {
                productIds.add(serviceOption.getId());
            }
            w.put("products", new JSONArray(productIds));

            // if an employee was requested then add their id to json map
            Employee employeeRequest = getEmployeeRequest();
            // An id of zero or below means no employee was requested, and the key is left out.
            if (employeeRequest.getId() > 0) {
                w.put("requestedEmployee", employeeRequest.getId());
            }
            // if they added arrival time then add it to json map
            Date appointmentTime = getAppointmentTime();
            if (appointmentTime != null) {
                w.put("appointmentTime", Utils.formatDateTime(appointmentTime));
            }

            // Only short language codes such as "en" are sent; an empty language leaves the key
            // out.
            String locale = Locale.getDefault().getLanguage().toLowerCase();
            if (locale != null && !locale.isEmpty() && locale.length() <= 3) {
                w.put("locale", locale);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSON failure yields null rather than a partial request.
            return null;
        }

        return w;
    }

    public void setGeofenceActive(boolean active) {
        // commit is synchronous, so the flag is on disk before the method returns.
        getPreferences().edit().putBoolean("geofenceActiveKey", active).commit();
    }

    public void setGeofenceNearbyUrl(String url) {
        getPreferences().edit().putString("geofenceNearbyUrlKey", url).commit();
    }

    public void fetchInfo(ServerClient api) {
        // The single category is passed twice: as the request list, and as metadata that comes
        // back in the result for onInfoFetched.
        List<String> categories = Collections.singletonList(getServerConfig().getCategory());
        ServerCallback<JSONObject, List<String>> callback = new ServerCallback<JSONObject, List<String>>() {
            @Override
            public void onResult(ServerResult<JSONObject, List<String>> result) {
                // Posting to the main looper makes onInfoFetched and the infoFetched update run on
                // the UI thread, whatever thread delivers the callback.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onInfoFetched(result);
                        if (!result.hasError()) {
                            infoFetched = true;
                        }
                    }
                });
            }
        };
        api.getStoreInfo(categories, callback, categories);
    }

    public void setGeofenceInProgress(boolean inProgress) {
        getPreferences().edit().putBoolean("geofenceReceivedInProgressKey", inProgress).commit();
    }

    public void resetLocatorState() {
        // With the locator screen in the foreground, the fence is removed through removeGeofence
        // and the screen refreshed; otherwise the flags are cleared and removal is requested
        // directly, without the permission or hadGeofence checks, and hadGeofence is left set.
        if (NciFirebaseMessagingService.isAppInForeground()
                && locatorActivity != null
                && getGuest() != null) {
            removeGeofence(true);
            locatorActivity.refreshArrivalState();
        } else {
            clearGeofence();
            LocationServices.getGeofencingClient(this).removeGeofences(Arrays.asList(NCIApp.geofenceRequestId));
        }
    }

    public void setHadGeofence(boolean hadGeofence) {
        getPreferences().edit().putBoolean("hadGeofenceKey", hadGeofence).commit();
    }

    public void refreshLocator() {
        // Refreshes only while the app is in the foreground with a locator screen attached;
        // otherwise nothing happens.
        if (NciFirebaseMessagingService.isAppInForeground()
                && locatorActivity != null
                && getGuest() != null) {
            locatorActivity.refreshArrivalState();
        }
    }

    public SharedPreferences.Editor putLatLng(@NonNull SharedPreferences.Editor edit, String key, @Nullable LatLng latLng) {
        // A null point removes the key, so loadLatLng then returns its default.
        if (latLng == null) {
            edit.remove(key);
        } else {
            edit.putString(key, latLngToJson(latLng).toString());
        }
        return edit;
    }

    public SharedPreferences.Editor putMap(SharedPreferences.Editor edit, String key, Map<String, Object> map) {
        // Stored as a JSON object string that loadMap and parseMap read back.
        return edit.putString(key, new JSONObject(map).toString());
    }

    public void setSearchQuery(String query) {
        this.searchQuery = query;
        saveSearchState();
    }

    @SuppressLint("ApplySharedPref")
    public void saveReminders(Map<String, Object> settings) {
        SharedPreferences.Editor edit = getPreferences().edit();
        putMap(edit, "Reminders", settings);
        // apply writes asynchronously, unlike the commit calls used elsewhere.
        edit.apply();
    }

    public void openMaps(Activity activity, Store store) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Targets the maps app directly first; the catch below drops this component if the launch
        // fails.
        intent.setComponent(new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"));

        String userLocation = getFetchLocationString();
        Uri uri;
        // The store's coordinates follow the address and brand name, e.g. "@43.6,-79.4".
        String query = "@" + store.getLocation().latitude + "," + store.getLocation().longitude;

        // With a known user position, the URL gives both start and destination; without one, a geo
        // URI searches for the store.
        if (userLocation != null) {
            uri = Uri.parse("http://maps.google.com/maps?"
                    + "saddr=" + userLocation
                    + "&daddr=" + store.getAddressLine() + "(" + store.getBrandName() + ")" + query
                    + "&t=m&view=map");
        } else {
            uri = Uri.parse("geo:0,0?q="
                    + store.getAddressLine() + "(" + store.getBrandName() + ")" + query);
        }
        intent.setData(uri);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // Any exception from the explicit launch is retried as an implicit intent that any map
            // viewer can take; a second failure propagates to the caller.
            intent.setComponent(null);
            activity.startActivity(intent);
        }
    }

    public void setAppointmentTime(Date appointmentTime) {
        this.appointmentTime = Utils.copyDate(appointmentTime);
    }

    public FetchMode getFetchMode() {
        return fetchMode;
    }

    public void setEmployeeRequest(Employee employeeRequest) {
        this.employeeRequest = employeeRequest;
    }

    public boolean isGeofenceActive() {
        return getPreferences().getBoolean("geofenceActiveKey", false);
    }

    public void setSelectedProducts(Set<ServiceOption> products) {
        // Equal sets are left untouched; otherwise the contents are swapped in place.
        if (!selectedProducts.equals(products)) {
            selectedProducts.clear();
            selectedProducts.addAll(products);
        }
    }

    /**
     * Clears the employee, products and appointment time of an earlier check-in, as
     * LocatorActivity.onResume does.
     */
    public void resetSelections() {
        setEmployeeRequest(null);
        setSelectedProducts(Collections.<ServiceOption>emptySet());
        setAppointmentTime(null);
    }

    /**
     * Marks a new check-in as started; it counts as done once setCheckedIn(true) is called.
     */
    public void beginCheckIn() {
        checkedIn = false;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    /**
     * Called after the guest entry was reset: saves it and removes its geofence, as LocatorActivity
     * does when the guest leaves the wait list. The selected store stays for the screens that follow.
     */
    public void clearSession() {
        saveGuestState();
        removeGeofence(true);
    }

    public String getGeofenceNearbyUrl() {
        return getPreferences().getString("geofenceNearbyUrlKey", null);
    }

    public void setSelectedLocation(Store selectedLocation) {
        this.selectedLocation = selectedLocation;
    }

    public boolean isGeofenceInProgress() {
        return getPreferences().getBoolean("geofenceReceivedInProgressKey", false);
    }

    public void setGuestStoreLatLng(LatLng guestStoreLatLng) {
        this.guestStoreLatLng = guestStoreLatLng;
    }

    public WaitListEntry getGuest() {
        return guest;
    }

    public void setFetchPoint(LatLng fetchPoint) {
        this.fetchPoint = fetchPoint;
    }

    public boolean hadGeofence() {
        return getPreferences().getBoolean("hadGeofenceKey", false);
    }

    public Branding getInfoFor(Store store) {
        String category = getServerConfig().getCategory();
        Branding info = infoByCategory.get(category);
        // The lookup uses the configured category, not the store passed in, and falls back to the
        // server config itself before any info has been fetched.
        return info != null
                ? info
                : getServerConfig();
    }

    public void removeGeofence(boolean clearFlags) {
        if (clearFlags) {
            clearGeofence();
        }
        // Removal is requested only when fine location is granted and a fence was registered;
        // hadGeofence is cleared only after the platform confirms the removal.
        if (hasFineLocationPermission(this) && hadGeofence()) {
            LocationServices.getGeofencingClient(this).removeGeofences(Arrays.asList(NCIApp.geofenceRequestId)).addOnSuccessListener(new OnSuccessListener<Void>() {
                       @Override
                       public void onSuccess(Void aVoid) {
                           if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.INFO)) {
                               Log.i(GeofenceBroadcastReceiver.TAG, "Geofence removed successfully");
                           }
                           setHadGeofence(false);
                       }
                   }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (Log.isLoggable(GeofenceBroadcastReceiver.TAG, Log.ERROR)) {
                        Log.e(GeofenceBroadcastReceiver.TAG, "Geofence error removing");
                    }
                }
            });
        }
    }

    public void setGuestStatus(int status) {
        // Writes the key loadGuestState reads but leaves the in-memory guest unchanged, so a later
        // saveGuestState overwrites it with the guest's own status.
        getPreferences().edit().putInt("GuestStatusKey", status).commit();
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    // looks for an "_override_" variant of the given resource and falls back to the resource itself
    public int resolveResourceOverride(int base) {
        String name = getResources().getResourceName(base);
        if (name != null) {
            // e.g. "pkg:string/base_url" becomes "pkg:string/_override_base_url"; getIdentifier
            // accepts the full name with null type and package, and returns 0 when no such
            // resource exists.
            String overrideName = name.replaceFirst("/", "/_override_");
            int customId = getResources().getIdentifier(overrideName, null, null);
            if (customId != 0) {
                if (logResidOverride) {
                    Log.v("ResidOverride", "Found replacement for " + name);
                }
                return customId;
            }
        }
        if (logResidOverride) {
            Log.v("ResidOverride", "No replacement found for " + name);
        }
        return base;
    }

    public Date getAppointmentTime() {
        return appointmentTime;
    }

    public Employee getEmployeeRequest() {
        return employeeRequest;
    }

    public Set<ServiceOption> getSelectedProducts() {
        return selectedProducts;
    }

    public String getFetchLocationString() {
        LatLng fetchPoint = getFetchPoint();
        String query;
        if (searchQuery != null && fetchPoint != null) {
            query = searchQuery + "@";
        } else {
            if (fetchPoint != null) {
                query = "";
            } else {
                return null;
            }
        }
        return query + fetchPoint.latitude + "," + fetchPoint.longitude;
    }

    public Store getSelectedLocation() {
        return selectedLocation;
    }

    public LatLng getGuestStoreLatLng() {
        return guestStoreLatLng;
    }

    public Branding getServerConfig() {
        // Returns the static Branding.instance, which initialize fills through Branding.load
        // before its first use here.
        return Branding.instance;
    }
}
