/*
 * Refreshes the local bank table from the getBancos service inside one DbTransaction. Every
 * existing bank is first marked inactive, then each bank in the response is written with ativo
 * true, replacing any row with the same key. Banks that are missing from the response stay in
 * tb_banco but are left inactive.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import json.JsonArray;
import json.JsonObject;

class BancoSync {
    static Result syncBancos() {
        return DbTransaction.runNamed("getBancos", (transaction, database) -> {
            Result result = new Result();
            ContentValues values = new ContentValues();
            JsonArray array = transaction.fetchArray();
            if (array != null) {
                // Deactivation happens only after a successful fetch, so a failed request leaves
                // the current active flags untouched.
                values.put("ativo", false);
                database.update("tb_banco", values, null, null);
                // ativo stays true in values for every insert below, because the loop only
                // overwrites the other keys.
                values.clear();
                values.put("ativo", true);

                JsonObject record;
                String id_banco, codigo_banco, nome_banco,
                        sn_informa_tipo_operacao, qt_numeros_tipo_operacao, qt_numeros_conta,
                        qt_numeros_digito_conta, qt_numeros_agencia, qt_numeros_digito_agencia;
                // Each row is written with CONFLICT_REPLACE, so a bank already stored is replaced
                // by the server's version and reactivated.
                for (int i = 0; i < array.length(); i++) {
                    record = array.getObject(i);

                    id_banco = String.valueOf(record.getInt("id_banco"));
                    codigo_banco = record.getString("codigo_banco");
                    nome_banco = record.getString("nome_banco");
                    sn_informa_tipo_operacao = record.getString("sn_informa_tipo_operacao");
                    qt_numeros_tipo_operacao = record.getString("qt_numeros_tipo_operacao");
                    qt_numeros_conta = record.getString("qt_numeros_conta");
                    qt_numeros_digito_conta = record.getString("qt_numeros_digito_conta");
                    qt_numeros_agencia = record.getString("qt_numeros_agencia");
                    qt_numeros_digito_agencia = record.getString("qt_numeros_digito_agencia");

                    values.put("id_banco", id_banco);
                    values.put("codigo_banco", codigo_banco);
                    values.put("nome_banco", nome_banco);
                    values.put("sn_informa_tipo_operacao", sn_informa_tipo_operacao);
                    values.put("qt_numeros_tipo_operacao", qt_numeros_tipo_operacao);
                    values.put("qt_numeros_conta", qt_numeros_conta);
                    values.put("qt_numeros_digito_conta", qt_numeros_digito_conta);
                    values.put("qt_numeros_agencia", qt_numeros_agencia);
                    values.put("qt_numeros_digito_agencia", qt_numeros_digito_agencia);


                    database.insertWithOnConflict("tb_banco", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            } else
                result.fail("Erro ao sincronizar os Bancos!");
            return result;
        });
    }
}
