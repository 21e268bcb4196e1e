/*
 * main runs the one test through JUnitCore so that RobolectricTestRunner still builds the Android
 * environment, and turns the result into an exit code. The test resolves and launches the launcher
 * activity, walks the decor view tree printing what is visible, then draws the decor into a bitmap
 * and writes it out as PNG. Native graphics mode is what makes that drawing produce real pixels.
 */
package com.ElriBex.TWICE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would: resolves the LAUNCHER activity from the manifest,
 * launches it under Robolectric, prints the texts on screen and saves a PNG of the window.
 * Not a surefire test (name does not match *Test); run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Failures go to stderr with their traces; System.exit ends the JVM even if threads the app
     * started are still alive.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails with a clear message rather than a NullPointerException further down.
        if (launch == null) throw new AssertionError("no LAUNCHER activity in the manifest");
        ComponentName component = launch.getComponent();
        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);

        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup()) {
            // Idling runs the first layout, so the decor has its real size; with a width or height
            // of 0 createBitmap would throw IllegalArgumentException.
            shadowOf(Looper.getMainLooper()).idle();
            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();
            System.out.println("Started " + component.flattenToShortString() + " on SDK "
                    + android.os.Build.VERSION.SDK_INT + " (" + decor.getWidth() + "x" + decor.getHeight() + " px)");
            System.out.println("Texts on screen:");
            printTexts(decor);

            // The start.screenshot system property overrides the path; getAbsoluteFile makes
            // getParentFile non-null even for a bare file name.
            File png = new File(System.getProperty("start.screenshot", "target/start-screen.png")).getAbsoluteFile();
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality 100 has no effect; compress returns false when
                // encoding fails.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new AssertionError("PNG encode failed");
            }
            System.out.println("Screenshot: " + png + " (" + png.length() + " bytes)");
        }
    }

    /**
     * Walks depth first in drawing order; a view that is not VISIBLE returns early, so its
     * children are skipped even if they are visible. Text wins over a content description, and a
     * view with neither prints nothing but still has its children walked.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence description = view.getContentDescription();
        if (text != null && text.length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        } else if (description != null && description.length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + " [" + description + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
