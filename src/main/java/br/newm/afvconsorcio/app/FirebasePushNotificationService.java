/*
 * Shows each incoming Firebase notification payload as a system notification. onMessageReceived
 * logs the sender and body, then passes the title, the body and the optional "link" data entry to
 * mostrarNotificacao. That method chooses the tap target: HomeActivity when the link is empty,
 * otherwise a view intent on the link's URI.
 */
package br.newm.afvconsorcio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import br.newm.afvconsorcio.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import androidx.core.app.NotificationCompat;

/**
 * Handles Firebase Cloud Messaging (FCM) push notifications.
 *
 */
public class FirebasePushNotificationService extends FirebaseMessagingService
{
    /**
     * Always posts under notification id 0 with request code 0, so each new push replaces the one
     * shown before it.
     */
    private void mostrarNotificacao(String title, String msg, String link)
    {
        Intent intent = null;
        PendingIntent pendingIntent = null;
        if (link.equals(""))
        {
            intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else
        {
            if (!link.equals(""))
            {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "My channel ID")
                .setSmallIcon(R.drawable.icon_afv_notification)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before notify on Android 8 and later; creating it again with the
        // same id on every call does not add a second channel.
        NotificationChannel channel = new NotificationChannel("My channel ID","Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Only messages with a notification payload reach mostrarNotificacao; data-only messages are
     * logged by sender and produce no notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("firebaseService", "De: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            Log.d("firebaseService", "Corpo da mensagem: " + remoteMessage.getNotification().getBody());

            // A missing "link" entry is passed as an empty text, so
            // mostrarNotificacao never receives null.
            String link = remoteMessage.getData().get("link");
            mostrarNotificacao(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), link != null ? link : "");
        }
    }
}
