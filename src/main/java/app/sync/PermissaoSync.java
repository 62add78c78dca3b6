/*
 * Replaces the local permission list with the one returned by the getPermissoes service, inside a
 * DbTransaction.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class PermissaoSync {
    static Result syncPermissoes() {
        return DbTransaction.runNamed("getPermissoes", (transaction, database) -> {
            // The table is cleared before the fetch, so when the response is null the table is
            // left empty within this transaction and the result fails.
            database.delete("tb_permissao", null, null);
            Result result = new Result();
            JsonObject record;
            JsonArray array = transaction.fetchArray();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    record = array.getObject(i);
                    String permissao = record.getString("permissao");
                    ContentValues values = new ContentValues();
                    values.put("permissao", permissao);
                    database.insertWithOnConflict("tb_permissao", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else
                result.fail("Erro ao sincronizar Permissões!");
            return result;
        });
    }
}
