/*
 * Shows toasts from any thread. Every public method resolves its text (a resource id through
 * getString, on the calling thread) and passes it with a short or long duration to one private
 * method, which shows the toast at once on the main thread or posts it there.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast shortcuts. show, showToast, showText and showToastRes show a short toast; showMessage and
 * showMessageRes show a long one. Calls from a worker thread are posted to the main thread.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showText(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, CharSequence text) {
        toast(context, text, Toast.LENGTH_LONG);
    }

    public static void showMessage(Context context, int resId) {
        toast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showMessageRes(Context context, int resId) {
        showMessage(context, resId);
    }

    /**
     * On a thread without a looper, myLooper() is null, so that thread also takes the posting
     * branch. A posted toast appears only when the main thread reaches it, after any work already
     * queued there.
     */
    private static void toast(final Context context, final CharSequence text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
