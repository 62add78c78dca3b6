/*
 * On each start, posts a task to the service's handler that spawns a worker thread. The worker
 * checks whether the server in preferences is reachable, and if so downloads an APK through
 * ApkDownloader. It then broadcasts the outcome in the "result" extra and stops the service. The
 * result is the downloader's return value, the text "java.net.SocketTimeoutException" when the
 * server is unreachable, or null when an exception was caught.
 */
package br.newm.afvconsorcio.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;

import br.newm.afvconsorcio.app.AFVApplication;

import app.util.ApkDownloader;
import app.util.AppHelper;
import app.util.UiUtils;

public class DownloadService extends Service {
	protected String logTag = "ApoioForcaVenda-DownloadService";

    /**
     * Created during construction, so it binds to the Looper of the thread that builds the service
     * and runs updateTask there.
     */
    private final Handler handler = new Handler();
    private Context context;
    private Intent broadcastIntent;

    private Runnable updateTask = new Runnable() {
        public void run() {
        	downloadAndBroadcast();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        broadcastIntent = new Intent("br.newm.afvconfeccao.DOWNLOAD_SERVICE_ACTION");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(updateTask);
        broadcastIntent = null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Clears any pending task first, so repeated starts before it runs queue only one
        // download.
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask, 0);

    }
    
    private void downloadAndBroadcast() {
        new Thread() {
            public void run() {
                String apkDownloaded = null;
                try {
                	String timeoutMessage = "java.net.SocketTimeoutException";
                	SharedPreferences prefs = AFVApplication.getPreferences();
                	
                    // Reachability is checked first, so the download is attempted only when the
                    // server answers.
                    if (UiUtils.isAfvServerReachable(prefs.getString("209ec137e567c9b70d1f9e5bb1a25c86",""))) {
                    	ApkDownloader downloader = new ApkDownloader(context);
                    	apkDownloaded = downloader.downloadApk(prefs.getString("2f6b4fe0a0753a015a50616121c2b971", ""));
                    } else {
                    	apkDownloaded = timeoutMessage;
                    }
                    
                } catch (Exception e) {
                    AppHelper.buildErrorResponse(logTag, e);
                } finally {
                    // onDestroy nulls broadcastIntent, so a service destroyed before the worker
                    // ends sends no broadcast.
                    if (broadcastIntent != null) {
                        broadcastIntent.putExtra("result", apkDownloaded);
                        sendBroadcast(broadcastIntent);
                    }
                    // Called in finally, so the service stops whether the download succeeded, was
                    // skipped or failed.
                    stopSelf();
                }
            }
        }.start();
    }
}
