package com.talratia.views;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talratia.activities.CheckInStepActivity;
import com.talratia.lifelabs.R;

/**
 * Explains why the app asks for the location in the background before the system asks. Either
 * answer goes to {@link CheckInStepActivity#onBackgroundLocationResult(boolean)}.
 */
public class LocationDisclosureDialog extends Dialog {
    private final CheckInStepActivity activity;

    /**
     * The activity is the dialog's context and receives the answer.
     */
    public LocationDisclosureDialog(CheckInStepActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_disclosure);
        // An answer is needed: the check-in goes on from the activity's reply.
        setCancelable(false);

        ((TextView) findViewById(R.id.disclosure_title)).setText(R.string.location_disclosure_title);
        ((TextView) findViewById(R.id.disclosure_message)).setText(R.string.location_disclosure_message);
        Button allowButton = (Button) findViewById(R.id.disclosure_allow);
        allowButton.setText(R.string.location_disclosure_allow);
        allowButton.setOnClickListener(v -> answer(true));
        Button denyButton = (Button) findViewById(R.id.disclosure_deny);
        denyButton.setText(R.string.location_disclosure_deny);
        denyButton.setOnClickListener(v -> answer(false));
    }

    private void answer(boolean allowed) {
        // The dialog is dismissed before the activity hears the answer.
        dismiss();
        activity.onBackgroundLocationResult(allowed);
    }
}
