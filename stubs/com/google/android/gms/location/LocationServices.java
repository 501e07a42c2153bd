// Stand-in for Google Play services' LocationServices: the location api, its fused location and
// settings parts, and the geofencing client.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    /** The location api, to add to an api client. */
    public static final Api API = new Api("LocationServices.API");

    /** Last location and location updates. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /** Location settings checks. */
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }

    /** The geofencing client of the context's application. */
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
