/*
 * Shows a searchable product list with one price per product for a chosen branch, and a
 * shopping-list comparison across up to 10 branches. onResume restores the cloud session, makes
 * sure a local catalog exists, refreshes it at most once a day, fetches posters to rebuild the
 * branch map, then re-runs the search and reloads the list's products. The shopping list lives in
 * the cloud snapshot under userState.cart as a map from sku to count, and every edit sends the
 * whole map back. render rebuilds the screen from the fields; the comparing flag switches it to
 * comparison(), whose totals come from compare() and PriceRules.
 */
package com.telverel.huilife.preview;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PriceActivity extends ScreenActivity {
    private CloudState cloud;
    private CatalogDb catalog;
    /**
     * rows holds the current search hits, selected the catalog products behind positive cart
     * counts, and results one summary object per compared branch.
     */
    private JSONArray rows = new JSONArray(), posters = new JSONArray(), selected = new JSONArray(), results = new JSONArray();
    private JSONObject metadata = new JSONObject();
    /**
     * branch stays null until a store is picked in chooseBranch; until then branchName holds
     * placeholder text.
     */
    private String query = "", branch, branchName = "尚未选择具体门店";
    private String notice = "";
    /**
     * -1 means no poster filter, so chooseBranch offers every known branch.
     */
    private int posterID = -1;
    private boolean comparing;
    /**
     * Epoch millis of the planned shopping day; the date picker never sets it earlier than the
     * start of today.
     */
    private long shoppingDay;
    /**
     * Keyed by store id in poster order; each entry is a copy of the store tagged with the id of
     * the first poster that listed it.
     */
    private final LinkedHashMap<String, JSONObject> branches = new LinkedHashMap<>();
    /**
     * Store ids picked for comparison, kept in the order they were added.
     */
    private final LinkedHashSet<String> chosen = new LinkedHashSet<>();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        cloud = new CloudState(HuiLifeApplication.api(this), new SessionVault(this)); catalog = new CatalogDb(this);
        posterID = getIntent().getIntExtra("posterID", -1); shoppingDay = System.currentTimeMillis(); render();
    }

    @Override public void onResume() {
        super.onResume(); cloud.resume(); work(() -> {
            // A logged-out user returns here before any catalog or poster work, leaving rows and
            // posters as they were.
            cloud.refresh(); if (!cloud.loggedIn()) return; catalog.ensure(); metadata = catalog.metadata();
            // A missing key reads as 0, so the first resume always refreshes; afterwards only a
            // gap over 86_400_000 ms triggers it.
            long checked = getSharedPreferences("catalog-check", MODE_PRIVATE).getLong("checked", 0);
            if (System.currentTimeMillis() - checked > 86_400_000L) {
                try {
                    catalog.refresh((page, revision) -> HuiLifeApplication.from(this).catalogPage(page, revision)); metadata = catalog.metadata();
                    getSharedPreferences("catalog-check", MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis()).apply();
                } catch (Exception ignored) {
                    // The notice is shown by render on the next pass; metadata keeps whatever the
                    // saved catalog reported before the failed refresh.
                    notice = "本次云端更新未完成，继续使用带日期的已保存完整目录。";
                    // Retry after about an hour instead of waiting a full day.
                    getSharedPreferences("catalog-check", MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis() - 82_800_000L).apply();
                }
            }
            // branches is cleared first so stores no longer on any poster drop out.
            posters = HuiLifeApplication.api(this).call("/v1/posters", null, null).getJSONArray("posters"); branches.clear();
            // Each store is copied through its JSON text before adding the poster id, so the
            // poster array keeps its own objects; putIfAbsent means a store listed on posters 3
            // and 5 stays tagged with poster 3.
            for (int i=0;i<posters.length();i++) { JSONObject item = posters.getJSONObject(i); JSONArray stores=item.optJSONArray("stores"); if (stores != null) for (int j=0;j<stores.length();j++) { JSONObject store = new JSONObject(stores.getJSONObject(j).toString()).put("poster", item.optInt("id")); branches.putIfAbsent(store.getString("id"), store); } }
            rows = catalog.search(query); loadSelected();
        }, "已载入已保存的完整目录。价格仅供参考。"); }

    /**
     * Returns an empty object when the key is absent or not an object, so chained lookups like the
     * two below always yield an object.
     */
    private JSONObject child(JSONObject root, String key) { JSONObject value = root.optJSONObject(key); return value == null ? new JSONObject() : value; }
    private JSONArray reports() { JSONArray array = child(cloud.snapshot(), "ads").optJSONArray("prices"); return array == null ? new JSONArray() : array; }
    private JSONObject cart() { return child(child(cloud.snapshot(), "userState"), "cart"); }
    /**
     * Cart keys whose sku the catalog cannot find are skipped, so selected can be shorter than the
     * cart; comparison and compare rely on that gap.
     */
    private void loadSelected() throws Exception { selected = new JSONArray(); Iterator<String> keys = cart().keys(); while (keys.hasNext()) { String key = keys.next(); if (cart().optInt(key) > 0) { JSONObject product = catalog.findSku(key); if (product != null) selected.put(product); } } }
    /**
     * Works on a copy of the cart: counts outside 0..999 or more than 200 distinct skus throw
     * inside attempt and nothing is sent. A count reaching 0 removes the key, e.g. 1 with delta -1
     * deletes the sku; the whole new map is then saved and selected reloaded.
     */
    private void change(JSONObject product, int delta) { attempt(() -> { String code = CatalogDb.sku(product); JSONObject next = new JSONObject(cart().toString()); int count = next.optInt(code) + delta; if (count < 0 || count > 999) throw new Exception(); if (count == 0) next.remove(code); else next.put(code, count); if (next.length() > 200) throw new Exception(); work(() -> { cloud.command("user.state", new JSONObject().put("cart", next)); loadSelected(); }, "比价清单已保存到当前账号。"); }); }

    /**
     * Refreshes unconditionally and does not touch the catalog-check timestamp, so the daily check
     * in onResume is unaffected.
     */
    private void update() { work(() -> { catalog.refresh((page, revision) -> HuiLifeApplication.from(this).catalogPage(page, revision)); metadata = catalog.metadata(); rows = catalog.search(query); loadSelected(); notice = "云端完整版本已核对并保存。"; }, "商品目录已更新。"); }
    private void chooseBranch() {
        // Only branches tagged with the current poster are offered, unless posterID is negative.
        List<JSONObject> list = new ArrayList<>(); for (JSONObject value : branches.values()) if (posterID < 0 || value.optInt("poster") == posterID) list.add(value);
        if (list.isEmpty()) { status.setText("此海报暂未关联具体门店，请刷新后重试。 "); return; }
        String[] labels=new String[list.size()]; for(int i=0;i<labels.length;i++) labels[i]=list.get(i).optString("name") + " · " + list.get(i).optString("address");
        new AlertDialog.Builder(this).setTitle("选择具体门店").setItems(labels,(dialog,which)->{JSONObject store=list.get(which);branch=store.optString("id");branchName=store.optString("name");render();}).setNegativeButton("取消",null).show();
    }

    @Override protected void render() {
        // In comparison mode the back action returns to the product list instead of closing the
        // screen.
        begin(comparing ? "购物清单比价" : "商品预估价格", () -> { if (comparing) { comparing = false; render(); } else finish(); });
        if (!cloud.loggedIn()) { text("请登录后查看商品价格或使用购物清单比价。", 17); button("登录或注册", () -> startActivity(new Intent(this, AuthActivity.class))); return; }
        // hasPending can throw; that case only shows a prompt to log in again and the rest of the
        // screen still draws.
        try { if (cloud.hasPending()) button("重试待确认操作", () -> work(() -> { cloud.retry(); loadSelected(); }, "同步结果已确认。")); } catch (Exception error) { status.setText("请重新登录。"); }
        // Falls back to a placeholder date and a 7-day interval while metadata is still empty.
        text("预估价格 · 以门店实际售价为准", 18); text("保存目录日期：" + metadata.optString("refreshedAt","载入中") + "\n商品数：" + metadata.optInt("total") + "；更新周期：" + metadata.optInt("intervalDays",7) + "天", 13); if (!notice.isEmpty()) text(notice, 14); button("刷新云端保存目录", this::update);
        // Switching mode discards earlier comparison results so stale totals never show.
        button(comparing ? "返回选择商品" : "查看清单与比较门店", () -> { comparing = !comparing; results = new JSONArray(); render(); });
        if (comparing) { comparison(); return; }
        text("实拍报价适用门店：" + branchName, 14); button("选择具体门店", this::chooseBranch);
        // The search text is saved to query so the next render refills the field.
        EditText input = field("搜索中文、英文或条码", 160, false); input.setText(query); button("搜索", () -> { query = input.getText().toString(); work(() -> rows = catalog.search(query), "搜索完成；最多显示100项，可缩小搜索范围。"); });
        text("比价清单已选 " + cart().length() + " 种商品；当前显示 " + rows.length() + " 项。", 14);
        for (int i=0;i<rows.length();i++) {
            JSONObject row = rows.optJSONObject(i); if (row == null) continue;
            // Each row is priced for the current branch and poster with now as both shopping date
            // and clock; attempt keeps one failing row from stopping the others.
            attempt(() -> { JSONObject item = PriceRules.resolve(row, reports(), branch, posterID, System.currentTimeMillis(), System.currentTimeMillis());
                text(item.optString("name"), 20); text(item.optString("spec", "") + " · " + item.optString("department", ""), 13);
                text((item.optBoolean("estimated") ? "预估价格 " : "用户实拍价格 ") + item.optString("price") + " / " + CatalogDb.unit(item.optString("unit")), 18);
                text("读取／观察日期：" + item.optString("readAt") + "\n以门店实际售价为准。", 12);
                // Only offered when the chosen branch is still in the map; the poster id comes
                // from that branch, falling back to posterID.
                if (branch != null && branches.containsKey(branch)) button("提交此商品本店实拍／价格报错", () -> startActivity(new Intent(this, QuoteActivity.class).putExtra("posterID", branches.get(branch).optInt("poster", posterID)).putExtra("branchID", branch).putExtra("productID", row.optString("id"))));
                String code = CatalogDb.sku(row); text("清单数量：" + cart().optInt(code, 0), 13); button("清单增加一件", () -> change(row, 1)); if (cart().optInt(code) > 0) button("清单减少一件", () -> change(row, -1)); });
        }
        if (rows.length() == 0) text("没有匹配商品，请调整搜索。", 16);
    }

    /**
     * Renders the list, store and date pickers, and any results from the last compare().
     */
    private void comparison() {
        text("比价清单仅用于比较参考资料，不会下单。未来日期不使用尚未发生的报价，过期预估价不参与比较。", 14);
        for (int i=0;i<selected.length();i++) { JSONObject product=selected.optJSONObject(i); if(product!=null) attempt(() -> { text(product.optString("name") + " × " + cart().optInt(CatalogDb.sku(product)), 17); button("减少一件", () -> change(product,-1)); }); }
        // The gap counts cart entries loadSelected could not match to a product.
        if (selected.length() < cart().length()) text("有旧清单商品无法确认身份；比较结果不包含这些项目，请从清单移除或重新选择。", 15);
        button("选择要比较的门店", () -> { ArrayList<JSONObject> ordered = new ArrayList<>(branches.values()); String[] labels=new String[ordered.size()]; boolean[] checked=new boolean[ordered.size()]; LinkedHashSet<String> picked = new LinkedHashSet<>(chosen);
            for(int i=0;i<labels.length;i++){labels[i]=ordered.get(i).optString("name") + " · " + ordered.get(i).optString("area"); checked[i]=chosen.contains(ordered.get(i).optString("id"));}
            // The 10-store limit is enforced when Done is pressed and again before comparing,
            // because the multi-choice dialog itself allows any number of selections. Ticks go to a
            // copy that only Done applies, so Cancel keeps the earlier choice.
            new AlertDialog.Builder(this).setTitle("选择门店（最多10家）").setMultiChoiceItems(labels, checked, (dialog,which,isChecked)->{String id=ordered.get(which).optString("id"); if(isChecked) picked.add(id); else picked.remove(id);}).setPositiveButton("完成", (dialog,which)->{chosen.clear(); chosen.addAll(picked); if(chosen.size()>10){status.setText("请最多选择10家门店。");return;} render();}).setNegativeButton("取消",null).show(); });
        // Shown in the device's time zone, matching how the picker turns a date into millis.
        text("已选门店：" + chosen.size() + "；购物日期：" + Instant.ofEpochMilli(shoppingDay).atZone(ZoneId.systemDefault()).toLocalDate(), 15);
        // The picker month is zero-based, hence m+1; a past date is raised to the start of today,
        // so picking yesterday yields today.
        button("选择购物日期", () -> { Calendar c=Calendar.getInstance(); new DatePickerDialog(this,(picker,y,m,d)->{shoppingDay=Math.max(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), LocalDate.of(y,m+1,d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());render();},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show(); });
        // The size check repeats here because chosen can exceed 10 after Done shows its warning.
        button("比较参考价格", () -> {if(chosen.isEmpty()||chosen.size()>10||selected.length()==0){status.setText("请先选择商品和最多10家门店。");return;} work(this::compare, "比较完成；参考合计不代表实际结账金额。"); });
        for(int i=0;i<results.length();i++){JSONObject item=results.optJSONObject(i); if(item!=null){text(item.optString("name"),22); text(item.optString("summary"),18); text(item.optString("lines"),14);}}
    }

    /**
     * When the shopping day is today, base is the current time so reports dated later today are
     * ignored; for a future day base is midnight at its start. Estimated prices count only for
     * today and only before the catalog baseline expires.
     */
    private void compare() throws Exception {
        results = new JSONArray(); long now=System.currentTimeMillis(), baseEpoch=Math.max(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), shoppingDay); boolean today=Instant.ofEpochMilli(baseEpoch).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now()); long base=today ? now : baseEpoch;
        // missing starts at the number of unmatched cart entries, so they show in every branch's
        // count.
        for(String branchID:chosen){JSONObject store=branches.get(branchID); if(store==null) continue; int missing=cart().length()-selected.length(); StringBuilder lines=new StringBuilder(); long totalCents=0;
            // A product with no usable price adds one to missing and a line saying no price
            // applies.
            for(int i=0;i<selected.length();i++){JSONObject product=selected.getJSONObject(i), item=PriceRules.resolve(product,reports(),branchID,store.optInt("poster"),base,now); boolean estimated=item.optBoolean("estimated"); Long cents=PriceRules.amount(item.optString("price")); if(cents==null || (estimated && !(today && now < PriceRules.baselineExpiry(metadata)))){missing++; lines.append(product.optString("name")).append("：无适用报价\n"); continue;}
                // Totals stay in whole cents as long to avoid rounding, e.g. 250 cents × 3 adds
                // 750.
                int quantity=cart().optInt(CatalogDb.sku(product)); totalCents+=cents*quantity; lines.append(product.optString("name")).append(" × ").append(quantity).append(estimated ? "（预估）" : "（本店审核实拍）").append('\n');}
            // Locale.US fixes the dot separator: 1234 cents prints as $12.34.
            results.put(new JSONObject().put("name", store.optString("name")).put("summary", (missing==0?"参考合计 ":"部分商品合计 ")+String.format(Locale.US,"$%.2f",totalCents/100.0)+" · 缺少 " + missing + " 项").put("lines", lines.toString())); }
    }
    /**
     * Releases what onResume's cloud.resume() took.
     */
    @Override protected void onStop(){cloud.release();super.onStop();}
}
