/*
 * Wraps each OkHttp call in a timing measurement and one log line. The loggability check runs on
 * every call, before any timing starts, and the response or failure reaches the caller exactly as
 * the chain produced it.
 */
package br.newm.inspector;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that reports each call (method, URL, status and time taken) to the log under
 * the tag "NetworkInterceptor" when that tag is loggable at DEBUG
 * (adb shell setprop log.tag.NetworkInterceptor DEBUG). The call itself passes through unchanged.
 */
public class NetworkInterceptor implements Interceptor {

    private static final String TAG = "NetworkInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // When logging is off, the request goes straight on with no timing and no string building.
        if (!Log.isLoggable(TAG, Log.DEBUG)) {
            return chain.proceed(request);
        }
        // nanoTime is monotonic, so changes to the wall clock don't affect the elapsed time.
        // Dividing by 1000000 truncates to whole milliseconds: 2,499,999 ns logs as 2 ms.
        long start = System.nanoTime();
        try {
            Response response = chain.proceed(request);
            Log.d(TAG, request.method() + " " + request.url() + " -> " + response.code() + " ("
                    + (System.nanoTime() - start) / 1000000L + " ms)");
            return response;
        } catch (IOException e) {
            Log.d(TAG, request.method() + " " + request.url() + " failed: " + e);
            // Rethrown after logging so the caller still gets the failure; only IOException is
            // logged, and other exceptions pass through without a log line.
            throw e;
        }
    }
}
