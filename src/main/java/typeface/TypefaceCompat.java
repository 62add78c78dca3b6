/*
 * Static entry points that turn font requests into Typeface objects through one shared
 * FontFamilyImpl and keep results in a 16-entry LRU cache keyed by package name, resource id and
 * style. createFromRequest takes one of two paths: a provider request first tries an installed
 * family named by its query and otherwise fetches through FontsContractCompat.getFontSync, while a
 * file-family request is built locally and reported to the callback. createFromResource also fills
 * the cache, and getCached only reads it, creating nothing on a miss.
 */
package typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.collection.LruCache;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

@SuppressLint("NewApi")
public class TypefaceCompat {

    /**
     * One instance serves every static method here.
     */
    private static final TypefaceProvider impl = new FontFamilyImpl();
    /**
     * Holds at most 16 typefaces; putting a 17th key evicts the least recently used entry.
     */
    private static final LruCache<String, Typeface> fontCache = new LruCache<>(16);

    public static Typeface createWeighted(Context context, Typeface typeface, int weight) {
        if(context == null)
            throw new IllegalArgumentException("Context cannot be null");

        return Typeface.create(typeface, weight);
    }

    public static Typeface createFromFonts(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        // The result is not cached here; this method has no resource id to build a key from.
        return impl.createFromFontInfo(context, cancellationSignal, fonts, style);
    }

    public static Typeface createFromRequest(Context context, FontResourcesParserCompat.FamilyResourceEntry request,
                                             Resources resources, int id, int style, ResourcesCompat.FontCallback callback, Handler handler,
                                             boolean isRequestFromLayout) {
        Typeface typeface;
        if (request instanceof FontResourcesParserCompat.ProviderResourceEntry) {
            FontResourcesParserCompat.ProviderResourceEntry providerRequest = (FontResourcesParserCompat.ProviderResourceEntry) request;

            // If the query names an installed family, it is used at once and the provider
            // path below is skipped.
            typeface = createFromFamilyName(providerRequest.getRequest().getQuery());
            if(typeface != null) {
                if (callback != null)
                    callback.callbackSuccessAsync(typeface, handler);
                return typeface;
            }

            // For layout requests, retry is allowed only when the fetch strategy is blocking. For
            // other requests, it is allowed only when there is no callback.
            boolean allowRetry = isRequestFromLayout ? providerRequest.getFetchStrategy() == FontResourcesParserCompat.FETCH_STRATEGY_BLOCKING : callback == null;
            // No timeout is passed for any request that does not come from a layout.
            int timeout = isRequestFromLayout ? providerRequest.getTimeout() : FontResourcesParserCompat.INFINITE_TIMEOUT_VALUE;
            // Without a caller handler, the fetch is given one on the main looper.
            Handler newHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
            typeface = FontsContractCompat.getFontSync(context, providerRequest.getRequest(), callback, newHandler, allowRetry, timeout, style);
        } else {
            // Any request that is not a ProviderResourceEntry is cast to FontFamilyFilesResourceEntry,
            // so no other request type may reach this branch.
            typeface = impl.createFromFontFamily(context, (FontResourcesParserCompat.FontFamilyFilesResourceEntry) request, resources, style);
            if (callback != null) {
                if (typeface != null)
                    callback.callbackSuccessAsync(typeface, handler);
                else
                    callback.callbackFailAsync(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR, handler);
            }
        }
        if (typeface != null) {
            // Both request paths end here, so a fetched provider font is also cached under the
            // resource id and style; a typeface found by family name returned earlier and is not
            // cached.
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

    private static String cacheKey(Resources r, int id, int style) {
        // Example: id 42 in package "pkg" with style 1 gives "pkg-42-1"; an id that r does not
        // know makes getResourcePackageName throw.
        return r.getResourcePackageName(id) + "-" + id + "-" + style;
    }

    public static Typeface getCached(Resources r, int id, int style) {
        return fontCache.get(cacheKey(r, id, style));
    }

    private static Typeface createFromFamilyName(String name) {
        if (name == null || name.isEmpty()) return null;

        // An unknown name falls back to the default face, so a result equal to the plain default
        // counts as not found and gives null.
        Typeface from = Typeface.create(name, Typeface.NORMAL);
        Typeface normal = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        return (!(from == null || from.equals(normal))) ? from : null;
    }

    /**
     * Forwards FontsContractCompat request outcomes to a ResourcesCompat.FontCallback and drops
     * them when that callback is null.
     */
    public static class CallbackAdapter extends FontsContractCompat.FontRequestCallback {

        private ResourcesCompat.FontCallback callback;

        public CallbackAdapter(ResourcesCompat.FontCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onTypefaceRequestFailed(int statusCode) {
            if (callback != null)
                callback.onFontRetrievalFailed(statusCode);
        }

        @Override
        public void onTypefaceRetrieved(Typeface typeface) {
            if (callback != null)
                callback.onFontRetrieved(typeface);
        }
    }
}
