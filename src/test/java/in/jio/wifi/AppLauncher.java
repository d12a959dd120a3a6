/*
 * Walks the app's launch under Robolectric with native graphics. MainActivity is set up first.
 * Each activity a screen starts explicitly is then built from that same intent and set up in turn,
 * for at most five screens. Every screen is drawn to a PNG under target and its visible texts are
 * printed, so the walk is checked by reading files and console output, not assertions.
 */
package in.jio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric as a phone would (App, then MainActivity as the launcher
 * starts it), follows each screen the app opens, saves it as target/screen-N-Name.png and prints
 * its visible texts. Not a test: README's start command runs it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stops after five screens, or when a screen starts nothing or an intent with no
        // component, since only an explicit class can be built.
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            show(activity, screen);
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Building from the started intent keeps its extras visible to the next activity.
            activity = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        // Runs pending main-thread work first, so layout and posted updates are done before
        // drawing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The target directory must already exist, or opening the stream fails.
        File file = new File("target", "screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        // The size comes from the laid-out decor view; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped along with everything below it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint, and line breaks are flattened so each view prints on one line;
            // an empty text with no hint prints nothing.
            if (text.length() > 0) System.out.println("  " + text.toString().replace('\n', ' '));
            else if (hint != null) System.out.println("  [" + hint + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
