package com.mellania.android.shared.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.common.ColorParser;
import app.common.ServerCallback;
import app.common.ServerResult;

import com.talratia.lifelabs.R;

import java.util.List;

/**
 * Base of the app's screens. Every layout set here holds the title bar: a title view, a primary
 * button that goes back and a secondary button, hidden until a screen shows it, that calls
 * {@link #goNext(View)}.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Log tag shared by the warnings of every screen and task.
     */
    private static final String TAG = "BaseActivity";

    /**
     * Runs the delayed work of this screen and its retrying tasks on the main thread. Created with
     * the activity, so tasks made in field initializers of subclasses can use it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept so that a layout set later starts its title bar buttons in the same enabled state.
     */
    private boolean navigationEnabled = true;

    /**
     * Logs a failed asynchronous request with the stack of the code that made it.
     */
    public static void logAsyncException(Throwable error, List<StackTraceElement> stackTrace, Object metadata) {
        // The caller's stack below is passed on even when WARN is not loggable; a null stack is
        // skipped.
        if (Log.isLoggable(TAG, Log.WARN))
            Log.w(TAG, "Request failed (" + metadata + ")", error);
        if (stackTrace != null)
            ColorParser.logStackTrace(TAG, stackTrace);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Buttons are looked up in each new layout, since the views of an earlier one are gone.
        Button primaryButton = getPrimaryButton();
        if (primaryButton != null) {
            primaryButton.setOnClickListener(v -> finish());
            primaryButton.setEnabled(navigationEnabled);
        }
        Button secondaryButton = getSecondaryButton();
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(v -> goNext(v));
            secondaryButton.setEnabled(navigationEnabled);
            // Hidden on every setContentView, so a screen that uses it must show it after setting
            // its layout.
            secondaryButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        TextView titleView = getTitleView();
        if (titleView != null)
            titleView.setText(title);
    }

    @Override
    protected void onDestroy() {
        // Drops every delayed action and pending task run posted so far, so none of them runs on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public TextView getTitleView() {
        return (TextView) findViewById(R.id.title);
    }

    public Button getPrimaryButton() {
        return (Button) findViewById(R.id.primary_button);
    }

    public Button getSecondaryButton() {
        return (Button) findViewById(R.id.secondary_button);
    }

    /**
     * Click handler of the secondary button. Screens with a next step override it.
     */
    public void goNext(View view) {
    }

    public String getExtra(String key) {
        return getIntent().getStringExtra(key);
    }

    public String getExtraOrDefault(String key, String defaultValue) {
        String value = getExtra(key);
        return value != null ? value : defaultValue;
    }

    /**
     * May be called from any thread.
     */
    public void showToast(CharSequence message) {
        // Runs at once on the main thread; from any other thread it is posted there.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    public void dismissKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    /**
     * Enables or disables the title bar buttons.
     */
    public void setNavigationEnabled(boolean value) {
        // Stored first so a layout set after this call picks the value up as well.
        navigationEnabled = value;
        if (getPrimaryButton() != null)
            getPrimaryButton().setEnabled(value);
        if (getSecondaryButton() != null)
            getSecondaryButton().setEnabled(value);
    }

    /**
     * Runs the action on the main thread after the delay, unless the screen is destroyed first.
     */
    public void postDelayed(Runnable action, long delayMillis) {
        handler.postDelayed(action, delayMillis);
    }

    public void enableOnUiThread(View view) {
        runOnUiThread(() -> view.setEnabled(true));
    }

    public View getCheckInContainer() {
        return findViewById(R.id.checkin_container);
    }

    /**
     * A server request repeated on a schedule. {@link #scheduleRetry(long)} (re)starts it; each
     * result reaches {@link #attempt} on the main thread, or {@link #handleError} and then a retry
     * on failure. {@link #cancel()} stops the pending run and drops results still on their way.
     *
     * @param <T> type of the server's answer.
     */
    public abstract class RetryingTask<T> {
        /** Delay of the retry after a failed request or an answer that could not be used. */
        private static final long RETRY_DELAY = 10000L;

        /**
         * One Runnable instance for the whole task, so removeCallbacks finds the one posted
         * earlier; a fresh method reference would not match.
         */
        private final Runnable run = this::run;

        /** Bumped by every schedule and cancel; a result of an older generation is dropped. */
        private int generation;

        protected RetryingTask() {
        }

        /**
         * Sends the request, handing its result to the callback.
         */
        protected abstract void execute(ServerCallback<T, Long> callback);

        /**
         * Returns the delay before the next request; -1 asks the task for its own. Zero or less
         * means at once.
         */
        public abstract long nextDelay(long minDelay);

        /**
         * Uses a successful answer. The runnable schedules a retry, for answers that cannot be
         * used.
         */
        protected abstract void attempt(T result, long metadata, Runnable retry);

        /**
         * Returns true if the error is dealt with, so no retry follows.
         */
        protected boolean handleError(Throwable error, long metadata) {
            return false;
        }

        /**
         * Replaces any pending request with one after the given delay (-1: the task's own).
         */
        public void scheduleRetry(long delay) {
            // A negative delay is clamped to 0 below and runs at once, for example -1 from a task
            // with no load time.
            long next = nextDelay(delay);
            // Any result of a request already sent now belongs to an older generation and is
            // dropped.
            generation++;
            handler.removeCallbacks(run);
            handler.postDelayed(run, Math.max(0L, next));
        }

        /**
         * Stops the pending request; results of requests already sent are ignored.
         */
        public void cancel() {
            generation++;
            handler.removeCallbacks(run);
        }

        private void run() {
            // The generation is taken when the request is sent, not when its answer arrives.
            final int current = generation;
            // The answer may come on any thread; it is moved to the main thread, where generation
            // changes.
            execute(result -> handler.post(() -> deliver(result, current)));
        }

        private void deliver(ServerResult<T, Long> result, int resultGeneration) {
            if (resultGeneration != generation)
                return;
            // A missing metadata value reaches handleError and attempt as -1.
            long metadata = result.getMetadata() != null ? result.getMetadata() : -1L;
            if (result.hasError()) {
                if (!handleError(result.getError(), metadata)) {
                    logAsyncException(result.getError(), result.getStackTrace(), result.getMetadata());
                    scheduleRetry(RETRY_DELAY);
                }
            } else {
                attempt(result.getValue(), metadata, () -> {
                    // The retry only goes ahead if nothing was scheduled or cancelled since this
                    // result arrived.
                    if (resultGeneration == generation)
                        scheduleRetry(RETRY_DELAY);
                });
            }
        }
    }
}
