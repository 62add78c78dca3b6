/*
 * Static helpers for views and networking. Touch handlers change a view's look while it is pressed
 * and return false, so normal click handling continues. Drawables are recoloured from resources
 * with a colour filter, or with a gradient drawn through the icon's alpha. There is also a dialog
 * shortcut, and HEAD-request checks that share one OkHttp client.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import app.dialog2.MessageDialog;
import app.style.ColorUtil;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Touch feedback, tinted icons, a plain message dialog and blocking server reachability checks.
 */
public final class UiUtils {

    /**
     * One client serves every check, so connections and threads are pooled. Each check waits at
     * most 5 s to connect and 5 s per read.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(5000L, TimeUnit.MILLISECONDS)
            .readTimeout(5000L, TimeUnit.MILLISECONDS)
            .build();

    private UiUtils() {
    }

    /**
     * Halves the view's opacity while pressed. Returns false, so click listeners still run.
     */
    public static boolean applyAlphaFeedback(View view, MotionEvent event) {
        // getAction() is compared unmasked, so only single-pointer down, up and cancel change the
        // alpha. A move keeps it at 0.5.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        return false;
    }

    /**
     * Darkens the view's background while pressed. Returns false, so click listeners still run.
     */
    public static boolean applyPressFeedback(View view, MotionEvent event) {
        Drawable background = view.getBackground();
        if (background != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 0x40000000 is black at alpha 0x40 (about 25 %). SRC_ATOP lays it only over
                    // the background's existing pixels, so transparent areas stay transparent.
                    background.setColorFilter(new PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    background.clearColorFilter();
                    break;
            }
        }
        return false;
    }

    /**
     * The drawable with the color laid over it at the given alpha (0 leaves it unchanged, 255
     * paints it fully in the color).
     */
    public static Drawable getIconWithColor(Context context, int drawableRes, int colorRes, int alpha) {
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        int color = ContextCompat.getColor(context, colorRes);
        // The alpha sets the blend strength: for example, 128 lays the colour at about half
        // strength over the icon's pixels.
        drawable.setColorFilter(new PorterDuffColorFilter(
                Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_ATOP));
        return drawable;
    }

    /**
     * The drawable's shape filled with a top-to-bottom gradient from the color to a darker shade
     * of it.
     */
    public static Drawable getIconWithGradientColor(Context context, int drawableRes, int colorRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        // A drawable without an intrinsic size reports -1, which createBitmap would reject, so
        // each side is at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        int color = ContextCompat.getColor(context, colorRes);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 0, height, color, ColorUtil.darken(color), Shader.TileMode.CLAMP));
        // SRC_IN keeps the gradient only where the icon has pixels, scaled by their alpha, so the
        // result is the icon's shape filled with the gradient.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawRect(0, 0, width, height, paint);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Blocking; call off the UI thread. True when the licence/APK server at this base address
     * answers.
     */
    public static boolean isAfvServerReachable(String url) {
        return isUrlReachable(url);
    }

    /**
     * Blocking; call off the UI thread. True when the address answers an HTTP request within 5 s
     * with a status below 500. An address without a scheme is tried with "http://", as
     * WebService.getHost does.
     */
    public static boolean isUrlReachable(String url) {
        try {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            // HEAD fetches headers only, so the check downloads no body.
            Response response = client.newCall(new Request.Builder().url(url).head().build()).execute();
            response.close();
            // Any reply below 500, even 404 or 401, counts as reachable. A 5xx reply, a timeout or
            // an address that Request.Builder rejects gives false.
            return response.code() < 500;
        } catch (Exception e) {
            return false;
        }
    }

    public static void showMessageDialog(Context context, String message) {
        new MessageDialog(context, "Alerta", message).show();
    }
}
