// Stands in for one endpoint of the company server: computes the reply of a call (a JSONObject, JSONArray,
// String or byte[]) from the call's form and the store.
package server;

public interface Handler {
    Object handle(Call call) throws Exception;
}
