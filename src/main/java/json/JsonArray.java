/*
 * Each accessor forwards to the wrapped org.json array and turns JSONException into JsonException,
 * so callers need no try blocks. get wraps its value through JsonObject.wrap, while getJsonObject
 * and optObject build the wrapper directly.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array over {@link JSONArray} with unchecked errors; nested objects and arrays come back as
 * {@link JsonObject} and {@link JsonArray}.
 */
public class JsonArray {
    /**
     * Package-private so JsonObject.unwrap can hand the underlying array to org.json when the
     * array is stored as a value.
     */
    final JSONArray json;

    public JsonArray() {
        json = new JSONArray();
    }

    /**
     * Throws JsonException when the text is not a JSON array.
     */
    public JsonArray(String text) {
        try {
            json = new JSONArray(text);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    JsonArray(JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    /**
     * Same result as length.
     */
    public int size() {
        return json.length();
    }

    public Object get(int index) {
        try {
            // An index outside 0 to length minus 1 throws JsonException; optObject is the form
            // that gives null instead.
            return JsonObject.wrap(json.get(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public String getString(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getJsonObject(int index) {
        try {
            return new JsonObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new JsonException(e);
        }
    }

    public JsonObject getObject(int index) {
        return getJsonObject(index);
    }

    /** The object at index, or null if there is none. */
    public JsonObject optObject(int index) {
        org.json.JSONObject obj = json.optJSONObject(index);
        return obj != null ? new JsonObject(obj) : null;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
