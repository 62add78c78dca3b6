/*
 * Fetches a company partner's personal data, keyed by both CPF and CNPJ, on a worker thread and
 * posts a Cliente or an error message back to the calling thread's Handler. The flow matches the
 * company lookup: auto-login, a request to consultaSocio.php, then mapping the returned "cliente"
 * object. Only personal fields are read, with no addresses, phones, email or bank data.
 */
package app.sync;

import android.os.Handler;

import br.newm.afvconsorcio.app.AFVApplication;
import json.JsonObject;
import app.util.ErrorCallback;
import br.newm.afvconsorcio.model.Cliente;

import java.util.HashMap;

public class PartnerLookup {

    public static void lookupPartner(String cpf, String cnpj, ErrorCallback<Cliente> callback) {

        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                Cliente person = new Cliente();
                String error = null;

                // Without a successful auto-login no request is sent, and the authentication
                // message is reported instead.
                if (AuthService.autoLogin().isSuccess()) {
                    int userId = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);

                    JsonObject response = WebService.requestObject("consultaSocio.php", new HashMap<String, Object>() {{
                        put("cpf", cpf);
                        put("id_usuario", userId);
                        put("cnpj", cnpj);
                    }});

                    if (response == null) {
                        error = "Erro ao buscar Cliente";
                    } else if (!response.getBoolean("ok")) {
                        error = "Cliente não encontrado.";
                    } else {
                        // Only the partner's own fields are filled; the rest of the Cliente keeps
                        // its defaults.
                        JsonObject dados = response.getJsonObject("cliente");

                        // Politically exposed only when the field is exactly "S".
                        person.setPoliticamente_exposto_juridica(dados.getString("cliente_politicamente_exposto_juridica").equals("S"));
                        person.setSocio_nome(dados.getString("cliente_socio_majoritario"));
                        person.setRg(dados.getString("cliente_rg_socio_juridica"));
                        person.setOrgao_emissor(dados.getString("cliente_orgao_emissor_juridica"));
                        person.setData_nascimento(dados.getString("cliente_data_nascimento_juridica"));
                        person.setSexo(dados.getString("cliente_sexo_juridica"));
                        person.setId_estado_civil(dados.getInt("id_estado_civil_juridica"));

                    }
                } else {
                    error = "Erro ao autenticar o usuário.";
                }

                // Final copy needed so the Runnable posted below can capture it; that Runnable
                // calls onError if a message was set and onResult otherwise.
                final String finalError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalError != null) {
                            callback.onError(finalError);
                        } else {
                            callback.onResult(person);
                        }
                    }
                });
            }
        });
        thread.start();
    }

}
