/*
 * Synchronizes plan details from the server into the local database in two steps: installment
 * values through a multithreaded task, then common-fund and admin-fee ranges page by page. Both
 * steps run separately for the reservation set and the regular set, chosen by a suffix, and send
 * data_hora for an incremental sync when an earlier sync date exists; without one, the matching
 * rows are cleared first.
 */
package app.sync;

import android.content.ContentValues;

import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

public class DetalhePlanoLoader {
    
    public static Result fetchDetalhePlano(boolean reserva) {
        // The suffix goes both to getSyncDateFor and to the transaction, so each set uses its own
        // suffix.
        String suffix = reserva? "Reserva" : "";
        String dataHora = WebService.getSyncDateFor("getDetalhePlano", suffix);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reserva", reserva);
        if(dataHora != null) {
            params.put("data_hora", dataHora);
        }
        
        DbTransaction task = new DbTransaction("getDetalhePlano", params);
        task.setSuffix(suffix);
        Result res = DbTransaction.runOnThread(task, new DetalhePlanoSyncTask(dataHora, reserva, params));
        // The common-fund and admin-fee ranges of the same sales come with their installment values.
        return res.isSuccess() ? fetchFundoTaxa(reserva) : res;
    }

    /**
     * Receives tb_venda_fundo_taxa (read by PlanDetailTableDialog) page by page, keyed like
     * tb_venda_valor_parcela by hash and the de/ate bounds; inactive ranges are deleted.
     */
    static Result fetchFundoTaxa(boolean reserva) {
        String suffix = reserva? "Reserva" : "";
        String dataHora = WebService.getSyncDateFor("getFundoTaxa", suffix);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("reserva", reserva);
        if(dataHora != null) {
            params.put("data_hora", dataHora);
        }

        DbTransaction task = new DbTransaction("getFundoTaxa", params);
        task.setSuffix(suffix);
        return DbTransaction.run(task, (transaction, db) -> {
            Result result = new Result();
            // With no earlier sync date this is a full sync: ranges of every sale in this set are
            // deleted before the pages arrive.
            if (dataHora == null) {
                db.execSQL("DELETE FROM tb_venda_fundo_taxa WHERE _hash_ IN (SELECT _hash_ FROM tb_venda WHERE permite_reserva = ?)", new String[]{
                    reserva ? "S" : "N"
                });
            }
            JsonArray page;
            // Stops at an empty page or at null; only null is treated as a failure, checked after
            // the loop.
            while ((page = transaction.fetchArray()) != null && page.length() > 0) {
                for (int i = 0; i < page.length(); ++i) {
                    JsonObject data = page.getObject(i);
                    String[] key = {data.getString("_hash_"), String.valueOf(data.getInt("de")), String.valueOf(data.getInt("ate"))};
                    // Deleting by the full key before inserting replaces any earlier row with the
                    // same hash and installment range, and leaves an inactive range removed.
                    db.delete("tb_venda_fundo_taxa", "_hash_ = ? AND parcela_de = ? AND parcela_ate = ?", key);
                    if (data.getBoolean("ativo")) {
                        ContentValues values = new ContentValues();
                        values.put("_hash_", key[0]);
                        values.put("parcela_de", key[1]);
                        values.put("parcela_ate", key[2]);
                        values.put("fundo_comum", data.getDouble("fundo_comum"));
                        values.put("taxa_adm", data.getDouble("taxa_adm"));
                        db.insert("tb_venda_fundo_taxa", null, values);
                    }
                }
            }
            if (page == null) {
                result.fail("Erro ao sincronizar Fundo e Taxa dos Planos!");
            }
            return result;
        });
    }
    
}
