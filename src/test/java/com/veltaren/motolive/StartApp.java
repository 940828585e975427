/*
 * Launches MainActivity with the launcher intent and follows at most one hop, when it finishes and
 * has started another screen. It then prints that screen's visible texts and draws its window into
 * a PNG. describe walks the view tree depth first. The @Config qualifiers fix the window at
 * 360×640 dp at xhdpi, so the image comes out 720×1280 pixels.
 */
package com.veltaren.motolive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a person would, from its launcher intent, against the backend in stubs/;
 * prints the screen shown (activity and visible texts) and saves it as target/screen.png.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        Intent next = shadowOf(shown).getNextStartedActivity();
        // Only one hop is followed: the started screen is built from the intent MainActivity sent,
        // and any screen it starts in turn is not opened.
        if (shown.isFinishing() && next != null) {
            // Class.forName throws ClassNotFoundException for a name not on the test classpath;
            // the cast is unchecked.
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(screen, next).setup().get();
        }
        // Runs posted UI work so the printed texts and the drawing show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = shown.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder("Screen: " + shown.getClass().getName() + "\n");
        describe(decor, screen);
        System.out.println(screen);

        // createBitmap throws IllegalArgumentException if the decor has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist, or the stream fails to
        // open.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void describe(View view, StringBuilder screen) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an empty EditText prints its placeholder.
            CharSequence shownText = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shownText != null && shownText.length() > 0) screen.append("  [").append(shownText).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
