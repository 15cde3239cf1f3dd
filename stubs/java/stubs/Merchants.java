/*
 * Part of the service stand-in: merchant applications, stores, products and offline sales, and
 * the shop directory built from approved, enabled stores and their enabled products.
 */
package stubs;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Merchants {
    /** Applications by account id. */
    private static JSONObject applications = new JSONObject();
    /** Stores by owner account id. */
    private static JSONObject stores = new JSONObject();

    private Merchants() {}

    static void load(JSONObject seed) throws Exception {
        applications = new JSONObject();
        stores = new JSONObject();
        JSONArray merchants = seed.getJSONArray("merchants");
        for (int i = 0; i < merchants.length(); i++) {
            JSONObject merchant = merchants.getJSONObject(i);
            applications.put(merchant.getString("account"), new JSONObject(merchant.getJSONObject("application").toString()));
            if (merchant.has("store")) stores.put(merchant.getString("account"), new JSONObject(merchant.getJSONObject("store").toString()));
        }
    }

    static JSONObject capabilities() throws Exception { return new JSONObject().put("merchantApplicationVersion", 3); }

    /** merchant.submit, merchant.store.save, merchant.product.save and merchant.sale.record. */
    static void command(String accountID, String action, JSONObject payload) throws Exception {
        if (action.equals("merchant.submit")) { submit(accountID, payload); return; }
        JSONObject application = applications.optJSONObject(accountID), store = stores.optJSONObject(accountID);
        if (application == null || !application.optString("status").equals("approved") || store == null)
            throw new StubService.Fail(403, "merchant_required");
        switch (action) {
            case "merchant.store.save": saveStore(store, payload); break;
            case "merchant.product.save": saveProduct(store, payload); break;
            case "merchant.sale.record": recordSale(store, payload); break;
            default: throw new StubService.Fail(400, "unsupported");
        }
    }

    /** A new application (or one after a rejection) waits for review with its details and licence photo. */
    private static void submit(String accountID, JSONObject payload) throws Exception {
        JSONObject previous = applications.optJSONObject(accountID);
        String status = previous == null ? "" : previous.optString("status");
        if (status.equals("pending") || status.equals("approved")) throw new StubService.Fail(409, "already_applied");
        String name = payload.optString("storeName").trim();
        JSONObject details = payload.optJSONObject("details");
        if (name.length() < 2 || details == null || payload.optInt("applicationVersion") > capabilities().getInt("merchantApplicationVersion"))
            throw new StubService.Fail(400, "invalid_application");
        applications.put(accountID, new JSONObject().put("status", "pending").put("storeName", name).put("details", details)
                .put("applicationVersion", payload.optInt("applicationVersion")).put("reviewReason", "").put("submittedAt", StubService.now2001()));
    }

    /** Fails with revision_conflict unless the given revision is the record's current one (0 for a new record). */
    private static void checkRevision(JSONObject record, JSONObject payload) throws Exception {
        if (payload.optInt("revision", -1) != (record == null ? 0 : record.optInt("revision"))) throw new StubService.Fail(409, "revision_conflict");
    }

    private static void saveStore(JSONObject store, JSONObject payload) throws Exception {
        checkRevision(store, payload);
        for (String key : new String[] {"name", "area", "address", "contact", "tagline", "hours"}) store.put(key, payload.optString(key).trim());
        store.put("open", payload.optBoolean("open")).put("enabled", payload.optBoolean("enabled"))
                .put("revision", store.optInt("revision") + 1);
    }

    private static JSONObject product(JSONObject store, String id) throws Exception {
        JSONArray products = store.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) if (products.getJSONObject(i).getString("id").equals(id)) return products.getJSONObject(i);
        return null;
    }

    /** Updates the product with the given id, or adds it (with the app's id, or a new one when none is sent). */
    private static void saveProduct(JSONObject store, JSONObject payload) throws Exception {
        String id = payload.optString("id");
        JSONObject product = id.isEmpty() ? null : product(store, id);
        checkRevision(product, payload);
        int price = payload.optInt("priceCents"), stock = payload.optInt("stock", -1);
        if (payload.optString("name").trim().isEmpty() || price <= 0 || stock < 0) throw new StubService.Fail(400, "invalid_product");
        if (product == null) {
            product = new JSONObject().put("id", id.isEmpty() ? "p-" + StubService.hex(6) : id);
            store.getJSONArray("products").put(product);
        }
        product.put("name", payload.getString("name").trim()).put("priceCents", price).put("stock", stock)
                .put("enabled", payload.optBoolean("enabled")).put("revision", product.optInt("revision") + 1);
    }

    /** Checks each item against stock and the current price plus tax, then lowers the stock and lists the sale. */
    private static void recordSale(JSONObject store, JSONObject payload) throws Exception {
        JSONObject items = payload.getJSONObject("items");
        long total = payload.optLong("taxCents");
        if (items.length() == 0 || total < 0) throw new StubService.Fail(400, "invalid_sale");
        for (Iterator<String> ids = items.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject product = product(store, id);
            int units = items.getInt(id);
            if (units <= 0) throw new StubService.Fail(400, "invalid_sale");
            if (product == null || !product.optBoolean("enabled") || product.optInt("stock") < units) throw new StubService.Fail(409, "insufficient_stock");
            total += units * product.getLong("priceCents");
        }
        if (total != payload.optLong("expectedTotalCents")) throw new StubService.Fail(409, "sale_price_changed");
        for (Iterator<String> ids = items.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject product = product(store, id);
            product.put("stock", product.getInt("stock") - items.getInt(id)).put("revision", product.optInt("revision") + 1);
        }
        JSONArray sales = store.getJSONArray("sales");
        sales.put(new JSONObject().put("id", String.format(Locale.ROOT, "S%04d", sales.length() + 1)).put("totalCents", total)
                .put("taxCents", payload.optLong("taxCents")).put("items", items).put("paymentMethod", payload.optString("paymentMethod"))
                .put("tenderedCents", payload.optLong("tenderedCents")).put("date", StubService.now2001()));
    }

    /** Shops of approved merchants whose store is enabled, with their enabled products priced like "$12.50". */
    static JSONArray directory() throws Exception {
        JSONArray directory = new JSONArray();
        for (Iterator<String> owners = stores.keys(); owners.hasNext(); ) {
            String owner = owners.next();
            JSONObject store = stores.getJSONObject(owner), application = applications.optJSONObject(owner);
            JSONObject account = StubService.account(owner);
            if (application == null || !application.optString("status").equals("approved") || !store.optBoolean("enabled")
                    || account == null || account.optBoolean("deleted")) continue;
            JSONArray offerings = new JSONArray(), products = store.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                if (!product.optBoolean("enabled")) continue;
                offerings.put(new JSONObject().put("id", product.getString("id")).put("name", product.getString("name"))
                        .put("category", product.optString("category", "商品")).put("detail", product.optString("detail"))
                        .put("price", String.format(Locale.US, "$%.2f", product.getLong("priceCents") / 100.0))
                        .put("weight", product.optString("weight")));
            }
            directory.put(new JSONObject().put("id", store.getString("id")).put("source", "merchant").put("verified", true)
                    .put("name", store.optString("name")).put("area", store.optString("area")).put("address", store.optString("address"))
                    .put("tagline", store.optString("tagline")).put("open", store.optBoolean("open")).put("offerings", offerings));
        }
        return directory;
    }

    static JSONObject application(String accountID) { return applications.optJSONObject(accountID); }

    static JSONObject store(String accountID) { return stores.optJSONObject(accountID); }
}
