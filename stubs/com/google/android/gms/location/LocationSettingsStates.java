// Stand-in for Google Play services' LocationSettingsStates: which location providers the
// device can use.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    public final boolean gpsUsable;
    public final boolean networkLocationUsable;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
    }
}
