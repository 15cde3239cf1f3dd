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

    static void command(String accountID, String action, JSONObject payload) throws Exception {
        throw new StubService.Fail(400, "unsupported");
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
