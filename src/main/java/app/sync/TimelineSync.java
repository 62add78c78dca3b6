/*
 * Loads one page of timeline messages from getTimeline, starting at the given offset, and merges
 * them into tb_timeline within one SQLite transaction. Each message updates its row when the id
 * already exists and is inserted otherwise. Any runtime failure while writing rolls back the whole
 * page and is rethrown to the caller.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;

import db.AppDatabase;

import java.util.HashMap;

import json.JsonArray;
import json.JsonObject;

public class TimelineSync {

    public static Result loadTimeline (final int offset, Boolean notified) {

        Result result = new Result();

        JsonObject obj = WebService.requestObject("getTimeline", new HashMap<String, Object>() {{
            put("offset", offset);
        }});

        // A response without an itens array is treated as a failed request, so nothing is written.
        if (obj == null || !obj.getBoolean("ok") || !obj.has("itens")) {

            result.fail("Erro ao carregar Mensagens!");

        } else {

            SQLiteDatabase database = AppDatabase.getDatabase();
            // Every write for this page shares this transaction. It commits only if the finally
            // block marks it successful.
            database.beginTransaction();

            try {

                JsonArray itens = obj.getArray("itens");

                for (int i = 0; i < itens.length(); i++) {
                    JsonObject jsonObject = itens.getObject(i);

                    int id_mensagem = jsonObject.getInt("id_mensagem");
                    String nome = jsonObject.getString("nome");
                    String foto = jsonObject.optString("foto");
                    String data_hora = jsonObject.getString("data_hora");
                    String data_hora_txt = jsonObject.getString("data_hora_txt");
                    String texto = jsonObject.optString("texto");
                    String tipo = jsonObject.optString("tipo");
                    String link = jsonObject.optString("link");
                    int likes = jsonObject.optInt("likes");
                    // liked falls back to false when the field is missing.
                    boolean liked = jsonObject.optBooleanOrDefault("liked", false);

                    AppDatabase.ContentValuesBuilder cv = new AppDatabase.ContentValuesBuilder();

                    cv.putInteger("id_mensagem", id_mensagem);
                    cv.putString("nome", nome);
                    cv.putString("foto", foto);
                    cv.putString("data_hora", data_hora);
                    cv.putString("data_hora_txt", data_hora_txt);
                    cv.putString("texto", texto);
                    cv.putString("tipo", tipo);
                    cv.putString("link", link);
                    cv.putInteger("likes", likes);
                    cv.putBoolean("liked", liked);

                    // When no flag is given, notificado is left out of the update, so an existing
                    // row keeps its stored flag.
                    if (notified != null) {
                        cv.putBoolean("notificado", notified);
                    }

                    // Updates an existing message; inserts it when it is new
                    int rowsUpdated = database.update("tb_timeline", cv.getValues(),
                            "id_mensagem = ?", new String[] {String.valueOf(id_mensagem)});

                    if (rowsUpdated == 0) {
                        // A new row always gets notificado set here, even when it was skipped
                        // above.
                        cv.putBoolean("notificado", notified);

                        database.insertWithOnConflict("tb_timeline", null,
                                cv.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

            } catch (RuntimeException e) {
                result.fail("Erro ao carregar Mensagens!");
                // The exception is rethrown after the failure is recorded, so the caller still
                // sees it.
                throw e;
            } finally {
                // An exception thrown by the loop fails the result above, which skips the commit
                // and rolls everything back.
                if (result.isSuccess()) {
                    database.setTransactionSuccessful();
                }

                // endTransaction runs on every path. It commits if setTransactionSuccessful was
                // called and rolls back otherwise.
                database.endTransaction();
            }

        }

        return result;

    }

}
