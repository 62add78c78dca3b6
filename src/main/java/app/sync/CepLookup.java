/*
 * Looks up an address by postal code on a background thread and returns either a filled Endereco
 * or an error message through the callback. The callback runs on the Handler of the calling
 * thread. The worker first runs an automatic login. Only when that succeeds does it call
 * consultaCepCliente and copy the response's dados object into the address. Each call ends in
 * exactly one of onError or onResult.
 */
package app.sync;

import android.os.Handler;

import app.util.ErrorCallback;
import br.newm.afvconsorcio.model.Endereco;

import java.util.HashMap;

import json.JsonObject;

public class CepLookup {
    public static void fetchAddress(final String cep, final ErrorCallback<Endereco> callback) {
        // Created before the thread starts, so it binds to the caller's Looper and the callback
        // runs back on that thread. The calling thread must therefore have a Looper, or this
        // constructor throws.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Endereco endereco = new Endereco();
                // Stays null on success, and any non-null value selects onError at the end.
                String erro = null;

                if(AuthService.autoLogin().isSuccess()) {

                    JsonObject obj = WebService.requestObject("consultaCepCliente", new HashMap<String, Object>() {
                        {
                            put("CEP", cep);
                        }
                    });

                    if(obj == null) {

                        erro = "Erro ao buscar CEP";

                    } else if(!obj.getBoolean("ok")) {

                        String msg = obj.getString("msg");

                        // A server message that spans several lines is replaced with a fixed short
                        // text, so only single-line messages reach the user as sent.
                        if(msg.contains("\n")) {
                            erro = "CEP inválido.";
                        } else {
                            erro = obj.getString("msg");
                        }

                    } else {

                        JsonObject jsonObjCidade = obj.getObject("dados");

                        // A city id of 0 means the code matched no city, which is reported as an
                        // error rather than returned as an empty address.
                        if (jsonObjCidade.getInt("ID_Cidade") == 0) {
                            erro = "CEP não encontrado.";
                        } else {

                            String nm_cidade = jsonObjCidade.getString("NM_Cidade");

                            // Keeps only the text before the first " - ", so "Curitiba - PR"
                            // becomes "Curitiba".
                            if (nm_cidade.contains(" - ")) {
                                nm_cidade = nm_cidade.split(" - ")[0];
                            }

                            endereco.setLogradouro(jsonObjCidade.getString("Endereco"));
                            endereco.setBairro(jsonObjCidade.getString("Bairro"));
                            endereco.setCidade(nm_cidade);
                            endereco.setTipo_logradouro(jsonObjCidade.getString("Tipo_Logradouro"));
                            endereco.setId_cidade(jsonObjCidade.getInt("ID_Cidade"));
                            endereco.setUf(jsonObjCidade.getString("ID_UF"));
                        }
                    }
                } else {
                    erro = "Conexão com o servidor indisponível!";
                }

                // Copied to a final local so the posted Runnable can capture it.
                final String msg = erro;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(msg != null) {
                            callback.onError(msg);
                        } else {
                            callback.onResult(endereco);
                        }
                    }
                });
            }
        }).start();
    }
}
