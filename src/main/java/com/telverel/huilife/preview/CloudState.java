/*
 * Generalises the session-checked pending-command pattern to any action from a fixed allowlist,
 * storing it under "pendingCommand". refresh() accepts a server snapshot only when the storage
 * epoch and token held steady and the account matches; command() stores one copied command and
 * calls retry() to send it. A successful "account.delete" ends the session. notification() calls
 * the notification endpoints directly, without a pending record.
 */
package com.telverel.huilife.preview;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class CloudState {
    /**
     * Session record source; a null read() means no session, and a changing epoch() invalidates
     * data accepted earlier.
     */
    interface Storage {
        JSONObject read() throws Exception;

        void writePending(String token, JSONObject record) throws Exception;

        void clearIf(String token) throws Exception;

        default long epoch() {
            return 0;
        }
    }

    private final ApiClient api;
    private final Storage storage;
    private volatile JSONObject snapshot = new JSONObject();
    private volatile boolean retain = true;
    private volatile long acceptedEpoch;
    private volatile String account;
    private String token;

    CloudState(ApiClient api, Storage storage) {
        this.api = api;
        this.storage = storage;
    }

    void release() {
        retain = false;
        snapshot = new JSONObject();
    }

    void resume() {
        retain = true;
    }

    JSONObject snapshot() {
        return storage.epoch() == acceptedEpoch ? snapshot : new JSONObject();
    }

    /**
     * Returns null once the storage epoch has moved, even if an account was accepted earlier.
     */
    String accountID() {
        return loggedIn() ? account : null;
    }

    boolean loggedIn() {
        return account != null && storage.epoch() == acceptedEpoch;
    }

    /**
     * Synchronized, so it cannot interleave with command() or retry() on this object. The
     * acceptance checks compare tokens, epoch and account id before any state is replaced.
     */
    synchronized void refresh() throws Exception {
        long epoch = storage.epoch();
        JSONObject storedBeforeRequest = storage.read();
        String sessionToken = storedBeforeRequest == null ? null : storedBeforeRequest.getString("token");
        JSONObject response = api.call("/v2/snapshot", null, sessionToken);
        JSONObject responseAccount = response.optJSONObject("account");
        JSONObject storedAfterResponse = storage.read();
        if (epoch != storage.epoch() || sessionToken != null && (storedAfterResponse == null || !sessionToken.equals(storedAfterResponse.optString("token"))) || sessionToken == null && storedAfterResponse != null) {
            snapshot = new JSONObject();
            account = null;
            token = null;
            throw new ApiClient.Failure(401, "login_required");
        }
        if (storedBeforeRequest != null && (responseAccount == null || !responseAccount.optString("id").equals(storedBeforeRequest.getJSONObject("account").getString("id")))) {
            storage.clearIf(sessionToken);
            account = null;
            token = null;
            snapshot = new JSONObject();
            throw new ApiClient.Failure(401, "login_required");
        }
        account = responseAccount == null ? null : responseAccount.getString("id");
        token = sessionToken;
        acceptedEpoch = epoch;
        snapshot = retain ? response : new JSONObject();
    }

    boolean hasPending() throws Exception {
        JSONObject stored = storage.read();
        return stored != null && stored.optJSONObject("pendingCommand") != null;
    }

    /**
     * Unlike loggedIn(), this does not compare epochs; it only needs an accepted account and an
     * unchanged stored token.
     */
    private void require() throws Exception {
        JSONObject stored = storage.read();
        if (account == null || stored == null || !stored.getString("token").equals(token)) {
            throw new ApiClient.Failure(401, "login_required");
        }
    }

    /**
     * Rejects any action outside this list. retry() checks it again, so a stored record with
     * another action is never sent.
     */
    private static void validate(String action) throws Exception {
        List<String> allowed = Arrays.asList(
                "invitation.create", "user.state", "preferences", "ticket.submit", "message.send",
                "reward.redeem", "account.delete", "ad.publish", "ad.favorite", "ad.report",
                "ad.close", "ad.promote", "price.submit", "merchant.submit", "merchant.store.save",
                "merchant.product.save", "merchant.sale.record");
        if (!allowed.contains(action)) throw new IllegalArgumentException("Unsupported consumer action");
    }

    /**
     * The payload is limited to 900,000 UTF-8 bytes and copied through a string, so later changes
     * by the caller do not alter the stored command.
     */
    synchronized void command(String action, JSONObject payload) throws Exception {
        require();
        validate(action);
        if (hasPending()) throw new ApiClient.Failure(0, "pending_state");
        if (payload.toString().getBytes(StandardCharsets.UTF_8).length > 900_000) throw new ApiClient.Failure(413, "payload_too_large");
        JSONObject pending = new JSONObject()
                .put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT))
                .put("accountID", account).put("action", action).put("payload", new JSONObject(payload.toString()));
        storage.writePending(token, pending);
        retry();
    }

    /**
     * Sends the stored command with its id. The command is cleared on success or on a final client
     * error.
     */
    synchronized void retry() throws Exception {
        require();
        JSONObject stored = storage.read();
        JSONObject pending = stored.optJSONObject("pendingCommand");
        if (pending == null) return;
        if (!pending.getString("accountID").equals(account)) throw new ApiClient.Failure(401, "login_required");
        String action = pending.getString("action");
        validate(action);
        JSONObject response;
        try {
            response = api.call("/v2/command", new JSONObject().put("action", action).put("payload", pending.getJSONObject("payload")), token, pending.getString("id"));
        } catch (ApiClient.Failure failure) {
            if (failure.status >= 400 && failure.status < 500 && failure.status != 429) {
                storage.writePending(token, null);
                // Only a 401 with code "login_required" ends the session; other 401s just drop the
                // command.
                if (failure.status == 401 && failure.code.equals("login_required")) {
                    storage.clearIf(token);
                    account = null;
                    token = null;
                    snapshot = new JSONObject();
                }
            }
            throw failure;
        }
        JSONObject responseAccount = response.optJSONObject("account");
        if (responseAccount == null || !responseAccount.optString("id").equals(account)) {
            throw new ApiClient.Failure(401, "login_required");
        }
        storage.writePending(token, null);
        snapshot = retain ? response : new JSONObject();
        // Runs after the response is checked and the command cleared, so a deleted account's
        // session is removed only once the server has confirmed it.
        if (action.equals("account.delete")) {
            storage.clearIf(token);
            account = null;
            token = null;
            snapshot = new JSONObject();
        }
    }

    /**
     * Only "inbox", "resolve" and "read" are accepted. The second require() discards the response
     * with a failure if the session changed while the request ran.
     */
    synchronized JSONObject notification(String operation, JSONObject payload) throws Exception {
        require();
        if (!Arrays.asList("inbox", "resolve", "read").contains(operation)) {
            throw new IllegalArgumentException("Unsupported notification operation");
        }
        JSONObject response = api.call("/v2/notifications/" + operation, payload, token);
        require();
        return response;
    }
}
