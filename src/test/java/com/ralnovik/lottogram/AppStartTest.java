/*
 * Boots the app under Robolectric in the order the platform would and checks that the package's
 * launch intent resolves to LoginActivity. It then inspects that activity's first screen.
 * collectTexts walks the decor view and lists every visible text or hint. The window is then
 * measured, laid out at a fixed 480 by 800 pixels and drawn into a bitmap saved as PNG; NATIVE
 * graphics mode is what makes that draw produce real pixels.
 */
package com.ralnovik.lottogram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovik.lottogram.activity.LoginActivity;
import com.ralnovik.lottogram.service.LottogramService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: the Application, then the service and the providers, then the
 * launcher activity from its launcher intent. Prints what the first screen shows and saves a
 * screenshot of it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsToTheLoginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service and Picasso's provider are set up first, so they already exist when the
        // activity is built.
        Robolectric.buildService(LottogramService.class).create();
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Resolves through the manifest's launcher entry; without one, launch would be null and
        // the next line would throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        collectTexts(root, shown);
        System.out.println("First screen shows:\n" + shown);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginForm).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLogout).getVisibility());
        assertNotNull(activity.getSupportActionBar());

        // Exact measure specs give the decor view a 480 by 800 size; an unmeasured, unlaid view
        // has no size and would leave the bitmap empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap screenshot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        File file = new File("target/first-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk that appends one line per visible TextView, buttons and edit fields
     * included as subclasses; a view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still show their prompt;
            // a view with neither is left out.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append("  [").append(view.getClass().getSimpleName()).append("] ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
