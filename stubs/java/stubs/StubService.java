/*
 * Stand-in for the HuiLife service, which cannot be had here: one HTTPS server on 127.0.0.1:443
 * for the hosts the app calls (api.preview-service.example, posters-api.example,
 * poster-service.example, orders.example, images.example). The JVM resolves those names to this
 * machine through stubs/hosts and trusts the certificate that the build makes with keytool. State
 * lives in memory, seeded from stubs/seed.json; replies are computed from it and from what the app
 * sends. Sign-in is a plain stand-in: accounts, passwords and tokens in memory, SMS codes printed
 * on the console and kept in SMS_CODES.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers each HTTPS request in handle. A registered image is served first, by host and path.
 * Otherwise the JSON body and bearer token are parsed, and under LOCK orders.example goes to
 * Catalog.page while every other host is dispatched by path in route. A Fail becomes {"error":
 * code} with its status, and any other exception becomes a 500 server_error. reset rebuilds db,
 * TOKENS and IDEMPOTENT from the seed, creating accounts before the other loaders, which write
 * into them. Each command replies with a full snapshot, cached per account and Idempotency-Key.
 */
public final class StubService {
    /** A refusal the app reads as {@code {"error": code}} with this status. */
    public static final class Fail extends Exception {
        final int status; final String code;
        public Fail(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    /** Seconds between 1970-01-01 and 2001-01-01, the epoch of the service's numeric times. */
    static final double EPOCH_2001 = 978_307_200.0;
    public static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();
    /** Served images by host and path, without the query. */
    public static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    /** While set, every connection is dropped unanswered, as if the service were unreachable. */
    public static volatile boolean offline;
    static final Map<String, String> TOKENS = new HashMap<>();
    static final Map<String, String> IDEMPOTENT = new HashMap<>();
    static JSONObject db;
    private static HttpsServer server;

    private StubService() {}

    /** Starts the server once per JVM, with the state seeded anew. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", StubService::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Drops all state and loads the seed data again. */
    public static void reset() throws Exception {
        synchronized (LOCK) {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed"))), StandardCharsets.UTF_8));
            db = new JSONObject().put("seed", seed).put("accounts", new JSONObject()).put("balances", new JSONObject())
                    .put("ledger", new JSONObject()).put("messages", new JSONArray()).put("tickets", new JSONObject())
                    .put("invitations", new JSONObject()).put("events", new JSONObject());
            TOKENS.clear(); IDEMPOTENT.clear(); SMS_CODES.clear(); IMAGES.clear(); offline = false;
            JSONObject invitations = seed.optJSONObject("invitations");
            if (invitations != null) db.put("invitations", new JSONObject(invitations.toString()));
            JSONArray accounts = seed.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                addAccount(account.getString("id"), account.getString("phone"), account.getString("password"));
                if (account.optInt("points") > 0) points(account.getString("id"), account.getInt("points"), "初始积分");
            }
            Posters.load(seed);
            Catalog.load(seed);
            Merchants.load(seed);
            Classifieds.load(seed);
            UserCentre.load(seed);
        }
    }

    static JSONObject addAccount(String id, String phone, String password) throws Exception {
        JSONObject account = new JSONObject().put("id", id).put("phone", phone).put("password", password)
                .put("userState", new JSONObject().put("adFreeUntil", 0).put("storeFavorites", new JSONArray())
                        .put("shoppingCart", new JSONObject()).put("productFavorites", new JSONArray()).put("cart", new JSONObject()))
                .put("profile", new JSONObject().put("consent", false).put("personalization", false)
                        .put("declaredRole", "未填写").put("declaredAge", "未填写"));
        db.getJSONObject("accounts").put(id, account);
        db.getJSONObject("balances").put(id, 0);
        db.getJSONObject("ledger").put(id, new JSONArray());
        return account;
    }

    /** The live account with this phone number, or null. */
    static JSONObject accountByPhone(String phone) throws Exception {
        JSONObject accounts = db.getJSONObject("accounts");
        for (Iterator<String> ids = accounts.keys(); ids.hasNext(); ) {
            JSONObject account = accounts.getJSONObject(ids.next());
            if (account.optString("phone").equals(phone) && !account.optBoolean("deleted")) return account;
        }
        return null;
    }

    static JSONObject account(String id) throws Exception { return db.getJSONObject("accounts").optJSONObject(id); }

    /** Adds delta points to the account's balance with a ledger row; insufficient_points below zero. */
    public static int points(String accountID, int delta, String reason) throws Exception {
        int balance = db.getJSONObject("balances").optInt(accountID) + delta;
        if (balance < 0) throw new Fail(400, "insufficient_points");
        db.getJSONObject("balances").put(accountID, balance);
        db.getJSONObject("ledger").getJSONArray(accountID)
                .put(new JSONObject().put("reason", reason).put("delta", delta).put("balanceAfter", balance).put("date", now2001()));
        return balance;
    }

    static double now2001() { return System.currentTimeMillis() / 1000.0 - EPOCH_2001; }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    static String newToken(String accountID) {
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(value);
        TOKENS.put(token, accountID);
        return token;
    }

    /** Revokes every token of the account. */
    static void revoke(String accountID) { TOKENS.values().removeIf(accountID::equals); }

    static JSONObject session(String accountID) throws Exception {
        return new JSONObject().put("token", newToken(accountID)).put("account", publicAccount(accountID));
    }

    static JSONObject publicAccount(String accountID) throws Exception {
        return new JSONObject().put("id", accountID).put("email", account(accountID).getString("phone"));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (offline) { exchange.close(); return; }
        int status = 200;
        byte[] reply;
        String type = "application/json";
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":.*", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(java.net.URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? java.net.URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            byte[] image = IMAGES.get(host + path);
            if (image != null) {
                reply = image;
                type = path.endsWith(".png") ? "image/png" : "image/jpeg";
            } else {
                byte[] input = exchange.getRequestBody().readAllBytes();
                JSONObject body = input.length == 0 ? new JSONObject() : new JSONObject(new String(input, StandardCharsets.UTF_8));
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
                JSONObject answer;
                synchronized (LOCK) {
                    answer = host.equals("orders.example") ? Catalog.page(path, query)
                            : route(path, body, token, exchange.getRequestHeaders().getFirst("Idempotency-Key"));
                }
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail fail) {
            status = fail.status;
            reply = ("{\"error\":\"" + fail.code + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception error) {
            error.printStackTrace();
            status = 500;
            reply = "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(reply); }
    }

    /** The account a token belongs to; login_required for none or a revoked one. */
    static String signedIn(String token) throws Fail {
        String accountID = token == null ? null : TOKENS.get(token);
        if (accountID == null) throw new Fail(401, "login_required");
        return accountID;
    }

    private static JSONObject route(String path, JSONObject body, String token, String idempotencyKey) throws Exception {
        switch (path) {
            case "/v1/posters": return Posters.directory();
            case "/v1/ads/configuration": return Posters.adConfiguration();
            case "/v1/capabilities": return Merchants.capabilities();
            case "/v1/legal": return Accounts.legal();
            case "/v2/auth/sms-send": return Accounts.sendCode(body);
            case "/v2/auth/register": return Accounts.register(body);
            case "/v2/auth/login": return Accounts.login(body);
            case "/v2/auth/reset-password": return Accounts.resetPassword(body);
            case "/v2/auth/logout": signedIn(token); TOKENS.remove(token); return new JSONObject().put("ok", true);
            case "/v2/snapshot": return token == null ? snapshot(null) : snapshot(signedIn(token));
            case "/v2/command": return command(signedIn(token), body, idempotencyKey);
            case "/v2/notifications/inbox": case "/v2/notifications/resolve": case "/v2/notifications/read":
                return UserCentre.notification(path.substring("/v2/notifications/".length()), signedIn(token), body);
            default: throw new Fail(404, "not_found");
        }
    }

    /** Runs one command; the same Idempotency-Key from the same account gives the earlier reply. */
    private static JSONObject command(String accountID, JSONObject body, String idempotencyKey) throws Exception {
        String key = idempotencyKey == null ? null : accountID + "|" + idempotencyKey;
        if (key != null && IDEMPOTENT.containsKey(key)) return new JSONObject(IDEMPOTENT.get(key));
        String action = body.getString("action");
        JSONObject payload = body.getJSONObject("payload");
        if (action.equals("user.state")) userState(accountID, payload);
        else if (action.startsWith("ad.")) Classifieds.command(accountID, action, payload);
        else if (action.startsWith("merchant.")) Merchants.command(accountID, action, payload);
        else if (action.equals("price.submit")) Catalog.submit(accountID, payload);
        else UserCentre.command(accountID, action, payload);
        JSONObject reply = snapshot(accountID);
        if (key != null) IDEMPOTENT.put(key, reply.toString());
        return reply;
    }

    /** Stores the given parts of the account's userState; a cart line must name a listed offering with a price. */
    private static void userState(String accountID, JSONObject payload) throws Exception {
        JSONObject state = account(accountID).getJSONObject("userState");
        JSONObject cart = payload.optJSONObject("shoppingCart");
        if (cart != null) {
            JSONArray directory = Merchants.directory();
            for (Iterator<String> keys = cart.keys(); keys.hasNext(); ) {
                String line = keys.next();
                String[] parts = line.split("::", 2);
                int quantity = cart.optInt(line);
                boolean listed = false;
                for (int i = 0; parts.length == 2 && i < directory.length(); i++) {
                    JSONObject shop = directory.getJSONObject(i);
                    if (!shop.getString("id").equals(parts[0])) continue;
                    JSONArray offerings = shop.getJSONArray("offerings");
                    for (int j = 0; j < offerings.length(); j++)
                        listed |= offerings.getJSONObject(j).getString("id").equals(parts[1]);
                }
                if (!listed || quantity < 1 || quantity > 99) throw new Fail(400, "invalid_cart");
            }
        }
        for (String part : new String[] {"storeFavorites", "shoppingCart", "productFavorites", "cart"})
            if (payload.has(part)) state.put(part, payload.get(part));
    }

    /** What the service knows for this account, or the public parts for none. */
    public static JSONObject snapshot(String accountID) throws Exception {
        JSONObject snapshot = new JSONObject().put("directory", Merchants.directory()).put("serverTime", Instant.now().toString());
        JSONObject ads = new JSONObject().put("ads", Classifieds.visible(accountID)).put("prices", Catalog.prices(accountID));
        snapshot.put("ads", ads);
        if (accountID == null) return snapshot;
        JSONObject account = account(accountID);
        JSONArray messages = new JSONArray(), all = db.getJSONArray("messages");
        for (int i = 0; i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            if (message.optString("sender").equals(accountID) || message.optString("recipient").equals(accountID)) messages.put(message);
        }
        ads.put("favorites", new JSONObject().put(accountID, Classifieds.favorites(accountID)))
                .put("balances", new JSONObject().put(accountID, db.getJSONObject("balances").optInt(accountID)))
                .put("pointLedger", db.getJSONObject("ledger").optJSONArray(accountID));
        JSONObject application = Merchants.application(accountID);
        return snapshot.put("account", publicAccount(accountID)).put("userState", account.getJSONObject("userState"))
                .put("profile", account.getJSONObject("profile")).put("messages", messages)
                .put("content", new JSONObject().put("tickets", db.getJSONObject("tickets").optJSONArray(accountID) == null
                        ? new JSONArray() : db.getJSONObject("tickets").getJSONArray(accountID)))
                .put("invitation", db.getJSONObject("invitations").opt(accountID))
                .put("applications", application == null ? new JSONObject() : new JSONObject().put(accountID, application))
                .put("merchantStore", Merchants.store(accountID));
    }
}
