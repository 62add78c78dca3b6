package typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.Handler;

import fontloader.f_2;

/**
 * Lint's NewApi check is suppressed for the whole class, so callers must make sure the running
 * platform has the font APIs that FontFamilyImpl uses.
 */
@SuppressLint("NewApi")
public class TypefaceCompat {

    private static final TypefaceProvider impl = new FontFamilyImpl();
    /**
     * Keyed by cacheKey. An entry is written only after a typeface has been created successfully,
     * so a failed load is never cached.
     */
    private static final androidx.collection.e_2<String, Typeface> fontCache = new androidx.collection.e_2<>(16);

    public static Typeface createWeighted(Context context, Typeface typeface, int weight) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");

        return Typeface.create(typeface, weight);
    }

    public static Typeface createFromFonts(Context context, CancellationSignal cancellationSignal, f_2.b_2[] fonts, int style) {
        return impl.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    public static Typeface createFromRequest(Context context, t.a_2.a_3 request,
                                             Resources resources, int id, int style, t.b_2.a_2 callback, Handler handler,
                                             boolean isRequestFromLayout) {
        Typeface typeface;
        if (request instanceof t.a_2.d_2) {
            t.a_2.d_2 providerRequest = (t.a_2.d_2) request;

            // If the name resolves to an installed family, it is used at once and the provider
            // path below is skipped.
            typeface = createFromFamilyName(providerRequest.c());
            if(typeface != null) {
                if (callback != null)
                    callback.b(typeface, handler);
                return typeface;
            }

            // For layout requests, retry is allowed only when providerRequest.a() is 0. For other
            // requests, it is allowed only when there is no callback.
            boolean allowRetry = isRequestFromLayout ? providerRequest.a() == 0 : callback == null;
            // -1 is passed as the timeout for every request that does not come from a layout.
            int timeout = isRequestFromLayout ? providerRequest.d() : -1;
            Handler newHandler = t.b_2.a_2.c(handler);
            CallbackAdapter callbackAdapter = new CallbackAdapter(callback);
            typeface = f_2.a(context, providerRequest.b(), style, allowRetry, timeout, newHandler, callbackAdapter);
        } else {
            // Any request that is not a d_2 is cast to b_2, so no other request type may reach
            // this branch.
            typeface = impl.createFromFontFamily(context, (t.a_2.b_2) request, resources, style);
            if (callback != null) {
                if (typeface != null)
                    callback.b(typeface, handler);
                else
                    callback.a(-3, handler);
            }
        }
        if (typeface != null) {
            fontCache.put(cacheKey(resources, id, style), typeface);
        }
        return typeface;
    }

    public static Typeface createFromResource(Context context, Resources resources, int id,
                                              String path, int style) {
        Typeface typeface = impl.createFromResource(context, resources, id, path, style);
        if (typeface != null) {
            String key = cacheKey(resources, id, style);
            fontCache.put(key, typeface);
        }
        return typeface;
    }

    /**
     * Package name, id and style joined with "-". For example, "pkg-2131230720-1".
     * getResourcePackageName throws NotFoundException for an unknown id.
     */
    private static String cacheKey(Resources r, int id, int style) {
        return r.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    public static Typeface getCached(Resources r, int id, int style) {
        return fontCache.get(cacheKey(r, id, style));
    }

    private static Typeface createFromFamilyName(String name) {
        if (name == null || name.isEmpty()) return null;

        // Typeface.create falls back to the default face for an unknown family. A result equal to
        // DEFAULT/NORMAL is therefore treated as not found, and null is returned.
        Typeface from = Typeface.create(name, Typeface.NORMAL);
        Typeface normal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        return (!(from == null || from.equals(normal))) ? from : null;
    }

    /**
     * Forwards the loader's status and result to the wrapped callback. A null callback makes both
     * methods no-ops.
     */
    public static class CallbackAdapter extends f_2.c_2 {

        private t.b_2.a_2 callback;

        public CallbackAdapter(t.b_2.a_2 callback) {
            this.callback = callback;
        }

        @Override
        public void a(int statusCode) {
            if (callback != null)
                callback.d(statusCode);
        }

        @Override
        public void b(Typeface typeface) {
            if (callback != null)
                callback.e(typeface);
        }
    }
}
