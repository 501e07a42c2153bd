/*
 * Activity that shows stores on a map around the device location or a typed address, and tracks
 * the guest's wait-list entry and arrival state for the store they are queued at. Store searches
 * go through searchNearLocation and requestStoresNear to the server client, and the results come
 * back through a callback into handleStoreRequest. That method schedules the next 30-second
 * refresh, then parses the stores and hands them to showStoresOnMap on the UI thread, where
 * placeStoreMarker keeps three shared caches in step: markerStores, storesById and recentStoreIds.
 * Wait status follows its own chain: fetchWaitStatus calls the client, the reply is moved to the
 * UI thread and to the map, and handleWaitStatusResult applies it. The handler field also serves
 * as a liveness flag: it is null between onPause and onResume, and most asynchronous steps check
 * it before doing anything.
 */
package com.talratia.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.LongSparseArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.common.DefaultMapConstants;
import app.common.ServerCallback;
import app.common.ServerResult;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.talratia.NCIApp;
import com.talratia.NCIApp.FetchMode;
import com.talratia.lifelabs.R;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.model.StoreRequest;
import com.talratia.model.Utils;
import com.talratia.model.WaitListEntry;
import com.talratia.services.ServerClient;
import com.talratia.services.ServerException;
import com.talratia.views.BackArrowCanvas;
import com.mellania.android.shared.activities.BaseActivity;
import com.mellania.android.shared.view.ICSEditText;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods such as requestLocation, getCurrentLocation, toLatLng, updateLocation and
 * REQUEST_PERMISSIONS_REQUEST_CODE are not declared here, so they come from LocationFinderActivity
 * or its ancestors.
 */
public class LocatorActivity extends LocationFinderActivity {
   /**
    * Created in onCreate from the application. Every server call here (stores, wait status,
    * arrival post, usage record) goes through it, so nothing may call the server before onCreate
    * has run.
    */
   private ServerClient checkInService;

   private StoreMapFragment mapFragment;
   private final StoreParser storeParser = new StoreParser();
   private ICSEditText searchBox;
   
   /**
    * Keys are Marker.getId() strings. onMarkerClicked uses this map to turn a tapped marker back
    * into its Store, and placeStoreMarker is the one that adds and replaces entries.
    */
   private HashMap<String, Store> markerStores = new HashMap<String, Store>();
   /**
    * One Store instance per store id. placeStoreMarker merges fresh data into the cached instance
    * instead of replacing it, so the Store objects that markerStores refers to stay current.
    */
   private LongSparseArray<Store> storesById = new LongSparseArray<Store>();
   /**
    * Least-recently-used order of cached store ids: the oldest is at index 0 and the most recent
    * at the end. trimStoreCache evicts from the front once the list grows past 100.
    */
   private List<Long> recentStoreIds = new ArrayList<Long>();
   /**
    * Stays true until showStoresOnMap first receives a non-empty list and frames the camera. Until
    * then, camera-idle redraws, the onResume refresh and the onStart arrival refresh are all
    * skipped.
    */
   private boolean initialLoad = true;
   /**
    * Set true in onResume and cleared by the first marker tap that resolves to a store, so only
    * one detail screen is launched per resume.
    */
   private boolean awaitingStoreSelection;
   
   /**
    * Created in onCreate and onResume, and set to null in onPause. isActivityAlive tests it, so a
    * null handler makes refresh scheduling, store requests and toasts do nothing.
    */
   private Handler handler;
   private double lastZoom = 0;
   /**
    * Minimum change in zoom level that makes refreshStoreMarkers redraw the markers.
    */
   private double zoomThreshold = 0.2;
   
   // for Tracking, start session only if needed.
   private boolean sessionStartNeeded = true;
   
   // set flag while launching another Activity
   private boolean launchingActivity = false;
   
   /**
    * The listener and callback objects are built once in the constructor and simply forward to
    * private methods, so each registration reuses the same instance.
    */
   private TextView.OnEditorActionListener editorActionListener;
   
   /**
    * Its metadata pair is the fetch mode and search point the request was made with.
    * onLocationSearchResult unpacks the pair, so the mode travels with the reply.
    */
   private ServerCallback<JSONArray, Pair<NCIApp.FetchMode,LatLng>> 
      locationSearchCallback;
   
   /**
    * Posted 30 seconds ahead by scheduleRefresh and also run directly from onResume. Each run
    * searches around the stored fetch point again.
    */
   private Runnable refreshRunnable;
   
   /**
    * Its metadata pair carries the searched address text and its point, which
    * onAddressSearchResult unpacks.
    */
   private ServerCallback<JSONArray, Pair<String,LatLng>> 
      addressSearchCallback;
   
   /**
    * handleWaitStatusResult treats the Long metadata as the queue id when it drops an entry the
    * server no longer knows.
    */
   private ServerCallback<JSONObject, Long> waitStatusCallback;
   
   /**
    * Set by confirmArrivalTapped and cleared by dismissProgressDialog only when a showing dialog
    * is dismissed.
    */
   protected ProgressDialog progressDialog;
   
   /**
    * Only wires the anonymous adapters to private methods; nothing here depends on the activity's
    * context.
    */
   public LocatorActivity() {
      editorActionListener = new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(
            TextView view, int actionId, KeyEvent event
         ) {
            return onSearchEditorAction(view, actionId, event);
         }
      };

      locationSearchCallback = new ServerCallback<JSONArray, Pair<NCIApp.FetchMode, LatLng>>() {
         @Override
         public void onResult(ServerResult<JSONArray, Pair<NCIApp.FetchMode, LatLng>> result) {
            onLocationSearchResult(result);
         }
      };
      
      refreshRunnable = new Runnable() {
         @Override
         public void run() {
            searchCurrentLocation();
         }
      };

      addressSearchCallback = new ServerCallback<JSONArray, Pair<String, LatLng>>() {
         @Override
         public void onResult(ServerResult<JSONArray, Pair<String, LatLng>> result) {
            onAddressSearchResult(result);
         }
      };
      
      
      waitStatusCallback = new ServerCallback<JSONObject, Long>() {
         @Override
         public void onResult(ServerResult<JSONObject, Long> result) {
            runWaitStatusOnUiThread(result);
         }
      };

   }
   
   /**
    * Cancels any pending refresh before posting, so at most one refresh is queued at a time. The
    * delay is 30 × 1000 = 30,000 ms. Does nothing after onPause.
    */
   private void scheduleRefresh() {
      if (!isActivityAlive()) {
         return;
      }
      cancelScheduledRefresh();
      handler.postDelayed(refreshRunnable, 30 * 1000);
   }

   /**
    * A showing dialog is dismissed and the field cleared. Otherwise cancel() is called and the
    * reference is kept.
    */
   private void dismissProgressDialog() {
      if (progressDialog != null) {
         if (progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
         } else {
            progressDialog.cancel();
         }
      }
   }
   
   /**
    * Builds the service filter from the visit type the guest selected, then sends the point, the
    * device's UTC offset in minutes and the configured category. The reply arrives asynchronously
    * at callback, with param attached as its metadata. Returns silently when the activity is
    * paused or the point is null.
    */
   private <T> void requestStoresNear(
         LatLng latLng, 
         ServerCallback<JSONArray, T> callback,
         T param
   ) {
      if (!isActivityAlive()) {
         return;
      }
      if (latLng == null) {
         return;
      }
      String serviceFilter = getNciApp().getInfoFor(null).toEnglishFilter(
            getNciApp().selectedVisitType
      );
      checkInService.getStores(
         latLng, Utils.getUtcOffsetMinutes(), 
         getNciApp().getServerConfig().getCategory(), serviceFilter, 
         callback, param
      );
   }
   
   /**
    * Merges the fetched store into the cached instance, creates or updates its marker, fixes the
    * marker-to-store mapping, and marks the id as most recently used. For example, if store 42 is
    * cached as A and a new fetch yields B with id 42, A.update(B) runs and the marker is built
    * from A. If the marker id changes from "m3" to "m7", "m3" is dropped and "m7" maps to A.
    * Returns null only for a null store.
    */
   private Marker placeStoreMarker(GoogleMap map, Store store) {
      if (store == null) {
         return null;
      }
      // find any previously loaded store with matching id
      Store oldStore = storesById.get(store.getStoreId());
      // if store instance is NOT referenced by storesById map
      if (oldStore != null && oldStore != store) {
         // update the existing store object with new data. 
         oldStore.update(store);
         // use existing (now updated) store object for the marker
         store = oldStore;
      }
      
      // find marker for store, if one has been created.
      Marker oldMarker = mapFragment.getMarker(store.getStoreId());
      // ask map fragment to create or update marker with this store
      Marker newMarker = mapFragment.updateMarker(map, store, getNciApp().getGuest());
      // if old marker is for a different store
      if (oldMarker != null && !newMarker.getId().equals(oldMarker.getId())) {
         // remove the id for now obsolete marker from our mapping
         markerStores.remove(oldMarker.getId());
      }
      // map new marker id to our store
      markerStores.put(newMarker.getId(), store);
      // ensure that store is cached.
      storesById.put(store.getStoreId(), store);
      // store becomes most recently used in recent usage list
      recentStoreIds.remove(Long.valueOf(store.getStoreId()));
      // Removing the id by value before appending means each id appears at most once, so its
      // position reflects only its latest use. For example, [42, 17] becomes [17, 42].
      recentStoreIds.add(Long.valueOf(store.getStoreId()));
      // Runs after the new id is added, so the cache can hold at most 100 ids when this method
      // returns.
      trimStoreCache();
      return newMarker;
   }

   /**
    * Address replies always become MANUAL_ADDRESS requests, whatever fetch mode is current. The
    * pair supplies the query text and the point it was geocoded to.
    */
   private void onAddressSearchResult(ServerResult result) {
      Pair<String, LatLng> param = (Pair<String, LatLng>) result.getMetadata();
      // create StoreRequest from result and param
      StoreRequest request = StoreRequest.create(
            result, param.first, NCIApp.FetchMode.MANUAL_ADDRESS, param.second
      );
      handleStoreRequest(request);
   }
   
   /**
    * Redraws the cached markers after the camera settles at a different zoom. Only stores whose
    * map icon offset direction is positive are placed again after the overlays are cleared.
    */
   private void refreshStoreMarkers(final GoogleMap map) {
      if (map == null || map.getCameraPosition() == null || markerStores == null) {
         return;
      }
      double newZoom = map.getCameraPosition().zoom;
      // A lastZoom of 0 means no refresh has happened yet, so the first camera change always
      // redraws. After that, zoom changes of less than 0.2 levels are ignored, e.g. 13.0 to 13.15
      // is skipped.
      if (lastZoom != 0) {
         if ((Math.abs(lastZoom - newZoom) < zoomThreshold)) {
            return;
         } 
      }
      lastZoom = newZoom;
      
      // The values are copied first because placeStoreMarker puts into and removes from
      // markerStores. Iterating the live values view while that happens would throw
      // ConcurrentModificationException.
      List<Store> stores = new ArrayList<Store>();
      stores.addAll(markerStores.values());
      
      List<Store> checkableStores = new ArrayList<Store>();
      for (Store storeToCheck : stores) {
         if ( storeToCheck.getMapIconOffsetDirection() > 0) {
            checkableStores.add(storeToCheck);
         }
      }
      // Clears the overlays even when no store qualifies, so the map can end up with no store
      // markers until the next search.
      mapFragment.clearOverlays();
      if (!checkableStores.isEmpty()) {
         for (Store storeToCheck : checkableStores) {
            placeStoreMarker(map, storeToCheck);
         }
      }
   }
   
   /**
    * The last link in the wait-status chain: callback thread, then runWaitStatusOnUiThread, then
    * applyWaitStatusOnMap, then here, with the map ready.
    */
   private void onWaitStatusMapReady(
         final ServerResult<JSONObject, Long> result, final GoogleMap map
      ) {
      handleWaitStatusResult(map, result);
   }
   
   private void applyWaitStatusOnMap(final ServerResult<JSONObject, Long> result) {
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            onWaitStatusMapReady(result, map);
         }
      });
   }
   
   /**
    * The client's callback may arrive off the UI thread, so the result is handed to the UI thread
    * before any view or map work.
    */
   private void runWaitStatusOnUiThread(final ServerResult<JSONObject, Long> result) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            applyWaitStatusOnMap(result);
         }
      });
   }
   
   /**
    * Search EditText has triggered an action request (Search).
    * @return always true, the event is consumed.
    */
   private boolean onSearchEditorAction(TextView view, int actionId, KeyEvent event) {
      // Only the search action starts a query. Because every action still returns true, other IME
      // actions such as Done are consumed without effect.
      if (actionId == EditorInfo.IME_ACTION_SEARCH) {
         submitManualSearch();
      }
      return true;
   }

   /**
    * The pair's fetch mode is passed on unchanged, so a reply to an automatic refresh keeps its
    * auto variant and its errors stay silent in handleStoreRequest.
    */
   private void onLocationSearchResult(ServerResult result) {
      Pair<NCIApp.FetchMode, LatLng> param = 
         (Pair<NCIApp.FetchMode, LatLng>) result.getMetadata();
      // create StoreRequest from result and param
      StoreRequest request = StoreRequest.create(
            result, param.second, param.first, param.second
      );
      handleStoreRequest(request);
   }

   /**
    * Body of the 30-second refresh. The stored mode is converted with toAuto, so after the first
    * load a refresh neither reframes the camera nor shows errors. Wait status is polled on each
    * refresh. With no stored fetch point no request is sent, and since only handleStoreRequest
    * reschedules, the periodic refresh stops until another search runs.
    */
   private void searchCurrentLocation() {
      LatLng searchPoint = getNciApp().getFetchPoint();
      if (searchPoint != null) {
         NCIApp.FetchMode fetchMode = getNciApp().getFetchMode().toAuto();
         this.fetchWaitStatus();
         this.searchNearLocation(
            searchPoint, fetchMode, 
            locationSearchCallback, Pair.create(fetchMode, searchPoint)
         );
      }
   }
   
   /**
    * Configures location display, listeners and the initial camera of the map.
    */
   private void setupMap(final GoogleMap map) {
      // The map may arrive as null, in which case nothing is configured.
      if (map == null) {
         return;
      }
      // The blue dot is enabled only with both fine and coarse permission. Otherwise it is turned
      // on in onLocationPermissionGranted once permission is granted.
      if (ContextCompat.checkSelfPermission(
         this, Manifest.permission.ACCESS_FINE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED && 
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) 
            == PackageManager.PERMISSION_GRANTED) {
            // ready to display built-in map location marker
            map.setMyLocationEnabled(true);
      } else {
         // ask for location permission; if approved, my location will be enabled 
         // when permission is granted and services begin running.
         ActivityCompat.requestPermissions(
            this, 
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 
            REQUEST_PERMISSIONS_REQUEST_CODE
         );
      }
      // Toolbar visibility is later switched by updateArrivalView, which enables it only while the
      // arrival display is hidden.
      map.getUiSettings().setMapToolbarEnabled(true);

      map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
         @Override
         public boolean onMyLocationButtonClick() {
            // Returning false lets the map also perform its default move to the device location,
            // after the app-level location request has been started.
            onCurrentLocationClick(null);
            return false;
         }
      });
      map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
         @Override
         public boolean onMarkerClick(Marker marker) {
            onMarkerClicked(marker);
            // Returning true suppresses the map's default marker handling (info window and
            // centering), so only onMarkerClicked reacts.
            return true;
         }
      });
      map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
         @Override
         public void onMapClick(LatLng position) {
            // Tapping the map while typing hides the keyboard and leaves the search box; the text
            // is not searched.
            if (searchBox.hasFocus()) {
               clearSearchFocusAndGetText();
            }
         }
      });
      map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
         @Override
         public void onCameraIdle() {
            // Camera-idle events fired by the initial camera moves are ignored, so no redraw
            // happens before the first result set has framed the map.
            if (initialLoad) {
               return;
            }
            refreshStoreMarkers(map);
         }
      });
      // Move quickly to closely match sought display
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(getLastKnownLatLng(), 13F));
   }

   /**
    * clearSearchFocusAndGetText makes the box unfocusable, so a touch on an unfocused box is
    * consumed and routed through onSearchRequested, which restores focusability and opens the
    * keyboard. Once the box has focus, false lets the EditText handle touches normally.
    */
   private boolean onSearchBoxTouch(View view, MotionEvent event) {
      if (searchBox.hasFocus()) {
         return false;
      }
      // use search request to handle interaction
      this.onSearchRequested();
      return true;
   }

   /**
    * Consume the BACK key and leave the search box.
    */
   private boolean onSearchKeyPreIme(int keyCode, KeyEvent event) {
      // Only reached while the search box is receiving keys. Returning true stops BACK from going
      // on to close the activity.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
         clearSearchFocusAndGetText();
         return true;
      }
      return false;
   }

   /**
    * Add the selected store's marker to the given Map
    */
   private void addSelectedStore(GoogleMap map) {
      // The selected location may be null; placeStoreMarker returns null in that case, so nothing
      // is drawn.
      Store select = getNciApp().getSelectedLocation();
      placeStoreMarker(map,select);
   }
   
   /**
    * Reached from the callback created in buildArrivalRequest, possibly off the UI thread.
    */
   private void onArrivalCallback(ServerResult<JSONObject, Long> result) {
      handleArrivalResult(result);
   }

   private void showToast(CharSequence message) {
      displayToast(message);
   }

   /**
    * initialLoad is captured before showStoresOnMap can clear it. The arrival display is therefore
    * refreshed only for the first result set, including an empty one, which leaves initialLoad
    * true.
    */
   private void refreshStoresOnMap(
      List<Store> stores, FetchMode fetchMode, LatLng searchPoint, GoogleMap map
   ) {
      boolean wasInitialLoad = initialLoad;
      showStoresOnMap(map, stores, fetchMode, searchPoint);
      if (wasInitialLoad) {
         refreshArrivalState();
      }
   }

   /**
    * The camera moves only when the fragment supplies a non-null map.
    */
   private void animateCameraOnMap(final CameraUpdate update) {
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            if (map != null) {
               map.animateCamera(update);
            }
         }
      });
   }

   /**
    * Defers drawing until the fragment has a map; the lists and mode are final so the listener can
    * use them later.
    */
   private void showSearchResults(
         final List<Store> stores, 
         final FetchMode fetchMode, 
         final LatLng searchPoint
      ) {
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            refreshStoresOnMap(stores, fetchMode, searchPoint, map);
         }
      });
   }

   /**
    * The guard is needed because the handler is null after onPause, and calling removeCallbacks on
    * it would throw.
    */
   private void cancelScheduledRefresh() {
      if (!isActivityAlive()) {
         return;
      }
      handler.removeCallbacks(refreshRunnable);
   }

   /**
    * Lets the wait-status handling, which may run on any thread, drop the entry on the UI thread.
    */
   private void removeStoreOnUiThread(final long invoiceId) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            removeCheckedInStore(invoiceId);
         }
      });
   }

   /**
    * If the guest's store is not in the cache, the lookup yields null and placeStoreMarker draws
    * nothing.
    */
   private void refreshCheckedInMarker(GoogleMap map) {
      WaitListEntry entry = getNciApp().getGuest();
      this.placeStoreMarker(map, storesById.get(entry.getStoreId()));
   }
   
   /**
    * Returns an empty list unless a guest entry exists, the list is non-empty, the map fragment is
    * set, at least one store is invite-enabled, and needsBackgroundLocation(this, true) holds.
    * Otherwise it builds three icons from the first store with the argument pairs (false, 0),
    * (false, 1) and (true, 2). showStoresOnMap stores the result once, and since an empty list is
    * non-null, later calls skip this method.
    */
   public ArrayList<Bitmap> createStoreBitmaps(List<Store> stores) {
      // store specific icons are only needed for nearby invite stores
      boolean displayNearByBitmaps = false;
      WaitListEntry entry = getNciApp().getGuest();
      ArrayList<Bitmap> storeBitmaps = new ArrayList<Bitmap>();
      if (entry == null || stores == null || 
            stores.isEmpty() || mapFragment == null) {
         return storeBitmaps;
      } else {
         Iterator<Store> i = stores.iterator();
         while (i.hasNext()) {
            if (i.next().isInviteEnabled()) {
               displayNearByBitmaps = true;
               break;
            }
         }
      }

      if (!displayNearByBitmaps) {
         // no need to display the bitmaps as no store supports nearby invite
         return storeBitmaps;
      }
      
      if (!getNciApp().needsBackgroundLocation(this, true)) {
         return storeBitmaps;
      }
      
      Store firstStore = stores.get(0);
      storeBitmaps.add(mapFragment.createStoreIcon(firstStore, entry, false, 0));
      storeBitmaps.add(mapFragment.createStoreIcon(firstStore, entry, false, 1));
      storeBitmaps.add(mapFragment.createStoreIcon(firstStore, entry, true, 2));
     
      return storeBitmaps;
   }
   
   /**
    * Dismiss the progress dialog on the UI thread.
    */
   protected void dismissProgressOnUi() {
      // dismiss progress on UI thread
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            dismissProgressDialog();
         }
      });
   }

   /**
    * Chooses the first search. A linked guest gets a status poll and a MANUAL_LOCATION search
    * around the store they are queued at. Otherwise the stored mode is made manual: location modes
    * ask for a fix, which arrives later in updateLocation; address modes geocode the saved query
    * or the server's default query. When both queries are empty it falls back to the current
    * location.
    */
   private void loadInitialLocation() {
      if (getNciApp().getGuest().isLinked()) {
         // guest is already in a queue: check its status
         if (getWindow().isActive()) {
            // Called from onCreate, where the window is usually not yet active and fetchWaitStatus
            // would return early, hence the one-second retry.
            fetchWaitStatus();
         } else {
            fetchWaitStatusLater();
         }
         LatLng searchPoint = getNciApp().getGuestStoreLatLng();
         requestStoresNear(searchPoint, locationSearchCallback, Pair.create(
            NCIApp.FetchMode.MANUAL_LOCATION, searchPoint));
      } else {
         // not currently in a queue, so ask for location appropriate to mode
         NCIApp.FetchMode mode = getNciApp().getFetchMode().toManual();
         getNciApp().setFetchMode(mode);
         getNciApp().getFetchPoint();
         if (mode == NCIApp.FetchMode.MANUAL_LOCATION || 
               mode == NCIApp.FetchMode.AUTO_LOCATION) {
            requestLocation();
         } else {
            // if we have a searched address, ask for a geocode...
            String address = getNciApp().getSearchQuery();
            if (address == null || address.isEmpty()) {
               address = getNciApp().getServerConfig().getDefaultQuery();
               getNciApp().setSearchQuery(address);
            }
            if (address == null || address.isEmpty()) {
               // use ad-hoc to ask for the current location
               getNciApp().setFetchMode(NCIApp.FetchMode.MANUAL_LOCATION);
               onCurrentLocationClick(null);
            } else {
               // The text is shown before geocoding, so the box matches the address being
               // searched.
               searchBox.setText(address);
               geocodeAddress(address);
            }
         }
      }
   }

   /**
    * Shows one of three states: nothing, the confirm-arrival button, or the tracker. The toolbar
    * is enabled only when the display is hidden. Callers pass a non-null store whenever
    * hideArrival is false, because refreshArrivalState sets hideArrival for a null store.
    */
   private void updateArrivalView(final boolean hideArrival, final Store store) {
      final Button button = (Button) findViewById(R.id.confirmArrival);
      final View trackerView = findViewById(R.id.arrivalTrackerView); 
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            if (map == null) {
               return;
            }
            map.getUiSettings().setMapToolbarEnabled(hideArrival);
         }
      });
      
      if(hideArrival) {
         button.setVisibility(View.GONE);
         trackerView.setVisibility(View.GONE);
      } else {
         // space to present arrival status
         boolean confirmed = getNciApp().getGuest().isInvited();
         boolean requiredConfirmBeforeInvite = store.isArrivalConfirmationBeforeInvite();
         // A store that requires confirmation before invite counts only a CONFIRMED status. Other
         // stores also accept a guest flagged nearby, so a WAITING guest who is nearby at such a
         // store gets the tracker with the arrived icon.
         boolean confirmArrival = (requiredConfirmBeforeInvite ?
            getNciApp().getGuest().getStatus() == WaitListEntry.EntryStatus.CONFIRMED.ordinal() : 
            getNciApp().getGuest().isNearby() || 
            getNciApp().getGuest().getStatus() == WaitListEntry.EntryStatus.CONFIRMED.ordinal());
         // Here the guest is neither invited nor counted as arrived.
         if (!confirmArrival && !confirmed) {
            // neither invited nor arrived confirmed
            if (store.isArrivalConfirmationBeforeInvite()) {
               // this store is using an on-site invitation process
               // so never display arrival confirmation button
               button.setVisibility(View.GONE);
               trackerView.setVisibility(View.GONE);
            } else {
               // display store check in button
               trackerView.setVisibility(View.GONE);
               button.setText(getString(R.string.confirm_your_arrival, 
                  store.getBrandName()));
               // The button is disabled while a geofence operation is in progress.
               button.setVisibility(View.VISIBLE);
               // ensure that button indicates when operation is in progress.
               button.setEnabled(!getNciApp().isGeofenceInProgress());
            }
         } else {
            // arrival confirmed or invited
            button.setVisibility(View.GONE);
            // From here on the guest is invited or counted as arrived.
            trackerView.setVisibility(View.VISIBLE);
            final ImageView arrivalImage = 
                  (ImageView) findViewById(R.id.arrivalTrackerImage);
            final View topCell = 
                  findViewById(R.id.arrivalTrackerTopCell);
            final View bottomCell = 
                  findViewById(R.id.arrivalTrackerBottomCell);
            final TextView topText = 
                  (TextView) findViewById(R.id.arrivalTrackerTopText);
            final TextView bottomText = 
                  (TextView) findViewById(R.id.arrivalTrackerBottomText);
            
            String bottomMes = getResources().getString(R.string.Were_Ready_For_You)
                  + " " + getResources().getString(R.string.Come_On_In);
            bottomText.setText(bottomMes);
            String sizeChange = getString(R.string.status_arrived_bottom);
            String fullTopMes = getString(R.string.status_arrived, store.getBrandName())
                  + "\n" + sizeChange;
            Spannable textToSpan = new SpannableString(fullTopMes);
            textToSpan.setSpan(new RelativeSizeSpan(
               0.8f), getString(R.string.status_arrived, 
               store.getBrandName()).length(), fullTopMes.length(),
               Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            topText.setText(textToSpan);
            // Invited takes precedence over arrived: the invite icon is used and the highlight
            // moves to the bottom cell.
            if (confirmed) {
               arrivalImage.setImageResource(R.drawable.invite_in_status_icon);
               topCell.setBackgroundResource(R.drawable.arrival_cell_background_transparent);
               bottomCell.setBackgroundResource(R.drawable.arrival_cell_background_filled);
               topText.setTextColor(Color.GRAY);
               bottomText.setTextColor(Color.BLACK);
            } else if(confirmArrival) {
               arrivalImage.setImageResource(R.drawable.arrived_status_icon);
               topCell.setBackgroundResource(R.drawable.arrival_cell_background_filled);
               bottomCell.setBackgroundResource(R.drawable.arrival_cell_background_transparent);
               topText.setTextColor(Color.BLACK);
               bottomText.setTextColor(Color.GRAY);
            }
         }
      }
   }
   
   /**
    * The camera jumps instantly at zoom 13 while the search is sent; the results may then animate
    * it to frame the stores.
    */
   private void moveToLocation(LatLng searchPoint, FetchMode fetchMode) {
      CameraUpdate update = CameraUpdateFactory.newLatLngZoom(searchPoint, 13F);
      moveCameraOnMap(update);
      
      searchNearLocation(
            searchPoint, fetchMode, locationSearchCallback, 
            Pair.create(fetchMode, searchPoint)
       );
   }

   /**
    * The point and mode are saved in the app before the request, so the 30-second refresh
    * (searchCurrentLocation) searches the same place, and the state outlives this activity.
    */
   private <T> void searchNearLocation(
         LatLng searchPoint, 
         FetchMode fetchMode, 
         ServerCallback<JSONArray, T> callback,
         T param
      ) {
      if (!isActivityAlive()) {
         return;
      }
      if (searchPoint == null) {
         return;
      }
      
      getNciApp().setFetchPoint(searchPoint);
      getNciApp().setFetchMode(fetchMode);
      
      requestStoresNear(searchPoint, callback, param);
   }

   /**
    * Free least-recently used entries once more than 100 stores are cached
    */
   private void trimStoreCache() {
      // Evicts from the front of the list, which holds the least recently placed store. For
      // example, 101 ids evict exactly one, and each eviction removes its cache entry, its marker
      // and its marker mapping.
      while(recentStoreIds.size() > 100) {
         Long removeId = recentStoreIds.remove(0);
         storesById.delete(removeId);
         Marker removedMarker = mapFragment.removeMarker(removeId);
         markerStores.remove(removedMarker.getId());
      }
   }

   private void displayToast(CharSequence message) {
      int duration = Toast.LENGTH_LONG;
      Toast toast = Toast.makeText(this, message, duration);
      toast.show();     //display your message box
   }

   /**
    * Check wait list status after a short delay.
    */
   private void fetchWaitStatusLater() {
      // A local Handler is used here rather than the field, so onPause does not cancel this retry.
      // fetchWaitStatus still checks that the window is active.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
         @Override
         public void run() {
            fetchWaitStatus();
         }
      }, 1000);
   }

   private void moveCameraOnMap(final CameraUpdate update) {
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            if (map != null) {
               map.moveCamera(update);
            }
         }
      });
   }
   
   /**
    * With no location fix, or on a location permission error, the default position is used.
    */
   private LatLng getLastKnownLatLng() {
      // A missing fix and an IllegalStateException from the location lookup both fall back to
      // DefaultMapConstants.CENTER_OF_US.
      try {
         Location location = getCurrentLocation();
         if (location != null) {
            return new LatLng(
               location.getLatitude(), location.getLongitude());
         } else {
            // use the default position
            return DefaultMapConstants.CENTER_OF_US;
         }
      } catch (IllegalStateException e) {
         // tolerate a missing or disabled permission for location
         Log.w("Location", e);
         return DefaultMapConstants.CENTER_OF_US;
      }
   }
   
   /**
    * The mode switches to MANUAL_ADDRESS and the query is saved even when it is empty. Geocoding
    * runs only for non-empty text. An unfocused box yields "", so such an action saves an empty
    * query.
    */
   private void submitManualSearch() {
      String query = clearSearchFocusAndGetText();
      NCIApp.FetchMode newMode = NCIApp.FetchMode.MANUAL_ADDRESS;
      getNciApp().setFetchMode(newMode);
      getNciApp().setSearchQuery(query);
      if (query.length() > 0) {
         geocodeAddress(query);
      }
   }


   /**
    * Ignored unless onResume has armed selection and the marker maps to a cached store. The
    * guest's own store opens CheckInConfirmation in cancel mode. A store with a non-negative wait,
    * state flag 0 and check-in enabled opens CheckIn when the guest is not already linked.
    * Everything else opens StoreInfo.
    */
   private void onMarkerClicked(Marker marker) {
      if (!awaitingStoreSelection) {
         return;
      }
      Store store = markerStores.get(marker.getId());
      if (store == null) {
         return;
      }
      awaitingStoreSelection = false;
      getNciApp().setSelectedLocation(store);
      WaitListEntry entry = getNciApp().getGuest();
      Intent intent;
      if (entry.matchesStore(store.getStoreId())) {
         intent = new Intent(this, CheckInConfirmation.class);
         intent.putExtra("CancelMode", true);
      } else if (store.getCurrentEstimatedWaitTime() >= 0 &&
            !entry.isLinked() && store.getStateFlag() == 0 &&
            !store.isCheckInDisabled() ) {
         intent = new Intent(this, CheckIn.class);
      } else {
         // guest already in a queue
         // or store is closed or suspended
         // or there is no wait line
         intent = new Intent(this, StoreInfo.class);
      }      
      intent.putExtra("BackButtonTextKey", getString(R.string.custom_default_back));
      startActivityForResult(intent, 1);
      // These flags keep onStop, which runs as the new screen covers this one, from marking a new
      // tracking session as needed.
      launchingActivity = true;
      sessionStartNeeded = false;
   }

   
   /**
    * The HttpPost is returned so the progress dialog's cancel listener can abort it.
    */
   private HttpPost buildArrivalRequest() {
      WaitListEntry entry = getNciApp().getGuest();
      HttpPost request = checkInService.postNearbyInvoice(
         entry.getQueueId(), entry.toMap(), new ServerCallback<JSONObject, Long>() {
            @Override
            public void onResult(ServerResult<JSONObject, Long> result) {
               onArrivalCallback(result);
            }
         }
      );
      return request;
   }
   
   private void onArrivalSuccess() {
      refreshArrivalState();
   }
   
   /**
    * A store id missing from the cache gives null, and nothing is drawn.
    */
   private void updateStoreMarker(long storeId, GoogleMap map) {
      // update state of store marker (if one is showing)
      placeStoreMarker(map, storesById.get(storeId));
   }

   /**
    * If the activity is alive, show the given text message to the user
    * on the UI thread.
    * @param message text to show
    */
   private void showMessage(CharSequence message) {
      // Safe to call from any thread, because the toast is posted to the UI thread. Messages are
      // dropped once onPause has run.
      if (!isActivityAlive()) {
         return;
      }
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            showToast(message);
         }
      });
   }

   /**
    * The progress dialog is always dismissed and the arrival display always refreshed on the UI
    * thread, whichever branch runs. A ServerException shows its own message; any other error shows
    * the generic text.
    */
   private void handleArrivalResult(ServerResult<JSONObject, Long> result) {
      // dismiss progress on UI thread
      dismissProgressOnUi();
      
      Runnable updater;
      if (result.hasError()) {
         final Throwable error = result.getError();
         BaseActivity.logAsyncException(error, result.getStackTrace(), result.getMetadata());
         String message;
         if (error instanceof ServerException) {
            message = error.getMessage();
         } else {
            message = getString(R.string.Your_request_could_not_be_completed_); 
         }
         showMessage(message);
         updater = new Runnable() {
            @Override
            public void run() {
               refreshArrivalState();
            }
         };
      } else {
         try {
            JSONObject data = result.getValue();
            // The status from the reply is stored on the entry and saved before the geofence is
            // removed, so the saved state matches what the server confirmed.
            int confirmedStatus = data.getInt("status");
            WaitListEntry entry = getNciApp().getGuest();
            entry.setStatus(confirmedStatus);
            getNciApp().saveGuestState();
            // remove geofence when arrival is confirmed
            getNciApp().removeGeofence(true);
            updater = new Runnable() {
               @Override
               public void run() {
                  onArrivalSuccess();
               }
            };
         } catch (JSONException je) {
            if (Log.isLoggable("Nearby", Log.WARN)) {
               Log.w("Nearby", je);
            }
            showMessage(
               getString(R.string.Your_request_could_not_be_completed_)
            );
            updater = new Runnable() {
               @Override
               public void run() {
                  refreshArrivalState();
               }
            };
         }
      }
      // refresh display on activity UI thread
      runOnUiThread(updater);
   }

   /**
    * Replies about an older entry are ignored: only a queue id equal to the current entry's is
    * dropped.
    */
   private void removeCheckedInStore(long invoiceId) {
      WaitListEntry entry = getNciApp().getGuest();
      if (entry.getQueueId() != invoiceId) {
         return;
      }
      // The store id is read before reset so that store's marker can be redrawn afterwards with
      // the entry's new state.
      long mainStoreId = entry.getStoreId();
      entry.reset();
      getNciApp().saveGuestState();
      getNciApp().removeGeofence(true);
      refreshArrivalState();
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            updateStoreMarker(mainStoreId, map);
         }
      });
   }
   
   /**
    * Always hides the keyboard. It returns "" if the box was not focused; otherwise it clears
    * focus, makes the box unfocusable and returns its text. Focusability comes back only through
    * onSearchRequested.
    */
   private String clearSearchFocusAndGetText() {
      InputMethodManager mgr = (InputMethodManager) 
            getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
      
      if (!searchBox.hasFocus()) {
         return "";
      }
      searchBox.clearFocus();
      // disable pointer events (touch zones) until focus is re-enabled
      searchBox.setFocusable(false);
      searchBox.setFocusableInTouchMode(false);
      return searchBox.getText().toString();
   }

   /**
    * Show or hide the arrival display for the store the guest is waiting at.
    */
   public void refreshArrivalState() {
      final Store store = storesById.get(getNciApp().getGuest().getStoreId());
      final boolean hideArrival = store == null || !store.isInviteEnabled()
            || getNciApp().getGuest().getQueueId() == 0L
            || store.isMessagingRequiredForInvite() && !getNciApp().getGuest().canMessage();
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            updateArrivalView(hideArrival, store);
         }
      });
   }

   /**
    * Draws a result list. A manual search, or the first load, frames up to three stores plus the
    * search point with 150 px padding, and clears initialLoad. Later automatic refreshes skip
    * framing. The counter i carries over into the second loop, so stores already placed for the
    * bounds are not placed again. With 5 stores, indexes 0 to 2 are framed and 3 to 4 are placed
    * after clearOverlays.
    */
   protected void showStoresOnMap(
      GoogleMap map, List<Store> stores, FetchMode fetchMode, LatLng searchPoint
   ) {
      if (mapFragment.getActivity() == null) {
         return;
      }
      // Computed from the first non-empty result set the app sees; see createStoreBitmaps.
      if (getNciApp().bitmaps == null) {
         getNciApp().bitmaps = createStoreBitmaps(stores);
      }
      int size = stores.size();
      if (size > 0) {
         boolean autoVariant = fetchMode.isAutoVariant();
         int i = 0;
         if (!autoVariant || initialLoad) {
            initialLoad = false;
            // frame the first stores together with the search point
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (; i < 3 && i < size; i++) {
               builder.include(placeStoreMarker(map, stores.get(i)).getPosition());
            }
            builder.include(searchPoint);
            animateCameraOnMap(CameraUpdateFactory.newLatLngBounds(builder.build(), 150));
            // For address searches a location marker is shown, except when the query equals the
            // server's default query. A current-location search relies on the map's own blue dot.
            if (fetchMode == NCIApp.FetchMode.MANUAL_ADDRESS) {
               if (getNciApp().getSearchQuery() == null || !getNciApp().getSearchQuery()
                     .equals(getNciApp().getServerConfig().getDefaultQuery())) {
                  mapFragment.showLocationMarker(searchPoint);
               } else {
                  mapFragment.clearLocationMarker();
               }
            } else if (fetchMode == NCIApp.FetchMode.MANUAL_LOCATION) {
               mapFragment.clearLocationMarker();
            }
         }
         mapFragment.clearOverlays();
         for (; i < size; i++) {
            placeStoreMarker(map, stores.get(i));
         }
      } else if (!fetchMode.isAutoVariant()) {
         cancelScheduledRefresh();
         showMessage("No stores found near search location");
      }
   }

   @Override
   protected NCIApp getNciApp() {
      return (NCIApp) getApplication();
   }

   /**
    * Completes the permission path started in setupMap by turning on the blue dot once permission
    * is granted.
    */
   @Override
   protected void onLocationPermissionGranted() {
      super.onLocationPermissionGranted();
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            map.setMyLocationEnabled(true);
         }
      });
   }

   /**
    * Each fix is saved as the fetch point. Only a non-repeat fix moves the camera and starts a
    * search, using whatever fetch mode is current at that moment.
    */
   @Override
   public void updateLocation(Location location, boolean isRepeat) {
      super.updateLocation(location, isRepeat);
      LatLng searchPoint = toLatLng(location);
      getNciApp().setFetchPoint(searchPoint);
      getNciApp().saveSearchState();
      if (!isRepeat) {
         moveToLocation(searchPoint, getNciApp().getFetchMode());
      }
   }

   @Override
   public void showError(String message) {
      super.showError(message);
      showMessage(message);
   }
   
   /**
    * Clears the text and reopens the search box with the keyboard.
    */
   public void clearSearchBar(View view) {
      searchBox.getText().clear();
      onSearchRequested();
   }
   
   /**
    * The arrival request is created before the dialog so the cancel listener can abort it.
    * Cancelling the dialog aborts the post and refreshes the arrival display.
    */
   public void confirmArrivalTapped(View view) {
      HttpPost postArrival = buildArrivalRequest();
      // show progress, allow cancel that stops request and refreshes
      progressDialog = ProgressDialog.show(
         this, 
         getString(R.string.Checking_In), 
         getString(R.string.Please_wait_for_confirmation)
      );
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            onArrivalCancelled(postArrival, dialog);
         }
      });
   }
   
   private void onArrivalCancelled(HttpPost postArrival, DialogInterface dialog) {
      postArrival.abort();
      // reset arrival UI display
      refreshArrivalState();
   }

   /**
    * The order matters: the handler must exist before loadInitialLocation, or isActivityAlive
    * would block its requests. The search box must be assigned before loadInitialLocation, which
    * may set its text.
    */
   @Override
      protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getNciApp().initialize(this);
      // use to defer slow operations until focus is restored
      handler = new Handler();
      checkInService = getNciApp().createApiClient();
      getNciApp().locatorActivity = LocatorActivity.this;
      setContentView(R.layout.activity_locator);
      // if custom fields, we show the back arrow button
      List<String> fields = getNciApp().getInfoFor(null)
        .getServiceFilters(null);
      if (fields != null && !fields.isEmpty()) {
        BackArrowCanvas backButton = (BackArrowCanvas) 
          findViewById(R.id.searchBarBackButton);
        View searchView = findViewById(R.id.searchBox);
        if (backButton != null && searchView != null && 
          searchView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
          // enable canvas back arrow graphic
          backButton.setVisibility(View.VISIBLE);
          backButton.arrowColor = getNciApp().getInfoFor(null)
            .markerStyle.markerColor;
          // shift the search box to the right, allow for back arrow width
          ViewGroup.MarginLayoutParams params = 
            (ViewGroup.MarginLayoutParams) searchView.getLayoutParams();
          float scaleFactor = getResources().getDisplayMetrics().density;
          // The 35 dp width of the back arrow converted to pixels. At density 2.0 this gives 70 px
          // of left margin.
          int backWidth = (int) (35 * scaleFactor);
          params.leftMargin = backWidth;
          searchView.requestLayout();
        }
      }
      NciFirebaseMessagingService.fetchToken();
      mapFragment = (StoreMapFragment)
         getFragmentManager().findFragmentById(R.id.map);
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            setupMap(map);
         }
      });
      searchBox = (ICSEditText) findViewById(R.id.searchBox);
      searchBox.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            return onSearchBoxTouch(view, event);
         }
      });
      searchBox.setOnEditorActionListener(editorActionListener);
      searchBox.setKeyPreImeListener(new ICSEditText.OnKeyPreImeListener() {
         @Override
         public boolean handleKeyPreIme(int keyCode, KeyEvent event) {
            return onSearchKeyPreIme(keyCode, event);
         }
      });
      loadInitialLocation();
   }

   /**
    * The mode is set to MANUAL_LOCATION so the fix delivered to updateLocation searches as a
    * manual location.
    */
   public void onCurrentLocationClick(View view) {
      // indicate we want to use the current location
      requestLocation();
      NCIApp.FetchMode mode = NCIApp.FetchMode.MANUAL_LOCATION;
      getNciApp().setFetchMode(mode);
   }

   @Override
   protected void onPause() {
      // kill delayed actions in progress
      handler.removeCallbacksAndMessages(null);
      // Nulling the handler makes isActivityAlive false, so callbacks that arrive while paused
      // neither reschedule nor show toasts.
      handler = null;

      // address cache is needed the next time we come back
      getNciApp().saveAddressCache();
      
      clearSearchFocusAndGetText();

      super.onPause();
   }


   public void onPoweredByClick(View view) {
      Intent intent = new Intent(this, LicensePreview.class);
      intent.putExtra("BackButtonTextKey", getString(R.string.custom_default_back));
      startActivity(intent);
      launchingActivity = true;
      sessionStartNeeded = false;
   }

   /**
    * Recreates the handler that onPause dropped, clears the per-store choices left by the check-in
    * screens, and arms marker selection. After the first load it also refreshes at once, which
    * reschedules itself through handleStoreRequest. Before the first load, loadInitialLocation has
    * already sent a request.
    */
   @Override
   protected void onResume() {
      super.onResume();
      if (handler == null) {
         handler = new Handler();
      }
      getNciApp().throttleInfoFetch(checkInService);
      mapFragment.withMap(new StoreMapFragment.OnMapReadyListener() {
         @Override
         public void onMapReady(GoogleMap map) {
            addSelectedStore(map);
         }
      });
      getNciApp().setSelectedLocation(null);
      // clear per-store data used on CheckIn screen
      getNciApp().setEmployeeRequest(null);
      getNciApp().setSelectedProducts(Collections.emptySet());
      getNciApp().setAppointmentTime(null);
      // map selected store for ad hoc check in
      awaitingStoreSelection = true;

      if (!initialLoad) {
         refreshRunnable.run();
      }
   }

   @Override
   public boolean onSearchRequested() {
      // Returns true in both cases to report the search as handled. The focusability disabled by
      // clearSearchFocusAndGetText is restored before focus is requested.
      if (searchBox.hasFocus()) {
         return true;
      }
      searchBox.setFocusable(true);
      searchBox.setFocusableInTouchMode(true);
      // ... force focus to point at search edit view
      searchBox.requestFocus();
      // place cursor at end of text in search box
      searchBox.setSelection(searchBox.getText().length());
      InputMethodManager mgr = (InputMethodManager) 
            getSystemService(Context.INPUT_METHOD_SERVICE);
      mgr.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
      
      return true;
   }

   @Override
   protected void onStart() {
      super.onStart();
      // The app holds a reference to this activity only between onStart and onStop.
      getNciApp().locatorActivity = this;
      if (!initialLoad) {
         // bring the arrival-confirmation display up to date
         refreshArrivalState();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      getNciApp().locatorActivity = null;
      // A stop not caused by this activity's own launches marks a new tracking session as needed.
      // launchingActivity is cleared on every stop.
      if (!launchingActivity) {
         sessionStartNeeded = true;
      }
      launchingActivity = false;
   }

   /**
    * send request to check wait list status
    */
   protected void fetchWaitStatus() {
      // Status is not polled while the window lacks focus. loadInitialLocation uses
      // fetchWaitStatusLater to try again a second later.
      if (!getWindow().isActive()) {
         // don't poll when app shifted to background
         return;
      }
      // A queue id of 0 means there is no wait-list entry, so only the session event and the
      // arrival refresh are sent.
      WaitListEntry entry = getNciApp().getGuest();

      if (entry.getQueueId() == 0) {
         // just send a start-up tracking event
         sendSessionStart();
         refreshArrivalState();
      } else {
         // poll server for wait list status
         checkInService.getWaitInvoice(entry.getQueueId(), entry.toMap(), this.waitStatusCallback);
      }
   }
   
   /**
    * Send a start-up session tracking event, once per session.
    */
   void sendSessionStart() {
      // Clearing the flag before the call means at most one usage record is sent until onStop sets
      // the flag again.
      if (sessionStartNeeded) {
         sessionStartNeeded = false;
         checkInService.recordAppUsage(
            getNciApp().getServerConfig().getCategory()
         );
      }
   }

   public void searchBarBackPressed(View view) {
      onBackPressed();
   }

   /**
    * True if the activity is alive and able to schedule tasks on the handler.
    */
   protected boolean isActivityAlive() {
      // Reads the handler, so it must be called on the UI thread, which is the thread that onPause
      // and onResume change it on.
      return handler != null;
   }

   /**
    * May run on the client's callback thread; the UI work is posted to the UI thread. Failures
    * during automatic refreshes are only logged, while manual searches also show the search-error
    * toast.
    */
   protected void handleStoreRequest(StoreRequest request) {
      // The next automatic refresh is scheduled before the result is looked at, so polling
      // continues whether the request failed or succeeded. The handler is read on the UI thread,
      // where onPause drops it.
      runOnUiThread(this::scheduleRefresh);
      if (request.hasError()) {
         BaseActivity.logAsyncException(
            request.getError(), request.getStackTrace(), request.getMetadata()
         );
         if (request.fetchMode.isAutoVariant()) {
            // automatic refresh... give up silently.
            return;
         }
      } else {
         List<Store> stores = null;
         Exception parseError = null;
         try {
            stores = storeParser.parseStores(
               request.getValue()
            );
            // limit the number of markers placed on the map
            if (stores.size() >= 90) {
               stores = stores.subList(0, 90);
            }
         } catch (JSONException e) {
            parseError = e;
         } catch (ParseException e) {
            parseError = e;
         }
         if (parseError == null) {
            // valid result
            final List<Store> controlledAccess = stores;
            final NCIApp.FetchMode fetchMode = request.fetchMode;
            final LatLng searchPoint = request.location;
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  showSearchResults(
                        controlledAccess, fetchMode, searchPoint
                        );
               }
            });
            // Returning here skips the error toast below.
            return;
         } else {
            BaseActivity.logAsyncException(parseError, request.getStackTrace(), request.getMetadata());
            if (request.fetchMode.isAutoVariant()) {
               // automatic refresh... give up silently.
               return;
            }
         }
      }
      // tell the user that (probably) stores refresh failed
      showMessage(
         getString(R.string.search_error_message)
      );
   }

   /**
    * Runs on the UI thread with the map ready. A 404 or a wait of -2 minutes drops the entry. A
    * status past WAITING removes the geofence, while exactly WAITING checks it against the cached
    * store, which may be null. Either way the arrival display and the guest's marker are
    * refreshed.
    */
   protected void handleWaitStatusResult(GoogleMap map, ServerResult<JSONObject, Long> result) {
      if (result.hasError()) {
         final Throwable error = result.getError();
         if (error instanceof ServerException &&
               ((ServerException) error).getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            // the invoice is no longer known to the server, 
            // so drop the check in on our side
            removeStoreOnUiThread(result.getMetadata().longValue());
         } else {
            BaseActivity.logAsyncException(error, result.getStackTrace(), result.getMetadata());
         }
      } else {
         JSONException storeUpdateError = 
            getNciApp().applyGuestStatus(result.getValue());
         // A failure while applying the status is logged, and the entry's current values are still
         // used below.
         if (storeUpdateError != null) {
            BaseActivity.logAsyncException(storeUpdateError, result.getStackTrace(), result.getMetadata());
         }
         if (getNciApp().getGuest().getWaitMinutes() == -2) {
            // guest is no longer in the wait list
            removeStoreOnUiThread(result.getMetadata().longValue());
            sendSessionStart();
         } else {
            // store found: check wait list status 

            if (getNciApp().getGuest().getStatus() > 
                  WaitListEntry.EntryStatus.WAITING.ordinal()) {
               getNciApp().removeGeofence(true);
            } else if (
                  getNciApp().getGuest()
                     .getStatus() == WaitListEntry.EntryStatus.WAITING.ordinal()
               ) {
               // ensure geofencing is enabled if applicable
               Store store = storesById.get(
                     getNciApp().getGuest().getStoreId()
               );
               getNciApp().checkGeofence(checkInService, store);
            }
            refreshArrivalState();
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  refreshCheckedInMarker(map);
               }
            });
         }
      }
   }


}
