// Stand-in for Firebase's FirebaseInstanceId: the token is made on the device (a random UUID)
// and kept in the application's SharedPreferences, so it stays the same across restarts.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String TOKEN_KEY = "token";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance for the running application. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            Application application = ActivityThread.currentApplication();
            if (application == null) {
                throw new IllegalStateException("No application is running");
            }
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    /** The device's token, made on first use; the result arrives on the main thread. */
    public Task<InstanceIdResult> getInstanceId() {
        Task<InstanceIdResult> task = new Task<>();
        // Completes at once with a token made on the device; Firebase's task completes later,
        // after registering with its servers.
        task.setResult(new InstanceIdResult(getOrCreateToken()));
        return task;
    }

    private synchronized String getOrCreateToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN_KEY, token).apply();
        }
        return token;
    }
}
