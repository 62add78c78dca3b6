package app.license;

import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.inspector.NetworkInterceptor;

import com.facebook.stetho.okhttp3.StethoInterceptor;

import e3.a0_2;
import e3.d0_2;
import e3.q_2;
import e3.x_2;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

class ApiClient {

    private static final String logTag = "c";
    private static x_2.b_2 clientBuilder = new x_2.b_2()
            .d(null)
            .b(new NetworkInterceptor())
            .b(new StethoInterceptor())
            .f(5000L, TimeUnit.MILLISECONDS)
            .h(5000L, TimeUnit.MILLISECONDS)
            .i(5000L, TimeUnit.MILLISECONDS);

    /**
     * Every post is serialized on this lock. The lock is an interned string literal, so any other
     * code locking "c" shares it.
     */
    public static JSONArray post(String apiUrl, Map<String, Object> params) {
        synchronized (logTag) {
            try {
                String baseURL = AFVApplication.getPreferences().getString("209ec137e567c9b70d1f9e5bb1a25c86", "");
                // Only one trailing slash is removed, so "base/" plus "/" plus the path gives
                // "base/APK/...".
                if (baseURL.endsWith("/")) baseURL = baseURL.substring(0, baseURL.length() - 1);

                // Client.
                x_2 client = clientBuilder.c();
                q_2.a_2 builderFormBody = new q_2.a_2();
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    // Values are sent as String.valueOf, so true becomes "true" and null becomes
                    // "null".
                    builderFormBody.a(entry.getKey(), String.valueOf(entry.getValue()));
                }

                // Build the form POST request.
                a0_2 request = new a0_2.a_2().j(baseURL + "/" + apiUrl)
                        .g(builderFormBody.b())
                        .b();

                // Execute and read the response body.
                d0_2 responseBody = client.r(request).execute().z();

                String responseString = responseBody.string();

                responseBody.close();

                return new JSONArray(responseString);

            } catch (Exception e) {
                Log.i(logTag, "Err: " + e.toString());
                // Never returns null. A non-array body or an I/O error ends here, and callers rely
                // on the empty array.
                return new JSONArray();
            }
        }
    }
}
