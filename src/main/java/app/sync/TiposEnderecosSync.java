/*
 * Syncs the address types inside a named DbTransaction. All rows of tb_tipo_endereco are first set
 * inactive. Then each type from the server is upserted as active, with its name and
 * tipo_comercial. Types that are no longer sent stay inactive, and a null response changes
 * nothing.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class TiposEnderecosSync {

    static Result sync() {

        return DbTransaction.runNamed("getTiposEnderecos", (dbTransaction, database) -> {

            Result result = new Result();
            ContentValues cv = new ContentValues();
            JsonArray jsonArray = dbTransaction.fetchArray();

            if (jsonArray == null) {

                result.fail("Erro ao sincronizar Tipos de Endereços!");

            } else {

                // Deactivates every type; the ones sent by the server are reactivated below
                cv.put("ativo", false);

                // The update has no where clause, so it reaches every row, including types the
                // server still sends.
                database.update("tb_tipo_endereco",
                        cv, null, null);

                cv.clear();
                // The inactive flag is replaced, and each row below overwrites the other three
                // columns.
                cv.put("ativo", true);

                for (int i = 0; i < jsonArray.length(); i++) {

                    JsonObject jsonObject = jsonArray.getObject(i);

                    // The server's id field is stored as text in id_tipo_endereco.
                    String id_tipo_endereco = String.valueOf(jsonObject.getInt("id"));
                    String nome = jsonObject.getString("nome");
                    int tipo_comercial = jsonObject.getInt("tipo_comercial");


                    cv.put("id_tipo_endereco", id_tipo_endereco);
                    cv.put("nome", nome);
                    cv.put("tipo_comercial", tipo_comercial);


                    database.insertWithOnConflict("tb_tipo_endereco", null,
                            cv, SQLiteDatabase.CONFLICT_REPLACE);

                }

            }

            return result;

        });

    }

}
