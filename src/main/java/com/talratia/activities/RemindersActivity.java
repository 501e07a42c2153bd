/*
 * Manages a per-store reminder through a switch, which toggles bit 0 of alertMask, and a spinner,
 * which sets a threshold from 5 to 30 minutes. On create, a locally stored reminder for the
 * current store id leads to a server fetch. While that fetch runs, the controls are hidden and the
 * loading flag makes both listeners ignore events. The fetched mask and threshold are then written
 * into the views. Each user change goes through syncReminder, which patches or creates the server
 * reminder, and every server reply is cached locally under the store id.
 */
package com.talratia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.common.ServerResult;

import com.talratia.lifelabs.R;
import com.talratia.services.ServerClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindersActivity extends NciBaseActivity {
    Switch alertSwitch;
    Spinner waitSpinner;
    TextView waitSpinnerText;
    ProgressBar fetchingIndicator;

    /**
     * Starts at 2, and the switch adds or removes 1, so 3 means the alert is on (bit 0 set) and 2
     * means it is off; a fetch can replace it with the server's value.
     */
    int alertMask = 2;
    /**
     * Maps to spinner index thresholdMinutes / 5 - 1, so the default 15 selects index 2, the "15
     * min" entry.
     */
    int thresholdMinutes = 15;

    String[] waitOptions;
    ArrayAdapter<String> waitAdapter;
    /**
     * Set while the server copy is being fetched and applied, so that changes made to the switch
     * and spinner in code do not trigger another sync.
     */
    boolean loading = false;
    ServerClient apiClient;
    String deviceToken = "";
    String bundleId = "";

    /**
     * Reads each field the other methods rely on only to surface a missing one as a printed stack
     * trace; values are discarded and callers continue either way.
     */
    private void validateReminder(JSONObject reminderData) {
        try {
            reminderData.getJSONObject("objectId").getJSONObject("idSnapshot").getInt("id");
            reminderData.getString("name");
            reminderData.getInt("alertMask");
            reminderData.getInt("alertThresholdMinutes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no stored reminder, a request is sent only when alertMask exceeds 2, e.g. switching on
     * (2 to 3); changing the threshold while the switch is off sends nothing and keeps the value
     * in memory only.
     */
    private void syncReminder() {
        Map<String, Object> stored = loadStoredReminder();
        if (stored == null) {
            if (alertMask > 2) {
                createReminder();
            }
        } else {
            updateReminder(stored);
        }
    }

    /**
     * Callback for fetchReminder; every path, including a null reply or a bad field, ends in
     * restoreSettingsView, so the fetching indicator is always hidden again. View work goes
     * through runOnUiThread so it runs on the main thread whatever thread delivers the result.
     */
    private void applyReminderSettings(ServerResult<JSONObject, Long> result) {
        JSONObject reminder = result.getValue();
        if (reminder == null) {
            // Not fetched: the screen shows the settings it has.
            runOnUiThread(this::restoreSettingsView);
            return;
        }
        validateReminder(reminder);
        try {
            alertMask = reminder.getInt("alertMask");
            // If alertMask parsed but this field fails, the new mask is kept and the old threshold
            // stays.
            thresholdMinutes = reminder.getInt("alertThresholdMinutes");
            runOnUiThread(this::restoreSettingsView);
        }
        catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(this::restoreSettingsView);
        }
    }

    /**
     * Callback for both create and patch; a null reply caches nothing, so the local copy keeps its
     * previous state.
     */
    private void cacheReminder(ServerResult<JSONObject, Long> result) {
        JSONObject reminder = result.getValue();
        if (reminder == null) {
            return;
        }
        validateReminder(reminder);
        try {
            Map<String, Object> reminderMap = new HashMap<>();
            reminderMap.put("id", reminder.getJSONObject("objectId").getJSONObject("idSnapshot").getInt("id"));
            reminderMap.put("name", reminder.getString("name"));
            reminderMap.put("alertMask", reminder.getInt("alertMask"));
            reminderMap.put("alertThresholdMinutes", reminder.getInt("alertThresholdMinutes"));
            Map<String, Object> reminders = new HashMap<>();
            // Keyed by the store id as a decimal string, the same key loadStoredReminder looks up.
            reminders.put(Long.toString(sessionData.getStoreId()), reminderMap);
            getNciApp().saveReminders(reminders);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the name taken from the local copy with the current in-memory mask and threshold; the
     * reply is cached again through cacheReminder.
     */
    private void updateReminder(Map<String, Object> currentReminder) {
        JSONObject patchData = new JSONObject();
        String reminderName = (String) currentReminder.get("name");
        try {
            patchData.put("namePlain", reminderName);
            patchData.put("alertMask", alertMask);
            patchData.put("alertThresholdMinutes", thresholdMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The id is parsed from its string form, so it works whether the stored map holds it as a
        // number or as text.
        apiClient.patchCustomerAlert(Long.parseLong(currentReminder.get("id").toString()), patchData, this::cacheReminder);
    }

    /**
     * The store is sent as a nested reference, store.objectId with entityName "Store" and
     * idSnapshot.id set to the current store id. The name gets a 10-character random suffix.
     */
    private void createReminder() {
        JSONObject requestData = new JSONObject();
        try {
            JSONObject storeData = new JSONObject();
            storeData.put("id", sessionData.getStoreId());
            JSONObject storeObject = new JSONObject();
            storeObject.put("entityName", "Store");
            storeObject.put("idSnapshot", storeData);
            JSONObject storeRef = new JSONObject();
            storeRef.put("objectId", storeObject);
            requestData.put("namePlain", "Reminder " + randomString(10));
            // The device's ANDROID_ID and the package name fill the token and bundle fields.
            requestData.put("iosDeviceToken", deviceToken);
            requestData.put("iosBundleId", bundleId);
            requestData.put("alertMask", alertMask);
            requestData.put("alertThresholdMinutes", thresholdMinutes);
            requestData.put("store", storeRef);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiClient.postCustomerAlert(requestData, this::cacheReminder);
    }

    /**
     * Looks up the server reminder by the stored id, with the stored name in the body; the result
     * goes to applyReminderSettings.
     */
    private void fetchReminder(Map<String, Object> currentReminder) {
        JSONObject searchData = new JSONObject();
        String reminderName = (String) currentReminder.get("name");
        try {
            searchData.put("namePlain", reminderName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        apiClient.postCustomerAlertById(Long.parseLong(currentReminder.get("id").toString()), searchData, this::applyReminderSettings);
    }

    private String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Math.random() is below 1, so scaling by the alphabet length and truncating yields an
            // index from 0 to length-1.
            result.append(chars.charAt((int)(Math.random() * Math.floor(chars.length()))));
        }
        return result.toString();
    }

    /**
     * Returns null when no entry exists for this store; otherwise the stored entry is turned into
     * text and parsed back into a map.
     */
    private Map<String, Object> loadStoredReminder() {
        Map<String, Object> allReminders = getNciApp().loadMap("Reminders");
        Object reminder = allReminders.get(Long.toString(sessionData.getStoreId()));
        if (reminder == null) {
            return null;
        }
        return getNciApp().parseMap(reminder.toString(), null);
    }

    private void onAlertToggled(CompoundButton buttonView, boolean isChecked) {
        if (loading) {
            return;
        }
        // On is +1 and off is -1, so repeated toggles move between 2 and 3.
        alertMask += isChecked ? 1 : -1;
        // The spinner is only editable while the alert is on.
        waitSpinner.setEnabled(isChecked);
        syncReminder();
    }

    private void hideFetchingIndicator() {
        loading = false;
        fetchingIndicator.setVisibility(View.INVISIBLE);
        alertSwitch.setVisibility(View.VISIBLE);
        waitSpinner.setVisibility(View.VISIBLE);
        waitSpinnerText.setVisibility(View.VISIBLE);
    }

    /**
     * Only turns the switch on, never off, because the fresh view already starts unchecked.
     */
    private void restoreSettingsView() {
        // 15 minutes gives 15 / 5 - 1 = 2, and 30 minutes gives 5, matching the option order.
        int selectedIndex = thresholdMinutes / 5 - 1;
        waitSpinner.setSelection(selectedIndex, false);
        if ((alertMask & 1) != 0) {
            alertSwitch.setChecked(true);
            // Skips the toggle animation so the restored state shows at once.
            alertSwitch.jumpDrawablesToCurrentState();
            waitSpinner.setEnabled(true);
        }
        Handler handler = new Handler();
        // Posting defers clearing loading to a later main-looper message, after
        // restoreSettingsView has returned.
        handler.postDelayed(this::hideFetchingIndicator, 0);
    }

    private void openStoreInfo(View target) {
        Intent nextIntent = new Intent(this, StoreInfo.class);
        startActivity(nextIntent);
    }

    @Override
    public void goNext(View target) {
        openStoreInfo(target);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.reminders);
        getSecondaryButton().setVisibility(View.VISIBLE);
        TextView storeTitle = (TextView) findViewById(R.id.reminders_title);
        storeTitle.setText(sessionData.getName());
        storeTitle.setTextColor(getThemeHelper().markerStyle.markerColor);
        // Used as the device token when a reminder is created.
        deviceToken = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        bundleId = getApplicationContext().getPackageName();
        apiClient = getNciApp().createApiClient();
        alertSwitch = (Switch) findViewById(R.id.reminders_switch);
        waitSpinner = (Spinner) findViewById(R.id.wait_spinner);
        waitSpinnerText = (TextView) findViewById(R.id.wait_spinner_text);
        fetchingIndicator = (ProgressBar) findViewById(R.id.fetchingIndicator);
        waitOptions = new String[]{ "5 min", "10 min", "15 min", "20 min", "25 min", "30 min" };
        waitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, waitOptions);
        // Kept disabled until the switch turns on or a restored mask has bit 0 set.
        waitSpinner.setEnabled(false);
        waitSpinner.setAdapter(waitAdapter);
        alertSwitch.setOnCheckedChangeListener(this::onAlertToggled);
        waitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (loading) {
                    return;
                }
                // Position 0 gives 5 minutes and position 5 gives 30.
                thresholdMinutes = (position + 1) * 5;
                syncReminder();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        Map<String, Object> stored = loadStoredReminder();
        if (stored == null) {
            // Index 2 matches the default thresholdMinutes of 15.
            waitSpinner.setSelection(2, false);
        }
        else {
            // Hides the controls and blocks listeners until applyReminderSettings restores the
            // fetched values.
            loading = true;
            fetchingIndicator.setVisibility(View.VISIBLE);
            alertSwitch.setVisibility(View.GONE);
            waitSpinner.setVisibility(View.GONE);
            waitSpinnerText.setVisibility(View.GONE);
            fetchReminder(stored);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
