// Stand-in for Google Play services' Task: a result or error that arrives once; its success and
// failure listeners run on the main thread, those added after completion as well.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    /** Completes the task with a result; the success listeners are told. */
    public synchronized void setResult(T result) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        this.result = result;
        complete = true;
        notifyListeners();
    }

    /** Completes the task with an error; the failure listeners are told. */
    public synchronized void setException(Exception exception) {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        // A null error ends up as success with a null result here; Google Play services rejects a
        // null error.
        this.exception = exception;
        complete = true;
        notifyListeners();
    }

    /** Adds a success listener. */
    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        successListeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    /** Adds a failure listener. */
    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    private void notifyListeners() {
        final T value = result;
        final Exception error = exception;
        if (error == null) {
            for (final OnSuccessListener<? super T> listener : successListeners) {
                mainHandler.post(() -> listener.onSuccess(value));
            }
        } else {
            for (final OnFailureListener listener : failureListeners) {
                mainHandler.post(() -> listener.onFailure(error));
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
