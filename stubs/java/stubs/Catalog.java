/*
 * Part of the service stand-in: the price catalog pages served at orders.example, user price
 * reports (price.submit) and the approved reports that snapshots carry.
 */
package stubs;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    private Catalog() {}

    static void load(JSONObject seed) throws Exception {}

    static JSONObject page(String path, Map<String, String> query) throws Exception {
        throw new StubService.Fail(404, "not_found");
    }

    static void submit(String accountID, JSONObject payload) throws Exception {
        throw new StubService.Fail(400, "unsupported");
    }

    static JSONArray prices(String accountID) { return new JSONArray(); }
}
