// Stand-in for the view of Google Play services maps: draws the stand-in map's lines, ground
// overlays, markers and device-location dot on a plain background (no tiles), and turns taps
// into marker or map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

final class MapSurface extends View {

    private static final int BACKGROUND = 0xffe8e4dc;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(BACKGROUND);
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Polyline line : map.getPolylines()) {
            drawLine(canvas, line);
        }
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            Bitmap image = overlay.getImage() == null ? null : overlay.getImage().getBitmap(getContext());
            if (image == null || overlay.getPosition() == null) {
                continue;
            }
            double metersPerPixel = map.metersPerPixel(overlay.getPosition().latitude);
            float width = (float) (overlay.getWidth() / metersPerPixel);
            float height = (float) (overlay.getHeight() / metersPerPixel);
            float[] at = map.toScreen(overlay.getPosition());
            float left = at[0] - overlay.getAnchorU() * width;
            float top = at[1] - overlay.getAnchorV() * height;
            canvas.drawBitmap(image, null, new RectF(left, top, left + width, top + height), null);
        }
        for (Marker marker : map.getMarkers()) {
            RectF bounds = markerBounds(marker);
            if (bounds != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(getContext()), null, bounds, null);
            }
        }
        if (map.isMyLocationEnabled()) {
            drawDeviceLocation(canvas);
        }
    }

    private void drawLine(Canvas canvas, Polyline line) {
        List<LatLng> points = line.getPoints();
        if (points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            float[] at = map.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(at[0], at[1]);
            } else {
                path.lineTo(at[0], at[1]);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(line.getWidth());
        paint.setColor(line.getColor());
        canvas.drawPath(path, paint);
    }

    private void drawDeviceLocation(Canvas canvas) {
        Location location;
        try {
            location = GoogleMap.lastKnownLocation(getContext());
        } catch (SecurityException e) {
            return;
        }
        if (location == null) {
            return;
        }
        float[] at = map.toScreen(new LatLng(location.getLatitude(), location.getLongitude()));
        float radius = 7 * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawCircle(at[0], at[1], radius * 1.3f, paint);
        paint.setColor(0xff4285f4);
        canvas.drawCircle(at[0], at[1], radius, paint);
    }

    /** Where the marker's icon is drawn: its bottom centre on the marker's position. */
    private RectF markerBounds(Marker marker) {
        // A marker without an icon is neither drawn nor tappable here, whereas the Google Maps
        // view shows the default pin.
        Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getContext());
        if (icon == null) {
            return null;
        }
        float[] at = map.toScreen(marker.getPosition());
        return new RectF(at[0] - icon.getWidth() / 2.0f, at[1] - icon.getHeight(),
                at[0] + icon.getWidth() / 2.0f, at[1]);
    }

    /**
     * Only taps are handled, so dragging and pinching never move the camera, unlike the Google
     * Maps view, where scroll and zoom gestures are on by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        performClick();
        List<Marker> markers = map.getMarkers();
        // The marker drawn last lies on top, so it takes the tap.
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF bounds = markerBounds(markers.get(i));
            if (bounds != null && bounds.contains(event.getX(), event.getY())) {
                map.clickMarker(markers.get(i));
                return true;
            }
        }
        map.clickMap(map.fromScreen(event.getX(), event.getY()));
        return true;
    }
}
