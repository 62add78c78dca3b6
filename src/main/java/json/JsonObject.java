/*
 * Wraps one org.json object. Reads turn JSONException into JsonException, writes unwrap JsonObject
 * and JsonArray values to their org.json form, and reads wrap them again, so callers see only this
 * package's types. The bean constructor walks the class hierarchy by reflection, and beanToJson
 * and toJsonValue call each other to turn fields, collections and nested beans into JSON values.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

/**
 * A JSON object over {@link JSONObject} with unchecked errors. Nested objects and arrays come back as
 * {@link JsonObject} and {@link JsonArray}; JSON null comes back as {@link JSONObject#NULL} (prints
 * "null"); booleans stay {@link Boolean#TRUE}/{@link Boolean#FALSE}. The opt* methods give the
 * default for a missing key and for JSON null; putting a null value drops the key.
 */
public class JsonObject {
    /**
     * Package-private so JsonArray and unwrap can reach the underlying object.
     */
    final JSONObject json;

    public JsonObject() {
        json = new JSONObject();
    }

    /**
     * Throws JsonException when the text is not a JSON object.
     */
    public JsonObject(String text) {
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    /** Copies the non-static, non-transient fields of a bean (and of its superclasses), by field name. */
    public JsonObject(Object bean) {
        json = beanToJson(bean);
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * Used by get here and in JsonArray so nested containers come out wrapped; every other value,
     * JSONObject.NULL included, passes through unchanged.
     */
    static Object wrap(Object value) {
        if (value instanceof JSONObject)
            return new JsonObject((JSONObject) value);
        if (value instanceof JSONArray)
            return new JsonArray((JSONArray) value);
        return value;
    }

    /**
     * Reverse of wrap, applied in put so the stored value is the org.json container itself.
     */
    private static Object unwrap(Object value) {
        if (value instanceof JsonObject)
            return ((JsonObject) value).json;
        if (value instanceof JsonArray)
            return ((JsonArray) value).json;
        return value;
    }

    /**
     * Starts at the runtime class and climbs up to, but not including, Object. Subclasses are
     * visited first and result.has skips names already present, so a subclass field hides a
     * superclass field of the same name. Example: if both a class and its superclass declare nome,
     * the result has one nome key, holding the subclass value. Fields that are null are left out.
     */
    private static JSONObject beanToJson(Object bean) {
        JSONObject result = new JSONObject();
        try {
            for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    // isSynthetic skips fields not declared in source, such as the hidden
                    // outer-instance reference of an inner class.
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic() || result.has(field.getName()))
                        continue;
                    // Lets private fields be read; if access is still refused, the
                    // IllegalAccessException is reported as JsonException.
                    field.setAccessible(true);
                    Object value = toJsonValue(field.get(bean));
                    // A NaN or infinite Double makes put throw JSONException, which is reported as
                    // JsonException.
                    if (value != null)
                        result.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException | JSONException e) {
            throw new JsonException(e);
        }
        return result;
    }

    private static Object toJsonValue(Object value) {
        // Characters and enums become strings through toString, so an enum constant ATIVO gives
        // "ATIVO" unless toString is overridden. Collections become arrays item by item, and any
        // other object is treated as a bean and its fields are recursed into.
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum)
            return value instanceof Character || value instanceof Enum ? value.toString() : value;
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            // Each item goes through the same conversion, so beans inside a collection become
            // nested objects.
            for (Object item : (Collection<?>) value)
                array.put(toJsonValue(item));
            return array;
        }
        return beanToJson(value);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public boolean isNull(String key) {
        return json.isNull(key);
    }

    /** The value under key, or null if there is none. */
    public Object get(String key) {
        return wrap(json.opt(key));
    }

    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public int getInt(String key) {
        try {
            // org.json accepts a number or a numeric string here and truncates it, so "12.9" gives
            // 12; anything else throws JsonException.
            return json.getInt(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public boolean getBoolean(String key) {
        try {
            // Accepts a boolean or the strings "true" and "false" in any case; anything else
            // throws JsonException.
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(String key) {
        try {
            return new JsonObject(json.getJSONObject(key));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getObject(String key) {
        return getJsonObject(key);
    }

    /** The array under key, or null if the key is missing or holds no array. */
    public JsonArray getJsonArray(String key) {
        // Unlike getJsonObject, which throws, this returns null when the key is missing or holds
        // no array.
        return optJsonArray(key);
    }

    public JsonArray getArray(String key) {
        return optJsonArray(key);
    }

    public JsonObject optJsonObject(String key) {
        JSONObject obj = json.optJSONObject(key);
        return obj != null ? new JsonObject(obj) : null;
    }

    public JsonObject optObject(String key) {
        return optJsonObject(key);
    }

    public JsonArray optJsonArray(String key) {
        JSONArray array = json.optJSONArray(key);
        return array != null ? new JsonArray(array) : null;
    }

    public JsonArray optArray(String key) {
        return optJsonArray(key);
    }

    public String optString(String key) {
        // The fallback is the empty string, so a missing key, a JSON null and an empty value all
        // give "".
        return optString(key, "");
    }

    public String optString(String key, String fallback) {
        // The isNull check comes first because org.json's optString turns a JSON null into the
        // text "null". With the check, both a missing key and a JSON null give the fallback.
        return json.isNull(key) ? fallback : json.optString(key, fallback);
    }

    public int optInt(String key) {
        return optIntOrDefault(key, 0);
    }

    public int optIntOrDefault(String key, int fallback) {
        // A number is truncated and a numeric string is parsed; a value that can't be converted
        // gives the fallback, so "abc" gives 0 through optInt.
        return json.isNull(key) ? fallback : json.optInt(key, fallback);
    }

    public boolean optBoolean(String key) {
        return optBooleanOrDefault(key, false);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return optBooleanOrDefault(key, fallback);
    }

    public boolean optBooleanOrDefault(String key, boolean fallback) {
        return json.isNull(key) ? fallback : json.optBoolean(key, fallback);
    }

    public double optDouble(String key) {
        // The default is NaN, so callers must test with Double.isNaN; a comparison with == never
        // matches NaN.
        return optDoubleOrDefault(key, Double.NaN);
    }

    public double optDoubleOrDefault(String key, double fallback) {
        return json.isNull(key) ? fallback : json.optDouble(key, fallback);
    }

    public JsonObject put(String key, Object value) {
        try {
            // Putting a NaN or infinite double throws, reported as JsonException.
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
        // Returns this so puts can be chained.
        return this;
    }

    public JsonObject putValue(String key, Object value) {
        return put(key, value);
    }

    public JsonObject putObject(String key, JsonObject value) {
        return put(key, value);
    }

    public JsonObject putInt(String key, int value) {
        return put(key, value);
    }

    public JsonObject putDouble(String key, double value) {
        return put(key, value);
    }

    public JsonObject putBoolean(String key, boolean value) {
        return put(key, value);
    }

    public JsonObject putList(String key, List<?> values) {
        // A null list reaches put as null and so removes the key. List elements go to JSONArray as
        // they are, not through toJsonValue.
        return put(key, values != null ? new JSONArray(values) : null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
