// Stand-in for Google Play services' Task: a result or error that arrives once; its success and
// failure listeners run on the main thread, those added after completion as well.
package c.a.a.a.f;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<e<? super T>> successListeners = new ArrayList<>();
    private final List<d> failureListeners = new ArrayList<>();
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
        this.exception = exception;
        complete = true;
        notifyListeners();
    }

    /** Adds a success listener. */
    public synchronized Task<T> e(e<? super T> listener) {
        successListeners.add(listener);
        if (complete) {
            notifyListeners();
        }
        return this;
    }

    /** Adds a failure listener. */
    public synchronized Task<T> c(d listener) {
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
            for (final e<? super T> listener : successListeners) {
                mainHandler.post(() -> listener.d(value));
            }
        } else {
            for (final d listener : failureListeners) {
                mainHandler.post(() -> listener.c(error));
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
