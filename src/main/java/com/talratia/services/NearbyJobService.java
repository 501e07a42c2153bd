package com.talratia.services;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.talratia.NCIApp;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NearbyJobService extends JobService {
    GeofenceBroadcastReceiver.NearbyCheckTask task;

    @Override
    public boolean onStartJob(final JobParameters params) {
        NCIApp app = (NCIApp) getApplicationContext();
        // Finishing the job from onPostExecute keeps the service alive until the request is done;
        // false asks for no reschedule.
        task = new GeofenceBroadcastReceiver.NearbyCheckTask(null, app) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                jobFinished(params, false);
            }
        };
        task.execute();
        // True tells the scheduler the work carries on after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(task != null) {
            task.cancel(true);
        }
        // Cancelling the task does not reschedule the job; a cancelled task never reaches
        // onPostExecute, and its onCancelled resets the geofence-in-progress flag.
        return false;
    }
}
