/*
 * Runs one merchant screen that redraws itself through render according to the string mode: a home
 * dashboard, the onboarding application form, store editing, product editing or offline sale
 * entry. All data is read from the CloudState snapshot, which is refreshed on every resume. Text
 * typed into fields is copied into the draft map by captureDraft, so values survive redraws, while
 * navigate wipes per-screen state before switching modes. Each save goes through cloud.command
 * inside work, then mode returns to home and draft and photos are emptied. The store, product and
 * sale screens are blocked unless the account's application status is approved.
 */
package com.telverel.huilife.preview;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantActivity extends PhotoActivity {
    /**
     * Parallel arrays: the spinner shows CATEGORY_NAMES, and captureDraft maps the selected
     * position back into CATEGORY, so both must keep the same order and length; index 6 is
     * "other", the fallback used in apply.
     */
    private static final String[] CATEGORY = {"grocery", "food", "drinks", "beauty", "home", "auto", "other"};
    private static final String[] CATEGORY_NAMES = {"超市生鲜", "餐饮美食", "面包饮品", "美容美甲", "家居维修", "汽车服务", "其他"};
    /**
     * US state codes plus DC, split on single spaces; the spinner shows the codes themselves and
     * the selected text is what gets stored.
     */
    private static final String[] STATES = "AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY".split(" ");
    private CloudState cloud;
    /**
     * Chooses what render draws: "home", "apply", "store", "product" or "sale"; back from home
     * finishes the activity, from anything else returns home.
     */
    private String mode = "home";
    /**
     * Id of the product being edited; a new product gets a fresh id that matches nothing, so
     * product() yields an empty object and the form starts blank.
     */
    private String productID;
    private Spinner category, state;
    /**
     * Typed values keyed by field key, plus "category", "state" and the "licenseLoaded" marker;
     * input prefers these over cloud values.
     */
    private final Map<String, String> draft = new LinkedHashMap<>();
    /**
     * Fields of the screen currently drawn; each form clears it first so captureDraft reads only
     * visible fields.
     */
    private final Map<String, EditText> inputs = new LinkedHashMap<>();

    @Override public void onCreate(Bundle saved) {
        // FLAG_SECURE keeps the merchant's data out of screenshots and the recent-apps preview.
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        cloud = new CloudState(HuiLifeApplication.api(this), new SessionVault(this));
        render();
    }
    @Override public void onResume() {
        // cloud.resume here pairs with cloud.release in onStop.
        super.onResume(); cloud.resume(); work(() -> cloud.refresh(), "云端资料已更新。");
    }

    /**
     * Returns an empty object when the key is missing or not an object, so chained lookups never
     * yield null.
     */
    private JSONObject object(JSONObject root, String key) {
        JSONObject value = root.optJSONObject(key); return value == null ? new JSONObject() : value;
    }
    private JSONObject application() {
        // Picks the current account's entry from the snapshot's applications map; with no entry,
        // status reads as empty.
        return object(object(cloud.snapshot(), "applications"), cloud.accountID() == null ? "" : cloud.accountID());
    }
    private JSONObject store() { return object(cloud.snapshot(), "merchantStore"); }
    private JSONArray products() {
        JSONArray value = store().optJSONArray("products"); return value == null ? new JSONArray() : value;
    }
    /**
     * Linear scan for the entry whose id equals productID; falls back to an empty object, so
     * optString and optInt give blanks and zeros.
     */
    private JSONObject product() {
        JSONArray array = products();
        for (int index = 0; index < array.length(); index += 1) {
            JSONObject object = array.optJSONObject(index);
            if (object != null && object.optString("id").equals(productID)) return object;
        }
        return new JSONObject();
    }
    private void navigate(String next) {
        // Resets draft, inputs, photos and both spinners so the next screen starts from cloud
        // values; nulling the spinners stops captureDraft from reading controls that are no longer
        // shown.
        captureDraft(); draft.clear(); inputs.clear(); photos = new JSONArray(); category = null; state = null; mode = next; render();
    }
    private EditText input(String key, String hint, int limit, JSONObject source) {
        // Only these three keys get a multi-line field.
        EditText value = field(hint, limit, key.equals("introduction") || key.equals("notes") || key.equals("tagline"));
        // A draft value wins over the source, so text typed before a redraw, such as one after
        // picking a photo, is kept.
        value.setText(draft.containsKey(key) ? draft.get(key) : source.optString(key, ""));
        inputs.put(key, value); return value;
    }
    @Override protected void captureDraft() {
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) draft.put(entry.getKey(), entry.getValue().getText().toString());
        // The category is stored as its code by position, for example position 1 gives "food", not
        // the displayed name.
        if (category != null) draft.put("category", CATEGORY[category.getSelectedItemPosition()]);
        if (state != null) draft.put("state", String.valueOf(state.getSelectedItem()));
    }
    private void send(String operation, JSONObject value, String message) {
        // On success, returns to home and drops the draft and any chosen photos.
        work(() -> { cloud.command(operation, value); mode = "home"; draft.clear(); photos = new JSONArray(); }, message);
    }
    @Override protected void render() {
        begin("商家入驻与工作台", () -> { if (mode.equals("home")) finish(); else navigate("home"); });
        if (!cloud.loggedIn()) {
            text("先登录美国手机号账号，再办理商家入驻。", 17);
            button("登录或注册", () -> startActivity(new Intent(this, AuthActivity.class))); return;
        }
        // Any exception from hasPending is swallowed, so the screen still draws without the retry
        // button.
        try { if (cloud.hasPending()) button("重试待确认操作", () -> work(() -> cloud.retry(), "操作已确认。")); }
        catch (Exception ignored) { }
        button("刷新云端资料", () -> work(() -> cloud.refresh(), "已刷新；保存前请核对资料。"));
        if (mode.equals("apply")) { apply(); return; }
        // The apply screen was handled above, so this gate only stops store, product and sale
        // screens for accounts that are not approved.
        if (!application().optString("status").equals("approved") && !mode.equals("home")) {
            text("需通过入驻审核后使用工作台。", 17); return;
        }
        if (mode.equals("store")) { editStore(); return; }
        if (mode.equals("product")) { editProduct(); return; }
        if (mode.equals("sale")) { sale(); return; }
        text("0佣金 · 0管理费 · 0费用收银系统", 22);
        text("销售款项由商家线下收取，系统提供销售记账及库存管理；广告推广按对应规则办理。", 15);
        String status = application().optString("status", "notApplied");
        text("入驻状态：" + status, 18);
        if (!application().optString("reviewReason").isEmpty()) text("审核说明：" + application().optString("reviewReason"), 15);
        // The apply button appears for any status other than pending or approved; a rejected
        // status changes only its label.
        if (!status.equals("pending") && !status.equals("approved"))
            button(status.equals("rejected") ? "修改资料重新申请" : "填写入驻申请", () -> navigate("apply"));
        if (status.equals("pending")) text("申请已送达，资料仅对本人和管理员可见，请等待审核。", 16);
        if (status.equals("approved")) {
            text(store().optString("name"), 23);
            button("编辑店铺资料与公开状态", () -> navigate("store"));
            // A random uppercase UUID serves as the new product's id; revision later reads as 0
            // through optInt.
            button("新增商品与库存", () -> { productID = UUID.randomUUID().toString().toUpperCase(Locale.ROOT); navigate("product"); });
            JSONArray array = products();
            for (int index = 0; index < array.length(); index += 1) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) button(object.optString("name") + " · 库存 " + object.optInt("stock"), () -> { productID = object.optString("id"); navigate("product"); });
            }
            button("记录已完成的线下销售", () -> navigate("sale"));
            JSONArray sales = store().optJSONArray("sales");
            if (sales != null) {
                text("最近销售记录", 19);
                // Newest first, at most 30: with 45 sales, indexes 44 down to 15 are shown.
                for (int index = sales.length() - 1; index >= Math.max(0, sales.length() - 30); index -= 1) {
                    JSONObject object = sales.optJSONObject(index);
                    // Cents become dollars, e.g. totalCents 1234 shows "$12.34".
                    if (object != null) text(object.optString("id") + " · " + String.format(Locale.US, "$%.2f", object.optLong("totalCents") / 100.0), 14);
                }
            }
        }
    }

    private void apply() {
        inputs.clear(); JSONObject previous = object(application(), "details");
        input("storeName", "店铺名称（必填）", 160, application());
        // Category comes from the draft, else the earlier application details, else "other".
        String currentCategory = draft.getOrDefault("category", previous.optString("category", "other"));
        // Unknown categories fall back to "other"
        int categoryIndex = Arrays.asList(CATEGORY).indexOf(currentCategory);
        // An indexOf result of -1 selects index 6, "other".
        category = choices("商家类型（必填）", CATEGORY_NAMES, CATEGORY_NAMES[categoryIndex < 0 ? 6 : categoryIndex]);
        state = choices("所在州（必填）", STATES, draft.getOrDefault("state", previous.optString("state", "NY")));
        String[][] fields = {
            {"legalName", "公司／注册名称（可选）", "160"}, {"city", "城市（必填）", "80"},
            {"streetAddress", "街道地址（必填）", "160"}, {"postalCode", "邮编（必填）", "10"},
            {"contactName", "联系人姓名（必填）", "80"}, {"phone", "美国联系电话（必填）", "40"},
            {"email", "联系邮箱（必填）", "254"}, {"website", "HTTPS网站（可选）", "500"},
            {"businessHours", "营业时间（可选）", "160"}, {"introduction", "经营介绍（至少10字）", "1000"}, {"notes", "补充说明（可选）", "1000"}
        };
        // The third column holds each field's character limit as text.
        for (String[] item : fields) input(item[0], item[1], Integer.parseInt(item[2]), previous);
        // The marker ensures the stored license photo is added to photos only once per form visit,
        // so redraws don't duplicate it and a removal isn't undone.
        if (!draft.containsKey("licenseLoaded")) { if (!previous.optString("businessLicensePhoto", "").isEmpty()) photos.put(previous.optString("businessLicensePhoto")); draft.put("licenseLoaded", "true"); }
        text("营业执照照片：" + (photos.length() > 0 ? "已准备" : "未选择（可选）"), 15);
        button("选择营业执照照片", () -> choosePhotos(1, 300_000));
        if (photos.length() > 0) button("移除执照照片", () -> { captureDraft(); photos = new JSONArray(); render(); });
        text("申请资料仅对本人及管理员可见；审核通过后，需自行完善并明确开启店铺公开展示。", 14);
        button("提交审核", () -> attempt(() -> {
            captureDraft(); JSONObject details = new JSONObject();
            // Fields missing from the draft become empty strings, trimmed.
            for (String[] item : fields) details.put(item[0], draft.getOrDefault(item[0], "").trim());
            details.put("category", draft.get("category")).put("state", draft.get("state"));
            String name = draft.getOrDefault("storeName", "").trim();
            // Requires a name of at least 2 characters, a city of at least 2, a street of at least
            // 5, a contact name, an introduction of at least 10, a ZIP like 10001 or 10001-1234
            // and an email with one @ and a dot after it; any failure throws a bare Exception for
            // attempt to handle.
            if (name.length() < 2 || details.getString("city").length() < 2 || details.getString("streetAddress").length() < 5
                || details.getString("contactName").isEmpty() || details.getString("introduction").length() < 10
                || !details.getString("postalCode").matches("[0-9]{5}(-[0-9]{4})?")
                || !details.getString("email").matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Exception();
            details.put("phone", ApiClient.phone(details.getString("phone")));
            if (photos.length() > 0) details.put("businessLicensePhoto", photos.getString(0));
            // Version 3 marks an application that carries a license photo, version 2 one without.
            JSONObject command = new JSONObject().put("storeName", name).put("applicationVersion", photos.length() > 0 ? 3 : 2).put("details", details);
            work(() -> {
                // The server must support the submitted application version
                JSONObject capabilities = HuiLifeApplication.api(this).call("/v1/capabilities", null, null);
                // A server that omits the capability counts as version 1, so it refuses both kinds
                // of submission; one reporting 2 refuses only photo submissions.
                if (capabilities.optInt("merchantApplicationVersion", 1) < command.getInt("applicationVersion")) throw new IOException("Application protocol unavailable");
                cloud.command("merchant.submit", command);
                mode = "home"; draft.clear(); photos = new JSONArray();
            }, "入驻申请已提交审核。");
        }));
    }

    private void editStore() {
        inputs.clear(); JSONObject value = store();
        String[][] fields = {{"name", "店铺名称"}, {"area", "地区"}, {"address", "完整地址"}, {"contact", "公开联系方式"}, {"tagline", "店铺介绍"}, {"hours", "营业时间"}};
        // Tagline allows 1000 characters, the other fields 500.
        for (String[] item : fields) input(item[0], item[1], item[0].equals("tagline") ? 1000 : 500, value);
        Switch open = toggle("当前营业", value.optBoolean("open")), enabled = toggle("在逛店页面公开展示", value.optBoolean("enabled"));
        text("开启展示会公开店名、地址、联系方式、简介、营业时间及启用商品。类型沿用审核通过的资料。", 14);
        button("保存店铺资料", () -> attempt(() -> {
            // Category is carried over from the store unchanged, and the stored revision is echoed
            // back (0 if absent).
            captureDraft(); JSONObject payload = new JSONObject().put("category", value.optString("category", "other")).put("revision", value.optInt("revision")).put("open", open.isChecked()).put("enabled", enabled.isChecked());
            for (String[] item : fields) {
                String entry = draft.get(item[0]).trim();
                // Tagline and hours may be empty; name, area, address and contact are required.
                if (entry.isEmpty() && !item[0].equals("tagline") && !item[0].equals("hours")) throw new Exception();
                payload.put(item[0], entry);
            }
            // Nothing is sent until the dialog's save button is pressed; the message says whether
            // the store will become public.
            new AlertDialog.Builder(this).setTitle("确认保存店铺资料？").setMessage(enabled.isChecked() ? "店铺资料与启用商品将公开展示。" : "店铺将保持不公开。 ")
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialog, button) -> send("merchant.store.save", payload, "店铺资料已保存。")).show();
        }));
    }

    private void editProduct() {
        inputs.clear(); JSONObject value = product(); input("name", "商品名称", 160, value);
        // priceCents is shown as dollars, e.g. 1999 becomes "19.99"; a product with no price shows
        // "0.00".
        JSONObject pricePreset = new JSONObject(); attempt(() -> pricePreset.put("price", String.format(Locale.US, "%.2f", value.optLong("priceCents") / 100.0)));
        input("price", "售价（美元）", 20, pricePreset); input("stock", "库存（整数）", 10, value);
        Switch enabled = toggle("启用此商品", value.optBoolean("enabled", true));
        button("保存商品与库存", () -> attempt(() -> {
            // A non-integer stock makes parseInt throw, which attempt handles like any other
            // validation failure.
            captureDraft(); Long cents = PriceRules.amount(draft.get("price")); int stock = Integer.parseInt(draft.get("stock"));
            // Limits: price up to 100,000,000 cents ($1,000,000), stock 0 to 1,000,000, and a
            // non-blank name.
            if (cents == null || cents > 100_000_000L || stock < 0 || stock > 1_000_000 || draft.get("name").trim().isEmpty()) throw new Exception();
            // The cap above keeps cents small enough for intValue not to change the amount.
            send("merchant.product.save", new JSONObject().put("id", productID).put("name", draft.get("name").trim()).put("priceCents", cents.intValue()).put("stock", stock).put("enabled", enabled.isChecked()).put("revision", value.optInt("revision")), "商品与库存已保存。");
        }));
    }
    /**
     * Converts a dollar string to cents, rejecting negatives, more than two decimals or more than
     * 100,000,000 dollars; "12.5" gives 1250.
     */
    private long money(String value) throws Exception {
        BigDecimal amount = new BigDecimal(value.trim());
        if (amount.signum() < 0 || amount.scale() > 2 || amount.compareTo(new BigDecimal("100000000")) > 0) throw new Exception();
        return amount.movePointRight(2).longValueExact();
    }

    private void sale() {
        text("仅记录已完成的线下销售并扣减库存；不会发起在线收款。请核对税额、收款方式与实收金额。", 16);
        LinkedHashMap<String, EditText> quantities = new LinkedHashMap<>();
        JSONArray array = products();
        for (int index = 0; index < array.length(); index += 1) {
            JSONObject object = array.optJSONObject(index);
            // Only enabled products get a quantity field, limited to three characters.
            if (object == null || !object.optBoolean("enabled")) continue;
            text(object.optString("name") + " · " + String.format(Locale.US, "$%.2f", object.optLong("priceCents") / 100.0) + " · 库存 " + object.optInt("stock"), 17);
            quantities.put(object.optString("id"), field("销售数量（不选留空）", 3, false));
        }
        EditText taxInput = field("税额（美元，默认0）", 20, false), tenderInput = field("已收到金额（美元）", 20, false);
        Spinner method = choices("已完成收款方式", new String[]{"现金", "外部已收款"}, "现金");
        button("核对并记录已完成的销售", () -> attempt(() -> {
            JSONObject items = new JSONObject(); long subtotal = 0;
            for (int index = 0; index < array.length(); index += 1) {
                JSONObject object = array.getJSONObject(index); EditText quantity = quantities.get(object.optString("id"));
                // Products without a field, or with a blank field, are left out of the sale.
                if (quantity == null || quantity.getText().toString().trim().isEmpty()) continue;
                // Each quantity must be 1 to 999 and not exceed current stock.
                int units = Integer.parseInt(quantity.getText().toString()); if (units <= 0 || units > 999 || units > object.optInt("stock")) throw new Exception();
                // Subtotal accumulates units times price, e.g. 3 units at 250 cents add 750.
                items.put(object.getString("id"), units); subtotal += units * object.getLong("priceCents");
            }
            if (items.length() == 0) throw new Exception();
            // Tax defaults to 0 when blank; the tendered amount is mandatory, since money throws
            // on an empty string.
            long tax = taxInput.getText().toString().trim().isEmpty() ? 0 : money(taxInput.getText().toString()), total = subtotal + tax, tendered = money(tenderInput.getText().toString());
            boolean cash = method.getSelectedItemPosition() == 0;
            // Cash must cover the total; external payment must match it exactly: with a total of
            // 1075, cash of 2000 passes with 925 change, external 2000 fails.
            if (tendered < total || !cash && tendered != total) throw new Exception();
            // A fresh checkoutID is generated on every press of the record button.
            JSONObject command = new JSONObject().put("checkoutID", UUID.randomUUID().toString().toUpperCase(Locale.ROOT)).put("items", items).put("taxCents", tax).put("paymentMethod", cash ? "cash" : "external").put("expectedTotalCents", total).put("tenderedCents", tendered);
            new AlertDialog.Builder(this).setTitle("确认已完成销售并扣减库存？")
                .setMessage(String.format(Locale.US, "合计 $%.2f；实收 $%.2f；找零 $%.2f。不会发起在线收款。", total / 100.0, tendered / 100.0, (tendered - total) / 100.0))
                .setNegativeButton("取消", null).setPositiveButton("确认记录", (dialog, button) -> send("merchant.sale.record", command, "销售与库存已记录。")).show();
        }));
    }

    /**
     * Releases the cloud state before the base class stops, undoing the resume in onResume.
     */
    @Override protected void onStop() { cloud.release(); super.onStop(); }
    /**
     * Unlike navigate, this also forgets productID and returns straight to home.
     */
    @Override protected void discardDraft() { draft.clear(); inputs.clear(); category = null; state = null; mode = "home"; productID = null; }
}
