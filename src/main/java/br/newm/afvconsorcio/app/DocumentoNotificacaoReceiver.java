/*
 * Turns unread document-status rows from the local database into system notifications, then
 * refreshes those rows from the server. onReceive runs on a new thread. It first calls
 * notificarDocumentosPendentes, which queries the latest status per contract and posts one
 * notification per row through notificarDocumento. Only after that does it log in again and fetch
 * notifications when a network is available, so fetched rows surface on a later broadcast.
 * schedule registers the hourly "DOCUMENTO" alarm as a broadcast limited to this package.
 */
package br.newm.afvconsorcio.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.NotificacaoDocumento;

import app.util.AppHelper;

import app.sync.AuthService;
import app.sync.DocumentoNotificacaoSync;
import app.sync.Result;

import db.AppDatabase;

import java.util.ArrayList;
import java.util.Calendar;

import androidx.core.app.NotificationCompat;

/**
 * Receives broadcast to load docs notification from database.
 *
 */
public class DocumentoNotificacaoReceiver extends BroadcastReceiver
{
    /**
     * Builds and posts one notification on its own new thread, so a loop of calls posts them
     * concurrently. The contract number travels to HomeActivity as the "notificacao_documento"
     * extra, and id is also the notification id.
     */
    private void notificarDocumento(final int contrato, String texto, final int id)
    {
        // Wrapped in a one-element array so the runnable can read it. The text joins the contract
        // number and the phase name: contract 123 with phase "Aprovado" gives "...contrato de
        // número 123 teve seu status atualizado para Aprovado".
        final String [] msg = {"Os documentos referente ao contrato de número "+contrato+" teve seu status atualizado para "+texto};
        new Thread(new Runnable(){ public void run()
        {
            int icon = R.drawable.icon_afv;
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AFVApplication.getContext(), "default");

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle("Canopus Documentos Notificação");
            bigTextStyle.bigText(msg[0]);
            bigTextStyle.setSummaryText(msg[0]);

            NotificationManager notificationManager2 = (NotificationManager) AFVApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(AFVApplication.getContext(), HomeActivity.class);

            intent.putExtra("notificacao_documento", contrato);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(AFVApplication.getContext(), 0, intent, id | PendingIntent.FLAG_IMMUTABLE);

            // The later setDefaults call replaces DEFAULT_ALL, leaving sound and lights as the
            // defaults.
            mBuilder.setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon_afv_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(AFVApplication.getContext().getResources(), icon))
                    .setTicker(msg[0])
                    .setSubText(msg[0])
                    .setContentTitle("Canopus Documentos Notificação")
                    .setStyle(bigTextStyle)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                    .setPriority(5)
                    .setContentIntent(resultPendingIntent);

            // Cancelling first removes any earlier notification with the same id, so a rerun
            // replaces the notice at that position instead of stacking another.
            notificationManager2.cancel(id);
            notificationManager2.notify(id, mBuilder.build());

        }}).start();

    }

    public void notificarDocumentosPendentes()
    {
        ArrayList<NotificacaoDocumento> msgs = new ArrayList<>();
        Cursor cs;

        // The CTE keeps the highest id_status_documento for each contract. Joining tb_pedido
        // limits this to contracts that have an order, and joining back to
        // tb_documento_notificacao fetches that latest row, kept only while lida is 0. For
        // example, contract 50 with status rows 7 and 9 yields only row 9; if row 9 is read,
        // nothing is shown for contract 50, even when row 7 is unread.
        String sql = "WITH documentos AS (" +
                "  SELECT MAX(id_status_documento) id_status_documento, numero_contrato" +
                "   FROM tb_documento_notificacao" +
                "  GROUP BY numero_contrato)" +
                "SELECT sd.id_status_documento, sd.nome_fase, sd.observacao, sd.numero_contrato, sd.data_hora_notificacao" +
                " FROM tb_pedido p" +
                " JOIN documentos d ON (p.id_contrato = d.numero_contrato)" +
                "JOIN tb_documento_notificacao sd ON (d.id_status_documento = sd.id_status_documento)" +
                "WHERE lida = 0" +
                " ORDER BY sd.id_status_documento DESC";

        cs = AppDatabase.getDatabase().rawQuery(sql, null);
        if (cs != null)
        {
            while(cs.moveToNext())
            {
                NotificacaoDocumento msg = new NotificacaoDocumento();
                msg.setId_status_documento(cs.getInt(cs.getColumnIndex("id_status_documento")));
                msg.setNumero_contrato(cs.getInt(cs.getColumnIndex("numero_contrato")));
                msg.setNome_fase(cs.getString(cs.getColumnIndex("nome_fase")));
                msg.setObservacao(cs.getString(cs.getColumnIndex("observacao")));
                msg.setLida(cs.getColumnIndex("lida") == 1);
                msg.setData_hora_notificacao(cs.getString(cs.getColumnIndex("data_hora_notificacao")));
                msgs.add(msg);
            }
            cs.close();
        }

        // Notification ids start at 4 and rise by one per row in the query's newest-first order,
        // so three rows get 4, 5 and 6. Nothing here marks rows read, so the next broadcast posts
        // the same rows again under the same ids.
        int i=4;
        for (NotificacaoDocumento msg : msgs)
        {
            notificarDocumento(msg.getNumero_contrato(), msg.getNome_fase(), i);
            i++;
        }
    }

    /**
     * Sets the hourly "DOCUMENTO" alarm that brings this receiver back, starting at 9 o'clock as
     * AlarmeBootReceiver does; it replaces an alarm already set.
     */
    public void schedule()
    {
        Context context = AFVApplication.getContext();
        Intent alarme = new Intent("DOCUMENTO").setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarme,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Only the hour is set; minutes, seconds and the day keep their current values, so a call
        // at 14:37 gives a first trigger time of 09:37 today.
        c.set(Calendar.HOUR_OF_DAY, 9);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device for each hourly trigger. FLAG_UPDATE_CURRENT with the same
        // broadcast intent and request code 0 matches the existing PendingIntent.
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, pi);
    }

    /**
     * The work reads the database and calls the network, so it runs on a new thread and onReceive
     * returns right away.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
        new Thread(new Runnable(){ public void run()
        {
            notificarDocumentosPendentes();

            // Local notifications are posted before this sync, so rows fetched here appear only on
            // the next broadcast. A failed auto-login skips the fetch.
            if (AppHelper.hasNetwork())
            {
                Result res = AuthService.autoLogin();
                if (res.isSuccess())
                {
                    res = DocumentoNotificacaoSync.fetchNotifications();
                    if (!res.isSuccess())
                    {
                        res.getMessage();
                    }
                }
                else
                {
                    res.getMessage();
                }
            }

        }}).start();
    }
}
