package com.telverel.huilife.preview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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
    /**
     * Runs before every test, so each test starts from freshly seeded data.
     */
    @Before public void standIns() throws Exception {
        AndroidKeyStoreProvider.install();
        StubService.start();
        StubService.reset();
    }

    /** Starts the app the way the launcher does, optionally with a link. */
    static MainActivity launch(String link) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telverel.huilife.preview");
        // A link replaces the launcher Intent with a VIEW Intent limited to this package.
        if (link != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.telverel.huilife.preview");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void until(BooleanSupplier condition) {
        // Idling the main looper each turn runs posted UI work. The short sleep lets work off the
        // main thread progress.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails only once the ten-second deadline has passed.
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
        // Hidden views and everything under them are skipped, so hidden text never matches.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and editors are TextViews, so labels and typed text are both collected.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Every view of the type below root, in screen order. */
    static <V extends View> java.util.List<V> all(View root, Class<V> type, java.util.List<V> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    /** The nth editor whose hint is the text, or, with none such, whose hint starts with it; null if there is none. */
    static EditText field(Activity activity, String hint, int nth) {
        // An exact hint wins over longer hints that start with the text. A view with no hint
        // compares as "null".
        java.util.List<EditText> exact = new java.util.ArrayList<>(), prefix = new java.util.ArrayList<>();
        for (EditText field : all(activity.getWindow().getDecorView(), EditText.class, new java.util.ArrayList<>())) {
            if (hint.equals(String.valueOf(field.getHint()))) exact.add(field);
            else if (String.valueOf(field.getHint()).startsWith(hint)) prefix.add(field);
        }
        java.util.List<EditText> found = exact.isEmpty() ? prefix : exact;
        return nth < found.size() ? found.get(nth) : null;
    }

    /** Types into the editor with that hint, waiting for it to be there. */
    static void fill(Activity activity, String hint, String value) {
        // Waits because the form may render only after a reply arrives.
        until(() -> field(activity, hint, 0) != null);
        field(activity, hint, 0).setText(value);
    }

    /** A JPEG file, as a picker's file Uri; noisy pictures compress badly, plain ones well. */
    static Uri jpeg(String name, int width, int height, boolean noisy) throws java.io.IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        // Seeded from the name, so the same name always gives the same pixels.
        java.util.Random random = new java.util.Random(name.hashCode());
        int[] pixels = new int[width * height];
        // Random RGB with full alpha, written only when noisy.
        for (int i = 0; noisy && i < pixels.length; i++) pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        if (noisy) bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        return Uri.fromFile(file);
    }

    static <V extends View> V find(View root, Class<V> type, String text) {
        // When text is given, type must be a TextView subclass. Matching is by prefix, and the
        // first match in tree order is returned even if it is disabled.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            V found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the first enabled button whose label starts with the text, waiting for it to be there. */
    static void tap(Activity activity, String label) {
        // Waits until the first button matching the label is enabled, then clicks that same first
        // match.
        until(() -> { Button b = find(activity.getWindow().getDecorView(), Button.class, label); return b != null && b.isEnabled(); });
        find(activity.getWindow().getDecorView(), Button.class, label).performClick();
        // Idles after the click so work posted by the handler runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the newest list dialog by its label. */
    static void choose(String item) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        // Items must match the label exactly, not by prefix.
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
        // Uses the same client login and vault as the app, without going through any screen.
        new SessionVault(RuntimeEnvironment.getApplication()).startSession(
                HuiLifeApplication.api(RuntimeEnvironment.getApplication()).login(phone, password));
    }

    /**
     * Each call takes the next started Intent, so a second call does not return the same one.
     */
    static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }
}
