/*
 * Syncs order documents into tb_pedido_docs. syncDocumentosPedido handles one contract
 * synchronously inside a DbTransaction and reports success or failure through the callback.
 * getDocumentosPedidos fetches documents for all orders through ParallelDocumentoSync on
 * runOnThread.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.util.ResultCallback;
import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

public class PedidoDocumentoSync {
    /**
     * Waits for DbTransaction.run to return and then calls callback with true or false on the
     * calling thread.
     */
    public static void syncDocumentosPedido(final int contractId, ResultCallback<Boolean> callback) {
        // map containing parameters that will be sent to the webservice
        final HashMap<String, Object> params = new HashMap<String, Object>() {{
            put("id_contrato", contractId);
        }};

        DbTransaction t = new DbTransaction("getDocumentosPedido", params);
        Result result = DbTransaction.run(t, (transaction, database) -> {
            final Result resultClosure = new Result();
            final ContentValues values = new ContentValues();
            // Only one fetch is made, so only a single page of documents is read for the contract.
            JsonArray array = transaction.fetchArray();
            if (array != null) {
                String lastStatus = null;
                JsonObject record;
                for (int i = 0; i < array.length(); i++) {
                    record = array.getObject(i);

                    // Overwritten for each record, so the order's status_inf_doc comes from the
                    // last record. An empty array leaves it null, and the order update below is
                    // skipped.
                    lastStatus = record.optString("status_inf_doc");

                    // Unlike the other fields, the two ids are read with getInt rather than an
                    // optional getter with a default.
                    values.put("id_pedido_docs", record.getInt("id_pedido_docs"));
                    values.put("nome", record.optString("nm_documento", ""));
                    values.put("nome_arquivo", record.optString("nome_arquivo", ""));
                    values.put("id_contrato", record.getInt("id_contrato"));
                    values.put("status", record.optString("status", ""));
                    values.put("comentario", record.optString("comentarios", ""));
                    values.put("hash", record.optString("hash", ""));
                    values.put("ordem", record.optString("ordem"));

                    database.insertWithOnConflict("tb_pedido_docs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                if (lastStatus != null) {
                    values.clear();
                    values.put("status_inf_doc", lastStatus);
                    database.update("tb_pedido", values,
                            "id_contrato = ?", new String[]{String.valueOf(contractId)});
                }
            } else
                resultClosure.fail("Erro ao sincronizar documento pedido!");
            return resultClosure;
        });
        // report completion to the caller
        callback.onResult(result.isSuccess());
    }

    //get pedidos documentos
    public static Result getDocumentosPedidos() {
        // An empty map, so the request carries no filter.
        final HashMap<String, Object> params = new HashMap<>();
        DbTransaction t = new DbTransaction("getDocumentosPedidos", params);
        return DbTransaction.runOnThread(t, new ParallelDocumentoSync(params));
    }

}
