/*
 * Drives the app's start from the launcher in Robolectric against the stub GameBox server.
 * SplashActivity is built, the intents it started are read back from its shadow, and each intent
 * is fed to the next activity so that it sees the splash's extras. The first test stores consent
 * and checks that the main screen has two bottom tabs. The second sets the game-open flag, closes
 * the launch card the splash opens, and checks that a second splash opens only the main screen.
 */
package com.quick.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public OpenedActivities opened = new OpenedActivities();

    @Test
    public void launcherReachesMainActivityWithToolsAndMineTabs() throws Exception {
        // The stub server must be running first, so that gamebox.api.url points at it before the
        // splash builds any request.
        ShellTestSupport.server();
        // With consent already stored, the test expects the splash to start MainActivity, which it
        // asserts below.
        MMKV.defaultMMKV().encode("agree_and_read", true);
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = splashController.get();
        // getNextStartedActivity removes the intent it returns, so each later call yields another
        // intent or null.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opens the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs the work the main screen posted, so the bottom navigation is built before its
        // children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout tabs = mainController.get().findViewById(R.id.layout_bottom_navigation);
        assertEquals(2, tabs.getChildCount());
        // destroyed so they leave the EventBus
        mainController.pause().stop().destroy();
        splashController.destroy();
    }

    @Test
    public void launcherOpensTheLaunchCardOverMainActivityWhenItsGateAllows() throws Exception {
        ShellTestSupport.server();
        // This flag is the gate the test expects to let the launch card through.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        // Tracked so that OpenedActivities destroys the activity once the test ends.
        SplashActivity splash = opened.track(Robolectric.buildActivity(SplashActivity.class)).setup().get();
        // started last, over the main screen (the next started activity is the latest one)
        Intent card = shadowOf(splash).getNextStartedActivity();
        assertEquals(LaunchAdActivity.class.getName(), card.getComponent().getClassName());
        // The second poll returns the main screen, so the card and MainActivity were both started
        // by one splash.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        LaunchAdActivity shown = opened.track(Robolectric.buildActivity(LaunchAdActivity.class, card)).setup().get();
        shown.findViewById(com.zensavan.R.id.closeImg).performClick();
        assertTrue("its close returns to the main screen", shown.isFinishing());
        // the shown card is recorded: within the interval the next start opens only the main screen
        SplashActivity again = opened.track(Robolectric.buildActivity(SplashActivity.class)).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Null here means the second splash started nothing beyond the main screen.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
