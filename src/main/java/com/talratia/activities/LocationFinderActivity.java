package com.talratia.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.maps.model.LatLng;
import com.talratia.NCIApp;
import com.talratia.model.Result;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as GoogleApiClient connection and failure listener and as location listener. Location
 * fixes, settings checks and address searches all funnel into updateLocation or showError, and a
 * single flag, requestingUpdates, marks whether a device-location search is in progress.
 */
public class LocationFinderActivity
        extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    // Request code to use when launching the resolution activity
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    // Request code for the location settings resolution
    private static final int REQUEST_LOCATION_SETTINGS = 123;
    // Shown whenever the device location cannot be used
    private static final String NO_LOCATION_ACCESS = "No access to Location Services.\n\nPlease make sure Location Services are on.\nOR\nUse the Search bar to search by postal code or city & state/province.";

    /**
     * Holds at most one pending timeout. stopTimer must run before a new Timer is made, so an
     * earlier timeout cannot fire into a later search.
     */
    private Timer timer = null;

    // Bool to track whether the user is actively trying to lookup the current location
    private Boolean requestingUpdates;
    // Bool and Bundle keys for Activity state
    private static final String REQUESTING_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";
    private static final String TIME_KEY = "last-updated-time-string-key";

    /**
     * Formatted with the default locale's time format when a location is accepted. It is null
     * after clearLocation and "" before any location.
     */
    private String lastUpdatedTime;

    /**
     * Makes the connection handler run its body only once per activity instance, even if the
     * client reconnects; a reconnect only resumes a search in progress.
     */
    private boolean connectionHandled = false;
    /**
     * Keeps connection-failure handling from showing another resolution or dialog while one is
     * already up. ErrorDialogFragment.onDismiss, or the resolution's result, clears it.
     */
    private boolean errorShown = false;

    /**
     * Only the most recent search is kept. Replacing it without cancelling would let an older
     * result arrive later and overwrite the location.
     */
    private AsyncTask<String, Void, Result<List<Address>>> geocodingTask;

    //region Timer Functions

    private void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            // Dropping the reference lets the next start build a fresh Timer. A cancelled Timer
            // cannot schedule again.
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * Fires if no fix arrives within the 10 s window set in startLocationUpdates. That window is
     * much shorter than the 60 s request interval.
     */
    private class LocationTimeoutTask extends TimerTask {
        private final Handler handler;

        LocationTimeoutTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // TimerTask runs on the Timer's own thread. Posting to the handler moves the work to
            // the thread that built the Handler, so activity state is touched there.
            this.handler.post(this::handleTimeout);
        }

        private void handleTimeout() {
            stopLocationRequest();

            // A fix may already be held, for example a last-known location. In that case the
            // timeout only ends the search quietly.
            if (currentLocation == null) {
                showError("Unable to find your current location (timed out). Please try again");
            }
        }
    }

    public void clearErrorShown() {
        errorShown = false;
    }

    //region Google API Client Functions

    /**
     * The entry point to Google Play Services.
     */
    private GoogleApiClient apiClient;

    /**
     * Stores parameters for requests to the FusedLocationProviderApi.
     */
    private LocationRequest locationRequest;

    /**
     * The current location.
     */
    private Location currentLocation;

    /**
     * Returns the current location.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public LatLng toLatLng(Location location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    protected NCIApp getNciApp() {
        return (NCIApp) getApplication();
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
        createLocationRequest();
    }

    public void clearLocation() {
        this.currentLocation = null;
        this.lastUpdatedTime = null;
    }

    /**
     * Sets up the location request.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        // Both intervals are 60000 ms (one minute). In practice the first delivered fix is all
        // that is used, because updateLocation stops the request.
        locationRequest.setInterval(60000L);
        locationRequest.setFastestInterval(60000L);
        locationRequest.setPriority(102);
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        // Both fine and coarse permissions must be granted. A caller that holds only coarse gets
        // false here.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    interface LocationSettingsCallback {
        void onResult(boolean canRequestLocation, Status result);
    }

    void checkLocationSettings(LocationSettingsCallback callback) {
        Log.i("NCI", "Checking if location access is enabled");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationServices.SettingsApi.checkLocationSettings(
                apiClient,
                builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // Status code 0, 6 or any other decides the callback outcome. For 6 the Status is
                // handed on so the caller can launch its resolution.
                final Status status = locationSettingsResult.getStatus();
                locationSettingsResult.getLocationSettingsStates();

                switch (status.getStatusCode()) {
                    case 0: // success
                        Log.i("NCI", "Location services are enabled.");
                        callback.onResult(true, null);
                        break;
                    case 6: // resolution required
                        callback.onResult(false, status);
                        break;
                    case 8502: // settings change unavailable
                    default: // any other failure: no access, as for 8502
                        Log.i("NCI", "Location services are disabled.");
                        callback.onResult(false, null);
                        break;
                }
            }
        });
    }

    protected void onLocationPermissionGranted() {
    }

    @SuppressLint("MissingPermission")
    protected void startLocationUpdates() {
        if (apiClient.isConnected()) {
            // Restarting clears any earlier timeout, so each start gets a full 10 s.
            stopTimer();
            this.timer = new Timer();
            this.timer.schedule(new LocationTimeoutTask(new Handler()), 10000L);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    protected void stopLocationUpdates() {
        // Runs before the client check, so the timeout is cancelled even when updates cannot be
        // removed.
        stopTimer();
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
    }

    //endregion

    public void updateLocation(Location location, boolean isRepeat) {
        // The first accepted location ends the search. Timer and updates stop and
        // requestingUpdates goes false. location must not be null, because it is logged by its
        // coordinates.
        stopTimer();
        stopLocationRequest();

        currentLocation = location;
        lastUpdatedTime = DateFormat.getTimeInstance().format(new Date());
        Log.i("NCI", "Current location changed to: " + location.getLatitude() + ", " + location.getLongitude());
    }

    public void showError(String message) {
        stopTimer();
        Log.w("NCI", message);
    }

    public void geocodeAddress(final String query) {
        // Order matters: a running device search, an earlier lookup and the old location are all
        // dropped before the new lookup starts. A late result from any of them cannot then be
        // mistaken for this one.
        stopLocationRequest();
        cancelGeocoding();
        clearLocation();

        Log.i("NCI", "Geocoding address: " + query);
        this.geocodingTask = new AsyncTask<String, Void, Result<List<Address>>>() {
            @Override
            protected Result<List<Address>> doInBackground(String... params) {
                // Locale.US fixes the geocoder's locale regardless of the device setting. At most
                // one match is requested.
                Geocoder geocoder = new Geocoder(LocationFinderActivity.this, Locale.US);
                List<Address> addresses;

                try {
                    addresses = geocoder.getFromLocationName(query, 1);
                } catch (IOException ex) {
                    return new Result<>(ex);
                }

                return new Result<>(addresses);
            }

            @Override
            public void onPostExecute(Result<List<Address>> result) {
                // A task cancelled after finishing in the background still reaches here. This
                // guard keeps its result from replacing a newer search.
                if (isCancelled()) {
                    return;
                }

                if (result.getError() != null) {
                    showError("Unable to find '" + query + "'. " + result.getError().getLocalizedMessage());
                    return;
                }

                List<Address> addresses = result.getValue();

                // A Geocoder with no match or no backend may answer null.
                if (addresses == null || addresses.isEmpty()) {
                    showError("Unable to find '" + query + "'. Make sure your search is spelled correctly. Try adding a city, state, or zip code.");
                    return;
                }

                // A search result goes through the same path as a live fix, so it also stops any
                // running device search.
                Location location = new Location("Search");
                Address address = addresses.get(0);
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());

                onLocationChanged(location);
            }
        };
        this.geocodingTask.execute();
    }

    public void requestLocation() {
        // Only fine location is requested here, and the grant is checked in
        // onRequestPermissionsResult.
        if (!NCIApp.hasFineLocationPermission(this)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        } else if (!requestingUpdates) {
            // Set before the asynchronous settings check. A second call during the check is then
            // ignored instead of starting another.
            requestingUpdates = true;

            checkLocationSettings(new LocationSettingsCallback() {
                @Override
                public void onResult(boolean canRequestLocation, Status result) {
                    if (canRequestLocation) {
                        Log.i("NCI", "Finding current location");
                        cancelGeocoding();
                        clearLocation();

                        startLocationUpdates();
                    } else if (result != null) {
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            result.startResolutionForResult(LocationFinderActivity.this, REQUEST_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // The dialog cannot be shown: the search ends as if it was declined.
                            stopLocationRequest();
                            showError(NO_LOCATION_ACCESS);
                        }
                    } else {
                        // Resets requestingUpdates so a later call can try again.
                        stopLocationRequest();
                        showError(NO_LOCATION_ACCESS);
                    }
                }
            });
        }
    }

    public void cancelGeocoding() {
        AsyncTask<String, Void, Result<List<Address>>> task = this.geocodingTask;

        if (task != null && !task.isCancelled()) {
            // The field is cleared only when a live task is cancelled. An already-cancelled task
            // stays referenced but is harmless, since its result is ignored.
            this.geocodingTask.cancel(true);
            this.geocodingTask = null;
        }
    }

    public void stopLocationRequest() {
        if (requestingUpdates) {
            // The flag is reset before updates are removed. Callers can rely on it being false
            // afterwards even if the client is not connected.
            requestingUpdates = Boolean.FALSE;
            stopLocationUpdates();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set defaults, then update using values stored in the Bundle.
        requestingUpdates = Boolean.FALSE;
        // Defaults are set first because restoreState only overwrites keys present in the Bundle.
        // requestingUpdates must not stay null, since it is unboxed in many places.
        lastUpdatedTime = "";

        // Update values using data stored in the Bundle.
        restoreState(savedInstanceState);

        // Build the GoogleApi client. (Location Services API is included)
        buildApiClient();
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Update the value of requestingUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_UPDATES_KEY)) {
                requestingUpdates = savedInstanceState.getBoolean(
                        REQUESTING_UPDATES_KEY);
            }

            // Update the value of currentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                currentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            // Update the value of lastUpdateTime from the Bundle.
            if (savedInstanceState.keySet().contains(TIME_KEY)) {
                lastUpdatedTime = savedInstanceState.getString(TIME_KEY);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!apiClient.isConnected()) {
            apiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Within {@code onPause()}, we pause location updates, but leave the
        // connection to GoogleApiClient intact.  Here, we resume receiving
        // location updates if the user has requested them.
        if (requestingUpdates) {
            // Restarts updates dropped in onPause, including a fresh timeout, for a search that
            // was in progress.
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop location updates, but don't disconnect the GoogleApiClient object.
        stopLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the flag lets a recreated activity resume an interrupted search through the
        // connection handler.
        savedInstanceState.putBoolean(REQUESTING_UPDATES_KEY, requestingUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, currentLocation);
        savedInstanceState.putString(TIME_KEY, lastUpdatedTime);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        stopTimer();
        // The search ends, so a later request can start a new one.
        stopLocationRequest();
        Log.i("NCI", "Connection to Google Play Services suspended");

        // After suspension a search is not resumed automatically. The error tells the user to
        // retry when no location is held.
        apiClient.connect();
        if (currentLocation == null) {
            showError("Unable to find your current location - interrupted. Please try again.");
        }
    }

    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (connectionHandled) {
            // A reconnect after onStop resumes a search that onResume could not restart while the
            // client was still connecting.
            if (requestingUpdates) {
                startLocationUpdates();
            }
            return;
        }

        connectionHandled = true;

        new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Captured before updateLocation, which resets requestingUpdates to false. The saved
        // intent to search is then still honoured below.
        boolean userWantsCurrentLocation = requestingUpdates;

        // With no fetch point, the last known location is used when both permissions are held.
        // Otherwise the stored fetch point becomes the location unless a search was requested.
        if (getNciApp().getFetchPoint() == null) {
            Location lastLoc = null;
            if (checkPermissions()) {
                // Get the last known location.
                lastLoc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }
            if (lastLoc != null) {
                updateLocation(lastLoc, true);
            }
        } else if (!userWantsCurrentLocation && !requestingUpdates) {
            Location fetchLoc = new Location("Current Location");
            fetchLoc.setLatitude(getNciApp().getFetchPoint().latitude);
            fetchLoc.setLongitude(getNciApp().getFetchPoint().longitude);
            updateLocation(fetchLoc, true);
        }

        // A requested search still runs after a last-known location was applied, so a fresh fix
        // can replace it.
        if (userWantsCurrentLocation || requestingUpdates) {
            requestLocation();
        }
    }

    /**
     * Runs when a GoogleApiClient object could not connect to Google Play services.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Any in-progress search ends on failure, so requestingUpdates is false before the error
        // is reported.
        stopLocationRequest();

        Log.i("NCI", "Connection to Google Play Services failed: " +
                "ConnectionResult.getErrorCode() = " + result.getErrorCode());

        if (this.errorShown) {
            return;
        }

        if (result.hasResolution()) {
            // Start the resolution activity
            try {
                // Set before launching, so a failure delivered during the launch does not start a
                // second one.
                this.errorShown = true;
                result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent. Try again.
                apiClient.connect();
            }
        } else {
            if (currentLocation == null) {
                showError("Unable to find your current location. Error " + result.getErrorCode());

            }
            showErrorDialog(result.getErrorCode());
            this.errorShown = true;
        }
    }

    /**
     * Shows a dialog returned by Google Play services for the connection error code
     *
     * @param errorCode An error code returned from onConnectionFailed
     */
    private void showErrorDialog(int errorCode) {
        // Create a fragment for the error dialog
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        // Pass the error that should be displayed
        Bundle args = new Bundle();
        // Passed through fragment arguments so the code survives recreation of the fragment.
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    public static class ErrorDialogFragment extends DialogFragment {
        /**
         * A public no-argument constructor is needed for the framework to recreate the fragment.
         * State comes only from its arguments.
         */
        public ErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt("dialog_error");
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((LocationFinderActivity) this.getActivity()).clearErrorShown();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    // All required changes were successfully made
                    Log.i("NCI", "Location services are enabled.");
                    requestLocation();
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    // The user was asked to change settings, but chose not to
                    Log.i("NCI", "Location services are disabled.");
                    stopLocationRequest();
                    showError(NO_LOCATION_ACCESS);
                    break;
                }
                default: {
                    break;
                }
            }
        } else if (requestCode == REQUEST_RESOLVE_ERROR) {
            // Back from the connection error resolution: later failures are reported again.
            clearErrorShown();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onLocationChanged(Location location) {
        updateLocation(location, false);
    }

    //endregion

    //region Permissions

    protected static final int REQUEST_PERMISSIONS_REQUEST_CODE = 2;

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // Exactly one result matches the single permission requested. An interrupted request
            // delivers an empty array, which is reported as no access.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                onLocationPermissionGranted();
                requestLocation();
            } else {
                showError(NO_LOCATION_ACCESS);
            }
        }
    }

    //endregion
}
