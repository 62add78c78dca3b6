/*
 * Downloads the probable contemplated quotas page by page and upserts each one into
 * tb_provaveis_contemplados inside a single DbTransaction. When AssembleiaSync holds a dataHora,
 * it is sent as data_hora, and otherwise no parameters go out. Numeric fields are turned into
 * strings before they are stored.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

import json.JsonArray;
import json.JsonObject;

class ProvaveisContempladosSync {

    static Result syncProvaveisContemplados() {

        // Stays null when no timestamp is set, so the transaction is built with no parameters.
        HashMap<String, Object> params = null;

        if (AssembleiaSync.dataHora != null) {
            params = new HashMap<String, Object>() {{
                put("data_hora", AssembleiaSync.dataHora);
            }};
        }

        return DbTransaction.run(new DbTransaction("getProvaveisContemplados", params), (dbTransaction, database) -> {
            Result result = new Result();
            // One ContentValues object is reused for every row. Each row sets all six columns, so
            // no value carries over from the previous row.
            ContentValues cv = new ContentValues();
            JsonArray jsonArray;

            // Keeps fetching pages until the server returns an empty one
            do {
                jsonArray = dbTransaction.fetchArray();

                // A null page fails the result and also ends the loop, because the while condition
                // needs a non-null array.
                if (jsonArray == null) {
                    result.fail("Erro ao sincronizar Provaveis Contemplados!");
                } else {

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JsonObject jsonObject = jsonArray.getObject(i);

                        String id_provaveis_contemplados = String.valueOf(jsonObject.getInt("id"));
                        String grupo = jsonObject.getString("grupo");
                        String cota = String.valueOf(jsonObject.getInt("cota"));
                        String modalidade = jsonObject.getString("modalidade_lance");
                        // The percentage is stored as Java's double text, so 12.5 becomes "12.5"
                        // and 30 becomes "30.0".
                        String lance = String.valueOf(jsonObject.getDouble("percentual"));
                        String data = jsonObject.getString("data_contemplacao");


                        cv.put("id_provaveis_contemplados", id_provaveis_contemplados);
                        cv.put("grupo", grupo);
                        cv.put("cota", cota);
                        cv.put("modalidade", modalidade);
                        cv.put("lance", lance);
                        cv.put("data", data);


                        // CONFLICT_REPLACE removes any row that breaks a uniqueness constraint and
                        // inserts this one, so a quota sent again overwrites the stored copy.
                        database.insertWithOnConflict("tb_provaveis_contemplados", null,
                                cv, SQLiteDatabase.CONFLICT_REPLACE);

                    }
                }

            }
            while(jsonArray != null && jsonArray.length() > 0);

            return result;

        });

    }

}
