/*
 * Lets a screen pick photos through the system picker and keeps each one as a Base64 JPEG string
 * in photos. choosePhotos records the limits for the current pick and saves the subclass's draft
 * before the picker opens. onActivityResult reads one or many picked Uris, encodes each within the
 * byte limit, and re-renders. encode lowers JPEG quality and then scale until the output fits. A
 * session change clears both the draft and the photos.
 */
package com.telverel.huilife.preview;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

/** 带照片选择的页面：照片以 Base64 JPEG 保存在 photos 中，随命令一起提交。 */
abstract class PhotoActivity extends ScreenActivity {
    /**
     * The request code that tells this picker's result apart from other results.
     */
    private static final int PICK = 701;
    protected JSONArray photos = new JSONArray();
    /**
     * These are the limits of the latest choosePhotos call. Until the first call, they default to
     * one photo of at most 300000 bytes.
     */
    private int maxPhotos = 1, maxBytes = 300_000;

    /** 打开系统图片选择器前保存当前输入。 */
    protected abstract void captureDraft();

    /** 登录账号变化时丢弃旧账号的草稿。 */
    protected abstract void discardDraft();

    @Override protected void sessionChanged() { discardDraft(); photos = new JSONArray(); }

    protected void choosePhotos(int max, int bytes) {
        // The subclass saves its input first, because returning from the picker re-renders the
        // screen.
        captureDraft();
        maxPhotos = max; maxBytes = bytes;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        if (max > 1) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(pick, "选择照片"), PICK);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 取消选择时照片保持不变。
        if (request != PICK || result != RESULT_OK || data == null) return;
        ArrayList<Uri> picked = new ArrayList<>();
        ClipData clip = data.getClipData();
        // With multiple selection the Uris come in the ClipData. A single pick may arrive only
        // through getData.
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        else if (data.getData() != null) picked.add(data.getData());
        String message = null;
        for (Uri uri : picked) {
            // The loop stops once the form is full. With a maximum of 6 and 5 photos held, picking
            // 3 adds only the first.
            if (maxPhotos > 1 && photos.length() >= maxPhotos) break;
            // 单张照片的表单中，新选的可读照片替换原有照片。
            try { String photo = encode(uri); if (maxPhotos == 1) photos = new JSONArray(); photos.put(photo); } catch (Exception error) { message = "有照片无法读取，请换一张再试。"; }
        }
        render();
        if (message != null) status.setText(message);
    }

    /** 读取并解码图片，逐步降低质量和尺寸，直到 JPEG 不超过 maxBytes。 */
    private String encode(Uri uri) throws Exception {
        byte[] original;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Unreadable image");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            for (int read; (read = input.read(chunk)) != -1; ) {
                // A 40000000-byte cap on the raw file bounds memory before decoding starts.
                if (buffer.size() + read > 40_000_000) throw new IOException("Image too large");
                buffer.write(chunk, 0, read);
            }
            original = buffer.toByteArray();
        }
        Bitmap bitmap = PosterActivity.decode(original);
        try {
            for (int quality = 85; ; ) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) throw new IOException("Cannot encode image");
                if (output.size() <= maxBytes) return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
                // Quality steps from 85 to 65 to 45. At 45 the image is scaled instead, so each
                // size gets three tries.
                if (quality > 45) { quality -= 20; continue; }
                // A side under 32 pixels ends the loop, so an image that cannot fit fails instead
                // of shrinking forever.
                if (bitmap.getWidth() < 32 || bitmap.getHeight() < 32) throw new IOException("Image cannot shrink");
                // Integer math scales by three quarters. A 400x300 image becomes 300x225, and
                // quality starts again at 85.
                Bitmap smaller = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
                bitmap.recycle(); bitmap = smaller; quality = 85;
            }
        } finally {
            bitmap.recycle();
        }
    }
}
