/*
 * Syncs the message timeline from the server and raises a system notification for each message not
 * yet notified. onReceive works on a new thread in a fixed order. When a network is present it
 * logs in again and loads the timeline. It then reads every tb_timeline row whose notificado is
 * null and posts one notification per row through notificarNoticia. Finally it sets notificado to
 * 1 for those ids so later broadcasts skip them.
 */
package br.newm.afvconsorcio.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Base64;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Mensagem;

import app.util.AppHelper;

import app.sync.AuthService;
import app.sync.Result;
import app.sync.TimelineSync;

import db.AppDatabase;

import java.util.ArrayList;

import androidx.core.app.NotificationCompat;

/**
 * Receives broadcast to sync the timeline and notify the messages not yet notified.
 *
 */
public class NoticiaReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        new Thread(new Runnable(){ public void run()
        {
            if (AppHelper.hasNetwork())
            {
                Result res = AuthService.autoLogin();
                if (res.isSuccess())
                {
                    // The load runs before the query, so messages fetched now are notified in this
                    // same run. A failed login or load leaves only rows already stored.
                    res = TimelineSync.loadTimeline(0, null);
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

            ArrayList<Mensagem> msgs = new ArrayList<>();
            ArrayList<Integer> ids = new ArrayList<>();
            Cursor cs;

            // A null notificado marks a row not yet notified; newest messages come first.
            String sql = "SELECT *" +
                         " FROM tb_timeline" +
                         " WHERE notificado IS NULL" +
                         " ORDER BY id_mensagem DESC";

            cs = AppDatabase.getDatabase().rawQuery(sql, null);
            if (cs != null)
            {
                while(cs.moveToNext())
                {
                    Mensagem msg = new Mensagem();
                    msg.setId_mensagem(cs.getInt(cs.getColumnIndex("id_mensagem")));
                    ids.add(cs.getInt(cs.getColumnIndex("id_mensagem")));
                    // A photo that fails Base64 decoding is set to null and the row is still
                    // collected, so one bad image does not stop the others.
                    try
                    {
                        String foto = cs.getString(cs.getColumnIndex("foto"));
                        if (!AppHelper.nullToEmpty(foto).isEmpty())
                            msg.setFoto(Base64.decode(foto, Base64.DEFAULT));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        msg.setFoto(null);
                    }
                    msg.setNome(cs.getString(cs.getColumnIndex("nome")));
                    msg.setData_hora(cs.getString(cs.getColumnIndex("data_hora_txt")));
                    msg.setTexto(cs.getString(cs.getColumnIndex("texto")));
                    msg.setTipo(cs.getString(cs.getColumnIndex("tipo")));
                    msg.setLink(cs.getString(cs.getColumnIndex("link")));
                    msg.setLikes(cs.getInt(cs.getColumnIndex("likes")));
                    msg.setLiked(cs.getInt(cs.getColumnIndex("liked")) > 0);
                    msgs.add(msg);
                }
                cs.close();
            }

            // Ids start at 4 and rise per message, so three pending messages get 4, 5 and 6. A
            // later run starts at 4 again and replaces those notifications.
            int i=4;
            for (Mensagem msg : msgs)
            {
                notificarNoticia(msg.getNome(), msg.getTexto(), i);
                i++;
            }

            // Marking happens only after every notification is posted, with one UPDATE per id. If
            // the run stops before this loop, the rows stay null and are notified again next time.
            for (Integer id : ids)
            {
                AppDatabase.getDatabase().execSQL("UPDATE tb_timeline SET notificado = 1 WHERE id_mensagem = ?", new Object[]{id});
            }

        }}).start();
    }

    /**
     * The nome value arrives as texto and fills the ticker, subtext and summary; the message text
     * arrives as tipo and fills the expanded body. Unlike the document receiver, this posts on the
     * caller's thread.
     */
    private void notificarNoticia(String texto, String tipo, final int id)
    {
        final String [] msg = {texto};
        final String [] noticia = {tipo};

        int icon = R.drawable.icon_afv;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AFVApplication.getContext(), "default");

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("Notificação");
        bigTextStyle.bigText(noticia[0]);
        bigTextStyle.setSummaryText(msg[0]);

        NotificationManager notificationManager2 = (NotificationManager) AFVApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(AFVApplication.getContext(), HomeActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(AFVApplication.getContext(), 0, intent, id | PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon_afv_notification)
                .setLargeIcon(BitmapFactory.decodeResource(AFVApplication.getContext().getResources(), icon))
                .setTicker(msg[0])
                .setSubText(msg[0])
                .setContentTitle("Notificação")
                .setStyle(bigTextStyle)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(5)
                .setContentIntent(resultPendingIntent);

        // Cancelling the same id first replaces an older notification at that position.
        notificationManager2.cancel(id);
        notificationManager2.notify(id, mBuilder.build());

    }
}
