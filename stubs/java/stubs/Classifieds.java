/*
 * Part of the service stand-in: classified ads, their favourites, reports, closing and
 * promotion, and the points they take.
 */
package stubs;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Classifieds {
    private static final int DAY = 86_400, LIFETIME_DAYS = 30, MAX_PHOTOS = 6;
    /** Ads by id, in publishing order. */
    private static JSONObject ads = new JSONObject();
    /** Favourite ad ids by account id. */
    private static JSONObject favorites = new JSONObject();
    /** Per category: [personal fee, merchant fee]. */
    private static JSONObject fees = new JSONObject();
    private static JSONArray reports = new JSONArray();

    private Classifieds() {}

    static void load(JSONObject seed) throws Exception {
        JSONObject data = seed.getJSONObject("classifieds");
        ads = new JSONObject();
        reports = new JSONArray();
        fees = new JSONObject(data.getJSONObject("fees").toString());
        favorites = new JSONObject(data.optJSONObject("favorites") == null ? "{}" : data.getJSONObject("favorites").toString());
        JSONArray list = data.getJSONArray("ads");
        for (int i = 0; i < list.length(); i++) {
            JSONObject ad = new JSONObject(list.getJSONObject(i).toString());
            JSONArray drawn = new JSONArray(), specs = ad.optJSONArray("photos");
            for (int j = 0; specs != null && j < specs.length(); j++) {
                JSONObject spec = specs.getJSONObject(j);
                drawn.put(Base64.getEncoder().encodeToString(
                        Images.draw("jpg", spec.getInt("width"), spec.getInt("height"), spec.getString("color"), j)));
            }
            ad.put("photos", drawn).put("publishedAt", StubService.now2001() - (list.length() - i) * 3600);
            ads.put(ad.getString("id"), ad);
        }
    }

    static void command(String accountID, String action, JSONObject payload) throws Exception {
        switch (action) {
            case "ad.publish": publish(accountID, payload.getJSONObject("ad")); break;
            case "ad.favorite": {
                String id = payload.getString("id");
                if (!ads.has(id)) throw new StubService.Fail(404, "not_found");
                JSONArray old = favorites(accountID), kept = new JSONArray();
                for (int i = 0; i < old.length(); i++) if (!old.getString(i).equals(id)) kept.put(old.getString(i));
                if (payload.getBoolean("selected")) kept.put(id);
                favorites.put(accountID, kept);
                break;
            }
            case "ad.report": {
                String reason = payload.optString("reason").trim();
                if (!ads.has(payload.optString("ad"))) throw new StubService.Fail(404, "not_found");
                if (reason.length() < 5) throw new StubService.Fail(400, "invalid_reason");
                reports.put(new JSONObject().put("ad", payload.getString("ad")).put("reporter", accountID)
                        .put("reason", reason).put("date", StubService.now2001()));
                break;
            }
            case "ad.close": own(accountID, payload.getString("id")).put("status", "closed"); break;
            case "ad.promote": {
                JSONObject ad = own(accountID, payload.getString("id"));
                double now = StubService.now2001();
                if (!ad.optString("status").equals("approved") || ad.optDouble("expires") <= now) throw new StubService.Fail(409, "ad_inactive");
                if (payload.optBoolean("pin")) {
                    if (ad.optDouble("pinnedUntil", 0) > now) throw new StubService.Fail(409, "already_pinned");
                    StubService.points(accountID, -100, "分类信息置顶一天");
                    ad.put("pinnedUntil", now + DAY);
                } else {
                    StubService.points(accountID, -20, "刷新分类信息");
                    ad.put("publishedAt", now);
                }
                break;
            }
            default: throw new StubService.Fail(400, "unsupported");
        }
    }

    /** Keeps a new ad pending review for 30 days; a personal post takes the category's personal fee, a merchant post its merchant fee. */
    private static void publish(String accountID, JSONObject sent) throws Exception {
        String id = sent.optString("id"), category = sent.optString("category");
        JSONArray fee = fees.optJSONArray(category), photos = sent.optJSONArray("photos");
        if (id.isEmpty() || fee == null || photos != null && photos.length() > MAX_PHOTOS) throw new StubService.Fail(400, "invalid_ad");
        for (String required : new String[] {"title", "city", "description"})
            if (sent.optString(required).trim().isEmpty()) throw new StubService.Fail(400, "invalid_ad");
        if (ads.has(id)) throw new StubService.Fail(409, "duplicate_ad");
        boolean merchant = sent.optBoolean("merchant");
        JSONObject application = Merchants.application(accountID);
        if (merchant && (application == null || !application.optString("status").equals("approved")))
            throw new StubService.Fail(403, "merchant_not_approved");
        int price = fee.getInt(merchant ? 1 : 0);
        if (price > 0) StubService.points(accountID, -price, merchant ? "商家发布分类信息" : "发布分类信息");
        double now = StubService.now2001();
        JSONObject ad = new JSONObject();
        for (String key : new String[] {"category", "title", "city", "description", "phone", "subcategory", "amount", "details"})
            if (sent.has(key)) ad.put(key, sent.get(key));
        ads.put(id, ad.put("id", id).put("owner", accountID).put("merchant", merchant).put("photos", photos == null ? new JSONArray() : photos)
                .put("status", "pending").put("fee", price).put("publishedAt", now).put("expires", now + LIFETIME_DAYS * DAY));
    }

    /** The ad if this account owns it. */
    private static JSONObject own(String accountID, String id) throws Exception {
        JSONObject ad = ads.optJSONObject(id);
        if (ad == null) throw new StubService.Fail(404, "not_found");
        if (!ad.getString("owner").equals(accountID)) throw new StubService.Fail(403, "forbidden");
        return ad;
    }

    /** Withdraws every ad of an account that is being deleted. */
    static void withdraw(String accountID) throws Exception {
        for (Iterator<String> ids = ads.keys(); ids.hasNext(); ) {
            JSONObject ad = ads.getJSONObject(ids.next());
            if (ad.getString("owner").equals(accountID)) ad.put("status", "withdrawn");
        }
        favorites.remove(accountID);
    }

    /** Approved unexpired ads of others plus the account's own in any status; pinned ones first, then newest published or refreshed. */
    static JSONArray visible(String accountID) {
        double now = StubService.now2001();
        List<JSONObject> shown = new ArrayList<>();
        for (Iterator<String> ids = ads.keys(); ids.hasNext(); ) {
            JSONObject ad = ads.optJSONObject(ids.next());
            boolean mine = ad.optString("owner").equals(accountID);
            if (mine || ad.optString("status").equals("approved") && ad.optDouble("expires") > now) shown.add(ad);
        }
        shown.sort((a, b) -> {
            boolean pinnedA = a.optDouble("pinnedUntil", 0) > now, pinnedB = b.optDouble("pinnedUntil", 0) > now;
            return pinnedA != pinnedB ? (pinnedA ? -1 : 1) : Double.compare(b.optDouble("publishedAt"), a.optDouble("publishedAt"));
        });
        JSONArray list = new JSONArray();
        for (JSONObject ad : shown) list.put(ad);
        return list;
    }

    static JSONArray favorites(String accountID) {
        JSONArray list = favorites.optJSONArray(accountID);
        return list == null ? new JSONArray() : list;
    }
}
