// Stand-in for Google Play services maps' GroundOverlay: an image laid flat on the map, kept and
// drawn by the stand-in map.
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private final BitmapDescriptor image;
    private final float anchorU;
    private final float anchorV;
    private final LatLng location;
    private final float width;
    private final float height;
    private final float zIndex;
    private final Runnable onRemove;

    /** Made by the map, which passes what removing the overlay from it does. */
    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.image = options.image;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.location = options.location;
        this.width = options.width;
        this.height = options.height;
        this.zIndex = options.zIndex;
        this.onRemove = onRemove;
    }

    /** Removes the overlay from its map. */
    public void remove() {
        onRemove.run();
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public LatLng getPosition() {
        return location;
    }

    /** Width on the ground in metres. */
    public float getWidth() {
        return width;
    }

    /** Height on the ground in metres. */
    public float getHeight() {
        return height;
    }

    public float getZIndex() {
        return zIndex;
    }
}
