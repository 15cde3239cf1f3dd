/*
 * Lets a user browse, filter and search classified ads from a cloud snapshot, open one ad's
 * details and act on it, or compose and submit a new ad for review. A single render method
 * rebuilds the screen from the mode field, which holds one of "list", "detail" or "publish". Each
 * button changes mode or state and calls render again. Text typed into the publish form is copied
 * into the draft map before each re-render so it survives. Every server change goes through
 * cloud.command inside work, and cloud.refresh runs on each resume.
 */
package com.telverel.huilife.preview;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClassifiedActivity extends PhotoActivity {
    /**
     * Created in onCreate before the first render, so every other method may assume it is set.
     */
    private CloudState cloud;
    private String mode = "list", filter = "全部", query = "", selectedID;
    /**
     * Index into the parallel arrays IDS, NAMES, FEES and FIELDS, which all hold eight entries in
     * the same category order.
     */
    private int category;
    /**
     * Kept across re-renders so that resubmitting the same draft reuses one ad ID. A new ID is
     * made only after a successful publish or in discardDraft.
     */
    private String publishID = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    private Switch merchant;
    /**
     * Outlives re-renders, while inputs is cleared and refilled from draft each time the publish
     * form is built.
     */
    private final Map<String, String> draft = new LinkedHashMap<>();
    private final Map<String, EditText> inputs = new LinkedHashMap<>();
    private static final String[] IDS = {"jobs", "seeking", "rent", "sale", "business", "cars", "used", "services"};
    private static final String[] NAMES = {"招聘", "求职", "房屋出租／求租", "房屋出售／求购", "生意转让", "二手车", "二手闲置", "本地服务"};
    private static final int[] FEES = {10, 5, 10, 20, 20, 10, 5, 10};
    private static final String[][] FIELDS = {
            {"薪资及计薪周期", "工作时间", "职位要求"}, {"期望薪资", "可工作时间", "工作经验"},
            {"出租或求租", "月租金", "房型及面积"}, {"出售或求购", "房屋价格", "房型及面积"},
            {"行业", "转让价格", "租约及经营情况"}, {"品牌及车型", "年份及里程", "售价及车况"},
            {"物品类别", "售价", "成色及交付方式"}, {"服务类别", "报价方式", "服务范围"}
    };

    /**
     * FLAG_SECURE keeps the window's contents out of screenshots and the recent-apps preview.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); cloud = new CloudState(HuiLifeApplication.api(this), new SessionVault(this)); render(); }
    @Override public void onResume() { super.onResume(); cloud.resume(); work(() -> cloud.refresh(), "已获取最新分类信息。"); }
    /**
     * Paired with cloud.resume in onResume.
     */
    @Override protected void onStop() { cloud.release(); super.onStop(); }

    /**
     * Returns an empty object for a missing key, so chained lookups such as obj(obj(a, "x"), "y")
     * never hit null.
     */
    private JSONObject obj(JSONObject root, String key) { JSONObject child = root.optJSONObject(key); return child == null ? new JSONObject() : child; }
    /**
     * Reads snapshot.ads.ads and gives an empty array when any level is missing.
     */
    private JSONArray ads() { JSONArray list = obj(cloud.snapshot(), "ads").optJSONArray("ads"); return list == null ? new JSONArray() : list; }
    /**
     * Linear search by selectedID. Returns null when a refresh has removed the ad, and detail
     * reports that case.
     */
    private JSONObject selected() {
        JSONArray list = ads();
        for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item != null && item.optString("id").equals(selectedID)) return item; }
        return null;
    }
    private String categoryName(String id) { for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i]; return "分类信息"; }
    /**
     * A missing "expires" makes optDouble return NaN, so the comparison is false and the ad counts
     * as inactive.
     */
    private boolean active(JSONObject ad) {
        // "expires" is in seconds since 2001-01-01 UTC; 978307200 shifts it to the Unix epoch
        return ad.optString("status").equals("approved")
                && (ad.optDouble("expires") + PriceRules.EPOCH) * 1000 > System.currentTimeMillis();
    }
    private void send(String command, JSONObject payload, String success) { work(() -> cloud.command(command, payload), success); }
    /**
     * Opens the login screen and returns false when signed out. Callers stop there and do not
     * resume the action after login.
     */
    private boolean login() { if (cloud.loggedIn()) return true; startActivity(new Intent(this, AuthActivity.class)); return false; }

    @Override protected void render() {
        // Back leaves the activity from the list. From another mode it saves the draft first, so
        // publish input is kept when the user returns.
        begin(mode.equals("publish") ? "发布分类信息" : mode.equals("detail") ? "信息详情" : "分类信息", () -> {
            if (mode.equals("list")) finish();
            else { captureDraft(); mode = "list"; render(); }
        });
        // Errors from hasPending are ignored, so the rest of the screen still renders.
        try { if (cloud.hasPending()) button("重试待确认操作", () -> work(() -> cloud.retry(), "操作已确认。")); } catch (Exception ignored) { }
        button("刷新", () -> work(() -> cloud.refresh(), "已刷新。"));
        if (mode.equals("publish")) { publish(); return; }
        if (mode.equals("detail")) { detail(); return; }
        banner("classifieds.top", "classifieds");
        button("发布信息", () -> { if (login()) { mode = "publish"; render(); } });
        // Choices after "全部" depend on the account, so they need login first.
        button("显示范围：" + filter, () -> new AlertDialog.Builder(this).setItems(new String[]{"全部", "我的发布", "收藏"}, (dialog, choice) -> { if (choice > 0 && !login()) return; filter = new String[]{"全部", "我的发布", "收藏"}[choice]; render(); }).show());
        EditText search = field("搜索标题、城市或内容", 160, false); search.setText(query); button("搜索", () -> { query = search.getText().toString(); render(); });
        // Favorites are stored per account ID. With no account, the empty key is looked up.
        JSONArray favorites = obj(obj(cloud.snapshot(), "ads"), "favorites").optJSONArray(cloud.accountID() == null ? "" : cloud.accountID());
        Set<String> favoriteIDs = new HashSet<>(); if (favorites != null) for (int i = 0; i < favorites.length(); i++) favoriteIDs.add(favorites.optString(i));
        JSONArray list = ads(); int shown = 0;
        // Example ads are skipped, and the loop stops once 100 ads are shown.
        for (int i = 0; i < list.length() && shown < 100; i++) { JSONObject ad = list.optJSONObject(i); if (ad == null || ad.optBoolean("isExample")) continue; boolean mine = ad.optString("owner").equals(cloud.accountID());
            // && binds tighter than ||, so each filter name is paired with its own test. Only "全部"
            // hides inactive ads; one's own and favorited ads show in any status.
            if (filter.equals("我的发布") && !mine || filter.equals("收藏") && !favoriteIDs.contains(ad.optString("id")) || filter.equals("全部") && !active(ad)) continue;
            if (!CatalogDb.normalize(ad.optString("title") + ad.optString("city") + ad.optString("description")).contains(CatalogDb.normalize(query))) continue;
            // id is copied into a local so each button's lambda opens its own ad.
            text(ad.optString("title"), 21); text(categoryName(ad.optString("category")) + " · " + ad.optString("city") + " · " + ad.optString("status"), 14); String id = ad.optString("id"); button("查看详情", () -> { selectedID = id; mode = "detail"; render(); }); shown++; }
        // The limit notice also appears when exactly 100 ads matched.
        if (shown == 0) text("暂无匹配信息。", 17); else if (shown == 100) text("已展示前100条，请搜索缩小范围。", 13);
    }

    private void detail() {
        JSONObject ad = selected(); if (ad == null) { text("信息已不可访问，请返回刷新。", 17); return; }
        text(ad.optString("title"), 24); text(categoryName(ad.optString("category")) + " · " + ad.optString("city"), 15); text(ad.optString("description"), 17);
        // Prints every key of the per-category details object in stored order.
        JSONObject details = obj(ad, "details"); Iterator<String> keys = details.keys(); while (keys.hasNext()) { String key = keys.next(); text(key + "：" + details.optString(key), 15); }
        if (!ad.optString("phone").isEmpty()) text("联系电话：" + ad.optString("phone"), 16);
        JSONArray photos = ad.optJSONArray("photos");
        // photoIndex gives each lambda its own index. Photos are decoded only when tapped.
        if (photos != null) for (int i = 0; i < photos.length(); i++) { int photoIndex = i; button("查看照片 " + (i + 1), () -> attempt(() -> {
            Bitmap photo = PosterActivity.decode(Base64.decode(photos.getString(photoIndex), Base64.DEFAULT));
            ImageView view = new ImageView(this); view.setAdjustViewBounds(true); view.setImageBitmap(photo);
            AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setPositiveButton("关闭", null).create();
            // Recycling on dismiss frees the bitmap as soon as the dialog closes.
            dialog.setOnDismissListener(closed -> photo.recycle()); dialog.show();
        })); }
        boolean mine = ad.optString("owner").equals(cloud.accountID()); boolean visible = active(ad);
        if (!mine && visible) button("发消息联系发布者", () -> { if (login()) startActivity(new Intent(this, UserActivity.class).putExtra("section", "conversation").putExtra("ad", ad.optString("id")).putExtra("peer", ad.optString("owner"))); });
        // Sends selected=true unless selectedID is already in this account's favorites, which
        // makes each tap a toggle based on the current snapshot.
        button("收藏／取消收藏", () -> { if (!login()) return; attempt(() -> { boolean value = true; JSONArray favorites = obj(obj(cloud.snapshot(), "ads"), "favorites").optJSONArray(cloud.accountID()); if (favorites != null) for (int i = 0; i < favorites.length(); i++) if (favorites.optString(i).equals(selectedID)) value = false; send("ad.favorite", new JSONObject().put("id", selectedID).put("selected", value), "收藏状态已保存。"); }); });
        // A reason under 5 characters after trimming throws before send, so nothing is reported.
        if (!mine) button("举报此信息", () -> { if (!login()) return; EditText reason = new EditText(this); reason.setHint("请填写至少5字的具体原因"); new AlertDialog.Builder(this).setTitle("举报信息").setView(reason).setNegativeButton("取消", null).setPositiveButton("提交", (dialog, choice) -> attempt(() -> { String text = reason.getText().toString().trim(); if (text.length() < 5) throw new Exception(); send("ad.report", new JSONObject().put("ad", selectedID).put("reason", text), "举报已送达平台。"); })).show(); });
        // Closing is offered for any of one's own ads. Refresh and pin use the same command, set
        // apart by the pin flag, and appear only while the ad is active.
        if (mine) { button("下架信息", () -> confirm("确认下架？", "下架不退还已消耗积分。", () -> attempt(() -> send("ad.close", new JSONObject().put("id", selectedID), "信息已下架。")))); if (active(ad)) { button("刷新信息（20积分）", () -> confirm("确认消耗20积分？", "刷新信息的展示时间。", () -> attempt(() -> send("ad.promote", new JSONObject().put("id", selectedID).put("pin", false), "信息已刷新。")))); button("置顶一天（100积分）", () -> confirm("确认消耗100积分？", "已置顶的信息不可重复置顶。", () -> attempt(() -> send("ad.promote", new JSONObject().put("id", selectedID).put("pin", true), "置顶已确认。")))); } }
    }
    private void confirm(String title, String body, Runnable action) { new AlertDialog.Builder(this).setTitle(title).setMessage(body).setNegativeButton("取消", null).setPositiveButton("确认", (dialog, choice) -> action.run()).show(); }

    /**
     * Restores the saved text under key and registers the editor so captureDraft can copy it back.
     */
    private EditText input(String key, String label, int limit, boolean wrap) { EditText editor = field(label, limit, wrap); editor.setText(draft.getOrDefault(key, "")); inputs.put(key, editor); return editor; }
    /**
     * The merchant switch is stored as the string "true" or "false".
     */
    @Override protected void captureDraft() { for (Map.Entry<String, EditText> entry : inputs.entrySet()) draft.put(entry.getKey(), entry.getValue().getText().toString()); if (merchant != null) draft.put("merchant", String.valueOf(merchant.isChecked())); }
    @Override protected void discardDraft() { draft.clear(); inputs.clear(); merchant = null; mode = "list"; publishID = UUID.randomUUID().toString().toUpperCase(Locale.ROOT); }

    private void publish() {
        // Editors from the previous render are dropped; input() adds the new ones.
        if (!cloud.loggedIn()) { text("请登录后发布。", 17); return; } inputs.clear();
        // The draft is saved before the dialog because choosing a category re-renders and rebuilds
        // every editor.
        button("分类：" + NAMES[category], () -> { captureDraft(); new AlertDialog.Builder(this).setItems(NAMES, (dialog, choice) -> { category = choice; render(); }).show(); });
        input("title", "标题", 160, false); input("city", "城市／地区", 160, false); input("description", "详细介绍", 5000, true); input("phone", "联系电话（可选）", 80, false); input("subcategory", "细分类别（可选）", 80, false); input("amount", "金额（可选，纯数字）", 20, false);
        // Category fields use their label as the draft key. Values from an earlier category stay
        // in draft but are not read here.
        for (String field : FIELDS[category]) input(field, field, 2_000, true);
        JSONObject application = obj(obj(cloud.snapshot(), "applications"), cloud.accountID()); boolean approved = application.optString("status").equals("approved");
        // Checked only when the account's application is approved and the draft had it on, and it
        // is disabled otherwise.
        merchant = toggle("商家发布（需入驻审核通过）", approved && draft.getOrDefault("merchant", "false").equals("true")); merchant.setEnabled(approved);
        text("个人发布按云端规则扣除0–5积分；商家此分类收费 " + FEES[category] + " 积分。提交后需审核，审核不通过退还发布积分。", 14);
        text("已选照片：" + photos.length() + "／6；请保证内容真实、清晰，不包含不必要的个人资料。", 14);
        button("选择照片（可选）", () -> choosePhotos(6, 90_000));
        button("确认信息并提交审核", () -> attempt(() -> {
            // Every field of the chosen category is required; a blank one throws before anything
            // is sent.
            captureDraft(); JSONObject details = new JSONObject(); for (String field : FIELDS[category]) { String value = draft.getOrDefault(field, "").trim(); if (value.isEmpty()) throw new Exception(); details.put(field, value); }
            for (String required : new String[]{"title", "city", "description"}) if (draft.getOrDefault(required, "").trim().isEmpty()) throw new Exception();
            // captureDraft has just stored every key that publish registered, so draft.get for
            // phone and subcategory does not return null here.
            JSONObject ad = new JSONObject().put("id", publishID).put("owner", cloud.accountID()).put("merchant", merchant.isChecked()).put("category", IDS[category]).put("title", draft.get("title").trim()).put("city", draft.get("city").trim()).put("description", draft.get("description").trim()).put("details", details).put("phone", draft.get("phone").trim()).put("photos", photos).put("subcategory", draft.get("subcategory").trim());
            // Double.parseDouble accepts forms like "1e3" (1000.0) and "NaN". The isFinite and
            // range checks reject NaN, infinities, negatives and values above one billion.
            String amountText = draft.get("amount").trim(); if (!amountText.isEmpty()) { double amount = Double.parseDouble(amountText); if (!Double.isFinite(amount) || amount < 0 || amount > 1_000_000_000) throw new Exception(); ad.put("amount", amount); }
            // State is reset only after cloud.command returns. If it throws, publishID and the
            // draft remain, so a retry sends the same ad ID. On success, the new ad's ID becomes
            // selectedID and a fresh publishID is prepared.
            confirm("确认按规则扣分并提交审核？", merchant.isChecked() ? "商家分类发布将消耗 " + FEES[category] + " 积分。" : "个人发布最多消耗5积分，以云端当前规则为准。", () -> work(() -> { cloud.command("ad.publish", new JSONObject().put("ad", ad)); selectedID = publishID; publishID = UUID.randomUUID().toString().toUpperCase(Locale.ROOT); mode = "detail"; draft.clear(); inputs.clear(); merchant = null; photos = new JSONArray(); }, "已提交审核。"));
        }));
    }
}
