// Stand-in for Google Play services' task success listener: called with the task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
