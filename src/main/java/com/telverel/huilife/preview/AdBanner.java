/*
 * Shows a rotating promotional image banner, but only for users who are not ad-free and only with
 * campaigns that match this placement, page and postal code. The constructor queues prepare on a
 * single background worker, which checks the session's entitlement, fetches ad settings, filters
 * and sorts the campaigns, then calls load. load decodes one campaign's image on the worker and
 * swaps it into the ImageView on the UI thread. On the UI thread it then schedules rotate on a
 * main-looper handler, which advances the index and queues load again. The owner must call close
 * to stop the timer, free the bitmap and shut the worker down.
 */
package com.telverel.huilife.preview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdBanner extends LinearLayout {
  private final Activity owner;
  private final String placement;
  private final String page;
  private final String region;
  /**
   * With one thread, prepare and every load run one at a time in submission order, so the campaign
   * list is filled before any load reads it.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Posts rotation delays on the main looper; close clears every pending callback here at once.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final ImageView image;
  private final ArrayList<JSONObject> campaigns = new ArrayList<>();
  private Bitmap bitmap;
  /**
   * Only ever incremented; load picks a campaign with index modulo the list size, so with 3
   * campaigns an index of 4 shows the second one.
   */
  private int index;
  /**
   * Rotation delay in milliseconds; prepare replaces it with the server value clamped to 3–30
   * seconds.
   */
  private long interval = 5000;
  /**
   * Checked by rotate, by load and by the UI callback, so no new image appears or is scheduled
   * after close.
   */
  private boolean closed;
  // Moves to the next campaign, both after one is shown and after one fails to load.
  private final Runnable rotate = () -> {
    if (!closed) {
      index++;
      worker.execute(this::load);
    }
  };

  AdBanner(Activity host, String place, String pageName, String postalCode) {
    super(host);
    owner = host;
    placement = place;
    page = pageName;
    region = postalCode == null ? "" : postalCode;
    setOrientation(VERTICAL);
    // Stays hidden until load has a decoded image to show, so a user with no eligible campaign
    // never sees an empty banner.
    setVisibility(GONE);
    TextView label = new TextView(host);
    label.setText("推广");
    label.setTextSize(11);
    addView(label);
    image = new ImageView(host);
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setContentDescription("美国惠生活推广图片");
    // Fixed height of 100 density-independent pixels; at density 2.0 that is 200 px.
    addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (100 * getResources().getDisplayMetrics().density)));
    // Network and decoding stay off the UI thread, so construction returns at once.
    worker.execute(this::prepare);
  }

  // Numeric values are seconds since 2001-01-01; strings are ISO-8601 instants.
  private static long time(JSONObject campaign, String key) throws Exception {
    Object value = campaign.get(key);
    // A number is shifted by PriceRules.EPOCH into Unix seconds, then scaled to milliseconds so
    // both forms compare with System.currentTimeMillis.
    return value instanceof Number
      ? (long) ((((Number) value).doubleValue() + PriceRules.EPOCH) * 1000)
      : Instant.parse((String) value).toEpochMilli();
  }

  static boolean eligible(JSONObject campaign, String place, String pageName,
      String postalCode, long now) throws Exception {
    // The start is inclusive and the end exclusive: a campaign whose endsAt equals now is already
    // out.
    if (!campaign.optBoolean("enabled") || time(campaign, "startsAt") > now
        || time(campaign, "endsAt") <= now) {
      return false;
    }
    JSONArray placements = campaign.optJSONArray("placements");
    boolean placed = false;
    // A missing placements array leaves placed false, so such a campaign is never eligible.
    if (placements != null) for (int i = 0; i < placements.length(); i++) {
      placed = placed || placements.optString(i).equals(place);
    }
    if (!placed) return false;
    JSONObject targeting = campaign.optJSONObject("targeting");
    if (targeting == null) return true;
    JSONArray pages = targeting.optJSONArray("pages");
    // An absent or empty pages list means every page; regions below follow the same rule.
    if (pages != null && pages.length() > 0) {
      boolean match = false;
      for (int i = 0; i < pages.length(); i++) match = match || pages.optString(i).equals(pageName);
      if (!match) return false;
    }
    JSONArray regions = targeting.optJSONArray("regions");
    if (regions == null || regions.length() == 0) return true;
    String normalized = CatalogDb.normalize(postalCode);
    boolean match = false;
    for (int i = 0; i < regions.length(); i++) {
      match = match || CatalogDb.normalize(regions.optString(i)).equals(normalized);
    }
    return match;
  }

  private void prepare() {
    try {
      HuiLifeApplication app = HuiLifeApplication.from(owner);
      ApiClient api = HuiLifeApplication.api(owner);
      JSONObject session = new SessionVault(owner).read();
      // Without a stored session no entitlement is checked and ads are shown.
      if (session != null) {
        String accountId = session.getJSONObject("account").getString("id");
        // Refreshes the entitlement when the app's cached epoch is stale or belongs to another
        // account.
        if (app.entitlementEpoch != SessionVault.currentEpoch()
            || !accountId.equals(app.entitlementAccount)) {
          app.recordEntitlement(api.call("/v2/snapshot", null, session.getString("token")));
        }
        // Stops if the entitlement still belongs to another account or the ad-free time, converted
        // from the EPOCH offset into Unix seconds, is still in the future.
        if (!accountId.equals(app.entitlementAccount)
            || app.adFreeUntil + PriceRules.EPOCH > System.currentTimeMillis() / 1000.0) return;
      }
      JSONObject settings = app.ads(api);
      // For example 1 becomes 3000 ms, 45 becomes 30000 ms, and a missing value gives 5000 ms.
      interval = (long) (Math.max(3, Math.min(30,
        settings.optDouble("rotationIntervalSeconds", 5))) * 1000);
      JSONArray list = settings.optJSONArray("campaigns");
      if (list != null) for (int i = 0; i < list.length(); i++) {
        JSONObject campaign = list.optJSONObject(i);
        if (campaign != null && eligible(campaign, placement, page, region, System.currentTimeMillis())) {
          campaigns.add(campaign);
        }
      }
      // Ascending sortOrder, missing counting as 0; the sort is stable, so ties keep the server's
      // order.
      campaigns.sort((left, right) -> Integer.compare(left.optInt("sortOrder"),
        right.optInt("sortOrder")));
      if (!campaigns.isEmpty()) load();
    } catch (Exception ignored) {}
  }

  private void load() {
    if (closed || campaigns.isEmpty()) return;
    JSONObject campaign = campaigns.get(index % campaigns.size());
    try {
      // Checked again with the current time because campaigns can expire while the banner keeps
      // rotating.
      if (!eligible(campaign, placement, page, region, System.currentTimeMillis())) return;
      // Inline base64 image data takes precedence over imageURL.
      String local = campaign.optString("localImageData", "");
      byte[] data = !local.isEmpty()
        ? decodeAd(local)
        : HuiLifeApplication.from(owner).image(new URL(campaign.getString("imageURL")), null);
      Bitmap decoded = PosterActivity.decode(data);
      owner.runOnUiThread(() -> {
        // Nothing will own the new bitmap once the banner is closed or the activity is gone, so it
        // is freed here.
        if (closed || owner.isDestroyed()) {
          decoded.recycle();
          return;
        }
        // The old bitmap is recycled only after the view holds the new one, so the view never
        // draws a recycled bitmap.
        Bitmap old = bitmap;
        bitmap = decoded;
        image.setImageBitmap(decoded);
        if (old != null) old.recycle();
        setVisibility(VISIBLE);
        String destination = campaign.optString("destinationURL", "");
        // Replaced for each campaign; only an https link with a host and no user info is opened,
        // any other destination makes the tap do nothing.
        image.setOnClickListener(click -> {
          try {
            Uri uri = Uri.parse(destination);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null
                && uri.getUserInfo() == null) {
              owner.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
          } catch (Exception ignored) {}
        });
        // A single campaign is shown once and stays without rotating.
        if (campaigns.size() > 1) timer.postDelayed(rotate, interval);
      });
    } catch (Exception ignored) {
      // A campaign whose image fails is skipped at the next rotation, so the others still show.
      if (campaigns.size() > 1) timer.postDelayed(rotate, interval);
    }
  }

  /**
   * Touches the ImageView and the bitmap, so it belongs on the UI thread like the callback in
   * load.
   */
  void close() {
    closed = true;
    timer.removeCallbacksAndMessages(null);
    image.setImageDrawable(null);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }
    // Interrupts a running load and discards queued ones.
    worker.shutdownNow();
  }

  private static byte[] decodeAd(String value) throws IOException {
    // Caps the encoded text before decoding; base64 grows data by about 4/3, so 10,700,000
    // characters decode to roughly 8 MB.
    if (value.length() > 10_700_000) throw new IOException("Ad too large");
    return Base64.decode(value, Base64.DEFAULT);
  }
}
