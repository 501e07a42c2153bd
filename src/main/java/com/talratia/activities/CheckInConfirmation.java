/*
 * Shows a confirmed check-in and keeps it current. While the screen is resumed, a Poller fetches
 * the guest's wait invoice, applies it to the app's guest record, refreshes the shown wait or
 * appointment time and schedules the next poll. Cancelling runs from a confirmation dialog to a
 * void-invoice request. A confirmed deletion or a not-found reply resets the guest and session and
 * hands over to the Cancelled screen. Both the poller and the cancel path end this activity with
 * result code 2 when the check-in is gone, while the done button ends it with RESULT_OK.
 */
package com.talratia.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.common.ServerCallback;
import app.common.ServerResult;

import com.talratia.lifelabs.R;
import com.talratia.model.Branding;
import com.talratia.model.Store;
import com.talratia.model.Utils;
import com.talratia.model.WaitListEntry;
import com.talratia.services.ServerClient;
import com.talratia.services.ServerException;
import com.mellania.android.shared.activities.BaseActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckInConfirmation extends NciBaseActivity {

	/**
	 * Polling task bound to this activity: execute sends the request, attempt receives a reply,
	 * handleError treats a not-found reply as the check-in having ended, and nextDelay spaces the
	 * polls.
	 */
	class Poller extends RetryingTask<JSONObject> {
		/**
		 * Uptime of the latest successful reply, which nextDelay uses to keep about 30 s between
		 * replies.
		 */
		private long lastReplyTime = 0;
		final CheckInConfirmation activity;

		Poller(CheckInConfirmation activity) {
			this.activity = activity;
		}

		/**
		 * Tears down only when the guest still holds the polled queue id, so a late 404 for an
		 * earlier check-in does not close a newer one.
		 */
		private void finishIfCurrent(long invoiceId) {
			WaitListEntry entry = activity.getNciApp().getGuest();
			if(entry.getQueueId() == invoiceId) {
				entry.getStoreId();
				entry.reset();
				activity.getNciApp().clearSession();
				
				activity.setResult(2);
				activity.finish();
			}
		}

		@Override
		public long nextDelay(long currentDelay) {
			// A delay of -1 asks for one measured from the last reply. For example, 12000 ms after
			// a reply the result is min(30000, 30000 - 12000) = 18000 ms. Any other value is
			// passed through unchanged.
			if(currentDelay != -1) {
				return currentDelay;
			}
			return Math.min(30000, 30000 - (SystemClock.uptimeMillis() - lastReplyTime));
		}

		@Override
		protected void execute(ServerCallback<JSONObject, Long> callback) {
			WaitListEntry entry = activity.getNciApp().getGuest();
			activity.checkInService.getWaitInvoice(entry.getQueueId(), entry.toMap(), callback);
		}

		@Override
        protected boolean handleError(Throwable error, final long invoiceId) {
			// Returning true marks the error as handled here; every other error returns false and
			// is left to RetryingTask.
			if(error instanceof ServerException) {
				ServerException se = (ServerException)error;
				if(se.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					// Finishing touches the activity, so it is posted to the UI thread.
					activity.runOnUiThread(() -> finishIfCurrent(invoiceId));
					return true;
				}
			}
			return false;
		}

		@Override
        protected void attempt(JSONObject results, long invoiceId, Runnable retry) {
			// Recorded before the reply is handled, so the next delay counts from this reply.
			lastReplyTime = SystemClock.uptimeMillis();
			activity.handleWaitStatusResponse(results, invoiceId, retry);
		}

	}

	/**
	 * Created with the activity; it is cancelled in onPause and restarted in onResume.
	 */
	private RetryingTask<JSONObject> poller = new Poller(this);

	private Store session;
	ServerClient checkInService;

	private void enableControls() {
		this.setNavigationEnabled(true);
	}

	private void refreshWaitTime() {
		this.updateWaitTime();
	}

	private void onWaitTick() {
		updateWaitTime();
	}

	private void openStoreInfo() {
		Intent storeIntent = new Intent(this, StoreInfo.class);
		this.startActivity(storeIntent);
	}

	private void updateWaitTime() {
		WaitListEntry entry = getNciApp().getGuest();
		final String waitTimeMins;
		
		// An unlinked entry shows Not_Available. Appointment stores show the formatted appointment
		// time; other stores show minutes, so 12 becomes 12 plus the Min string, and a negative
		// count falls back to Not_Available.
		if(!entry.isLinked()) {
			waitTimeMins = null;
		}
		else if(session.isAppointmentBased()) {
			waitTimeMins = Utils.formatTimeOnly(entry.getAppointmentTime());
		}
		else {
			int pos = entry.getWaitMinutes();
			waitTimeMins = (pos >= 0) ? (pos + " " + this.getString(R.string.Min)) : null;
		}
		TextView min = (TextView) findViewById(R.id.wait_estwaitmin);
		min.setText(getThemeHelper().translate(waitTimeMins != null ? waitTimeMins : this.getString(R.string.Not_Available)));

		// While the entry is linked, the display refreshes itself every 30 s through onWaitTick.
		if(entry.isLinked()) {
			postDelayed(() -> onWaitTick(), 30000);
		}
	}

	private void postCancellationComplete() {
		final CheckInConfirmation activity = this;
		// Teardown starts an activity and finishes this one, so it is run on the UI thread.
		activity.runOnUiThread(activity::completeCancellation);
	}

	private void completeCancellation() {
		// Clears the guest entry, the session and the checked-in flag before handing over to the
		// Cancelled screen.
		getNciApp().getGuest().reset();
		getNciApp().clearSession();

		getNciApp().setCheckedIn(false);

		// Show the cancellation screen and close this one
		Intent cancelIntent = new Intent(this, Cancelled.class);
		startActivityForResult(cancelIntent, 1);
		// Result code 2 lets the caller tell a cancelled check-in apart from the RESULT_OK of the
		// done button.
		setResult(2);

		finish();
	}

	private void onCancelConfirmed(DialogInterface dialog, int which) {
		cancelCheckIn();
	}

	/**
	 * Declining or dismissing the dialog re-enables the cancel button that onButton2 disabled.
	 */
	private void onDenyCancel(DialogInterface dialog, int which) {
		cancelButton.setEnabled(true);
	}

	private void onDialogCancelled(DialogInterface dialog) {
		cancelButton.setEnabled(true);
	}

	private DialogInterface.OnClickListener yesListener = (DialogInterface dialog, int which) -> onCancelConfirmed(dialog, which);

	private DialogInterface.OnClickListener noListener = (DialogInterface dialog, int which) -> onDenyCancel(dialog, which);

	private DialogInterface.OnCancelListener cancelListener = (DialogInterface dialog) -> onDialogCancelled(dialog);

	private android.app.AlertDialog progressDialog;

	protected void cancelCheckIn() {
		// The cancel button and navigation stay disabled until handleCancelResult runs, so a
		// second void request cannot start meanwhile.
		cancelButton.setEnabled(false);
		setNavigationEnabled(false);

		progressDialog = ProgressDialog.show(CheckInConfirmation.this, getString(R.string.Cancelling_Check_In), getString(R.string.Please_wait_for_confirmation));
		// Cancelling the progress dialog only re-enables the cancel button; the request itself is
		// not stopped.
		progressDialog.setOnCancelListener(cancelListener);

		WaitListEntry entry = getNciApp().getGuest();
		this.checkInService.getVoidInvoice(entry.getQueueId(), entry.toMap(), (result) -> onCancelResult(result));
	}

	private void onCancelResult(ServerResult<JSONObject, Long> result) {
		handleCancelResult(result);
	}

	protected void handleCancelResult(ServerResult<JSONObject, Long> result) {
		// The progress dialog and the controls are released first, whatever the outcome.
		progressDialog.dismiss();
		enableOnUiThread(cancelButton);
		CheckInConfirmation activity = this;
		activity.runOnUiThread(activity::enableControls);
		if(result.hasError()) {
			Throwable error = result.getError();
			BaseActivity.logAsyncException(error, result.getStackTrace(), result.getMetadata());
			String msg;
			if(error instanceof ServerException) {
				ServerException se = (ServerException)error;
				// A 404 means the server no longer has the invoice, so it is handled as a
				// completed cancellation.
				if(se.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND) {
					this.postCancellationComplete();
					return;
				}
				msg = error.getMessage();
			} else {
				msg = getString(R.string.Your_request_could_not_be_completed_);
			}
			showToast(msg);
		}
		else {
			try {
				// Success counts only when the id under objectId.idSnapshot matches the guest's
				// queue id. A mismatch or a parse failure ends in the generic error toast.
				JSONObject response = Utils.getNestedObject(result.getValue(), "objectId.idSnapshot");
				long deletedId = response.getLong("id");
				if(deletedId == getNciApp().getGuest().getQueueId()) {
					this.postCancellationComplete();
					return;
				}
			} catch (JSONException e) {
				if(Log.isLoggable("CheckInConfirmation", Log.WARN)) {
					Log.w("CheckInConfirmation", e);
				}
			}
			showToast(getString(R.string.Your_request_could_not_be_completed_));
		}
	}

	/**
	 * When the response cannot be applied, retry runs; the wait time is refreshed and the next
	 * poll scheduled in every case.
	 */
	protected void handleWaitStatusResponse(JSONObject result, final long invoiceId, Runnable retry) {
		// Get Estimated Wait (minutes)
		JSONException err = getNciApp().applyGuestStatus(result);
		
		if(err != null) {
			if(Log.isLoggable("CheckInConfirmation", Log.WARN)) {
				Log.w("CheckInConfirmation", err);
			}
			runOnUiThread(retry);
		}
		CheckInConfirmation activity = this;
		runOnUiThread(activity::refreshWaitTime);
		
		// Passing -1 makes nextDelay space the next poll from the reply time recorded in attempt.
		this.poller.scheduleRetry(-1);
	}

	@Override
	public void goNext(View view) {
		// lead the user to the Store Info page
		openStoreInfo();
	}

	public void onRemindersClick(View view) {
		startActivity(new Intent(this, RemindersActivity.class));
	}

	public void onButton1(View view) { // Done
		this.setResult(RESULT_OK);
		this.finish();
	}

	public void onButton2(View view) { // Cancel
		cancelButton.setEnabled(false);

		AlertDialog.Builder alertBuilder;
		alertBuilder = new AlertDialog.Builder(CheckInConfirmation.this);

		// The prompt follows the same appointment versus non-appointment choice as the
		// confirmation text.
		Spanned promptMsg = (session.isAppointmentBased() ? 
					getThemeHelper().getCancelApptTemplate() :
						getThemeHelper().getCancelTemplate()).toSpanned(session);

		alertBuilder.setTitle(R.string.Cancel_Check_In);
		alertBuilder.setMessage(promptMsg);

		alertBuilder.setNegativeButton(R.string.No, noListener);
		alertBuilder.setPositiveButton(R.string.Yes, yesListener);

		alertBuilder.setOnCancelListener(cancelListener);
		alertBuilder.show();
	}

	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkinconfirmation);

		checkInService = getNciApp().createApiClient();

		// Set text on button1
		setTextResource(R.id.button1, R.string.donebtn_text);

		// Set text on button2
		cancelButton = (Button) findViewById(R.id.button2);
		cancelButton.setText(R.string.cancelbtn_text);

		// Set template text
		TextView templateText = (TextView) findViewById(R.id.confirmation_template);
		// The cancel button stays visible only when the starting intent sets CancelMode to true.
		boolean showCancel = getIntent().getBooleanExtra("CancelMode", false);
		
		// Hide the 'next' button; the layout provides its own buttons.
		getPrimaryButton().setVisibility(View.GONE);
		
		getSecondaryButton().setVisibility(View.VISIBLE);
		
		session = getNciApp().getSelectedLocation();
		templateText.setMovementMethod(LinkMovementMethod.getInstance());
		templateText.setText((session.isAppointmentBased() ? 
						getThemeHelper().getCheckedInApptTemplate() :
							getThemeHelper().getCheckedInTemplate()).toSpanned(session));

		if(!showCancel)
			cancelButton.setVisibility(View.GONE);

		this.updateWaitTime();

		String title = getThemeHelper().getNciTitle();
		if (title != null) {
			this.setTitle(title);
		}
	}

	@Override
	protected void onPause() {
		// Polling stops before the activity pauses, and onResume starts it again.
		this.poller.cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Branding helper = getThemeHelper();
		int htmlColor = helper.markerStyle.markerColor;
		
		// One filter object tints both button backgrounds.
		PorterDuffColorFilter pressedFilter = new PorterDuffColorFilter(htmlColor, PorterDuff.Mode.MULTIPLY);

		cancelButton.setTextColor(Utils.createPressedColorStateList(htmlColor));
		cancelButton.getBackground().setColorFilter(pressedFilter);

		// apply color formatting to button1
		Button button1 = (Button) findViewById(R.id.button1);
		button1.getBackground().setColorFilter(pressedFilter);

		TextView minField = (TextView) findViewById(R.id.wait_estwaitmin);
		minField.setTextColor(htmlColor);

		// apply color formatting
		TextView nciTitle = (TextView)findViewById(R.id.confirmation_title);
		nciTitle.setTextColor(htmlColor);

		// Translate buttons
		button1.setText(helper.translate(button1.getText().toString()));
		cancelButton.setText(helper.translate(cancelButton.getText().toString()));

		TextView estWaitLabel = (TextView)findViewById(R.id.wait_estwaittime);
		// The label matches the value updateWaitTime shows: appointment time for appointment
		// stores, estimated wait otherwise.
		estWaitLabel.setText(helper.translate(this.getString(session.isAppointmentBased() ? R.string.Appointment_time : R.string.Estimated_wait_time) + ":"));

		// Restart the polling cycle
		this.poller.scheduleRetry(-1);
		
		// Refresh the wait time
		this.updateWaitTime();
	}
}
