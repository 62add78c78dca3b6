/*
 * Downloads products through DbTransaction.run and applies them to tb_produto. The stored sync
 * date for getProdutos is sent as data_hora when one exists. fetchArray is called repeatedly until
 * it returns null or an empty array. Active products replace their whole row, with cache reset to
 * false. Inactive ones only have ativo cleared on a row already present. The number of records
 * handled is returned in the result extras under count.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

import java.util.HashMap;

public class ProdutoSync {
    public static Result sync() {
        DbTransaction handle = null;
        final String dataHora = WebService.getSyncDate("getProdutos");

        if (dataHora != null) {
            HashMap<String, Object> params = new HashMap<String, Object>() {{
                put("data_hora", dataHora);
            }};
            handle = new DbTransaction("getProdutos", params);
        }
        else
            handle = new DbTransaction("getProdutos", null);

        return DbTransaction.run(handle, new DbTransaction.DbOperation() {
            @Override
            public Result perform(DbTransaction handle, SQLiteDatabase database) {
                JsonArray array;
                Result result = new Result();
                ContentValues values = new ContentValues();
                int count = 0;

                // A null array fails the result and ends the loop; an empty one ends it normally.
                do {
                    array = handle.fetchArray();
                    if (array == null) {
                        result.fail("Erro ao sincronizar Produtos!");
                    } else {
                        for (int i = 0; i < array.length(); i++) {
                            JsonObject object = array.getJsonObject(i);

                            boolean ativo = object.getBoolean("ativo");
                            String idProduto = String.valueOf(object.getInt("id_produto"));

                            //region Insert/Update row values
                            values.clear();

                            // Only active records are read beyond id_produto and ativo, so an
                            // inactive record may omit the other fields without failing.
                            if (ativo) {
                                String idTipoProduto = String.valueOf(object.getInt("id_tipo_produto"));
                                String idMarca = String.valueOf(object.getInt("id_marca"));
                                String nome = object.getString("nome");
                                String codigo = object.getString("codigo");
                                String valor = String.valueOf(object.getDouble("valor"));
                                // A null imagem or descricao is stored as empty text.
                                String imagem = object.isNull("imagem") ? "" : object.getString("imagem");
                                String descricao = object.isNull("descricao") ? "" : object.getString("descricao");

                                values.put("id_produto", idProduto);
                                values.put("id_tipo_produto", idTipoProduto);
                                values.put("id_marca", idMarca);
                                values.put("nome", nome);
                                values.put("codigo", codigo);
                                values.put("valor", valor);
                                values.put("imagem", imagem);
                                values.put("descricao", descricao);
                                values.put("cache", false);
                            }

                            // For an inactive product, values holds only ativo. The update below
                            // therefore changes that single column, and it touches no row when the
                            // id is not stored locally.
                            values.put("ativo", ativo);
                            //endregion

                            //region Insert/Update
                            if (ativo)
                                database.insertWithOnConflict("tb_produto", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                            else
                                database.update("tb_produto", values, "id_produto = ?", new String[]{idProduto});
                            //endregion

                            count++;
                        }
                    }
                } while ((array != null) && (array.length() > 0));

                // count includes active and inactive records across all pages. For example, pages
                // of 3 and 2 records followed by an empty page give 5. It is set even when the
                // result failed.
                result.extras.put("count", count);

                return result;
            }
        });
    }
}
