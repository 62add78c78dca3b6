/*
 * Renews the access and refresh tokens through the refreshToken service. This happens when the
 * helper judges the stored expiry timestamp to be due, or whenever force is true. On success it
 * saves the new tokens and the new expiry in shared preferences. A null response or ok false marks
 * the result failed. When no refresh takes place, the Result is returned untouched.
 */
package app.sync;

import android.content.SharedPreferences;

import br.newm.afvconsorcio.app.AFVApplication;
import app.util.AuthUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import json.JsonObject;

public class TokenRefresher {

	public static Result refreshToken(final boolean force) {

        Result result = new Result();

        SharedPreferences preferences = AFVApplication.getPreferences();

        // The current refresh token, or an empty string when none is stored.
        final String refreshTokenValue = preferences.getString("e3928a3bc4be46516aa33a79bbdfdb08", "");
        // The expiry is stored as yyyy-MM-dd HH:mm:ss text. An empty or malformed value fails to
        // parse and leaves noHorario false, so only force can then start a refresh.
        String dataHoraExpired = preferences.getString("085976add603a58cf98b74518a6cfd95", "");
        DateFormat dfAux = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		boolean noHorario = false;

        try {
            Date dt = dfAux.parse(dataHoraExpired);
            noHorario = AuthUtils.isOlderThanOneHour(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(noHorario || force){

            JsonObject obj = WebService.requestObject("refreshToken", new HashMap<String, Object>() {{
                put("refresh_token", refreshTokenValue);
            }});

            if(obj == null) {

                result.fail("Falha na conexão!");

            } else {

                if(obj.optBoolean("ok")){

                    JsonObject jsonObjDadosCliente = obj.optObject("dados");
                    String refreshToken = jsonObjDadosCliente.optString("refresh_token");
                    String accesToken = jsonObjDadosCliente.optString("access_token");

                    // Each new value is saved with its own editor and apply, one key at a time.
                    preferences.edit().putString("e3928a3bc4be46516aa33a79bbdfdb08", refreshToken).apply();
                    preferences.edit().putString("609c3e493bcfe352e9eff197c603d21f", accesToken).apply();

                    // The new expiry comes from the top-level data_expired field, not from dados.
                    String data_hora_expired = obj.optString("data_expired");

                    preferences.edit().putString("085976add603a58cf98b74518a6cfd95", data_hora_expired).apply();

                }else{
                    // ok false is treated as an expired login, and the stored tokens are left as
                    // they were.
                    result.fail("Login expirado, por favor realize o login novamente");
                }
            }

        }

        return result;

	}
}
