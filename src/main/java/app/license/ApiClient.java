/*
 * Sends form-encoded POST requests to a path under a base URL kept in the app's shared
 * preferences, and parses the reply as a JSON array. Calls are serialized by one lock. Every
 * failure is logged and turned into an empty array, so callers always get an array back.
 */
package app.license;

import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.inspector.NetworkInterceptor;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

class ApiClient {

    private static final String logTag = "c";
    /**
     * Shared configuration: a client is built from it on each call, with no HTTP cache, 5-second
     * timeouts and two network interceptors.
     */
    private static OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
            .cache(null)
            .addNetworkInterceptor(new NetworkInterceptor())
            .addNetworkInterceptor(new StethoInterceptor())
            .connectTimeout(5000L, TimeUnit.MILLISECONDS)
            .readTimeout(5000L, TimeUnit.MILLISECONDS)
            .writeTimeout(5000L, TimeUnit.MILLISECONDS);

    public static JSONArray post(String apiUrl, Map<String, Object> params) {
        // The lock is held for the whole request, so concurrent posts from different threads run
        // one after another.
        synchronized (logTag) {
            try {
                String baseURL = AFVApplication.getPreferences().getString("209ec137e567c9b70d1f9e5bb1a25c86", "");
                // Dropping one trailing slash keeps base + "/" + path from producing a double
                // slash.
                if (baseURL.endsWith("/")) baseURL = baseURL.substring(0, baseURL.length() - 1);

                // Client.
                OkHttpClient client = clientBuilder.build();
                FormBody.Builder builderFormBody = new FormBody.Builder();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Values go through String.valueOf, so a boolean becomes "true" or "false" and
                    // a null value becomes the text "null".
                    builderFormBody.add(entry.getKey(), String.valueOf(entry.getValue()));
                }

                // Build the form POST request.
                Request request = new Request.Builder().url(baseURL + "/" + apiUrl)
                        .post(builderFormBody.build())
                        .build();

                // Execute and read the response body.
                ResponseBody responseBody = client.newCall(request).execute().body();

                String responseString = responseBody.string();

                // The body text has already been read in full, so closing here releases the
                // connection before parsing.
                responseBody.close();

                return new JSONArray(responseString);

            } catch (Exception e) {
                Log.i(logTag, "Err: " + e.toString());
                // Covers network errors, an unusable base URL and replies that are not a JSON
                // array.
                return new JSONArray();
            }
        }
    }
}
