/*
 * Looks up an individual by CPF and delivers a Cliente or an error message on the caller's thread.
 * lookupPerson uses AppHelper flags to pick one of two paths, and both end in fetchPerson with
 * different endpoints. fetchPerson auto-logs in and sends the formatted CPF, the stored user id
 * and the token. It then maps personal data, the first address, every phone, an optional email and
 * an optional bank account. The session-refresh path first renews the token on a separate thread
 * and blocks until that thread ends before starting the lookup.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.SplashActivity;
import app.dialog2.MessageDialog;
import json.JsonArray;
import json.JsonObject;
import app.util.AppHelper;
import app.util.ErrorCallback;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.Endereco;
import br.newm.afvconsorcio.model.Telefone;

import java.util.ArrayList;
import java.util.HashMap;

public class PersonLookup {

    /**
     * Shared worker for both endpoints. The Handler is created on the calling thread, which must
     * have a Looper, and the request runs on a new thread so the call returns at once.
     */
    private static void fetchPerson(String cpf, ErrorCallback<Cliente> callback, String endpoint) {
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Cliente person = new Cliente();
                String error = null;

                if (AuthService.autoLogin().isSuccess()) {
                    SharedPreferences preferences = AFVApplication.getPreferences();
                    int userId = preferences.getInt("29275abebd0118445cac2dac62cf4ff3", 0);
                    // The token falls back to an empty string and the user id to 0 when nothing is
                    // stored.
                    String token = preferences.getString("609c3e493bcfe352e9eff197c603d21f", "");

                    JsonObject response = WebService.requestObject(endpoint, new HashMap<String, Object>() {{
                        // The CPF passes through AppHelper.formatCpf before sending, whereas the
                        // company lookup sends its CNPJ as given.
                        put("cpf", AppHelper.formatCpf(cpf));
                        put("id_usuario", userId);
                        put("token", token);
                    }});

                    if (response == null) {
                        error = "Erro ao buscar Cliente";
                    } else if (!response.getBoolean("ok")) {
                        error = "Cliente não encontrado.";
                    } else {
                        JsonObject dados = response.getJsonObject("cliente");
                        // Only "S" counts as politically exposed.
                        person.setPoliticamente_exposto_fisica(dados.getString("cliente_politicamente_exposto_fisica").equals("S"));
                        person.setNome(dados.getString("cliente_nome_fisica"));
                        person.setCpf(dados.getString("cliente_cpf_fisica"));
                        person.setRg(dados.getString("cliente_numero_documento"));
                        person.setId_tipo_documento(dados.getInt("cliente_tipo_documento"));
                        person.setOrgao_emissor(dados.getString("cliente_orgao_emissor_fisica"));
                        person.setData_nascimento(dados.getString("cliente_data_nascimento_fisica"));
                        person.setSexo(dados.getString("cliente_sexo_fisica"));
                        person.setId_estado_civil(dados.getInt("id_estado_civil_fisica"));
                        // Only the code "BR" yields BRASILEIRO; any other value, including an
                        // empty one, yields ESTRANGEIRO.
                        person.setNacionalidade(dados.getString("cliente_nacionalidade_fisica").equals("BR") ? "BRASILEIRO" : "ESTRANGEIRO");
                        person.setLocal_nascimento(dados.getString("cliente_local_nascimento_fisica"));
                        person.setId_profissao(dados.getInt("id_profissao"));
                        person.setRenda(dados.getDouble("cliente_renda_fisica"));
                        person.setUf_nascimento(dados.getString("cliente_uf_nascimento_fisica"));

                        // These three are read with optString rather than getString, the form used
                        // for keys the response may omit.
                        person.setData_emissao(dados.optString("cliente_data_emissao"));
                        person.setNome_mae(dados.optString("cliente_nome_mae_fisica"));
                        person.setNome_pai(dados.optString("cliente_nome_pai_fisica"));

                        // Only the first address is kept; a null or empty array leaves the
                        // addresses unset.
                        JsonArray array_enderecos = dados.getJsonArray("enderecos");
                        if (array_enderecos != null && array_enderecos.length() > 0) {
                            JsonObject dados_endereco = array_enderecos.getJsonObject(0);
                            Endereco endereco = new Endereco();
                            endereco.setId_cidade(dados_endereco.getInt("id_cidade"));
                            endereco.setId_tipo_endereco(dados_endereco.getInt("id_tipo_endereco"));
                            endereco.setCidade(dados_endereco.getString("cidade"));
                            endereco.setUf(dados_endereco.getString("uf"));
                            endereco.setCep(dados_endereco.getString("cliente_cep"));
                            endereco.setLogradouro(dados_endereco.getString("cliente_endereco"));
                            endereco.setNumero(dados_endereco.getString("cliente_numero"));
                            endereco.setComplemento(dados_endereco.getString("cliente_complemento"));
                            endereco.setBairro(dados_endereco.getString("cliente_bairro"));

                            endereco.setTipo_logradouro(dados_endereco.getString("cliente_tipo_logradouro"));

                            ArrayList<Endereco> enderecos = new ArrayList<Endereco>();
                            enderecos.add(endereco);
                            person.setEnderecos(enderecos);
                        }

                        JsonArray array_telefones = dados.getJsonArray("telefones");
                        if (array_telefones != null && array_telefones.length() > 0) {
                            ArrayList<Telefone> telefones = new ArrayList<Telefone>();

                            // Unlike the company lookup, every phone entry is mapped. For example,
                            // entries of type 1 and type 6 produce two Telefone objects, one
                            // holding the landline field and one the mobile field.
                            for (int i = 0; i < array_telefones.length(); i++) {
                                Telefone telefone = new Telefone();
                                JsonObject dados_telefone = array_telefones.getJsonObject(i);
                                // A type other than 1 or 6 still adds a Telefone, just with no
                                // number.
                                telefone.setId_tipo_telefone(dados_telefone.getInt("id_tipo_telefone"));

                                // 1 = telefone fixo, 6 = celular
                                if (telefone.getId_tipo_telefone() == 1) {
                                    telefone.setTelefone(dados_telefone.getString("cliente_telefone_fisica"));
                                } else if (telefone.getId_tipo_telefone() == 6) {
                                    telefone.setTelefone(dados_telefone.getString("cliente_celular_fisica"));
                                }

                                telefones.add(telefone);
                            }

                            person.setTelefones(telefones);
                        }

                        // Skipped when the email value is missing or is not a JSON object.
                        if (dados.get("email") instanceof JsonObject) {
                            EmailPedido emailPedido = new EmailPedido();
                            ArrayList<EmailPedido> emails = new ArrayList<EmailPedido>();
                            JsonObject dados_email = dados.getJsonObject("email");
                            emailPedido.setEmail(dados_email.getString("cliente_email_fisica"));

                            emails.add(emailPedido);
                            person.setEmails(emails);
                        }

                        // Bank data is read only when it is present as a JSON object.
                        if (dados.get("conta_bancaria") instanceof JsonObject) {
                            JsonObject dados_conta = dados.getJsonObject("conta_bancaria");
                            person.setDigito_agencia(dados_conta.getString("digito_agencia"));
                            person.setNumero_conta(dados_conta.getString("numero_conta"));
                            person.setDigito_conta(dados_conta.getString("digito_conta"));
                            person.setNome_banco(dados_conta.getString("nome_banco"));
                            // Any account type code other than "C" becomes POUPANÇA.
                            person.setTipo_conta(dados_conta.getString("tipo_conta").equals("C") ? "CONTA CORRENTE" : "POUPANÇA");
                            person.setNumero_agencia(String.valueOf(dados_conta.getInt("numero_agencia")));
                            person.setId_banco(dados_conta.getInt("id_banco"));
                        }
                    }
                } else {
                    error = "Erro ao autenticar o usuário.";
                }

                // Final copy so the posted Runnable can capture it; the callback then runs on the
                // caller's thread.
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

    /**
     * Plain path that skips the token refresh and uses the standard endpoint.
     */
    private static void fetchPessoaFisica(String cpf, ErrorCallback<Cliente> callback) {
        fetchPerson(cpf, callback, "consultaPessoaFisica.php");
    }

    // Renova a sessão antes da consulta; se falhar, avisa o usuário e volta à tela inicial
    private static void fetchPessoaFisicaWithSessionRefresh(String cpf, ErrorCallback<Cliente> callback, final Context context) {

        // Created on the caller's thread so the expiry dialog is shown there.
        final Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = TokenRefresher.refreshToken(true);

                // A null result and an unsuccessful result both count as an expired session. In
                // that case legacy preferences are cleared and a dialog is posted whose confirm
                // action opens SplashActivity.
                if (result == null || !result.isSuccess()) {
                    AppHelper.clearLegacyPrefs();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new MessageDialog(context, "Atenção", "Sua sessão expirou") {
                                @Override
                                protected void onConfirm() {
                                    Intent intent = new Intent(context, SplashActivity.class);
                                    context.startActivity(intent);
                                }
                            }.show();
                        }
                    });
                }
            }
        });
        thread.start();
        try {
            // join blocks the caller until the refresh thread ends, so fetchPerson below starts
            // only after the refresh. The dialog posted above cannot run on the caller's thread
            // until this method has returned.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs whether or not the refresh succeeded, using its own endpoint and its own auto-login
        // check.
        fetchPerson(cpf, callback, "consultaPessoaFisicaHavan.php");
    }

    public static void lookupPerson(Context context, String cpf, ErrorCallback<Cliente> callback) {
        // The enabled flag is checked first; the refresh path runs only when that flag is off and
        // debug mode is on. With both off nothing is started and the callback is never called.
        if (AppHelper.isEnabled()) {
            fetchPessoaFisica(cpf, callback);
        } else if (AppHelper.isDebugMode()) {
            fetchPessoaFisicaWithSessionRefresh(cpf, callback, context);
        }
    }

}
