/*
 * Holds app-wide services. It creates ApiClient instances that record ad-free entitlement from
 * each snapshot, caches the ad configuration for five minutes, and forwards image and catalog
 * fetches.
 */
package com.telverel.huilife.preview;

import android.app.Application;
import android.content.Context;

import java.net.URL;

import org.json.JSONObject;

public class HuiLifeApplication extends Application {
    volatile String entitlementAccount;
    volatile double adFreeUntil;
    /**
     * Stays -1 until the first snapshot is recorded.
     */
    volatile long entitlementEpoch = -1;
    private JSONObject adConfiguration;
    private long adChecked;

    ApiClient client() {
        ApiClient client = new ApiClient();
        client.onSnapshot = this::recordEntitlement;
        return client;
    }

    /**
     * A missing account gives a null owner, and missing user state gives 0 for adFreeUntil. The
     * current vault epoch is saved with both.
     */
    void recordEntitlement(JSONObject snapshot) {
        JSONObject account = snapshot.optJSONObject("account");
        JSONObject state = snapshot.optJSONObject("userState");
        entitlementAccount = account == null ? null : account.optString("id");
        adFreeUntil = state == null ? 0 : state.optDouble("adFreeUntil", 0);
        entitlementEpoch = SessionVault.currentEpoch();
    }

    /**
     * Refetches after 300,000 ms, which is five minutes; being synchronized, concurrent callers
     * wait for one fetch.
     */
    synchronized JSONObject ads(ApiClient api) throws Exception {
        if (adConfiguration == null || System.currentTimeMillis() - adChecked > 300_000L) {
            adConfiguration = api.call("/v1/ads/configuration", null, null);
            adChecked = System.currentTimeMillis();
        }
        return adConfiguration;
    }

    byte[] image(URL url, String digest) throws Exception {
        return PosterActivity.fetch(url, digest);
    }

    JSONObject catalogPage(int page, String revision) throws Exception {
        return CatalogDb.remotePage(page, revision);
    }

    static HuiLifeApplication from(Context context) { return (HuiLifeApplication) context.getApplicationContext(); }
    /**
     * Each call builds a new client, already wired to recordEntitlement.
     */
    static ApiClient api(Context context) { return from(context).client(); }
}
