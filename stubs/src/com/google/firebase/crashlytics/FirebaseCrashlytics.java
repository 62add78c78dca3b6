// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics, not served by the
// build's registry); only what the app calls: getInstance(), log(String), recordException(Throwable).
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;

/**
 * With no Crashlytics backend, reports go to the device log under the tag "FirebaseCrashlytics". As in
 * Crashlytics, log() keeps breadcrumb lines (the last 64 here) that are written out together with the
 * next recorded exception, and are then cleared.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LINES = 64;
    private static FirebaseCrashlytics instance;

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(String message) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(String.valueOf(message));
    }

    public synchronized void recordException(Throwable throwable) {
        StringBuilder report = new StringBuilder("Non-fatal exception");
        for (String line : lines) {
            report.append('\n').append(line);
        }
        lines.clear();
        Log.e(TAG, report.toString(), throwable);
    }
}
