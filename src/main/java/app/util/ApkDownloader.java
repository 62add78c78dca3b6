/*
 * Fetches a file with OkHttp into the cache directory, then moves it into the app directory and
 * records a preference value once it is in place. The one method never throws: it returns either
 * the final path or a failure text.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import br.newm.afvconsorcio.app.AFVApplication;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new APK to APK/APPAFV.apk in the app directory and marks it for installation.
 */
public class ApkDownloader {

    private final Context context;

    public ApkDownloader(Context context) {
        this.context = context;
    }

    /**
     * Blocking. The file is first written to the cache directory and moved into place only when
     * complete, so a broken download never looks ready. Returns the APK's path, or the error's
     * text (e.g. "java.net.SocketTimeoutException...") when the download fails.
     */
    public String downloadApk(String url) {
        File temp = new File(context.getCacheDir(), "APPAFV.apk");
        try {
            // A client is built on each call. It allows 30 s to connect and 60 s between reads,
            // with no overall limit, so a slow but steady download is not cut off.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status such as 404 returns "HTTP 404" before anything is written.
                    return "HTTP " + response.code();
                }
                try (InputStream in = response.body().byteStream()) {
                    FileUtils.copyInputStreamToFile(in, temp);
                }
            }

            File apk = new File(AppHelper.getAppDirectory("APK", "APPAFV.apk"));
            // moveFile fails when the target already exists, so an older APK is removed first.
            FileUtils.deleteQuietly(apk);
            FileUtils.moveFile(temp, apk);

            // The value is stored only after the move succeeded. Any earlier exception skips this
            // line and leaves the stored value as it was.
            AFVApplication.getPreferences().edit().putString("488cf70657a3db3fb409c7875c0ae2db", "atualizar").apply();

            return apk.getAbsolutePath();
        } catch (Exception e) {
            Log.e("ApkDownloader", "downloadApk", e);
            // A partly written temp file is removed, so the next call starts from nothing.
            FileUtils.deleteQuietly(temp);
            return e.toString();
        }
    }
}
