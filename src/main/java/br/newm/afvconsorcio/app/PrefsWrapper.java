/*
 * Wraps a `SharedPreferences`, passing most reads and writes straight through. String values go
 * through `AppHelper.xorEncode` when put through `EditorWrapper` and through `xorDecode` when read
 * by `getString`. `edit()` always hands out an `EditorWrapper`, which also drops blank keys for
 * boolean, int and string puts. `putRawString` and `getSecureString` skip the transform and must
 * be used as a pair.
 */
package br.newm.afvconsorcio.app;

import android.content.SharedPreferences;

import app.util.AppHelper;

import java.util.Map;
import java.util.Set;

public class PrefsWrapper implements android.content.SharedPreferences {
    /**
     * The backing store that every read goes to, and whose editors every write goes to.
     */
    private final android.content.SharedPreferences prefs;

    PrefsWrapper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // Nothing is stored under a hidden (blank) key: values of different types would share it and throw on read.
    public class EditorWrapper implements android.content.SharedPreferences.Editor {
        private final android.content.SharedPreferences.Editor delegate;

        EditorWrapper(SharedPreferences.Editor delegate) {
            this.delegate = delegate;
        }

        /**
         * Stores the text untouched and does not filter blank keys. Read it back with
         * `getSecureString`, because `getString` would run the decode on it.
         */
        public SharedPreferences.Editor putRawString(String key, String value) {
            return delegate.putString(key, value);
        }

        @Override
        public void apply() {
            delegate.apply();
        }

        @Override
        public SharedPreferences.Editor clear() {
            return delegate.clear();
        }

        @Override
        public boolean commit() {
            return delegate.commit();
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            // A blank key returns this wrapper without writing, so chained calls carry on. Float,
            // long, string set and remove calls are not filtered this way.
            return key.isEmpty() ? this : delegate.putBoolean(key, value);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return delegate.putFloat(key, value);
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return key.isEmpty() ? this : delegate.putInt(key, value);
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return delegate.putLong(key, value);
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // Stored values are the encoded form, so `getAll` and `getSecureString` return them
            // undecoded.
            return key.isEmpty() ? this : delegate.putString(key, AppHelper.xorEncode(value, ""));
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            return delegate.putStringSet(key, values);
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            return delegate.remove(key);
        }

    }

    /**
     * Returns the stored text without decoding.
     */
    public String getSecureString(String key, String defaultValue)
    {
        return prefs.getString(key, defaultValue);
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Each call wraps a fresh editor from the backing store.
        return new EditorWrapper(prefs.edit());
    }

    @Override
    public Map<String, ?> getAll() {
        // String values come back in their stored, encoded form.
        return prefs.getAll();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        // Checking `contains` first means a missing key returns `defaultValue` undecoded. A key
        // that is present but maps to null returns null, not the default.
        String aux = "";
        if(prefs.contains(key))
        {
            aux = prefs.getString(key, null);
            if(aux != null)
                aux = AppHelper.xorDecode(aux, "");
        }
        else
            aux = defaultValue;
        return aux;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        return prefs.getStringSet(key, defaultValues);
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
