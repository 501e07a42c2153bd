// Stand-in for Google Play services' Geofence: a circle on the ground, how long it lasts and
// which crossings (1 enter, 2 exit) are reported.
package com.google.android.gms.location;

public final class Geofence {

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDuration;
    final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        expirationDuration = builder.expirationDuration;
        transitionTypes = builder.transitionTypes;
    }

    /** Builds a geofence. */
    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = -1;
        private int transitionTypes;

        /** Sets the id the fence is removed by. */
        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** Sets the circle: centre in degrees, radius in metres. */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Sets how long the fence lasts in milliseconds; -1 for ever. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /** Sets the crossings reported. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds with the id, region, transitions or expiration unset; the library throws
         * IllegalArgumentException for those.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
