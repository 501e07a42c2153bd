/*
 * Runs the launch sequence from a single handler created in onResume. It waits 1250 ms, then, if
 * enabled, plays two animations 725 ms apart. It then applies an optional base-URL override,
 * initializes the app and starts a throttled info fetch. It waits for the fetch and then opens
 * VisitType or LocatorActivity. Pausing clears all pending steps, so the next resume starts the
 * sequence over.
 */
package com.talratia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.talratia.NCIApp;
import com.talratia.lifelabs.R;
import com.talratia.services.ServerClient;

public class Splash extends Activity implements Animation.AnimationListener {

    ImageView playingImage;
    ImageView waitingImage;

    Animation waitingAnimation;
    Animation playingAnimation;

    /**
     * False when the custom splash resource is set; the images and animations are then never
     * loaded, and only code guarded by this flag touches them.
     */
    boolean animationEnabled;

    private Handler handler = null;

    private void startPlayingPhase() {
        startPlayingAnimation();
    }

    private void proceedAfterDelay() {
        checkReadyAndProceed(2);
    }

    private void retryProceed(int retriesRemaining) {
        checkReadyAndProceed(retriesRemaining - 1);
    }

    private void startSplash() {
        initApp();
    }

    protected void initApp(){
        if (animationEnabled) {
            waitingImage.startAnimation(waitingAnimation);
            // Schedules the second animation 725 ms after the first starts.
            handler.postAtTime(() -> startPlayingPhase(), SystemClock.uptimeMillis() + 725);
        }
        // The extra may point at another port or path, but only on the configured server's host.
        String customBaseUrl = getIntent().getStringExtra("urlBase");
        // String.valueOf turns a missing host in the extra into text, so equalsIgnoreCase is not
        // given null.
        if (customBaseUrl != null && Uri.parse(getString(R.string.base_url)).getHost()
                .equalsIgnoreCase(String.valueOf(Uri.parse(customBaseUrl).getHost()))) {
            // Set before the app is initialized and before the first client is created below.
            ServerClient.defaultBaseUrl = customBaseUrl;
        }
        Application app = getApplication();
        if (app instanceof NCIApp) {
            NCIApp nciApp = (NCIApp) app;
            nciApp.initialize(this);
            nciApp.throttleInfoFetch(nciApp.createApiClient());
        }
        if (!animationEnabled) {
            // Without animations, the readiness check starts right away instead of after the
            // animation steps.
            checkReadyAndProceed(2);
        }
    }

    protected void startPlayingAnimation(){
        playingImage.setVisibility(ImageView.VISIBLE);
        waitingImage.setVisibility(ImageView.GONE);
        playingImage.startAnimation(playingAnimation);
        // Another 725 ms before readiness is first checked.
        handler.postAtTime(() -> proceedAfterDelay(), SystemClock.uptimeMillis() + 725);
    }

    /**
     * Called with 2 at first; each failed check waits 3000 ms and retries with one less. So 2 and
     * then 1 are checked, and 0 shows the error dialog about 6 seconds after the first check.
     */
    protected void checkReadyAndProceed(int retriesRemaining) {
        if (retriesRemaining == 0) {
            AlertDialog.Builder dialogManager = new AlertDialog.Builder(this);
            dialogManager.setTitle(R.string.error_title);
            dialogManager.setMessage(R.string.search_error_message);
            dialogManager.setPositiveButton(R.string.error_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int b) {
                    if(getApplication() instanceof NCIApp) {
                        NCIApp app = (NCIApp)getApplication();
                        app.fetchInfo(app.createApiClient());
                    }
                    // Retry restarts the countdown at 2 after requesting a new info fetch.
                    checkReadyAndProceed(2);
                }
            });
            dialogManager.show();
            return;
        }
        Application app = getApplication();
        // An application that is not NCIApp proceeds without waiting.
        if (!(app instanceof NCIApp) || ((NCIApp) app).infoFetched) {
            openNextScreen();
        } else {
            handler.postAtTime(() -> retryProceed(retriesRemaining), SystemClock.uptimeMillis() + 3000);
        }
    }

    protected void openNextScreen() {
        Intent nextIntent;
        // A non-empty list of service filters sends the user to VisitType; null or empty goes to
        // LocatorActivity.
        if (getApplication() instanceof NCIApp &&
                ((NCIApp)getApplication()).getInfoFor(null).getServiceFilters(null) != null &&
                !((NCIApp)getApplication()).getInfoFor(null).getServiceFilters(null).isEmpty()) {
            nextIntent = new Intent(getApplicationContext(), VisitType.class);
        } else {
            nextIntent = new Intent(getApplicationContext(), LocatorActivity.class);
        }
        startActivity(nextIntent);
        // Finishing removes the splash from the back stack.
        finish();
    }

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        animationEnabled = !getResources().getBoolean(R.bool.customSplashScreen);
        if (animationEnabled) {
            playingImage = (ImageView) findViewById(R.id.playingimg);
            waitingImage = (ImageView) findViewById(R.id.waitingimg);
            waitingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation1);
            waitingAnimation.reset();
            waitingAnimation.setAnimationListener(this);
            playingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation2);
            playingAnimation.reset();
            playingAnimation.setAnimationListener(this);
        }
    }

    @Override
    protected void onPause() {
        if (handler != null) {
            // Dropping every pending post stops the sequence while paused.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (animationEnabled) {
            // Resetting lets the animations play from the start when the sequence restarts.
            waitingAnimation.reset();
            playingAnimation.reset();
        }
        handler = new Handler();
        // The whole sequence starts 1250 ms after each resume.
        handler.postAtTime(() -> startSplash(), SystemClock.uptimeMillis() + 1250);
    }
}
