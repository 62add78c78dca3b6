/*
 * Replaces the income proof list in tb_comprovante_renda with a single fetchArray response,
 * through DbTransaction.runNamed.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class ComprovanteRendaSync {
    static Result sync() {
        return DbTransaction.runNamed("getComprovantesRenda", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction handle, SQLiteDatabase database) {
                Result result = new Result();
                ContentValues values = new ContentValues();
                JsonArray array = handle.fetchArray();

                if (array == null) {
                    result.fail("Erro ao sincronizar Comprovantes de Renda!");
                } else {
                    // All rows are first set inactive, and each received row is written back with
                    // ativo true. Entries the server no longer sends therefore stay in the table
                    // as inactive. If the fetch fails, nothing is changed.
                    values.put("ativo", false);
                    database.update("tb_comprovante_renda", values, null, null);

                    values.clear();

                    for (int i = 0; i < array.length(); i++) {
                        JsonObject object = array.getJsonObject(i);

                        // The numeric id is stored as its decimal text.
                        String idComprovanteRenda = String.valueOf(object.getInt("id_comprovante_renda"));
                        String descricao = object.getString("descricao");
                        String tipoPessoa = object.getString("tipo_pessoa");

                        values.put("id_comprovante_renda", idComprovanteRenda);
                        values.put("descricao", descricao);
                        values.put("tipo_pessoa", tipoPessoa);
                        values.put("ativo", true);

                        // CONFLICT_REPLACE lets a known id overwrite its row and a new id add one.
                        database.insertWithOnConflict("tb_comprovante_renda", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                return result;
            }
        });
    }
}
