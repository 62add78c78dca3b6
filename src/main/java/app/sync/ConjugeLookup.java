/*
 * Fetches a spouse's personal data for a client CPF and a spouse CPF on a background thread. It
 * returns the data as a Pessoa, or an error message, through the callback on the calling thread's
 * Handler. After a successful automatic login, it sends both CPFs and the stored user id to
 * consultaConjuge.php. It then copies the response's cliente object, whose keys carry a conjuge
 * suffix, onto the plain Pessoa fields.
 */
package app.sync;

import android.os.Handler;

import br.newm.afvconsorcio.app.AFVApplication;
import app.util.ErrorCallback;
import br.newm.afvconsorcio.model.Pessoa;

import java.util.HashMap;

import json.JsonObject;

public class ConjugeLookup {
    public static void fetchConjuge(final String cpf, final String cpfConjuge, final ErrorCallback<Pessoa> callback) {
        // Bound to the caller's Looper, so the callback runs on the calling thread. That thread
        // must have a Looper.
        final Handler handler = new Handler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Pessoa cliente = new Pessoa();
                String erro = null;

                if(AuthService.autoLogin().isSuccess()) {

                    // Stored user id, read as 0 when none is saved. It is sent as it is, without a
                    // check.
                    int id_usuario = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3",0);

                    JsonObject obj = WebService.requestObject("consultaConjuge.php", new HashMap<String, Object>() {{
                        put("cpf_conjuge", cpfConjuge);
                        put("cpf", cpf);
                        put("id_usuario", id_usuario);
                    }});

                    // A null response means the request itself failed.
                    if (obj == null) {

                        erro = "Erro ao buscar Cliente";

                    } else if(!obj.getBoolean("ok")) {

                        // Any response with ok false is reported as not found, whatever the server
                        // gave as the reason.
                        erro = "Cliente não encontrado.";

                    } else {

                        // A client object is expected whenever ok is true.
                        JsonObject jsonObjCliente = obj.getObject("cliente");

                        // Text fields fall back to empty strings when missing; the profession id
                        // is only set when present.
                        cliente.setNome(jsonObjCliente.has("cliente_nome_conjuge") ? jsonObjCliente.getString("cliente_nome_conjuge") : "");
                        cliente.setCpf(jsonObjCliente.has("cliente_cpf_conjuge") ? jsonObjCliente.getString("cliente_cpf_conjuge") : "");
                        cliente.setRg(jsonObjCliente.has("cliente_rg_conjuge") ? jsonObjCliente.getString("cliente_rg_conjuge") : "");
                        cliente.setData_nascimento(jsonObjCliente.has("cliente_data_nascimento_conjuge") ? jsonObjCliente.getString("cliente_data_nascimento_conjuge") : "");
                        cliente.setSexo(jsonObjCliente.has("cliente_sexo_conjuge_fisica") ? jsonObjCliente.getString("cliente_sexo_conjuge_fisica") : "");
                        if (jsonObjCliente.has("id_profissao_conjuge")) {
                            cliente.setId_profissao(jsonObjCliente.getInt("id_profissao_conjuge"));
                        }
                        cliente.setOrgao_emissor(jsonObjCliente.has("cliente_orgao_emissor_conjuge") ? jsonObjCliente.getString("cliente_orgao_emissor_conjuge") : "");

                    }
                }else {
                    erro = "Erro ao autenticar o usuário.";
                }


                // Final copy so the posted Runnable can capture the message.
                final String msg = erro;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null message always wins, so a partly filled Pessoa is never
                        // delivered.
                        if(msg != null) {
                            callback.onError(msg);
                        } else {
                            callback.onResult(cliente);
                        }
                    }
                });
            }
        }).start();
    }
}
