/*
 * Loads typefaces through the font provider and caches each one under its request identifier and
 * style, so repeated lookups skip the provider. getFontAsync and getFont both check the LRU cache
 * first, then reach fetchTypeface, which asks the provider, turns its status into one result code
 * and caches only successful typefaces. Asynchronous callers that share a key are merged: the
 * first registers a reply list in pendingRequests under the shared lock and starts one background
 * fetch, later callers just join that list, and the fetch's callback drains it. Results always
 * reach callers as FontResult values that carry either a typeface or a nonzero code.
 */
package fontloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import typeface.TypefaceCompat;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Holds only static state and methods, so the cache, executor and pending-request map are shared
 * by every caller in the process.
 */
class TypefaceLoader {

    /**
     * The cache does not override sizeOf, so the limit of 16 counts entries: the seventeenth
     * typeface evicts the least recently used one.
     */
    static final LruCache<String, Typeface>
            typefaceCache = new LruCache<>(16);

    private static final ExecutorService executor = ExecutorUtils.createExecutor(
            "fonts-androidx", 10, 10000);

    /**
     * Guards pendingRequests; every read and write of that map in this class happens inside a
     * block synchronized on this object.
     */
    static final Object lock = new Object();
    static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>>
            pendingRequests = new SimpleArrayMap<>();

    /**
     * Identifier "abc" with style 1 gives "abc-1", so one request in two styles caches two
     * separate typefaces.
     */
    private static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    // Collapses the fetch status and the per-font result codes into one code; 0 means success.
    @SuppressLint("WrongConstant")
    private static int getResultCode(FontsContractCompat.FontFamilyResult fetchResult) {
        if (fetchResult.getStatusCode() != 0) {
            int returnCode;
            // Provider status 1 maps to -2 and any other nonzero status to -3; the font list is
            // not examined in either case.
            if (fetchResult.getStatusCode() == 1) {
                returnCode = -2;
            } else {
                returnCode = -3;
            }
            return returnCode;
        }
        FontsContractCompat.FontInfo[] fonts = fetchResult.getFonts();
        if (fonts == null || fonts.length == 0) {
            return 1;
        }

        // Only the first font with a nonzero code decides the result: a negative code becomes -3,
        // while a positive one is passed through unchanged.
        for (FontsContractCompat.FontInfo font : fonts) {
            int resultCode = font.getResultCode();
            if (resultCode != 0) {
                if (resultCode < 0) {
                    return -3;
                }
                return resultCode;
            }
        }
        return 0;
    }

    static FontResult fetchTypeface(
            final String cacheKey, final Context context, final FontRequest request, final int style
    ) {
        // Check the cache first.
        Typeface typeface = typefaceCache.get(cacheKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }

        // Cache failed, lets fetch it from the provider.
        FontsContractCompat.FontFamilyResult fetchResult;
        // A missing provider package is reported as -1, a code that getResultCode never produces.
        try {
            fetchResult = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }
        int resultCode = getResultCode(fetchResult);
        if (resultCode != 0) {
            return new FontResult(resultCode);
        }

        typeface = TypefaceCompat.createFromFonts(context, null,
                fetchResult.getFonts(), style);
        if (typeface == null) {
            return new FontResult(-3);
        }

        // Only successful typefaces are cached, so each failed request goes back to the provider
        // the next time it is made.
        typefaceCache.put(cacheKey, typeface);
        return new FontResult(typeface);
    }

    /**
     * Returns the typeface only on a cache hit, after the callback has already been called
     * synchronously; otherwise it returns null and the callback runs later from the fetch's
     * completion path.
     */
    static Typeface getFontAsync(Context context, FontRequest request, int style,
                                 Executor executor, final LoadCallback fontCallback) {
        final String id = createCacheKey(request, style);

        // Check the cache first.
        Typeface typeface = typefaceCache.get(id);
        if (typeface != null) {
            fontCallback.onFontResult(new FontResult(typeface));
            return typeface;
        }

        // Build a reply listener
        final Consumer<FontResult> reply = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult fontResult) {
                fontCallback.onFontResult(fontResult);
            }
        };

        // Set up callback listeners.
        synchronized (lock) {
            // Are there pending requests?
            ArrayList<Consumer<FontResult>> pendingReplies = pendingRequests.get(id);
            if (pendingReplies != null) {
                // Concatenate our reply as well, and wait for it.
                pendingReplies.add(reply);
                return null;
            }

            // Set up a callback queue, and add ourselves to the pending requests.
            pendingReplies = new ArrayList<>();
            pendingReplies.add(reply);
            pendingRequests.put(id, pendingReplies);
        }

        final Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchTypeface(id, context, request, style);
            }
        };

        final Consumer<FontResult> populatePendingRequests = new Consumer<FontResult>() {
            @Override
            public void accept(FontResult fontResult) {
                ArrayList<Consumer<FontResult>> pendingReplies;
                // The list is removed under the lock but its replies run outside it, so a reply
                // can call back into this class without blocking other threads; a request for the
                // same key that arrives after the removal starts a fresh fetch.
                synchronized (lock) {
                    pendingReplies = pendingRequests.get(id);
                    if (pendingReplies == null) {
                        return;
                    }
                    pendingRequests.remove(id);
                }
                for (int i = 0; i < pendingReplies.size(); i++) {
                    pendingReplies.get(i).accept(fontResult);
                }
            }
        };

        // A caller-supplied executor takes precedence, and without one the shared pool is used.
        Executor highPrioExecutor = (executor != null) ? executor : TypefaceLoader.executor;
        ExecutorUtils.executeWithCallback(highPrioExecutor, fetcher, populatePendingRequests);

        return null;
    }

    /**
     * Does not join or register in pendingRequests, so it can fetch the same key at the same time
     * as an asynchronous request.
     */
    static Typeface getFont(Context context, FontRequest request, final LoadCallback fontCallback,
                            int style, int timeoutInMillis) {
        final String id = createCacheKey(request, style);

        // Check the cache first.
        Typeface typeface = typefaceCache.get(id);
        if (typeface != null) {
            fontCallback.onFontResult(new FontResult(typeface));
            return typeface;
        }

        // -1 is the one timeout value that skips the executor and blocks the calling thread for
        // the full provider fetch.
        if (timeoutInMillis == -1) {
            // Fetch synchronously on the calling thread.
            FontResult result = fetchTypeface(id, context, request, style);
            fontCallback.onFontResult(result);
            return result.typeface;
        }

        final Callable<FontResult> fetcher = new Callable<FontResult>() {
            @Override
            public FontResult call() {
                return fetchTypeface(id, context, request, style);
            }
        };

        try {
            FontResult result = ExecutorUtils.executeWithTimeout(executor, fetcher,
                    timeoutInMillis);
            fontCallback.onFontResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            // An interrupted wait is reported to the callback as -3, the same code used for a
            // generic failure.
            fontCallback.onFontResult(new FontResult(-3));
            return null;
        }
    }

    /**
     * A result code of 0 goes with a non-null typeface and any other code with a null typeface, as
     * long as the int constructor is never given 0.
     */
    static final class FontResult {
        final Typeface typeface;
        final int resultCode;

        FontResult(Typeface typeface) {
            this.typeface = typeface;
            this.resultCode = 0;
        }

        FontResult(int fontResultCode) {
            this.typeface = null;
            this.resultCode = fontResultCode;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return this.resultCode == 0;
        }
    }
}
