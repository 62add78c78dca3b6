/*
 * Reads and writes the app's local SQLite tables through the shared database from AppDatabase: a
 * one-row connection and license record, a list of release versions, and an e-mail configuration
 * kept per user. Every method is static and gets the database on each call. The only shared state
 * is the date formatter, which turns version dates into "yyyy-MM-dd HH:mm:ss" text on save and
 * parses them back on load. Most failures are logged under TAG and swallowed, so callers get null,
 * an empty or partial result, or an unchanged table instead of an exception. The e-mail
 * configuration methods pick their row by the logged user's id, which they read from the app
 * preferences.
 */
package app.store;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.model.LicenseModel;
import br.newm.afvconsorcio.model.ConfiguracaoEmail;
import br.newm.afvconsorcio.model.ReleaseInfo;

import db.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppDataStore {

    /**
     * Log tag used by every catch block in this class.
     */
    public static final String TAG = "a";

    //inserir licença
    public static void saveConexao(LicenseModel c) {
        // tb_conexao holds at most one row as written here, because every save deletes all rows
        // before inserting the new one. The delete and insert run without a transaction, so if the
        // insert fails the table is left empty and the error is only logged.
        SQLiteDatabase db = AppDatabase.getDatabase();
        try {

            ContentValues values = new ContentValues();
            values.put("id_licenca", c.getId_licenca());
            values.put("url_internet", c.getUrl_internet());
            values.put("url_local", c.getUrl_local());
            values.put("data_validade", c.getData_validade());
            values.put("razao_social", c.getRazao_social());
            // The boolean is stored as 1 or 0, which getConexao turns back into a boolean with !=
            // 0.
            values.put("solicita_nome_dispositivo", c.isSolicita_nome_dispositivo());

            db.delete("tb_conexao", null, null);
            db.insert("tb_conexao", null, values);
        } catch (Exception e) {
            Log.e(TAG, "inserirLicenca", e);
        }
    }


    //gets the current savedLicense
    public static LicenseModel getConexao() {
        // Stays null when the table is empty or the query throws, so callers must check for null.
        LicenseModel license = null;
        SQLiteDatabase db = AppDatabase.getDatabase();
        try {
            Cursor c = db.query(
                    "tb_conexao",
                    new String[]{
                            "id_licenca",
                            "url_internet",
                            "url_local",
                            "data_validade",
                            "razao_social",
                            "solicita_nome_dispositivo"
                    }, null, null, null, null, null, null);

            if (c != null) {
                // Only the first row is read, which matches the single row that saveConexao keeps.
                if (c.moveToFirst()) {
                    license = new LicenseModel();
                    license.setId_licenca(c.getInt(c.getColumnIndex("id_licenca")));
                    license.setUrl_internet(c.getString(c.getColumnIndex("url_internet")));
                    license.setUrl_local(c.getString(c.getColumnIndex("url_local")));
                    license.setData_validade(c.getString(c.getColumnIndex("data_validade")));
                    license.setRazao_social(c.getString(c.getColumnIndex("razao_social")));
                    license.setSolicita_nome_dispositivo(c.getInt(c.getColumnIndex("solicita_nome_dispositivo")) != 0);
                }
                c.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "failed to get", e);
        }
        return license;
    }


    /**
     * Removes the saved connection. Unlike the other methods, this one does not catch exceptions.
     */
    public static void clearConexao() {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.delete("tb_conexao", null, null);
    }

    //save versions
    public static void saveVersoes(List<ReleaseInfo> versoes) {
        SQLiteDatabase db = AppDatabase.getDatabase();

        // All inserts share one transaction. If any entry fails, nothing from this call is kept;
        // for example, a version whose update list is empty makes get(0) throw.
        db.beginTransaction();
        try {
            ContentValues valuesVersao = new ContentValues();
            for (ReleaseInfo versao : versoes) {
                // One ContentValues object is reused for every version and cleared on each pass,
                // so no key carries over from the previous version.
                valuesVersao.clear();
                valuesVersao.put("versao", versao.getVersao());
                // Only the first update text of each version is stored, so getVersoes rebuilds
                // each ReleaseInfo with just that one entry.
                valuesVersao.put("descricao", versao.getAtualizacoes().get(0));
                valuesVersao.put("data_versao", dateFormat.format(versao.getData()));
                // A row that conflicts with an existing one under the table's constraints replaces
                // it instead of failing the batch.
                db.insertWithOnConflict("tb_versao", null, valuesVersao, SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "inserirVersoes", ex);
        } finally {
            db.endTransaction();
        }
    }

    //get versions
    public static List<ReleaseInfo> getVersoes() {
        SQLiteDatabase db = AppDatabase.getDatabase();
        List<ReleaseInfo> releases = new ArrayList<>();
        try {
            // Sorting on the text date gives newest first, because the fixed format puts year,
            // month, day, hour, minute and second in order with zero padding.
            Cursor cursor = db.query(
                    "tb_versao",
                    new String[]{
                            "versao",
                            "descricao",
                            "data_versao"
                    }, null, null, null, null, "data_versao desc");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ReleaseInfo releaseInfo = new ReleaseInfo();

                        releaseInfo.setVersao(cursor.getString(cursor.getColumnIndex("versao")));
                        // A malformed stored date makes parse throw. The catch then stops the loop
                        // and returns the versions already added.
                        releaseInfo.setData(dateFormat.parse(cursor.getString(cursor.getColumnIndex("data_versao"))));
                        releaseInfo.addAtualizacao(cursor.getString(cursor.getColumnIndex("descricao")));

                        releases.add(releaseInfo);

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "getVersoes", e);
        }
        return releases;
    }


    /**
     * Locale.US keeps the formatted digits and separators the same on every device locale, so
     * saved text always parses back.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


    /**
     * Always returns a non-null object. Its fields stay at their defaults when no row matches the
     * user or the query fails.
     */
    public static ConfiguracaoEmail getConfiguracao() {
        ConfiguracaoEmail configuracao = new ConfiguracaoEmail();
        SQLiteDatabase db = AppDatabase.getDatabase();
        SharedPreferences preferences = AFVApplication.getPreferences();
        String ID_USER = "29275abebd0118445cac2dac62cf4ff3";
        // A missing preference gives user id 0, which then selects whatever row is stored for id
        // 0.
        int idUserLogged = preferences.getInt(ID_USER, 0);
        try {
            Cursor c = db.query(
                    "tb_configuracao",
                    new String[]{
                            "email_conf",
                            "email_aut",
                            "senha_aut",
                            "host",
                            "porta",
                            "tls"
                    }, "id_usuario = ?", new String[]{
                            String.valueOf(idUserLogged)
                    }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    configuracao.setEmail_conf(c.getString(c.getColumnIndex("email_conf")));
                    configuracao.setEmail_aut(c.getString(c.getColumnIndex("email_aut")));
                    configuracao.setSenha_aut(c.getString(c.getColumnIndex("senha_aut")));
                    configuracao.setHost(c.getString(c.getColumnIndex("host")));
                    configuracao.setPort(c.getInt(c.getColumnIndex("porta")));
                    // saveConfiguracao stores tls as 1 or 0; any other stored value reads as
                    // false.
                    configuracao.setTls(c.getInt(c.getColumnIndex("tls")) == 1);
                }
                c.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "failed to insert", e);
        }
        return configuracao;
    }

    //salvar configuracao
    public static void saveConfiguracao(ConfiguracaoEmail configuracaoEmail) {
        // A null configuration is ignored without logging.
        SQLiteDatabase db = AppDatabase.getDatabase();
        if (configuracaoEmail != null) {
            try {
                SharedPreferences preferences = AFVApplication.getPreferences();
                String ID_USER = "29275abebd0118445cac2dac62cf4ff3";
                int idUserLogged = preferences.getInt(ID_USER, 0);

                ContentValues values = new ContentValues();
                values.put("email_conf", configuracaoEmail.getEmail_conf());
                values.put("email_aut", configuracaoEmail.getEmail_aut());
                values.put("senha_aut", configuracaoEmail.getSenha_aut());
                values.put("host", configuracaoEmail.getHost());
                values.put("porta", configuracaoEmail.getPort());
                values.put("tls", configuracaoEmail.isTls());
                values.put("id_usuario", idUserLogged);


                Cursor cursor = db.query(
                        "tb_configuracao",
                        new String[]{
                                "id_configuracao"
                        }, "id_usuario = ?", new String[]{
                                String.valueOf(idUserLogged)
                        }, null, null, null);

                // the configuration row uses the logged user's id as its own id
                if (cursor.moveToFirst()) {
                    // This update matches on id_configuracao and finds the row only because the
                    // insert branch sets id_configuracao to the same user id that id_usuario
                    // holds.
                    db.update("tb_configuracao", values, "id_configuracao = ?", new String[]{String.valueOf(idUserLogged)});
                } else {
                    // The id is set only when inserting; an update keeps the row's existing id.
                    values.put("id_configuracao", idUserLogged);
                    db.insert("tb_configuracao", null, values);
                }
                cursor.close();

            } catch (Exception e) {
                Log.e(TAG, "setConfiguracoes", e);
            }
        }
    }
}
