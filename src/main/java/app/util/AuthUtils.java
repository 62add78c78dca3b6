/*
 * Static helpers for a browser-based login. One fetches a licence for an access key through
 * LicenseApiClient and keeps a reachable server address. One returns the fixed login address. One
 * tells whether a token date is more than an hour old.
 */
package app.util;

import java.util.Date;

import org.json.JSONObject;

import app.license.LicenseApiClient;
import br.newm.afvconsorcio.model.LicenseModel;

/**
 * Custom-tab login: the client server lookup for an access key, the login page address and the
 * token age check.
 */
public final class AuthUtils {

    /**
     * The authentication service whose "Sair" page ends the session (ConfiguracaoActivity1). Its
     * login page answers at the service root and redirects to afvconsorcio://callback.
     */
    private static final String AUTH_SERVICE_URL = "https://transaction.orbita.example/AutenticacaoApiRocket";

    private AuthUtils() {
    }

    /**
     * Blocking; call off the UI thread. Fetches the licence of this access key and stores the
     * address of its client server that answers (see AppHelper.checkServerAvailable). False when
     * the licence is not found or neither address answers.
     */
    public static boolean refreshServerUrl(String accessKey) {
        try {
            JSONObject json = new LicenseApiClient(accessKey, AppHelper.getDeviceId()).getLicense();
            // A null reply or "ok" set to false gives false. If the "ok", "url_local" or
            // "url_internet" key is missing, JSONObject throws, and the catch below also turns
            // that into false.
            if (json == null || !json.getBoolean("ok")) {
                return false;
            }
            LicenseModel license = new LicenseModel();
            license.setUrl_local(json.getString("url_local"));
            license.setUrl_internet(json.getString("url_internet"));
            return AppHelper.checkServerAvailable(license);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getAuthorizationUrl() {
        return AUTH_SERVICE_URL;
    }

    /**
     * True when the date lies more than one hour in the past.
     */
    public static boolean isOlderThanOneHour(Date date) {
        // The limit is 3,600,000 ms. A date 61 minutes old gives true; one exactly 60 minutes old
        // gives false. A null date throws NullPointerException.
        return System.currentTimeMillis() - date.getTime() > 60 * 60 * 1000L;
    }
}
