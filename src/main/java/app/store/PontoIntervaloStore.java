/*
 * Keeps a list of numeric ranges, each from ponto_inicial to ponto_final. It also answers whether
 * the current user's point id, read from the app preferences, falls inside any of them. Ranges are
 * added one at a time and cleared all at once.
 */
package app.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;

import db.AppDatabase;

public class PontoIntervaloStore {
    //inserir intervalo
    public static void inserirIntervalo(int inicial, int limite) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("ponto_inicial", inicial);
            values.put("ponto_final", limite);
            // A range that conflicts with an existing row under the table's constraints replaces
            // that row instead of failing.
            db.insertWithOnConflict("tb_intervalo_ponto_upload", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("PontoIntervalo", "inserirIntervaloPonto", ex);
        } finally {
            db.endTransaction();
        }
    }

    public static void clearIntervalos(){
        SQLiteDatabase db = AppDatabase.getDatabase();
        // Removes every stored range. This runs outside a transaction and does not catch
        // exceptions.
        db.delete("tb_intervalo_ponto_upload", null, null);
    }

    @SuppressLint("Recycle")
    public static boolean hasIntervaloPonto() {
        boolean result = false;
        SQLiteDatabase db = AppDatabase.getDatabase();
        SharedPreferences preferences = AFVApplication.getPreferences();
        String PONTO_USER = "74aaea3b97c7cebe2a27762d100f6aec";
        // Defaults to "0" when the preference is missing.
        String idPonto = preferences.getString(PONTO_USER, "0");
        // BETWEEN includes both ends of a range, and one matching range is enough to return true.
        Cursor cursor = db.rawQuery("SELECT 1 FROM tb_intervalo_ponto_upload " +
                "WHERE  ? between ponto_inicial and ponto_final"
                , new String[]{String.valueOf(idPonto)});

        if (cursor != null) {
            result = cursor.moveToNext();
            cursor.close();
        }

        return result;
    }
}
