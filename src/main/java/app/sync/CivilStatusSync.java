/*
 * Mirrors the server's civil-status list into tb_estado_civil within a named DbTransaction. Every
 * local row is first marked inactive, then each returned entry is written back as active,
 * replacing any conflicting row. Entries the server stops sending therefore remain in the table
 * but stay inactive. A null response fails the Result before the table is touched.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class CivilStatusSync {

    static Result syncCivilStatus() {
        return DbTransaction.runNamed("getEstadosCivis", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction transaction, SQLiteDatabase db) {
                Result result = new Result();
                ContentValues values = new ContentValues();
                JsonArray response = transaction.fetchArray();
                JsonObject jsonObject;

                if (response == null) {
                    result.fail("Erro ao sincronizar Estados Civis!");
                    return result;
                }

                values.put("ativo", false);
                db.update("tb_estado_civil", values, null, null);
                values.clear();

                // values is reused across the loop: ativo stays true while id and nome are
                // overwritten on each pass.
                values.put("ativo", true);

                for (int i = 0; i < response.length(); i++) {
                    jsonObject = response.getJsonObject(i);

                    String id = String.valueOf(jsonObject.getInt("id"));
                    String nome = jsonObject.getString("nome");

                    values.put("id_estado_civil", id);
                    values.put("nome", nome);

                    db.insertWithOnConflict("tb_estado_civil", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }

                return result;
            }
        });
    }

}
