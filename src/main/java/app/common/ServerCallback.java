package app.common;

/**
 * Callback that receives a server result.
 *
 * @param <T> type of result object.
 * @param <V> type of metadata object.
 */
public interface ServerCallback<T, V> {

    /**
     * Invoked with the result.
     *
     * @param serverResult the result and metadata of a server response.
     */
    void onResult(ServerResult<T, V> serverResult);
}
