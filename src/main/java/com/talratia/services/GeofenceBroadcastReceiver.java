/*
 * Reacts to a geofence broadcast by asking the server for the device's nearby status and storing
 * the status it returns. When the app is in the foreground, the receiver keeps its broadcast open
 * with goAsync and runs NearbyCheckTask at once. Otherwise, on Lollipop and later, it schedules
 * NearbyJobService, which runs the same task. The task marks a geofence check as in progress on
 * the application object for the span of the request and resets that flag and the locator when it
 * ends.
 */
package com.talratia.services;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.talratia.NCIApp;
import com.talratia.activities.NciFirebaseMessagingService;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    public static String TAG = "GEOFENCE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Geofence broadcast received");
        }
        NCIApp app = (NCIApp) context.getApplicationContext();

        if (NciFirebaseMessagingService.isAppInForeground()) {
            // report the nearby state right away, keeping the receiver alive until done
            PendingResult result = goAsync();
            // The pending result is finished in onPostExecute, so the broadcast stays alive until
            // the status is stored or the request fails.
            new NearbyCheckTask(result, app).execute();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            ComponentName jobService = new ComponentName(context, NearbyJobService.class);
            // Job id 1 is fixed, so a new geofence event replaces any pending job with that id.
            // Below Lollipop, a background event is dropped.
            jobScheduler.schedule(new JobInfo.Builder(1, jobService)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }
    }

    protected static class NearbyCheckTask extends AsyncTask<String, Integer, String> {
        private final PendingResult pendingResult;
        private final NCIApp app;
        /**
         * Built with an empty base URL; sendRequest is given the full nearby URL, so the base is
         * not used here.
         */
        private ServerClient client;

        protected NearbyCheckTask(PendingResult pendingResult, NCIApp app) {
            this.pendingResult = pendingResult;
            this.app = app;
            client = new ServerClient("");
        }

        @Override
        protected String doInBackground(String... myParams) {
            // Returns before touching the in-progress flag or the locator when the app or the
            // nearby URL is missing; onPostExecute still resets both.
            if (app == null || app.getGeofenceNearbyUrl() == null || app.getGeofenceNearbyUrl().isEmpty() || client == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Error saving nearby in geofence response - missing required data.");
                }
                return "Error";
            }

            app.setGeofenceInProgress(true);
            app.refreshLocator();

            final HttpPost post = new HttpPost(app.getGeofenceNearbyUrl());

            try {
                // A server error, a network failure, or a response without an integer status field
                // each land in the catch and yield Error.
                JSONObject response = client.sendRequest(post, ServerClient.JSON_OBJECT_PARSER);

                // store the status returned by the server
                int status = response.getInt("status");
                // With a guest loaded, the status goes on the guest, which is then saved;
                // otherwise it is kept on the app directly.
                if (app.getGuest() != null) {
                    app.getGuest().setStatus(status);
                    app.saveGuestState();
                } else {
                    app.setGuestStatus(status);
                }
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                return "Error";
            }

            return "Success";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            app.setGeofenceInProgress(false);
            app.resetLocatorState();
            // Null when the task is started by NearbyJobService, which has no broadcast to finish.
            if (pendingResult != null) {
                pendingResult.finish();
            }
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task skips onPostExecute; the flag and the locator are reset all the same.
            app.setGeofenceInProgress(false);
            app.resetLocatorState();
        }
    }
}
