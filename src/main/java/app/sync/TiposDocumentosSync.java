/*
 * Syncs the supplementary document types inside a named DbTransaction. It first marks every stored
 * type inactive, then upserts each type from the server as active. Types the server no longer
 * sends stay in the table but remain inactive. A null response fails the result before any row is
 * touched.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class TiposDocumentosSync {

    static Result sync() {

        return DbTransaction.runNamed("getTiposDocumentosComplementares", (dbTransaction, database) -> {

            Result result = new Result();
            ContentValues cv = new ContentValues();
            JsonArray jsonArray = dbTransaction.fetchArray();

            if (jsonArray == null) {

                result.fail("Erro ao sincronizar Tipos de Documentos Complementares!");

            } else {

                // Deactivates every type; the ones sent by the server are reactivated below
                cv.put("ativo", false);

                // A null where clause updates every row of the table.
                database.update("tb_cliente_tipo_documento_complementar",
                        cv, null, null);

                // Clearing drops the false flag, so the same values can carry ativo true together
                // with the per-row columns that each pass overwrites.
                cv.clear();
                cv.put("ativo", true);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JsonObject jsonObject = jsonArray.getObject(i);

                    String id_tipo_documento = String.valueOf(jsonObject.getInt("id_tipo_documento"));
                    String descricao = jsonObject.getString("descricao");
                    String tipo_pessoa = jsonObject.getString("tipo_pessoa");

                    cv.put("id_tipo_documento", id_tipo_documento);
                    cv.put("descricao", descricao);
                    cv.put("tipo_pessoa", tipo_pessoa);


                    // Replacing on conflict overwrites a type already stored and makes it active
                    // again.
                    database.insertWithOnConflict("tb_cliente_tipo_documento_complementar", null,
                            cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            return result;

        });

    }

}
