/*
 * Robolectric tests of the poster viewer: the full image only for a signed-in session, paging with
 * limits at both ends, refusal of a disabled poster and of a page image replaced in the stub,
 * favourites, store map links, prices, sharing through the flyer content provider and saving to a
 * chosen document. Most actions go through tool, which opens the poster menu and picks an item by
 * its label. shown signs in and waits for a title, next polls for an activity started after
 * background work, and bitmap reads the viewer's image through reflection.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.Images;
import stubs.StubService;

public class PosterActivityTest extends Harness {
    private static final String DEMO = "+12125550100", PASS = "preview-pass-2026";

    /**
     * Opens the viewer for a poster id without signing in; callers sign in first when they need
     * the image.
     */
    private static PosterActivity poster(int id) {
        return open(PosterActivity.class, new Intent(RuntimeEnvironment.getApplication(), PosterActivity.class).putExtra("posterID", id));
    }

    private static PosterActivity shown(int id, String title) throws Exception {
        signIn(DEMO, PASS);
        PosterActivity activity = poster(id);
        untilShown(activity, title);
        return activity;
    }

    private static void tool(PosterActivity activity, String item) {
        tap(activity, "海报功能");
        choose(item);
    }

    /** The bitmap the poster view holds, read from its private field. */
    private static Object bitmap(PosterActivity activity) throws Exception {
        // Depends on the private field names image and bitmap, so renaming either in the viewer
        // breaks this helper.
        java.lang.reflect.Field view = PosterActivity.class.getDeclaredField("image");
        view.setAccessible(true);
        Object zoom = view.get(activity);
        java.lang.reflect.Field field = zoom.getClass().getDeclaredField("bitmap");
        field.setAccessible(true);
        return field.get(zoom);
    }

    private static Intent next(Activity activity) {
        // A one-element array lets the lambda store the intent it polled, for actions that start
        // their activity only after background work.
        Intent[] found = new Intent[1];
        until(() -> (found[0] = started(activity)) != null);
        return found[0];
    }

    @Test public void signedOutSeesLoginPromptAndNoImage() throws Exception {
        PosterActivity activity = poster(7);
        untilShown(activity, "请先登录后查看完整海报。");
        assertNull(bitmap(activity));
    }

    @Test public void signedInPagesThroughAndStopsAtEnds() throws Exception {
        PosterActivity activity = shown(12, "金城超市 · 1/3");
        assertNotNull(bitmap(activity));
        // Going back from the first page shows the end-of-range message and stays on page 1, as
        // the next step reaching 2/3 confirms.
        tool(activity, "上一页");
        untilShown(activity, "已经是首／末页。");
        tool(activity, "下一页");
        untilShown(activity, "金城超市 · 2/3");
        tool(activity, "下一页");
        untilShown(activity, "金城超市 · 3/3");
        // The last page loads an image too, not only the first.
        assertNotNull(bitmap(activity));
        tool(activity, "下一页");
        untilShown(activity, "已经是首／末页。");
        tool(activity, "上一页");
        untilShown(activity, "金城超市 · 2/3");
    }

    @Test public void disabledPosterOrTamperedPageIsNotShown() throws Exception {
        signIn(DEMO, PASS);
        // Poster 30 fails to load even when signed in, and no image is held.
        PosterActivity disabled = poster(30);
        untilShown(disabled, "暂时无法加载");
        assertNull(bitmap(disabled));
        PosterActivity activity = poster(7);
        untilShown(activity, "大华超市 · 1/2");
        // Swaps the stub's image for page index 1, the second page, for a different drawing, so
        // moving to page 2 fails and the earlier bitmap is not kept.
        StubService.IMAGES.put("posters-api.example/v1/posters/7/pages/1.jpg", Images.draw("jpg", 600, 900, "#000000", 5));
        tool(activity, "下一页");
        untilShown(activity, "暂时无法加载");
        assertNull(bitmap(activity));
    }

    @Test public void favoriteStoreTogglesAndShowsInUserCentre() throws Exception {
        PosterActivity activity = shown(7, "大华超市 · 1/2");
        tool(activity, "收藏／取消收藏此超市");
        untilShown(activity, "已收藏此超市。");
        // The user centre opens straight at its favourites section through the section extra.
        Intent favorites = new Intent(RuntimeEnvironment.getApplication(), UserActivity.class).putExtra("section", "favorites");
        UserActivity centre = open(UserActivity.class, favorites);
        untilShown(centre, "查看海报");
        // The favourite row shows the name followed by the area on the next line.
        assertTrue(screen(centre).contains("大华超市\n法拉盛\n"));
        tool(activity, "收藏／取消收藏此超市");
        untilShown(activity, "已取消收藏。");
        untilShown(open(UserActivity.class, favorites), "暂无仍在公开目录中的收藏超市");
    }

    @Test public void storesListOpensMapAndNoneSaysSo() throws Exception {
        PosterActivity activity = shown(7, "大华超市 · 1/2");
        tool(activity, "适用门店与地图");
        choose("大华超市 八大道店 · 5701 8th Ave, Brooklyn, NY");
        Intent map = started(activity);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query, after geo:0,0?q=, joins the store name and address with a space in place
        // of the list's dot separator, URI-encoded.
        assertEquals("geo:0,0?q=" + Uri.encode("大华超市 八大道店 5701 8th Ave, Brooklyn, NY"), map.getDataString());
        // Poster 21 has no linked stores, so the tool reports that instead of offering a list.
        PosterActivity none = poster(21);
        untilShown(none, "惠家超市 · 1/1");
        tool(none, "适用门店与地图");
        untilShown(none, "暂未关联具体门店。");
    }

    @Test public void pricesOpenForThisPoster() throws Exception {
        PosterActivity activity = shown(12, "金城超市 · 1/3");
        tool(activity, "查看商品价格");
        Intent prices = started(activity);
        assertEquals(PriceActivity.class.getName(), prices.getComponent().getClassName());
        assertEquals(12, prices.getIntExtra("posterID", -1));
    }

    @Test public void shareOffersReadOnlyFlyerThroughProvider() throws Exception {
        PosterActivity activity = shown(7, "大华超市 · 1/2");
        tool(activity, "分享带品牌与二维码的图片");
        // Sharing prepares the image first, so the chooser is polled for rather than read right
        // away.
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream must be a content URI on the flyers authority, named by a 36-character UUID
        // with a .jpg suffix.
        assertTrue(stream.toString(), stream.toString().matches("content://com\\.telverel\\.huilife\\.preview\\.flyers/[0-9a-f-]{36}\\.jpg"));
        try (Cursor row = activity.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The provider's row reports the file name and a size equal to the file descriptor's
            // stat size, and the bytes decode as an image.
            assertEquals(stream.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            try (ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(stream, "r")) {
                assertEquals(file.getStatSize(), row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
                byte[] jpeg = new FileInputStream(file.getFileDescriptor()).readAllBytes();
                assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            }
        }
        // Write access is refused with FileNotFoundException, so shared flyers are read-only.
        try { activity.getContentResolver().openFileDescriptor(stream, "w").close(); fail("writable"); }
        catch (FileNotFoundException expected) { }
    }

    @Test public void saveWritesJpegToChosenDocument() throws Exception {
        PosterActivity activity = shown(7, "大华超市 · 1/2");
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        File target = new File(Files.createTempDirectory("save").toFile(), "poster.jpg");
        // The first request is cancelled and must write nothing; asked keeps the second request,
        // which is then answered with a file URI.
        for (int round = 0; round < 2; round++) {
            tool(activity, "保存图片到文件");
            until(() -> (asked[0] = shadow.getNextStartedActivityForResult()) != null);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked[0].intent.getAction());
            assertEquals("image/jpeg", asked[0].intent.getType());
            if (round == 0) shadow.receiveResult(asked[0].intent, Activity.RESULT_CANCELED, null);
        }
        assertTrue(!target.exists() && screen(activity).contains("大华超市 · 1/2"));
        shadow.receiveResult(asked[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        untilShown(activity, "图片已保存到所选文件。");
        byte[] jpeg = Files.readAllBytes(target.toPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, size);
        // Only the bounds are decoded, and the saved JPEG is 1000 pixels wide.
        assertEquals(1000, size.outWidth);
    }

    @Test public void toolsNeedLoadedPosterAndCurrentSession() throws Exception {
        PosterActivity out = poster(15);
        untilShown(out, "请先登录后查看完整海报。");
        // While signed out, tools report that sign-in and a loaded poster are needed.
        tool(out, "收藏／取消收藏此超市");
        untilShown(out, "请先登录并加载海报。");
        PosterActivity expired = shown(15, "香港超市 · 1/1");
        assertTrue(screen(expired).contains("此海报已过期，仅作参考。"));
        // Clearing the session after the poster loaded makes the share tool refuse and start
        // nothing.
        new SessionVault(RuntimeEnvironment.getApplication()).clear();
        tool(expired, "分享带品牌与二维码的图片");
        untilShown(expired, "暂时无法准备图片，请重新登录并加载后重试。");
        assertNull(started(expired));
    }

    @Test public void revokedTokenHidesPosterAndProviderRefusesOtherNames() throws Exception {
        signIn(DEMO, PASS);
        JSONObject session = new SessionVault(RuntimeEnvironment.getApplication()).read();
        // Logging out through the API leaves the stored session in place but its token revoked, so
        // the viewer still shows the sign-in prompt.
        HuiLifeApplication.api(RuntimeEnvironment.getApplication()).call("/v2/auth/logout", new JSONObject(), session.getString("token"));
        PosterActivity activity = poster(7);
        untilShown(activity, "请先登录后查看完整海报。");
        assertNull(bitmap(activity));
        File shares = new File(activity.getCacheDir(), "flyer-shares");
        shares.mkdirs();
        // A one-byte file sits in the cache directory, outside flyer-shares, as a target for the
        // paths below.
        Files.write(new File(activity.getCacheDir(), "secret.jpg").toPath(), new byte[] {1});
        // The provider refuses a parent-directory path, a name that isn't a UUID, a UUID inside a
        // subdirectory, and a well-formed name with no file written, on query and on open alike.
        for (String path : new String[] {"../secret.jpg", "secret.jpg", "a/00000000-0000-0000-0000-000000000000.jpg",
                "00000000-0000-0000-0000-000000000000.jpg"}) {
            Uri uri = Uri.parse("content://com.telverel.huilife.preview.flyers/" + path);
            assertNull(path, activity.getContentResolver().query(uri, null, null, null, null));
            try { activity.getContentResolver().openFileDescriptor(uri, "r").close(); fail(path); }
            catch (FileNotFoundException expected) { }
        }
    }
}
