/*
 * Reuses the cause's message as its own and keeps the cause for the stack trace.
 */
package json;

/**
 * Unchecked form of {@link org.json.JSONException}: a missing key, a value of the wrong type or text
 * that is not JSON.
 */
public class JsonException extends RuntimeException {

    public JsonException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
