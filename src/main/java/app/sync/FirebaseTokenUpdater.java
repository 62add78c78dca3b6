/*
 * Requests the device's messaging token from Firebase. When the token arrives, it sends the token
 * and the stored user id to consultaTokenFirebase on a new thread. Both steps run after the method
 * has returned, because it returns as soon as the listener is registered. The Result handed back
 * is the same object the worker later marks failed on error.
 */
package app.sync;

import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import json.JsonObject;

public class FirebaseTokenUpdater {

    public static Result updateToken() {
        Result result = new Result();
        // A one-element array lets the listener lambda store the token in a captured variable that
        // is effectively final.
        String[] tokens = new String[]{""};
        // Read once on the calling thread, before the token request starts.
        int userId = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed token request is only logged. result is left as it is and no request is
            // sent.
            if (!task.isSuccessful()) {
                Log.d("consultaTokenFirebase", "Falha na busca do token firebase", task.getException());
                return;
            }

            tokens[0] = task.getResult();

            // The completion listener runs on the main thread, so the network call is moved to its
            // own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (tokens[0] != "") {

                        String token_firebase = tokens[0];

                        JsonObject jsonObject = WebService.requestObject("consultaTokenFirebase", new HashMap<String, Object>() {{
                            put("token_firebase", token_firebase);
                            put("id_usuario", userId);
                        }});

                        if (jsonObject == null || !jsonObject.getBoolean("ok")) {
                            result.fail("Erro ao buscar Token Firebase!");
                        } else {
                            result.isSuccess();
                            Log.d("consultaTokenFirebase", "Token firebase atualizado com sucesso!");
                        }
                    } else {
                        result.fail("Erro ao buscar Token Firebase");
                    }
                }
            }).start();
        });

        return result;
    }

}
