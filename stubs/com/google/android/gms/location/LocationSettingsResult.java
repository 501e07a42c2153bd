// Stand-in for Google Play services' LocationSettingsResult: the outcome of a location settings
// check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {

    private final Status status;
    private final LocationSettingsStates states;

    LocationSettingsResult(Status status, LocationSettingsStates states) {
        this.status = status;
        this.states = states;
    }

    /** The status: 0 the settings suffice, 6 the user can turn location on, 8502 no provider. */
    public Status getStatus() {
        return status;
    }

    /** Which providers are usable. */
    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
