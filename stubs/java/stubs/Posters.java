/*
 * Part of the service stand-in: the public poster directory, its page images and thumbnails, and
 * the ad configuration, all computed from the seed data.
 */
package stubs;

import java.time.Instant;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class Posters {
    private static JSONArray posters = new JSONArray();
    private static JSONArray campaigns = new JSONArray();

    private Posters() {}

    static void load(JSONObject seed) throws Exception {
        posters = new JSONArray();
        JSONArray given = seed.getJSONArray("posters");
        for (int i = 0; i < given.length(); i++) {
            JSONObject source = given.getJSONObject(i);
            int id = source.getInt("id");
            JSONObject poster = new JSONObject(source.toString());
            poster.remove("pages"); poster.remove("color"); poster.remove("thumbnail");
            JSONArray pages = new JSONArray();
            for (int page = 0; page < source.getInt("pages"); page++) {
                byte[] image = Images.draw("jpg", 600, 900, source.getString("color"), page);
                String path = "/v1/posters/" + id + "/pages/" + page + ".jpg";
                StubService.IMAGES.put("posters-api.example" + path, image);
                if (page == 0) StubService.IMAGES.put("posters-api.example/v1/posters/" + id + "/image", image);
                pages.put(new JSONObject().put("imageURL", "https://posters-api.example" + path).put("imageSHA256", Images.sha256(image)));
            }
            poster.put("imagePages", pages);
            byte[] thumbnail = Images.draw("jpg", 240, 360, source.getString("color"), 0);
            StubService.IMAGES.put("poster-service.example/v1/posters/" + id + "/thumbnail", thumbnail);
            if (source.optBoolean("thumbnail")) {
                poster.put("thumbnailURL", "https://poster-service.example/v1/posters/" + id + "/thumbnail?revision="
                        + source.getInt("revision") + "&qr=1").put("thumbnailSHA256", Images.sha256(thumbnail));
            }
            posters.put(poster);
        }
        campaigns = new JSONArray();
        JSONArray ads = seed.getJSONArray("campaigns");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject source = ads.getJSONObject(i);
            JSONObject campaign = new JSONObject(source.toString());
            campaign.remove("color"); campaign.remove("inline");
            byte[] image = Images.draw("png", 640, 200, source.getString("color"), i);
            if (source.optBoolean("inline")) campaign.put("localImageData", Base64.getEncoder().encodeToString(image));
            else {
                String path = "/ads/" + source.getString("id") + ".png";
                StubService.IMAGES.put("images.example" + path, image);
                campaign.put("imageURL", "https://images.example" + path);
            }
            campaigns.put(campaign);
        }
    }

    static JSONArray all() { return posters; }

    static JSONObject directory() throws Exception {
        return new JSONObject().put("posters", new JSONArray(posters.toString())).put("hiddenIDs", new JSONArray())
                .put("serverTime", Instant.now().toString());
    }

    static JSONObject adConfiguration() throws Exception {
        return new JSONObject().put("rotationIntervalSeconds", 6).put("campaigns", new JSONArray(campaigns.toString()));
    }
}
