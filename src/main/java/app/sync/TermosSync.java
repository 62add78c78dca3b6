/*
 * Fetches the terms list through a named DbTransaction and stores each term text in tb_termo,
 * replacing any row it conflicts with. A null response fails the result and writes nothing.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

public class TermosSync {

    public static Result sync() {

        return DbTransaction.runNamed("getTermos", (dbTransaction, database) -> {

            Result result = new Result();
            JsonArray jsonArray = dbTransaction.fetchArray();

            if (jsonArray == null) {

                result.fail("Erro ao sincronizar Termos!");

            } else {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JsonObject jsonObject = jsonArray.getObject(i);

                    String termo = jsonObject.getString("termo");

                    // Each term gets a fresh ContentValues. Only termo is set, so any other
                    // columns of a new row take their table defaults.
                    ContentValues cv = new ContentValues();

                    cv.put("termo", termo);

                    database.insertWithOnConflict("tb_termo", null,
                            cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }

            return result;

        });

    }

}
