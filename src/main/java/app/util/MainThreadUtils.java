/*
 * Queues work on the main looper from any thread, through one shared Handler, for callers that
 * pass a Kotlin lambda.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs a block on the main thread, for results computed on background threads.
 */
public final class MainThreadUtils {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MainThreadUtils() {
    }

    public static void postToMainThread(final Function0<Unit> block) {
        // The block is always posted, even from the main thread, so it runs after the current
        // message and never inline.
        mainHandler.post(block::invoke);
    }
}
