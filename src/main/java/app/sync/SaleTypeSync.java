/*
 * Upserts sale types from the server into tb_tipo_venda inside a DbTransaction named
 * getTiposVenda. Unlike the phone and product type syncs, nothing is deactivated or deleted first,
 * so local rows missing from the response stay as they were.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class SaleTypeSync {

    static Result syncSaleTypes() {
        return DbTransaction.runNamed("getTiposVenda", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction tx, SQLiteDatabase db) {
                Result result = new Result();
                ContentValues cv = new ContentValues();
                JsonArray v = tx.fetchArray();

                // A null array fails the Result with no database change, while an empty array
                // succeeds and changes nothing.
                if (v == null) {
                    result.fail( "Erro ao sincronizar Tipos de Venda!");

                } else {
                    for (int i = 0; i < v.length(); i++) {
                        JsonObject o = v.getJsonObject(i);
                        // The id comes from the id_tipo_venda key rather than id as in the other
                        // type syncs. It is stored as text along with codigo and nome.
                        String id_tipo_venda = String.valueOf(o.getInt("id_tipo_venda"));
                        String codigo = o.getString("codigo");
                        String nome = o.getString("nome");

                        cv.put("id_tipo_venda", id_tipo_venda);
                        cv.put("codigo", codigo);
                        cv.put("nome", nome);
                        db.insertWithOnConflict("tb_tipo_venda", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                return result;
            }
        });
    }
}
