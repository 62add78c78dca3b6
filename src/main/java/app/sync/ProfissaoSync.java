/*
 * Syncs professions into tb_profissao from a single fetchArray response through
 * DbTransaction.runNamed. Every row is deactivated before the received ones are written back.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class ProfissaoSync {
    static Result sync() {
        return DbTransaction.runNamed("getProfissoes", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction handle, SQLiteDatabase database) {
                Result result = new Result();
                ContentValues values = new ContentValues();
                JsonArray array = handle.fetchArray();
                if (array == null) {
                    result.fail("Erro ao sincronizar Profissões!");
                }
                else {
                    // Professions missing from the response end up with ativo false rather than
                    // being deleted; nothing changes when the fetch fails.
                    values.put("ativo", false);
                    database.update("tb_profissao", values, null, null);

                    values.clear();
                    // ativo is set once before the loop and stays in values, since each pass only
                    // overwrites id_profissao and nome.
                    values.put("ativo", true);

                    for (int i = 0; i < array.length(); i++) {
                        JsonObject object = array.getJsonObject(i);
                        // The server's id field feeds the id_profissao column.
                        String idProfissao = String.valueOf(object.getInt("id"));
                        String nome = object.getString("nome");

                        values.put("id_profissao", idProfissao);
                        values.put("nome", nome);

                        database.insertWithOnConflict("tb_profissao", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                return result;
            }
        });
    }
}
