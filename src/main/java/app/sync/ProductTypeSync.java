/*
 * Refreshes the local product-type table from the server inside a DbTransaction named
 * getTiposProdutos. When an array arrives, types that no product row references are deleted and
 * the remaining rows are marked inactive. Each returned type is then upserted as active. A missing
 * array fails the Result and leaves the table unchanged.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class ProductTypeSync {

    static Result syncProductTypes() {
        return DbTransaction.runNamed("getTiposProdutos", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction tx, SQLiteDatabase db) {
                Result result = new Result();
                ContentValues cv = new ContentValues();
                JsonArray v = tx.fetchArray();

                if (v == null) {
                    result.fail( "Erro ao sincronizar Tipos de Produtos!");

                } else {

                    // Removendo os tipos de produto que não possuem produtos
                    db.delete(
                        "tb_tipo_produto",
                            "id_tipo_produto NOT IN (SELECT id_tipo_produto FROM tb_produto)",
                            null
                    );
                    // Runs after the delete, so the rows left inactive are types still referenced
                    // in tb_produto but absent from the response. For example, a referenced type 3
                    // missing from the response stays with ativo false instead of being removed.
                    cv.put("ativo", false);
                    db.update("tb_tipo_produto", cv, null , null);
                    cv.clear();
                    // The reused cv keeps ativo true for every upsert, while id and name are
                    // replaced on each row.
                    cv.put("ativo", true);

                    for (int i = 0; i < v.length(); i++) {
                        JsonObject o = v.getJsonObject(i);
                        String idTipoProduto = String.valueOf(o.getInt("id"));
                        String nome = o.getString("nome");

                        cv.put("id_tipo_produto", idTipoProduto);
                        cv.put("nome", nome);
                        db.insertWithOnConflict("tb_tipo_produto",
                                null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                return result;
            }
        });
    }


}
