/*
 * Walks the licensing screens in one pass. LicensePreview is launched with a back label, and its
 * waiting image must give way to the playing image once time is pumped. Its continue button must
 * finish it and start PoweredBy, whose two buttons must start a mailto view intent and a dial
 * intent. Each step takes the screen or intent started by the step before, so the order of the
 * calls matters.
 */
package com.talratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.talratia.activities.LicensePreview;
import com.talratia.activities.PoweredBy;
import com.talratia.lifelabs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 17: LicensePreview, then PoweredBy with its email and phone intents. */
@RunWith(RobolectricTestRunner.class)
public class LicensingTest {

    @Test
    public void previewThenPoweredByWithEmailAndPhone() {
        NCIApp app = (NCIApp) RuntimeEnvironment.getApplication();
        // as LocatorActivity.onPoweredByClick starts it
        LicensePreview preview = AppDriver.launch(new Intent(app, LicensePreview.class)
                .putExtra("BackButtonTextKey", app.getString(R.string.custom_default_back)));
        View waiting = preview.findViewById(R.id.waitingimg);
        View playing = preview.findViewById(R.id.playingimg);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertEquals(View.GONE, playing.getVisibility());
        AppDriver.pump(2600); // waiting phase, then the playing image takes over
        assertEquals(View.GONE, waiting.getVisibility());
        assertEquals(View.VISIBLE, playing.getVisibility());

        preview.findViewById(R.id.license_continue).performClick();
        assertTrue(preview.isFinishing());
        PoweredBy poweredBy = AppDriver.launch(AppDriver.nextStarted());
        assertEquals("Map", poweredBy.getPrimaryButton().getText().toString()); // back label forwarded

        poweredBy.findViewById(R.id.license_email).performClick();
        Intent email = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        // The whole URI string is compared, so the subject, with the app name and its unencoded
        // spaces, must match exactly.
        assertEquals("mailto:licensing@vendor.example?subject=Vendor Licensing Information - "
                + app.getString(R.string.app_name) + " Android", email.getData().toString());
        poweredBy.findViewById(R.id.license_phone).performClick();
        Intent phone = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_DIAL, phone.getAction());
        assertEquals("tel:5550100199", phone.getData().toString());
    }
}
