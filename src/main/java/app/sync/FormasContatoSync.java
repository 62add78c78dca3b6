/*
 * Resyncs the local tb_forma_contato table from a remote array inside a DbTransaction run under
 * the name getFormasContato. The operation first marks every row inactive and then writes each
 * returned entry as active, so only entries in the latest reply stay active.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class FormasContatoSync {

  static Result syncFormasContato() {
    String operationName = "getFormasContato";

    DbTransaction.DbOperation operation = new DbTransaction.DbOperation() {
      @Override
      public Result perform(DbTransaction dbTransaction, SQLiteDatabase sqLiteDatabase) {
        Result result = new Result();
        ContentValues cv = new ContentValues();
        JsonArray formasContato = dbTransaction.fetchArray();
        // With no array the table is left untouched and the Result carries the failure.
        if (formasContato == null) {
          result.fail("Erro ao sincronizar Formas de Contato!");
        } else {
          // Deactivate every entry, then re-insert the ones returned as active
          cv.put("ativo", false);
          sqLiteDatabase.update("tb_forma_contato", cv, null, null);
          cv.clear();
          for (int i = 0; i < formasContato.length(); i++) {
            JsonObject formaContato = formasContato.getJsonObject(i);
            String id_forma_contato = String.valueOf(formaContato.getInt("id_forma_contato"));
            String descricao = formaContato.getString("descricao");
            cv.put("id_forma_contato", id_forma_contato);
            cv.put("descricao", descricao);
            cv.put("ativo", true);
            // Conflict value 5 is SQLiteDatabase.CONFLICT_REPLACE, so an existing id is
            // overwritten and no duplicate row is added. The same ContentValues is reused, and
            // each pass overwrites its three keys.
            sqLiteDatabase.insertWithOnConflict("tb_forma_contato", null, cv, 5);
          }
        }
        return result;
      }
    };

    return DbTransaction.runNamed(operationName, operation);
  }
}
