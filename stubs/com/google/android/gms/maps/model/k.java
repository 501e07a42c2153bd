// Stand-in for Google Play services maps' PolylineOptions: points, width and colour of a line
// to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class k {

    final List<LatLng> points = new ArrayList<>();
    float width = 10.0f;
    int color = 0xff000000;

    /** Adds points to the line. */
    public k b(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    /** Sets the width in pixels. */
    public k o(float width) {
        this.width = width;
        return this;
    }

    /** Sets the colour (ARGB). */
    public k c(int color) {
        this.color = color;
        return this;
    }
}
