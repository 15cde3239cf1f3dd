/*
 * Shows one page of a poster to a logged-in user with pinch zoom, plus a tools dialog for refresh,
 * login, favorites, store maps, prices, paging, sharing and saving. load() runs on the single
 * worker thread. It re-checks the stored session against the server snapshot, finds the poster in
 * the list, fetches and decodes the chosen page, and checks the token again before passing bitmap,
 * poster and token to the UI thread. The loading flag is set on the UI thread and cleared inside
 * each runOnUiThread callback, which keeps tools and loads from overlapping. Saving has two steps:
 * prepareShare fills pendingSave, then onActivityResult writes it to the location the user picked.
 */
package com.telverel.huilife.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

// 手机版查看、储存和分享美国惠生活完整海报；美国顾客登录后可查看。
public final class PosterActivity extends Activity {
    /**
     * Read from the "posterID" intent extra; -1 when absent, which load() rejects before any
     * session or network work.
     */
    private int posterID;
    /**
     * Zero-based page index, kept across recreation through the "page" key. Page 0 is the poster's
     * main image; higher pages come from the poster's imagePages array.
     */
    private int pageIndex;
    /**
     * True while a worker task owns the screen. It is only read and written on the UI thread; each
     * task clears it in its runOnUiThread callback.
     */
    private boolean loading;
    /**
     * Poster JSON from the last successful load. A failed load does not replace it, even though
     * the image is cleared.
     */
    private JSONObject currentPoster;
    /**
     * Token that the shown image was verified with; null after a failed load. prepareShare refuses
     * to build an image unless the stored session token still equals it.
     */
    private String loadedToken;

    private LinearLayout root;
    private TextView status;
    private ZoomView image;
    /**
     * JPEG bytes waiting for the save-location picker. They are written by the worker and
     * consumed, then cleared, in onActivityResult.
     */
    private byte[] pendingSave;

    // 单线程池避免重复点击或分享时产生并发图片任务。
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        posterID = getIntent().getIntExtra("posterID", -1);
        // Only the page index survives recreation; the poster itself is fetched again by load()
        // from onResume.
        if (state != null) pageIndex = state.getInt("page", 0);
        // 浅色背景配合浅色状态栏和导航栏样式。
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(20, 40, 20, 30);
        root.setBackgroundColor(Color.rgb(247, 248, 242));
        setContentView(root);
        // On API 30 and above, the fixed padding is replaced by system bar insets plus a margin,
        // so for example a 24-pixel status bar gives a top padding of 36.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            root.setPadding(20 + insets.left, 12 + insets.top, 20 + insets.right, 12 + insets.bottom);
            return windowInsets;
        });
        LinearLayout actions = new LinearLayout(this);
        root.addView(actions);
        Button back = new Button(this); back.setText("返回目录");
        back.setOnClickListener(view -> finish());
        actions.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 分享、收藏、地图和账号功能合并到一个弹窗。
        Button appTools = new Button(this); appTools.setText("海报功能");
        appTools.setOnClickListener(view -> tools());
        actions.addView(appTools, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        status = new TextView(this); status.setTextSize(16); status.setTextColor(Color.rgb(25, 65, 43));
        root.addView(status);

        image = new ZoomView();
        image.setContentDescription("海报图片，可双指缩放并拖动查看");
        // Zero height with weight 1 lets the image fill whatever vertical space the buttons and
        // status text leave.
        root.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override public void onResume() {
        super.onResume();
        // 选择保存位置时会短暂离开 Activity；此时不能因为状态刷新清空待保存图片。
        if (pendingSave == null) load();
    }

    /**
     * Option indices are positions in choices, so reordering that array means changing every index
     * check below.
     */
    private void tools() {
        String[] choices = {"刷新海报", "登录或管理账号", "收藏／取消收藏此超市",
                "适用门店与地图", "查看商品价格", "上一页", "下一页",
                "分享带品牌与二维码的图片", "保存图片到文件"};
        new AlertDialog.Builder(this).setTitle("海报功能")
                .setItems(choices, (dialog, option) -> {
                    if (option == 0) { load(); return; }
                    if (option == 1) {
                        startActivity(new Intent(this, AuthActivity.class));
                        return;
                    }
                    // 以下功能需要已加载完成的海报。
                    final JSONObject boundPoster = currentPoster;
                    // Options 2 and up need a loaded poster and an idle screen, which also stops
                    // paging or sharing while a load is still running.
                    if (loading || boundPoster == null) {
                        status.setText("请先登录并加载海报。"); return;
                    }
                    if (option == 2) { favorite(); return; }
                    if (option == 3) { stores(); return; }
                    if (option == 4) {
                        startActivity(new Intent(this, PriceActivity.class)
                                .putExtra("posterID", posterID));
                        return;
                    }
                    if (option == 5 || option == 6) {
                        JSONArray pages = boundPoster.optJSONArray("imagePages");
                        // A missing or empty imagePages array counts as one page. For example,
                        // with three pages and pageIndex 2, "next" gives target 3 and is refused;
                        // on page 0, "previous" gives -1 and is refused.
                        int total = pages == null ? 1 : Math.max(1, pages.length());
                        int target = pageIndex + (option == 5 ? -1 : 1);
                        if (target >= 0 && target < total) {
                            pageIndex = target; load();
                        } else status.setText("已经是首／末页。");
                        return;
                    }
                    // Only options 7 and 8 reach here: 7 shares and 8 saves.
                    prepareShare(option == 8);
                }).show();
    }

    // 切换当前超市的收藏状态；loading 防止重复请求。
    private void favorite() {
        // Marks the screen busy before the worker starts; the flag is cleared only in the UI
        // callback below.
        loading = true;
        worker.execute(() -> {
            String message;
            try {
                CloudState state = new CloudState(HuiLifeApplication.api(this), new SessionVault(this));
                // Refreshes the server-side user state first, so the toggle works on the latest
                // favorites list.
                state.refresh();
                JSONObject snapshot = state.snapshot();
                JSONObject user = snapshot.optJSONObject("userState");
                JSONArray old = user == null ? null : user.optJSONArray("storeFavorites");
                JSONArray next = new JSONArray();
                // Favorites are matched by the exact "name|address" string. When the key is
                // present, every equal entry is dropped; otherwise the key is appended once.
                String key = currentPoster.optString("name") + "|" + currentPoster.optString("address");
                boolean removed = false;
                if (old != null) for (int index = 0; index < old.length(); index++) {
                    String value = old.optString(index);
                    if (value.equals(key)) removed = true; else next.put(value);
                }
                if (!removed) next.put(key);
                // Lists above 300 entries are never sent; the IOException falls through to the
                // generic retry message.
                if (next.length() > 300) throw new IOException("Too many favorites");
                state.command("user.state", new JSONObject().put("storeFavorites", next));
                message = removed ? "已取消收藏。" : "已收藏此超市。";
            } catch (Exception exception) {
                // Server failures show their own message; any other error shows the hint about
                // retrying pending operations.
                message = exception instanceof ApiClient.Failure
                        ? exception.getMessage() : "收藏暂未确认，请到个人中心重试待确认操作。";
            }
            String done = message;
            runOnUiThread(() -> { if (!isDestroyed()) { loading = false; status.setText(done); } });
        });
    }

    private void stores() {
        // Each dialog row lines up with the same index in stores, so the click handler can look
        // the store up again by position.
        JSONArray stores = currentPoster.optJSONArray("stores");
        if (stores == null || stores.length() == 0) { status.setText("暂未关联具体门店。"); return; }
        String[] names = new String[stores.length()];
        for (int index = 0; index < names.length; index++) {
            JSONObject store = stores.optJSONObject(index);
            names[index] = store == null ? "未知门店" : store.optString("name") + " · " + store.optString("address");
        }
        new AlertDialog.Builder(this).setTitle("适用门店；点击打开地图")
                .setItems(names, (dialog, option) -> {
                    JSONObject store = stores.optJSONObject(option);
                    if (store == null) return;
                    String query = store.optString("name") + " " + store.optString("address");
                    // Opens a geo query built from the encoded name and address. If no app handles
                    // it, the address is shown as text instead.
                    try { startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(query)))); }
                    catch (ActivityNotFoundException exception) {
                        status.setText("未找到地图应用；地址：" + store.optString("address"));
                    }
                }).setNegativeButton("关闭", null).show();
    }

    private void prepareShare(boolean save) {
        if (image.bitmap == null) return;
        loading = true;
        // The worker gets its own copy, because ZoomView recycles its bitmap when a later load
        // replaces it. The copy is recycled in the finally block below.
        Bitmap source = image.bitmap.copy(Bitmap.Config.ARGB_8888, false);
        String name = currentPoster.optString("name");
        worker.execute(() -> {
            Bitmap branded = null;
            try {
                // 后台离开登录态后不再生成分享图，也不把旧图片交给系统分享。
                SessionVault vault = new SessionVault(this);
                JSONObject session = vault.read();
                // A missing session, or a token that differs from the one the image was loaded
                // with, is treated as logged out.
                if (session == null || !session.getString("token").equals(loadedToken))
                    throw new ApiClient.Failure(401, "login_required");
                branded = ShareImages.branded(source, name, posterID);
                if (save) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // The JPEG is encoded at quality 90 before the picker opens, because the
                    // picker's result arrives later in onActivityResult.
                    branded.compress(Bitmap.CompressFormat.JPEG, 90, buffer);
                    pendingSave = buffer.toByteArray();
                    runOnUiThread(() -> {
                        if (!isDestroyed()) {
                            loading = false;
                            // Request code 902 is the one onActivityResult checks for.
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .setType("image/jpeg")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE,
                                            "美国惠生活-" + posterID + ".jpg"), 902);
                        }
                    });
                } else {
                    Intent share = ShareImages.share(this, branded, name);
                    runOnUiThread(() -> {
                        if (!isDestroyed()) { loading = false;
                            startActivity(Intent.createChooser(share, "分享美国惠生活海报")); }
                    });
                }
            } catch (Exception exception) {
                runOnUiThread(() -> { if (!isDestroyed()) { loading = false;
                    status.setText("暂时无法准备图片，请重新登录并加载后重试。"); } });
            } finally {
                // Both bitmaps are released on success and on failure alike.
                source.recycle(); if (branded != null) branded.recycle();
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != 902) return;
        // pendingSave is cleared before the result checks, so a cancelled picker discards the
        // bytes and onResume can load again.
        byte[] payload = pendingSave; pendingSave = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || payload == null) return;
        Uri output = data.getData(); loading = true;
        worker.execute(() -> {
            String message;
            try (OutputStream stream = getContentResolver().openOutputStream(output)) {
                // A null stream from the resolver counts as a failed save.
                if (stream == null) throw new IOException();
                stream.write(payload); message = "图片已保存到所选文件。";
            } catch (Exception exception) { message = "保存未完成，请重新选择位置后重试。"; }
            String done = message;
            runOnUiThread(() -> { if (!isDestroyed()) { loading = false; status.setText(done); } });
        });
    }

    private void load() {
        // A second call while busy is ignored instead of queued.
        if (loading) return; loading = true;
        // The old image is removed first, so it is not shown while the account is being checked.
        status.setText("正在确认账号和最新海报…"); image.setBitmap(null);
        // Page index captured on the UI thread for the worker.
        final int requestedPage = pageIndex;
        worker.execute(() -> {
            Bitmap loaded = null; String message; JSONObject loadedPoster = null; String loadedAccountToken = null;
            try {
                if (posterID < 0) throw new IOException("Invalid poster");
                // 图片不能只靠登录页安全。每次加载都重新验证当前令牌所属账号。
                SessionVault vault = new SessionVault(this);
                JSONObject session = vault.read();
                if (session == null) throw new ApiClient.Failure(401, "login_required");
                String token = session.getString("token");
                ApiClient api = HuiLifeApplication.api(this);
                JSONObject snapshot = api.call("/v2/snapshot", null, token);
                JSONObject account = snapshot.optJSONObject("account");
                // The account id in the fresh server snapshot must equal the id stored with the
                // session. Otherwise the session is cleared only if it still holds this token, and
                // login is required.
                if (account == null || !account.optString("id").equals(
                        session.getJSONObject("account").getString("id"))) {
                    vault.clearIf(token); throw new ApiClient.Failure(401, "login_required");
                }
                // The poster list is requested without a token. In the linear scan, the last entry
                // with a matching id wins; "enabled" defaults to true when absent.
                JSONArray posters = api.call("/v1/posters", null, null).getJSONArray("posters");
                JSONObject poster = null;
                for (int index = 0; index < posters.length(); index++) {
                    JSONObject current = posters.getJSONObject(index);
                    if (current.optInt("id", -1) == posterID) poster = current;
                }
                if (poster == null || !poster.optBoolean("enabled", true)) throw new IOException("Poster unavailable");
                JSONArray pages = poster.optJSONArray("imagePages");
                int total = pages == null ? 1 : Math.max(1, pages.length());
                // Without imagePages only page 0 passes. With three pages, requestedPage 3 fails
                // here.
                if (requestedPage >= total) throw new IOException("Page unavailable");
                byte[] bytes;
                // Page 0 comes from the poster's own image endpoint with no hash. Other pages need
                // a 64-character lowercase hex SHA-256, which is passed along with the page URL.
                if (requestedPage == 0) {
                    bytes = HuiLifeApplication.from(this).image(
                            new URL("https://posters-api.example/v1/posters/" + posterID + "/image?qr=1"), null);
                } else {
                    JSONObject page = pages.getJSONObject(requestedPage);
                    String hash = page.getString("imageSHA256");
                    if (!hash.matches("[a-f0-9]{64}")) throw new IOException("Processed page unavailable");
                    bytes = HuiLifeApplication.from(this).image(new URL(page.getString("imageURL")), hash);
                }
                loaded = decode(bytes);
                // 已缓存图片也不能绕过账号验证直接显示。每次返回主线程前都做最后校验。
                JSONObject beforeShow = vault.read();
                if (beforeShow == null || !beforeShow.getString("token").equals(token))
                    throw new ApiClient.Failure(401, "login_required");
                // Builds a status line such as "name · 2/3", followed by an expiry note and the
                // zoom hint.
                message = poster.optString("name") + " · " + (requestedPage + 1) + "/" + total + "\n"
                        + (poster.optBoolean("isExpired") ? "此海报已过期，仅作参考。" : "优惠日期以海报原文为准。")
                        + " 双指缩放查看。";
                loadedPoster = poster;
                loadedAccountToken = token;
            } catch (Exception exception) {
                // 遇到到期、下架、图片损坏或登录变化时，不能显示旧海报图片。
                if (loaded != null) { loaded.recycle(); loaded = null; }
                message = exception instanceof ApiClient.Failure
                        ? "请先登录后查看完整海报。"
                        : "暂时无法加载；图片可能仍在处理，或海报已更新／下架，请稍后刷新。";
            }
            // Final copies for the lambda. On failure, the token and poster stay null.
            Bitmap result = loaded; String displayed = message; String loadedToken = loadedAccountToken; JSONObject returnedPoster = loadedPoster;
            runOnUiThread(() -> {
                // When the activity is already gone, no view will own the bitmap, so it is
                // recycled here.
                if (isDestroyed()) { if (result != null) result.recycle(); return; }
                loading = false; status.setText(displayed);
                // currentPoster changes only on success. loadedToken is always overwritten, so a
                // failed load blocks sharing until a later successful load.
                if (returnedPoster != null) currentPoster = returnedPoster;
                this.loadedToken = loadedToken;
                image.setBitmap(result);
            });
        });
    }

    /**
     * The first pass reads only the dimensions; sides that are not positive or exceed 40,000 are
     * rejected. Sampling doubles until the decoded pixel count is at most 6,000,000. For example,
     * 6000×8000 needs sample 4: 3000×4000 is still 12M, while 1500×2000 is 3M.
     */
    static Bitmap decode(byte[] bytes) throws IOException {
        // 按像素上限下采样，避免解码大图造成内存峰值。
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                bounds.outWidth > 40_000 || bounds.outHeight > 40_000) throw new IOException("Invalid image");
        int sample = 1;
        while ((long) (bounds.outWidth / sample) * (bounds.outHeight / sample) > 6_000_000L) sample *= 2;
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (decoded == null) throw new IOException("Invalid image");
        return decoded;
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); out.putInt("page", pageIndex);
    }

    /**
     * shutdownNow interrupts any running task, and every callback checks isDestroyed. Clearing the
     * view recycles the displayed bitmap.
     */
    @Override public void onDestroy() { worker.shutdownNow(); image.setBitmap(null); super.onDestroy(); }

    // 只接受不跳转的 https 图片，限制大小，并可按 SHA-256 校验内容。
    static byte[] fetch(URL url, String expectedSHA256Hex) throws Exception {
        // Only https URLs pass, with no user info, no explicit port and no fragment.
        if (!url.getProtocol().equals("https") || url.getUserInfo() != null || url.getPort() != -1 ||
                url.getRef() != null) throw new IOException("Invalid image URL");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx response ends in "Image unavailable" like any other
        // status except 200.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15_000);
        connection.setReadTimeout(35_000); connection.setUseCaches(false);
        try {
            // Needs status 200 and a content type starting with "image/"; anything else throws.
            if (connection.getResponseCode() == 200 && connection.getContentType() != null &&
                    connection.getContentType().startsWith("image/")) {
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        // The 8,000,000-byte cap is checked before each write, so an oversized
                        // body stops without being read to the end.
                        if (output.size() + count > 8_000_000) throw new IOException("Image too large");
                        output.write(buffer, 0, count);
                    }
                    byte[] result = output.toByteArray();
                    // A null hash skips the check. Otherwise the digest is rendered as lowercase
                    // hex and must match the expected string exactly.
                    if (expectedSHA256Hex != null) {
                        StringBuilder actual = new StringBuilder();
                        for (byte item : MessageDigest.getInstance("SHA-256").digest(result))
                            actual.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
                        if (!actual.toString().equals(expectedSHA256Hex))
                            throw new IOException("Image hash mismatch");
                    }
                    return result;
                }
            }
            throw new IOException("Image unavailable");
        } finally { connection.disconnect(); }
    }

    // 可双指缩放和单指拖动的海报视图。
    private final class ZoomView extends View {
        private Bitmap bitmap; private float zoom = 1f, left, top, lastX, lastY;
        private final RectF destination = new RectF();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final ScaleGestureDetector detector = new ScaleGestureDetector(PosterActivity.this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // Zoom stays between 1 and 8, and the offset is moved so the point under
                        // the fingers stays put. For example, with focus x 100 and left 0, going
                        // from zoom 1 to 2 gives left = 100 - 100 * 2 = -100.
                        float requested = Math.max(1f, Math.min(8f, zoom * detector.getScaleFactor()));
                        float change = requested / zoom;
                        left = detector.getFocusX() - (detector.getFocusX() - left) * change;
                        top = detector.getFocusY() - (detector.getFocusY() - top) * change;
                        zoom = requested; clamp(); invalidate(); return true;
                    }
                });

        ZoomView() { super(PosterActivity.this); }
        /**
         * Scale that fits the whole bitmap inside the view. For example, a 1000×2000 view and a
         * 2000×2000 bitmap give min(0.5, 1) = 0.5.
         */
        private float fit() { return bitmap == null ? 1f : Math.min(
                getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight()); }
        void setBitmap(Bitmap value) {
            // The previous bitmap is recycled unless the same one is set again, so callers must
            // not use a bitmap after replacing it. Zoom and offset are reset for the new image.
            if (bitmap != null && bitmap != value) bitmap.recycle(); bitmap = value; zoom = 1f; top = left = 0f;
            clamp(); invalidate();
        }
        private void clamp() {
            if (bitmap == null) return;
            float width = bitmap.getWidth() * fit() * zoom, height = bitmap.getHeight() * fit() * zoom;
            // A dimension smaller than the view is centred. A larger one is kept between (view
            // size - image size) and 0, so no gap shows at either edge.
            left = width <= getWidth() ? (getWidth() - width) / 2f : Math.min(0f, Math.max(getWidth() - width, left));
            top = height <= getHeight() ? (getHeight() - height) / 2f : Math.min(0f, Math.max(getHeight() - height, top));
        }
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // The offset is re-clamped because fit() depends on the view size.
            super.onSizeChanged(width, height, oldWidth, oldHeight); clamp();
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (bitmap == null) return;
            // Maps the whole bitmap onto the scaled rectangle at the current offset.
            float scale = fit() * zoom; destination.set(left, top, left + bitmap.getWidth() * scale,
                    top + bitmap.getHeight() * scale); canvas.drawBitmap(bitmap, null, destination, paint);
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            detector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Returning true on ACTION_DOWN makes the view receive the rest of the gesture.
                lastX = event.getX(); lastY = event.getY(); return true;
            }
            // Dragging applies only with one finger and no pinch in progress; it moves by the
            // distance since the last event.
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !detector.isInProgress()) {
                left += event.getX() - lastX; top += event.getY() - lastY; clamp(); invalidate();
            }
            // The last position is updated on every event, so the first move after a pinch starts
            // from the current finger; when the first finger lifts, that is the second one.
            int finger = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(finger); lastY = event.getY(finger);
            // Each finished touch is reported as a click for accessibility; the performClick
            // override always returns true.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick(); return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
    }
}
