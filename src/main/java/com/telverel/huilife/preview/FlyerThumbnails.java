/*
 * Loads poster thumbnails into registered ImageViews, only for views currently visible on screen,
 * with a byte-limited memory cache. scan() shows cached bitmaps at once and starts at most one
 * background download and decode per cache key. Each result returns through runOnUiThread, where
 * it is cached and shown only if the view still holds the same poster. That same step then runs
 * scan() again; close() stops further work.
 */
package com.telverel.huilife.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class FlyerThumbnails {
    private final Activity owner;
    /**
     * The limit is 12,000,000 bytes, measured with each bitmap's allocation size, so large covers
     * evict older ones.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12_000_000) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    /**
     * Each view's poster; reset() and add() rebind views when the list changes.
     */
    private final Map<ImageView, JSONObject> views = new LinkedHashMap<>();
    /**
     * Cache keys with a load in flight; it is only changed by scan() and the UI-thread callbacks.
     */
    private final Set<String> pending = new HashSet<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private boolean closed;

    FlyerThumbnails(Activity owner) { this.owner = owner; }

    void reset() {
        for (ImageView view : views.keySet()) view.setImageDrawable(null);
        views.clear();
    }

    void add(ImageView view, JSONObject poster) { views.put(view, poster); }

    void scan() {
        if (closed) return;
        Rect visible = new Rect();
        for (Map.Entry<ImageView, JSONObject> entry : views.entrySet()) {
            ImageView view = entry.getKey();
            // Off-screen views are cleared to release the bitmap reference; they reload from the
            // cache when visible again.
            if (!view.isAttachedToWindow() || !view.getGlobalVisibleRect(visible)) {
                view.setImageDrawable(null);
                continue;
            }
            JSONObject poster = entry.getValue();
            // The key includes revision and digest, so a new revision or thumbnail hash loads a
            // fresh bitmap.
            String key = poster.optString("id") + '/' + poster.optString("revision") + '/' + poster.optString("thumbnailSHA256");
            Bitmap cached = cache.get(key);
            if (cached != null) {
                view.setImageBitmap(cached);
                continue;
            }
            // add() returns false when this key is already loading, which prevents duplicate
            // downloads.
            if (!pending.add(key)) continue;
            pool.execute(() -> {
                Bitmap bitmap = null;
                try {
                    URL url;
                    String digest = poster.optString("thumbnailSHA256");
                    // Uses the given URL only with a 64-character hex digest. Otherwise it builds
                    // a URL from id and revision and passes a null digest; getInt throws for a
                    // non-integer id, which ends as a null bitmap.
                    if (digest.matches("[a-f0-9]{64}") && !poster.optString("thumbnailURL").isEmpty()) {
                        url = new URL(poster.getString("thumbnailURL"));
                    } else {
                        url = new URL("https://poster-service.example/v1/posters/" + poster.getInt("id") + "/thumbnail?revision=" + poster.optInt("revision") + "&qr=1");
                        digest = null;
                    }
                    byte[] data = HuiLifeApplication.from(owner).image(url, digest);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions, rejecting data that is not an
                    // image before full decoding.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Invalid cover");
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 1;
                    while (options.outWidth / options.inSampleSize > 480 || options.outHeight / options.inSampleSize > 800) options.inSampleSize *= 2;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (Exception ignored) {
                    bitmap = null;
                }
                Bitmap decoded = bitmap;
                // Runs on the UI thread, where the views, the pending set and the cache are used.
                owner.runOnUiThread(() -> {
                    pending.remove(key);
                    if (closed || owner.isDestroyed()) {
                        if (decoded != null) decoded.recycle();
                        return;
                    }
                    if (decoded == null) return;
                    cache.put(key, decoded);
                    // The identity check skips views rebound to another poster while loading.
                    if (views.get(view) == poster && view.isAttachedToWindow() && view.getGlobalVisibleRect(new Rect())) {
                        view.setImageBitmap(decoded);
                    }
                    // Rescans so the next visible uncached view starts loading.
                    scan();
                });
            });
        }
    }

    /**
     * After this, scan() does nothing and finished loads recycle their bitmaps instead of showing
     * them.
     */
    void close() {
        closed = true;
        reset();
        cache.evictAll();
        pool.shutdownNow();
    }
}
