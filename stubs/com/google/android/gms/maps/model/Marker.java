// Stand-in for Google Play services maps' Marker: a marker the stand-in map keeps, with its id,
// position and icon; drawn with its bottom centre on the position.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Runnable onRemove;

    /** Made by the map, which passes what removing the marker from it does. */
    public Marker(String id, MarkerOptions options, Runnable onRemove) {
        this.id = id;
        this.position = options.position;
        this.icon = options.icon;
        this.onRemove = onRemove;
    }

    /** The marker's id, unique on its map. */
    public String getId() {
        return id;
    }

    /** Removes the marker from its map. */
    public void remove() {
        onRemove.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
