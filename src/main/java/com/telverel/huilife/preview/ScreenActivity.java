/*
 * Base for screens that build their layout in code. begin clears the previous page and lays out a
 * scrolling column, and the helpers append text, buttons, fields, switches and spinners, recording
 * interactive views in controls. work runs one task at a time on a single background thread with
 * controls disabled, then restores them and re-renders on success; attempt runs synchronous checks
 * and reports failures on the status line. Lifecycle hooks track foreground state and close ad
 * banners, and a session observer registered from onStart to onStop replaces the page when login
 * state changes.
 */
package com.telverel.huilife.preview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class ScreenActivity extends Activity {
    protected LinearLayout body;
    protected TextView status;
    protected boolean busy;
    /**
     * Kept so every banner can be closed before the page is rebuilt or stopped.
     */
    private final ArrayList<AdBanner> banners = new ArrayList<>();
    /**
     * Order matters: work saves enabled states by index and restores them in the same order.
     */
    protected final ArrayList<View> controls = new ArrayList<>();
    private boolean foreground;
    /**
     * A single thread, so background tasks never run in parallel for one screen.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** 仅在前台响应登录状态变化；onStart时注册，onStop时注销。 */
    private final Runnable sessionObserver = () -> {
        // Ignored while paused or destroyed. Otherwise the page is cut down to back and recreate
        // buttons, so no form built for the old session stays usable.
        if (!foreground || isDestroyed()) return;
        sessionChanged();
        if (body != null) {
            body.removeAllViews();
            controls.clear();
            button("返回", this::finish);
            button("重新确认登录状态", this::recreate);
            status = text("登录状态已变化，请重新确认后继续。", 16);
        }
    };

    @Override protected void onStart() { super.onStart(); SessionVault.observe(sessionObserver); }

    /** 状态栏和导航栏使用浅色样式，与页面的浅色背景一致。 */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * Rounds to the nearest pixel, e.g. 20dp at density 2.625 gives 52.5 + 0.5 = 53.
     */
    protected int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    /** 原生广告位：重建页面或停止时关闭。 */
    protected void banner(String placement, String page) { AdBanner banner = new AdBanner(this, placement, page, ""); banners.add(banner); body.addView(banner); }

    /** 关闭旧广告，重建带返回按钮、标题和状态行的页面骨架。 */
    protected void begin(String title, Runnable afterBack) {
        // Banners are closed before body is replaced; clearing the list alone would leave the old
        // ones open.
        for (AdBanner active : banners) active.close();
        banners.clear();
        controls.clear();
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(Color.rgb(247, 248, 242));
        body.setPadding(dp(20), dp(36), dp(20), dp(30));
        scroll.addView(body);
        setContentView(scroll);
        // On API 30 and later the inset listener replaces the fixed 36dp top padding with 12dp
        // plus the bar inset, and the keyboard inset enlarges the bottom padding while it is
        // shown.
        if (Build.VERSION.SDK_INT >= 30) body.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            body.setPadding(dp(20) + bars.left, dp(12) + bars.top, dp(20) + bars.right, dp(24) + bars.bottom);
            return windowInsets;
        });
        button("返回", afterBack);
        text(title, 25);
        status = text("", 14);
    }

    protected TextView text(String value, int size) {
        TextView view = new TextView(this); view.setText(value); view.setTextColor(Color.rgb(25, 65, 43)); view.setTextSize(size); view.setPadding(0, dp(8), 0, dp(8)); body.addView(view); return view;
    }

    protected Button button(String value, Runnable action) {
        // Disabled if created while busy, and the click handler checks busy again before running
        // the action.
        Button view = new Button(this); view.setText(value); view.setEnabled(!busy); body.addView(view); view.setOnClickListener(unused -> { if (!busy) action.run(); }); controls.add(view); return view;
    }

    protected EditText field(String hint, int max, boolean multiline) {
        // Saving is disabled so the system does not restore text on its own; subclasses keep input
        // in their own draft.
        EditText view = new EditText(this); view.setHint(hint); view.setContentDescription(hint); view.setSingleLine(!multiline); view.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)); view.setSaveEnabled(false); view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); body.addView(view); controls.add(view); return view;
    }

    protected Switch toggle(String value, boolean checked) { Switch view = new Switch(this); view.setText(value); view.setChecked(checked); view.setPadding(0, dp(10), 0, dp(10)); body.addView(view); controls.add(view); return view; }

    protected Spinner choices(String label, String[] values, String selected) {
        text(label, 14); Spinner spinner = new Spinner(this); spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        // If several entries match, the last one is selected; if none match, the spinner keeps its
        // first entry.
        for (int i = 0; i < values.length; i++) if (values[i].equals(selected)) spinner.setSelection(i);
        body.addView(spinner); controls.add(spinner); return spinner;
    }

    protected interface Checked { void run() throws Exception; }

    /** 本地校验失败只在状态行提示，不丢弃当前输入。 */
    protected void attempt(Checked action) {
        // ApiClient.Failure messages are shown as they are; any other exception gets a generic
        // prompt, and the inputs are kept.
        try { action.run(); } catch (Exception error) { status.setText(error instanceof ApiClient.Failure ? error.getMessage() : "请检查填写内容后重试。"); }
    }

    /** 在后台线程执行任务，期间禁用控件；完成后恢复控件，成功时重绘页面。 */
    protected void work(Checked action, String success) {
        // A second task started while one is running is dropped, not queued.
        if (busy) return;
        busy = true;
        ArrayList<Boolean> states = new ArrayList<>();
        // Controls that were already disabled are recorded as such, so restoring does not enable
        // them.
        for (View view : controls) { states.add(view.isEnabled()); view.setEnabled(false); }
        status.setText("正在与云端同步…");
        worker.execute(() -> {
            boolean ok;
            String message = success;
            try { action.run(); ok = true; }
            catch (Exception error) { ok = false; message = error instanceof ApiClient.Failure ? error.getMessage() : "暂时无法确认结果，请检查网络；待确认操作可重试。"; }
            String result = message; boolean done = ok;
            // Restores only up to the shorter list because controls may have been rebuilt
            // meanwhile. busy is reset even in the background, but render and the status text are
            // skipped unless the screen is in the foreground.
            runOnUiThread(() -> { if (isDestroyed()) return; busy = false; for (int i = 0; i < controls.size() && i < states.size(); i++) controls.get(i).setEnabled(states.get(i)); if (!foreground) return; if (done) render(); status.setText(result); });
        });
    }

    @Override protected void onResume() { super.onResume(); foreground = true; }
    @Override protected void onPause() { foreground = false; super.onPause(); }
    /** 停止时关闭广告、注销会话监听，并把页面换成仅含返回按钮的提示。 */
    @Override protected void onStop() {
        // Closes banners and stops watching the session; the remaining page offers only a back
        // button and a note that the account will be checked again.
        for (AdBanner active : banners) active.close();
        banners.clear();
        SessionVault.unobserve(sessionObserver);
        super.onStop();
        if (body != null) {
            body.removeAllViews();
            controls.clear();
            button("返回", this::finish);
            status = text("返回后将重新确认账号并刷新资料。", 16);
        }
    }
    /**
     * shutdownNow interrupts any running task; its UI callback then returns early once isDestroyed
     * is true.
     */
    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }
    /** 前台收到登录状态变化时供子类重置自身状态。 */
    protected void sessionChanged() {}
    protected abstract void render();
}
