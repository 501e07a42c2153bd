// Stand-in for Google Play services' GeofencingClient: keeps the application's geofences in
// memory and watches the locations the framework's LocationManager reports (passive provider);
// when the device crosses a fence in a reported direction, the fence's PendingIntent is sent.
// Adding needs fine location permission, else the task fails with a SecurityException.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class GeofencingClient {

    private static final int ENTER = 1;
    private static final int EXIT = 2;

    /** The fences of each application. */
    private static final Map<Context, Fences> FENCES = new WeakHashMap<>();

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Adds the request's geofences; the PendingIntent is sent when one is crossed. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        Task<Void> task = new Task<>();
        // The task is already complete when this method returns, unlike Play services, where
        // adding geofences finishes later.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            task.setException(new SecurityException("Geofencing needs ACCESS_FINE_LOCATION"));
            return task;
        }
        fences().add(request, intent);
        task.setResult(null);
        return task;
    }

    /** Removes the geofences with the ids. */
    public Task<Void> removeGeofences(List<String> requestIds) {
        Task<Void> task = new Task<>();
        fences().remove(requestIds);
        task.setResult(null);
        return task;
    }

    private Fences fences() {
        synchronized (FENCES) {
            Fences fences = FENCES.get(context);
            if (fences == null) {
                fences = new Fences(context);
                FENCES.put(context, fences);
            }
            return fences;
        }
    }

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent intent;
        final long expiresAt;
        final int initialTrigger;
        Boolean inside;

        Fence(Geofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
            this.expiresAt = geofence.expirationDuration < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationDuration;
        }
    }

    private static final class Fences implements LocationListener {
        private final Context context;
        private final Map<String, Fence> byId = new LinkedHashMap<>();
        private boolean listening;

        Fences(Context context) {
            this.context = context;
        }

        private LocationManager manager() {
            return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        void add(GeofencingRequest request, PendingIntent intent) {
            for (Geofence geofence : request.geofences) {
                byId.put(geofence.requestId, new Fence(geofence, intent, request.initialTrigger));
            }
            if (!listening) {
                manager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, this,
                        Looper.getMainLooper());
                listening = true;
            }
            Location newest = null;
            for (String provider : manager().getProviders(true)) {
                Location location = manager().getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            if (newest != null) {
                onLocationChanged(newest);
            }
        }

        void remove(List<String> requestIds) {
            for (String id : requestIds) {
                byId.remove(id);
            }
            stopWhenEmpty();
        }

        private void stopWhenEmpty() {
            if (byId.isEmpty() && listening) {
                manager().removeUpdates(this);
                listening = false;
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            for (Fence fence : new ArrayList<>(byId.values())) {
                if (now >= fence.expiresAt) {
                    byId.remove(fence.geofence.requestId);
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        fence.geofence.latitude, fence.geofence.longitude, distance);
                boolean inside = distance[0] <= fence.geofence.radius;
                int crossing = inside ? ENTER : EXIT;
                // A first fix reports the state it finds only if the initial trigger asks for it.
                boolean crossed = fence.inside == null
                        ? (fence.initialTrigger & crossing) != 0 : fence.inside != inside;
                fence.inside = inside;
                // Only the enter and exit bits are checked, so a dwell transition is never
                // reported here, unlike Play services, which reports dwell after the loitering
                // delay.
                if (crossed && (fence.geofence.transitionTypes & crossing) != 0) {
                    try {
                        // The PendingIntent is sent without a fill-in intent, so the receiver gets
                        // no transition or fence details, unlike Play services, which adds the
                        // geofencing event to the intent.
                        fence.intent.send();
                    } catch (PendingIntent.CanceledException e) {
                        byId.remove(fence.geofence.requestId);
                    }
                }
            }
            stopWhenEmpty();
        }
    }
}
