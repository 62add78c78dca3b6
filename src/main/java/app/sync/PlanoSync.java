/*
 * Upserts the plan list from a single fetchArray response into tb_plano through
 * DbTransaction.runNamed.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class PlanoSync {
    static Result sync() {
        return DbTransaction.runNamed("getPlanos", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction handle, SQLiteDatabase database) {
                Result result = new Result();
                ContentValues values = new ContentValues();
                JsonArray array = handle.fetchArray();
                if (array == null) {
                    // On a failed fetch the table is left untouched.
                    result.fail("Erro ao sincronizar Planos!");
                }
                else {
                    // Unlike the comprovante and profissão syncs, no row is deactivated first, so
                    // plans missing from the response keep the values they had.
                    for (int i = 0; i < array.length(); i++) {
                        JsonObject object = array.getJsonObject(i);

                        String idPlano = String.valueOf(object.getInt("id_plano"));
                        String codigo = object.getString("codigo");
                        String nome = object.getString("nome");

                        // The same three keys are overwritten for each record, so one
                        // ContentValues serves the whole loop.
                        values.put("id_plano", idPlano);
                        values.put("codigo", codigo);
                        values.put("nome", nome);

                        database.insertWithOnConflict("tb_plano", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                return result;
            }
        });
    }
}
