/*
 * Refreshes the timeline on a worker thread. With a network, it logs in only on the first load and
 * syncs from the adapter's current count. It then fetches the configuration, which updates
 * preferences and the LGPD values shared with TimelineFragment through one-element arrays. Any
 * login or sync error text is toasted through the fragment's handler. With or without a network,
 * and even after errors, it reads every row of tb_timeline, newest first. It then posts
 * UpdateTimelineRunnable with those rows, the sync status and the count taken before the sync.
 */
package app.client;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Base64;

import db.AppDatabase;
import json.JsonObject;
import app.sync.AuthService;
import app.sync.Result;
import app.sync.TimelineSync;
import app.sync.WebService;
import app.util.AppHelper;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.model.Mensagem;

import java.util.ArrayList;

class TimelineLoader implements Runnable {
    final TimelineFragment fragment;
    final boolean firstLoad;
    final String[] lgpdTitle;
    final String[] lgpdMessage;
    final boolean[] lgpdAccepted;

    TimelineLoader(TimelineFragment fragment, boolean firstLoad,
                   String[] lgpdTitle, String[] lgpdMessage, boolean[] lgpdAccepted) {
        this.fragment = fragment;
        this.firstLoad = firstLoad;
        this.lgpdTitle = lgpdTitle;
        this.lgpdMessage = lgpdMessage;
        this.lgpdAccepted = lgpdAccepted;
    }

    @Override
    public void run() {
        // Captured before any sync. It is the offset passed to TimelineSync and the baseline
        // UpdateTimelineRunnable compares against.
        int itemCount = fragment.adapter.getCount();
        StringBuilder error = new StringBuilder();
        // It stays true when there is no network, so an offline load counts as successful and
        // produces no toast.
        boolean syncOk = true;

        if (AppHelper.hasNetwork()) {
            Result loginResult = null;
            // A login is done only for the first load; otherwise loginResult stays null and
            // the short-circuit below never reads it.
            if (firstLoad) loginResult = AuthService.loginWithPrefs(true);

            if (!firstLoad || loginResult.isSuccess()) {
                // The sync runs first, but its result is checked only after the configuration is
                // handled, so the configuration is fetched even when the sync fails.
                Result syncResult = TimelineSync.loadTimeline(itemCount, Boolean.TRUE);

                JsonObject response = WebService.requestObject("getConfiguracoes", null);
                // A failed request leaves the stored configuration as it was.
                if (response != null) {
                    SharedPreferences.Editor spEdit = AFVApplication.getPreferences().edit();
                    spEdit.putString("25963808374a100b866b26ec5977f907", response.getString("data_lgpd"));
                    spEdit.apply();

                    // Only the first element of the lgpd array is used, and later elements are
                    // ignored.
                    if (response.has("lgpd") && response.getArray("lgpd").length() > 0) {
                        JsonObject jsonLgpd = response.getArray("lgpd").getObject(0);
                        lgpdTitle[0] = jsonLgpd.getString("titulo");
                        lgpdMessage[0] = jsonLgpd.getString("msg");
                        lgpdAccepted[0] = jsonLgpd.getBoolean("aceite_lgpd");
                        spEdit.putBoolean("54810ac95c1464a1f461dfc8a0d4e615", jsonLgpd.getBoolean("ok"));
                        spEdit.putBoolean("107348c56e2e79623acfd16bc31faebe", lgpdAccepted[0]);
                        spEdit.apply();

                        // The dialog is queued only when there is a message and it is not
                        // accepted. For example, msg "x" with aceite_lgpd false posts it, while
                        // aceite_lgpd true stores the flags but shows nothing.
                        if (!"".equals(lgpdMessage[0]) && !lgpdAccepted[0]) {
                            fragment.handler.post(new LgpdDialogRunnable(this));
                        }
                    }
                    // Each blocking flag comes from the first entry of its array. An absent or
                    // empty array leaves the stored value unchanged.
                    if (response.has("aceite_imovel_50") && response.getArray("aceite_imovel_50").length() > 0) {
                        spEdit.putBoolean("8b8448ef2e0978b03034a4ab348f9462",
                                response.getArray("aceite_imovel_50").getObject(0).getBoolean("bloqueio"));
                        spEdit.apply();
                    }
                    if (response.has("aceite_grupo_3000_participantes")
                            && response.getArray("aceite_grupo_3000_participantes").length() > 0) {
                        spEdit.putBoolean("bc43826d05c2dfbdcbe874a1304a1143",
                                response.getArray("aceite_grupo_3000_participantes").getObject(0).getBoolean("bloqueio"));
                        spEdit.apply();
                    }
                }
                syncOk = syncResult.isSuccess();
                if (!syncOk) error.append(syncResult.getMessage());
            } else error.append(loginResult.getMessage());
        }

        // The error text comes from either the login result or the sync result, never both,
        // because they are on separate branches.
        if (error.length() > 0) fragment.handler.post(new ErrorToastRunnable(this, error));

        ArrayList<Mensagem> messages = new ArrayList<>();

        // The whole table is read again on every load, not just the new page, and the adapter
        // receives the full list.
        Cursor cursor = AppDatabase.getDatabase()
                .rawQuery("SELECT * FROM tb_timeline ORDER BY data_hora DESC", null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                Mensagem message = new Mensagem();

                message.setId_mensagem(cursor.getInt(cursor.getColumnIndex("id_mensagem")));
                // A photo that is null, empty or fails to decode leaves the message without an
                // image instead of stopping the load.
                try {
                    String photo = cursor.getString(cursor.getColumnIndex("foto"));
                    if (!AppHelper.nullToEmpty(photo).isEmpty())
                        message.setFoto(Base64.decode(photo, Base64.DEFAULT));
                } catch (Exception x) {
                    x.printStackTrace();
                    message.setFoto(null);
                }
                message.setNome(cursor.getString(cursor.getColumnIndex("nome")));
                message.setData_hora(cursor.getString(cursor.getColumnIndex("data_hora_txt")));
                message.setTexto(cursor.getString(cursor.getColumnIndex("texto")));
                message.setTipo(cursor.getString(cursor.getColumnIndex("tipo")));
                message.setLink(cursor.getString(cursor.getColumnIndex("link")));
                message.setLikes(cursor.getInt(cursor.getColumnIndex("likes")));
                // The stored integer becomes true when it is above 0.
                message.setLiked(cursor.getInt(cursor.getColumnIndex("liked")) > 0);

                messages.add(message);
            }

            cursor.close();
        }

        // itemCount is the pre-sync count, which lets UpdateTimelineRunnable tell whether the sync
        // added rows.
        fragment.handler.post(new UpdateTimelineRunnable(this, messages, syncOk, itemCount));
    }

}
