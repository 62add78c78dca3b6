/*
 * Downloads partner notifications and stores them in tb_parceiro_notificacao inside one
 * transaction, updating rows whose id_notificacao already exists and inserting the rest. Unlike
 * the DbTransaction-based syncs, it records no sync date.
 */
package app.sync;

import android.database.sqlite.SQLiteDatabase;

import db.AppDatabase;
import json.JsonArray;
import json.JsonObject;

public class NotificationSync {

    public static Result syncNotifications() {
        Result result = new Result();

        JsonObject response = WebService.requestObject("getParceiroNotificacao.php", null);

        // The reply must be non-null, have ok set to true and contain dados; anything else fails
        // without touching the database.
        if (response == null || !response.getBoolean("ok") || !response.has("dados")) {
            result.fail("Erro ao carregar Mensagens!");
        } else {
            SQLiteDatabase db = AppDatabase.getDatabase();
            db.beginTransaction();
            try {
                JsonArray dados = response.getArray("dados");
                for (int i = 0; i < dados.length(); i++) {
                    JsonObject notificacao = dados.getObject(i);
                    int idNotificacao = notificacao.getInt("id_notificacao");

                    int usuarioId = notificacao.getInt("id_usuario");
                    String titulo = notificacao.getString("titulo");
                    String descricao = notificacao.getString("descricao");
                    Boolean lida = notificacao.getBoolean("lida");
                    String dataHora = notificacao.getString("data_hora");

                    AppDatabase.ContentValuesBuilder cv = new AppDatabase.ContentValuesBuilder();
                    cv.putInteger("id_usuario", usuarioId);
                    cv.putString("titulo", titulo);
                    cv.putString("descricao", descricao);
                    cv.putBoolean("lida", lida);
                    cv.putString("data_hora", dataHora);

                    // Tenta atualizar a notificação
                    int rowsAffected = db.update("tb_parceiro_notificacao", cv.getValues(), "id_notificacao = ?", new String[]{String.valueOf(idNotificacao)});

                    if (rowsAffected == 0) {
                        // Não atualizou nenhuma linha, então insere
                        cv.putInteger("id_notificacao", idNotificacao);
                        // Reached only when no row has this id, which is why the id is added to
                        // the values just before the insert.
                        db.insertWithOnConflict("tb_parceiro_notificacao ", null, cv.getValues(), SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } catch (RuntimeException e) {
                // Marks the failure so the finally block rolls back, then rethrows, so callers get
                // the exception rather than a Result.
                result.fail("Erro ao carregar Mensagens!");
                throw e;
            } finally {
                if (result.isSuccess()) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
            }
        }

        return result;
    }
}
