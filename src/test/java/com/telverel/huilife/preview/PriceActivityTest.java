/*
 * Robolectric tests for the price-comparison screen and the code behind it: the saved catalog and
 * its cloud refresh, product search, the per-account shopping list compared across stores, the
 * photo price report form, and the rules that pick a reported price and parse amounts. UI tests
 * drive screens through Harness helpers such as launch, tap, open, untilShown, choose and confirm,
 * and they assert on rendered text. Catalog.unavailable and the stub.seed system property steer
 * what the stub serves, and a test that changes either one sets it back. The last two tests call
 * PriceRules and CatalogDb directly, without an activity.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.Catalog;
import stubs.StubService;

public class PriceActivityTest extends Harness {
    /**
     * Chooser label of the store with reviewed photo reports. Only the part before " · " appears
     * on screens that name the store.
     */
    static final String MAIN = "大华超市 缅街店 · 41-60 Main St, Flushing, NY";

    /**
     * Passing false relies on a session already stored by an earlier sign-in in the same test.
     * Waiting for the saved-catalog notice means the seed catalog is installed before the caller
     * searches.
     */
    static PriceActivity openPrices(boolean signIn) throws Exception {
        if (signIn) signIn("+12125550100", "preview-pass-2026");
        MainActivity main = launch(null);
        tap(main, "比价");
        PriceActivity prices = open(PriceActivity.class, started(main));
        untilShown(prices, "已载入已保存的完整目录");
        return prices;
    }

    /**
     * A text starting with "!" must be absent and is checked without the "!". Any other text must
     * be present. The failure message carries the whole screen, so a mismatch can be read
     * directly.
     */
    static void shows(Activity activity, String... texts) {
        String shown = screen(activity);
        for (String text : texts) assertTrue(text + "\n---\n" + shown, text.startsWith("!") ? !shown.contains(text.substring(1)) : shown.contains(text));
    }

    static void type(Activity activity, String hint, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by content description, so the field is found by its hint-like label rather than
        // its visible text. An empty match list throws at get(0).
        activity.getWindow().getDecorView().findViewsWithText(found, hint, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((EditText) found.get(0)).setText(text);
    }

    /**
     * The field and its button share the label "搜索". Waiting for "搜索完成" keeps the later assertions
     * from reading the previous results.
     */
    static void search(Activity activity, String query) {
        type(activity, "搜索", query);
        tap(activity, "搜索");
        untilShown(activity, "搜索完成");
    }

    static void pickDay(int days) {
        // Uses the device-local date, while the report date in the branch test is UTC.
        LocalDate day = LocalDate.now().plusDays(days);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // DatePicker months are zero-based, hence getMonthValue() - 1. confirm then accepts the
        // dialog.
        confirm();
    }

    /**
     * Pages failing must not remove the installed seed. The refresh after the stub recovers
     * replaces it: 35 products become 36, the seed date disappears and the added product shows.
     */
    @Test public void firstOpenInstallsSeedAndKeepsItWhenPagesFailThenRechecks() throws Exception {
        Catalog.unavailable = true;
        PriceActivity prices = openPrices(true);
        shows(prices, "保存目录日期：2026-11-27T06:00:00Z\n商品数：35；更新周期：7天", "本次云端更新未完成，继续使用带日期的已保存完整目录。", "泰国茉莉香米");
        Catalog.unavailable = false;
        tap(prices, "刷新云端保存目录");
        untilShown(prices, "云端完整版本已核对并保存。");
        shows(prices, "商品数：36；更新周期：7天", "!2026-11-27", "冷冻鱼丸");
    }

    @Test public void searchShowsEstimatesAndTheBranchReport() throws Exception {
        PriceActivity prices = openPrices(true);
        // Chinese name, mixed-case English name and the UPC must each find the same rice and leave
        // out the other rice.
        for (String query : new String[] {"香米", "jasmine RICE", "074410100011"}) {
            search(prices, query);
            shows(prices, "商品数：36", "泰国茉莉香米\n20磅 · 米面粮油\n预估价格 $21.99 / 件", "!寿司米");
        }
        tap(prices, "选择具体门店");
        choose(MAIN);
        // The photo price applies only once a concrete store is chosen. Its date is yesterday in
        // UTC.
        shows(prices, "实拍报价适用门店：大华超市 缅街店", "用户实拍价格 $19.99 / 件\n读取／观察日期：" + LocalDate.now(ZoneOffset.UTC).minusDays(1));
    }

    @Test public void listIsKeptInTheAccountAndComparedPerStore() throws Exception {
        PriceActivity prices = openPrices(true);
        // Each step holds a query (null keeps the current results), the button suffix (增加 or 减少)
        // and the text to wait for. Rice goes 1 then 2, cola goes 1 then back to 0, and tofu makes
        // two kinds in the list.
        String[][] steps = {{"香米", "增加", "清单数量：1"}, {null, "增加", "清单数量：2"}, {"可口可乐", "增加", "清单数量：1"},
            {null, "减少", "清单数量：0"}, {"tofu", "增加", "比价清单已选 2 种商品"}};
        for (String[] step : steps) {
            if (step[0] != null) search(prices, step[0]);
            tap(prices, "清单" + step[1] + "一件");
            untilShown(prices, step[2]);
        }
        // A fresh screen without signing in again still shows the list, so the list is read back
        // from the account.
        PriceActivity again = openPrices(false);
        untilShown(again, "比价清单已选 2 种商品");
        tap(again, "查看清单与比较门店");
        shows(again, "泰国茉莉香米 × 2\n减少一件\n嫩豆腐 × 1");
        tap(again, "选择要比较的门店");
        choose("大华超市 缅街店 · 法拉盛");
        choose("金城超市 汉密尔顿店 · 布鲁克林");
        confirm();
        tap(again, "比较参考价格");
        untilShown(again, "比较完成");
        // Worked totals: the first store has 2 × $19.99 reviewed = $39.98 plus $1.79 estimated
        // tofu = $41.77. The second store has 2 × $21.99 estimated = $43.98 plus $1.79 = $45.77.
        shows(again, "大华超市 缅街店\n参考合计 $41.77 · 缺少 0 项\n泰国茉莉香米 × 2（本店审核实拍）\n嫩豆腐 × 1（预估）",
                "金城超市 汉密尔顿店\n参考合计 $45.77 · 缺少 0 项");
        // Deselecting and then pressing the negative button must discard the change, as the
        // "已选门店：2" check below confirms.
        tap(again, "选择要比较的门店");
        choose("金城超市 汉密尔顿店 · 布鲁克林");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(again, "选择购物日期");
        pickDay(1);
        shows(again, "已选门店：2；购物日期：" + LocalDate.now().plusDays(1));
        tap(again, "比较参考价格");
        // With tomorrow as the shopping date, the tofu estimate no longer counts. Only the
        // reviewed rice remains, giving $39.98 with one missing, and the second store has nothing.
        untilShown(again, "部分商品合计 $39.98 · 缺少 1 项\n泰国茉莉香米 × 2（本店审核实拍）\n嫩豆腐：无适用报价");
        shows(again, "金城超市 汉密尔顿店\n部分商品合计 $0.00 · 缺少 2 项");
    }

    @Test public void comparisonRefusesMoreThanTenStores() throws Exception {
        String seed = System.getProperty("stub.seed");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(seed)), "UTF-8"));
        // Adds 11 extra stores to the fourth poster in a copy of the seed, so more than ten can be
        // selected.
        for (int i = 0; i < 11; i++) data.getJSONArray("posters").getJSONObject(3).getJSONArray("stores")
                .put(new JSONObject().put("id", "huijia-" + i).put("name", "惠家 " + i).put("area", "艾姆赫斯特"));
        Path copy = Files.write(Files.createTempFile("seed", ".json"), data.toString().getBytes("UTF-8"));
        System.setProperty("stub.seed", copy.toString());
        try {
            // Reset so the stub reloads from the copied seed named by the property.
            StubService.reset();
            PriceActivity prices = openPrices(true);
            search(prices, "香米");
            tap(prices, "清单增加一件");
            untilShown(prices, "清单数量：1");
            tap(prices, "查看清单与比较门店");
            tap(prices, "选择要比较的门店");
            for (int i = 0; i < 11; i++) choose("惠家 " + i + " · 艾姆赫斯特");
            confirm();
            assertEquals("请最多选择10家门店。", prices.status.getText().toString());
            tap(prices, "比较参考价格");
            assertEquals("请先选择商品和最多10家门店。", prices.status.getText().toString());
        } finally {
            // Restores the property even when an assertion fails, so later tests read the original
            // seed.
            System.setProperty("stub.seed", seed);
        }
    }

    /**
     * Picks the store first so the report is tied to it. It ends with the photo chooser started,
     * ready for attachPhoto.
     */
    static QuoteActivity openQuote() throws Exception {
        PriceActivity prices = openPrices(true);
        tap(prices, "选择具体门店");
        choose(MAIN);
        search(prices, "香米");
        tap(prices, "提交此商品本店实拍／价格报错");
        QuoteActivity quote = open(QuoteActivity.class, started(prices));
        untilShown(quote, "报价需清晰照片");
        tap(quote, "选择清晰的实拍照片");
        return quote;
    }

    /** Answers the photo chooser with a JPEG file. */
    static void attachPhoto(QuoteActivity quote) throws Exception {
        // Answers the intent the quote screen started with RESULT_OK and an 80×60 JPEG uri.
        shadowOf(quote).receiveResult(started(quote), Activity.RESULT_OK, new Intent().setData(jpeg("shelf.jpg", 80, 60, false)));
        untilShown(quote, "照片：已准备");
    }

    /**
     * A refused form sets the status at once with no dialog. An accepted one needs a confirmation
     * before it is sent.
     */
    static void submit(QuoteActivity quote, boolean accepted) {
        tap(quote, "提交审核");
        if (!accepted) assertEquals("请检查填写内容后重试。", quote.status.getText().toString());
        else { confirm(); untilShown(quote, "已提交审核，可在个人中心关注结果。"); }
    }

    @Test public void reportWithPhotoPriceAndUnitGoesToReview() throws Exception {
        QuoteActivity quote = openQuote();
        // The form comes prefilled with the product name, an empty price, unit 件 and category 其他.
        shows(quote, "泰国茉莉香米\n\n件\n其他");
        attachPhoto(quote);
        type(quote, "实拍价格", "18.99");
        submit(quote, true);
        assertEquals(1, Catalog.pending("acct-demo"));
    }

    @Test public void missingPhotoBadPriceOrPastSpecialEndIsRefused() throws Exception {
        QuoteActivity quote = openQuote();
        type(quote, "实拍价格", "18.99");
        submit(quote, false);
        attachPhoto(quote);
        // Three decimal places are refused, the same as PriceRules.amount rejecting "3.505".
        type(quote, "实拍价格", "3.505");
        submit(quote, false);
        type(quote, "实拍价格", "17.5");
        find(quote.getWindow().getDecorView(), Switch.class, "这是门店明确标注的特价").setChecked(true);
        // A special whose end is yesterday is refused and nothing is queued. One two days ahead is
        // accepted. The count stays 0 before each submit and is 1 at the end.
        for (int days : new int[] {-1, 2}) {
            tap(quote, "选择特价截止日期与时刻");
            pickDay(days);
            // Accepts the dialog that follows the date picker for the end time.
            confirm();
            assertEquals(0, Catalog.pending("acct-demo"));
            submit(quote, days > 0);
        }
        assertEquals(1, Catalog.pending("acct-demo"));
    }

    /**
     * Builds an approved report for store 7 with photo, product, UPC 111 and unit 件. The date is
     * in seconds on the same shifted clock as t below.
     */
    static JSONObject report(String id, String branch, double date, String price) throws Exception {
        return new JSONObject().put("id", id).put("status", "approved").put("photo", "p").put("store", 7).put("branchID", branch)
                .put("productID", "moleq-8888-1").put("upc", "111").put("unit", "件").put("price", price).put("date", date);
    }

    @Test public void reportRulesPickTheNewestCurrentMatchingReport() throws Exception {
        long now = System.currentTimeMillis();
        // t is now in seconds minus a fixed offset, the scale the report dates use.
        double t = now / 1000.0 - 978_307_200.0, day = 86_400;
        JSONObject product = new JSONObject().put("id", "moleq-8888-1").put("upc", "111").put("unit", "ea").put("price", "$5.00");
        // Only one field differs per report: c is pending, d is dated in the future, e has unit
        // lb, f has UPC 222, g is branch b2, h is old but carries a special ending in 10 days, i
        // is branch b3 with an empty productID, and j has an empty branch.
        JSONArray reports = new JSONArray().put(report("a", "b1", t - day, "4")).put(report("b", "b1", t - 2 * day, "3.00"))
                .put(report("c", "b1", t - day / 2, "2").put("status", "pending")).put(report("d", "b1", t + day, "1"))
                .put(report("e", "b1", t - day / 4, "1.5").put("unit", "lb")).put(report("f", "b1", t - day / 5, "1.6").put("upc", "222"))
                .put(report("g", "b2", t - day / 6, "1.7")).put(report("h", "b1", t - 10 * day, "2.50").put("specialEndsAt", t + 10 * day))
                .put(report("i", "b3", t - day, "3.30").put("productID", "")).put(report("j", "", t - day, "4.20"));
        // At now on b1, the newest eligible report is a, one day old. Its "4" is formatted as
        // "$4.00".
        assertEquals("$4.00", PriceRules.resolve(product, reports, "b1", 7, now, now).getString("price"));
        // 13 × 43,200,000 ms is 6.5 days ahead. There a is passed over and h, whose special ends
        // in 10 days, is chosen.
        assertEquals("$2.50", PriceRules.resolve(product, reports, "b1", 7, now + 13 * 43_200_000L, now).getString("price"));
        // An empty productID does not keep i from matching b3.
        assertEquals("$3.30", PriceRules.resolve(product, reports, "b3", 7, now, now).getString("price"));
        // Without a branch, only the report with an empty branch, j, applies.
        assertEquals("$4.20", PriceRules.resolve(product, reports, null, 7, now, now).getString("price"));
        // Store 12 has no reports, so the catalog estimate is returned and marked estimated.
        assertTrue(PriceRules.resolve(product, reports, null, 12, now, now).getBoolean("estimated"));
        // Amounts are in cents: "$3.5" becomes 350.
        assertEquals(Long.valueOf(350), PriceRules.amount("$3.5"));
        // Null for three decimals, zero, a negative value, anything over 1000000.00, and text.
        for (String bad : new String[] {"3.505", "0", "-1", "1000000.01", "abc"}) assertEquals(bad, null, PriceRules.amount(bad));
    }

    /**
     * nextPage is JSON null on the last page, otherwise n + 1. The meta object is copied so pages
     * do not share it.
     */
    static JSONObject page(JSONObject meta, String revision, int n, JSONArray products, boolean last) throws Exception {
        return new JSONObject(meta.toString()).put("revision", revision).put("page", n).put("products", products)
                .put("nextPage", last ? JSONObject.NULL : (Object) (n + 1));
    }

    /**
     * Each of the first three attempts has one fault: the revision changes between pages, the
     * total claims 36 while 35 arrive, or page 1 is labelled 2. Only the fourth is consistent.
     */
    @Test public void refreshReplacesTheSavedCatalogOnlyWhenEveryPageChecks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CatalogDb db = new CatalogDb(app, "rules.sqlite");
        db.ensure();
        JSONObject meta = db.metadata(), more = new JSONObject(meta.toString()).put("total", 36).put("sourceCount", 36);
        JSONArray all = db.search(""), head = new JSONArray(), tail = new JSONArray();
        // The first 20 of the 35 seed products go on page 0 and the rest on page 1.
        for (int i = 0; i < all.length(); i++) (i < 20 ? head : tail).put(all.get(i));
        JSONObject[][] attempts = {{page(meta, "r2", 0, head, false), page(meta, "r3", 1, tail, true)},
            {page(more, "r2", 0, head, false), page(more, "r2", 1, tail, true)},
            {page(meta, "r2", 0, head, false), page(meta, "r2", 2, tail, true)},
            {page(meta, "r2", 0, head, false), page(meta, "r2", 1, tail, true)}};
        int[] fetched = {0};
        for (JSONObject[] pages : attempts) {
            // A refused refresh throws IOException, and the saved catalog must stay as it was.
            try { db.refresh((n, revision) -> { fetched[0]++; return pages[n]; }); } catch (java.io.IOException refused) { }
            // The revision moves to r2 only for the consistent attempt. The product count is 35
            // every time, since the pages carry the same products.
            assertEquals(pages == attempts[3] ? "r2" : "seed-20261127", db.metadata().getString("revision"));
            assertEquals(35, db.search("").length());
        }
        db.refresh((n, revision) -> { fetched[0]++; return attempts[3][n]; });
        // Counts page fetches across all five refreshes, including the repeat of the already saved
        // r2. The total pins down how many pages each refresh reads.
        assertEquals(9, fetched[0]);
        // The refreshes leave no extra files beside the database in the no-backup directory.
        assertEquals(Arrays.asList("rules.sqlite"), Arrays.asList(app.getNoBackupFilesDir().list()));
    }
}
