/*
 * Single-method callback that hands back the value of finished work.
 */
package app.util;

/**
 * Receives the value produced by background work.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
