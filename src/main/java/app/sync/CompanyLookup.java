/*
 * Looks up a company by CNPJ on a worker thread and hands a Cliente or an error message back to
 * the calling thread through a Handler. The worker requires AuthService.autoLogin to succeed
 * first. It then posts the CNPJ and the stored user id to consultaPessoaJuridica.php. The returned
 * "cliente" object is mapped onto a new Cliente: company fields, the first address, the first
 * phone, an optional email and an optional bank account. The posted Runnable calls onError when an
 * error message was set and onResult otherwise.
 */
package app.sync;

import android.os.Handler;

import br.newm.afvconsorcio.app.AFVApplication;
import json.JsonArray;
import json.JsonObject;
import app.util.ErrorCallback;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.Endereco;
import br.newm.afvconsorcio.model.Telefone;

import java.util.ArrayList;
import java.util.HashMap;

public class CompanyLookup {

    /**
     * Returns at once and the result arrives later. The Handler is created here, before the worker
     * starts, so it binds to the calling thread's Looper. Android requires that Looper to exist,
     * and the main thread has one.
     */
    public static void lookupCompany(String cnpj, ErrorCallback<Cliente> callback) {
        Handler handler = new Handler();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Created up front so the posted Runnable can hand it out; when an error is set it
                // is not delivered.
                Cliente person = new Cliente();
                // Stays null on success; any non-null value routes delivery to onError.
                String error = null;

                if (AuthService.autoLogin().isSuccess()) {
                    // Falls back to 0 when no user id has been stored.
                    int userId = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);

                    JsonObject response = WebService.requestObject("consultaPessoaJuridica.php", new HashMap<String, Object>() {{
                        put("cnpj", cnpj);
                        put("id_usuario", userId);
                    }});

                    // A null response and ok=false give different messages, so the caller can tell
                    // a failed request from a company that was not found.
                    if (response == null) {
                        error = "Erro ao buscar Cliente";
                    } else if (!response.getBoolean("ok")) {
                        error = "Cliente não encontrado.";
                    } else {
                        JsonObject dados = response.getJsonObject("cliente");
                        // Only the exact string "S" marks the company as politically exposed; any
                        // other value yields false.
                        person.setPoliticamente_exposto_juridica(dados.getString("cliente_politicamente_exposto_juridica").equals("S"));
                        person.setCnpj(dados.getString("cliente_cnpj_juridica"));
                        person.setNome(dados.getString("cliente_nome_fantasia"));
                        person.setData_fundacao(dados.getString("cliente_data_fundacao_juridica"));
                        person.setCapital_social(dados.getDouble("cliente_capital_social"));
                        person.setFaturamento_medio(dados.getDouble("cliente_faturamento_medio"));
                        person.setNumero_documento(dados.getString("cliente_inscricao_estadual"));
                        person.setId_tipo_documento(dados.getInt("cliente_tipo_documento"));
                        person.setParticipacao_empresa(dados.getDouble("cliente_participacao_empresa"));

                        // Only the first address in the array is kept; a null or empty array
                        // leaves the Cliente's addresses unset.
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

                        // As with addresses, only the first phone entry is read.
                        JsonArray array_telefones = dados.getJsonArray("telefones");
                        if (array_telefones != null && array_telefones.length() > 0) {
                            Telefone telefone = new Telefone();
                            ArrayList<Telefone> telefones = new ArrayList<Telefone>();

                            JsonObject dados_telefone = array_telefones.getJsonObject(0);
                            // Which JSON field holds the number depends on the type: type 1 reads
                            // the landline field and type 6 the mobile field. Any other type still
                            // adds the Telefone, but with no number set.
                            telefone.setId_tipo_telefone(dados_telefone.getInt("id_tipo_telefone"));

                            // 1 = telefone fixo, 6 = celular
                            if (telefone.getId_tipo_telefone() == 1) {
                                telefone.setTelefone(dados_telefone.getString("cliente_telefone_juridica"));
                            } else if (telefone.getId_tipo_telefone() == 6) {
                                telefone.setTelefone(dados_telefone.getString("cliente_celular_juridica"));
                            }

                            telefones.add(telefone);
                            person.setTelefones(telefones);
                        }

                        // The instanceof test skips the email when the value is missing or is not
                        // a JSON object.
                        if (dados.get("email") instanceof JsonObject) {
                            EmailPedido emailPedido = new EmailPedido();
                            ArrayList<EmailPedido> emails = new ArrayList<EmailPedido>();
                            JsonObject dados_email = dados.getJsonObject("email");
                            emailPedido.setEmail(dados_email.getString("cliente_email_juridica"));

                            emails.add(emailPedido);
                            person.setEmails(emails);
                        }

                        // Bank data is read only when conta_bancaria is present as a JSON object.
                        if (dados.get("conta_bancaria") instanceof JsonObject) {
                            JsonObject dados_conta = dados.getJsonObject("conta_bancaria");
                            person.setDigito_agencia(dados_conta.getString("digito_agencia"));
                            person.setNumero_conta(dados_conta.getString("numero_conta"));
                            person.setDigito_conta(dados_conta.getString("digito_conta"));
                            person.setNome_banco(dados_conta.getString("nome_banco"));
                            // Only "C" maps to CONTA CORRENTE; any other code becomes POUPANÇA.
                            person.setTipo_conta(dados_conta.getString("tipo_conta").equals("C") ? "CONTA CORRENTE" : "POUPANÇA");
                            // The branch number is read as an int and stored as its decimal text,
                            // e.g. 123 becomes "123".
                            person.setNumero_agencia(String.valueOf(dados_conta.getInt("numero_agencia")));
                            person.setId_banco(dados_conta.getInt("id_banco"));
                        }
                    }
                } else {
                    error = "Erro ao autenticar o usuário.";
                }

                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final variables, and error is reassigned above.
                final String finalError = error;
                // Delivery goes through the Handler so that the callback runs on the thread that
                // called lookupCompany, not on the worker.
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
