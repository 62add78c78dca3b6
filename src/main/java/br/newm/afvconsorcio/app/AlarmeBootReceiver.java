/*
 * On any broadcast it receives, makes sure three repeating wake-up alarms exist, one per action
 * string, each firing a broadcast limited to this app's package. Each block first asks for a
 * matching PendingIntent with FLAG_NO_CREATE, which returns null when none exists, and only then
 * schedules a new alarm, so repeated deliveries don't stack alarms. All three use request code 0
 * and stay distinct because PendingIntent matching compares the intent action.
 */
package br.newm.afvconsorcio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class AlarmeBootReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        PendingIntent menu = PendingIntent.getBroadcast(context, 0, new Intent("NOTICIA").setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(menu == null){
            Log.i("ALARME", "Alarme ativado Receiver");
            Intent alarme = new Intent("NOTICIA").setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarme, PendingIntent.FLAG_IMMUTABLE);

            // The start time is today at hour 9, keeping the current minutes and seconds; if that
            // time has already passed, AlarmManager delivers the first alarm at once.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, 9);

            // cada 3 horas
            final long TREZ_HORAS = 1000*60*(60*3);

            // The interval is 1000 * 60 * 180 = 10,800,000 ms; the product fits in an int before
            // it is widened to long.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), TREZ_HORAS, pi);

        }else{
            Log.i("ALARME", "Alarme já ativo Receiver");
        }

        // Same check-then-schedule pattern as the block above; only the action string differs.
        PendingIntent parceiro = PendingIntent.getBroadcast(context, 0, new Intent("PARCEIRO").setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(parceiro == null){
            Log.i("ALARME", "Alarme ativo parceiro Receiver");
            Intent alarme = new Intent("PARCEIRO").setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarme, PendingIntent.FLAG_IMMUTABLE);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, 9);

            // cada 3 horas
            final long TREZ_HORAS = 1000*60*(60*3);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), TREZ_HORAS, pi);

        }else{
            Log.i("ALARME", "Alarme já ativo parceiro Receiver");
        }

        PendingIntent documento = PendingIntent.getBroadcast(context, 0, new Intent("DOCUMENTO").setPackage(context.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if(documento == null){
            Log.i("ALARME", "Alarme ativo documento Receiver");
            Intent alarme = new Intent("DOCUMENTO").setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarme, PendingIntent.FLAG_IMMUTABLE);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            c.set(Calendar.HOUR_OF_DAY, 9);

            // cada 1 hora
            final long UMA_HORA = 1000*60*(60);

            // 1000 * 60 * 60 = 3,600,000 ms, so this alarm repeats three times as often as the
            // other two.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), UMA_HORA, pi);

        }else{
            Log.i("ALARME", "Alarme já ativo documento Receiver");
        }
    }
}
