/*
 * Robolectric tests drive the main screen through the shared Harness helpers, tapping labelled
 * views and waiting for text, against a stubbed service whose static offline flag decides whether
 * network loads succeed. They cover the poster directory and its saved copy, search over poster
 * and store fields, region filtering and distance sorting, thumbnails and the banner link, the
 * merchant and account tabs, and incoming links. Some tests launch the activity more than once and
 * flip the offline flag between launches, so the order of those launches matters.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.StubService;

public class MainActivityTest extends Harness {
    @Test public void discoverLoadsDirectoryAndKeepsCopyForOffline() {
        // Offline before any successful load means there is no saved copy yet, so the first launch
        // can only show the retry error.
        StubService.offline = true;
        MainActivity first = launch(null);
        untilShown(first, "暂时无法加载，请检查网络后重试。");
        StubService.offline = false;
        // Going back online lets this second launch load all five posters, and that load is what
        // the third, offline launch falls back to.
        MainActivity main = launch(null);
        untilShown(main, "共 5 份海报");
        String shown = screen(main);
        // Each row puts the name on its own line, then the area and the store address on the next,
        // joined by newline characters.
        assertTrue(shown, shown.contains("大华超市\n") && shown.contains("法拉盛\n41-60 Main St, Flushing, NY"));
        StubService.offline = true;
        MainActivity again = launch(null);
        untilShown(again, "当前显示保存目录");
        assertTrue(screen(again).contains("金城超市"));
    }

    @Test public void searchMatchesPosterAndStoreFields() {
        MainActivity main = launch(null);
        untilShown(main, "共 5 份海报");
        EditText search = find(main.getWindow().getDecorView(), EditText.class, null);
        // A store's name and area count, not only the poster's own fields.
        search.setText("八大道");
        assertTrue(screen(main).contains("大华超市"));
        assertFalse(screen(main).contains("金城超市"));
        // Lowercase input still matches the Hester St address, so the match ignores case.
        search.setText("hester st");
        assertTrue(screen(main).contains("香港超市"));
        search.setText("没有这家");
        assertTrue(screen(main).contains("没有匹配的超市，请调整搜索。"));
    }

    @Test public void regionFilterAndNearbySorting() {
        MainActivity main = launch(null);
        untilShown(main, "共 5 份海报");
        // The button's label starts with the current region, so after Brooklyn is chosen the same
        // button is tapped under its new label.
        tap(main, "全部地区 · 地区与附近排序");
        choose("手动选择地区");
        choose("布鲁克林");
        String shown = screen(main);
        // 大华 has a Brooklyn store; 香港超市 is only in Manhattan.
        assertTrue(shown, shown.contains("大华超市") && shown.contains("金城超市") && !shown.contains("香港超市"));
        tap(main, "布鲁克林 · 地区与附近排序");
        choose("手动选择地区");
        choose("全部地区");

        tap(main, "全部地区 · 地区与附近排序");
        choose("使用当前位置（可选）");
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The grant and an enabled network provider are set before the callback is delivered by
        // hand, because Robolectric doesn't deliver the permission result on its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) main.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        main.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{0});
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // This fix lies close enough to one store that its distance rounds to 0.0 miles.
        here.setLatitude(40.7181); here.setLongitude(-73.9961);
        shadowOf(manager).simulateLocation(here);
        // Runs the location callback and any work it posted to the main thread before the screen
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        shown = screen(main);
        assertTrue(shown, shown.contains("大致距离 0.0 英里"));
        // Nearest first: the Hester St store comes before the Flushing and Brooklyn ones.
        assertTrue(shown.indexOf("香港超市") < shown.indexOf("大华超市"));
        tap(main, "全部地区 · 地区与附近排序");
        // Default order drops the distance lines and puts the list back in directory order, where
        // the poster with the Brooklyn store leads again.
        choose("保持默认顺序");
        assertFalse(screen(main).contains("大致距离"));
        assertTrue(screen(main).indexOf("大华超市") < screen(main).indexOf("香港超市"));
    }

    /** A phone tall enough that the first row's thumbnail is on screen. */
    @Config(qualifiers = "w411dp-h891dp")
    @Test public void thumbnailsAndBannerShowAndBannerOpensItsLink() {
        MainActivity main = launch(null);
        untilShown(main, "共 5 份海报");
        // Thumbnails load after the list appears, so the wait covers the drawable and not only the
        // view being found by its content description.
        until(() -> thumbnail(main, "大华超市海报预览") != null && thumbnail(main, "大华超市海报预览").getDrawable() != null);
        until(() -> thumbnail(main, "美国惠生活推广图片") != null && thumbnail(main, "美国惠生活推广图片").getDrawable() != null);
        thumbnail(main, "美国惠生活推广图片").performClick();
        Intent opened = started(main);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://service.example/deals/spring", opened.getDataString());
    }

    /**
     * Looks views up by content description rather than text and returns the first one, or null
     * while none is attached, which lets until keep polling instead of failing.
     */
    private static ImageView thumbnail(MainActivity main, String description) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : (ImageView) found.get(0);
    }

    /**
     * Each button either starts an activity, checked by class name, or opens a web page, checked
     * by its data string; each tab is tapped first so its buttons are on screen.
     */
    @Test public void merchantAndAccountTabsOpenTheirScreensAndLinks() {
        MainActivity main = launch(null);
        tap(main, "入驻");
        assertTrue(screen(main).contains("让附近的顾客发现你的店"));
        tap(main, "入驻申请与商家工作台");
        assertEquals(MerchantActivity.class.getName(), started(main).getComponent().getClassName());
        tap(main, "前往官方商家入驻页");
        assertEquals("https://service.example/merchant/apply", started(main).getDataString());
        tap(main, "我的");
        tap(main, "个人中心");
        assertEquals(UserActivity.class.getName(), started(main).getComponent().getClassName());
        tap(main, "登录或管理账号");
        assertEquals(AuthActivity.class.getName(), started(main).getComponent().getClassName());
        tap(main, "服务协议");
        assertEquals("https://service.example/legal/terms", started(main).getDataString());
        tap(main, "隐私政策");
        assertEquals("https://service.example/legal/privacy", started(main).getDataString());
    }

    @Test public void linksOpenRegistrationOrPosterAndMalformedOnesNothing() {
        // An invite link opens registration in register mode at once and keeps the code in the
        // "invitation" preferences under "pending".
        MainActivity main = launch("huilife://invite/ABCDEF012345");
        Intent register = started(main);
        assertEquals(AuthActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("register", register.getStringExtra("mode"));
        assertEquals("ABCDEF012345", main.getSharedPreferences("invitation", 0).getString("pending", null));
        for (String link : new String[] {"huilife://posters/7", "https://service.example/s/posters/7"}) {
            Intent poster = started(launch(link));
            assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
            assertEquals(7, poster.getIntExtra("posterID", -1));
        }
        // Each of these starts nothing: a lowercase code, an extra query, an explicit port, a
        // leading zero in the id, and an id of 99999999999, which exceeds the int maximum of
        // 2147483647.
        for (String link : new String[] {"huilife://invite/abcdef012345", "https://service.example/invite/ABCDEF012345?x=1",
                "https://service.example:8443/s/posters/7", "huilife://posters/07", "https://service.example/s/posters/99999999999"}) {
            assertNull(link, started(launch(link)));
        }
        // A second link reaches the running screen through onNewIntent.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("huilife://posters/12")));
        assertEquals(12, started(main).getIntExtra("posterID", -1));
    }
}
