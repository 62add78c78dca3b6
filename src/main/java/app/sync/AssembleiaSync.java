/*
 * Synchronises assemblies and then their pedras chave from the web service into local SQLite
 * tables, each step inside a DbTransaction run. syncAssembleias reads one page of assemblies,
 * passes each one to excluirAssembleias and inserts only the active ones. When that succeeds it
 * calls syncPedrasChave, which pages through results and stores only those whose assembly exists
 * in tb_assembleia. The static dataHora carries the last sync date from the first step to the
 * second.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.model.AssemblyModel;
import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

class AssembleiaSync {
    /**
     * Set by syncAssembleias and read by syncPedrasChave. When it is null, both requests are sent
     * without a data_hora parameter.
     */
    public static String dataHora = "";

    static Result syncAssembleias() {
        dataHora = WebService.getSyncDate("getAssembleias");
        HashMap params = null;
        if (dataHora != null) {
            params = new HashMap<String, Object>() {{
                put("data_hora", dataHora);
            }};
        }
        DbTransaction t = new DbTransaction("getAssembleias", params);
        return DbTransaction.run(t, (transaction, database) -> {
            Result result = new Result();
            ContentValues values = new ContentValues();
            // Fetches a single page, whose size comes from preferences and falls back to
            // WebService.defaultLimit. There is no paging loop here, unlike syncPedrasChave, so
            // items beyond that page are not read in this run.
            JsonArray array = transaction.fetchArrayPage(AFVApplication
                    .getPreferences().getInt("4328ef56a27dead11f69a336abc9548a", WebService.defaultLimit));

            if (array != null) {
                JsonObject record;
                String id_assembleia, video, data;
                for (int i = 0; i < array.length(); i++) {
                    record = array.getObject(i);

                    id_assembleia = String.valueOf(record.getInt("id_assembleia"));
                    video = !record.isNull("link_video") ?
                            record.getString("link_video") : "";
                    data = record.getString("data_assembleia");
                    Boolean ativo = record.getBoolean("ativo");

                    // Called for every item before the active check, so inactive items still go
                    // through excluirAssembleias, but only active ones are inserted.
                    new AssemblyModel().excluirAssembleias(id_assembleia, data);
                    if (ativo) {
                        // values is reused across iterations, and each put overwrites the same
                        // three keys, so no column from an earlier row leaks into the next one.
                        values.put("id_assembleia", id_assembleia);
                        values.put("video", video);
                        values.put("data", data);
                        database.insertWithOnConflict("tb_assembleia", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            } else
                result.fail("Erro ao sincronizar Assembleias!");

            // The pedras chave step runs only after the assemblies step succeeds, and its Result
            // replaces this one.
            if (result.isSuccess()) result = syncPedrasChave();
            return result;
        });
    }

    private static Result syncPedrasChave() {
        final HashMap params = dataHora != null ? new HashMap<String, Object>() {{
            put("data_hora", dataHora);
        }} : null;

        DbTransaction t = new DbTransaction("getPedrasChave", params);
        return DbTransaction.run(t, (transaction, database) -> {
            Result result = new Result();
            ContentValues values = new ContentValues();
            JsonArray array;
            // Keeps fetching pages until the server returns an empty page. A null page marks the
            // result as failed and also ends the loop through the while condition.
            do {
                array = transaction.fetchArray();
                if (array != null) {
                    JsonObject record;
                    String id_assembleia, bloco, grupo, pedra_chave;
                    Cursor cursor;
                    for (int i = 0; i < array.length(); i++) {
                        record = array.getObject(i);

                        id_assembleia = String.valueOf(record.getInt("id_assembleia"));
                        bloco = String.valueOf(record.getInt("bloco"));
                        grupo = String.valueOf(record.getInt("grupo"));
                        pedra_chave = record.getString("pedra_chave");

                        // SE O ID DA ASSEMBLEIA ESTÁ NA TB_ASSEMBLEIA
                        cursor = database.rawQuery("SELECT 1 FROM tb_assembleia WHERE id_assembleia = ?",
                                new String[]{id_assembleia});
                        // A result whose assembly is not in tb_assembleia is skipped without
                        // error, for example one whose assembly was inactive and so was not
                        // inserted above.
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                values.put("id_assembleia", id_assembleia);
                                values.put("bloco", bloco);
                                values.put("grupo", grupo);
                                values.put("pedra_chave", pedra_chave);
                                database.insertWithOnConflict("tb_assembleia_resultado", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            }
                            cursor.close();
                        }
                    }
                } else
                    result.fail("Erro ao sincronizar Pedras Chave!");
            }
            while (array != null && array.length() > 0);
            return result;
        });
    }
}
