/*
 * Syncs partner notifications from the server and posts a system notification for each unread one.
 * onReceive runs on a new thread. With a network, it logs in again and calls
 * NotificationSync.syncNotifications. It then queries tb_parceiro_notificacao for rows with lida =
 * 0 and hands each title and description to notificarParceiro. Nothing here marks rows read, so
 * every broadcast reposts all unread rows, replacing earlier notifications that share an id.
 */
package br.newm.afvconsorcio.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.NotificationModel;

import app.util.AppHelper;

import app.sync.AuthService;
import app.sync.NotificationSync;
import app.sync.Result;

import db.AppDatabase;

import java.util.ArrayList;

import androidx.core.app.NotificationCompat;

/**
 * Receives broadcast to sync partner notifications and notify the unread ones.
 *
 */
public class ParceiroNotificacaoReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        new Thread(new Runnable() {
            public void run()
            {
                if (AppHelper.hasNetwork())
                {
                    Result res = AuthService.autoLogin();
                    if (res.isSuccess())
                    {
                        // A failed login skips the sync, but the local query below still runs on
                        // the rows already stored.
                        res = NotificationSync.syncNotifications();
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

                ArrayList<NotificationModel> msgs = new ArrayList<>();
                Cursor cs;

                // Newest notifications come first, so the newest one gets id 4.
                String sql = "SELECT * FROM tb_parceiro_notificacao" +
                        " WHERE lida = 0" +
                        " ORDER BY id_notificacao DESC";

                cs = AppDatabase.getDatabase().rawQuery(sql, null);
                if (cs != null)
                {
                    while(cs.moveToNext())
                    {
                        NotificationModel msg = new NotificationModel();
                        msg.setId_notificacao(cs.getInt(cs.getColumnIndex("id_notificacao")));
                        msg.setId_usuario(cs.getInt(cs.getColumnIndex("id_usuario")));
                        msg.setTitulo(cs.getString(cs.getColumnIndex("titulo")));
                        msg.setDescricao(cs.getString(cs.getColumnIndex("descricao")));
                        msg.setLida(cs.getColumnIndex("lida") == 1);
                        msg.setData_hora(cs.getString(cs.getColumnIndex("data_hora")));
                        msgs.add(msg);
                    }
                    cs.close();
                }

                // Ids count up from 4 per row; five unread rows use 4 to 8.
                int i = 4;
                for (NotificationModel msg : msgs)
                {
                    notificarParceiro(msg.getTitulo(), msg.getDescricao(), i);
                    i++;
                }
            }
        }).start();
    }

    /**
     * titulo supplies the ticker, subtext and summary, and descricao the expanded body; the
     * content title is fixed. Tapping opens HomeActivity with CLEAR_TOP and SINGLE_TOP, which
     * reuses an instance already at the top.
     */
    private void notificarParceiro(String titulo, String descricao, final int id)
    {
        int icon = R.drawable.icon_afv;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AFVApplication.getContext(), "default");

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Parceiro Notificação");
        bigTextStyle.bigText(descricao);
        bigTextStyle.setSummaryText(titulo);

        NotificationManager notificationManager2 = (NotificationManager) AFVApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(AFVApplication.getContext(), HomeActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(AFVApplication.getContext(), 0, notificationIntent, id | PendingIntent.FLAG_IMMUTABLE);

        // The later setDefaults call replaces the earlier one.
        mBuilder.setAutoCancel(true)
                .setDefaults(-1)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon_afv_notification)
                .setLargeIcon(BitmapFactory.decodeResource(AFVApplication.getContext().getResources(), icon))
                .setTicker(titulo)
                .setSubText(titulo)
                .setContentTitle("Parceiro Notificação")
                .setStyle(bigTextStyle)
                .setDefaults(5)
                .setPriority(5)
                .setContentIntent(pendingIntent);


        // Cancelling first replaces an existing notification with the same id.
        notificationManager2.cancel(id);
        notificationManager2.notify(id, mBuilder.build());

    }
}
