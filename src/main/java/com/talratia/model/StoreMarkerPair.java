/*
 * Couples a Google Maps marker with its StoreMarker details; both references are fixed at
 * construction.
 */
package com.talratia.model;

public class StoreMarkerPair {

    public final com.google.android.gms.maps.model.Marker marker;
    public final StoreMarker info;

    public StoreMarkerPair(com.google.android.gms.maps.model.Marker marker, StoreMarker info) {
        this.marker = marker;
        this.info = info;
    }
}
