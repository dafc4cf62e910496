package com.quick.gamebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start in its host (README): launches SplashActivity in Robolectric with the stand-in
 * servers of stubs/ running, passes the splash to MainActivity, prints the visible texts of the screen
 * and saves a PNG of it as target/screen.png. Not part of the test run (no *Test name):
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        servers.StubServers.startAll();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (LaunchAdActivity.class.getName().equals(next.getComponent().getClassName())) {
            // the launch card, opened over the main screen: its close returns to it, as a user would
            Activity card = Robolectric.buildActivity(LaunchAdActivity.class, next).setup().get();
            card.findViewById(com.zensavan.R.id.closeImg).performClick();
            System.out.println("=== launch card shown, closed ===");
            next = shadowOf(splash).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
        ViewGroup splashAd = main.findViewById(com.quick.gamebox.cloudgame.streaming.R.id.ad_view);
        if (splashAd != null && splashAd.isShown() && splashAd.getChildCount() > 0) {
            // the splash ad shown on entry: a tap on it closes it, as a user would
            System.out.println("=== splash ad shown, tapped ===");
            splashAd.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = main.getWindow().getDecorView();
        System.out.println("=== " + main.getClass().getName() + " ===");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen saved to " + png.getAbsolutePath() + " ===");
    }

    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
