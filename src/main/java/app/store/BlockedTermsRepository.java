/*
 * Reads every stored term from the local database into a list in one query, with no filtering,
 * sorting or removal of duplicates.
 */
package app.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import db.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Terms not allowed in e-mail addresses, as received by TermosSync into tb_termo.
 */
public class BlockedTermsRepository {

    /**
     * Every stored term; on a database error the terms read so far.
     */
    public static List<String> getBlockedTerms() {
        List<String> terms = new ArrayList<>();
        SQLiteDatabase db = AppDatabase.getDatabase();
        // try-with-resources closes the cursor even when reading fails. A failure is logged and
        // swallowed, so callers cannot tell a partial list from a complete one, and an empty table
        // yields an empty list.
        try (Cursor cursor = db.rawQuery("SELECT termo FROM tb_termo", null)) {
            while (cursor.moveToNext()) {
                terms.add(cursor.getString(0));
            }
        } catch (Exception ex) {
            Log.e("BlockedTerms", "getBlockedTerms", ex);
        }
        return terms;
    }
}
