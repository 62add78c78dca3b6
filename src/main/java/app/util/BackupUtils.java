/*
 * Writes backups into the app directory's "backup" folder. Two methods copy a whole file (the
 * database or the preferences) through one shared helper. The third reads one order row and writes
 * it as a JSON file. Every error is caught and logged, so a failed backup never interrupts the
 * caller.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Base64;
import android.util.Log;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;

/**
 * Copies of the database, the preferences and single orders into the app's "backup" directory.
 * Failures are logged and do not reach the caller.
 */
public final class BackupUtils {

    private static final String logTag = "BackupUtils";

    private BackupUtils() {
    }

    /**
     * Copies the database file to backup/name.
     */
    public static void backupDatabase(String name) {
        // copyFile replaces an existing target, so reusing a name overwrites the previous copy.
        copyToBackup(new File(AppDatabase.getDatabase().getPath()), name);
    }

    /**
     * Copies the "PREFS" preferences file to backup/name.
     */
    public static void backupPreferences(String name) {
        Context context = AFVApplication.getContext();
        copyToBackup(new File(context.getApplicationInfo().dataDir, "shared_prefs/PREFS.xml"), name);
    }

    /**
     * Writes the order's tb_pedido row as JSON to backup/pedido_ID.json (blobs in Base64).
     */
    public static void backupOrder(int idPedido) {
        try (Cursor cursor = AppDatabase.getDatabase().query("tb_pedido", null, "id_pedido = ?",
                new String[]{String.valueOf(idPedido)}, null, null, null)) {
            // An unknown id writes nothing and leaves any earlier pedido_ID.json in place.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            JSONObject json = new JSONObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // For a NULL column getString returns null, and JSONObject.put with a null value
                // drops the key, so NULL columns are absent from the file. Numbers are stored as
                // strings, e.g. 5 as "5".
                json.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                        ? Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP) : cursor.getString(i));
            }
            FileUtils.writeStringToFile(new File(AppHelper.getAppDirectory("backup", "pedido_" + idPedido + ".json")),
                    json.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(logTag, "backupOrder", e);
        }
    }

    private static void copyToBackup(File source, String name) {
        try {
            FileUtils.copyFile(source, new File(AppHelper.getAppDirectory("backup", name)));
        } catch (Exception e) {
            Log.e(logTag, "copy " + source, e);
        }
    }
}
