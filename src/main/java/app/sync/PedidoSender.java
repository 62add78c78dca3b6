/*
 * Sends locally saved sales orders to the server and updates local records from each reply.
 * sendPedidos picks rows from tb_pedido: either one order being resent, or every order whose
 * status is "Finalizado" or "Aguardando boleto". For each row it builds a JSON payload from
 * PedidoModel and its Cliente, adds the email list and any signatures, and posts it to
 * enviar_pedido.php through WebService. update_pedidos handles "ok" replies, and the failure
 * branch in sendPedidos handles the rest; both rewrite status columns and call saveDocumentos to
 * store returned document lists. The static sending flag brackets the loop, and a background
 * thread reloads the sales list when the loop ends.
 */
package app.sync;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import app.client.SalesFragment;
import app.util.AppHelper;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.Endereco;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.Pessoa;
import br.newm.afvconsorcio.model.Telefone;
import db.AppDatabase;
import db.AppDatabase.ContentValuesBuilder;
import json.JsonArray;
import json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every member is static, so nothing here needs an instance; the only shared state is the sending
 * flag.
 */
public class PedidoSender {

    /**
     * Set to true once the cursor is non-null and cleared in the finally block, so an exception
     * still resets it. Callers read it through isSending; nothing in this class checks it before
     * starting a send.
     */
    private static boolean sending = false;

    /**
     * With reenviar true, only the row with id_pedido is selected, whatever its status; otherwise
     * id_pedido is ignored and the status filter applies. The returned list holds exactly one
     * Result per row processed: either the normal path or the catch block adds it. The list is
     * empty when the cursor is null or has no rows.
     */
    static ArrayList<Result> sendPedidos(ProgressListener listener, boolean reenviar, int id_pedido) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        Cursor cursor;
        if (reenviar) {
            cursor = db.rawQuery("SELECT id_contrato, id_pedido FROM tb_pedido WHERE id_pedido = ?",
                    new String[] {String.valueOf(id_pedido) });
        } else {
            cursor = db.rawQuery("SELECT id_contrato, id_pedido FROM tb_pedido WHERE status = ? OR status = ?",
                    new String[] {"Finalizado", "Aguardando boleto"});
        }
        ArrayList<Result> results = new ArrayList<>();
        if (cursor != null) {
            try {
                sending = true;
                // The first report is 0 of the total. Each order that finishes without throwing
                // then reports progress++, so with 3 rows the listener sees 0/3, 1/3, 2/3 and 3/3.
                // An order that throws skips its report and does not advance the counter.
                if (listener != null)
                    listener.onProgress(0, cursor.getCount());

                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    int progress = 1;

                    do {
                        PedidoModel pedido = null;
                        // Read before the inner try so a missing contract can be checked later. A
                        // null or empty value leaves id_contrato out of the request entirely.
                        String id_contrato = cursor.getString(cursor.getColumnIndex("id_contrato"));

                        try {
                            Result result = new Result();

                            // pedido is declared outside the try so the catch block can set it
                            // back to "Pendente", but only if loading got this far.
                            pedido = new PedidoModel(cursor.getInt(cursor.getColumnIndex("id_pedido")));

                            final Cliente cliente = pedido.getCliente();
                            // Any tipo_pessoa other than exactly "fisica" takes the juridica
                            // branch. A null value throws here and is handled by the outer catch.
                            final boolean isPessoaFisica = cliente.getTipo_pessoa().equals("fisica");

                            // The anonymous initializer below may capture only effectively final
                            // locals, and pedido is reassigned from null, so a final copy is
                            // needed.
                            final PedidoModel pedidoFinal = pedido;
                            // Double-brace initialization: an anonymous JsonObject subclass whose
                            // instance initializer fills itself through put, putInt, putDouble,
                            // putBoolean and putList before the object is assigned.
                            JsonObject pedidoJson = new JsonObject() {{
                                put("_hash_", pedidoFinal.getHash());
                                put("data_criacao", pedidoFinal.getData_criacao());
                                putInt("id_reserva", pedidoFinal.getId_reserva());
                                putInt("codigo_comissionado", pedidoFinal.getCodigo_comissionado());
                                putInt("id_forma_contato", pedidoFinal.getId_forma_contato());
                                put("forma_contato", pedidoFinal.getForma_contato());
                                putInt("id_comprovante_renda", pedidoFinal.getId_comprovante_renda());
                                put("comprovante_renda", pedidoFinal.getComprovante_renda());
                                put("informacoes_adicionais", pedidoFinal.getInformacoes_adicionais());
                                put("codigo_ponto_venda", pedidoFinal.getCodigo_ponto_venda());

                                put("cliente_tipo_pessoa", isPessoaFisica ? "fisica" : "juridica");

                                if (isPessoaFisica) {
                                    put("cliente_nome_fisica", cliente.getNome());
                                    put("cliente_cpf_fisica", cliente.getCpf());
                                    put("cliente_rg_fisica", cliente.getRg());
                                    put("cliente_data_nascimento_fisica", cliente.getData_nascimento());
                                    put("cliente_politicamente_exposto_fisica", cliente.isPoliticamente_exposto_fisica() ? "S" : "N");
                                    put("cliente_sexo_fisica", cliente.getSexo());
                                    putInt("id_profissao", cliente.getId_profissao());
                                    put("cliente_orgao_emissor_fisica", cliente.getOrgao_emissor());

                                    // Only phone types 1 and 6 are sent, under the telefone and
                                    // celular keys respectively; phones of any other type are
                                    // skipped. Numbers go through AppHelper.formatPhone first.
                                    for (int i = 0; i < cliente.getTelefones().size(); i++) {
                                        Telefone telefone = cliente.getTelefones().get(i);

                                        if (telefone.getId_tipo_telefone() == 1) {
                                            put("cliente_telefone_fisica", AppHelper.formatPhone(telefone.getTelefone()));
                                        } else if (telefone.getId_tipo_telefone() == 6) {
                                            put("cliente_celular_fisica", AppHelper.formatPhone(telefone.getTelefone()));
                                        }
                                    }

                                    // Only the first email is sent. A client with no emails throws
                                    // IndexOutOfBoundsException, so the order is recorded as
                                    // failed and set to "Pendente".
                                    put("cliente_email_fisica", cliente.getEmails().get(0).getEmail());
                                    putInt("id_estado_civil_fisica", cliente.getId_estado_civil());

                                    Pessoa conjuge = cliente.getConjuge();
                                    // Spouse keys are added only when a spouse record exists;
                                    // otherwise they are absent from the payload.
                                    if (conjuge != null) {
                                        put("cliente_nome_conjuge", conjuge.getNome());
                                        put("cliente_cpf_conjuge", conjuge.getCpf());
                                        put("cliente_data_nascimento_conjuge", conjuge.getData_nascimento());
                                        put("cliente_rg_conjuge", conjuge.getRg());
                                        put("cliente_sexo_conjuge_fisica", conjuge.getSexo());
                                        putInt("id_profissao_conjuge", conjuge.getId_profissao());
                                        put("cliente_orgao_emissor_conjuge", conjuge.getOrgao_emissor());
                                        putBoolean("cliente_bloqueado_conjuge", conjuge.isBloqueado());
                                    }

                                    // Address type 1 fills the unsuffixed keys and type 2 fills
                                    // the _comercial keys; other types are ignored. The juridica
                                    // branch below sends only type 2.
                                    for (int i = 0; i < cliente.getEnderecos().size(); i++) {
                                        Endereco endereco = cliente.getEnderecos().get(i);

                                        if (endereco.getId_tipo_endereco() == 1) {
                                            put("cliente_tipo_logradouro", endereco.getTipo_logradouro());
                                            put("cliente_endereco", endereco.getLogradouro());
                                            put("cliente_numero", endereco.getNumero());
                                            put("cliente_complemento", endereco.getComplemento());
                                            put("cliente_cep", AppHelper.formatCep(endereco.getCep()));
                                            put("cliente_bairro", endereco.getBairro());
                                            putInt("id_cidade", endereco.getId_cidade());
                                        } else if (endereco.getId_tipo_endereco() == 2) {
                                            put("cliente_tipo_logradouro_comercial", endereco.getTipo_logradouro());
                                            put("cliente_endereco_comercial", endereco.getLogradouro());
                                            put("cliente_numero_comercial", endereco.getNumero());
                                            put("cliente_complemento_comercial", endereco.getComplemento());
                                            put("cliente_cep_comercial", AppHelper.formatCep(endereco.getCep()));
                                            put("cliente_bairro_comercial", endereco.getBairro());
                                            putInt("id_cidade_comercial", endereco.getId_cidade());
                                        }
                                    }

                                    // Dados detalhados
                                    put("cliente_nome_pai_fisica", cliente.getNome_pai());
                                    put("cliente_nome_mae_fisica", cliente.getNome_mae());
                                    put("cliente_nacionalidade_fisica", cliente.getNacionalidade());
                                    put("cliente_uf_nascimento_fisica", cliente.getUf_nascimento());
                                    put("cliente_local_nascimento_fisica", cliente.getLocal_nascimento());
                                    putDouble("cliente_renda_fisica", cliente.getRenda());
                                    put("cliente_ocupou_cargo_fisica", cliente.isOcupou_cargo());
                                    put("cliente_qual_fisica", cliente.getQual());
                                    put("cliente_parente_ocupou_cargo_fisica", cliente.isParente_ocupou_cargo());
                                    put("cliente_parente_nome_fisica", cliente.getParente_nome());
                                    put("cliente_parente_qual_fisica", cliente.getParente_qual());
                                    // The complementary document list goes under the _pf key here
                                    // and under the _pj key in the juridica branch, so the server
                                    // can tell the two apart.
                                    putList("id_tipo_documento_complementar_pf", cliente.getDocumentosComplementares());
                                    putDouble("cliente_valor_patrimonial_fisica", cliente.getValor_patrimonial());
                                    put("cliente_data_emissao", cliente.getData_emissao());
                                } else {
                                    put("cliente_razao_social", cliente.getRazao_social());
                                    put("cliente_nome_fantasia", cliente.getNome());
                                    put("cliente_cnpj", cliente.getCnpj());
                                    put("cliente_inscricao_estadual", cliente.getIe());
                                    put("cliente_ramo_atividade", cliente.getRamo_atividade());
                                    putDouble("cliente_capital_social", cliente.getCapital_social());
                                    putDouble("cliente_faturamento_medio", cliente.getFaturamento_medio());
                                    put("cliente_data_fundacao_juridica", cliente.getData_fundacao());
                                    putDouble("cliente_participacao_empresa", cliente.getParticipacao_empresa());
                                    put("cliente_socio_majoritario", cliente.getSocio_majoritario());
                                    put("cliente_cpf_socio_juridica", cliente.getCpf());
                                    put("cliente_rg_socio_juridica", cliente.getRg());
                                    put("cliente_data_nascimento_juridica", cliente.getData_nascimento());
                                    put("cliente_politicamente_exposto_juridica", cliente.isPoliticamente_exposto_juridica() ? "S" : "N");
                                    put("cliente_sexo_juridica", cliente.getSexo());
                                    put("cliente_orgao_emissor_juridica", cliente.getOrgao_emissor());
                                    put("cliente_bloqueado_socio", cliente.getBloqueado_socio());

                                    // Same phone mapping as the fisica branch, but written under
                                    // the _juridica keys.
                                    for (int i = 0; i < cliente.getTelefones().size(); i++) {
                                        Telefone telefone = cliente.getTelefones().get(i);

                                        if (telefone.getId_tipo_telefone() == 1) {
                                            put("cliente_telefone_juridica", AppHelper.formatPhone(telefone.getTelefone()));
                                        } else if (telefone.getId_tipo_telefone() == 6) {
                                            put("cliente_celular_juridica", AppHelper.formatPhone(telefone.getTelefone()));
                                        }
                                    }

                                    putInt("id_estado_civil_juridica", cliente.getId_estado_civil());
                                    put("cliente_email_juridica", cliente.getEmails().get(0).getEmail());

                                    for (int i = 0; i < cliente.getEnderecos().size(); i++) {
                                        Endereco endereco = cliente.getEnderecos().get(i);

                                        // For a juridica client only the type 2 address is mapped;
                                        // a type 1 address is not sent.
                                        if (endereco.getId_tipo_endereco() == 2) {
                                            put("cliente_tipo_logradouro_comercial", endereco.getTipo_logradouro());
                                            put("cliente_endereco_comercial", endereco.getLogradouro());
                                            put("cliente_numero_comercial", endereco.getNumero());
                                            put("cliente_complemento_comercial", endereco.getComplemento());
                                            put("cliente_cep_comercial", AppHelper.formatCep(endereco.getCep()));
                                            put("cliente_bairro_comercial", endereco.getBairro());
                                            putInt("id_cidade_comercial", endereco.getId_cidade());
                                        }
                                    }

                                    // Dados detalhados
                                    put("cliente_atividade_principal", cliente.getAtividade_principal());
                                    put("cliente_forma_constituicao", cliente.getForma_constituicao());
                                    put("cliente_data_constituicao", cliente.getData_constituicao());
                                    put("cliente_administrador_mandatario", cliente.getAdmProcMand());
                                    put("cliente_nacionalidade_juridica", cliente.getNacionalidade());
                                    put("cliente_uf_nascimento_juridica", cliente.getUf_nascimento());
                                    put("cliente_local_nascimento_juridica", cliente.getLocal_nascimento());
                                    put("cliente_nome_pai_juridica", cliente.getNome_pai());
                                    put("cliente_nome_mae_juridica", cliente.getNome_mae());
                                    put("cliente_cpf_dados_complementares_juridica", cliente.getCpf_dados_complementares());
                                    put("cliente_tipo_documento", cliente.getTipo_documento());
                                    put("cliente_numero_documento", cliente.getNumero_documento());
                                    put("cliente_data_emissao_juridica", cliente.getData_emissao());
                                    put("cliente_orgao_expedidor_juridica", cliente.getOrgao_expedidor());
                                    put("cliente_ocupou_cargo_juridica", cliente.isOcupou_cargo());
                                    put("cliente_parente_ocupou_cargo_juridica", cliente.isParente_ocupou_cargo());
                                    put("cliente_qual_juridica", cliente.getQual());
                                    put("cliente_parente_qual_juridica", cliente.getParente_qual());
                                    put("cliente_parente_nome_juridica", cliente.getParente_nome());
                                    put("cliente_socio_nome_juridica", cliente.getSocio_nome());
                                    put("cliente_tipo_documento_outros", cliente.getOutros());
                                    putList("id_tipo_documento_complementar_pj", cliente.getDocumentosComplementares());
                                    putDouble("cliente_valor_patrimonial_juridica", cliente.getValor_patrimonial());
                                }

                                // These keys and the ones below are written for both person types,
                                // after the branch.
                                putBoolean("cliente_por_email", cliente.isPor_email());
                                putBoolean("cliente_por_correios", cliente.isPor_correios());

                                // Bloqueados
                                put("cliente_bloqueado", cliente.getBloqueado_cliente());

                                // Dados bancários

                                put("nao_possuo_conta_bancarios", cliente.getNao_possuo_conta_bancaria());
                                put("nao_desejo_informar_conta_bancaria", cliente.getNao_desejo_informar_conta_bancaria());

                                // The two "no bank account" flags are always sent. Bank account
                                // fields are added only when id_banco is positive, so 0 or a
                                // negative id leaves them all out.
                                if (cliente.getId_banco() > 0) {
                                    putInt("id_banco", cliente.getId_banco());
                                    put("numero_agencia", cliente.getNumero_agencia());
                                    put("digito_agencia", cliente.getDigito_agencia());
                                    put("tipo_conta", cliente.getTipo_conta());
                                    put("numero_conta", cliente.getNumero_conta());
                                    put("digito_conta", cliente.getDigito_conta());
                                    put("operacao", cliente.getOperacao());
                                }
                            }};

                            HashMap<String, Object> data = new HashMap<>();

                            // nullToEmpty lets a null and an empty contract id be treated the same
                            // way; only a real value is sent.
                            if (!AppHelper.nullToEmpty(id_contrato).isEmpty())
                                data.put("id_contrato", id_contrato);

                            data.put("pedido", pedidoJson.toString());

                            SharedPreferences prefs = AFVApplication.getPreferences();
                            // Stored representative email, read under an opaque preference key
                            // with "" as the default. A blank value is neither appended nor sent.
                            String emailReps = prefs.getString("f239fd3fcf57311b799c24c8ec2f1316", "");

                            // Extra recipients attached to this order. They go at the end of the
                            // comma-separated list, after the client's first email and then the
                            // representative's.
                            String emailsPedidos = EmailPedido.getEmailsPedidos(pedido.getId_pedido());
                            String emails = pedido.getCliente().getEmails().get(0).getEmail();

                            if (!AppHelper.isBlank(emailReps)) {
                                emails += "," + emailReps;
                                data.put("email_representante", emailReps);
                            }

                            // If all three sources are present, emails ends up with three
                            // comma-separated parts; an empty emailsPedidos adds nothing.
                            if (!emailsPedidos.isEmpty())
                                emails += "," + emailsPedidos;

                            data.put("emails", emails);

                            // The signature is compressed to PNG, which is lossless, so the
                            // quality argument of 100 has no effect. It is then Base64-encoded;
                            // DEFAULT output contains line breaks.
                            Bitmap assinatura = PedidoModel.getPedidoAssinaturaRedimensionada(pedido.getId_pedido());
                            if (assinatura != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                assinatura.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] bytes = stream.toByteArray();

                                data.put("assinatura", Base64.encodeToString(bytes, Base64.DEFAULT));
                                Log.d("AFVEnviarPDF", "Assinatura anexada aos dados do PDF");
                            }

                            // The partner id comes from preferences and defaults to 0. It is
                            // passed in when loading the partner signature for this order.
                            int id_parceiro = prefs.getInt("29275abebd0118445cac2dac62cf4ff3", 0);
                            Bitmap assinaturaParceiro = PedidoModel.getPedidoAssinaturaParceiroRedimensionada(pedido.getId_pedido(), id_parceiro);
                            if (assinaturaParceiro != null) {
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                assinaturaParceiro.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] bytes = stream.toByteArray();

                                data.put("assinatura_parceiro", Base64.encodeToString(bytes, Base64.DEFAULT));
                                Log.d("AFVEnviarPDF", "Assinatura anexada aos dados do PDF");
                            }

                            // The reemissao_boleto key is sent only when it is true; otherwise it
                            // is left out rather than sent as false.
                            if (pedido.isReemissao_boleto())
                                data.put("reemissao_boleto", true);

                            // A null reply is treated as a connection failure. Any other reply is
                            // read through its "ok" flag.
                            JsonObject jsonResult = WebService.requestObject("../Sistema/vendas/acoes/enviar_pedido.php", data);
                            if (jsonResult != null) {
                                // On "ok", a plain resend changes nothing locally and the Result
                                // is not marked failed. A resend that is a boleto reissue, or any
                                // first send, goes to update_pedidos.
                                if (jsonResult.getBoolean("ok")) {
                                    // No reenvio de um pedido, o retorno só é processado na reemissão de boleto
                                    if (!reenviar || pedido.isReemissao_boleto()) {
                                        // Vamos atualizar os pedidos de acordo com o retorno do web service
                                        update_pedidos(pedido, cliente, result, jsonResult, db);
                                    }

                                } else {
                                    // The server message is prefixed with the order code for the
                                    // Result. The same message is stored as msg_erro on whichever
                                    // rows the branches below change.
                                    String msg = jsonResult.getString("msg");
                                    result.fail(pedido.getCodigo() + ": " + msg);

                                    // Without erro_documento there are two outcomes, depending on
                                    // whether caminhao1 is present. With erro_documento, the order
                                    // is set to "Aguardando boleto" with reemissao_boleto 1, which
                                    // puts it back in the status set picked up by a normal send.
                                    if (!jsonResult.has("erro_documento")) {
                                        if (jsonResult.has("caminhao1")) {
                                            // Here caminhao1 is read as an integer id. This order
                                            // goes back to "Finalizado" with no message, while the
                                            // rows carrying that id_pedido_caminhao become
                                            // "Pendente" and get the error text.
                                            pedido.mudarStatus("Finalizado", "");

                                            ContentValuesBuilder builder = new ContentValuesBuilder();
                                            builder.putString("status", "Pendente");
                                            builder.putString("msg_erro", msg);
                                            PedidoModel.updatePedido(builder, "id_pedido_caminhao", jsonResult.getInt("caminhao1"));
                                        }
                                        else {
                                            // Without caminhao1 this order itself becomes
                                            // "Pendente". Rows matching caminhao2, if it is
                                            // present, become "Aguardando segunda cota" with the
                                            // error cleared.
                                            pedido.mudarStatus("Pendente", msg);

                                            if (jsonResult.has("caminhao2")) {
                                                ContentValuesBuilder builder = new ContentValuesBuilder();
                                                builder.putString("status", "Aguardando segunda cota");
                                                builder.putString("msg_erro", "");
                                                PedidoModel.updatePedido(builder, "id_pedido_caminhao", jsonResult.getInt("caminhao2"));
                                            }
                                        }
                                    } else {
                                        // A contract id of 0 means none is stored locally yet. The
                                        // server's document id and type are then saved with
                                        // inserir; an existing contract is kept.
                                        if (pedido.getId_contrato() == 0) {
                                            pedido.setId_contrato(jsonResult.getInt("id_documento"));
                                            pedido.setId_tipo_documento(jsonResult.getInt("id_tipo_documento"));
                                            pedido.inserir();
                                        }
                                        // Documents are saved under the server's id_documento;
                                        // saveDocumentos does nothing if that id is 0 or less.
                                        if (jsonResult.has("documentos_pedido"))
                                            saveDocumentos(db, jsonResult.getInt("id_documento"), jsonResult.getJsonArray("documentos_pedido"));
                                        ContentValuesBuilder builder = new ContentValuesBuilder();
                                        builder.putString("status", "Aguardando boleto");
                                        builder.putInteger("reemissao_boleto", 1);
                                        builder.putString("msg_erro", msg);
                                        PedidoModel.updatePedido(builder, "id_pedido", pedido.getId_pedido());
                                    }
                                }
                            } else {
                                result.fail(pedido.getCodigo() + ": Falha na conexão!");
                            }

                            if (listener != null)
                                listener.onProgress(progress++, count);

                            results.add(result);
                        } catch (Exception e) {
                            Log.e("AFVWebServicePedidos", "Problema no envio das vendas!", e);
                            Result result = new Result();
                            result.fail("Problema no envio das vendas!");
                            results.add(result);
                            if (pedido != null)
                                pedido.mudarStatus("Pendente", result.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                // Runs even when no rows matched. The reload happens on a separate thread after
                // 500 ms, so the caller is not delayed. It forces the loader only when the
                // fragment on screen is a SalesFragment at that moment.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(500);
                            Fragment current = NavigationActivity.getCurrentFragment();
                            if (current instanceof SalesFragment)
                                ((SalesFragment) current).getLoader().forceLoad();
                        } catch (Exception e) {
                            Log.e("AFVWebServicePedidos", "Reload lista pedidos", e);
                        }
                    }
                }.start();
                // Cleared before the reload thread wakes up, so isSending is already false when
                // the list refreshes.
                sending = false;
                cursor.close();
            }
        }

        return results;
    }

    // Processa o retorno de sucesso do envio de um pedido
    private static void update_pedidos(PedidoModel pedido, Cliente cliente, Result apiResult, JsonObject jsonResult, SQLiteDatabase db) {
        if (!pedido.isReemissao_boleto()) {
            // The client is marked as sent and saved only once; a client already flagged is not
            // written again.
            if (!cliente.isEnviado()) {
                cliente.setEnviado(true);
                cliente.inserir();
            }

            // This reply means only the first part was saved. The order waits as "Aguardando
            // segunda cota" under the returned id_pedido_caminhao, its contract is not set, and
            // the Result gets the aguardando_segunda_cota extra for the caller.
            if (jsonResult.has("primeiro_caminhao_salvar") && jsonResult.getBoolean("primeiro_caminhao_salvar")) {
                ContentValuesBuilder values = new ContentValuesBuilder();
                values.putString("status", "Aguardando segunda cota");
                values.putInteger("id_pedido_caminhao", jsonResult.getInt("id_pedido_caminhao"));
                values.putString("msg_erro", "");

                PedidoModel.updatePedido(values, "id_pedido", pedido.getId_pedido());
                apiResult.extras.put("aguardando_segunda_cota", true);
            }
            else {
                int id_documento, id_tipo_documento;

                // With caminhao2 the reply has two objects: this order takes its document ids from
                // caminhao2, and the rows for caminhao1 are marked "Enviado" with caminhao1's own
                // contract. Without it, the ids come from the top level of the reply.
                if (jsonResult.has("caminhao2")) {
                    JsonObject caminhao2 = jsonResult.getJsonObject("caminhao2");
                    id_documento = caminhao2.getInt("id_documento");
                    id_tipo_documento = caminhao2.getInt("id_tipo_documento");

                    JsonObject caminhao1 = jsonResult.getJsonObject("caminhao1");
                    int id_documento_caminhao1 = caminhao1.getInt("id_documento");
                    int id_tipo_documento_caminhao1 = caminhao1.getInt("id_tipo_documento");

                    // atualiza caminhão 1
                    ContentValuesBuilder caminhao1_builder = new ContentValuesBuilder();
                    caminhao1_builder.putString("status", "Enviado");
                    caminhao1_builder.putInteger("id_contrato", id_documento_caminhao1);
                    caminhao1_builder.putInteger("id_tipo_documento", id_tipo_documento_caminhao1);
                    caminhao1_builder.putString("msg_erro", "");
                    PedidoModel.updatePedido(caminhao1_builder, "id_pedido_caminhao", caminhao1.getInt("id_pedido_caminhao"));
                } else {
                    id_documento = jsonResult.getInt("id_documento");
                    id_tipo_documento = jsonResult.getInt("id_tipo_documento");
                }

                // An existing local contract is never replaced; the server ids are stored only
                // when the contract id is 0.
                if (pedido.getId_contrato() == 0) {
                    pedido.setId_contrato(id_documento);
                    pedido.setId_tipo_documento(id_tipo_documento);
                    pedido.inserir();
                }

                pedido.mudarStatus("Enviado", "");
            }

            // For split replies, each document list is saved only when both truck objects parse
            // and the relevant id is positive; the opt getters and the null checks gate every
            // save.
            if (jsonResult.has("caminhao1") && jsonResult.has("caminhao2")) {
                JsonObject caminhao2 = jsonResult.optJsonObject("caminhao2");
                JsonObject caminhao1 = jsonResult.optJsonObject("caminhao2");
                if (caminhao2 != null && caminhao1 != null) {
                    int id_documento_caminhao2 = caminhao2.optInt("id_documento");
                    int id_documento_caminhao1 = caminhao1.optInt("id_documento");

                    if (id_documento_caminhao2 > 0 && jsonResult.has("documentos_pedido")) {
                        JsonArray docs = jsonResult.optJsonArray("documentos_pedido");
                        if (docs != null)
                            saveDocumentos(db, id_documento_caminhao2, docs);
                    }

                    if (id_documento_caminhao1 > 0 && jsonResult.has("documentos_pedido_caminhao2")) {
                        JsonArray docs = jsonResult.optJsonArray("documentos_pedido_caminhao2");
                        if (docs != null)
                            saveDocumentos(db, id_documento_caminhao2, docs);
                    }
                }
            }

            // The top-level document list is saved whenever id_documento is positive, including
            // after the split-reply saves above. Repeated rows are replaced by the
            // insert-or-replace in saveDocumentos.
            if (jsonResult.has("documentos_pedido") && jsonResult.has("id_documento")) {
                int id_documento = jsonResult.optInt("id_documento");
                if (id_documento > 0) {
                    JsonArray docs = jsonResult.optJsonArray("documentos_pedido");
                    if (docs != null)
                        saveDocumentos(db, id_documento, docs);
                }
            }
        } else {
            // A reissue only clears its own markers: status "Enviado", reemissao_boleto back to 0
            // and an empty message. Contract and documents are left untouched.
            ContentValuesBuilder values = new ContentValuesBuilder();
            values.putString("status", "Enviado");
            values.putInteger("reemissao_boleto", 0);
            values.putString("msg_erro", "");

            PedidoModel.updatePedido(values, "id_pedido", pedido.getId_pedido());
        }
    }

    /**
     * Same as sendPedidos but with no progress listener, for callers that show no UI.
     */
    public static ArrayList<Result> sendPedidosSilently(boolean reenviar, int id_pedido) {
        return sendPedidos(null, reenviar, id_pedido);
    }

    /**
     * Reads the static flag, which is true only while a sendPedidos loop is running.
     */
    public static boolean isSending() {
        return sending;
    }

    /**
     * id_documento only decides whether to save at all: 0 or less stores nothing. Each row's
     * id_contrato comes from the document's own field, not from this argument.
     */
    private static void saveDocumentos(SQLiteDatabase db, int id_documento, JsonArray docs) {
        if (id_documento <= 0)
            return;

        // Each document becomes one tb_pedido_docs row. Because of CONFLICT_REPLACE, a row that
        // clashes on a unique or primary key is replaced rather than duplicated, so saving the
        // same list twice does not add copies.
        for (int i = 0; i < docs.length(); i++) {
            JsonObject doc = docs.getJsonObject(i);
            ContentValues values = new ContentValues();
            // Missing fields fall back to the opt defaults instead of throwing; ordem is stored as
            // a string.
            values.put("id_pedido_docs", doc.optInt("id_pedido_docs"));
            values.put("nome", doc.optString("nm_documento"));
            values.put("nome_arquivo", doc.optString("nome_arquivo"));
            values.put("id_contrato", doc.optInt("id_contrato"));
            values.put("status", doc.optString("status"));
            values.put("comentario", doc.optString("comentario"));
            values.put("hash", doc.optString("hash"));
            values.put("ordem", doc.optString("ordem"));
            db.insertWithOnConflict("tb_pedido_docs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
