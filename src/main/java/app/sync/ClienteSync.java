/*
 * Downloads clients in pages of 250 through DbTransaction.run and mirrors each one into tb_cliente
 * and its child tables for e-mails, bank accounts, phones and addresses. When WebService has a
 * sync date for getClientes, that date is sent as the data_hora parameter. Each record is matched
 * to a local row by cpf or cnpj. A known client flagged inactive is deleted with its children when
 * the local guard allows it. An active client is written with a fresh spouse row, and its child
 * lists are replaced. Spouse rows left unreferenced are purged once every page has loaded.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.newm.afvconsorcio.app.AFVApplication;
import app.util.AppHelper;
import db.AppDatabase;

import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

class ClienteSync {
    static Result sync() {
        DbTransaction handle = null;
        // A null date means the handle is built with null params instead of a data_hora map.
        final String dataHora = WebService.getSyncDate("getClientes");

        if (dataHora != null) {
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("data_hora", dataHora);
            }};
            handle = new DbTransaction("getClientes", params);
        }
        else
            handle = new DbTransaction("getClientes", null);

        // The operation receives the handle built above together with the open database.
        return DbTransaction.run(handle, new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction handle, SQLiteDatabase database) {
                JsonArray array;
                Result result = new Result();
                // One builder is reused for every table and every record, so each block clears it
                // before filling it.
                AppDatabase.ContentValuesBuilder values = new AppDatabase.ContentValuesBuilder();

                // Fetches pages of 250 until a page is null or empty. A null page marks the result
                // failed and also ends the loop, because the loop condition needs a non-null
                // array.
                do {
                    array = handle.fetchArrayPage(250);
                    if (array == null)
                        result.fail("Erro ao sincronizar Clientes!");
                    else
                        for (int i = 0; i < array.length(); i++) {
                            JsonObject object = array.getJsonObject(i);

                            String nomePai = object.optString("nome_pai", null);
                            String nomeMae = object.optString("nome_mae", null);
                            String nacionalidade = object.optString("nacionalidade", null);
                            String ufNascimento = object.optString("uf_nascimento", null);
                            String localNascimento = object.optString("local_nascimento", null);
                            // Kept as Boolean so that a JSON null stays null for these two
                            // columns. By contrast, cliente_por_email and cliente_por_correios
                            // below turn null into false.
                            Boolean ocupouCargo = object.isNull("ocupou_cargo") ? null : object.getBoolean("ocupou_cargo");
                            Boolean parenteOcupouCargo = object.isNull("parente_ocupou_cargo") ? null : object.getBoolean("parente_ocupou_cargo");
                            String socioNome = object.optString("socio_nome", null);
                            String qual = object.optString("qual", null);
                            String parenteNome = object.optString("parente_nome", null);
                            String parenteCargo = object.optString("parente_cargo", null);
                            String atividadePrincipal = object.optString("atividade_principal", null);
                            String formaConstituicao = object.optString("forma_constituicao", null);
                            String dataConstituicao = object.optString("data_constituicao", null);
                            String administradorMandProc = object.optString("administrador_mand_proc", null);
                            String cpfDadosCompl = object.optString("cpf_dados_compl", null);
                            String tipoDocumento = object.optString("tipo_documento", null);
                            String idTipoDocumento = object.optString("id_tipo_documento", null);
                            String outros = object.optString("outros", null);
                            String numeroDocumento = object.optString("numero_documento", null);
                            String dataEmissao = object.optString("data_emissao", null);
                            String orgaoExpedidor = object.optString("orgao_expedidor", null);
                            String ramoAtividade = object.optString("ramo_atividade", null);

                            boolean politicamenteExposto = object.optBoolean("politicamente_exposto");
                            String nome = object.optString("nome", null);
                            // cpf, rg and cnpj go through AppHelper.removeFormatting before use,
                            // so the lookup below compares the same cleaned form that earlier
                            // syncs wrote.
                            String cpf = AppHelper.removeFormatting(object.optString("cpf", null));
                            String ie = object.optString("ie", null);
                            String rg = AppHelper.removeFormatting(object.optString("rg", null));
                            String sexo = object.optString("sexo", null);
                            String dataNascimento = object.optString("data_nascimento", null);
                            String idProfissao = object.optString("id_profissao", null);
                            String idEstadoCivil = object.optString("id_estado_civil", null);
                            String cnpj = AppHelper.removeFormatting(object.optString("cnpj", null));
                            String razaoSocial = object.optString("razao_social", null);
                            String nomeFantasia = object.optString("nome_fantasia", null);
                            String dataFundacao = object.optString("data_fundacao", null);
                            String cargo = object.optString("cargo", null);
                            String participacao = object.optString("participacao", null);
                            String renda = object.optString("renda", null);
                            String capitalSocial = object.optString("capital_social", null);
                            String faturamento = object.optString("faturamento", null);
                            // ativo falls back to true, so a record without the flag is treated as
                            // active.
                            boolean ativo = object.optBoolean("ativo", true);
                            boolean naoPossuoContaBancaria = object.optBoolean("nao_possuo_conta_bancaria");
                            boolean naoDesejoInformarContaBancaria = object.optBoolean("nao_desejo_informar_conta_bancaria");
                            String orgaoEmissor = object.optString("orgao_emissor", null);
                            boolean bloqueado = object.optBoolean("bloqueado");
                            boolean bloqueadoSocio = object.optBoolean("bloqueado_socio");
                            String valorPatrimonial = object.optString("valor_patrimonial", null);
                            boolean porEmail = object.isNull("cliente_por_email") ? false : object.getBoolean("cliente_por_email");
                            boolean porCorreios = object.isNull("cliente_por_correios") ? false : object.getBoolean("cliente_por_correios");

                            values.clear();

                            // A client without CNPJ is a natural person
                            boolean pessoaFisica = cnpj == null;

                            // These blanks must come after pessoaFisica is fixed. If they were
                            // moved above it, cnpj would never be null and every client would be
                            // looked up and flagged as a company. The lookup and the saved row
                            // then use empty text rather than null for the missing document.
                            if (cpf == null) cpf = "";
                            if (cnpj == null) cnpj = "";

                            //region Id
                            String idCliente = null;
                            // A natural person is matched by cpf among rows with a null or empty
                            // cnpj, a company by cnpj. The id found is reused so the replace keeps
                            // the same local row.
                            Cursor cursor = database.rawQuery("SELECT id_cliente" +
                                            " FROM tb_cliente" +
                                            " WHERE " + (pessoaFisica ? "(cnpj IS NULL OR cnpj = '') AND cpf" : "cnpj") + " = ?",
                                    new String[]{(pessoaFisica ? cpf : cnpj)});
                            // Only the first matching row is read. If none matches, idCliente
                            // stays null and the record counts as new.
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    idCliente = cursor.getString(0);
                                    values.putString("id_cliente", idCliente);
                                }

                                cursor.close();
                            }
                            //endregion

                            if ((idCliente != null) && !ativo) {
                                // Runs only for a known client that the server marks inactive.
                                // Each delete also requires that the client row has enviado = 1
                                // and that no tb_pedido row for it has a non-null status;
                                // otherwise nothing is removed. The child tables go first because
                                // that guard reads tb_cliente. Deleting the client row earlier
                                // would make the later guards match nothing and leave its children
                                // behind.
                                database.delete("tb_cliente_email",
                                        "id_cliente = ?" +
                                                " AND id_cliente  IN (select distinct c.id_cliente from tb_cliente c where c.enviado = 1 and not exists (select 1 from tb_pedido pp where pp.id_cliente = c.id_cliente and pp.status is not null))",
                                        new String[]{idCliente});
                                database.delete("tb_conta_bancaria",
                                        "id_cliente = ?" +
                                                " AND id_cliente  IN (select distinct c.id_cliente from tb_cliente c where c.enviado = 1 and not exists (select 1 from tb_pedido pp where pp.id_cliente = c.id_cliente and pp.status is not null))",
                                        new String[]{idCliente});
                                database.delete("tb_cliente_telefone",
                                        "id_cliente = ?" +
                                                " AND id_cliente  IN (select distinct c.id_cliente from tb_cliente c where c.enviado = 1 and not exists (select 1 from tb_pedido pp where pp.id_cliente = c.id_cliente and pp.status is not null))",
                                        new String[]{idCliente});
                                database.delete("tb_cliente_endereco",
                                        "id_cliente = ?" +
                                                " AND id_cliente  IN (select distinct c.id_cliente from tb_cliente c where c.enviado = 1 and not exists (select 1 from tb_pedido pp where pp.id_cliente = c.id_cliente and pp.status is not null))",
                                        new String[]{idCliente});
                                database.delete("tb_cliente",
                                        "id_cliente = ?" +
                                                " AND id_cliente  IN (select distinct c.id_cliente from tb_cliente c where c.enviado = 1 and not exists (select 1 from tb_pedido pp where pp.id_cliente = c.id_cliente and pp.status is not null))",
                                        new String[]{idCliente});
                            }
                            else if ((idCliente != null) || ativo) {
                                //region Cliente
                                //region tb_cliente
                                JsonArray jsonIdTipoDocumentoComplementar = object.optJsonArray("id_tipo_documento_complementar");
                                // Reached only when ativo is true: a known inactive client took
                                // the branch above, and a new client that arrives inactive is
                                // skipped entirely. A missing id_tipo_documento_complementar array
                                // gives a length of 0 and an empty String array.
                                int idTipoDocumentoComplementarLength = (jsonIdTipoDocumentoComplementar != null) ? jsonIdTipoDocumentoComplementar.length() : 0;
                                String[] idTipoDocumentoComplementar = new String[idTipoDocumentoComplementarLength];
                                for (int j = 0; j < idTipoDocumentoComplementarLength; j++)
                                    idTipoDocumentoComplementar[j] = jsonIdTipoDocumentoComplementar.getString(j);
                                //endregion

                                //region tb_conjuge
                                String nomeConjuge = object.optString("nome_conjuge", null);
                                String cpfConjuge = AppHelper.removeFormatting(object.optString("cpf_conjuge", null));
                                String rgConjuge = AppHelper.removeFormatting(object.optString("rg_conjuge", null));
                                String sexoConjuge = object.optString("sexo_conjuge", null);
                                String dataNascimentoConjuge = object.optString("data_nascimento_conjuge", null);
                                String idProfissaoConjuge = object.optString("id_profissao_conjuge", null);
                                String orgaoEmissorConjuge = object.optString("orgao_emissor_conjuge", null);
                                boolean bloqueadoConjuge = object.optBoolean("bloqueado_conjuge");
                                //endregion

                                values.clear();

                                //region tb_conjuge
                                String idConjuge = null;

                                // A spouse row is written only when nome_conjuge is present, and
                                // always as a new insert, never as an update. Its row id links it
                                // from tb_cliente.id_conjuge. Rows that a later sync stops
                                // referencing are purged after the page loop.
                                if (nomeConjuge != null) {
                                    values.putString("nome", nomeConjuge);
                                    values.putString("cpf", cpfConjuge);
                                    values.putString("rg", rgConjuge);
                                    values.putString("sexo", sexoConjuge);
                                    values.putString("data_nascimento", dataNascimentoConjuge);
                                    values.putString("id_profissao", idProfissaoConjuge);
                                    values.putString("orgao_emissor", orgaoEmissorConjuge);
                                    values.putBoolean("bloqueado", bloqueadoConjuge);

                                    // The spouse id is the SQLite row id returned by insert, kept
                                    // as text for the client row.
                                    idConjuge = String.valueOf(database.insert("tb_conjuge", null, values.getValues()));
                                }
                                //endregion

                                //region tb_cliente
                                values.clear();

                                values.putString("id_cliente", idCliente);
                                values.putString("orgao_emissor", orgaoEmissor);
                                // The flag goes to one of two columns by person type. For example,
                                // a record with a cnpj sets politicamente_exposto_juridica and
                                // puts nothing for the fisica column in this row's values.
                                values.putBoolean(pessoaFisica ? "politicamente_exposto_fisica" : "politicamente_exposto_juridica", politicamenteExposto);
                                values.putString("nome", nome);
                                values.putString("cpf", cpf);
                                values.putString("ie", ie);
                                values.putString("rg", rg);
                                values.putString("sexo", sexo);
                                values.putString("data_nascimento", dataNascimento);
                                values.putString("id_profissao", idProfissao);
                                values.putString("id_estado_civil", idEstadoCivil);
                                values.putString("id_conjuge", idConjuge);
                                values.putString("cnpj", cnpj);
                                values.putString("razao_social", razaoSocial);
                                values.putString("nome_fantasia", nomeFantasia);
                                values.putString("data_fundacao", dataFundacao);
                                values.putString("faturamento", faturamento);
                                values.putString("capital_social", capitalSocial);
                                values.putString("cargo", cargo);
                                values.putString("participacao", participacao);
                                values.putString("nome_pai", nomePai);
                                values.putString("nome_mae", nomeMae);
                                values.putString("nacionalidade", nacionalidade);
                                values.putString("uf_nascimento", ufNascimento);
                                values.putString("local_nascimento", localNascimento);
                                values.putString("renda", renda);
                                values.putBoolean("ocupou_cargo", ocupouCargo);
                                values.putBoolean("parente_ocupou_cargo", parenteOcupouCargo);
                                values.putString("socio_nome", socioNome);
                                values.putString("qual", qual);
                                values.putString("parente_nome", parenteNome);
                                values.putString("parente_cargo", parenteCargo);
                                values.putString("atividade_principal", atividadePrincipal);
                                values.putString("forma_constituicao", formaConstituicao);
                                values.putString("data_constituicao", dataConstituicao);
                                values.putString("administrador_mand_proc", administradorMandProc);
                                values.putString("cpf_dados_compl", cpfDadosCompl);
                                values.putString("tipo_documento", tipoDocumento);
                                values.putString("id_tipo_documento", idTipoDocumento);
                                values.putString("outros", outros);
                                values.putString("numero_documento", numeroDocumento);
                                values.putString("data_emissao", dataEmissao);
                                values.putString("orgao_expedidor", orgaoExpedidor);
                                values.putString("ramo_atividade", ramoAtividade);
                                // Joins the complementary document ids with commas, so ["2", "5"]
                                // becomes "2,5" and an empty array becomes empty text.
                                values.putString("id_tipo_documento_complementar", org.apache.commons.lang3.StringUtils.join(idTipoDocumentoComplementar, ","));
                                // Every row written here gets enviado set, which is one of the
                                // conditions the deactivation deletes above check.
                                values.putBoolean("enviado", true);
                                values.putBoolean("nao_possuo_conta_bancaria", naoPossuoContaBancaria);
                                values.putBoolean("nao_desejo_informar_conta_bancaria", naoDesejoInformarContaBancaria);
                                values.putBoolean("bloqueado", bloqueado);
                                values.putBoolean("bloqueado_socio", bloqueadoSocio);
                                values.putString("valor_patrimonial", valorPatrimonial);
                                values.putBoolean("por_email", porEmail);
                                values.putBoolean("por_correios", porCorreios);
                                // id_usuario comes from an int in the app preferences, with 0 when
                                // the key is absent.
                                values.putInteger("id_usuario", AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0));

                                // With CONFLICT_REPLACE, a row that conflicts is removed and
                                // written anew. The row id returned here keys every child row
                                // below.
                                String clienteId = String.valueOf(database.insertWithOnConflict("tb_cliente", null, values.getValues(), SQLiteDatabase.CONFLICT_REPLACE));
                                //endregion
                                //endregion

                                //region Emails
                                JsonArray emails = object.optJsonArray("emails");

                                values.clear();

                                // Existing e-mails are deleted before the server's list is
                                // inserted, so the local list ends up equal to the one received.
                                // An absent array leaves the client with no e-mails.
                                database.delete("tb_cliente_email", "id_cliente = ?", new String[]{clienteId});

                                // optJsonArray can return null, so a missing array is skipped;
                                // the same holds for the arrays below.
                                for (int j = 0; emails != null && j < emails.length(); j++) {
                                    // Each e-mail is a plain string. id_cliente and email are the
                                    // only keys, and both are overwritten for each item.
                                    String email = emails.getString(j);

                                    values.putString("id_cliente", clienteId);
                                    values.putString("email", email);

                                    database.insert("tb_cliente_email", null, values.getValues());
                                }
                                //endregion

                                //region Contas Bancárias
                                values.clear();
                                JsonArray contasBancarias = object.optJsonArray("conta_bancaria");

                                database.delete("tb_conta_bancaria", "id_cliente = ?", new String[]{clienteId});

                                // Each iteration sets the same eight keys, so no column from a
                                // previous account carries over into the next insert.
                                for (int j = 0; contasBancarias != null && j < contasBancarias.length(); j++) {
                                    JsonObject contaBancaria = contasBancarias.getJsonObject(j);
                                    values.putString("id_cliente", clienteId);
                                    // Account fields use optString without a fallback, unlike the
                                    // client fields above. The value stored for an absent key is
                                    // therefore whatever that single-argument form returns.
                                    values.putString("id_banco", contaBancaria.optString("id_banco"));
                                    values.putString("numero_agencia", contaBancaria.optString("numero_agencia"));
                                    values.putString("digito_agencia", contaBancaria.optString("digito_agencia"));
                                    values.putString("tipo_conta", contaBancaria.optString("tipo_conta"));
                                    values.putString("numero_conta", contaBancaria.optString("numero_conta"));
                                    values.putString("digito_conta", contaBancaria.optString("digito_conta"));
                                    values.putString("operacao", contaBancaria.optString("operacao"));

                                    database.insert("tb_conta_bancaria", null, values.getValues());
                                }
                                //endregion

                                //region Telefones
                                values.clear();
                                JsonArray telefones = object.optJsonArray("telefones");

                                // Phones are replaced the same way: an absent telefones array
                                // leaves the client with no phones.
                                database.delete("tb_cliente_telefone", "id_cliente = ?", new String[]{clienteId});

                                for (int j = 0; telefones != null && j < telefones.length(); j++) {
                                    // Each phone is a JSON object whose id_tipo_telefone and
                                    // telefone are copied as text.
                                    JsonObject telefone = telefones.getJsonObject(j);
                                    String idTipoTelefone = telefone.optString("id_tipo_telefone");
                                    String tel = telefone.optString("telefone");

                                    values.putString("id_cliente", clienteId);
                                    values.putString("id_tipo_telefone", idTipoTelefone);
                                    values.putString("telefone", tel);

                                    database.insert("tb_cliente_telefone", null, values.getValues());
                                }
                                //endregion

                                //region Endereços
                                values.clear();

                                JsonArray enderecos = object.optJsonArray("enderecos");

                                // Addresses are replaced the same way; each one keeps its
                                // id_cidade and other fields exactly as received.
                                database.delete("tb_cliente_endereco", "id_cliente = ?", new String[]{clienteId});

                                for (int j = 0; enderecos != null && j < enderecos.length(); j++) {
                                    JsonObject endereco = enderecos.getJsonObject(j);
                                    String idCidade = endereco.optString("id_cidade");
                                    String idTipoEndereco = endereco.optString("id_tipo_endereco");
                                    String tipoLogradouro = endereco.optString("tipo_logradouro");
                                    String cep = endereco.optString("cep");
                                    String bairro = endereco.optString("bairro");
                                    String logradouro = endereco.optString("logradouro");
                                    String numero = endereco.optString("numero");
                                    String complemento = endereco.optString("complemento");

                                    values.putString("id_cliente", clienteId);
                                    values.putString("id_cidade", idCidade);
                                    values.putString("id_tipo_endereco", idTipoEndereco);
                                    values.putString("tipo_logradouro", tipoLogradouro);
                                    values.putString("cep", cep);
                                    values.putString("bairro", bairro);
                                    values.putString("logradouro", logradouro);
                                    values.putString("numero", numero);
                                    values.putString("complemento", complemento);

                                    database.insert("tb_cliente_endereco", null, values.getValues());
                                }
                                //endregion
                            }
                        }
                } while ((array != null) && (array.length() > 0));

                // Spouse cleanup runs only if every page loaded. It drops tb_conjuge rows that no
                // tb_cliente row refers to, such as those left behind when a client was rewritten
                // with a new spouse insert.
                if (result.isSuccess())
                    database.delete("tb_conjuge", "id_conjuge NOT IN (SELECT id_conjuge FROM tb_cliente)", null);

                return result;
            }
        });
    }
}
