/*
 * Checks that the boot broadcast schedules three alarms and that each alarm's receiver stores what
 * it fetches and posts notifications. The test first receives all data and sends one order, so the
 * server has a contract to send a document notice for. It then fires each alarm by its intent
 * action and compares notification counts, grouped by title, with server rows and local tables.
 */
package br.newm.afvconsorcio.app;

import static app.sync.SyncJobsTest.count;
import static support.TestApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import app.sync.PedidoSender;
import app.sync.ReceivedData;
import app.sync.SyncJobsTest;
import server.CompanyServer;
import support.TestApp;

/** Background notifications: the boot receiver's alarms start the news, partner and document receivers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AlarmeBootReceiverTest {

    @After
    public void tearDown() {
        TestApp.stopServers();
    }

    /**
     * Counts every posted notification with the given title, whatever its id, so several rows of
     * one kind each count.
     */
    static long notified(NotificationManager manager, String title) {
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))).count();
    }

    /**
     * Sends the first scheduled alarm whose pending intent carries the action; with none, an
     * AssertionError names the missing action instead of the test hanging in a wait.
     */
    static void fire(ShadowAlarmManager alarms, String action) throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarm.operation.send();
                return;
            }
        throw new AssertionError("no alarm for " + action);
    }

    @Test
    public void bootAlarmsStoreAndNotifyNewsPartnerNoticesAndDocumentStatus() throws Exception {
        // Servers start inside the test rather than in a setup method; tearDown still stops them.
        CompanyServer server = TestApp.startServers();
        TestApp.login();
        ReceivedData.syncAll();
        // The seeded document notice is about the contract the server gives the first order sent.
        SyncJobsTest.finishedOrder(server.store().rows("vendas").get(0).optString("_hash_"));
        assertTrue(PedidoSender.sendPedidosSilently(false, 0).get(0).isSuccess());

        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Waits for exactly three alarms, one for each receiver fired below.
        waitFor(() -> shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size() == 3);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        fire(alarms, "NOTICIA");
        // One notification per timeline row on the server, matched against the local copy next.
        waitFor(() -> notified(manager, "Notificação") == server.store().rows("timeline").size());
        assertEquals(server.store().rows("timeline").size(), count("tb_timeline"));

        fire(alarms, "PARCEIRO");
        // The count > 0 guard keeps the check from passing as 0 == 0 before the partner rows
        // arrive; notifications are expected only for unread rows.
        waitFor(() -> count("tb_parceiro_notificacao") > 0
                && notified(manager, "Parceiro Notificação") == count("tb_parceiro_notificacao WHERE lida = 0"));

        // The document receiver notifies from the stored rows first, then fetches: the next alarm shows them.
        fire(alarms, "DOCUMENTO");
        waitFor(() -> count("tb_documento_notificacao") == 1);
        // The first firing finds no stored rows to notify from and fetches one; the second
        // notifies from that stored row.
        fire(alarms, "DOCUMENTO");
        waitFor(() -> notified(manager, "Canopus Documentos Notificação") == 1);
    }
}
