/*
 * Tests the classifieds screen against the seeded service data: listing and search, scopes that
 * need a sign-in, detail, publishing with photos, favourites, reports, closing, refresh and pin,
 * fees by account, and contacting the owner. Helpers wrap opening and waiting for the first
 * refresh, searching, picking a scope from its list dialog, confirming dialogs, switching
 * accounts, and reading the points balance from the user centre's rewards section. Balances are
 * compared as exact screen lines after each action.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ClassifiedActivityTest extends Harness {
    /** Opens the classifieds with the Intent that "分类" sends, after its first refresh. */
    private static ClassifiedActivity open(Intent intent) {
        ClassifiedActivity screen = open(ClassifiedActivity.class, intent);
        // Waiting for the refresh message means that later reads see the loaded list, not an empty
        // one.
        untilShown(screen, "已获取最新分类信息。");
        return screen;
    }

    private static ClassifiedActivity classifieds() { return open(new Intent(RuntimeEnvironment.getApplication(), ClassifiedActivity.class)); }

    private static ClassifiedActivity demo() throws Exception {
        // Signs in before the screen opens, so it starts signed in as the demo account.
        signIn("+12125550100", "preview-pass-2026");
        return classifieds();
    }

    private static String search(ClassifiedActivity screen, String query) {
        // The first EditText in view order is taken as the search box.
        find(screen.getWindow().getDecorView(), EditText.class, null).setText(query);
        tap(screen, "搜索");
        return screen(screen);
    }

    private static String scope(ClassifiedActivity screen, String choice) {
        tap(screen, "显示范围");
        choose(choice);
        return screen(screen);
    }

    private static String detail(ClassifiedActivity screen, String query) {
        search(screen, query);
        // Taps the first detail button, so the query must narrow the list to the wanted ad.
        tap(screen, "查看详情");
        untilShown(screen, "信息详情");
        return screen(screen);
    }

    /** Taps a button, then the dialog's positive button, and waits for the reply. */
    private static void confirmed(ClassifiedActivity screen, String label, String result) {
        tap(screen, label);
        confirm();
        untilShown(screen, result);
    }

    /** Signs the device's account out (as logout leaves the vault) and another in. */
    private static void switchTo(String phone, String password) throws Exception {
        // Clears only the local vault and never calls the logout endpoint.
        new SessionVault(RuntimeEnvironment.getApplication()).clear();
        signIn(phone, password);
    }

    private static UserActivity user(String section) {
        return open(UserActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("section", section));
    }

    /**
     * The trailing line break makes the match exact. Without it, an expected 79 would also match a
     * balance of 797.
     */
    private static void balance(int expected) { untilShown(user("rewards"), "云端积分余额：" + expected + "\n"); }

    @Test public void listShowsActiveAdsWithoutExamplesAndSearchMatchesTitleCityDescription() {
        MainActivity main = launch(null);
        tap(main, "分类");
        ClassifiedActivity screen = open(started(main));
        String shown = screen(screen);
        assertTrue(shown, shown.contains("法拉盛主卧出租\n房屋出租／求租 · 法拉盛 · approved") && shown.contains("福满楼招熟食厨师")
                && shown.contains("2018款丰田凯美瑞转让") && shown.contains("实木书桌低价出"));
        // Four other seeded titles must be missing from the default scope.
        assertFalse(shown, shown.contains("示例：搬家服务") || shown.contains("布艺沙发") || shown.contains("中文家教") || shown.contains("折叠自行车"));
        shown = search(screen, "凯美瑞");
        assertTrue(shown.contains("2018款丰田凯美瑞转让") && !shown.contains("法拉盛主卧出租"));
        // This query matches only by city, and the next one only by description.
        shown = search(screen, "布鲁克林");
        assertTrue(shown.contains("2018款丰田凯美瑞转让") && !shown.contains("实木书桌"));
        shown = search(screen, "包水电");
        assertTrue(shown.contains("法拉盛主卧出租") && !shown.contains("凯美瑞"));
        assertTrue(search(screen, "搬家服务").contains("暂无匹配信息。"));
    }

    @Test public void mineAndFavoritesNeedLoginAndShowOwnAndFavouriteAds() throws Exception {
        ClassifiedActivity guest = classifieds();
        scope(guest, "我的发布");
        // A guest who picks an owner-only scope is sent to sign in, and the scope stays at its
        // default.
        assertEquals(AuthActivity.class.getName(), started(guest).getComponent().getClassName());
        assertTrue(screen(guest).contains("显示范围：全部"));
        ClassifiedActivity screen = demo();
        String mine = scope(screen, "我的发布");
        // the expired own ad is reachable here though 全部 hides it
        assertTrue(mine, mine.contains("实木书桌低价出") && mine.contains("折叠自行车") && !mine.contains("法拉盛主卧出租"));
        String favourites = scope(screen, "收藏");
        // Only the demo account's favourites are listed, not its own ads.
        assertTrue(favourites, favourites.contains("法拉盛主卧出租") && !favourites.contains("实木书桌"));
    }

    @Test public void detailShowsFieldsPhoneAndPhotos() {
        ClassifiedActivity screen = classifieds();
        String shown = detail(screen, "主卧");
        assertTrue(shown, shown.contains("法拉盛主卧出租\n房屋出租／求租 · 法拉盛\n近7号线地铁站，包水电，限女生。")
                && shown.contains("月租金：$1,100\n房型及面积：三室一厅中的主卧，约15平米") && shown.contains("联系电话：+17185550102"));
        tap(screen, "查看照片 2");
        // The second photo opens in a dialog's custom view.
        Bitmap photo = ((BitmapDrawable) find(ShadowDialog.getLatestDialog().findViewById(android.R.id.custom), ImageView.class, null).getDrawable()).getBitmap();
        assertEquals("240x320", photo.getWidth() + "x" + photo.getHeight());
    }

    @Test public void publishRefusesMissingFieldThenShowsPendingInMineAndTakesPoints() throws Exception {
        ClassifiedActivity screen = demo();
        tap(screen, "发布信息");
        tap(screen, "分类：");
        choose("房屋出租／求租");
        fill(screen, "标题", "长岛市一室一厅");
        fill(screen, "城市／地区", "长岛市");
        fill(screen, "详细介绍", "步行到地铁五分钟，可短租。");
        fill(screen, "出租或求租", "出租");
        fill(screen, "月租金", "$2,300");
        tap(screen, "选择照片");
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker arrives wrapped in a chooser, with the real request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Two Uris in one ClipData act as a multiple selection.
        ClipData clip = ClipData.newRawUri("", jpeg("a.jpg", 400, 300, false));
        clip.addItem(new ClipData.Item(jpeg("b.jpg", 300, 400, false)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, picked);
        // The count shows two of six, the photo limit this form passes.
        untilShown(screen, "已选照片：2／6");
        tap(screen, "确认信息并提交审核");
        // The room-size field is still empty, so the form is refused.
        assertTrue(screen(screen).contains("请检查填写内容后重试。"));
        fill(screen, "房型及面积", "一室一厅，约50平米");
        confirmed(screen, "确认信息并提交审核", "已提交审核。");
        assertTrue(screen(screen).contains("长岛市一室一厅\n房屋出租／求租 · 长岛市") && screen(screen).contains("查看照片 2"));
        tap(screen, "返回");
        assertTrue(scope(screen, "我的发布").contains("长岛市一室一厅\n房屋出租／求租 · 长岛市 · pending"));
        // The balance is 797, three below the 800 the sign-in tests read for this account.
        balance(797);
    }

    @Test public void favoriteTogglesTheAdInFavorites() throws Exception {
        ClassifiedActivity screen = demo();
        for (String ad : new String[] {"凯美瑞", "主卧"}) {
            detail(screen, ad);
            tap(screen, "收藏／取消收藏");
            untilShown(screen, "收藏状态已保存。");
            tap(screen, "返回");
        }
        scope(screen, "收藏");
        String shown = search(screen, "");
        // The room ad was already a favourite, as the scope test shows. Toggling it removed it, so
        // only the car remains.
        assertTrue(shown, shown.contains("2018款丰田凯美瑞转让") && !shown.contains("法拉盛主卧出租"));
    }

    @Test public void reportNeedsAtLeastFiveCharacters() throws Exception {
        ClassifiedActivity screen = demo();
        detail(screen, "主卧");
        // The first reason trims to 3 characters and is refused. The second has 9 and is sent.
        for (String reason : new String[] {"  假房源 ", "虚假房源，照片不符"}) {
            tap(screen, "举报此信息");
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText(reason);
            confirm();
            untilShown(screen, reason.trim().length() >= 5 ? "举报已送达平台。" : "请检查填写内容后重试。");
        }
    }

    @Test public void closeTakesTheOwnersAdOffTheList() throws Exception {
        ClassifiedActivity screen = demo();
        detail(screen, "书桌");
        // The owner gets no button to message themselves.
        assertNull(find(screen.getWindow().getDecorView(), Button.class, "发消息联系发布者"));
        confirmed(screen, "下架信息", "信息已下架。");
        // A closed ad no longer offers a refresh.
        assertNull(find(screen.getWindow().getDecorView(), Button.class, "刷新信息"));
        tap(screen, "返回");
        assertFalse(search(screen, "").contains("实木书桌低价出"));
        assertTrue(scope(screen, "我的发布").contains("实木书桌低价出\n二手闲置 · 曼哈顿 · closed"));
    }

    @Test public void refreshAndPinTakePointsAndPinOnlyOnce() throws Exception {
        ClassifiedActivity screen = demo();
        detail(screen, "书桌");
        confirmed(screen, "刷新信息", "信息已刷新。");
        confirmed(screen, "置顶一天", "置顶已确认。");
        // A second pin on the same ad is refused.
        confirmed(screen, "置顶一天", "暂时无法完成");
        // Refresh and one pin together leave 680.
        balance(680);
    }

    @Test public void merchantPostTakesCategoryFeeAndShortBalanceIsRefused() throws Exception {
        ClassifiedActivity screen = demo();
        tap(screen, "发布信息");
        // The demo account cannot post as a merchant, so the switch is disabled.
        assertFalse(find(screen.getWindow().getDecorView(), Switch.class, "商家发布").isEnabled());
        // an approved merchant with 300 points posts a job as merchant; acct-neighbor (0 points) a personal sale
        String[][] posts = {{"+13475550101", "merchant-pass-2026", "招聘", "薪资及计薪周期", "工作时间", "职位要求", "已提交审核。", "290"},
                {"+17185550102", "neighbor-pass-2026", "房屋出售／求购", "出售或求购", "房屋价格", "房型及面积", "云端积分余额不足。", "0"}};
        for (String[] post : posts) {
            switchTo(post[0], post[1]);
            screen = classifieds();
            tap(screen, "发布信息");
            tap(screen, "分类：");
            choose(post[2]);
            // Only the job post is sent as a merchant.
            if (post[2].equals("招聘")) find(screen.getWindow().getDecorView(), Switch.class, "商家发布").setChecked(true);
            // Fills every required hint for the chosen category, including its three category
            // fields.
            for (String hint : new String[] {"标题", "城市／地区", "详细介绍", post[3], post[4], post[5]}) fill(screen, hint, "填写" + hint);
            confirmed(screen, "确认信息并提交审核", post[6]);
            // The merchant ends at 290 after the fee. The refused post leaves the neighbour at 0.
            balance(Integer.parseInt(post[7]));
        }
    }

    @Test public void contactOpensConversationWithTheOwner() throws Exception {
        ClassifiedActivity screen = demo();
        detail(screen, "主卧");
        tap(screen, "发消息联系发布者");
        Intent i = started(screen);
        // The Intent names the conversation section, the ad and the owner as the peer.
        assertEquals(UserActivity.class.getName() + " conversation ad-room-flushing acct-neighbor", i.getComponent().getClassName()
                + " " + i.getStringExtra("section") + " " + i.getStringExtra("ad") + " " + i.getStringExtra("peer"));
    }

    /** Rests on message.send in the user centre's stand-in (UserCentre.java), written on another branch. */
    @Test public void sentMessageReachesOwnersMessages() throws Exception {
        ClassifiedActivity screen = demo();
        detail(screen, "主卧");
        tap(screen, "发消息联系发布者");
        UserActivity chat = open(UserActivity.class, started(screen));
        untilShown(chat, "已获取当前云端资料。");
        fill(chat, "消息内容（最多2000字）", "请问还可以看房吗？");
        tap(chat, "发送消息");
        untilShown(chat, "消息已发送。");
        switchTo("+17185550102", "neighbor-pass-2026");
        // The owner's message list shows the ad title over the text that was sent.
        untilShown(user("messages"), "法拉盛主卧出租\n请问还可以看房吗？");
    }
}
