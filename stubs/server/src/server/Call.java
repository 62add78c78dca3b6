// Stands in for one request to the company server: the path, the posted form, the query string and the session's user.
package server;

import java.util.Map;
import org.json.JSONObject;

public final class Call {
    private final String path;
    private final Map<String, String> form;
    private final Map<String, String> query;
    private final JSONObject user;
    private final Store store;
    String setCookie;

    Call(String path, Map<String, String> form, Map<String, String> query, JSONObject user, Store store) {
        this.path = path;
        this.form = form;
        this.query = query;
        this.user = user;
        this.store = store;
    }

    public String path() { return path; }

    public Map<String, String> form() { return form; }

    public String query(String name) { return query.get(name); }

    /** The logged-in user of the session cookie, or null. */
    public JSONObject user() { return user; }

    public Store store() { return store; }
}
