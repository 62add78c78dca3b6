/*
 * Opens one shared SQLite database through a private SQLiteOpenHelper and builds its schema from
 * SQL scripts in the app assets. getDatabase creates the helper and the handle on first use. The
 * helper's onCreate runs the base script and then every versioned script, while onUpgrade runs
 * only the scripts newer than the stored version. The static database field is shared state: the
 * helper callbacks set it before calling upgradeIfNeeded, which goes through getDatabase itself.
 * ContentValuesBuilder fills ContentValues and turns null arguments into explicit NULL columns.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;

import app.sync.WebService;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe adaptadora ou herdada para o acesso e configuração do banco de dados
 */
public abstract class AppDatabase {

  /**
   * The digits of the version string become the schema version, here 139006.
   */
  private final static int DATABASE_VERSION = parseVersion("v1.39.006");

  private static SQLiteDatabase database;

  private static GenericDBHelper helper;

  /**
   * Splits an asset script on semicolons and runs each non-empty statement. A failing statement is
   * logged, and the statements after it still run.
   */
  public static void runScript(SQLiteDatabase db, String script) throws IOException {
    Context context = AFVApplication.getContext();
    Log.d("Banco de dados", "Executando arquivo: " + script);
    String[] statements = IOUtils.toString(context.getAssets().open("scripts/" + script), StandardCharsets.UTF_8).split(";");
    for (String s : statements) {
      try {
        s = StringUtils.remove(s, "\n").trim();
        if (!s.isEmpty()) db.execSQL(s);
      } catch (Exception ex) {
        Log.e("Bancodedados", s, ex);
      }
    }
  }

  public static SQLiteDatabase getDatabase() {
    Context context = AFVApplication.getContext();
    // The helper is created once. Its first getReadableDatabase call triggers onCreate or
    // onUpgrade when the stored version differs from DATABASE_VERSION.
    if (helper == null) helper = new GenericDBHelper(context, "apoioforcavenda", DATABASE_VERSION);
    if (database == null) {
      database = helper.getReadableDatabase();
    }
    database.setLocale(Locale.getDefault());
    database.execSQL("PRAGMA foreign_keys = ON;");
    return database;
  }

  /**
   * Drops every non-digit, so "v1.39.006" gives 139006. A string with no digits gives 0.
   */
  public static int parseVersion(String version) {
    version = version.replaceAll("[^0-9]", "");
    if (version.isEmpty()) return 0;
    return Integer.parseInt(version);
  }

  private static void upgradeIfNeeded(int oldVersion) {
    Context context = AFVApplication.getContext();
    Log.d("Banco de dados", "upgradeIfNeeded...");
    // The helper callbacks assign database first, so this returns the handle being created instead
    // of opening it again.
    SQLiteDatabase db = getDatabase();
    db.beginTransaction();
    if (DATABASE_VERSION > oldVersion) {
      try {
        // Only names shaped like v1.39.006.sql count; other assets, including the base creation
        // script, are skipped.
        String[] files = context.getAssets().list("scripts");
        for (String file : files) {
          if (file.matches("v(\\d\\.\\d{2}\\.\\d{3})\\.sql")) {
            // Strips the leading v and the ".sql" suffix, so "v1.39.006.sql" becomes version
            // 139006 and runs only when it is above oldVersion.
            if (parseVersion(file.substring(1, file.indexOf(".sql"))) > oldVersion) {
              runScript(db, file);
            }
          }
        }
        db.setTransactionSuccessful();
      } catch (IOException ex) {
        Log.e("Bancodedados", "upgradeIfNeeded", ex);
        // Because setTransactionSuccessful was not reached, endTransaction rolls back the scripts'
        // changes, and the stored version is set back to oldVersion.
        db.setVersion(oldVersion);
      } finally {
        db.endTransaction();
      }
    }
  }

  public static class ContentValuesBuilder {

    private ContentValues values;

    public ContentValuesBuilder() {
      this.values = new ContentValues();
    }

    public void clear() {
      values.clear();
    }

    public ContentValues getValues() {
      return values;
    }

    /**
     * A null value is stored as an explicit NULL, so the column is written as null rather than
     * left out of the update.
     */
    public void putBoolean(String key, Boolean value) {
      if (value != null) {
        values.put(key, value);
      } else {
        values.putNull(key);
      }
    }

    public void putDouble(String key, Double value) {
      if (value != null) {
        values.put(key, value);
      } else {
        values.putNull(key);
      }
    }

    public void putInteger(String key, Integer value) {
      if (value != null) {
        values.put(key, value);
      } else {
        values.putNull(key);
      }
    }

    public void putString(String key, String value) {
      if (value != null) {
        values.put(key, value);
      } else {
        values.putNull(key);
      }
    }

    /**
     * Zero or negative values are stored as NULL: 0 gives NULL, 7 gives 7.
     */
    public void putPositiveInteger(String key, Integer value) {
      if (value != null && value > 0) {
        values.put(key, value);
      } else {
        values.putNull(key);
      }
    }

    public void putNull(String key) {
      values.putNull(key);
    }

  }

  private static class GenericDBHelper extends SQLiteOpenHelper {

    public GenericDBHelper(Context context, String dbName, int version) {
      // Every cursor from this database is created through LeakTrackingCursorFactory.
      super(context, dbName, new LeakTrackingCursorFactory(), version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Log.d("GenericDBHelper", "Criando banco de dados");
      database = db;
      try {
        // Passing oldVersion 0 makes every versioned script run after the base script.
        runScript(db, "criacaodb.sql");
        upgradeIfNeeded(0);
      } catch (IOException ex) {
        Log.e("GenericDBHelper", "Erro ao criar banco de dados!", ex);
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Log.d("GenericDBHelper", "Downgrade da versão " + oldVersion + " para " + newVersion + ".");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      database = db;
      Log.d("GenericDBHelper", "Atualizando da versão " + oldVersion + " para " + newVersion + ".");
      upgradeIfNeeded(oldVersion);
      // Runs after the upgrade scripts.
      WebService.clearSyncDates();
    }

  }

}
