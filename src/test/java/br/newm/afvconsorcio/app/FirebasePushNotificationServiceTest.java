/*
 * Delivers a push message to the messaging service as Firebase would, through a MESSAGING_EVENT
 * intent carrying the notification fields as extras. It then checks the posted notification's
 * title and text and that tapping it opens the home screen. No servers are started, so there is
 * nothing to stop afterwards.
 */
package br.newm.afvconsorcio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import support.TestApp;

/** Push message: Firebase hands the service a message; it posts a notification that opens the home screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirebasePushNotificationServiceTest {

    @Test
    public void message_postsANotificationThatOpensHome() {
        Context app = RuntimeEnvironment.getApplication();
        // The gcm.notification.* extras carry the title and body as the Firebase library reads
        // them from an incoming message; link is empty here.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "/topics/representantes")
                .putExtra("gcm.notification.title", "Nova campanha")
                .putExtra("gcm.notification.body", "Confira os novos planos")
                .putExtra("link", "");
        // create followed by startCommand runs the service's start path with flags 0 and start id
        // 1, the way the system would hand it the intent.
        Robolectric.buildService(FirebasePushNotificationService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 0, and possibly not at once, hence the wait.
        TestApp.waitFor(() -> shadowOf(manager).getNotification(0) != null);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Nova campanha", shadowOf(notification).getContentTitle().toString());
        assertEquals("Confira os novos planos", shadowOf(notification).getContentText().toString());

        // The pending intent's saved intent names the activity that opens on a tap.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), opens.getComponent().getClassName());
    }
}
