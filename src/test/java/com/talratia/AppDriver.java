package com.talratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.talratia.services.ServerClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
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
        stopServer();
        server = new CheckInServer();
        port = server.start(0);
        ServerClient.defaultBaseUrl = baseUrl();
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        ServerClient.defaultBaseUrl = null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Lets background replies arrive and runs the main looper, in steps of fake time. */
    public static boolean pumpUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Runs the main looper for the given fake time, letting background replies arrive. */
    public static void pump(long fakeMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < fakeMs; t += 50) {
            looper.idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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
            Class<A> type = (Class<A>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to start another activity and starts it. */
    public static <A extends Activity> A follow(long timeoutMs) {
        Intent[] next = new Intent[1];
        if (!pumpUntil(() -> (next[0] = nextStarted()) != null, timeoutMs)) {
            throw new AssertionError("no activity was started");
        }
        return launch(next[0]);
    }

    /** Draws the activity's window (action bar included) into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
