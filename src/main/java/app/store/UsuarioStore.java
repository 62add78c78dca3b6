/*
 * Records known user logins in tb_usuario and checks whether a login is already recorded. Both
 * methods log and swallow errors, so a failed check reports false.
 */
package app.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import db.AppDatabase;

public class UsuarioStore {

    //inserir usuário
    public static void inserirUsuario(String login) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("login", login);
            // A login that conflicts with an existing row under the table's constraints replaces
            // that row, so saving the same user again does not fail.
            db.insertWithOnConflict("tb_usuario", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("setUsuarioSync", "inserirUsuarioSync", ex);
        } finally {
            db.endTransaction();
        }
    }

    //exists user
    @SuppressLint("Recycle")
    public static boolean existsUsuario(String login) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        boolean wasfound = false;
        try {
            // The login must match exactly; moveToFirst is true only when at least one row
            // matches.
            Cursor c = db.rawQuery("SELECT 1 FROM tb_usuario WHERE login =?", new String[]{login});
            if (c != null) {
                wasfound = c.moveToFirst();
                c.close();
            }
        } catch (Exception e) {

            Log.e("UsuarioPersistencia", "failed to get User", e);
        }
        return wasfound;
    }
}
