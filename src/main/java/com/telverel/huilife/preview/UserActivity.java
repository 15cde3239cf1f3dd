/*
 * Drives the signed-in user's personal centre as a single activity that redraws itself for
 * whichever section is current: preferences, favourite stores, message threads, support tickets,
 * rewards, invitations, account security and notices. Most screens read from the `CloudState`
 * snapshot, while posters and notices are fetched into fields by `reload`. Changes go out as named
 * cloud commands through `send`. The `section`, `ad` and `peer` fields carry navigation state
 * between `go`, `render` and the section builders. `onResume` resumes `cloud` and reloads, and
 * `onStop` releases it.
 */
package com.telverel.huilife.preview;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserActivity extends ScreenActivity {
    /**
     * `ad` and `peer` pick the thread shown by `conversation`; they come from the launching
     * intent, a message row or a resolved chat notice.
     */
    private String section = "home", ad, peer;
    /**
     * Both arrays start empty, so a render before the first reload finishes shows no favourites
     * and no notices instead of failing.
     */
    private JSONArray posters = new JSONArray(), notices = new JSONArray();
    private CloudState cloud;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Marking the window secure stops screenshots and keeps its content off non-secure
        // displays, since these screens show account data.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        cloud = new CloudState(HuiLifeApplication.api(this), new SessionVault(this));
        ad = getIntent().getStringExtra("ad");
        peer = getIntent().getStringExtra("peer");
        // A missing `section` extra falls back to the home menu.
        section = getIntent().getStringExtra("section") == null ? "home" : getIntent().getStringExtra("section");
        render();
    }

    @Override
    public void onResume() { super.onResume(); cloud.resume(); reload(); }

    /**
     * Posters are fetched on every reload because `favorites` matches saved stores against this
     * list. The notice inbox is fetched only when signed in and on the notices section, which is
     * why `go` reloads on entering that section.
     */
    private void reload() {
        work(() -> {
            cloud.refresh();
            posters = HuiLifeApplication.api(this).call("/v1/posters", null, null).getJSONArray("posters");
            if (cloud.loggedIn() && section.equals("notices"))
                notices = cloud.notification("inbox", new JSONObject()).getJSONArray("events");
        }, "已获取当前云端资料。");
    }

    /**
     * Returns an empty object for a missing or non-object key, so callers can chain lookups
     * without null checks.
     */
    private JSONObject obj(JSONObject source, String key) {
        JSONObject value = source.optJSONObject(key); return value == null ? new JSONObject() : value;
    }

    private JSONArray arr(JSONObject source, String key) {
        JSONArray value = source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    private void send(String action, JSONObject payload, String success) {
        work(() -> cloud.command(action, payload), success);
    }

    /**
     * Only the notices section triggers a fetch; every other section redraws from data already
     * held.
     */
    private void go(String next) {
        section = next; render(); if (next.equals("notices")) reload();
    }

    @Override
    protected void render() {
        // Any section not in this map, the default included, gets the home title and, below, the
        // home menu.
        begin(new HashMap<String, String>() {{
            put("home", "个人中心"); put("preferences", "数据与推荐偏好");
            put("favorites", "收藏超市"); put("messages", "我的消息"); put("support", "意见反馈与投诉");
            put("rewards", "积分中心"); put("invitation", "邀请好友"); put("security", "账号与安全");
            put("notices", "公告与收藏海报"); put("conversation", "会话");
        }}.getOrDefault(section, "个人中心"), () -> {
            // Back from home leaves the activity; back from any other section returns to home.
            if (section.equals("home")) finish(); else go("home");
        });
        button("刷新", this::reload);
        if (!cloud.loggedIn()) {
            text("请登录后查看个人资料。", 18);
            button("登录或注册", () -> startActivity(new Intent(this, AuthActivity.class)));
            return;
        }
        // `hasPending` can throw when stored session data cannot be read. In that case the status
        // line asks the user to sign in again, and the section still renders.
        try { if (cloud.hasPending()) button("重试待确认操作", () -> work(() -> cloud.retry(), "操作结果已确认。")); }
        catch (Exception e) { status.setText("登录信息无法读取，请重新登录。"); }
        switch (section) {
            case "preferences" -> preferences();
            case "favorites" -> favorites();
            case "messages" -> messages();
            case "conversation" -> conversation();
            case "support" -> support();
            case "rewards" -> rewards();
            case "invitation" -> invitation();
            case "security" -> security();
            case "notices" -> notices();
            default -> {
                button("数据与推荐偏好", () -> go("preferences"));
                button("收藏超市", () -> go("favorites"));
                button("我的消息", () -> go("messages"));
                button("公告与收藏海报", () -> go("notices"));
                button("邀请好友 · 每位新好友20积分", () -> go("invitation"));
                button("积分中心", () -> go("rewards"));
                button("意见反馈与投诉", () -> go("support"));
                button("账号与安全", () -> go("security"));
            }
        }
    }

    private void preferences() {
        JSONObject profile = obj(cloud.snapshot(), "profile");
        Switch consent = toggle("同步浏览偏好", profile.optBoolean("consent"));
        Switch recommendation = toggle("个性化推荐建议", profile.optBoolean("personalization"));
        Spinner roles = choices("身份（自愿填写）", new String[]{"未填写", "商家经营者", "上班族", "求职中", "其他"},
                profile.optString("declaredRole", "未填写"));
        Spinner ages = choices("年龄段（自愿填写）", new String[]{"未填写", "未满18岁", "18–24岁", "25–34岁",
                "35–44岁", "45–54岁", "55岁及以上"}, profile.optString("declaredAge", "未填写"));
        text("关闭同步会清除云端浏览记录；未满18岁不生成个性化推荐。Android 浏览事件采集尚未启用。", 14);
        // Personalization is sent as true only when sync consent is on, the recommendation toggle
        // is on and the age band is not the under-18 choice; turning consent off forces it false
        // whatever the second toggle shows.
        button("保存偏好", () -> attempt(() -> send("preferences", new JSONObject()
                .put("consent", consent.isChecked()).put("personalization", consent.isChecked()
                        && recommendation.isChecked() && !ages.getSelectedItem().equals("未满18岁"))
                .put("declaredRole", roles.getSelectedItem()).put("declaredAge", ages.getSelectedItem())
                .put("clear", false), "偏好已同步。")));
        // The clear request resends the profile values from the snapshot, not the unsaved
        // on-screen choices, with only `clear` set to true.
        button("清除浏览记录", () -> new AlertDialog.Builder(this).setTitle("清除浏览记录？")
                .setMessage("清除云端浏览事件，保留账号与积分记录。 ")
                .setNegativeButton("取消", null)
                .setPositiveButton("清除", (dialog, which) -> attempt(() -> send("preferences", new JSONObject()
                .put("consent", profile.optBoolean("consent")).put("personalization", profile.optBoolean("personalization"))
                .put("declaredRole", profile.optString("declaredRole", "未填写"))
                .put("declaredAge", profile.optString("declaredAge", "未填写"))
                .put("clear", true), "浏览记录已清除。"))).show());
    }

    private void favorites() {
        // Favourites are stored as "name|address" keys. A saved store appears only if a poster
        // with the same name and address is in the latest poster list, so stores dropped from that
        // list are hidden.
        JSONArray saved = arr(obj(cloud.snapshot(), "userState"), "storeFavorites");
        Set<String> identities = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) identities.add(saved.optString(i));
        int shown = 0;
        for (int i = 0; i < posters.length(); i++) {
            JSONObject poster = posters.optJSONObject(i);
            if (poster == null || !identities.contains(poster.optString("name") + "|" + poster.optString("address")))
                continue;
            text(poster.optString("name"), 20);
            text(poster.optString("area"), 14);
            button("查看海报", () -> startActivity(new Intent(this, PosterActivity.class)
                    .putExtra("posterID", poster.optInt("id", -1))));
            shown++;
        }
        // `shown` counts matched posters, so the empty hint also appears when favourites exist but
        // none match.
        if (shown == 0) text("暂无仍在公开目录中的收藏超市。可在海报详情收藏。", 16);
    }

    private void messages() {
        JSONArray messages = arr(cloud.snapshot(), "messages");
        Set<String> seen = new HashSet<>();
        // Walking from the last entry to the first keeps only the last-listed message for each ad
        // and counterpart pair as that thread's preview.
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null) continue;
            // The counterpart is the recipient when the current account sent the message,
            // otherwise the sender.
            String me = cloud.accountID(), other = item.optString("sender").equals(me)
                    ? item.optString("recipient") : item.optString("sender");
            String adID = item.optString("ad");
            // `seen.add` returns false for an ad|counterpart key already shown, which skips older
            // messages of the same thread.
            if (!seen.add(adID + "|" + other)) continue;
            text(adTitle(adID), 19);
            text(item.optString("content"), 14);
            button("打开会话", () -> { ad = adID; peer = other; go("conversation"); });
        }
        if (seen.isEmpty()) text("暂无会话。可从有效分类信息详情联系发布者。", 16);
    }

    /**
     * Linear search of the snapshot's ad list. A fixed fallback title is returned when the ad is
     * missing or has no title.
     */
    private String adTitle(String id) {
        JSONArray items = arr(obj(cloud.snapshot(), "ads"), "ads");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optString("id").equals(id)) return item.optString("title", "分类信息会话");
        }
        return "分类信息会话";
    }

    private void conversation() {
        text(adTitle(ad), 20);
        JSONArray items = arr(cloud.snapshot(), "messages");
        JSONArray unread = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !item.optString("ad").equals(ad)) continue;
            String sender = item.optString("sender"), recipient = item.optString("recipient");
            // Keeps only messages between this account and `peer` in either direction for the
            // current ad.
            if (!(sender.equals(cloud.accountID()) && recipient.equals(peer))
                    && !(recipient.equals(cloud.accountID()) && sender.equals(peer))) continue;
            text((sender.equals(cloud.accountID()) ? "我：" : "对方：") + item.optString("content"), 16);
            // Every message addressed to this account is queued for the read call, with no check
            // of its current read state.
            if (recipient.equals(cloud.accountID())) unread.put(item.optString("id"));
        }
        EditText content = field("消息内容（最多2000字）", 2000, true);
        button("发送消息", () -> attempt(() -> {
            String text = content.getText().toString().trim();
            // Throwing on blank text stops the send; how the failure is shown is left to
            // `attempt`.
            if (text.isEmpty()) throw new Exception();
            send("message.send", new JSONObject().put("ad", ad).put("recipient", peer)
                    .put("content", text), "消息已发送。");
        }));
        if (unread.length() > 0) button("标记此会话已读", () -> work(
                () -> cloud.notification("read", new JSONObject().put("messages", unread)), "已读状态已同步。"));
    }

    private void support() {
        EditText title = field("反馈主题", 160, false);
        EditText detail = field("具体说明（至少5字）", 5000, true);
        button("提交反馈", () -> attempt(() -> {
            String subject = title.getText().toString().trim(), body = detail.getText().toString().trim();
            // Both fields are trimmed first, so a body of five spaces fails the five-character
            // minimum.
            if (subject.isEmpty() || body.length() < 5) throw new Exception();
            send("ticket.submit", new JSONObject().put("subject", subject).put("message", body),
                    "反馈已提交，可在下方查看处理进度。");
        }));
        JSONArray tickets = arr(obj(cloud.snapshot(), "content"), "tickets");
        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.optJSONObject(i);
            if (ticket == null) continue;
            text(ticket.optString("subject") + " · " + ticket.optString("status"), 18);
            text(ticket.optString("message"), 14);
            if (!ticket.optString("response").isEmpty())
                text("平台回复：" + ticket.optString("response"), 15);
        }
    }

    private void invitation() {
        JSONObject data = obj(cloud.snapshot(), "invitation");
        text("邀请好友，一起发现身边好价", 23);
        text("每位好友首次完成手机验证并注册成功，你获得20积分。同一手机号只计算一次；注销后重新注册、已有账号及重复提交不再计奖。",
                16);
        text("成功邀请：" + data.optInt("successfulInvites") + "人 · 已获奖励："
                + data.optInt("earnedPoints") + "积分", 18);
        String code = data.optString("code", ""), url = data.optString("url", "");
        // Only a code of exactly twelve uppercase hex digits, for example "0A1B2C3D4E5F", paired
        // with the expected link built from it, is displayed. Anything else, including a missing
        // code, offers generation instead.
        if (!code.matches("[A-F0-9]{12}")
                || !url.equals("https://app-api.example/invite/" + code)) {
            button("生成我的邀请链接", () -> send("invitation.create", new JSONObject(), "邀请链接已生成。"));
            return;
        }
        text("我的邀请码：" + code, 22);
        text(url, 14);
        String message = "邀请你加入美国惠生活，发现身边好价！首次注册时填写邀请码 "
                + code + "。" + url;
        button("分享邀请链接", () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, message), "邀请好友")));
        button("复制邀请码", () -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("美国惠生活邀请码", code));
            Toast.makeText(this, "邀请码已复制", Toast.LENGTH_SHORT).show();
        });
        try {
            // The link is encoded into a 512×512 module matrix and copied pixel by pixel into a
            // bitmap, then scaled to 240dp on screen. Any encoding or bitmap failure falls back to
            // a text note, and the link buttons above stay usable.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap qr = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 512; y++) for (int x = 0; x < 512; x++)
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            ImageView image = new ImageView(this);
            image.setImageBitmap(qr);
            image.setContentDescription("扫码打开好友邀请注册页面");
            body.addView(image, new LinearLayout.LayoutParams(dp(240), dp(240)));
            button("分享邀请二维码", () -> attempt(() -> startActivity(Intent.createChooser(
                    ShareImages.share(this, qr, message), "分享邀请二维码"))));
        } catch (Exception e) { text("二维码暂未生成，可先分享上方链接。", 14); }
        text("好友未安装时，请先记下邀请码，安装后在首次注册页面填写。积分以云端核验结果为准，不可提现。", 14);
    }

    private void rewards() {
        JSONObject ads = obj(cloud.snapshot(), "ads");
        // The balance is looked up under the current account ID in the `balances` map, with 0 if
        // absent.
        int balance = obj(ads, "balances").optInt(cloud.accountID(), 0);
        text("云端积分余额：" + balance, 23);
        text("积分及奖励以云端审核记录为准。", 14);
        button("600积分兑换30天免广告", () -> new AlertDialog.Builder(this).setTitle("确认消耗600积分？")
                .setMessage("兑换30天免广告权益，以云端确认结果为准。 ")
                .setNegativeButton("取消", null).setPositiveButton("确认兑换",
                        (dialog, which) -> send("reward.redeem", new JSONObject(), "兑换已确认。")).show()
        ).setEnabled(balance >= 600);
        JSONArray ledger = arr(ads, "pointLedger");
        // Shows at most the newest 100 ledger rows, last entry first: with 250 rows, i runs from
        // 249 down to 150.
        for (int i = ledger.length() - 1; i >= Math.max(0, ledger.length() - 100); i--) {
            JSONObject row = ledger.optJSONObject(i);
            if (row != null) text(row.optString("reason") + " · " + row.optInt("delta")
                    + " · 余额 " + row.optInt("balanceAfter"), 15);
        }
    }

    private void security() {
        button("登录与密码恢复", () -> startActivity(new Intent(this, AuthActivity.class)));
        text("注销会撤下发布内容并删除个人资料与消息；积分流水按账务记录保留。", 16);
        button("注销账号", () -> new AlertDialog.Builder(this).setTitle("确认注销美国惠生活账号？")
                .setMessage("此操作会撤下发布内容并删除个人资料与消息，无法在应用内恢复。请确认已处理好相关事务。 ")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认注销", (dialog, which) -> send("account.delete", new JSONObject(), "账号已注销。"))
                .show());
    }

    private void notices() {
        text("Android 后台推送尚未接通；可在应用内刷新消息、公告与收藏海报。", 14);
        if (notices.length() == 0) text("暂无有效公告或收藏海报提醒。", 16);
        for (int i = 0; i < notices.length(); i++) {
            JSONObject notice = notices.optJSONObject(i);
            // Each notice is resolved on the cloud when tapped. The returned `kind` picks a poster
            // screen, a chat target or a plain announcement dialog.
            if (notice != null) button(notice.optString("title", "查看提醒"), () -> work(() -> {
                JSONObject payload = cloud.notification("resolve",
                        new JSONObject().put("event", notice.getString("id")));
                String kind = payload.optString("kind");
                runOnUiThread(() -> {
                    // The UI work is skipped if the activity was destroyed while the resolve call
                    // was running.
                    if (isDestroyed()) return;
                    if (kind.equals("flyers")) startActivity(new Intent(this, PosterActivity.class)
                            .putExtra("posterID", payload.optInt("poster", -1)));
                    else if (kind.equals("chat")) { ad = payload.optString("ad");
                        peer = payload.optString("participant"); section = "conversation"; }
                    else new AlertDialog.Builder(this).setTitle(payload.optString("title", "平台公告"))
                            .setMessage(payload.optString("body")).setPositiveButton("知道了", null).show();
                });
            }, "提醒已读取。"));
        }
    }

    @Override
    protected void onStop() { cloud.release(); super.onStop(); }
}
