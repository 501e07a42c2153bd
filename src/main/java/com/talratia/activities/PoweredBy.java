/*
 * Shows the vendor licensing screen with two contact buttons. One opens a mail app with a
 * pre-filled subject naming this app; the other opens the dialer with a fixed number. Button
 * backgrounds are tinted with the server configuration's marker colour on every resume.
 */
package com.talratia.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talratia.lifelabs.R;
import com.talratia.model.Branding;

public class PoweredBy extends NciBaseActivity {

	// Returns the application's label
	public static String getAppName(Context context) {
	    ApplicationInfo applicationInfo = context.getApplicationInfo();
	    int stringId = applicationInfo.labelRes;
	    // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used;
	    // otherwise the string resource is resolved for the current locale.
	    return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	@Override
    public Branding getThemeHelper() {
		// Branding comes from the server configuration, as on the license preview screen.
		return getNciApp().getServerConfig();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poweredby);
		View scroller = findViewById(R.id.poweredbyscroller);
		Drawable background = scroller.getBackground();
		background.setDither(true);
	}

	public void onEmailClick(View view) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW);
		// The subject joins a fixed prefix, the app label from getAppName and the platform word.
		String subject = "Vendor Licensing Information - " + 
				getAppName(this) +
				" Android";
		String uri = "mailto:licensing@vendor.example?subject=" + subject;
		emailIntent.setData(Uri.parse(uri));
		startActivity(emailIntent);
	}

	public void onPhoneClick(View view) {
		// ACTION_DIAL only fills in the number; the user still places the call.
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
		phoneIntent.setData(Uri.parse("tel:5550100199"));
		startActivity(phoneIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Integer htmlColor = getThemeHelper().markerStyle.markerColor;
		// apply color formatting
		Button phoneBtn = (Button) findViewById(R.id.license_phone);
		// MULTIPLY tints the existing drawables, keeping their shape and pressed states.
		phoneBtn.getBackground().setColorFilter(htmlColor, PorterDuff.Mode.MULTIPLY);
		
		// apply color formatting
		Button emailBtn = (Button) findViewById(R.id.license_email);
		emailBtn.getBackground().setColorFilter(htmlColor, PorterDuff.Mode.MULTIPLY);
	}
}
