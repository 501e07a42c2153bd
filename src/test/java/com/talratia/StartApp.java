package com.talratia;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.talratia.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import server.CheckInServer;

/**
 * The app's start (README): starts the server stand-in on the port the base_url setting names,
 * launches Splash as the launcher would, lets each activity the app starts come up in turn, and
 * saves a PNG of the screen it reaches in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        CheckInServer server = new CheckInServer();
        // The port comes from checkin.server.port (default 8089) and must match the port in
        // base_url.
        server.start(Integer.getInteger("checkin.server.port", 8089));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Splash.class));
            Activity screen = AppDriver.startSplash(launcher);
            // A one-element array, because the lambda below cannot assign to a local variable.
            Intent[] started = new Intent[1];
            // Each activity the app starts is launched in turn; the loop ends once nothing new
            // starts within 15 s.
            while (AppDriver.pumpUntil(() -> (started[0] = AppDriver.nextStarted()) != null, 15000)) {
                System.out.println("Started " + started[0].getComponent().getShortClassName());
                screen = AppDriver.launch(started[0]);
            }
            // Gives the last screen time to finish loading before it is captured.
            AppDriver.pump(2000);
            File png = AppDriver.screenshot(screen, new File("target/screen.png"));
            System.out.println("Reached " + screen.getClass().getSimpleName() + "; screen saved in " + png);
            assertNotNull(screen);
        } finally {
            // Stopped in finally, so the port is freed even when a step fails.
            server.stop();
        }
    }
}
