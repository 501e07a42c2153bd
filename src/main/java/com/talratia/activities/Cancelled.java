/*
 * Shows the cancellation screen: the selected store's name as title, a branded cancellation
 * message with tappable links, and a button that closes the screen with RESULT_OK. The layout,
 * title and click handling are set once in onCreate, while theme colours, the message text and the
 * button label are applied again in every onResume.
 */
package com.talratia.activities;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.lifelabs.R;
import com.talratia.model.Branding;
import com.talratia.model.Store;

/**
 * Shown after a check-in has been cancelled.
 */
public class Cancelled extends NciBaseActivity {

	/**
	 * Lets the check-in button's lambda reach onDone, so tapping it ends the screen the same way.
	 */
	private void onDoneClicked(final View v) {
		onDone(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancelled);
		
		// Hide the 'next' button; the layout provides its own buttons.
		getPrimaryButton().setVisibility(View.GONE);
		
		Store session = getNciApp().getSelectedLocation();

		// Show the store name as the title
		TextView titleText = (TextView) findViewById(R.id.cancelled_title);
        titleText.setText(session.getName());

		Button checkInButton = (Button) findViewById(R.id.checkin_button);
		checkInButton.setOnClickListener(v -> onDoneClicked(v));
		
		// A null theme title keeps whatever title the activity already has.
		String title = getThemeHelper().getNciCancelTitle();
		if (title != null) {
			setTitle(title);
		}
	}

	public void onDone(View view) {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Branding helper = getThemeHelper();
		int htmlColor = helper.markerStyle.markerColor;

		// Apply color formatting
		TextView nciCancelTitle = (TextView)findViewById(R.id.cancelled_title);
		nciCancelTitle.setTextColor(htmlColor);

		// Show the cancellation message with clickable links
		TextView messageText = (TextView)findViewById(R.id.cancelled_template);
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
		// Appointment-based sessions get the appointment variant of the cancellation template, and
		// either one is rendered against the session data into spanned text.
		messageText.setText((sessionData.isAppointmentBased() ? 
					helper.getCancelledApptTemplate() : helper.getCancelledTemplate()).toSpanned(sessionData));

		// Apply color formatting
		Button checkInButton = (Button) findViewById(R.id.checkin_button);
		// MULTIPLY tints the existing background drawable with the marker colour rather than
		// replacing it, so its shape and states remain.
		checkInButton.getBackground().setColorFilter(htmlColor, PorterDuff.Mode.MULTIPLY);
		checkInButton.setText(helper.translate(getResources().getString(R.string.donebtn_text)));
	}
}
