/*
 * Downloads sales orders page by page since the last sync date and writes them into tb_pedido
 * inside a DbTransaction. Each record is linked to a local client found by CPF or CNPJ, and is
 * skipped if no client matches. Matching records are mapped column by column through a
 * ContentValuesBuilder. An existing local id_pedido is looked up first by id_pedido_caminhao and
 * then by id_contrato, so a replace keeps the local key instead of adding a second row. The loop
 * ends on an empty page, or on a failed fetch, which also fails the result.
 */
package app.sync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import app.util.AppHelper;
import db.AppDatabase;
import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

class PedidoSync {
    /**
     * Log tag for the debug message written when an order is skipped.
     */
    private static final String TAG = "g0";

    static Result syncPedidos() {
        // A null sync date sends the request with no params at all, instead of a data_hora filter.
        String dateTime = WebService.getSyncDate("getPedidos");
        HashMap params = null;
        if (dateTime != null) {
            params = new HashMap<String, Object>() {{
                put("data_hora", dateTime);
            }};
        }

        DbTransaction t = new DbTransaction("getPedidos", params);
        return DbTransaction.run(t, (transaction, database) -> {
            Result result = new Result();
            JsonObject record;
            String idContrato;
            String clienteDoc;
            String nomeCliente;
            String idCliente;
            Cursor cursor;
            // One builder is reused for every record. It is cleared before each record is mapped,
            // so no value from a previous order is carried over.
            AppDatabase.ContentValuesBuilder builder = new AppDatabase.ContentValuesBuilder();
            JsonArray array;
            do {
                array = transaction.fetchArray();
                // break leaves the loop at once, and the while condition also ends it on an empty
                // page.
                if (array == null) {
                    result.fail("Erro ao sincronizar Vendas!");
                    break;
                }
                for (int i = 0; i < array.length(); i++) {
                    record = array.getObject(i);
                    // The document is passed through AppHelper.removeFormatting before its length
                    // decides which column is searched.
                    clienteDoc = AppHelper.removeFormatting(record.optString("cliente_doc", null));
                    nomeCliente = record.optString("nome_cliente", null);
                    idCliente = null;
                    // Exactly eleven characters is treated as a CPF and any other length as a
                    // CNPJ. For example, 12345678901 is looked up in cpf, while a
                    // fourteen-character value is looked up in cnpj.
                    cursor = clienteDoc.length() == 11
                        ? database.rawQuery("SELECT id_cliente FROM tb_cliente WHERE cpf = ?",
                        new String[]{clienteDoc})
                        : database.rawQuery("SELECT id_cliente FROM tb_cliente WHERE cnpj = ?",
                        new String[]{clienteDoc});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            idCliente = cursor.getString(0);
                        }
                        cursor.close();
                    }
                    // Orders whose client is not stored locally are logged and skipped rather than
                    // inserted, so an order appears only once its client exists in tb_cliente.
                    if (idCliente == null) {
                        Log.d(TAG, "Cliente (" + clienteDoc + " - " + nomeCliente + ") não encontrado");
                        continue;
                    }
                    String _hash_ = record.optString("_hash_", null);
                    String id_plano = record.optString("id_plano", null);
                    String id_taxa_plano = record.optString("id_taxa_plano", null);
                    String id_tipo_venda = record.optString("id_tipo_venda", null);
                    String id_tipo_produto = record.optString("id_tipo_produto", null);
                    String id_produto = record.optString("id_produto", null);
                    String prazo = record.optString("prazo", null);
                    String id_grupo = record.optString("id_grupo", null);
                    String st_grupo = record.optString("st_grupo", null);
                    idContrato = record.optString("id_contrato", null);
                    String id_tipo_documento = record.optString("id_tipo_documento", null);
                    String email = record.optString("email", null);
                    String telefone = record.optString("telefone", null);
                    String participantes = record.optString("participantes", null);
                    String valor_parcela = record.optString("valor_parcela", null);
                    String valor_total = record.optString("valor_total", null);
                    String plano = record.optString("plano", null);
                    String codigo_plano = record.optString("codigo_plano", null);
                    String tipo_venda = record.optString("tipo_venda", null);
                    String produto = record.optString("produto", null);
                    String codigo_produto = record.optString("codigo_produto", null);
                    String marca = record.optString("marca", null);
                    String status = record.optString("status", null);
                    String observacoes = record.optString("observacoes", null);
                    String fundo_reserva = record.optString("fundo_reserva", null);
                    String id_reserva = record.optString("id_reserva", null);
                    String seguro = record.optString("seguro", null);
                    String data_emissao = record.optString("data_emissao", null);
                    String data_criacao = record.optString("data_criacao", null);
                    String codigo_comissionado = record.optString("codigo_comissionado", null);
                    String informacoes_adicionais = record.optString("informacoes_adicionais", null);

                    String id_forma_contato, forma_contato, id_comprovante_renda,
                            comprovante_renda, id_caminhao_pdv;

                    id_forma_contato = record.optString("id_forma_contato", null);
                    forma_contato = record.optString("forma_contato", null);
                    id_comprovante_renda = record.optString("id_comprovante_renda", null);
                    comprovante_renda = record.optString("comprovante_renda", null);

                    // The service's id_pedido is kept as id_caminhao_pdv. It is used as the
                    // id_pedido_caminhao value and for the lookup below, not as the local
                    // id_pedido.
                    id_caminhao_pdv = record.optString("id_pedido", null);

                    // Read without an explicit default, unlike the other fields above.
                    String codigo_ponto_venda = record.optString("codigo_ponto_venda");

                    builder.clear();
                    builder.putString("_hash_", _hash_);
                    builder.putString("id_plano", id_plano);
                    builder.putString("id_taxa_plano", id_taxa_plano);
                    builder.putString("id_tipo_venda", id_tipo_venda);
                    builder.putString("id_tipo_produto", id_tipo_produto);
                    builder.putString("id_produto", id_produto);
                    builder.putString("prazo", prazo);
                    builder.putString("id_grupo", id_grupo);
                    builder.putString("st_grupo", st_grupo);
                    builder.putString("id_contrato", idContrato);
                    builder.putString("id_tipo_documento", id_tipo_documento);
                    builder.putString("id_cliente", idCliente);
                    builder.putString("cliente_doc", clienteDoc);
                    builder.putString("nome_cliente", nomeCliente);
                    builder.putString("email", email);
                    builder.putString("telefone", telefone);
                    builder.putString("participantes", participantes);
                    builder.putString("valor_parcela", valor_parcela);
                    builder.putString("valor_total", valor_total);
                    builder.putString("plano", plano);
                    builder.putString("codigo_plano", codigo_plano);
                    builder.putString("tipo_venda", tipo_venda);
                    builder.putString("produto", produto);
                    builder.putString("codigo_produto", codigo_produto);
                    builder.putString("marca", marca);
                    builder.putString("status", status);
                    builder.putString("observacoes", observacoes);
                    builder.putString("fundo_reserva", fundo_reserva);
                    builder.putString("id_reserva", id_reserva);
                    builder.putString("seguro", seguro);
                    builder.putString("data_emissao", data_emissao);
                    builder.putString("data_criacao", data_criacao);
                    builder.putString("codigo_comissionado", codigo_comissionado);

                    builder.putString("id_forma_contato", id_forma_contato);
                    builder.putString("forma_contato", forma_contato);
                    builder.putString("id_comprovante_renda", id_comprovante_renda);
                    builder.putString("comprovante_renda", comprovante_renda);
                    builder.putString("informacoes_adicionais", informacoes_adicionais);

                    builder.putString("codigo_ponto_venda", codigo_ponto_venda);
                    // id_usuario comes from preferences and defaults to 0 when nothing is stored.
                    builder.putInteger("id_usuario", AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0));

                    // Written only for this status; a record with no status simply does not
                    // match here.
                    if ("Aguardando segunda cota".equals(status)) {
                        builder.putString("id_pedido_caminhao", id_caminhao_pdv);
                    }

                    // Looks for an existing local order by id_pedido_caminhao first. When one is
                    // found, its id_pedido is put into the row so the replace targets that order.
                    String id_pedido = null;
                    cursor = database.rawQuery("SELECT id_pedido FROM tb_pedido WHERE id_pedido_caminhao = ?",
                            new String[]{id_caminhao_pdv});
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            id_pedido = cursor.getString(0);
                            builder.putString("id_pedido", id_pedido);
                        }
                        cursor.close();
                    }

                    // Falls back to id_contrato only when no order matched by id_pedido_caminhao.
                    // If neither lookup matches, the row is inserted without an id_pedido value.
                    if (id_pedido == null) {
                        if (idContrato != null) {
                            cursor = database.rawQuery("SELECT id_pedido FROM tb_pedido WHERE id_contrato = ?",
                                    new String[]{idContrato});
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    builder.putString("id_pedido", cursor.getString(0));
                                }
                                cursor.close();
                            }
                        }
                    }

                    // CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so
                    // columns not put in the builder are not kept from the old row.
                    database.insertWithOnConflict("tb_pedido", null,
                            builder.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            while (array != null && array.length() > 0);
            return result;
        });

    }
}
