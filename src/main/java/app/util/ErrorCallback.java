/*
 * Two-method callback: a value on success, a message on failure.
 */
package app.util;

/**
 * Receives the outcome of background work: the value on success or a message on failure.
 */
public interface ErrorCallback<T> {
    void onResult(T result);

    void onError(String message);
}
