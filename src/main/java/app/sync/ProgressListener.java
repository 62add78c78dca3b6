/*
 * A one-method callback for passing progress counts to whoever implements it.
 */
package app.sync;

/**
 * Told how far a multi-step job has got: step current (zero-based) of max.
 */
public interface ProgressListener {
    void onProgress(int current, int max);
}
