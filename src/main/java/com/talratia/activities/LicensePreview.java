/*
 * Plays a short two-step animation on the licensing screen, then lets the user continue to the
 * powered-by screen. Each resume resets the view to the waiting image. A Handler created in
 * onStart drives the timing: 1250 ms later the waiting animation starts, and 1250 ms after that
 * the playing image replaces it with its own animation. Colours come from the server configuration
 * rather than the inherited theme helper.
 */
package com.talratia.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talratia.lifelabs.R;
import com.talratia.model.Branding;

public class LicensePreview extends NciBaseActivity implements Animation.AnimationListener {
	
	ImageView playingImage;
	ImageView waitingImage;
	Animation waitingAnimation;
	Animation playingAnimation;
	/**
	 * Created in onStart, which runs before onResume posts to it.
	 */
	private Handler handler = null;

	private void startPlayingPhase() {
		showPlayingImage();
	}

	private void startWaitingPhase() {
		showWaitingImage();
	}
	
	@Override
	public void goNext(View view) {
		super.goNext(view);
		Intent nextIntent = new Intent(this, PoweredBy.class);
		// Passes the back-button text extra along unchanged, then finishes so that going back does
		// not return to this screen.
		nextIntent.putExtra("BackButtonTextKey", 
				this.getExtra("BackButtonTextKey"));
		this.startActivity(nextIntent);
		finish();
	}

	@Override
    public Branding getThemeHelper() {
		// Branding for this screen comes from the server configuration instead of the inherited
		// helper.
		return getNciApp().getServerConfig();
	}

	@Override
	public void onAnimationEnd(Animation anim) {
	}

	@Override
	public void onAnimationRepeat(Animation anim) {
	}

	@Override
	public void onAnimationStart(Animation anim) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licensepreview);

		View scroller = findViewById(R.id.licensingpreviewscroller);
		Drawable background = null;

		background = scroller.getBackground();
		background.setDither(true);

		playingImage = (ImageView) findViewById(R.id.playingimg);
		waitingImage = (ImageView) findViewById(R.id.waitingimg);

		waitingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation1);
		// Both animations are reset and report to this activity, whose listener callbacks do
		// nothing.
		waitingAnimation.reset();
		waitingAnimation.setAnimationListener(this);
		playingAnimation = AnimationUtils.loadAnimation(this, R.anim.animation2);
		playingAnimation.reset();
		playingAnimation.setAnimationListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restores the starting state so each resume replays the sequence from the waiting image.
		playingImage.setVisibility(View.GONE);
		waitingImage.setVisibility(View.VISIBLE);

		playingImage.clearAnimation();
		waitingImage.clearAnimation();

		// The first phase starts 1250 ms after resume.
		handler.postAtTime(() -> startWaitingPhase(), SystemClock.uptimeMillis() + 1250);
		
		Integer htmlColor = getThemeHelper().markerStyle.markerColor;
		// apply color formatting
		Button continueBtn = (Button) findViewById(R.id.license_continue);
		continueBtn.getBackground().setColorFilter(htmlColor, PorterDuff.Mode.MULTIPLY);
		
		// apply color formatting
		TextView nciTransform = (TextView) findViewById(R.id.license_transform);
		nciTransform.setTextColor(htmlColor);
		
		// apply color formatting
		TextView nciWorldwaits = (TextView) findViewById(R.id.license_worldwaits);
		nciWorldwaits.setTextColor(htmlColor);
	}		

	@Override
	protected void onStart() {
		super.onStart();
		handler = new Handler();
	}

	protected void showWaitingImage() {
        waitingImage.startAnimation(waitingAnimation);
        // Chains the second phase 1250 ms after the first, so the playing image appears about 2500
        // ms after resume.
        handler.postAtTime(() -> startPlayingPhase(), SystemClock.uptimeMillis() + 1250);
	}

	protected void showPlayingImage() {
		playingImage.setVisibility(View.VISIBLE);
		waitingImage.setVisibility(View.GONE);
		playingImage.startAnimation(playingAnimation);
	}
}
