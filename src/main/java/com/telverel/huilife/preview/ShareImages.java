/*
 * Builds a branded share image and wraps it in a send intent. branded draws header text, the
 * poster scaled to the output width, a QR code encoding a poster URL, and footer text on a white
 * canvas. share writes a bitmap as JPEG into a cache folder, prunes old files there, and returns
 * an ACTION_SEND intent whose content URI uses the package name plus ".flyers" as authority and
 * grants the receiver read access.
 */
package com.telverel.huilife.preview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

final class ShareImages {
    static Bitmap branded(Bitmap original, String title, int posterId) throws Exception {
        // Width is clamped to 1000–1600 and height keeps the aspect ratio via long math; an
        // 800×1200 poster gives width 1000, height 1500, footer top 1610 and total height 1860.
        int outputWidth = Math.min(1600, Math.max(1000, original.getWidth()));
        int imageHeight = Math.max(1, (int) (original.getHeight() * (long) outputWidth / original.getWidth()));
        int qrSize = 200;
        int footerTop = imageHeight + 110;
        int outputHeight = footerTop + 250;
        // Caps the canvas at 12 million pixels, about 48 MB at four bytes each in ARGB_8888.
        if ((long) outputWidth * outputHeight > 12_000_000L) throw new IOException("Share image too large");
        Bitmap result = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result); canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.rgb(25, 65, 43)); paint.setTextSize(42f);
        canvas.drawText("美国惠生活 HuiLife", 30, 56, paint);
        paint.setTextSize(24f);
        // Titles are cut to 35 UTF-16 chars.
        canvas.drawText(title.length() > 35 ? title.substring(0, 35) : title, 30, 92, paint);
        // A null source rectangle scales the whole poster into the band between y 110 and the
        // footer top.
        canvas.drawBitmap(original, null, new Rect(0, 110, outputWidth, footerTop), paint);
        String url = "https://api.example/s/posters/" + posterId;
        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, qrSize, qrSize);
        Paint dot = new Paint(); dot.setColor(Color.BLACK);
        int qrLeft = outputWidth - qrSize - 25, qrTop = footerTop + 25;
        // The 200×200 module matrix is drawn pixel by pixel, 25 px in from the right edge and 25
        // px below the footer top.
        for (int y = 0; y < qrSize; y++) for (int x = 0; x < qrSize; x++)
            if (matrix.get(x, y)) canvas.drawPoint(qrLeft + x, qrTop + y, dot);
        paint.setTextSize(28f); canvas.drawText("扫码查看美国惠生活海报", 30, footerTop + 90, paint);
        paint.setTextSize(21f);
        canvas.drawText("以门店实际优惠日期与售价为准", 30, footerTop + 137, paint);
        canvas.drawText(url, 30, footerTop + 177, paint);
        return result;
    }

    static Intent share(Context context, Bitmap bitmap, String text) throws Exception {
        File folder = new File(context.getCacheDir(), "flyer-shares");
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Share folder unavailable");
        File[] old = folder.listFiles();
        // Files older than 24 hours (86,400,000 ms) are deleted before each write, so the folder
        // does not grow without bound.
        if (old != null) for (File file : old) if (file.isFile()
                && System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
        // A random UUID name keeps concurrent shares from overwriting each other.
        String name = UUID.randomUUID() + ".jpg"; File file = new File(folder, name);
        try (java.io.OutputStream stream = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream))
                throw new IOException("Cannot encode image");
        }
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".flyers/" + name);
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Setting ClipData lets FLAG_GRANT_READ_URI_PERMISSION apply to the stream URI for the
        // receiving app.
        intent.setClipData(android.content.ClipData.newRawUri("美国惠生活海报", uri)); return intent;
    }
}
