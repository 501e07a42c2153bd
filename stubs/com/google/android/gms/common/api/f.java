// Stand-in for Google Play services' GoogleApiClient: connects on the main thread (there is no
// separate services process) and reports to its connection callbacks; the location services it
// is built for hand on to the framework's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class f {

    /** Told when the client connects or the connection is suspended. */
    public interface b_2 {
        void e(Bundle connectionHint);

        void b(int cause);
    }

    /** Told when the client cannot connect. */
    public interface c_2 {
        void j(c.a.a.a.b.a result);
    }

    /** Builds a client. */
    public static final class a {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<b_2> connectionCallbacks = new ArrayList<>();
        private final List<c_2> failedListeners = new ArrayList<>();

        public a(Context context) {
            this.context = context;
        }

        /** Adds connection callbacks. */
        public a b(b_2 callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Adds a connection failure listener. */
        public a c(c_2 listener) {
            failedListeners.add(listener);
            return this;
        }

        /** Adds a service to use. */
        public a a(Api api) {
            apis.add(api);
            return this;
        }

        /** Builds the client, not yet connected. */
        public f d() {
            return new f(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<b_2> connectionCallbacks;
    private final List<c_2> failedListeners;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private f(a builder) {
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
    public boolean l() {
        return connected;
    }

    /** Connects; the connection callbacks, or on failure the failure listeners, are told on the main thread. */
    public void d() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting) {
                return;
            }
            connecting = false;
            // The location services need the framework's location service; 1 = service missing.
            if (apis.contains(com.google.android.gms.location.h.c)
                    && context.getSystemService(Context.LOCATION_SERVICE) == null) {
                c.a.a.a.b.a result = new c.a.a.a.b.a(1, null);
                for (c_2 listener : new ArrayList<>(failedListeners)) {
                    listener.j(result);
                }
                return;
            }
            connected = true;
            for (b_2 callbacks : new ArrayList<>(connectionCallbacks)) {
                callbacks.e(null);
            }
        });
    }

    /** Disconnects. */
    public void f() {
        connecting = false;
        connected = false;
    }
}
