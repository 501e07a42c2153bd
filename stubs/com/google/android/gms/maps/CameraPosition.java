// Stand-in for Google Play services maps' CameraPosition: the camera of the stand-in map as the
// callers read it, its zoom level.
package com.google.android.gms.maps;

public final class CameraPosition {

    /** The zoom level. */
    public final float zoom;

    CameraPosition(float zoom) {
        this.zoom = zoom;
    }
}
