/*
 * Logs the user in against the server and keeps the outcome on the device. doLogin encrypts the
 * password when needed and posts it to the getLogin endpoint. On a reply with a cookie it stores
 * the session cookie in WebService, saves the user's identifiers and credentials in preferences,
 * rebuilds the user's PontoVenda rows and can run the configuration sync. Replies carrying "push"
 * or "msg" become failed Results, and "push" also raises a system notification. loginWithPrefs and
 * autoLogin replay the saved credentials, and the static lastLoginTime lets them skip a new
 * request within three minutes of the last success.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.ConfiguracaoActivity1;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.model.PontoVenda;

import androidx.core.app.NotificationCompat;

import json.JsonArray;
import json.JsonObject;
import app.store.UsuarioStore;
import app.util.AppHelper;

import java.util.HashMap;

public class AuthService {
    /**
     * Time in milliseconds of the last login that returned a cookie; it starts at 0, so the first
     * loginWithPrefs call after the process starts always reaches the server.
     */
    private static long lastLoginTime;

    private static void notifyAuthFailure(String message, String title, Class<?> targetClass) {
        notifyAuthFailureWithUrl(message, title, "", targetClass);
    }

    /**
     * Builds one expandable notification whose tap target depends on url; when url is given it
     * must be a URI string that Uri.parse can read.
     */
    private static void notifyAuthFailureWithUrl(String message, String title, String url, Class<?> targetClass) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AFVApplication.getContext(), "default");
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(message);
        style.setSummaryText("Falha de autenticação");

        NotificationManager notificationManager = (NotificationManager) AFVApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A blank url gives an intent that starts targetClass; otherwise the intent is ACTION_VIEW
        // on the parsed URI, the same target the extra action button gets below.
        Intent intent = AppHelper.isBlank(url) ? new Intent(AFVApplication.getContext(), targetClass) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PendingIntent pendingIntent = PendingIntent.getActivity(AFVApplication.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.icon_afv_notification)
            .setLargeIcon(BitmapFactory.decodeResource(AFVApplication.getContext().getResources(), R.drawable.icon_afv))
            .setTicker("Falha de autenticação")
            .setSubText("Falha de autenticação")
            .setContentTitle(title)
            .setStyle(style)
            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
            .setPriority(5)
            .setContentIntent(pendingIntent);

        // Only adds the "Abrir URL" action when a redirect URL was given
        if (!AppHelper.isBlank(url)) {
            Intent actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PendingIntent actionPendingIntent = PendingIntent.getActivity(AFVApplication.getContext(), 0, actionIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action action = new NotificationCompat.Action.Builder(android.R.color.transparent, "Abrir URL", actionPendingIntent).build();
            builder.addAction(action);
        }

        // The fixed id 10 means a new failure replaces the notification of an earlier one, so at
        // most one authentication failure is shown at a time.
        notificationManager.cancel(10);
        notificationManager.notify(10, builder.build());
    }

    /**
     * Serialized with loginWithPrefs on the class lock; it returns a successful Result without any
     * network call when the last login is under three minutes old.
     */
    public static synchronized Result autoLogin() {
        return loginWithPrefs(false);
    }

    /**
     * The Result stays successful when the reply carried a cookie, and also when it matched none
     * of the known keys; the lint suppression covers the synchronous commit() below.
     */
    @SuppressLint("ApplySharedPref")
    public static Result doLogin(String login, String password) {
        // After a successful login the encrypted password is what gets stored, and loginWithPrefs
        // feeds that value back here; only inputs shorter than 100 characters are encrypted, so a
        // stored value of 100 or more characters is sent unchanged.
        if (AppHelper.isEnabled() && password.length() < 100) {
            password = AppHelper.encryptRsa(password);
        }

        Result result = new Result();
        String codComissionado = AFVApplication.getPreferences().getString("d6323046eda898ffdd93545167c8ad6b", "");

        HashMap<String, Object> params = new HashMap<>();
        params.put("login", login);
        params.put("senha", password);
        params.put("_", "eda15d7acda0b2beecd7b7f097339cc4");
        params.put("flavor", AppHelper.isEnabled() ? "Canopus" : "Havan");
        params.put("cd_comissionado", codComissionado);

        JsonObject loginResponse = null;
        // The server is contacted only for the enabled flavor, or for the secondary flavor once a
        // non-blank comissionado code is saved; otherwise loginResponse stays null and the method
        // reports the server as unavailable without making any request.
        if ((AppHelper.isSecondaryFlavor() && !AppHelper.isBlank(codComissionado)) || AppHelper.isEnabled()) {
            loginResponse = WebService.requestObject("getLogin", params);
        }

        String errorMsg;
        if (loginResponse != null) {
            if (loginResponse.has("cookie")) {
                // From here on, every WebService request carries this value as its Cookie header.
                WebService.sessionCookie = loginResponse.optString("cookie");
                int usuarioId = loginResponse.getInt("id_usuario");
                // Null optional fields become 0 or "", but pontos_vendas is read with getArray and
                // must be present.
                int idComissionado = loginResponse.isNull("cod_comissionado") ? 0 : loginResponse.getInt("cod_comissionado");
                String nomeRepresentante = loginResponse.isNull("nome_representante") ? "" : loginResponse.getString("nome_representante");
                String codPontoVenda = loginResponse.isNull("cod_ponto_venda") ? "" : loginResponse.getString("cod_ponto_venda");
                JsonArray pontosVendas = loginResponse.getArray("pontos_vendas");

                SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();
                editor.putString("18ae9c3acb3f14b9881961099173967d", login);
                editor.putString("eba85529996f85040d854448a28d347b", password);
                editor.putInt("29275abebd0118445cac2dac62cf4ff3", usuarioId);
                editor.putInt("7ca87eccc7423b1fdb670f116a848a30", idComissionado);
                editor.putString("a7ccdd5192493935292d1c39d41c629e", nomeRepresentante);
                editor.putString("3e1a20cd03ef6b2d642003b8e8b10996", login);
                editor.putString("74aaea3b97c7cebe2a27762d100f6aec", codPontoVenda);

                // A user with no comissionado and exactly one point of sale gets that point's code
                // and name saved instead; the later put on the same editor wins over the two
                // values put just above. With 0 or 2 or more points, the reply's own values stay.
                if (idComissionado == 0 && pontosVendas.length() == 1) {
                    editor.putString("74aaea3b97c7cebe2a27762d100f6aec", pontosVendas.getObject(0).getString("cod_ponto_venda"));
                    editor.putString("a7ccdd5192493935292d1c39d41c629e", pontosVendas.getObject(0).getString("nome_ponto_venda"));
                }
                // commit() writes synchronously, so these values are stored before the
                // point-of-sale rows and the config sync below run.
                editor.commit();

                PontoVenda pontoVenda = new PontoVenda();
                // The user's existing points of sale are deleted first, so the loop rebuilds the
                // list from the reply alone.
                pontoVenda.deletar(usuarioId);

                for (int i = 0; i < pontosVendas.length(); i++) {
                    JsonObject obj = pontosVendas.getObject(i);
                    PontoVenda item = new PontoVenda();
                    item.setId_usuario(usuarioId);
                    item.setId_ponto_venda(obj.isNull("id_ponto_venda") ? 0 : obj.getInt("id_ponto_venda"));
                    item.setNome_ponto_venda(obj.getString("nome_ponto_venda"));
                    item.setId_comissionado(obj.getInt("id_comissionado"));
                    item.setCod_comissionado(obj.getString("cod_comissionado"));
                    // Entries whose id_ponto_venda is null or 0 are skipped and never stored.
                    if (item.getId_ponto_venda() > 0) {
                        item.setCod_ponto_venda(obj.isNull("cod_ponto_venda") ? "" : obj.getString("cod_ponto_venda"));
                        item.inserir(item);
                    }
                }

                // The configuration sync runs unless this flag was saved as false; if it fails,
                // the Result fails, but the saved login and cookie stay and lastLoginTime is still
                // updated.
                boolean checkConfig = AFVApplication.getPreferences().getBoolean("d06f137dade37b7991eebb6f5f59fa11", true);
                if (checkConfig && !ConfigSync.sync().isSuccess()) {
                    result.fail("Error ao buscar configuração");
                }

                if (AppHelper.isSecondaryFlavor() && !UsuarioStore.existsUsuario(login)) {
                    AFVApplication.getPreferences().edit().putBoolean("866230210021225ee9a0ad70849a37db", true).apply();
                    UsuarioStore.inserirUsuario(login);
                }

                // Only this branch updates the timestamp, so failed logins never start the
                // three-minute skip window.
                lastLoginTime = System.currentTimeMillis();
            } else if (loginResponse.has("push")) {
                errorMsg = loginResponse.getString("push");
                // The secondary flavor replaces the server text with a fixed message; the other
                // flavor shows the server's push text in both the Result and the notification.
                if (AppHelper.isSecondaryFlavor()) {
                    result.fail("Usuário inválido");
                } else {
                    result.fail(errorMsg);
                }

                AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);
                if (AppHelper.isSecondaryFlavor()) {
                    notifyAuthFailure("Usuário inválido", "Contoso - Falha de autenticação", ConfiguracaoActivity1.class);
                } else {
                    // With url_redirect, the notification opens that URL and also gets an action
                    // button for it; without it, tapping opens HomeActivity.
                    if (loginResponse.has("url_redirect")) {
                        String redirectUrl = loginResponse.optString("url_redirect");
                        notifyAuthFailureWithUrl(errorMsg, "Fabrikam - Atualização de senha", redirectUrl, HomeActivity.class);
                    } else {
                        notifyAuthFailure(errorMsg, "Fabrikam - Atualização de senha", HomeActivity.class);
                    }
                }
            } else if (loginResponse.has("msg")) {
                errorMsg = loginResponse.getString("msg");
                result.fail(errorMsg);
            }
        } else {
            // Also reached when the flavor check above skipped the request, not only when the
            // request or JSON parsing failed.
            errorMsg = "Conexão com o servidor indisponível!";
            result.fail(errorMsg);
        }

        return result;
    }

    /**
     * forceLogin bypasses the time window. Example: after a successful login at time T, a call at
     * T+120000 ms returns success at once, while a call at T+200000 ms, or one with forceLogin
     * true, logs in again with the saved credentials.
     */
    public static synchronized Result loginWithPrefs(boolean forceLogin) {
        // Skips a new login within 3 minutes of the last successful one
        if (!forceLogin && System.currentTimeMillis() - lastLoginTime < 180000L) {
            return new Result();
        } else {
            SharedPreferences sp = AFVApplication.getPreferences();
            return doLogin(
                    sp.getString("18ae9c3acb3f14b9881961099173967d", ""), sp.getString("eba85529996f85040d854448a28d347b", "")
            );
        }
    }
}
