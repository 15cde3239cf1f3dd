/*
 * Keeps a cached server snapshot for one session and turns cart-quantity and favorite edits into
 * single pending commands, handed to Storage before they are sent. refresh() fetches the snapshot
 * with the stored token. It accepts the snapshot only if the storage epoch and token did not
 * change during the request and the returned account matches the stored one; acceptance sets
 * accountID, token and acceptedEpoch. The readers shops(), quantities() and favorites() see the
 * snapshot only while the storage epoch still equals acceptedEpoch. favorite() and setQuantity()
 * build a full replacement list or map from the snapshot, store it as the pending command, then
 * call retry(), which sends it.
 */
package com.telverel.huilife.preview;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudCart {
    /**
     * Session record source. The code treats a null read() as no session and reads "token",
     * "account.id" and "pendingCart" from the record. The default epoch() of 0 never changes, so
     * with it only the token comparisons can detect a session switch.
     */
    interface Storage {
        JSONObject read() throws Exception;

        void pending(String token, JSONObject record) throws Exception;

        void clearIf(String token) throws Exception;

        default long epoch() {
            return 0;
        }
    }

    private final ApiClient api;
    private final Storage storage;
    /**
     * Replaced as a whole, never edited in place; an empty object means "no usable data" and
     * blocks cart and favorite edits.
     */
    private volatile JSONObject snapshot = new JSONObject();
    /**
     * While false, refresh() and retry() store an empty snapshot instead of the server response.
     */
    private volatile boolean retain = true;
    /**
     * Storage epoch seen at the last accepted refresh(); any later mismatch hides both the
     * snapshot and the login.
     */
    private volatile long acceptedEpoch;
    private volatile String accountID;
    /**
     * Token the snapshot was accepted with. Edits require it to equal the stored token, so a
     * command is never built from one session's data and sent under another.
     */
    private String token;

    CloudCart(ApiClient api, Storage storage) {
        this.api = api;
        this.storage = storage;
    }

    /**
     * Until resume() and a new refresh(), favorite() and setQuantity() fail with invalid_cart
     * because the snapshot is empty.
     */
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

    boolean loggedIn() {
        return accountID != null && storage.epoch() == acceptedEpoch;
    }

    boolean hasPending() throws Exception {
        JSONObject stored = storage.read();
        return stored != null && stored.optJSONObject("pendingCart") != null;
    }

    JSONObject refresh() throws Exception {
        long epoch = storage.epoch();
        JSONObject stored = storage.read();
        // getString throws if a stored record has no "token", so such a record fails the refresh
        // instead of being sent anonymously.
        String sessionToken = stored == null ? null : stored.getString("token");
        JSONObject response = api.call("/v2/snapshot", null, sessionToken);
        JSONObject account = response.optJSONObject("account");
        JSONObject current = storage.read();
        // Rejects the response if the epoch moved, the token changed or vanished, or a session
        // appeared while the request ran anonymously. Only memory is cleared here, because the
        // stored record may now belong to a newer login.
        if (epoch != storage.epoch() || sessionToken != null && (current == null || !sessionToken.equals(current.optString("token"))) || sessionToken == null && current != null) {
            snapshot = new JSONObject();
            accountID = null;
            token = null;
            throw new ApiClient.Failure(401, "login_required");
        }
        // The server answered for a different account than the stored one (for example stored
        // "a1", response "a2", or no account). clearIf removes the stored session only if it still
        // holds sessionToken.
        if (stored != null && (account == null || !account.optString("id").equals(stored.getJSONObject("account").getString("id")))) {
            storage.clearIf(sessionToken);
            token = null;
            accountID = null;
            snapshot = new JSONObject();
            throw new ApiClient.Failure(401, "login_required");
        }
        // With no stored session an anonymous response is accepted; accountID stays null, so
        // loggedIn() is false and edits are refused.
        accountID = account == null ? null : account.getString("id");
        token = sessionToken;
        acceptedEpoch = epoch;
        snapshot = retain ? response : new JSONObject();
        return response;
    }

    /**
     * Keeps only directory entries whose "source" is "merchant" and whose "verified" is true;
     * setQuantity() finds prices only among these.
     */
    JSONArray shops() {
        JSONArray verified = new JSONArray();
        JSONArray directory = snapshot().optJSONArray("directory");
        if (directory == null) return verified;
        for (int index = 0; index < directory.length(); index++) {
            JSONObject shop = directory.optJSONObject(index);
            if (shop != null && shop.optString("source").equals("merchant") && shop.optBoolean("verified")) verified.put(shop);
        }
        return verified;
    }

    JSONObject quantities() {
        JSONObject state = snapshot().optJSONObject("userState");
        return state != null && state.optJSONObject("shoppingCart") != null ? state.optJSONObject("shoppingCart") : new JSONObject();
    }

    JSONArray favorites() {
        JSONObject state = snapshot().optJSONObject("userState");
        return state != null && state.optJSONArray("productFavorites") != null ? state.optJSONArray("productFavorites") : new JSONArray();
    }

    /**
     * Toggles one favorite. For example, existing ["s::1","s::2"] becomes ["s::2"] when toggling
     * s::1, and gains "s::3" when toggling s::3.
     */
    synchronized void favorite(String shopID, String offeringID) throws Exception {
        JSONObject stored = storage.read();
        if (!loggedIn() || stored == null || !stored.getString("token").equals(token)) {
            throw new ApiClient.Failure(401, "login_required");
        }
        // Only one command may be pending, so an unsent edit is never overwritten by a newer one.
        if (hasPending()) throw new ApiClient.Failure(0, "pending_cart");
        // After release() the snapshot stays empty until the next refresh; a toggle built on it
        // would send a list without the account's other favorites.
        if (snapshot().length() == 0) throw new ApiClient.Failure(0, "invalid_cart");
        String key = key(shopID, offeringID);
        JSONArray updated = new JSONArray();
        JSONArray existing = favorites();
        boolean exists = false;
        for (int index = 0; index < existing.length(); index++) {
            String favorite = existing.optString(index);
            if (favorite.equals(key)) {
                exists = true;
                continue;
            }
            updated.put(favorite);
        }
        if (!exists) updated.put(key);
        // The 500-entry limit is checked after the toggle, so adding to a full list fails while
        // removing from it succeeds.
        if (updated.length() > 500) throw new ApiClient.Failure(0, "invalid_cart");
        // The id goes to api.call as the fourth argument on every send of this command, so a
        // resend from retry() reuses it.
        JSONObject command = new JSONObject()
                .put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT))
                .put("accountID", accountID)
                .put("payload", new JSONObject().put("productFavorites", updated));
        storage.pending(token, command);
        retry();
    }

    /**
     * Both ids may use only letters, digits, '_', '.', and '-', and their combined length plus the
     * "::" separator must be at most 200. For example, "shop1" and "A-2" give "shop1::A-2".
     */
    static String key(String shopID, String offeringID) throws ApiClient.Failure {
        if (!shopID.matches("[A-Za-z0-9_.-]+") || !offeringID.matches("[A-Za-z0-9_.-]+") || shopID.length() + offeringID.length() + 2 > 200) {
            throw new ApiClient.Failure(0, "invalid_cart");
        }
        return shopID + "::" + offeringID;
    }

    /**
     * Parses a "$" price with up to two decimals into cents, or returns null. "$12.5" gives 1250
     * and "$100000" gives 10000000, while "$100000.01", "12" and "$1.234" give null.
     */
    static Long cents(String label) {
        if (!label.matches("\\$[0-9]+(?:\\.[0-9]{1,2})?")) return null;
        try {
            BigDecimal decimal = new BigDecimal(label.substring(1));
            if (decimal.compareTo(new BigDecimal("100000")) > 0) return null;
            return decimal.movePointRight(2).longValueExact();
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized void setQuantity(String shopID, String offeringID, int quantity) throws Exception {
        JSONObject stored = storage.read();
        if (!loggedIn() || stored == null || !stored.getString("token").equals(token)) {
            throw new ApiClient.Failure(401, "login_required");
        }
        if (hasPending()) throw new ApiClient.Failure(0, "pending_cart");
        // As in favorite(): an emptied snapshot would send a cart without the other lines.
        if (snapshot().length() == 0) throw new ApiClient.Failure(0, "invalid_cart");
        // Quantity must be 0 to 99; 0 removes the line.
        if (quantity < 0 || quantity > 99) throw new ApiClient.Failure(0, "invalid_cart");
        JSONArray directory = shops();
        JSONObject matching = null;
        // If several offerings share the id, the last one found is used.
        for (int shopIndex = 0; shopIndex < directory.length(); shopIndex++) {
            JSONObject shop = directory.getJSONObject(shopIndex);
            if (!shop.getString("id").equals(shopID)) continue;
            JSONArray offerings = shop.optJSONArray("offerings");
            if (offerings == null) continue;
            for (int offerIndex = 0; offerIndex < offerings.length(); offerIndex++) {
                JSONObject offering = offerings.getJSONObject(offerIndex);
                if (offering.getString("id").equals(offeringID)) matching = offering;
            }
        }
        // A removal is allowed even when the offering is no longer listed or priced, so stale
        // lines can still be deleted.
        if (quantity > 0 && (matching == null || cents(matching.optString("price")) == null)) {
            throw new ApiClient.Failure(0, "invalid_cart");
        }
        // Copies through a string so the snapshot's own cart object is not changed before the
        // server accepts the edit.
        JSONObject updated = new JSONObject(quantities().toString());
        String key = key(shopID, offeringID);
        if (quantity == 0) updated.remove(key);
        else updated.put(key, quantity);
        if (updated.length() > 500) throw new ApiClient.Failure(0, "invalid_cart");
        JSONObject command = new JSONObject()
                .put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT))
                .put("accountID", accountID)
                .put("payload", new JSONObject().put("shoppingCart", updated));
        storage.pending(token, command);
        retry();
    }

    /**
     * Sends the stored pending command. Callers rethrow any failure; the command stays stored for
     * another attempt unless the failure is a final client error.
     */
    synchronized void retry() throws Exception {
        JSONObject stored = storage.read();
        if (stored == null || !loggedIn() || !stored.getString("token").equals(token)) {
            throw new ApiClient.Failure(401, "login_required");
        }
        JSONObject pending = stored.optJSONObject("pendingCart");
        if (pending == null) return;
        // A command stored under a different account is never sent with this session's token.
        if (!pending.getString("accountID").equals(accountID)) throw new ApiClient.Failure(401, "login_required");
        JSONObject payload = pending.getJSONObject("payload");
        // The payload must hold exactly one key, either "shoppingCart" or "productFavorites";
        // anything else is refused rather than sent.
        if (payload.length() != 1 || payload.optJSONObject("shoppingCart") == null && payload.optJSONArray("productFavorites") == null) {
            throw new ApiClient.Failure(0, "invalid_cart");
        }
        JSONObject body = new JSONObject().put("action", "user.state").put("payload", payload);
        JSONObject response;
        try {
            response = api.call("/v2/command", body, token, pending.getString("id"));
        } catch (ApiClient.Failure failure) {
            // Errors from 400 to 499 other than 429 are final, so the command is dropped; a 401
            // also ends the stored session. A 429, a 5xx or a status-0 failure keeps the command
            // for a later retry().
            if (failure.status >= 400 && failure.status < 500 && failure.status != 429) {
                storage.pending(token, null);
                if (failure.status == 401) {
                    storage.clearIf(token);
                    accountID = null;
                    token = null;
                    snapshot = new JSONObject();
                }
            }
            throw failure;
        }
        JSONObject account = response.optJSONObject("account");
        // On an account mismatch the command stays pending and no snapshot is taken from the
        // response.
        if (account == null || !account.optString("id").equals(accountID)) {
            throw new ApiClient.Failure(401, "login_required");
        }
        storage.pending(token, null);
        snapshot = retain ? response : new JSONObject();
    }
}
