/*
 * Builds a three-tab home screen entirely in code: a poster discovery list, a merchant page and an
 * account page, with the current tab held in page and redrawn by showPage. The discover tab starts
 * from a locally saved poster directory, refreshes it on one background thread, and render filters
 * it by the chosen region and the search text, optionally sorting by straight-line distance from a
 * one-time location fix. Incoming invitation and shared-poster links are routed by openShared both
 * at creation and in onNewIntent. Thumbnails and the ad banner are reset or closed whenever views
 * are rebuilt, and onDestroy releases them along with pending timers and the location listener.
 */
package com.telverel.huilife.preview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Minimal native preview shell with discover, merchant and account pages.
 *
 * Online payment is not offered here.
 */
public final class MainActivity extends Activity {
    /**
     * Prefixed to the relative paths passed to open, so every site button points at this host.
     */
    private static final String ORIGIN = "https://service.example";
    private static final int GREEN = Color.rgb(25, 65, 43);

    /**
     * A single worker thread runs refreshes one at a time; load also checks loading, so at most
     * one request is queued.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LinearLayout root;
    private LinearLayout rows;
    private TextView status;
    private Button refresh;
    private EditText search;
    /**
     * Starts empty so render and the status text work before any directory is read; each
     * successful load replaces it wholesale rather than merging.
     */
    private JSONArray posters = new JSONArray();
    /**
     * This exact literal is the no-filter sentinel: render, distance, the banner and the region
     * dialog all compare against it, so changing it means changing every comparison.
     */
    private String region = "全部地区";
    private ScrollView viewport;
    private FlyerThumbnails thumbnails;
    private AdBanner banner;
    /**
     * Null means keep directory order and show no distances; only the location listener sets it,
     * and the keep-default-order choice clears it.
     */
    private Location nearby;
    /**
     * The pending one-shot location listener, or null; the timeout in locate compares against it
     * to tell whether a newer request has replaced it.
     */
    private LocationListener listener;
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Stays true from the start of load until its UI-thread callback runs, even across tab
     * switches, so showPage can draw the refresh button disabled.
     */
    private boolean loading;
    private volatile HttpsURLConnection activeConnection;
    /**
     * Index 0, 1 or 2 in the same order as the tab buttons built in showPage; saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private int page = 0; // discover, merchant, account

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        thumbnails = new FlyerThumbnails(this);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // The tab is restored before showPage so a recreated activity reopens on it; the automatic
        // refresh below only runs for the discover tab.
        if (state != null) page = state.getInt("page", 0);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(247, 248, 242));
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        setContentView(root);
        // Padding is recomputed from the base dp values plus the insets on each dispatch rather
        // than added to the current padding, so repeated inset passes don't accumulate; API 30 and
        // later also include the display cutout.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, in) -> {
            Insets bars = in.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(dp(20) + bars.left, dp(12)+bars.top, dp(20) + bars.right, dp(12)+bars.bottom);
            return in;
        });
        if (Build.VERSION.SDK_INT < 30) root.setOnApplyWindowInsetsListener((view, in) -> {
            root.setPadding(dp(20)+in.getSystemWindowInsetLeft(), dp(12)+in.getSystemWindowInsetTop(),
                    dp(20)+in.getSystemWindowInsetRight(), dp(12)+in.getSystemWindowInsetBottom());
            return in;
        });
        // If the saved directory is missing or unreadable, posters stays empty and the discover
        // page just shows its tap-to-refresh status.
        try { posters = PublicPosters.read(this).getJSONArray("posters"); } catch (Exception ignored) {}
        showPage();
        if (page == 0) load();
        // Runs after the home screen is built, so a launched registration or poster screen opens
        // on top of it.
        openShared(getIntent());
    }

    /** Routes invitation links to registration and shared-poster links to the poster screen. */
    private void openShared(Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;
        String invitation = invitationCode(data);
        // Invitation links win over poster links; the code is stored in private preferences before
        // registration opens.
        if (invitation != null) {
            getSharedPreferences("invitation", MODE_PRIVATE).edit().putString("pending", invitation).apply();
            startActivity(new Intent(this, AuthActivity.class).putExtra("mode", "register"));
            return;
        }
        Integer posterID = sharedPosterID(data);
        if (posterID != null) startActivity(new Intent(this, PosterActivity.class).putExtra("posterID", posterID));
    }

    /** Accepts unambiguous public invitation URLs only. */
    static String invitationCode(Uri uri) {
        if (uri == null || uri.getUserInfo() != null || uri.getPort() != -1
                || uri.getQuery() != null || uri.getFragment() != null) return null;
        String path = uri.getPath();
        boolean customScheme = "huilife".equals(uri.getScheme()) && "invite".equals(uri.getHost());
        boolean httpsPath = "https".equals(uri.getScheme()) && "service.example".equals(uri.getHost());
        if (path == null) return null;
        if (customScheme && path.matches("/[A-F0-9]{12}")) return path.substring(1);
        if (httpsPath && path.matches("/invite/[A-F0-9]{12}")) return path.substring("/invite/".length());
        return null;
    }

    /** Parses a shared poster link into its numeric ID; any other link yields null. */
    static Integer sharedPosterID(Uri uri) {
        // The uri must be non-null here; openShared checks this before calling. The same user
        // info, port, query and fragment rejection applies as for invitations.
        if (uri.getUserInfo() != null || uri.getPort() != -1 || uri.getQuery() != null || uri.getFragment() != null)
            return null;
        String id;
        String path = uri.getPath();
        if ("huilife".equals(uri.getScheme()) && "posters".equals(uri.getHost()))
            id = path == null ? "" : path.substring(Math.min(1, path.length()));
        else if ("https".equals(uri.getScheme()) && "service.example".equals(uri.getHost()) && path != null && path.startsWith("/s/posters/"))
            id = path.substring("/s/posters/".length());
        else return null;
        // Allows 0 or up to ten digits without a leading zero; ten-digit values above 2147483647
        // pass the pattern but overflow in valueOf, which the catch turns into null.
        if (!id.matches("0|[1-9][0-9]{0,9}")) return null;
        try { return Integer.valueOf(id); } catch (NumberFormatException ignored) { return null; }
    }

    /**
     * setIntent keeps getIntent in step with the newest link before it is routed.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); openShared(intent); }

    /**
     * Converts dp to pixels rounded to nearest: at density 1.5, 5 dp gives 7.5 + 0.5 = 8 pixels.
     */
    private int dp(int n) { return (int) (n * getResources().getDisplayMetrics().density + .5f); }

    private TextView text(String s, int sp) {
        TextView v = new TextView(this);
        v.setText(s); v.setTextSize(sp); v.setTextColor(GREEN); v.setPadding(0, dp(8), 0, dp(8));
        return v;
    }

    private void button(LinearLayout parent, String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label); b.setTextColor(GREEN);
        b.setOnClickListener(v -> action.run());
        parent.addView(b);
    }

    private void showPage() {
        // Rebuilding creates all new views, so the thumbnails and banner tied to the old ones are
        // reset and closed first.
        thumbnails.reset();
        if (banner != null) { banner.close(); banner = null; }
        root.removeAllViews();
        // Move the root into a fresh ScrollView.
        ViewGroup oldParent = (ViewGroup) root.getParent();
        if (oldParent != null) oldParent.removeView(root);
        viewport = new ScrollView(this);
        viewport.setFillViewport(true);
        viewport.addView(root);
        setContentView(viewport);
        // Scrolling triggers thumbnail scans only while the discover tab is showing.
        viewport.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (page == 0) thumbnails.scan();
        });
        root.addView(text("美国惠生活", 28));
        root.addView(text("HuiLife · Android 首发测试版", 13));

        LinearLayout tabs = new LinearLayout(this);
        String[] names = {"发现", "入驻", "我的"};
        for (int i = 0; i < names.length; i++) {
            final int tab = i;
            Button b = new Button(this); b.setText(names[i]);
            tabs.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The current tab's button is disabled, so tapping it cannot rebuild the same page.
            b.setEnabled(page != i);
            b.setOnClickListener(v -> { page = tab; showPage(); });
        }
        root.addView(tabs);
        root.addView(text("发现附近优惠，收藏好价；暂不支持在线付款。", 14));
        if (page == 0) {
            LinearLayout shortcuts = new LinearLayout(this);
            root.addView(shortcuts);
            button(shortcuts, "逛店", () -> startActivity(new Intent(this, ShopActivity.class)));
            button(shortcuts, "比价", () -> startActivity(new Intent(this, PriceActivity.class)));
            button(shortcuts, "分类", () -> startActivity(new Intent(this, ClassifiedActivity.class)));
            // Equal-weight params are applied after the buttons are added, giving each shortcut a
            // third of the row.
            for (int i = 0; i < shortcuts.getChildCount(); i++)
                shortcuts.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else button(root, "逛店与购物车", () -> startActivity(new Intent(this, ShopActivity.class)));

        if (page == 1) {
            root.addView(text("让附近的顾客发现你的店", 23));
            root.addView(text("查看现有商家入驻说明及申请条件。申请在美国惠生活官方网页中办理。", 16));
            button(root, "入驻申请与商家工作台", () -> startActivity(new Intent(this, MerchantActivity.class)));
            button(root, "前往官方商家入驻页", () -> open("/merchant/apply"));
            // The merchant and account pages return here, so search, status, refresh and rows keep
            // pointing at views from the last discover build; the load callbacks check page before
            // touching them.
            return;
        } else if (page == 2) {
            root.addView(text("欢迎来到美国惠生活", 23));
            root.addView(text("登录现有账号或注册美国手机号账号，查看收藏、消息与积分，也可邀请好友一起发现好价。", 16));
            button(root, "个人中心 · 收藏、消息与偏好", () -> startActivity(new Intent(this, UserActivity.class)));
            button(root, "登录或管理账号", () -> startActivity(new Intent(this, AuthActivity.class)));
            button(root, "创建账号", () -> startActivity(new Intent(this, AuthActivity.class).putExtra("mode", "register")));
            button(root, "服务协议", () -> open("/legal/terms"));
            button(root, "隐私政策", () -> open("/legal/privacy"));
            button(root, "美国惠生活官方网站", () -> open("/app"));
            return;
        }

        // The sentinel region is passed to the banner as an empty string.
        banner = new AdBanner(this, "discover.top", "discover", region.equals("全部地区") ? "" : region);
        root.addView(banner);
        button(root, region + " · 地区与附近排序", this::chooseRegion);

        search = new EditText(this);
        search.setSingleLine(true); search.setTextSize(16);
        search.setHint("搜索超市、地区或地址");
        search.setContentDescription("搜索超市、地区或地址");
        root.addView(search);

        status = text("点击刷新，读取公开海报目录。", 14);
        root.addView(status);
        // Reflects a refresh still in flight from before a tab switch.
        refresh = new Button(this); refresh.setText(loading ? "正在加载…" : "刷新海报目录");
        refresh.setEnabled(!loading);
        refresh.setOnClickListener(v -> load());
        root.addView(refresh);

        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        root.addView(rows);
        // Every keystroke rebuilds the whole list through render.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { render(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        render();
    }

    private void render() {
        thumbnails.reset();
        rows.removeAllViews();
        // The query is trimmed and lowercased with the root locale; an empty query matches every
        // poster because contains of an empty string is true.
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        ArrayList<JSONObject> ordered = new ArrayList<>();
        for (int i = 0; i < posters.length(); i++) {
            JSONObject poster = posters.optJSONObject(i);
            if (poster != null) ordered.add(poster);
        }
        // The sort is stable, so posters with no usable store coordinates get infinity, sink to
        // the end and keep their directory order.
        if (nearby != null) ordered.sort((a, b) -> Double.compare(distance(a), distance(b)));

        int count = 0;
        for (int i = 0; i < ordered.size(); i++) {
            JSONObject p = ordered.get(i);
            String name = p.optString("name"), area = p.optString("area"), address = p.optString("address");
            if (!region.equals("全部地区") && !regions(p).contains(region)) continue;
            // Search text covers the poster's name, area and address plus every store's name,
            // address and area.
            StringBuilder searchable = new StringBuilder(name + " " + area + " " + address);
            JSONArray stores = p.optJSONArray("stores");
            if (stores != null) for (int s = 0; s < stores.length(); s++) {
                JSONObject store = stores.optJSONObject(s);
                if (store != null) searchable.append(' ').append(store.optString("name")).append(' ')
                        .append(store.optString("address")).append(' ').append(store.optString("area"));
            }
            if (!searchable.toString().toLowerCase(Locale.ROOT).contains(q)) continue;
            count++;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(14), dp(8), dp(14), dp(8));
            row.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dp(10);
            rows.addView(row, rowParams);
            row.addView(text(name, 20));
            ImageView flyer = new ImageView(this);
            flyer.setContentDescription(name + "海报预览");
            flyer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            row.addView(flyer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(144)));
            // Registers the image view with its poster so a later scan can fill it.
            thumbnails.add(flyer, p);
            row.addView(text(area + "\n" + address, 14));
            double miles = distance(p);
            // Distance is shown only when finite, that is when a location is known and at least
            // one store in the region had valid coordinates.
            if (Double.isFinite(miles)) row.addView(text(String.format(Locale.getDefault(), "大致距离 %.1f 英里", miles), 13));
            button(row, "查看海报", () -> {
                // A poster without an id opens the poster screen with -1.
                startActivity(new Intent(this, PosterActivity.class).putExtra("posterID", p.optInt("id", -1)));
            });
        }
        // The no-match note appears only when the directory has posters; an empty directory leaves
        // rows blank and the status line explains.
        if (count == 0 && posters.length() > 0) rows.addView(text("没有匹配的超市，请调整搜索。", 16));
        // Posted so the scan runs after the new rows have been laid out.
        viewport.post(() -> thumbnails.scan());
    }

    private void load() {
        if (loading) return;
        loading = true; refresh.setEnabled(false);
        status.setText("正在连接美国惠生活…");
        network.execute(() -> {
            try {
                // The request and JSON parsing run on the worker thread; a missing posters array
                // throws into the catch below.
                JSONObject directory = new JSONObject(get("/v1/posters"));
                JSONArray next = directory.getJSONArray("posters");
                boolean cached;
                // A failed save doesn't discard the fetched data; it only adds a storage note to
                // the status line.
                try {
                    PublicPosters.save(this, directory);
                    cached = true;
                } catch (Exception saveFailure) {
                    cached = false;
                }
                final boolean saved = cached;
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // posters and loading are updated even off the discover tab, so the next
                    // showPage uses the new data; only the view updates are skipped there.
                    posters = next; loading = false;
                    if (page != 0) return;
                    refresh.setEnabled(true);
                    status.setText(getString(R.string.connected_count, next.length())
                            + (saved ? "" : " · 离线缓存未保存，请检查存储空间"));
                    render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    loading = false;
                    if (page != 0) return;
                    refresh.setEnabled(true);
                    status.setText(posters.length() > 0
                            ? "当前显示保存目录，联网刷新后确认最新有效信息。"
                            : "暂时无法加载，请检查网络后重试。");
                });
            }
        });
    }

    private String get(String path) throws Exception {
        // Sends the path with both remaining arguments null and returns the response as text for
        // JSONObject to parse.
        return HuiLifeApplication.api(this).call(path, null, null).toString();
    }

    private Set<String> regions(JSONObject poster) {
        // Collects non-empty store areas in first-seen order without duplicates: stores in A, B, A
        // give {A, B}; the poster's own area is used only when no store has one.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        JSONArray stores = poster.optJSONArray("stores");
        if (stores != null) for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.optJSONObject(i);
            if (store != null && !store.optString("area").isEmpty()) values.add(store.optString("area"));
        }
        if (values.isEmpty() && !poster.optString("area").isEmpty()) values.add(poster.optString("area"));
        return values;
    }

    private double distance(JSONObject poster) {
        // Returns the smallest distance in miles over stores in the selected region, or every
        // store for the sentinel; meters divide by 1609.344, so 3218.688 m becomes 2.0 miles.
        if (nearby == null) return Double.POSITIVE_INFINITY;
        double best = Double.POSITIVE_INFINITY;
        JSONArray stores = poster.optJSONArray("stores");
        if (stores == null) return best;
        for (int i = 0; i < stores.length(); i++) {
            JSONObject store = stores.optJSONObject(i);
            if (store == null || !(region.equals("全部地区") || region.equals(store.optString("area")))) continue;
            // optDouble yields NaN for a missing value, which the finiteness check skips along
            // with out-of-range coordinates.
            double latitude = store.optDouble("latitude");
            double longitude = store.optDouble("longitude");
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                    || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) continue;
            float[] result = new float[1];
            Location.distanceBetween(nearby.getLatitude(), nearby.getLongitude(), latitude, longitude, result);
            best = Math.min(best, result[0] / 1609.344d);
        }
        return best;
    }

    private void chooseRegion() {
        new AlertDialog.Builder(this).setTitle("地区与附近排序")
                .setItems(new String[]{"手动选择地区", "使用当前位置（可选）", "保持默认顺序"}, (dialog, which) -> {
                    // Item 0 opens the manual region list, item 1 requests location, item 2 drops
                    // the location so the list returns to directory order while the region stays.
                    if (which == 1) locate();
                    else if (which == 2) { nearby = null; render(); }
                    else {
                // TreeSet gives a sorted, duplicate-free list of every region in the directory,
                // with the sentinel placed first.
                TreeSet<String> values = new TreeSet<>();
                for (int i = 0; i < posters.length(); i++) {
                    JSONObject poster = posters.optJSONObject(i);
                    if (poster != null) values.addAll(regions(poster));
                }
                ArrayList<String> choices = new ArrayList<>();
                choices.add("全部地区");
                choices.addAll(values);
                new AlertDialog.Builder(this).setItems(choices.toArray(new String[0]), (d, choice) -> {
                    // A region change rebuilds the whole page so the banner and the region button
                    // label follow it.
                    region = choices.get(choice); showPage();
                }).setNegativeButton("取消", null).show();
                    }
                }).show();
    }

    private void locate() {
        // Either permission is enough to continue; when neither is granted, both are requested
        // with code 42 and onRequestPermissionsResult re-enters this method.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 42);
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // The network provider is preferred; GPS is used only when fine permission is granted
            // and GPS is enabled.
            String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                    : checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
            if (provider == null) { status.setText("暂无可用定位；仍可手动选择地区，不会补写距离。"); return; }
            // Cancels any earlier request so only one listener is registered at a time.
            if (listener != null) manager.removeUpdates(listener);
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    if (location == null) return;
                    // One fix is enough: the listener deregisters itself and clears the field so
                    // the timeout below sees it finished.
                    nearby = location; manager.removeUpdates(this); listener = null;
                    status.setText("仅在本机按附近距离排序；位置不会上传。"); render();
                }
                @Override public void onProviderEnabled(String name) {}
                @Override public void onProviderDisabled(String name) {}
                @Override public void onStatusChanged(String name, int status, Bundle extras) {}
            };
            // Callbacks arrive on the main looper, so the listener may update views directly.
            manager.requestSingleUpdate(provider, listener, getMainLooper());
            status.setText("正在获取位置；不授权也可手动浏览。");
            // The 30-second timeout cancels only if this same listener is still pending, so a
            // newer request or a delivered fix is left alone.
            LocationListener pending = listener;
            timer.postDelayed(() -> {
                if (pending == listener && listener != null) {
                    manager.removeUpdates(listener); listener = null;
                    if (page != 0) return;
                    status.setText("暂未取得位置，请手动选地区或稍后重试。");
                }
            }, 30_000);
        } catch (Exception error) { status.setText("定位暂不可用，可继续手动选择地区。"); }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Code 42 is the one used by locate; any single granted result counts as allowed.
        if (code != 42) return;
        boolean allowed = false;
        for (int result : results) if (result == PackageManager.PERMISSION_GRANTED) allowed = true;
        if (allowed) locate(); else {
            if (page == 0) status.setText("定位未授权，仍可手动选地区和浏览。");
        }
    }

    private void open(String path) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + path)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "未找到浏览器", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the tab for onCreate to restore.
     */
    @Override public void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putInt("page", page); }

    @Override public void onDestroy() {
        if (banner != null) banner.close();
        thumbnails.close();
        // Pending timeouts are removed so none runs after destruction, and the location listener
        // and background worker are stopped before the activity finishes.
        timer.removeCallbacksAndMessages(null);
        if (listener != null) try { ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(listener); } catch (Exception ignored) {}
        network.shutdownNow(); HttpsURLConnection active = activeConnection; if (active != null) active.disconnect(); super.onDestroy();
    }
}
