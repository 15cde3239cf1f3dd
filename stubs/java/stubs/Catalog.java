/*
 * Part of the service stand-in: the price catalog pages served at orders.example, user price
 * reports (price.submit) and the approved reports that snapshots carry.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Catalog {
    /** While set, the catalog host answers 503, as if its pages could not be had. */
    public static volatile boolean unavailable;
    private static JSONArray products = new JSONArray();
    /** Every price report, seeded and submitted, with its review status. */
    private static JSONArray reports = new JSONArray();
    private static String revision = "", refreshedAt = "";
    private static int intervalDays = 7, pageSize = 500;

    private Catalog() {}

    /**
     * The catalog is read at load time: each product carries that time as readAt and its English
     * name as searchText; the revision follows the product list. Seeded reports are dated
     * ageDays before now, and a special lasts specialDays from now.
     */
    static void load(JSONObject seed) throws Exception {
        unavailable = false;
        JSONObject catalog = seed.getJSONObject("catalog");
        JSONArray given = catalog.getJSONArray("products");
        intervalDays = catalog.optInt("intervalDays", 7);
        pageSize = Math.min(500, catalog.optInt("pageSize", 500));
        refreshedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        revision = "r" + Images.sha256(given.toString().getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        products = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject product = new JSONObject(given.getJSONObject(i).toString());
            products.put(product.put("searchText", product.optString("nameEn")).put("readAt", refreshedAt));
        }
        reports = new JSONArray();
        JSONArray seeded = seed.getJSONArray("prices");
        double now = StubService.now2001();
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject report = new JSONObject(seeded.getJSONObject(i).toString());
            double date = now - report.getDouble("ageDays") * 86_400;
            String photo = "/prices/" + report.getString("id") + ".jpg";
            StubService.IMAGES.put("images.example" + photo, Images.draw("jpg", 120, 160, "#8D6E63", i));
            report.put("date", date).put("reviewedAt", Math.min(now, date + 7_200)).put("photo", "https://images.example" + photo)
                    .put("isStoreSpecial", report.has("specialDays"));
            if (report.has("specialDays")) report.put("specialEndsAt", now + report.getDouble("specialDays") * 86_400);
            report.remove("ageDays"); report.remove("specialDays");
            reports.put(report);
        }
    }

    /** One page of the current catalog, at most pageSize products; later pages must name the current revision. */
    static JSONObject page(String path, Map<String, String> query) throws Exception {
        if (unavailable) throw new StubService.Fail(503, "unavailable");
        if (!path.equals("/api/huilife/wanchang/catalog")) throw new StubService.Fail(404, "not_found");
        int page, pages = Math.max(1, (products.length() + pageSize - 1) / pageSize);
        try { page = Integer.parseInt(query.getOrDefault("page", "0")); } catch (NumberFormatException error) { throw new StubService.Fail(400, "invalid_page"); }
        if (page < 0 || page >= pages) throw new StubService.Fail(404, "not_found");
        if (query.containsKey("revision") ? !query.get("revision").equals(revision) : page > 0) throw new StubService.Fail(409, "revision_changed");
        JSONArray slice = new JSONArray();
        for (int i = page * pageSize; i < Math.min(products.length(), (page + 1) * pageSize); i++) slice.put(products.get(i));
        return new JSONObject().put("schemaVersion", 1).put("source", "hk-wanchang-retail").put("sourceStoreID", "preview-moleq-8888")
                .put("complete", true).put("revision", revision).put("total", products.length()).put("sourceCount", products.length())
                .put("intervalDays", intervalDays).put("refreshedAt", refreshedAt)
                .put("nextUpdateAt", Instant.parse(refreshedAt).plus(intervalDays, ChronoUnit.DAYS).toString())
                .put("page", page).put("products", slice).put("nextPage", page + 1 < pages ? page + 1 : JSONObject.NULL);
    }

    /**
     * Keeps the report pending review. It must carry a JPEG photo, a positive price with at most
     * two decimals, a name and unit, a store branch of the named poster, a date not in the future
     * and, for a special, an end after now.
     */
    static void submit(String accountID, JSONObject payload) throws Exception {
        JSONObject report = payload.optJSONObject("report");
        if (report == null) throw new StubService.Fail(400, "invalid_report");
        double now = StubService.now2001();
        byte[] photo;
        try { photo = Base64.getMimeDecoder().decode(report.optString("photo")); } catch (IllegalArgumentException error) { photo = new byte[0]; }
        boolean branch = false;
        JSONArray posters = Posters.all();
        for (int i = 0; i < posters.length(); i++) {
            JSONArray stores = posters.getJSONObject(i).optJSONArray("stores");
            for (int j = 0; stores != null && posters.getJSONObject(i).getInt("id") == report.optInt("store") && j < stores.length(); j++)
                branch |= stores.getJSONObject(j).getString("id").equals(report.optString("branchID"));
        }
        String price = report.optString("price");
        if (photo.length < 2 || photo[0] != (byte) 0xFF || photo[1] != (byte) 0xD8 || !branch
                || !price.matches("[0-9]+(\\.[0-9]{1,2})?") || Double.parseDouble(price) <= 0
                || report.optString("name").trim().isEmpty() || report.optString("unit").trim().isEmpty()
                || !(report.optDouble("date", Double.NaN) <= now + 300)
                || report.optBoolean("isStoreSpecial") && !(report.optDouble("specialEndsAt", Double.NaN) > now)) {
            throw new StubService.Fail(400, "invalid_report");
        }
        reports.put(new JSONObject(report.toString()).put("status", "pending").put("account", accountID).put("submittedAt", now));
    }

    /**
     * The approved reports, without who sent them. The account's own pending reports are left
     * out: the app reads only approved ones.
     */
    static JSONArray prices(String accountID) throws Exception {
        JSONArray approved = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            if (!report.optString("status").equals("approved")) continue;
            JSONObject copy = new JSONObject(report.toString());
            copy.remove("account");
            approved.put(copy);
        }
        return approved;
    }

    /** How many reports of the account wait for review. */
    public static int pending(String accountID) throws Exception {
        int count = 0;
        for (int i = 0; i < reports.length(); i++)
            if (reports.getJSONObject(i).optString("status").equals("pending") && reports.getJSONObject(i).optString("account").equals(accountID)) count++;
        return count;
    }
}
