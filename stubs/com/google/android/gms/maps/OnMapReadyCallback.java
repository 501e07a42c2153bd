// Stand-in for Google Play services maps' OnMapReadyCallback: receives the map once the map
// fragment has made it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
