package app.common;

/**
 * Simple Refresher interface.
 */
public interface Refresher {

    /**
     * Triggers one refresh. Nothing is returned to the caller.
     */
    void execute();
}
