/*
 * The start launcher: stands in for a phone. Robolectric hosts the app; this starts the stand-ins
 * (the service and the AndroidKeyStore provider), then HuiLifeApplication and MainActivity from the
 * manifest's launcher intent, or from the link in -Dlink=..., lets it load, prints the texts on
 * screen and writes a screenshot PNG (-Dscreenshot=..., target/screenshot.png by default). A link
 * that opens another screen is followed, as the phone would show it.
 * Run: mvn -q test -Dtest=StartApp [-Dlink=huilife://posters/7]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
    @Test public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        StubService.start();
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.telverel.huilife.preview")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.telverel.huilife.preview");
        Activity shown = Robolectric.buildActivity(com.telverel.huilife.preview.MainActivity.class, intent).setup().get();
        // On a phone the system would open the activity this one starts; Robolectric only records
        // that intent, so the next activity is built here from it.
        Intent next = shadowOf(shown).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            settle(shown);
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        settle(shown);
        StringBuilder texts = new StringBuilder();
        collect(shown.getWindow().getDecorView(), texts);
        System.out.println("=== " + shown.getClass().getSimpleName() + " ===\n" + texts);
        View root = shown.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        String path = System.getProperty("screenshot", "target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(path)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + path);
    }

    /** Lets background loads and image downloads finish, about five seconds. */
    private static void settle(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }
}
