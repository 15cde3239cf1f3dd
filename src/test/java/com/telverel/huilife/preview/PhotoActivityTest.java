/*
 * Robolectric tests of photo picking on the price report and classified screens, whose photos
 * field holds the chosen images as Base64 strings in a JSONArray. pick taps a button, checks that
 * the chooser wraps a GET_CONTENT request for images, and answers it with the given result. The
 * tests then check the size limits on encoded photos, replacement of a single photo, cancelled and
 * unreadable picks, and that clearing the session empties the photos.
 */
package com.telverel.huilife.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PhotoActivityTest extends Harness {
    /** Taps the picker button and answers the chooser with the given result. */
    private static void pick(Activity activity, String button, int result, Intent data) {
        tap(activity, button);
        Intent chooser = started(activity);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(chooser, result, data);
    }

    private static QuoteActivity quote() throws Exception {
        signIn("212-555-0100", "preview-pass-2026");
        // Signs in, opens the report for poster 7 and a branch id, and waits for the empty-photo
        // label.
        QuoteActivity quote = open(QuoteActivity.class, new Intent().putExtra("posterID", 7).putExtra("branchID", "dahua-main"));
        untilShown(quote, "照片：尚未选择");
        return quote;
    }

    @Test public void onePhotoForPriceReportIsReadyAndPreviews() throws Exception {
        QuoteActivity quote = quote();
        pick(quote, "选择清晰的实拍照片", Activity.RESULT_OK, new Intent().setData(jpeg("shelf.jpg", 1600, 1200, true)));
        untilShown(quote, "照片：已准备");
        // The 1600 by 1200 source ends up at no more than 300,000 bytes once decoded from Base64.
        assertTrue(Base64.decode(quote.photos.getString(0), Base64.DEFAULT).length <= 300_000);
        tap(quote, "预览照片");
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // The preview dialog holds its ImageView as the first child of the dialog's custom frame.
        ImageView shown = (ImageView) ((android.view.ViewGroup) preview.findViewById(android.R.id.custom)).getChildAt(0);
        assertTrue(shown.getDrawable() != null);
        preview.dismiss();
        pick(quote, "选择清晰的实拍照片", Activity.RESULT_OK, new Intent().setData(jpeg("clearer.jpg", 480, 360, true)));
        // A second pick replaces the photo, so one entry remains, and its width of 480 shows it is
        // the new image.
        assertEquals(1, quote.photos.length());
        byte[] replaced = Base64.decode(quote.photos.getString(0), Base64.DEFAULT);
        assertEquals(480, BitmapFactory.decodeByteArray(replaced, 0, replaced.length).getWidth());
    }

    @Test public void sevenPicksForClassifiedKeepSixWithinLimit() throws Exception {
        signIn("212-555-0100", "preview-pass-2026");
        ClassifiedActivity classified = open(ClassifiedActivity.class, new Intent());
        tap(classified, "发布信息");
        ClipData clip = ClipData.newRawUri("photos", jpeg("p0.jpg", 1600, 1200, true));
        // Seven images go in one ClipData as a multi-select answer; only six are kept, each at
        // most 90,000 bytes.
        for (int i = 1; i < 7; i++) clip.addItem(new ClipData.Item(jpeg("p" + i + ".jpg", 1600, 1200, true)));
        Intent answer = new Intent();
        answer.setClipData(clip);
        pick(classified, "选择照片（可选）", Activity.RESULT_OK, answer);
        untilShown(classified, "已选照片：6／6");
        for (int i = 0; i < 6; i++) assertTrue(Base64.decode(classified.photos.getString(i), Base64.DEFAULT).length <= 90_000);
    }

    @Test public void cancelledOrUnreadablePickKeepsPhotosAndSignOutDropsThem() throws Exception {
        QuoteActivity quote = quote();
        pick(quote, "选择清晰的实拍照片", Activity.RESULT_OK, new Intent().setData(jpeg("shelf.jpg", 1600, 1200, true)));
        untilShown(quote, "照片：已准备");
        // The array's JSON text is compared, so a cancel must leave every entry as it was.
        String kept = quote.photos.toString();
        pick(quote, "选择清晰的实拍照片", Activity.RESULT_CANCELED, null);
        assertEquals(kept, quote.photos.toString());
        // Starting from an empty array shows that an unreadable file adds nothing.
        quote.photos = new org.json.JSONArray();
        File text = new File(quote.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) { out.write("not an image".getBytes()); }
        pick(quote, "选择清晰的实拍照片", Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
        untilShown(quote, "有照片无法读取");
        assertEquals(0, quote.photos.length());
        // Any entry will do here; the check is only that clearing the session empties the array.
        quote.photos.put(kept);
        new SessionVault(quote).clear();
        untilShown(quote, "登录状态已变化");
        assertEquals(0, quote.photos.length());
    }
}
