// Stand-in for Google Play services' FusedLocationProviderApi: last location and location
// updates, handed on to the framework's LocationManager (GPS for high accuracy, else network,
// whichever the device has).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known location of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return GoogleMap.lastKnownLocation(client.getContext());
    }

    /** Starts updates to the listener on the main thread. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        // Runs whether or not the client is connected; the library throws IllegalStateException
        // when it is not.
        LocationManager manager = manager(client);
        List<String> providers = manager.getAllProviders();
        String provider = request.priority == 100 || !providers.contains(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        // The framework's quality constants have the same values as the priorities.
        android.location.LocationRequest frameworkRequest =
                new android.location.LocationRequest.Builder(request.interval)
                        .setMinUpdateIntervalMillis(Math.min(request.fastestInterval, request.interval))
                        .setQuality(request.priority)
                        .build();
        removeLocationUpdates(client, listener);
        android.location.LocationListener frameworkListener = listener::onLocationChanged;
        listeners.put(listener, frameworkListener);
        manager.requestLocationUpdates(provider, frameworkRequest,
                client.getContext().getMainExecutor(), frameworkListener);
    }

    /** Stops updates to the listener. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener frameworkListener = listeners.remove(listener);
        if (frameworkListener != null) {
            manager(client).removeUpdates(frameworkListener);
        }
    }
}
