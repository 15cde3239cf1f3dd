/*
 * Robolectric tests for the user centre: preferences with the age rule, favourite stores,
 * conversations and notices, support feedback, the points ledger and redemption, invitations, and
 * account deletion. centre signs in, opens the centre the way the 我的 tab does, and stores that
 * Intent in fromTab. reopen then starts a fresh UserActivity with the same Intent, which checks
 * that a change survives a new screen. Assertions read the rendered text, dialogs, started Intents
 * and the stub's data through the Harness helpers.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UserActivityTest extends Harness {
    private static final String DEMO = "+12125550100", NEIGHBOR = "+17185550102";
    /**
     * Set by centre. reopen fails if it runs before centre.
     */
    private Intent fromTab;

    /** Signs in, then opens the user centre with the Intent the 我的 tab sends, and one of its sections. */
    private UserActivity centre(String phone, String password, String section) throws Exception {
        signIn(phone, password);
        MainActivity main = launch(null);
        tap(main, "我的");
        tap(main, "个人中心");
        fromTab = started(main);
        // Guards that the tab really targets UserActivity, since reopen replays this Intent.
        assertEquals(UserActivity.class.getName(), fromTab.getComponent().getClassName());
        return reopen(section);
    }

    private UserActivity reopen(String section) {
        UserActivity user = open(UserActivity.class, fromTab);
        // Waits for the cloud profile before tapping a section, so the section shows loaded data.
        untilShown(user, "已获取当前云端资料。");
        if (section != null) tap(user, section);
        return user;
    }

    private static <V extends View> V view(UserActivity user, Class<V> type, String text) {
        return find(user.getWindow().getDecorView(), type, text);
    }

    /** The profile screen's spinners: 0 for the role, 1 for the age (a label line sits between them). */
    private static Spinner spinner(UserActivity user, int index) {
        Spinner first = view(user, Spinner.class, null);
        ViewGroup body = (ViewGroup) first.getParent();
        // Index 0 is the first spinner and index 1 sits two children later, skipping the label
        // line between them.
        return (Spinner) body.getChildAt(body.indexOfChild(first) + 2 * index);
    }

    @Test public void preferencesSaveReopenUnderageAndClear() throws Exception {
        UserActivity user = centre(DEMO, "preview-pass-2026", "数据与推荐偏好");
        view(user, Switch.class, "同步浏览偏好").setChecked(true);
        view(user, Switch.class, "个性化推荐建议").setChecked(true);
        // Role index 2 and age index 3 read back as "上班族" and "25–34岁" after reopening.
        spinner(user, 0).setSelection(2);
        spinner(user, 1).setSelection(3);
        tap(user, "保存偏好");
        untilShown(user, "偏好已同步。");
        UserActivity again = reopen("数据与推荐偏好");
        assertTrue(view(again, Switch.class, "同步浏览偏好").isChecked());
        assertTrue(view(again, Switch.class, "个性化推荐建议").isChecked());
        assertEquals("上班族", spinner(again, 0).getSelectedItem());
        assertEquals("25–34岁", spinner(again, 1).getSelectedItem());
        // Age index 1 is "未满18岁". After saving, personalized recommendations read back off,
        // although they were saved on.
        spinner(again, 1).setSelection(1);
        tap(again, "保存偏好");
        untilShown(again, "偏好已同步。");
        UserActivity minor = reopen("数据与推荐偏好");
        assertFalse(view(minor, Switch.class, "个性化推荐建议").isChecked());
        assertEquals("未满18岁", spinner(minor, 1).getSelectedItem());
        tap(minor, "清除浏览记录");
        confirm();
        untilShown(minor, "浏览记录已清除。");
        // Clearing history does not turn off the sync preference.
        assertTrue(view(minor, Switch.class, "同步浏览偏好").isChecked());
    }

    @Test public void favouriteStoresInDirectoryOpenTheirPoster() throws Exception {
        UserActivity user = centre(NEIGHBOR, "neighbor-pass-2026", "收藏超市");
        String shown = screen(user);
        assertTrue(shown, shown.contains("大华超市\n法拉盛") && shown.contains("香港超市\n曼哈顿"));
        // A favourite store missing from the directory is left out.
        assertFalse(shown.contains("已歇业超市"));
        tap(user, "查看海报");
        Intent poster = started(user);
        assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
        assertEquals(7, poster.getIntExtra("posterID", -1));
    }

    @Test public void messagesListConversationSendAndRead() throws Exception {
        UserActivity user = centre(DEMO, "preview-pass-2026", "我的消息");
        String shown = screen(user);
        assertTrue(shown, shown.contains("好的，周六见。") && shown.contains("请问可以送货到法拉盛吗？"));
        // The list shows each conversation's latest message, not earlier ones.
        assertFalse(shown.contains("还在，周六下午可以。"));
        tap(user, "打开会话");
        shown = screen(user);
        // The thread is in time order, with 对方 and 我 marking the sender. The other conversation
        // stays hidden.
        assertTrue(shown, shown.contains("对方：沙发还在吗？周末可以看吗？\n我：还在，周六下午可以。\n对方：好的，周六见。"));
        assertFalse(shown.contains("送货"));
        tap(user, "发送消息");
        untilShown(user, "请检查填写内容后重试。");
        field(user, "消息内容", 0).setText("  周六两点到。 ");
        tap(user, "发送消息");
        untilShown(user, "消息已发送。");
        // The sent text appears trimmed of its surrounding spaces.
        assertTrue(screen(user).contains("对方：好的，周六见。\n我：周六两点到。"));
        tap(user, "标记此会话已读");
        untilShown(user, "已读状态已同步。");
    }

    @Test public void supportTicketNeedsFiveCharacters() throws Exception {
        UserActivity user = centre(DEMO, "preview-pass-2026", "意见反馈与投诉");
        field(user, "反馈主题", 0).setText("价格不符");
        // " 太贵了 " is five characters but three once trimmed, so it is refused. The subject, four
        // characters, is accepted below, so the minimum applies to the description.
        field(user, "具体说明", 0).setText(" 太贵了 ");
        tap(user, "提交反馈");
        untilShown(user, "请检查填写内容后重试。");
        field(user, "具体说明", 0).setText("海报价格与门店不一致");
        tap(user, "提交反馈");
        untilShown(user, "反馈已提交，可在下方查看处理进度。");
        assertTrue(screen(user).contains("价格不符 · open\n海报价格与门店不一致"));
    }

    @Test public void redeemingLowersBalanceAndStopsBanners() throws Exception {
        UserActivity user = centre(DEMO, "preview-pass-2026", "积分中心");
        // The ledger lists the newest entry first, each line with its amount and the balance after
        // it.
        assertTrue(screen(user).contains("云端积分余额：800\n积分及奖励以云端审核记录为准。\n600积分兑换30天免广告\n初始积分 · 800 · 余额 800"));
        AdBanner before = find(launch(null).getWindow().getDecorView(), AdBanner.class, null);
        // The banner must be visible before redeeming, so its absence later comes from the
        // redemption.
        until(() -> before.getVisibility() == View.VISIBLE);
        tap(user, "600积分兑换");
        confirm();
        untilShown(user, "兑换已确认。");
        assertTrue(screen(user).contains("云端积分余额：200"));
        assertTrue(screen(user).contains("兑换30天免广告 · -600 · 余额 200\n初始积分 · 800"));
        // 200 is below the 600 needed, so the button is disabled.
        assertFalse(view(user, Button.class, "600积分兑换").isEnabled());
        // adFreeUntil is on the same shifted seconds clock as the report dates, and it must reach
        // more than 29 days ahead.
        assertTrue(HuiLifeApplication.from(user).adFreeUntil + 978307200.0 > System.currentTimeMillis() / 1000.0 + 29 * 86400);
        MainActivity main = launch(null);
        untilShown(main, "共 5 份海报");
        // Gives a banner 1.5 s to appear before checking that it stays hidden.
        long end = System.currentTimeMillis() + 1500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(View.GONE, find(main.getWindow().getDecorView(), AdBanner.class, null).getVisibility());
    }

    @Test public void ledgerShowsNewestHundredAndRedeemNeeds600() throws Exception {
        // 120 one-point entries give a balance of 120.
        for (int i = 1; i <= 120; i++) stubs.StubService.points("acct-neighbor", 1, "签到" + i);
        UserActivity user = centre(NEIGHBOR, "neighbor-pass-2026", "积分中心");
        String shown = screen(user);
        assertTrue(shown, shown.contains("云端积分余额：120") && shown.contains("签到120 · 1 · 余额 120\n签到119"));
        // Only the newest 100 entries show, 签到120 down to 签到21.
        assertTrue(shown.contains("签到21 · 1 · 余额 21") && !shown.contains("签到20 "));
        assertFalse(view(user, Button.class, "600积分兑换").isEnabled());
    }

    @Test public void invitationLinkQrSharingAndCopy() throws Exception {
        UserActivity user = centre(NEIGHBOR, "neighbor-pass-2026", "邀请好友");
        tap(user, "生成我的邀请链接");
        untilShown(user, "邀请链接已生成。");
        // substring(6) drops the six-character "我的邀请码：" prefix.
        String code = view(user, TextView.class, "我的邀请码：").getText().toString().substring(6);
        assertTrue(code, code.matches("[A-F0-9]{12}"));
        assertTrue(screen(user).contains("https://app-api.example/invite/" + code));
        ImageView qr = view(user, ImageView.class, null);
        // The QR bitmap is 512 pixels wide.
        assertEquals(512, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        tap(user, "分享邀请链接");
        Intent chooser = started(user);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        tap(user, "分享邀请二维码");
        // The QR is shared as a JPEG stream whose uri ends in .jpg.
        Intent image = started(user).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", image.getType());
        assertTrue(image.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".jpg"));
        tap(user, "复制邀请码");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void inboxNoticesOpenDialogPosterAndConversation() throws Exception {
        UserActivity user = centre(NEIGHBOR, "neighbor-pass-2026", "公告与收藏海报");
        untilShown(user, "欢迎使用美国惠生活预览版");
        String shown = screen(user);
        assertTrue(shown, shown.contains("新消息：还在，周六下午可以。") && shown.contains("收藏超市新海报：大华超市"));
        // Posters from stores that are not favourites raise no notice.
        assertFalse(shown.contains("新海报：香港超市"));
        tap(user, "欢迎使用");
        // Tapping a notice marks it read and then acts on it: here it opens a dialog, and below it
        // opens a poster or a conversation.
        untilShown(user, "提醒已读取。");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("欢迎使用美国惠生活预览版", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("预览版功能持续更新"));
        dialog.dismiss();
        tap(user, "收藏超市新海报");
        untilShown(user, "提醒已读取。");
        assertEquals(7, started(user).getIntExtra("posterID", -1));
        tap(user, "新消息：");
        untilShown(user, "我：沙发还在吗？周末可以看吗？");
        assertTrue(screen(user).contains("会话\n"));
    }

    @Test public void conversationFromClassifiedShowsOnlyThatPartner() throws Exception {
        signIn(DEMO, "preview-pass-2026");
        // Opening with section, ad and peer extras, as a classified listing would, shows only the
        // thread with that peer about that ad.
        UserActivity user = open(UserActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)
                .putExtra("section", "conversation").putExtra("ad", "ad-seed-sofa").putExtra("peer", "acct-merchant"));
        untilShown(user, "对方：请问可以送货到法拉盛吗？");
        assertFalse(screen(user).contains("沙发还在吗"));
        assertTrue(screen(user).contains("分类信息会话\n"));
    }

    @Test public void deletingAccountSignsOutEverywhere() throws Exception {
        UserActivity user = centre(DEMO, "preview-pass-2026", "账号与安全");
        tap(user, "注销账号");
        confirm();
        untilShown(user, "账号已注销。");
        assertTrue(screen(user).contains("请登录后查看个人资料。"));
        // The stored session is removed along with the account.
        assertNull(new SessionVault(user).read());
        assertTrue(screen(reopen(null)).contains("请登录后查看个人资料。"));
    }

    @Test public void deletedAccountLeavesNoMessagesAndCannotSignIn() throws Exception {
        UserActivity user = centre(DEMO, "preview-pass-2026", "账号与安全");
        tap(user, "注销账号");
        confirm();
        untilShown(user, "账号已注销。");
        // A deleted account must fail to sign in with invalid_login rather than be recreated.
        try { signIn(DEMO, "preview-pass-2026"); throw new AssertionError("signed in"); }
        catch (ApiClient.Failure expected) { assertEquals("invalid_login", expected.code); }
        UserActivity neighbor = centre(NEIGHBOR, "neighbor-pass-2026", "我的消息");
        // The deleted account's conversations and message notices disappear for the other side as
        // well.
        assertTrue(screen(neighbor).contains("暂无会话。"));
        tap(neighbor, "返回");
        tap(neighbor, "公告与收藏海报");
        untilShown(neighbor, "收藏超市新海报：大华超市");
        assertFalse(screen(neighbor).contains("新消息："));
    }
}
