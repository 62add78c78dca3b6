package app.image;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class Logger {

    private static volatile boolean enabled = true;
    private static volatile boolean verbose;

    /**
     * verbose starts false, so these messages are dropped until setVerbose(true).
     */
    public static void logVerbose(String message, Object... args) {
        if (Logger.verbose) {
            println(Log.DEBUG, null, message, args);
        }
    }

    public static void logError(String message, Object... args) {
        println(Log.ERROR, null, message, args);
    }

    public static void logThrowable(Throwable throwable) {
        // No args are passed, so the message comes from the throwable.
        println(Log.ERROR, throwable, null);
    }

    public static void logInfo(String message, Object... args) {
        println(Log.INFO, null, message, args);
    }

    /**
     * Posts a log entry.
     *
     * @param priority  The priority/type of this log message
     * @param throwable If not null, this will be printed too
     * @param message   the message to log (may be null, if there's a <tt>Throwable</tt>)
     * @param args      Optional arguments to {@linkplain String#format(String, Object...)}.
     *                  The message will be formatted with the given arguments if there are any.
     */
    private static void println(int priority, Throwable throwable, String message, Object... args) {
        if (!enabled) {
            return;
        }

        // Formatting happens only when args are given, so a '%' in a message without args is
        // printed as-is.
        if (args.length > 0) {
            message = String.format(message, args);
        }

        if (throwable != null) {
            if (message == null) {
                message = throwable.getMessage();
            }
            // The stack trace follows on a new line. A throwable without a message prints "null"
            // as the first line.
            message = String.format("%1$s\n%2$s", message, Log.getStackTraceString(throwable));
        }

        Log.println(priority, ImageLoader.TAG, message);
    }

    public static void logWarning(String message, Object... args) {
        println(Log.WARN, null, message, args);
    }

    public static void setVerbose(boolean value) {
        verbose = value;
    }
}
