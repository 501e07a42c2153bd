// Stand-in for Google Play services maps' GroundOverlayOptions: image, anchor, place, size in
// metres and z-index of an image laid flat on the map.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    BitmapDescriptor image;
    float anchorU = 0.5f;
    float anchorV = 0.5f;
    LatLng location;
    float width;
    float height;
    float zIndex;

    /** Sets the image. */
    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    /** Sets which point of the image (fractions of its width and height) lies on the location. */
    public GroundOverlayOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    /** Sets the location and the size on the ground in metres. */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        // Nothing is checked here; Google Maps rejects a negative width or height.
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }

    /** Sets the z-index. */
    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }
}
