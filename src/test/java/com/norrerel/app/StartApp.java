/*
 * Starts whichever activity the manifest names as its launcher, waits, then prints the loaded URL
 * and every visible text and saves a PNG of the screen. Drawing into a bitmap relies on the native
 * graphics mode and the 360 by 640 dp screen set on the class.
 */
package com.norrerel.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrerel.app.web.WebViewActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (left out of the test run): launches the manifest's launcher activity against the
 * server stand-in, prints what the screen shows and writes it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norrerel.app");
        // asSubclass fails if the launcher is not a WebViewActivity, and the fragmentWebView read
        // below needs one.
        Class<? extends WebViewActivity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(WebViewActivity.class);
        WebViewActivity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The condition is never true, so this call spends waitFor's whole wait before the screen
        // is read.
        waitFor(() -> false);
        System.out.println("Screen: " + launcher.getSimpleName() + ", server stand-in at " + server.url());
        System.out.println("Browser loaded: " + activity.fragmentWebView.currentUrl);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, whose target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }

    /**
     * Walks the view tree depth first. Buttons are TextViews too, so their labels are printed as
     * well.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
