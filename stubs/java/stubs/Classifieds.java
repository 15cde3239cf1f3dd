/*
 * Part of the service stand-in: classified ads, their favourites, reports, closing and
 * promotion, and the points they take.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

final class Classifieds {
    private Classifieds() {}

    static void load(JSONObject seed) throws Exception {}

    static void command(String accountID, String action, JSONObject payload) throws Exception {
        throw new StubService.Fail(400, "unsupported");
    }

    /** Withdraws every ad of an account that is being deleted. */
    static void withdraw(String accountID) throws Exception {}

    static JSONArray visible(String accountID) { return new JSONArray(); }

    static JSONArray favorites(String accountID) { return new JSONArray(); }
}
