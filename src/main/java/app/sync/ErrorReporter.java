/*
 * Reports a failed AutoSyncTask to its callback. It first cancels notification 2, the sync
 * progress notification that SyncManager posts, then passes on the exception's message. A forced
 * sync gets a note that the app is usable only after syncing; otherwise the current time is stored
 * in the task's preferences under a fixed key.
 */
package app.sync;

import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

class ErrorReporter implements Runnable {

    final AutoSyncTask syncTask;
    final Exception error;

    ErrorReporter(AutoSyncTask syncTask, Exception error) {
        this.syncTask = syncTask;
        this.error = error;
    }

    @Override
    public void run() {

        // Remove notificação da sincronização
        NotificationManagerCompat.from(SyncManager.appContext).cancel(2);

        String errorMessage = error.getMessage();
        if (syncTask.force) {
            errorMessage += " O aplicativo poderá ser utilizado apenas após sincronizar";
        } else {

            SharedPreferences.Editor editor = syncTask.prefs.edit();
            long timeToNextSync = Calendar.getInstance().getTimeInMillis();
            editor.putLong("31ec5ec06273db4ccbf4b44db3a1b428", timeToNextSync);
            editor.apply();

        }

        syncTask.callback.onError(errorMessage);
    }
}
