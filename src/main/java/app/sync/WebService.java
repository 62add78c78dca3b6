/*
 * Sends form-encoded POST requests to the configured host and parses the replies as JSON.
 * requestRaw is the single path for every request. It adds limit and offset to the fields, builds
 * a client from a shared OkHttpClient.Builder with the requested timeout, attaches the session
 * cookie set at login, and returns the body text or null. Per-label sync dates live in preferences
 * under keys starting with data_hora_sync; saveSyncDate writes them, getSyncDateFor reads them and
 * clearSyncDates wipes them.
 */
package app.sync;

import android.content.SharedPreferences;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.PrefsWrapper;
import br.newm.inspector.NetworkInterceptor;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import json.JsonArray;
import json.JsonObject;
import app.util.AppHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class WebService {
    protected static final String TAG = "e";
    /**
     * Held only by runIfFree; requestRaw itself never takes it.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Set by a successful login and sent as the Cookie header on every later request while it is
     * non-null.
     */
    public static String sessionCookie;
    /**
     * Page size used by fetchArray and requestObject.
     */
    static int defaultLimit = 500;
    private static final OkHttpClient.Builder httpClient;

    static {
        httpClient = new OkHttpClient.Builder()
                .cache(null)
                .addNetworkInterceptor(new NetworkInterceptor())
                .addNetworkInterceptor(new StethoInterceptor());
    }

    /**
     * Returns false at once, without running the task, when another runIfFree task holds the lock;
     * it never waits.
     */
    public static boolean runIfFree(Runnable runnable) {
        if (lock.tryLock()) {
            try {
                runnable.run();
            } finally {
                lock.unlock();
            }
            return true;
        } else {
            return false;
        }
    }

    public static String fetchServerTime() {
        return requestRaw("getDataHora", 0, 0, null, 1000 * 60);
    }

    static String getSyncDate(String label) {
        return getSyncDateFor(label, "");
    }

    static String getSyncDateFor(String label, String suffix) {
        // Returns null when no date was saved for this label and suffix, for example after
        // clearSyncDates.
        return ((PrefsWrapper) AFVApplication.getPreferences()).getSecureString("data_hora_sync" + label + suffix, null);
    }

    public static String getHost() {
        String host = AFVApplication.getPreferences().getString("ded336177cf0e23e79a8f60a841fd3e5", null);

        if (host == null)
            throw new NullPointerException("AFVWebService: Host nao especificado!");

        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);

        if (!host.startsWith("http"))
            host = "http://" + host;

        return host;
    }

    static JsonArray getNestedArray(JsonObject parent, String object, String array) {
        JsonArray locs = new JsonArray();
        JsonObject obj = parent.optObject(object);
        // Starts from an empty array, which is returned when the named object is absent.
        if (obj != null)
            locs = AppHelper.firstNonNull(new JsonArray[]{obj.optArray(array), new JsonArray()});

        return locs;
    }

    public static String requestRaw(String label, int limit, int offset, Map<String, Object> map, int timeout) {
        Map<String, Object> params = new HashMap<>();
        // limit and offset are always sent; entries from map are added after them and so can
        // override them.
        params.put("limit", limit);
        params.put("offset", offset);
        if (map != null) {
            params.putAll(map);
        }
        final StringBuilder keys = new StringBuilder();
        final StringBuilder values = new StringBuilder();

        try {
            AppHelper.buildRequestParams(params);

            LoggingInterceptor logging = new LoggingInterceptor(new LoggingInterceptor.Logger() {
                @Override
                public void log(String key, String value) {
                    keys.append(key);
                    values.append(value);
                }
            });

            // The shared builder is reconfigured per request, so access is serialized
            OkHttpClient client;
            synchronized (httpClient) {
                // Clearing first drops the previous request's logging interceptor; the network
                // interceptors added in the static block are kept.
                httpClient.interceptors().clear();
                client = httpClient
                        .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .readTimeout(timeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                        .addInterceptor(logging)
                        .build();
            }

            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Values are turned into text with String.valueOf, so a null value is sent as the
                // text "null".
                formBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }

            String url = getHost() + "/" + label;
            Request.Builder builder = new Request.Builder()
                    .url(url)
                    .post(formBuilder.build());

            if (sessionCookie != null) {
                builder.addHeader("Cookie", sessionCookie);
            }

            // OkHttp does not throw on HTTP error statuses, so the body of an error reply is
            // returned as text too; only exceptions lead to null.
            return client.newCall(builder.build()).execute().body().string();

        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }

        return null;
    }


    static JsonArray requestArray(String label, int limit, int offset, Map<String, Object> params) {
        // Uses a 120 s timeout; a reply that is not a JSON array is logged and yields null, the
        // same as a network failure, so callers cannot tell the two apart.
        String responseStr = requestRaw(label, limit, offset, params, 120 * 1000);
        JsonArray response = null;

        if (responseStr != null) {
            try {
                response = new JsonArray(responseStr);
            } catch (Exception ex) {
                Log.e("requestArray", responseStr);
            }
        }
        return response;
    }

    static JsonArray requestLongArray(String label, int limit, int offset, Map<String, Object> params) {
        // Same as requestArray but with a 240 s timeout.
        String responseStr = requestRaw(label, limit, offset, params, 240 * 1000);
        JsonArray response = null;

        if (responseStr != null) {
            try {
                response = new JsonArray(responseStr);
            } catch (Exception ex) {
                Log.e("requestArray", responseStr);
            }
        }
        return response;
    }

    public static JsonObject requestObject(String label, Map<String, Object> params) {
        // A single request at offset 0 with the default limit and a 120 s timeout; returns null on
        // network or parse failure.
        String responseStr = requestRaw(label, defaultLimit, 0, params, 120 * 1000);
        JsonObject response = null;

        if (responseStr != null) {
            try {
                response = new JsonObject(responseStr);
            } catch (Exception ex) {
                Log.e("requestObject", responseStr);
            }
        }
        return response;
    }

    public static void clearSyncDates() {
        Log.e(TAG, "Limpando datas de sincronização...");
        SharedPreferences prefs = AFVApplication.getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key with the data_hora_sync prefix, whatever its label or suffix; apply()
        // writes asynchronously.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("data_hora_sync")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    static void saveSyncDate(String label, String version) {
        // The stored time is the server's reply to getDataHora, not the device clock, and the key
        // matches the one getSyncDateFor reads.
        String lastSync = requestRaw("getDataHora", 0, 0, null, 1000 * 60);

        PrefsWrapper.EditorWrapper edit = (PrefsWrapper.EditorWrapper) AFVApplication.getPreferences().edit();
        edit.putRawString("data_hora_sync" + label + version, lastSync);
        edit.apply();

        Log.d(TAG, label + version + " - Última checagem: " + lastSync);
    }
}
