// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging, which cannot
// start without the app's Firebase project configuration); only what the app overrides: onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Each com.google.firebase.MESSAGING_EVENT intent started on the service becomes a RemoteMessage built from
 * its extras and is handed to onMessageReceived on a worker thread, one message at a time; the service
 * stops itself once the last started message has been handled.
 */
public class FirebaseMessagingService extends Service {

    private final Object lock = new Object();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Every such intent with extras reaches onMessageReceived here, while the real
                    // service first sorts intents by message_type and sends deleted-message and
                    // send events elsewhere.
                    if (intent != null && "com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())
                            && intent.getExtras() != null) {
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                    }
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each received message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
