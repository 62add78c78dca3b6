// Stands in for the company server's database: in-memory tables seeded from stubs/server/data/*.json (each
// top-level key of each file is a table, a JSON array of objects) and holding what the app posts. Thread-safe:
// the members below lock the store; code that walks table(name) itself locks the store too.
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * load climbs from the working directory to the first folder holding stubs/server/data and appends
 * each file's top-level arrays to the table of that key, so a key repeated across files merges its
 * rows. find compares String.valueOf of both sides, so 7 and "7" match the same row. add and stamp
 * write alterado_em from now(), and nextId gives one past the largest id present.
 */
public final class Store {
    /** The change stamp a row may carry ("yyyy-MM-dd HH:mm:ss"); data_hora syncs send rows stamped at or after it. */
    public static final String STAMP = "alterado_em";

    private final Map<String, JSONArray> tables = new HashMap<>();

    /** Loads every stubs/server/data/*.json (the folder is looked up from the working directory upwards). */
    static Store load() throws IOException {
        Store store = new Store();
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        while (dir != null && !new File(dir, "stubs/server/data").isDirectory()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            throw new IOException("stubs/server/data not found from " + System.getProperty("user.dir"));
        }
        File[] files = new File(dir, "stubs/server/data").listFiles((d, name) -> name.endsWith(".json"));
        try {
            for (File file : files) {
                JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                    String name = keys.next();
                    JSONArray rows = data.getJSONArray(name);
                    for (int i = 0; i < rows.length(); i++) {
                        store.table(name).put(rows.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file in " + dir, e);
        }
        return store;
    }

    /** The table of that name (created empty if absent). Lock the store while walking or changing it. */
    public synchronized JSONArray table(String name) {
        return tables.computeIfAbsent(name, k -> new JSONArray());
    }

    /** A snapshot of the table's rows (the row objects themselves, not copies). */
    public synchronized List<JSONObject> rows(String name) {
        JSONArray table = table(name);
        List<JSONObject> rows = new ArrayList<>(table.length());
        for (int i = 0; i < table.length(); i++) {
            rows.add(table.optJSONObject(i));
        }
        return rows;
    }

    /** The first row whose key holds the value (compared as text), or null. */
    public synchronized JSONObject find(String name, String key, Object value) {
        for (JSONObject row : rows(name)) {
            if (row.has(key) && String.valueOf(row.opt(key)).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** Appends the row, stamped with the current time. */
    public synchronized JSONObject add(String name, JSONObject row) {
        stamp(row);
        table(name).put(row);
        return row;
    }

    /** One more than the largest integer id in that key of the table (1 for an empty table). */
    public synchronized int nextId(String name, String key) {
        int max = 0;
        for (JSONObject row : rows(name)) {
            max = Math.max(max, row.optInt(key));
        }
        return max + 1;
    }

    /** Marks the row changed now, so the next data_hora sync sends it again. */
    public synchronized JSONObject stamp(JSONObject row) {
        try {
            return row.put(STAMP, now());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server clock in the app's format, as getDataHora answers it. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
