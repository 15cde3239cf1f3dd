/*
 * Builds a shop-browsing screen entirely in code, switching between a shop list, one shop's
 * products, a favorites list and a cart, based on state fields that survive recreation through the
 * saved-instance bundle. show() rebuilds the whole layout and then calls render(), which refills
 * only the scrolling rows, so typing a search redraws results without recreating the search field.
 * Every cloud call goes through run(): it disables the registered buttons, runs the work on one
 * background thread, then rebuilds the screen with a result message on the UI thread. Catalog,
 * quantities and favorites are read from the CloudCart made in onCreate; onResume resumes and
 * refreshes it, and onStop releases it.
 */
package com.telverel.huilife.preview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShopActivity extends Activity {
    /**
     * Lets background jobs throw checked exceptions; run() turns an ApiClient.Failure into its
     * message and any other exception into a generic network notice.
     */
    private interface Work { void run() throws Exception; }

    /**
     * A single thread runs jobs in submission order, and because run() refuses work while busy, at
     * most one of its jobs is queued or running at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the buttons made by button() so run() can disable them all; show() clears it, and
     * render() drops the entries inside rows before rebuilding them, so stale buttons are not
     * kept.
     */
    private final ArrayList<View> controls = new ArrayList<>();
    private CloudCart cart;
    /**
     * Navigation state: a non-null selectedShop shows that shop's offerings, and cartView or
     * favoriteView picks the cart or favorites list; navigation actions reset the other fields
     * when they switch views.
     */
    private String selectedShop;
    private String query = "";
    private boolean cartView;
    private boolean favoriteView;
    private LinearLayout root, rows;
    private TextView status;
    private AdBanner banner;
    /**
     * busy is true from the moment run() submits work until its UI callback; foreground follows
     * onResume and onPause, so a finished job redraws only while visible.
     */
    private boolean busy;
    private boolean foreground;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        cart = new CloudCart(HuiLifeApplication.api(this), new SessionVault(this));
        // Restores the view and search text after recreation; the keys match onSaveInstanceState.
        if (saved != null) {
            selectedShop = saved.getString("shop");
            query = saved.getString("query", "");
            cartView = saved.getBoolean("cart");
            favoriteView = saved.getBoolean("favorites");
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        show();
    }

    @Override public void onResume() {
        super.onResume();
        foreground = true;
        // The cart is resumed before refreshing because onStop released it; the refresh callback
        // calls show(), which rebuilds the layout that onStop stripped.
        cart.resume();
        run(() -> cart.refresh(), "已获取最新商家目录与购物车。");
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(7) = (int)(19.25 +
     * 0.5) = 19.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private TextView label(LinearLayout parent, String text, int sp) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(sp); view.setTextColor(Color.rgb(25, 65, 43));
        view.setPadding(0, dp(7), 0, dp(7)); parent.addView(view); return view;
    }
    /**
     * A button made while a job runs starts disabled, so rebuilding the screen mid-job cannot
     * start a second job.
     */
    private void button(LinearLayout parent, String text, Runnable action) {
        Button view = new Button(this); view.setText(text); view.setEnabled(!busy);
        view.setOnClickListener(v -> action.run()); parent.addView(view); controls.add(view);
    }

    /**
     * The old banner is closed before its view is discarded with the previous root.
     */
    private void show() {
        if (banner != null) { banner.close(); banner = null; }
        controls.clear();
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(36), dp(20), dp(28)); root.setBackgroundColor(Color.rgb(247, 248, 242));
        setContentView(root);
        // On API 30 and later, the padding is replaced by the system bar and keyboard insets plus
        // a smaller margin, keeping content clear of the bars and the IME.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            root.setPadding(dp(20) + bars.left, dp(12) + bars.top, dp(20) + bars.right, dp(12) + bars.bottom);
            return insets;
        });
        // From any sub-view, back returns to the shop list and clears the search; from the shop
        // list it finishes the activity.
        button(root, selectedShop != null || cartView || favoriteView ? "返回逛店" : "返回首页", () -> {
            if (selectedShop != null || cartView || favoriteView) { selectedShop = null; cartView = false; favoriteView = false; query = ""; show(); }
            else finish();
        });
        label(root, favoriteView ? "收藏商品" : cartView ? "购物车" : "逛店", 26);
        label(root, "购物车仅保存购物意向，不会提交订单、付款或预订库存。", 13);
        status = label(root, busy ? "正在连接…" : "可手动刷新目录。", 13);

        LinearLayout actions = new LinearLayout(this); root.addView(actions);
        button(actions, "刷新", () -> run(() -> cart.refresh(), "已刷新。"));
        button(actions, cartView ? "继续逛店" : "查看购物车", () -> { cartView = !cartView; favoriteView = false; selectedShop = null; query = ""; show(); });
        button(actions, "账号", () -> startActivity(new Intent(this, AuthActivity.class)));
        // Zero width with weight 1 gives the three action buttons equal shares of the row.
        for (int i = 0; i < actions.getChildCount(); i++) actions.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        button(root, favoriteView ? "返回商品目录" : "收藏商品", () -> { favoriteView = !favoriteView; cartView = false; selectedShop = null; query = ""; show(); });
        // hasPending() can throw; if it does, the retry button is left out and the status reports
        // unreadable login data.
        try { if (cart.hasPending()) button(root, "重试待确认的购物车同步", () -> run(() -> cart.retry(), "购物车已与云端确认。")); }
        catch (Exception error) { status.setText("登录信息无法读取，请重新登录。"); }

        // The cart view has no search field; each keystroke updates query and calls render() only,
        // so the field itself is not recreated.
        if (!cartView) {
            EditText search = new EditText(this); search.setSingleLine(true); search.setHint("搜索店铺、商品或分类");
            search.setText(query); root.addView(search);
            search.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); render(); }
                public void afterTextChanged(Editable s) {}
            });
        }

        // The banner is shown only on the top-level shop list.
        if (!cartView && !favoriteView && selectedShop == null) { banner = new AdBanner(this, "market.top", "market", ""); root.addView(banner); }
        ScrollView scroll = new ScrollView(this); rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        // Zero height with weight 1 lets the scroll view take all remaining height.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); render();
    }

    /**
     * Calls made while a job is in flight are ignored. On completion busy is cleared if the
     * activity still exists, but the screen is rebuilt and the message shown only in the
     * foreground.
     */
    private void run(Work work, String done) {
        if (busy) return;
        busy = true; for (View v : controls) v.setEnabled(false); status.setText("正在与云端同步…");
        worker.execute(() -> {
            String message = done;
            try { work.run(); }
            catch (ApiClient.Failure error) { message = error.getMessage(); }
            catch (Exception ignored) { message = "暂时无法确认同步结果，请检查网络；待确认请求可安全重试。"; }
            String result = message;
            runOnUiThread(() -> { if (!isDestroyed()) { busy = false; if (foreground) { show(); status.setText(result); } } });
        });
    }

    /**
     * Case-insensitive substring test against the trimmed query; a blank query matches every text.
     */
    private boolean matches(String text) { return text.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT)); }
    /**
     * Linear scan of the catalog by id; null means the shop is absent, which callers show as
     * delisted.
     */
    private JSONObject shop(String id) {
        JSONArray shops = cart.shops();
        for (int i = 0; i < shops.length(); i++) { JSONObject shop = shops.optJSONObject(i); if (shop != null && shop.optString("id").equals(id)) return shop; }
        return null;
    }
    /**
     * Returns null for a null shop, a missing offerings array or an unknown id.
     */
    private JSONObject product(JSONObject shop, String productId) {
        if (shop == null) return null;
        JSONArray offerings = shop.optJSONArray("offerings");
        if (offerings != null) for (int i = 0; i < offerings.length(); i++) {
            JSONObject product = offerings.optJSONObject(i); if (product != null && product.optString("id").equals(productId)) return product;
        }
        return null;
    }
    private void change(String shop, String product, int quantity) {
        run(() -> cart.setQuantity(shop, product, quantity), "购物车已保存到当前账号。");
    }

    /**
     * Refills only the rows container. It is called from show() and on every search keystroke.
     */
    private void render() {
        if (rows == null) return;
        controls.removeIf(view -> view.getParent() == rows); rows.removeAllViews();
        if (favoriteView) { renderFavorites(); return; }
        if (cartView) { renderCart(); return; }
        if (selectedShop != null) {
            JSONObject shop = shop(selectedShop);
            if (shop == null) { label(rows, "店铺已不在当前公开目录中，请返回刷新。", 16); return; }
            label(rows, shop.optString("name"), 22); label(rows, shop.optString("address"), 14);
            JSONArray offerings = shop.optJSONArray("offerings"); int matches = 0;
            // The loop stops after 100 matching products, and reaching exactly 100 adds a hint to
            // narrow the search.
            if (offerings != null) for (int i = 0; i < offerings.length() && matches < 100; i++) {
                JSONObject product = offerings.optJSONObject(i);
                // Product search covers name, category and detail, joined with spaces.
                if (product == null || !matches(product.optString("name") + " " + product.optString("category") + " " + product.optString("detail"))) continue;
                label(rows, product.optString("name") + " · " + product.optString("category", "商品"), 18);
                label(rows, product.optString("detail"), 13); label(rows, cart.loggedIn() ? product.optString("price") + " · " + product.optString("weight") : "登录后查看价格", 16);
                String shopId = shop.optString("id"), productId = product.optString("id");
                // Cart buttons appear only for logged-in users and prices that CloudCart.cents can
                // parse; an exception while reading quantities skips the buttons for that product.
                if (cart.loggedIn() && CloudCart.cents(product.optString("price")) != null) try {
                    int current = cart.quantities().optInt(CloudCart.key(shopId, productId), 0);
                    // current is captured at render time, and the tap sends current + 1 as an
                    // absolute quantity, so 2 becomes 3.
                    label(rows, "购物车数量：" + current, 13); button(rows, "加入一件", () -> change(shopId, productId, current + 1));
                    button(rows, "收藏／取消收藏商品", () -> run(() -> cart.favorite(shopId, productId), "商品收藏已与云端确认。"));
                } catch (Exception ignored) { }
                else if (!cart.loggedIn()) button(rows, "登录后加入购物车", () -> startActivity(new Intent(this, AuthActivity.class)));
                matches++;
            }
            if (matches == 0) label(rows, "暂无匹配商品。", 16); else if (matches == 100) label(rows, "当前展示前100项，请搜索缩小范围。", 13);
        } else {
            // Shop search covers name, area, address and tagline, with no cap on results.
            int matches = 0; JSONArray shops = cart.shops();
            for (int i = 0; i < shops.length(); i++) {
                JSONObject shop = shops.optJSONObject(i);
                if (shop == null || !matches(shop.optString("name") + " " + shop.optString("area") + " " + shop.optString("address") + " " + shop.optString("tagline"))) continue;
                label(rows, shop.optString("name"), 21); label(rows, shop.optString("area") + "\n" + shop.optString("address"), 14);
                label(rows, shop.optBoolean("open") ? "营业中" : "休息中", 13); String id = shop.optString("id"); button(rows, "浏览商品", () -> { selectedShop = id; query = ""; show(); }); matches++;
            }
            if (matches == 0) label(rows, "暂无匹配的已入驻商家。请稍后刷新或调整搜索。", 16);
        }
    }

    private void renderFavorites() {
        if (!cart.loggedIn()) {
            label(rows, "登录后查看当前账号收藏。", 17);
            button(rows, "去登录", () -> startActivity(new Intent(this, AuthActivity.class))); return;
        }
        JSONArray saved = cart.favorites();
        if (saved.length() == 0) label(rows, "暂无收藏商品。", 17);
        for (int i = 0; i < saved.length(); i++) {
            // Entries have the form shopId::productId; the -1 limit keeps empty trailing parts, so
            // "s1::" gives two parts, but anything without exactly one separator is skipped.
            String[] parts = saved.optString(i).split("::", -1);
            if (parts.length != 2) continue;
            JSONObject shop = shop(parts[0]);
            JSONObject product = product(shop, parts[1]);
            label(rows, shop == null ? "原店铺已下架" : shop.optString("name"), 16);
            label(rows, product == null ? "原商品已下架" : product.optString("name"), 20);
            if (product != null) label(rows, product.optString("price"), 16);
            // Unfavoriting uses the same cart.favorite call that the product page uses to toggle.
            button(rows, "取消收藏", () -> run(() -> cart.favorite(parts[0], parts[1]), "收藏已更新。"));
            if (shop != null) button(rows, "浏览该店铺", () -> { favoriteView = false; selectedShop = parts[0]; show(); });
        }
    }

    private void renderCart() {
        if (!cart.loggedIn()) { label(rows, "登录后查看当前账号购物车。", 18); button(rows, "去登录", () -> startActivity(new Intent(this, AuthActivity.class))); return; }
        // Cart keys use the same shopId::productId form; entries with quantity zero or below and
        // malformed keys are skipped.
        JSONObject quantities = cart.quantities(); Iterator<String> keys = quantities.keys();
        long totalCents = 0; int lines = 0; boolean totalKnown = true;
        while (keys.hasNext()) {
            String raw = keys.next(); int quantity = quantities.optInt(raw); if (quantity <= 0) continue;
            String[] parts = raw.split("::", -1); if (parts.length != 2) continue;
            JSONObject shop = shop(parts[0]), product = product(shop, parts[1]);
            label(rows, shop == null ? "原店铺已下架" : shop.optString("name"), 17); label(rows, product == null ? "原商品已下架" : product.optString("name"), 19);
            label(rows, "数量：" + quantity, 15); Long unit = product == null ? null : CloudCart.cents(product.optString("price"));
            // Totals are kept in integer cents, so 2 units at 1250 cents add 2500; a delisted
            // product or an unparseable price is left out and the total is labelled partial.
            if (unit == null) { label(rows, "价格需重新确认", 14); totalKnown = false; } else { totalCents += unit * quantity; label(rows, product.optString("price"), 16); }
            // Decrease sends quantity - 1, so at quantity 1 it sends 0, the same as Remove;
            // Increase appears only while the product still exists.
            button(rows, "减少一件", () -> change(parts[0], parts[1], quantity - 1));
            button(rows, "移除", () -> change(parts[0], parts[1], 0));
            if (product != null) button(rows, "增加一件", () -> change(parts[0], parts[1], quantity + 1));
            lines++;
        }
        if (lines == 0) { label(rows, "购物车还是空的，去逛逛已入驻商家。", 18); return; }
        // Locale.US keeps a dot as the decimal separator: 2500 cents prints $25.00.
        label(rows, (totalKnown ? "参考合计：" : "部分商品参考合计：") + String.format(Locale.US, "$%.2f", totalCents / 100.0) + "\n价格以商家确认为准；尚未下单。", 18);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); outState.putString("shop", selectedShop);
        outState.putString("query", query); outState.putBoolean("cart", cartView); outState.putBoolean("favorites", favoriteView);
    }
    /**
     * shutdownNow interrupts a running job; a UI callback that still arrives checks isDestroyed()
     * before touching state.
     */
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    @Override protected void onPause() { foreground = false; super.onPause(); }
    /**
     * The layout is reduced to one notice, and rows is nulled so render() does nothing until
     * show() rebuilds it on the next resume refresh.
     */
    @Override protected void onStop() {
        if (banner != null) { banner.close(); banner = null; }
        cart.release();
        controls.clear(); root.removeAllViews(); rows = null;
        status = label(root, "返回后将重新确认账号并刷新资料。", 16);
        super.onStop();
    }
}
