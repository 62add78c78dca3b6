/*
 * Runs on a background thread started by SalesFragment. After a successful auto-login it fetches
 * the server settings and copies the LGPD flags, title and message into the caller's one-element
 * arrays. It then posts LgpdAlertTask or LgpdDialogTask to the fragment's handler, and those tasks
 * read the same arrays on the UI thread. It also stores the server's group block flag in
 * preferences through the editor it was given.
 */
package app.client;

import app.sync.AuthService;
import app.sync.WebService;
import json.JsonObject;

class LgpdCheckTask implements Runnable {
    final SalesFragment salesFragment;
    final boolean[] okFlag;
    final boolean[] aceiteFlag;
    final String[] titles;
    final String[] messages;
    final android.content.SharedPreferences.Editor editor;

    LgpdCheckTask(
            SalesFragment salesFragment, final boolean[] okFlag, final boolean[] aceiteFlag,
            final String[] titles, final String[] messages,
            android.content.SharedPreferences.Editor editor) {
        this.salesFragment = salesFragment;
        this.okFlag = okFlag;
        this.aceiteFlag = aceiteFlag;
        this.titles = titles;
        this.messages = messages;
        this.editor = editor;
    }

    @Override
    public void run() {
        if (AuthService.autoLogin().isSuccess()) {
            JsonObject configuracoes = WebService.requestObject("getConfiguracoes", null);
            if (configuracoes.has("lgpd")) {
                // Only the first object of the "lgpd" array is read; any further entries are
                // ignored.
                JsonObject lgpd = configuracoes.getArray("lgpd").getObject(0);
                okFlag[0] = lgpd.getBoolean("ok");
                aceiteFlag[0] = lgpd.getBoolean("aceite_lgpd");
                titles[0] = lgpd.getString("titulo");
                messages[0] = lgpd.getString("msg");
                // With ok true, not accepted and a non-empty message, a plain alert is shown. With
                // ok false, the dialog that leads to the timeline is shown whatever the message.
                // With ok true and already accepted, nothing is shown.
                if (!"".equals(messages[0]) && okFlag[0] && !aceiteFlag[0]) {
                    salesFragment.handler.post(new LgpdAlertTask(this));
                } else if (!okFlag[0]) {
                    salesFragment.handler.post(new LgpdDialogTask(this));
                }
            }
            if (configuracoes.has("aceite_grupo_3000_participantes")) {
                JsonObject ban = configuracoes.getArray("aceite_grupo_3000_participantes").getObject(0);
                boolean bl = ban.getBoolean("bloqueio");
                editor.putBoolean("bc43826d05c2dfbdcbe874a1304a1143", bl);
                // apply() writes asynchronously, so this background thread does not block on
                // storage.
                editor.apply();
            }
        }
    }
}
