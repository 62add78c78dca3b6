/*
 * Downloads the brand list and upserts it into tb_marca inside one database transaction; on
 * success, DbTransaction records the sync date under "getMarcas".
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class BrandSync {
    static Result syncBrands() {
        return DbTransaction.runNamed("getMarcas", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction transaction, SQLiteDatabase db) {
                Result result = new Result();
                ContentValues cv = new ContentValues();

                // Fetches a single page of at most defaultLimit rows, starting at offset 0.
                JsonArray response = transaction.fetchArray();

                // A null response marks failure, which rolls back the transaction and skips saving
                // the sync date.
                if (response == null) {
                    result.fail("Erro ao sincronizar Marcas!");
                } else {
                    for (int i = 0; i < response.length(); i++) {
                        JsonObject row = response.getObject(i);

                        String idMarca = String.valueOf(row.getInt("id_marca"));
                        String nome = row.getString("nome");

                        cv.put("id_marca", idMarca);
                        cv.put("nome", nome);

                        // CONFLICT_REPLACE replaces any existing row that clashes on a unique key,
                        // so a re-sync overwrites brands instead of failing; the reused
                        // ContentValues has both keys overwritten on every row.
                        db.insertWithOnConflict("tb_marca", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                return result;
            }
        });
    }
}
