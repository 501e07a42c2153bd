// Stand-in for Google Play services' SettingsApi: checks the device's location settings through
// the framework's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;

public final class SettingsApi {

    SettingsApi() {
    }

    /**
     * Checks that location is on and that a provider serves each request (GPS for high accuracy,
     * GPS or network otherwise). When location or a needed provider is off, the status's
     * resolution opens the location settings screen.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean hasGps = manager.getAllProviders().contains(LocationManager.GPS_PROVIDER);
        boolean hasNetwork = manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = manager.isLocationEnabled() && hasGps
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = manager.isLocationEnabled() && hasNetwork
                && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        int code = 0;
        for (LocationRequest locationRequest : request.requests) {
            boolean highAccuracy = locationRequest.priority == 100;
            boolean available = highAccuracy ? hasGps : (hasGps || hasNetwork);
            boolean usable = highAccuracy ? gpsUsable : (gpsUsable || networkUsable);
            if (!available) {
                code = 8502;
                break;
            }
            if (!usable) {
                code = 6;
            }
        }
        PendingIntent resolution = null;
        if (code == 6) {
            resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code, resolution),
                new LocationSettingsStates(gpsUsable, networkUsable)));
    }
}
