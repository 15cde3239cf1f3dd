/*
 * Part of the service stand-in: merchant applications, stores, products and offline sales, and
 * the shop directory built from approved, enabled stores.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

final class Merchants {
    private Merchants() {}

    static void load(JSONObject seed) throws Exception {}

    static JSONObject capabilities() throws Exception { return new JSONObject().put("merchantApplicationVersion", 3); }

    static void command(String accountID, String action, JSONObject payload) throws Exception {
        throw new StubService.Fail(400, "unsupported");
    }

    static JSONArray directory() { return new JSONArray(); }

    static JSONObject application(String accountID) { return null; }

    static JSONObject store(String accountID) { return null; }
}
