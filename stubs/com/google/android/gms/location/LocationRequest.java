// Stand-in for Google Play services' LocationRequest: how often and how precisely location
// updates are wanted (priority 100 high accuracy, 102 balanced, 104 low power).
package com.google.android.gms.location;

public final class LocationRequest {

    long interval = 3600000L;
    long fastestInterval = 600000L;
    int priority = 102;

    /** Sets the wanted interval between updates in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Sets the shortest interval between updates in milliseconds. */
    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** Sets the priority. */
    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
