/*
 * Robolectric tests for the merchant browsing screen and the CloudCart behind it: store search,
 * product listing with prices hidden until sign-in, the account's cart and favourites, an offline
 * change held as pending and retried under the same request id, and the refusal of cart lines the
 * directory no longer prices. UI tests drive ShopActivity through Harness helpers and read the
 * stored session through SessionVault. The last test uses CloudCart directly, wrapping the real
 * ApiClient so that it sees an altered directory.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.StubService;

public class ShopActivityTest extends Harness {
    /** The shop screen as the discover page's "逛店" opens it, once its directory is loaded. */
    private static ShopActivity shop() {
        MainActivity main = launch(null);
        tap(main, "逛店");
        ShopActivity shop = open(ShopActivity.class, started(main));
        untilShown(shop, "香满园面包");
        return shop;
    }

    private static void search(ShopActivity shop, String text) {
        // Takes the first EditText on the screen. The list filters as the text changes, and
        // callers assert without waiting.
        find(shop.getWindow().getDecorView(), EditText.class, null).setText(text);
    }

    /** Opens 福满楼生鲜's products. */
    private static void fumanlou(ShopActivity shop) {
        search(shop, "福满");
        tap(shop, "浏览商品");
        untilShown(shop, "上海青 · 蔬菜");
    }

    /**
     * Reads the same stored session the screens use, so a test can inspect pendingCart.
     */
    private static SessionVault vault() { return new SessionVault(RuntimeEnvironment.getApplication()); }

    @Test public void signedOutListsSearchesAndShowsProductsWithoutPrices() {
        ShopActivity shop = shop();
        // Each listing shows name, area, address and open status on separate lines.
        assertTrue(screen(shop).contains("福满楼生鲜\n法拉盛\n136-40 39th Ave, Flushing, NY\n营业中"));
        assertTrue(screen(shop).contains("香满园面包\n布鲁克林\n5820 8th Ave, Brooklyn, NY\n休息中"));
        // Each case holds a query, a store that must show and one that must not. The queries cover
        // name, area, an uppercase street and a product word found only in the bakery's goods.
        String[][] cases = {{"福满楼", "福满楼生鲜", "香满园面包"}, {"布鲁克林", "香满园面包", "福满楼生鲜"},
                {"39TH AVE", "福满楼生鲜", "香满园面包"}, {"蛋挞", "香满园面包", "福满楼生鲜"}};
        for (String[] c : cases) {
            search(shop, c[0]);
            assertTrue(c[0], screen(shop).contains(c[1]) && !screen(shop).contains(c[2]));
        }
        search(shop, "不存在的店");
        untilShown(shop, "暂无匹配的已入驻商家");
        fumanlou(shop);
        String shown = screen(shop);
        // Signed out, a product shows its name, category and size, with sign-in prompts instead of
        // a price and an add button.
        assertTrue(shown, shown.contains("活虾 · 海鲜\n中号 31-40\n登录后查看价格\n登录后加入购物车"));
        // One product is not listed at all when signed out, and no "$" appears anywhere on the
        // screen.
        assertFalse(shown, shown.contains("冷冻榴莲") || shown.contains("$") || shown.contains("加入一件"));
    }

    @Test public void signedInCartAddsReducesAndRemoves() throws Exception {
        signIn("+12125550100", "preview-pass-2026");
        ShopActivity shop = shop();
        fumanlou(shop);
        assertTrue(screen(shop).contains("活虾 · 海鲜\n中号 31-40\n$12.50 · 每磅\n购物车数量：0"));
        // "加入一件" hits the first product's button, the bok choy. Two of them at $1.99 give the
        // $3.98 total.
        tap(shop, "加入一件");
        untilShown(shop, "购物车数量：1");
        tap(shop, "加入一件");
        untilShown(shop, "购物车数量：2");
        tap(shop, "查看购物车");
        untilShown(shop, "参考合计：$3.98");
        assertTrue(screen(shop).contains("福满楼生鲜\n上海青\n数量：2\n$1.99"));
        tap(shop, "减少一件");
        untilShown(shop, "参考合计：$1.99");
        assertTrue(screen(shop).contains("数量：1"));
        tap(shop, "移除");
        untilShown(shop, "购物车还是空的，去逛逛已入驻商家。");
        assertFalse(screen(shop).contains("参考合计"));
    }

    @Test public void favouriteIsAddedToAndRemovedFromFavourites() throws Exception {
        signIn("+12125550100", "preview-pass-2026");
        ShopActivity shop = shop();
        fumanlou(shop);
        // Waits for the cloud to confirm the toggle before opening the favourites list.
        tap(shop, "收藏／取消收藏商品");
        untilShown(shop, "商品收藏已与云端确认。");
        tap(shop, "收藏商品");
        untilShown(shop, "福满楼生鲜\n上海青\n$1.99");
        tap(shop, "取消收藏");
        untilShown(shop, "暂无收藏商品。");
        assertFalse(screen(shop).contains("上海青"));
    }

    @Test public void changeMadeOfflineStaysPendingAndRetrySendsItOnce() throws Exception {
        signIn("+12125550100", "preview-pass-2026");
        ShopActivity shop = shop();
        fumanlou(shop);
        // The add cannot be confirmed, so the count stays 0 and a retry button appears.
        StubService.offline = true;
        tap(shop, "加入一件");
        untilShown(shop, "重试待确认的购物车同步");
        assertTrue(screen(shop).contains("暂时无法确认同步结果") && screen(shop).contains("购物车数量：0"));
        // A second change is refused while the first is unconfirmed, so only one request is ever
        // pending.
        tap(shop, "加入一件");
        untilShown(shop, "上次同步尚未确认，请先重试待确认请求。");
        JSONObject session = vault().read();
        // Keeps the pending request id to replay it after the retry.
        String id = session.getJSONObject("pendingCart").getString("id");
        StubService.offline = false;
        tap(shop, "重试待确认的购物车同步");
        untilShown(shop, "购物车已与云端确认。");
        assertTrue(screen(shop).contains("购物车数量：1") && !screen(shop).contains("重试待确认"));
        // A confirmed retry removes the pending entry from the stored session.
        assertFalse(vault().read().has("pendingCart"));
        // The retry went out under the pending id: the service answers that id with its first result.
        JSONObject again = HuiLifeApplication.api(shop).call("/v2/command", new JSONObject().put("action", "user.state")
                .put("payload", new JSONObject().put("shoppingCart", new JSONObject())), session.getString("token"), id);
        assertEquals("{\"shop-fumanlou::fm-bokchoy\":1}", again.getJSONObject("userState").getJSONObject("shoppingCart").toString());
        tap(shop, "查看购物车");
        untilShown(shop, "参考合计：$1.99");
        // Splitting with limit -1 counts every "数量：" occurrence: exactly one cart line, not a
        // duplicate from the retry.
        assertEquals(1, screen(shop).split("数量：", -1).length - 1);
    }

    @Test public void cartRefusesLinesWhoseOfferingOrPriceIsGone() throws Exception {
        signIn("+12125550100", "preview-pass-2026");
        ApiClient real = HuiLifeApplication.api(RuntimeEnvironment.getApplication());
        // The real service behind, but the directory the app sees has shrimp unpriced and a ghost
        // offering the service does not list.
        ApiClient stale = new ApiClient((operation, body, token, key) -> {
            try {
                JSONObject reply = real.call(operation, body, token, key);
                JSONArray offerings = reply.getJSONArray("directory").getJSONObject(0).getJSONArray("offerings");
                offerings.getJSONObject(1).put("price", "面议");
                offerings.put(new JSONObject().put("id", "fm-ghost").put("name", "幽灵").put("price", "$3.00"));
                return new ApiClient.Reply(200, reply);
            } catch (ApiClient.Failure failure) {
                return new ApiClient.Reply(failure.status, new JSONObject().put("error", failure.code));
            }
        });
        // current sees the real directory and puts two shrimp in the cart, so the refusals below
        // can be checked against what the service keeps.
        CloudCart current = new CloudCart(real, vault());
        current.refresh();
        current.setQuantity("shop-fumanlou", "fm-shrimp", 2);
        CloudCart cart = new CloudCart(stale, vault());
        cart.refresh();
        // Shrimp has no usable price in the stale directory, fm-missing is not listed, a quantity
        // of 100 is refused, and the ghost is listed only by the stale client.
        String[][] refused = {{"fm-shrimp", "3"}, {"fm-missing", "1"}, {"fm-bokchoy", "100"}, {"fm-ghost", "1"}};
        for (String[] line : refused) {
            try {
                cart.setQuantity("shop-fumanlou", line[0], Integer.parseInt(line[1]));
                fail(line[0]);
            } catch (ApiClient.Failure failure) {
                assertEquals(line[0], "invalid_cart", failure.code);
            }
            // A refused line must not leave a pending request behind.
            assertFalse(line[0], cart.hasPending());
        }
        // The service refused the ghost line itself (400), so it still holds the earlier cart.
        assertEquals("{\"shop-fumanlou::fm-shrimp\":2}", current.refresh()
                .getJSONObject("userState").getJSONObject("shoppingCart").toString());
        // A line whose price is gone can still be removed.
        cart.setQuantity("shop-fumanlou", "fm-shrimp", 0);
        assertEquals(0, current.refresh().getJSONObject("userState").getJSONObject("shoppingCart").length());
        // Once released (the screen stopped) the snapshot is gone: edits are refused rather than built
        // on an empty cart or favourites list, which would erase the account's other entries.
        current.setQuantity("shop-fumanlou", "fm-bokchoy", 1);
        // Both edits are made before release, so the snapshot still exists for them.
        current.favorite("shop-fumanlou", "fm-bokchoy");
        current.release();
        try { current.favorite("shop-fumanlou", "fm-shrimp"); fail(); } catch (ApiClient.Failure failure) { assertEquals("invalid_cart", failure.code); }
        try { current.setQuantity("shop-fumanlou", "fm-shrimp", 0); fail(); } catch (ApiClient.Failure failure) { assertEquals("invalid_cart", failure.code); }
        JSONObject state = current.refresh().getJSONObject("userState");
        // The refused edits after release changed nothing on the service.
        assertEquals("[\"shop-fumanlou::fm-bokchoy\"]", state.getJSONArray("productFavorites").toString());
        assertEquals("{\"shop-fumanlou::fm-bokchoy\":1}", state.getJSONObject("shoppingCart").toString());
    }
}
