// Stand-in for Google Play services' GoogleApiClient: connects on the main thread (there is no
// separate services process) and reports to its connection callbacks; the location services it
// is built for hand on to the framework's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    /** Told when the client connects or the connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Told when the client cannot connect. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a client. */
    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /** Adds connection callbacks. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Adds a connection failure listener. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /** Adds a service to use. */
        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** Builds the client, not yet connected. */
        public GoogleApiClient build() {
            // Builds even when no api was added, unlike the library, which throws
            // IllegalArgumentException then.
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    /** The context the client was built with. */
    public Context getContext() {
        return context;
    }

    /** Whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** Connects; the connection callbacks, or on failure the failure listeners, are told on the main thread. */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            // The location services need the framework's location service.
            if (apis.contains(LocationServices.API)
                    && context.getSystemService(Context.LOCATION_SERVICE) == null) {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
                for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                    listener.onConnectionFailed(result);
                }
                return;
            }
            connected = true;
            for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                callbacks.onConnected(null);
            }
        });
    }

    /** Disconnects. */
    public void disconnect() {
        connecting = false;
        connected = false;
    }
}
