package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import app.common.ServerResult;
import com.google.android.gms.maps.model.LatLng;
import com.talratia.activities.Splash;
import com.talratia.model.Store;
import com.talratia.model.StoreParser;
import com.talratia.model.Utils;
import com.talratia.services.ServerClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import server.CheckInServer;

/** Test helper: starts the server stand-in, and runs activities as the host would. */
public final class AppDriver {
    private static CheckInServer server;
    private static int port;

    private AppDriver() {
    }

    /** Starts a fresh server stand-in on a free port and points the app at it. */
    public static CheckInServer startServer() throws Exception {
        // Any server left from an earlier call is stopped first, so the port and base URL never
        // point at a stale one.
        stopServer();
        server = new CheckInServer();
        // Port 0 lets the system choose a free port, and start returns the one chosen.
        port = server.start(0);
        // This field is static and outlives the test, so stopServer resets it to null.
        ServerClient.defaultBaseUrl = baseUrl();
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        // It is reset even when no server was running.
        ServerClient.defaultBaseUrl = null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Lets background replies arrive and runs the main looper, in steps of fake time. */
    public static boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
        // The timeout is in real milliseconds, while each round moves the looper's fake clock by
        // 50 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Fake time advances, so delayed posts and timers run as well as replies already
            // delivered.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A real sleep gives the background threads time to deliver replies between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait reports failure instead of going on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for the given fake time, letting background replies arrive. */
    public static void pump(long fakeMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Fake time is taken in 50 ms steps: pump(1300) runs 26 steps, pump(60) runs two (100 ms),
        // and pump(0) runs none.
        for (long t = 0; t < fakeMs; t += 50) {
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // This runs whatever is due now after the last step, and it is the only work done for
        // pump(0).
        looper.idle();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the host would, up to resumed and visible. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A launch(Intent intent) {
        try {
            // Only an intent naming a component works here; with no component, getComponent is
            // null and this throws.
            Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
            // setup drives the activity through create, start and resume, and makes it visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to start another activity and starts it. */
    public static <A extends Activity> A follow(long timeoutMs) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps the one that
        // ended the wait.
        if (!pumpUntil(() -> (next[0] = nextStarted()) != null, timeoutMs)) {
            throw new AssertionError("no activity was started");
        }
        return launch(next[0]);
    }

    /**
     * Fetches the stores near Toronto from the server stand-in as the locator does and selects
     * one in NCIApp, as LocatorActivity does before it starts a store's screen.
     */
    public static Store selectStore(long storeId) throws Exception {
        AtomicReference<ServerResult<JSONArray, Object>> reply =
                new AtomicReference<>();
        new ServerClient(null).getStores(new LatLng(43.6532, -79.3832),
                Utils.getUtcOffsetMinutes(), "lifelabs", "", reply::set, null);
        // The reply arrives on a background thread; the wait gives up after 10 s of real time.
        if (!pumpUntil(() -> reply.get() != null, 10000)) {
            throw new AssertionError("no store list");
        }
        // Stores are matched by id, and no match ends in an AssertionError.
        for (Store store : new StoreParser().parseStores(reply.get().getValue())) {
            if (store.getStoreId() == storeId) {
                ((NCIApp) RuntimeEnvironment.getApplication()).setSelectedLocation(store);
                return store;
            }
        }
        throw new AssertionError("no store " + storeId);
    }

    /** Sends a check-in for the store to the server stand-in through ServerClient; returns the invoice id. */
    public static long checkIn(long storeId, String form) throws Exception {
        AtomicReference<ServerResult<JSONObject, Long>> reply =
                new AtomicReference<>();
        new ServerClient(null).putInvoice(storeId, new JSONObject(form), reply::set);
        // This fails both on a timeout and on a reply that carries an error, and the value is read
        // only after both checks pass.
        if (!pumpUntil(() -> reply.get() != null, 10000) || reply.get().hasError()) {
            throw new AssertionError("check-in failed");
        }
        return Utils.getNestedObject(reply.get().getValue(), "objectId.idSnapshot").getLong("id");
    }

    /**
     * Checks a guest in at the store and keeps the guest as the Submit step does
     * (CheckInStepActivity.finishCheckInWithResult); returns the invoice id.
     */
    public static long checkInGuest(Store store, String form) throws Exception {
        NCIApp app = (NCIApp) RuntimeEnvironment.getApplication();
        // The app is initialized before its guest is read.
        app.initialize(null);
        long invoice = checkIn(store.getStoreId(), form);
        app.getGuest().update(store.getStoreId(), invoice, 0, null, null);
        app.setGuestStoreLatLng(store.getLocation());
        // The guest's store, invoice and location are saved together, as after a real Submit.
        app.saveGuestState();
        return invoice;
    }

    /** Reports the app's process to the host as in front (foreground) or behind (cached). */
    public static void setInForeground(boolean front) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        // The entry carries this process's pid, so the host's list describes the app itself.
        info.pid = Process.myPid();
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // This replaces the whole process list with this single entry.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /**
     * Starts Splash from the launcher intent and waits (await) for the category info: Splash gives
     * the server about 7 s of its clock, which pumping outruns while a slow first request is out.
     */
    public static Splash startSplash(Intent launcher) {
        Splash splash = Robolectric.buildActivity(Splash.class, launcher).setup().get();
        // Fake time is moved first so Splash's delayed start runs; await then leaves the clock
        // still, so the server's allowance is not used up while a slow request is out.
        pump(1300);
        await(() -> ((NCIApp) RuntimeEnvironment.getApplication()).infoFetched, 60000);
        return splash;
    }

    /** Runs what is due on the main looper, without moving its clock, until done or the real timeout. */
    public static boolean await(BooleanSupplier done, long realTimeoutMs) {
        long end = System.currentTimeMillis() + realTimeoutMs;
        // The condition is checked before any idling, so an already-true condition returns true at
        // once.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            // idle runs only tasks due now and never advances the clock.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** The text of the TextView with the id on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with the id inside the view, such as a list row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Draws the activity's window (action bar included) into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out decor size; a zero width or height makes createBitmap
        // throw, so the screen must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The mkdirs result is ignored, so an existing directory is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
