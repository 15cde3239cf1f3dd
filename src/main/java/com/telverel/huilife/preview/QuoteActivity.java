/*
 * Lets a logged-in user submit a photographed price quote for one poster and branch, both taken
 * from the launching intent. onResume refreshes cloud state in the background and looks up the
 * product in the local catalog. render rebuilds the whole form each time, and the draft map
 * carries typed text across rebuilds caused by pickers or finished background work. Submission
 * checks the input locally, asks for confirmation, then sends a price.submit command and clears
 * the photo and draft on success.
 */
package com.telverel.huilife.preview;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class QuoteActivity extends PhotoActivity {
    private CloudState cloud;
    /**
     * Set to -1 when the intent has no posterID, which render treats as no poster selected.
     */
    private int poster;
    private String branch;
    /**
     * Stays an empty object when no productID is given or the catalog has no match, so the name
     * field then falls back to an empty string.
     */
    private JSONObject product = new JSONObject();
    private boolean special;
    /**
     * Special-price end in epoch milliseconds; 0 means none has been chosen yet.
     */
    private long ends;
    /**
     * Observation time in epoch milliseconds, starting at activity creation; the date picker can
     * only move it into the previous six days.
     */
    private long observed = System.currentTimeMillis();
    /**
     * Keyed text that survives rebuilds; fields holds the EditText currently shown for each key
     * and is refilled on every render.
     */
    private final Map<String, String> draft = new LinkedHashMap<>();
    private final Map<String, EditText> fields = new LinkedHashMap<>();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        cloud = new CloudState(HuiLifeApplication.api(this), new SessionVault(this));
        poster = getIntent().getIntExtra("posterID", -1);
        branch = getIntent().getStringExtra("branchID");
        render();
    }

    @Override public void onResume() {
        super.onResume();
        cloud.resume();
        work(() -> {
            cloud.refresh();
            String productID = getIntent().getStringExtra("productID");
            if (productID != null) { CatalogDb db = new CatalogDb(this); db.ensure(); JSONObject found = db.find(productID); if (found != null) product = found; }
        }, "报价需清晰照片，审核通过后才公开。");
    }

    private EditText input(String key, String hint, int max, String fallback) {
        // The fallback is used only when draft has no entry for the key, so once captureDraft has
        // run even an empty typed value wins over the product's name or unit.
        EditText value = field(hint, max, false); value.setText(draft.getOrDefault(key, fallback)); fields.put(key, value); return value;
    }

    /**
     * Called before every rebuild so the new widgets are filled with what the user had typed.
     */
    @Override protected void captureDraft() { for (Map.Entry<String, EditText> entry : fields.entrySet()) draft.put(entry.getKey(), entry.getValue().getText().toString()); }

    @Override protected void render() {
        begin("提交本店实拍报价", this::finish);
        if (!cloud.loggedIn()) { text("请先登录。", 17); button("去登录", () -> startActivity(new Intent(this, AuthActivity.class))); return; }
        if (poster < 0 || branch == null || branch.isEmpty()) { text("请先从海报或商品价格页选择具体分店。", 17); return; }
        // Old EditTexts are dropped so captureDraft never reads widgets from a previous layout.
        fields.clear();
        text("以你选择的具体分店为准；照片和报价需经平台审核。不会直接修改公开价格。", 15);
        input("name", "商品名称", 160, product.optString("name"));
        input("price", "实拍价格（美元）", 24, "");
        input("unit", "计价单位（如磅／件）", 160, CatalogDb.unit(product.optString("unit", "件")));
        input("category", "商品分类", 160, "其他");
        text("观察时间：" + Instant.ofEpochMilli(observed).atZone(ZoneId.systemDefault()).toLocalDateTime(), 14);
        // The selected Calendar keeps the current time of day, so Math.min stops a date picked as
        // today from landing later than the present.
        button("选择观察日期", () -> { captureDraft(); Calendar c = Calendar.getInstance(); DatePickerDialog d = new DatePickerDialog(this, (picker, y, m, day) -> { Calendar selected = Calendar.getInstance(); selected.set(y, m, day); observed = Math.min(System.currentTimeMillis(), selected.getTimeInMillis()); render(); }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)); d.getDatePicker().setMinDate(System.currentTimeMillis() - 6 * 86_400_000L); d.getDatePicker().setMaxDate(System.currentTimeMillis()); d.show(); });
        toggle("这是门店明确标注的特价", special).setOnCheckedChangeListener((view, checked) -> special = checked);
        text(ends > 0 ? "特价截止：" + Instant.ofEpochMilli(ends).atZone(ZoneId.systemDefault()).toLocalDateTime() : "特价需明确选择截止日期与时刻；按设备当地时间。", 14);
        // Seconds and milliseconds are zeroed and the clock is 24-hour; the picker itself is
        // unbounded, so the end-time range is only enforced on submit.
        button("选择特价截止日期与时刻", () -> { captureDraft(); Calendar c = Calendar.getInstance(); new DatePickerDialog(this, (picker, y, m, day) -> new TimePickerDialog(this, (view, hour, minute) -> { Calendar selected = Calendar.getInstance(); selected.set(y, m, day, hour, minute, 0); selected.set(Calendar.MILLISECOND, 0); ends = selected.getTimeInMillis(); render(); }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE)).show(); });
        text("照片：" + (photos.length() > 0 ? "已准备，请确认商品、单位与价格清晰" : "尚未选择"), 14);
        button("选择清晰的实拍照片", () -> choosePhotos(1, 300_000));
        if (photos.length() > 0) button("预览照片", () -> attempt(() -> { Bitmap bitmap = PosterActivity.decode(Base64.decode(photos.getString(0), Base64.DEFAULT)); ImageView image = new ImageView(this); image.setAdjustViewBounds(true); image.setImageBitmap(bitmap); AlertDialog dialog = new AlertDialog.Builder(this).setView(image).setPositiveButton("关闭", null).create(); dialog.setOnDismissListener(d -> bitmap.recycle()); dialog.show(); }));
        button("提交审核", () -> attempt(() -> {
            captureDraft();
            // Requires exactly one photo, a price that PriceRules.amount accepts, and non-blank
            // name, unit and category. A special must also end in the future and within 366 days.
            // The bare Exception makes attempt show its generic prompt and keep the input.
            if (photos.length() != 1 || PriceRules.amount(draft.get("price")) == null || draft.get("name").trim().isEmpty() || draft.get("unit").trim().isEmpty() || draft.get("category").trim().isEmpty() || (special && (ends <= System.currentTimeMillis() || ends > System.currentTimeMillis() + 366 * 86_400_000L))) throw new Exception();
            // Times are sent as seconds minus PriceRules.EPOCH; for example, observed = 1,000,500
            // ms becomes 1000.5 before the subtraction. A dollar sign is removed from the price.
            JSONObject quote = new JSONObject()
                    .put("id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT)).put("store", poster).put("branchID", branch).put("name", draft.get("name").trim())
                    .put("price", draft.get("price").trim().replace("$", "")).put("unit", draft.get("unit").trim()).put("category", draft.get("category").trim())
                    .put("date", observed / 1000.0 - PriceRules.EPOCH).put("photo", photos.getString(0)).put("kind", "更新价格").put("isStoreSpecial", special);
            if (!product.optString("id").isEmpty()) quote.put("productID", product.getString("id"));
            if (!product.optString("upc", "").isEmpty()) quote.put("upc", product.getString("upc"));
            if (special) quote.put("specialEndsAt", ends / 1000.0 - PriceRules.EPOCH);
            // The quote is built on the UI thread before the dialog opens, so later edits do not
            // change it. On success photos, draft and fields are cleared, and work's re-render
            // then shows an empty form.
            new AlertDialog.Builder(this).setTitle("确认照片和报价真实且清晰？").setMessage("提交后进入审核；奖励以审核结果及平台规则为准。 ").setNegativeButton("取消", null)
                    .setPositiveButton("提交审核", (dialog, which) -> work(() -> { cloud.command("price.submit", new JSONObject().put("report", quote)); photos = new JSONArray(); draft.clear(); fields.clear(); }, "已提交审核，可在个人中心关注结果。"))
                    .show();
        }));
    }

    /**
     * Pairs with cloud.resume in onResume.
     */
    @Override protected void onStop() { cloud.release(); super.onStop(); }
    /**
     * Resets the special flag and end time but leaves observed and photos as they are.
     */
    @Override protected void discardDraft() { draft.clear(); fields.clear(); special = false; ends = 0; }
}
