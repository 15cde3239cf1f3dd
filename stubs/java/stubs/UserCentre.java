/*
 * Part of the service stand-in: the user centre's commands (preferences, messages, tickets,
 * rewards, invitations, account deletion) and the notification inbox.
 */
package stubs;

import org.json.JSONObject;

final class UserCentre {
    private UserCentre() {}

    static void load(JSONObject seed) throws Exception {}

    static void command(String accountID, String action, JSONObject payload) throws Exception {
        throw new StubService.Fail(400, "unsupported");
    }

    static JSONObject notification(String operation, String accountID, JSONObject body) throws Exception {
        throw new StubService.Fail(404, "not_found");
    }
}
