package com.telverel.huilife.preview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreProvider;
import stubs.StubService;

/** Starts the stand-ins once per JVM, seeds them anew for each test, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    @Before public void standIns() throws Exception {
        AndroidKeyStoreProvider.install();
        StubService.start();
        StubService.reset();
    }

    /** Starts the app the way the launcher does, optionally with a link. */
    static MainActivity launch(String link) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telverel.huilife.preview");
        if (link != null) intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)).setPackage("com.telverel.huilife.preview");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
    }

    static void untilShown(Activity activity, String text) {
        until(() -> screen(activity).contains(text));
    }

    /** Every text on the activity's window, one per line. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    static <V extends View> V find(View root, Class<V> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first enabled button whose label starts with the text, waiting for it to be there. */
    static void tap(Activity activity, String label) {
        until(() -> { Button b = find(activity.getWindow().getDecorView(), Button.class, label); return b != null && b.isEnabled(); });
        find(activity.getWindow().getDecorView(), Button.class, label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the newest list dialog by its label. */
    static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) { shadowOf(dialog).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle(); return; }
        throw new AssertionError("no item " + item);
    }

    /** Presses the newest dialog's positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the app's own client and vault, as AuthActivity does. */
    static void signIn(String phone, String password) throws Exception {
        new SessionVault(RuntimeEnvironment.getApplication()).startSession(
                HuiLifeApplication.api(RuntimeEnvironment.getApplication()).login(phone, password));
    }

    static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }
}
