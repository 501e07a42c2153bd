// Stand-in for Google Play services' GeofencingRequest: geofences to add, and which state
// (1 inside, 2 outside) is reported at once when the device is already in it.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class e {

    final List<b_2> geofences;
    final int initialTrigger;

    private e(List<b_2> geofences, int initialTrigger) {
        this.geofences = Collections.unmodifiableList(new ArrayList<>(geofences));
        this.initialTrigger = initialTrigger;
    }

    /** Builds a geofencing request. */
    public static final class a {
        private final List<b_2> geofences = new ArrayList<>();
        private int initialTrigger = 1;

        /** Sets the initial trigger. */
        public a c(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        /** Adds a geofence. */
        public a a(b_2 geofence) {
            geofences.add(geofence);
            return this;
        }

        public e b() {
            return new e(geofences, initialTrigger);
        }
    }
}
