/*
 * Performs one automatic synchronisation on a background thread and reports the outcome on the
 * main thread. The run checks connectivity and skips when the last recorded sync is newer than the
 * configured interval. Otherwise it shows a notification, then steps through the license check,
 * login, settings, and either a full or a simple download, and records the time and date at the
 * end. SyncManager.syncing is shared with SyncManager, and every outcome (success, skip or error)
 * reaches the caller through posts to the handler.
 */
package app.sync;

import android.content.SharedPreferences;
import android.os.Handler;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.service.AutoLogoffService;

import app.dialog2.PartnerEmailDialog;
import app.store.AppDataStore;
import app.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Worker-thread body of one sync run; every outcome is posted back to the main thread through the
 * handler.
 */
class AutoSyncTask implements Runnable {

    final SharedPreferences prefs;
    final boolean force;
    final Handler handler;
    /**
     * Receives "Sucesso" after a completed or skipped run; errors go to ErrorReporter, which is
     * given this task.
     */
    final ResultCallback callback;

    AutoSyncTask(SharedPreferences prefs, boolean forceSync, Handler mainThreadHandler, ResultCallback<String> callback) {
        this.prefs = prefs;
        this.force = forceSync;
        this.handler = mainThreadHandler;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            AutoLogoffService.isIdle();

            // Checked first, so an offline device fails before the stored sync time is read or
            // changed.
            if (!AppHelper.hasNetwork())
                throw new Exception("Falha de conexão. Verifique sua internet e tente novamente.");

            long prevSync = prefs.getLong("31ec5ec06273db4ccbf4b44db3a1b428", 0);
            // The stored setting is taken as minutes; for example 30 gives 1,800,000 ms after the
            // previous sync.
            long nextSync = prevSync + AppHelper.getSyncIntervalMinutes() * 60000L;

            // A stored time of 0 means no sync has been recorded, so it always runs; otherwise it
            // skips until the interval has passed.
            if (prevSync > 0 && nextSync >= Calendar.getInstance().getTimeInMillis()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult("Sucesso");
                    }
                });
                return;
            }

            // Set before the first notification so a concurrent startAutoSync returns early.
            SyncManager.syncing = true;
            Thread.sleep(1000);
            // Creates the shared notification builder that the later updateProgress calls depend
            // on.
            SyncManager.showNotification(AppHelper.getStringRes(R.string.sincronizacao_automatica), "Sincronizando informações...", "");

            // Verifica a validade da licença
            SyncManager.updateProgress(2, "Verificando licença", true);
            LicenseModel licenseModel = AppDataStore.getConexao();
            // A non-null message means the license check failed, and the run stops here, before
            // any login.
            String errorMessage = AppHelper.checkLicense(SyncManager.appContext, licenseModel);

            if (errorMessage != null)
                throw new Exception("Ocorreu uma falha na sincronização: " + "Conexão indisponível");

            SyncManager.updateProgress(2, "Autenticando", true);
            // Each stage must succeed before the next one starts; a failing stage ends the run in
            // the catch below, so later stages never run.
            SyncManager.requireSuccess("Autenticar", AuthService.autoLogin());

            SyncManager.updateProgress(2, "Configurações", true);
            SyncManager.requireSuccess("Configurações", ConfigSync.sync());

            // A forced sync downloads everything, a routine one only products and plans.
            if (force) {
                SyncManager.runFullSync();
            } else {
                SyncManager.runSimpleSync();
            }

            // Verifica novamente a conexão de internet
            if (!AppHelper.hasNetwork())
                throw new Exception("Falha de conexão. Verifique sua internet e tente novamente.");

            SharedPreferences.Editor editor = prefs.edit();

            // Two stored flags are reset to false after a completed sync.
            editor.putBoolean("d06f137dade37b7991eebb6f5f59fa11", false);

            editor.putBoolean("866230210021225ee9a0ad70849a37db", false);

            // Salva o tempo corrente (milisegundos)
            editor.putLong("31ec5ec06273db4ccbf4b44db3a1b428", Calendar.getInstance().getTimeInMillis());

            // Formatting then parsing and formatting again turns the current time into a date-only
            // "yyyy-MM-dd" string.
            SimpleDateFormat dateFormatPattern = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date d = dateFormatPattern.parse(dateFormatPattern.format(Calendar.getInstance().getTime()));
            editor.putString("b27cf3521090345aaa5b44711018b969", dateFormatPattern.format(d)).apply();

            editor.apply();

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // A missing or empty partner e-mail opens the dialog. It is posted before the
                    // success callback on the same handler, so it runs first.
                    String partnerEmail = AppDataStore.getConfiguracao().getEmail_conf() != null ? AppDataStore.getConfiguracao().getEmail_conf() : "";
                    if (partnerEmail.isEmpty()) {
                        new PartnerEmailDialog(SyncManager.appContext);
                    }
                }
            });

            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult("Sucesso");
                }
            });
        } catch (Exception error) {
            // Every failure, including those from requireSuccess, is reported on the main thread
            // through ErrorReporter.
            handler.post(new ErrorReporter(AutoSyncTask.this, error));
        } finally {
            // Always clears the flag, even on an early return or an error, so later syncs are not
            // blocked.
            SyncManager.syncing = false;
            // Runs on every exit path, like the flag reset above.
            AutoLogoffService.releaseTracker();
        }

    }

}
