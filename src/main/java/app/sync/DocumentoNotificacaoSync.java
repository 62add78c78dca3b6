/*
 * Downloads the document-status notifications for the stored user and writes them into the local
 * notifications table in one transaction. The request carries only the user id. The response's
 * "dados" array is walked in order, and each item is updated in place or inserted by its status
 * id. The returned Result tells the caller whether the rows were saved.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;

import br.newm.afvconsorcio.app.AFVApplication;

import db.AppDatabase;

import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

/**
 * Has only a static method and keeps no state between calls.
 */
public class DocumentoNotificacaoSync {

    /**
     * Upserts each received notification by id_status_documento. It fails only when the response
     * is missing, not ok, or lacks "dados".
     */
    public static Result fetchNotifications() {
        Result result = new Result();
        // The user id falls back to 0 when not stored.
        final int userId = AFVApplication.getPreferences().getInt("29275abebd0118445cac2dac62cf4ff3", 0);
        JsonObject response = WebService.requestObject("getDocAtualizadosNotificacao.php",
            new HashMap<String, Object>() {{
                // Double-brace initialisation builds an anonymous HashMap subclass holding the
                // single request parameter.
                put("id_usuario", userId);
            }}
        );
        // A null response, ok false or a missing array all fail the same way, and nothing is
        // written.
        if (response != null && response.getBoolean("ok") && response.has("dados")) {
            SQLiteDatabase db = AppDatabase.getDatabase();
            // One transaction covers the whole array: either every item is saved or, on an
            // exception, none is.
            db.beginTransaction();
            try {
                JsonArray items = response.getArray("dados");
                // Items are handled in array order. If an id repeats within one response, its last
                // occurrence wins, because the later update overwrites the earlier row.
                for (int index = 0; index < items.size(); index++) {
                    JsonObject item = items.getObject(index);
                    int idStatusDocumento = item.getInt("id_status_documento");
                    int numeroContrato = item.getInt("numero_contrato");
                    String nomeFase = item.getString("nome_fase");
                    String observacao = item.getString("observacao");
                    Boolean lida = item.getBoolean("lida");
                    String dataHoraNotificacao = item.getString("data_hora_notificacao");

                    AppDatabase.ContentValuesBuilder contentValues = new AppDatabase.ContentValuesBuilder();
                    contentValues.putInteger("numero_contrato", numeroContrato);
                    contentValues.putString("nome_fase", nomeFase);
                    contentValues.putString("observacao", observacao);
                    contentValues.putBoolean("lida", lida);
                    contentValues.putString("data_hora_notificacao", dataHoraNotificacao);

                    // Update first; insert only when no row has this id, so existing rows keep any
                    // columns not set here.
                    int rowsAffected = db.update("tb_documento_notificacao",
                            contentValues.getValues(),
                            "id_status_documento = ?",
                            new String[] { String.valueOf(idStatusDocumento) });
                    if (rowsAffected == 0) {
                        // The key is added only for the insert, since the update matches on it in
                        // the WHERE clause.
                        contentValues.putInteger("id_status_documento", idStatusDocumento);
                        db.insertWithOnConflict("tb_documento_notificacao ",
                            null, contentValues.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (RuntimeException e) {
                result.fail("Erro ao carregar Mensagens!");
                // The exception is rethrown after the result is failed, so the caller receives the
                // exception rather than the Result; the finally still ends the transaction first.
                throw e;
            } finally {
                // An exception fails the result above, which rolls back every row from this
                // response.
                if (result.isSuccess()) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
        } else {
            result.fail("Erro ao carregar Mensagens!");
        }
        return result;
    }
}
