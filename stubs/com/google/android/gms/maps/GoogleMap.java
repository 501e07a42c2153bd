// Stand-in for Google Play services maps' GoogleMap, without a tile renderer: it keeps markers,
// lines, ground overlays, the camera (Web Mercator, 256 dp world at zoom 0), UI settings and
// listeners in memory. Taps on the map view, or a test through the click methods, reach the
// listeners; camera moves report to the camera-idle listener on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    /** Tells of a tap on the map away from markers. */
    public interface OnMapClickListener {
        void onMapClick(LatLng position);
    }

    /** Tells that the camera has stopped moving. */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** Returns true when the tap is handled, so the map does not centre on the marker. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        /** Returns true when the tap is handled, so the map does not move to the device. */
        boolean onMyLocationButtonClick();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;

    /** The view showing this map, set by the map fragment while its view exists. */
    MapSurface surface;

    GoogleMap() {
    }

    /** Adds a marker. */
    public Marker addMarker(MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker("m" + nextMarkerId++, options, () -> remove(markers, added[0]));
        markers.add(added[0]);
        redraw();
        return added[0];
    }

    /** Adds a line. */
    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] added = new Polyline[1];
        added[0] = new Polyline(options, () -> remove(polylines, added[0]));
        polylines.add(added[0]);
        redraw();
        return added[0];
    }

    /** Adds a ground overlay. */
    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        final GroundOverlay[] added = new GroundOverlay[1];
        added[0] = new GroundOverlay(options, () -> remove(groundOverlays, added[0]));
        groundOverlays.add(added[0]);
        redraw();
        return added[0];
    }

    private <T> void remove(List<T> list, T item) {
        list.remove(item);
        redraw();
    }

    /** The camera position. */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(zoom);
    }

    /** The highest zoom level the map goes to. */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** Moves the camera at once. */
    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /** Moves the camera; the stand-in has no animation, so the move is immediate. */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    /** Shows or hides the device's location and the my-location button. */
    public void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the library throws SecurityException when the app lacks
        // location permission.
        myLocationEnabled = enabled;
        redraw();
    }

    /** The map's control switches. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Sets the listener for taps on the map away from markers. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Sets the listener told when the camera stops moving. */
    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    // The map's state, as kept in memory.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<GroundOverlay> getGroundOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(groundOverlays));
    }

    public LatLng getCameraTarget() {
        return target;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    // Taps, from the map view or a test.

    /** A tap on the marker: its listener runs; unless it handles the tap, the camera centres on it. */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            // Only centres the camera; the library also opens the marker's info window when the
            // listener leaves the tap unhandled.
            moveTo(marker.getPosition(), zoom);
        }
    }

    /** A tap on the map away from markers. */
    public void clickMap(LatLng position) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(position);
        }
    }

    /**
     * A tap on the my-location button (shown while the device's location is on): its listener
     * runs; unless it handles the tap, the camera moves to the device's last known location.
     */
    public void clickMyLocationButton() {
        if (!myLocationEnabled) {
            return;
        }
        if (myLocationButtonClickListener != null
                && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        Location location = surface == null ? null : lastKnownLocation(surface.getContext());
        if (location != null) {
            moveTo(new LatLng(location.getLatitude(), location.getLongitude()), zoom);
        }
    }

    /** The newest last known location of the enabled providers, or null. */
    public static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    // Camera and projection.

    private void apply(CameraUpdate update) {
        if (update.bounds == null) {
            moveTo(update.target, update.zoom);
            return;
        }
        LatLngBounds bounds = update.bounds;
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        LatLng center = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
        // The library throws IllegalStateException for a bounds move before the map view has a
        // size; this stub uses the screen size instead.
        double freeWidth = Math.max(1, width() - 2 * update.padding);
        double freeHeight = Math.max(1, height() - 2 * update.padding);
        double tile = 256 * density();
        double fit = Math.min(freeWidth / (tile * Math.max(east - west, 1e-9)),
                freeHeight / (tile * Math.max(south - north, 1e-9)));
        moveTo(center, (float) (Math.log(fit) / Math.log(2)));
    }

    private void moveTo(LatLng newTarget, float newZoom) {
        target = new LatLng(newTarget.latitude, newTarget.longitude);
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        redraw();
        mainHandler.post(() -> {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }

    /** Screen pixels from the view's top left for a point. */
    float[] toScreen(LatLng point) {
        double scale = worldSize();
        return new float[] {
                (float) ((x(point.longitude) - x(target.longitude)) * scale + width() / 2.0),
                (float) ((y(point.latitude) - y(target.latitude)) * scale + height() / 2.0)};
    }

    /** The point under screen pixels from the view's top left. */
    LatLng fromScreen(float px, float py) {
        double scale = worldSize();
        return new LatLng(latitude(y(target.latitude) + (py - height() / 2.0) / scale),
                longitude(x(target.longitude) + (px - width() / 2.0) / scale));
    }

    /** Ground metres covered by one screen pixel at a latitude. */
    double metersPerPixel(double latitude) {
        return 2 * Math.PI * 6378137.0 * Math.cos(Math.toRadians(latitude)) / worldSize();
    }

    private double worldSize() {
        return 256 * density() * Math.pow(2, zoom);
    }

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private DisplayMetrics metrics() {
        return surface == null ? null : surface.getResources().getDisplayMetrics();
    }

    private float density() {
        DisplayMetrics metrics = metrics();
        return metrics == null ? 1.0f : metrics.density;
    }

    // Before layout, the view is taken to fill the screen.
    private int width() {
        if (surface != null && surface.getWidth() > 0) {
            return surface.getWidth();
        }
        DisplayMetrics metrics = metrics();
        return metrics == null ? 0 : metrics.widthPixels;
    }

    private int height() {
        if (surface != null && surface.getHeight() > 0) {
            return surface.getHeight();
        }
        DisplayMetrics metrics = metrics();
        return metrics == null ? 0 : metrics.heightPixels;
    }

    private void redraw() {
        if (surface != null) {
            surface.invalidate();
        }
    }
}
