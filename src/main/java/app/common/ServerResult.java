package app.common;

import java.util.Collections;
import java.util.List;

/**
 * A wrapper class that represents a server result and some associated metadata. It can
 * also represent an error together with its stack trace.
 *
 * @param <T> type of result object.
 * @param <V> type of metadata object.
 */
public class ServerResult<T, V> {

    private final Throwable error;
    private final List<StackTraceElement> stackTrace;
    private final V metadata;
    private final T value;

    /**
     * Construct a server result without any error and stack trace.
     *
     * @param value    the result of the request
     * @param metadata the associated metadata
     */
    public ServerResult(T value, V metadata) {
        // A value result has a null error and an empty, not null, stack trace, so callers can
        // iterate it without checking.
        this(value, null, Collections.<StackTraceElement>emptyList(), metadata);
    }

    /**
     * Construct an error result.
     *
     * @param error      the error that occurred
     * @param stackTrace the stacktrace of the error
     * @param metadata   the associated metadata
     */
    public ServerResult(Throwable error, List<StackTraceElement> stackTrace, V metadata) {
        // A result built here always has a null value. Passing a null error produces a result
        // where hasError is false and the value is still null.
        this(null, error, stackTrace, metadata);
    }

    /**
     * Construct a result with a value, an error or both.
     *
     * @param value      the result value
     * @param error      the error that occurred
     * @param stackTrace the stacktrace of the error
     * @param metadata   the associated metadata
     */
    private ServerResult(T value, Throwable error, List<StackTraceElement> stackTrace, V metadata) {
        this.value = value;
        this.error = error;
        this.stackTrace = stackTrace;
        this.metadata = metadata;
    }

    /**
     * This is empty for value results. For error results it is whatever list the caller supplied.
     */
    public List<StackTraceElement> getStackTrace() {
        return stackTrace;
    }

    /**
     * Get the reported error. Returns null if there was no error.
     */
    public Throwable getError() {
        return error;
    }

    /**
     * Get the associated metadata with this result.
     */
    public V getMetadata() {
        return metadata;
    }

    public T getValue() {
        return value;
    }

    public boolean hasError() {
        return error != null;
    }
}
