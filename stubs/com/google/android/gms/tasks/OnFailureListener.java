// Stand-in for Google Play services' task failure listener: called with the task's error.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
