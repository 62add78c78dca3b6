/*
 * Pulls sale-plan facility texts within a named DbTransaction and maps each item to a local plan
 * by looking up tb_plano by its codigo_plano_venda; items whose code isn't found are skipped. For
 * an active item, the plan's group text is replaced and saveFacilityText replaces its
 * per-product-type text. For an inactive item, every row of that plan is removed from both tables.
 * A null response fails the Result without writing.
 */
package app.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class FacilitiesSync {

    static Result syncFacilities() {
        return DbTransaction.runNamed("getCaractFacilidades", new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction transaction, SQLiteDatabase database) {
                Result result = new Result();
                ContentValues saveValues = new ContentValues();
                JsonArray jsArray;
                JsonObject jsonObject;
                int idPlan;
                String cod_plano = null;
                String text;
                boolean isActive;
                Cursor cursor;

                jsArray = transaction.fetchArray();

                if (jsArray == null) {
                    result.fail("Erro ao sincronizar Facilidades!");
                    return result;
                }

                for (int i = 0; i < jsArray.length(); i++) {
                    jsonObject = jsArray.getJsonObject(i);

                    cod_plano = jsonObject.getString("codigo_plano_venda");
                    text = jsonObject.getString("texto");
                    isActive = jsonObject.getBoolean("ativo");

                    // Reset per item so a failed lookup leaves 0 and skips the item instead of
                    // reusing the previous plan's id.
                    idPlan = 0;
                    cursor = database.rawQuery("SELECT id_plano FROM tb_plano WHERE codigo = ?", new String[]{cod_plano});
                    if (cursor != null) {
                        if (cursor.moveToFirst())
                            idPlan = cursor.getInt(cursor.getColumnIndex("id_plano"));
                        cursor.close();
                    }

                    if (idPlan > 0) {
                        if (isActive) {
                            // Deleting by plan first leaves one group row per plan; if several
                            // active items share a plan, the last one's texto wins.
                            database.delete("tb_caracteristicas_facilidades_grupo", "id_plano = ? ", new String[]{String.valueOf(idPlan)});

                            saveValues.put("id_plano", idPlan);
                            saveValues.put("texto", text);

                            database.insertWithOnConflict("tb_caracteristicas_facilidades_grupo", null, saveValues, SQLiteDatabase.CONFLICT_REPLACE);
                            saveFacilityText(jsonObject, database, idPlan);
                        } else {
                            database.delete("tb_caracteristicas_facilidades_grupo", "id_plano = ? ", new String[]{String.valueOf(idPlan)});
                            // Unlike saveFacilityText, this drops the texts of every product type
                            // of the plan.
                            database.delete("tb_texto_facilidades_grupo", "id_plano = ? ", new String[]{String.valueOf(idPlan)});
                        }
                    }

                }

                return result;
            }
        });
    }

    /**
     * Replaces the text of one plan and product type pair. Only the row matching both is deleted,
     * so other product types of the same plan keep their texts; then the item's texto is inserted
     * with its codigo_tipo_produto.
     */
    public static void saveFacilityText(JsonObject item, SQLiteDatabase database, int idPlan) {

        ContentValues saveValues = new ContentValues();

        database.delete("tb_texto_facilidades_grupo", "id_plano = ? AND cod_tipo_produto = ?", new String[]{String.valueOf(idPlan), String.valueOf(item.getString("codigo_tipo_produto"))});

        saveValues.put("id_plano", idPlan);
        saveValues.put("texto", item.getString("texto"));
        saveValues.put("cod_tipo_produto", item.getString("codigo_tipo_produto"));

        database.insertWithOnConflict("tb_texto_facilidades_grupo", null, saveValues, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
