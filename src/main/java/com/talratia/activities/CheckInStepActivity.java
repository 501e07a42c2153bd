/*
 * Shared base for the check-in step screens. It shows the store name, the step title, the wait
 * estimate and the check-in button. While the screen is resumed, four RetryingTask pollers fetch
 * service options, employees, employee wait times and the store wait estimate for the current
 * store. Each poller parses its reply through a handle method and stores the result in sessionData
 * on the UI thread; a session change listener then redraws the wait display. Check-in sends the
 * guest as JSON in a PUT and shows a progress dialog that can abort it. A successful reply updates
 * the guest, opens the confirmation screen and finishes; a failed one shows a toast and re-enables
 * the buttons.
 */
package com.talratia.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.common.Refresher;
import app.common.ServerResult;

import com.talratia.lifelabs.R;
import com.talratia.model.Branding;
import com.talratia.model.Employee;
import com.talratia.model.ServiceOption;
import com.talratia.model.Store;
import com.talratia.model.Utils;
import com.talratia.services.ServerClient;
import com.talratia.services.ServerException;
import com.talratia.views.LocationDisclosureDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckInStepActivity extends NciBaseActivity {
    /**
     * Request code used when asking for background location. onRequestPermissionsResult does not
     * check it.
     */
    public static int permissionRequestCode = 3;
    /**
     * Runs on the UI thread after a failed check-in or appointment fetch to re-enable the button
     * that was disabled when the request started.
     */
    private final Runnable retryRunnable = () -> { onRetryCheckIn(); };
    /**
     * Registered on sessionData only between onResume and onPause, so wait data is redrawn only
     * while the screen is showing.
     */
    private final Refresher refreshTask = () -> { refreshWaitDisplay(); };
    private TextView storeNameView;
    protected TextView stepLabel;
    private TextView waitTimeView;
    private TextView waitMinutesView;
    protected ProgressDialog progressDialog;
    private Button checkInButton;
    /**
     * Field initializers build the pollers when the activity is constructed, before onCreate sets
     * serverService. Their requests need serverService, and they are first scheduled in onResume.
     */
    protected final RetryingTask<JSONArray> serviceOptionsPoller = new ServiceOptionsPoller(this);
    protected final RetryingTask<JSONArray> employeesPoller = new EmployeesPoller(this);
    protected final RetryingTask<JSONObject> employeeWaitTimesPoller = new EmployeeWaitTimesPoller(this);
    protected final RetryingTask<JSONObject> waitEstimatePoller = new WaitEstimatePoller(this);
    /**
     * Package-private so that the poller classes in this package can issue their requests through
     * it.
     */
    ServerClient serverService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverService = getNciApp().createApiClient();
    }

    protected abstract String getLogTag();

    protected abstract String getStepName();

    // Step number, counting from 1
    protected abstract int getStepIndex();

    /**
     * Steps are counted from the session flags. Choosing an employee gives 3, more than one
     * service gives 2, and anything else gives 1; an appointment-based store adds one more. For
     * example, employee choice with appointments gives 4, and a single service without
     * appointments gives 1.
     */
    protected int computeStepCount() {
        int totalSteps;
        if (sessionData.isChooseEmployee()) totalSteps = 3;
        else if (sessionData.getServices().size() > 1) totalSteps = 2;
        else totalSteps = 1;
        if (sessionData.isAppointmentBased())
            totalSteps++;
        return totalSteps;
    }

    protected abstract boolean hasValidSelection();

    private String textOrDefault(String text, int defaultResId) {
        return (text != null ? text : getString(defaultResId));
    }

    protected void updateStepTitle() {
        String stepLabelText;
        int stepIndex = getStepIndex();
        int stepCount = computeStepCount();
        // A flow of a single step shows only the step name. Any other flow shows "Step i of n -
        // name", for example step 2 of 3.
        if (stepIndex == stepCount && stepIndex == 1)
            stepLabelText = getStepName();
        else {
            stepLabelText = getString(R.string.step_d_of_d, stepIndex, stepCount);
            stepLabelText += " - " + getStepName();
        }
        stepLabel.setText(stepLabelText);
    }

    protected void updateCheckInButtonEnabled() {
        // The button is usable only when navigation is enabled and the subclass reports a valid
        // selection.
        checkInButton.setEnabled(isNavigationEnabled() && hasValidSelection());
    }

    protected void updateCheckInButtonLabel() {
        int stepIndex = getStepIndex();
        int stepCount = computeStepCount();
        int labelString;
        String rawLabelString;
        // Before the last step the label is "continue", a one-step flow gets plain "check in", and
        // the last of several steps gets "finish". Theme text wins over the string resource
        // whenever it is non-null.
        if (stepIndex < stepCount) {
            rawLabelString = getThemeHelper().getCheckinContinue();
            labelString = R.string.Continue_Check_In;
        } else if (stepCount == 1) {
            rawLabelString = getThemeHelper().getCheckin();
            labelString = R.string.Check_In;
        } else {
            rawLabelString = getThemeHelper().getCheckinFinish();
            labelString = R.string.Finish_Check_In;
        }
        String buttonText = textOrDefault(rawLabelString, labelString);
        checkInButton.setText(getThemeHelper().translate(buttonText));
    }

    protected void refreshButtons() {
        updateCheckInButtonEnabled();
        updateCheckInButtonLabel();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        storeNameView = (TextView) findViewById(R.id.step_storename);
        stepLabel = (TextView) findViewById(R.id.step_label);
        waitTimeView = (TextView) findViewById(R.id.wait_estwaittime);
        waitMinutesView = (TextView) findViewById(R.id.wait_estwaitmin);
        checkInButton = (Button) findViewById(R.id.checkin_button);
        String nciTitle = getThemeHelper().getNciTitle();
        if (nciTitle != null)
            setTitle(nciTitle);
    }

    protected void showWaitMinutes(int waitMinutes) {
        String waitLabel;
        // -2 marks a closed store. Other negative values mean no estimate is available. Values of
        // 0 and up are capped, so 1200 is shown as "999 Min".
        if (waitMinutes == -2) {
            waitLabel = getString(R.string.Closed);
        } else if (waitMinutes >= 0) {
            // Enforce 3 digits max for estimated wait time
            waitMinutes = Math.min(waitMinutes, 999);
            waitLabel = waitMinutes + " " + getString(R.string.Min);
        } else {
            waitLabel = getString(R.string.Not_Available);
        }
        waitMinutesView.setText(getThemeHelper().translate(waitLabel));
    }

    /**
     * With no appointment time, the store's wait value still decides between "Closed" (-2) and
     * "Not available".
     */
    protected void showAppointmentTime(Date appointmentTime) {
        String appointmentString;
        if (appointmentTime != null)
            appointmentString = Utils.formatTimeOnly(appointmentTime);
        else
            appointmentString = getString(sessionData.getCurrentEstimatedWaitTime() == -2 ? R.string.Closed : R.string.Not_Available);
        waitMinutesView.setText(getThemeHelper().translate(appointmentString));
    }

    protected void refreshWaitInfo() {
        if (sessionData.isAppointmentBased())
            showAppointmentTime(sessionData.getNextAppointmentTime());
        else
            showWaitMinutes(sessionData.getCurrentEstimatedWaitTime());
    }

    private void refreshWaitDisplay() {
        refreshWaitInfo();
    }

    protected void showWaitFor(Employee employee) {
        if (sessionData.isAppointmentBased()) {
            showAppointmentTime(sessionData.getNextAppointmentTime());
        } else {
            // Wait minutes come from the per-employee map filled by the employee wait-times
            // poller, keyed by employee id.
            int waitMinutes = sessionData.getEmployeeWaitMinutes(employee.getId());
            showWaitMinutes(waitMinutes);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Branding prefs = getThemeHelper();
        int primaryColor = prefs.markerStyle.markerColor;
        storeNameView.setTextColor(primaryColor);
        waitMinutesView.setTextColor(primaryColor);
        Drawable background = checkInButton.getBackground();
        // The button background is tinted with the marker colour by multiplying, as the list
        // checkboxes are.
        background.setColorFilter(primaryColor, PorterDuff.Mode.MULTIPLY);
        int waitTimeLabel = sessionData.isAppointmentBased() ?
                R.string.Appointment_time : R.string.Estimated_wait_time;
        waitTimeView.setText(prefs.translate(getString(waitTimeLabel) + ":"));

        sessionData.addChangeListener(refreshTask);
        // Executed at once so the wait display is correct before the first poll answers.
        refreshTask.execute();

        // -1 asks each poller's nextDelay to work the delay out from how old the cached data is.
        // Employees are polled only when the flow lets the guest choose one, and their wait times
        // only when the store is not appointment-based.
        serviceOptionsPoller.scheduleRetry(-1);
        waitEstimatePoller.scheduleRetry(-1);

        if (sessionData.isChooseEmployee()) {
            employeesPoller.scheduleRetry(-1);

            if (!sessionData.isAppointmentBased())
                employeeWaitTimesPoller.scheduleRetry(-1);
        }
        storeNameView.setText(sessionData.getName());
        updateStepTitle();
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: every poller is cancelled and the listener is removed, so no reply
        // keeps updating a paused screen.
        serviceOptionsPoller.cancel();
        employeesPoller.cancel();
        employeeWaitTimesPoller.cancel();
        waitEstimatePoller.cancel();
        sessionData.removeChangeListener(refreshTask);
        super.onPause();
    }

    protected void showAppointmentChoices(ArrayList<String> rawTimes) {
        // An empty list only shows a toast. Otherwise SelectAppointment opens with request code 1,
        // and an OK result from it finishes this screen through onActivityResult.
        if (rawTimes.isEmpty()) {
            showToast(getString(R.string.No_appointments_available));
        } else {
            Intent intent = new Intent(this, SelectAppointment.class);
            intent.putStringArrayListExtra("rawAppointmentTimes", rawTimes);
            startActivityForResult(intent, 1);
        }
        refreshButtons();
    }

    protected void finishCheckInWithResult(long storeId, long invoiceId, int estimatedWaitTime, Date appointmentTime, String waitDisplayName) {
        // The guest record is updated first. The geofence is set up only when the reply's store is
        // the session's current store.
        getNciApp().getGuest().update(storeId, invoiceId, estimatedWaitTime, appointmentTime, waitDisplayName);
        if (sessionData.getStoreId() == storeId) {
            getNciApp().setGuestStoreLatLng(sessionData.getLocation());
            getNciApp().checkGeofence(serverService, sessionData);
        }
       // A visit type chosen earlier replaces the display name and stamps the check-in time with
       // the current clock time, which VisitType later uses for its 6-hour window.
       if (getNciApp().selectedVisitType != null && !getNciApp().selectedVisitType.isEmpty()) {
           getNciApp().getGuest().setDisplayName(getNciApp().selectedVisitType);
           getNciApp().getGuest().setCheckInTime(System.currentTimeMillis());
       }
        getNciApp().saveGuestState();

        // The confirmation starts with request code 1, and this screen sets RESULT_OK and
        // finishes, so the previous step also sees OK through onActivityResult and finishes in
        // turn.
        Intent intent = new Intent(CheckInStepActivity.this, CheckInConfirmation.class);
        startActivityForResult(intent, 1);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Built to run on a server callback thread: dialog dismissal and the follow-up step are posted
     * with runOnUiThread. Fields keep their -1 or null defaults unless a reply parses.
     */
    protected void handleCheckInResponse(ServerResult<JSONObject, Long> result) {
        dismissProgressDialogOnUi();

        Throwable checkInException;
        String message;
        long storeId = -1;
        long invoiceId = -1;
        int estimatedWaitTime = -1;
        Date appointmentTime = null;
        String waitDisplayName = null;
        if (!result.hasError()) {
            storeId = result.getMetadata();
            try {
                JSONObject responseJson = result.getValue();
                // The invoice id sits under "objectId.idSnapshot" and then "id", and
                // "estimatedWaitMinutes" is required. A missing key throws JSONException and is
                // treated as a failed check-in, while "appointmentTime" and "requestedEmployee"
                // may be absent.
                invoiceId = Utils.getNestedObject(responseJson, "objectId.idSnapshot")
                        .getLong("id");

                estimatedWaitTime = responseJson.getInt("estimatedWaitMinutes");
                appointmentTime = Utils.parseDateTime(responseJson.optString("appointmentTime"));

                JSONObject employeeJson = responseJson.optJSONObject("requestedEmployee");
                if (employeeJson != null) {
                    Employee employee = Employee.fromJson(employeeJson);
                    waitDisplayName = employee.getFullName();
                }

                checkInException = null;
            } catch (JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN))
                    Log.w(getLogTag(), e);
                checkInException = e;
            }
        } else {
            checkInException = result.getError();
            logAsyncException(checkInException, result.getStackTrace(), result.getMetadata());
        }

        if (checkInException == null) {
            // The locals are copied into final variables so the lambda can capture them.
            final long finalStoreId = storeId;
            final long finalInvoiceId = invoiceId;
            final int finalEstimatedWaitTime = estimatedWaitTime;
            final Date finalAppointmentTime = appointmentTime;
            final String finalWaitDisplayName = waitDisplayName;
            runOnUiThread(() -> onCheckInResponse(finalStoreId, finalInvoiceId, finalEstimatedWaitTime,
                    finalAppointmentTime, finalWaitDisplayName));
            return;
        }

        // Server errors show the server's own message; every other failure shows a generic text.
        if (checkInException instanceof ServerException) {
            message = checkInException.getMessage();
            if (message.endsWith("(4)")) {
            }
        } else {
            message = getString(R.string.Your_request_could_not_be_completed_);
        }

        showToast(message);
        runOnUiThread(retryRunnable);
    }

    private void onCheckInResponse(long storeId, long invoiceId, int estimatedWaitTime, Date appointmentTime, String waitDisplayName) {
        finishCheckInWithResult(storeId, invoiceId, estimatedWaitTime, appointmentTime, waitDisplayName);
    }

    private void onRetryCheckIn() {
        refreshButtons();
    }

    public void checkMeIn(View view) {
        dismissKeyboard(view);
        startCheckIn();
    }

    /**
     * Reply keys are employee ids as decimal strings mapped to minutes. A bad key or value drops
     * the whole update, is logged and runs retry.
     */
    protected void handleWaitTimesResponse(JSONObject result, long waitListId, Runnable retry) {
        Exception err;
        try {
            // Sized to the number of keys in the reply. The map is only handed over after every
            // entry has parsed.
            LongSparseArray<Integer> waitTimes = new LongSparseArray<>(result.length());
            for (Iterator<String> it = result.keys(); it.hasNext(); ) {
                String key = it.next();
                int value = result.getInt(key);
                waitTimes.put(Long.parseLong(key), value);
            }

            runOnUiThread(() -> onWaitTimesUpdated(waitTimes, waitListId));
            err = null;
        } catch (JSONException | NumberFormatException e) {
            err = e;
            runOnUiThread(retry);
        }

        if (err != null && Log.isLoggable(getLogTag(), Log.WARN))
            Log.w(getLogTag(), err);
    }

    /**
     * Data is stored only when the reply belongs to the store the session still shows, so a late
     * reply for a store left behind is dropped. The poller is rescheduled either way.
     */
    protected void applyWaitTimes(LongSparseArray<Integer> waitTimes, long waitListId) {
        if (waitListId == sessionData.getStoreId())
            sessionData.setEmployeeWaitTimes(waitTimes);

        employeeWaitTimesPoller.scheduleRetry(-1);
        refreshButtons();
    }

    private void onWaitTimesUpdated(LongSparseArray<Integer> waitTimes, long waitListId) {
        applyWaitTimes(waitTimes, waitListId);
    }

    /**
     * One bad entry discards the whole list and runs retry on the UI thread.
     */
    protected void handleEmployeesResponse(JSONArray result, long waitListId, Runnable retry) {
        try {
            int length = result.length();
            List<Employee> employees = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject json = result.getJSONObject(i);
                Employee employee = Employee.fromJson(json);
                employees.add(employee);
            }
            runOnUiThread(() -> onEmployeesUpdated(employees, waitListId));
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN))
                Log.w(getLogTag(), ex);
            runOnUiThread(retry);
        }
    }

    protected void applyEmployees(List<Employee> result, long waitListId) {
        if (waitListId == sessionData.getStoreId())
            sessionData.setEmployees(result);

        employeesPoller.scheduleRetry(-1);
        refreshButtons();
    }

    private void onEmployeesUpdated(List<Employee> employees, long waitListId) {
        applyEmployees(employees, waitListId);
    }

    @Override
    public void goNext(View view) {
        goToStoreInfo(view);
    }

    /**
     * One bad entry discards the whole list and posts retry on the UI thread, as for employees.
     */
    protected void handleServiceOptionsResponse(JSONArray result, long waitListId, Runnable retry) {
        try {
            int length = result.length();
            List<ServiceOption> service_options = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject json = result.getJSONObject(i);
                ServiceOption product = ServiceOption.fromJson(json);
                service_options.add(product);
            }
            runOnUiThread(() -> onServiceOptionsUpdated(service_options, waitListId));
        } catch (JSONException ex) {
            if (Log.isLoggable(getLogTag(), Log.WARN))
                Log.w(getLogTag(), ex);
            runOnUiThread(retry);
        }
    }

    /**
     * Same store check as applyWaitTimes. A new services list can change computeStepCount and with
     * it the button label.
     */
    protected void applyServiceOptions(List<ServiceOption> result, long waitListId) {
        if (waitListId == sessionData.getStoreId())
            sessionData.setServices(result);

        serviceOptionsPoller.scheduleRetry(-1);
        refreshButtons();
    }

    /**
     * Each appointment time is kept as the raw string from the reply. SelectAppointment receives
     * them under "rawAppointmentTimes".
     */
    protected void handleAppointmentResponse(ServerResult<JSONArray, Object> result) {
        dismissProgressDialogOnUi();

        Throwable err;
        if (!result.hasError()) {
            try {
                JSONArray times = result.getValue();
                final ArrayList<String> listToAdd = new ArrayList<>(times.length());
                for (int i =0; i < times.length(); ++i)
                    listToAdd.add(times.getString(i));

                runOnUiThread(() -> showAppointmentChoices(listToAdd));
                return;
            } catch (JSONException e) {
                if (Log.isLoggable(getLogTag(), Log.WARN))
                    Log.w(getLogTag(), e);
                err = e;
            }
        } else {
            err = result.getError();
            logAsyncException(err, result.getStackTrace(), result.getMetadata());
        }

        String message;
        if (err instanceof ServerException) {
            message = err.getMessage();
        } else {
            message = getString(R.string.Your_request_could_not_be_completed_);
        }

        showToast(message);
        runOnUiThread(retryRunnable);
    }

    protected void dismissProgressDialogOnUi() {
        runOnUiThread(() -> dismissProgressDialog());
    }

    /**
     * A dialog that is showing is dismissed and the field cleared. A dialog that is not showing is
     * cancelled instead, which runs the cancel listener set when the request started and leaves
     * the field set.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            } else
                progressDialog.cancel();
        }
    }

    private void onServiceOptionsUpdated(List<ServiceOption> result, long waitListId) {
        applyServiceOptions(result, waitListId);
    }

    /**
     * Unlike the other apply methods this does not call refreshButtons; the display is updated by
     * sessionData's change listener.
     */
    protected void applyWaitEstimate(Store result, long waitListId) {
        if (waitListId == sessionData.getStoreId())
            sessionData.update(result);
        waitEstimatePoller.scheduleRetry(-1);
    }

    protected void handleWaitEstimateResponse(JSONObject result, long waitListId, Runnable retry) {
        Exception exception = null;
        try {
            // The new Store starts as a copy of the session data, then takes the required "wait"
            // minutes and the optional "appt" time, so sessionData.update replaces the whole store
            // state.
            Store store = new Store();
            store.update(sessionData);
            store.setCurrentEstimatedWaitTime(result.getInt("wait"));
            store.setNextAppointmentTime(Utils.parseDateTime(result.optString("appt")));
            runOnUiThread(() -> onWaitEstimateUpdated(store, waitListId));
        } catch (JSONException e) {
            exception = e;
            runOnUiThread(retry);
        }

        if (exception != null && Log.isLoggable(getLogTag(), Log.WARN))
            Log.w(getLogTag(), exception);
    }

    private void onWaitEstimateUpdated(Store store, long waitListId) {
        applyWaitEstimate(store, waitListId);
    }

    /**
     * When background location is needed, the disclosure dialog comes first. Its answer leads
     * through onBackgroundLocationResult to the permission request, and from there
     * onRequestPermissionsResult sends the check-in. Otherwise it is sent at once.
     */
    protected void startCheckIn() {
        getNciApp().beginCheckIn();
        if (getNciApp().needsBackgroundLocation(this, sessionData.isInviteEnabled()))
            showCheckInDialog();
        else {
            startCheckInRequest();
        }
    }

    protected void startCheckInRequest() {
        // The dialog is shown before the request goes out. Cancelling it aborts the PUT, and the
        // button stays disabled until a reply or a cancel calls refreshButtons.
        progressDialog = ProgressDialog.show(this, getString(R.string.Checking_In),
                getString(R.string.Please_wait_for_confirmation));

        HttpPut req = serverService.putInvoice(
                sessionData.getStoreId(),
                getNciApp().toRequestJson(NciFirebaseMessagingService.notificationsEnabled(this)),
                this::onCheckInServerResult);
        progressDialog.setOnCancelListener(dialog -> cancelCheckIn(req, dialog));
        checkInButton.setEnabled(false);
    }

    private void onCheckInServerResult(ServerResult<JSONObject, Long> result) {
        handleCheckInResponse(result);
    }

    private void cancelCheckIn(HttpPut req, DialogInterface dialog) {
        req.abort();
        refreshButtons();
    }

    protected void fetchAppointmentTimes(long clerkId, final List<Long> serviceIds) {
        // Same pattern as check-in, using a POST for the clerk's available times for the given
        // service ids.
        progressDialog = ProgressDialog.show(this, getString(R.string.Please_Wait),
                getString(R.string.Fetching_appointment_times));

        HttpPost req = serverService.postAvailableTimes(
                sessionData.getStoreId(), clerkId, serviceIds, this::onAppointmentTimesResult);
        progressDialog.setOnCancelListener(dialog -> cancelAppointmentFetch(req, dialog));
        checkInButton.setEnabled(false);
    }

    private void onAppointmentTimesResult(ServerResult<JSONArray, Object> result) {
        handleAppointmentResponse(result);
    }

    private void cancelAppointmentFetch(HttpPost req, DialogInterface dialog) {
        req.abort();
        refreshButtons();
    }

    protected void showCheckInDialog() {
        LocationDisclosureDialog dialog = new LocationDisclosureDialog(CheckInStepActivity.this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        double width = metrics.widthPixels;
        double height = metrics.heightPixels;
        dialog.show();
        // Sized after show() to 95% of the screen in each direction; for example, a 1080 x 1920
        // screen gives 1026 x 1824. The transparent background lets the dialog's own layout set
        // its look.
        dialog.getWindow().setLayout((int) (width * .95), (int) (height * .95));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void goToStoreInfo(View view) {
        startActivity(new Intent(this, StoreInfo.class));
    }

    @Override
    public void onPoweredByClick(View view) {
        Intent intent = new Intent(this, LicensePreview.class);
        startActivity(intent);
    }

    @Override
    public void setNavigationEnabled(boolean value) {
        super.setNavigationEnabled(value);
        // Keeps the button state in step with the navigation flag, which
        // updateCheckInButtonEnabled also checks.
        updateCheckInButtonEnabled();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used both for SelectAppointment and for the confirmation. An OK from
        // either is passed back and this step closes.
        if (resultCode == RESULT_OK && requestCode == 1) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The check-in is sent whatever the request code or the grant results are.
        startCheckInRequest();
    }

    /**
     * The acceptance is saved only when given, but background location is asked for in either case.
     */
    public void onBackgroundLocationResult(boolean allowed) {
        if (allowed) {
            getNciApp().getGuest().setDisclosureAccepted(allowed);
            getNciApp().saveGuestState();
        }
        requestBackgroundLocation();
    }

    private void requestBackgroundLocation() {
        // The permission is named by its string value and requested with permissionRequestCode.
        ActivityCompat.requestPermissions(
                this,
                new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"},
                permissionRequestCode);
    }
}
