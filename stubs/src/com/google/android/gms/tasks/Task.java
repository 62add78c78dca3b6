// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks API, as the FirebaseMessaging
// stand-in returns it); only what the app calls: addOnCompleteListener, isSuccessful, getResult, getException.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A finished operation: it holds either a result or the exception that ended it. As in the real API,
 * listeners run on the main thread, after the caller that added them has returned.
 */
public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** Throws when the task failed; check isSuccessful first. */
    public TResult getResult() {
        if (exception != null) {
            // A failed task throws IllegalStateException here, while the real Task throws
            // RuntimeExecutionException that wraps the cause.
            throw new IllegalStateException("Task failed", exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
