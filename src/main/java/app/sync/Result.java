/*
 * Carries the outcome of a sync or login: it starts successful with an empty message, fail
 * switches it to failed, and extras holds free-form values for callers.
 */
package app.sync;

import java.util.HashMap;

public class Result {
    private boolean success;
    private String message;
    public HashMap<String, Object> extras = new HashMap<>();

    Result() {
        reset();
    }

    private void reset() {
        success = true;
        message = "";
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void fail(String message) {
        success = false;
        this.message = message == null ? "" : message;
    }

    /**
     * Changes only the text and keeps the success flag as it is.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
