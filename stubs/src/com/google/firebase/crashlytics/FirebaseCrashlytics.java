// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not served by the
// build's registry); only what the app calls: getInstance(), log(String), recordException(Throwable).
package com.google.firebase.crashlytics;

import android.util.Log;

/** With no Crashlytics backend, log lines and recorded exceptions go to the device log. */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void recordException(Throwable throwable) {
        // The real recordException ignores a null throwable, but here a null throwable still
        // writes the log line.
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
