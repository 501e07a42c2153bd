package app.common;

/**
 * A type that can be updated.
 */
public interface Updatable<T> {
    /**
     * Returns whether this object changed. UpdatableList counts true as a change to the list.
     */
    boolean update(T other);
}
