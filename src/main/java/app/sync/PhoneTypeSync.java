/*
 * Refreshes the local phone-type table from the server inside a DbTransaction named
 * getTiposTelefone. The returned Result fails only when no array was fetched. Every existing row
 * is first marked inactive, then each returned type is upserted as active. Types the server no
 * longer sends therefore stay in the table but inactive.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class PhoneTypeSync {

    static Result syncPhoneTypes() {
        return DbTransaction.runNamed("getTiposTelefone", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction tx, SQLiteDatabase db) {
                Result result = new Result();
                ContentValues cv = new ContentValues();
                JsonArray v = tx.fetchArray();

                if (v == null) {
                    result.fail( "Erro ao sincronizar Tipos de Telefones!");
                } else {
                    // Example: local rows 1, 2 and 6 with a response holding 1 and 6 leave row 2
                    // with ativo false, and an empty response deactivates every row.
                    cv.put("ativo", false);
                    db.update("tb_tipo_telefone", cv, null, null);

                    cv.clear();
                    // ativo stays set across iterations because cv is reused, while id and name
                    // are overwritten for each row. CONFLICT_REPLACE replaces an existing row
                    // whose key conflicts with the new one.
                    cv.put("ativo", true);

                    for (int i = 0; i < v.length(); i++) {
                        JsonObject o = v.getJsonObject(i);
                        String id_tipo_telefone = String.valueOf(o.getInt("id"));
                        String nome = o.getString("nome");

                        cv.put("id_tipo_telefone", id_tipo_telefone);
                        cv.put("nome", nome);
                        db.insertWithOnConflict("tb_tipo_telefone", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }

                }

                return result;
            }
        });
    }


}
