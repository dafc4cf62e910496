/*
 * Drives CasUalGameRuningActivity end to end: a casual game is tapped on the game tab, its APK is
 * fetched and installed into the box, and the game's launcher activity is started. Then a return
 * to MainActivity with the package name reports the play time to the daily task. setUp starts
 * ContentBackend, turns the game switch on and waits up to ten seconds for the install thread's
 * private handler. Further tests cover a listed game whose description lacks play figures, and a
 * pushed package the server does not describe. Both activity controllers are destroyed in
 * tearDown.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lorrodex.sdk.beans.AppBean;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A tapped casual game is downloaded, installed into the box and launched; its play time is reported on return. */
@RunWith(RobolectricTestRunner.class)
public class CasUalGameRuningActivityTest {
    /**
     * Controller for the main screen; null if a test never starts it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Controller for the game-running screen; null if a test never starts it.
     */
    private ActivityController<CasUalGameRuningActivity> running;

    @Before
    public void setUp() throws InterruptedException {
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        // c_2 first starts the install thread only when the download is done (reported): start it
        // ahead here.
        com.lorrodex.sdk.install.InstallThread installs = com.lorrodex.sdk.install.InstallThread.getInstance();
        java.lang.reflect.Field handler;
        try {
            handler = com.lorrodex.sdk.install.InstallThread.class.getDeclaredField("handler");
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        handler.setAccessible(true);
        // Polls every 10 ms until the handler field is set or ten seconds pass, then asserts once
        // more so a timeout fails setUp.
        long end = System.currentTimeMillis() + 10000;
        while (!handlerReady(handler, installs) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("install thread ready", handlerReady(handler, installs));
    }

    /**
     * Reads the private handler by reflection; an access failure becomes an AssertionError.
     */
    private static boolean handlerReady(java.lang.reflect.Field handler, Object installs) {
        try {
            return handler.get(installs) != null;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        if (running != null) {
            // The running screen is destroyed before the main screen.
            running.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** Taps the rows of the casual list until one starts CasUalGameRuningActivity; returns that intent. */
    private Intent tapACasualGame() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        GameGroupFragment group = GameTabTest.openGameTab(main.get());
        ViewPager pager = group.getView().findViewById(R.id.game_group_pager);
        // Pager page 1 holds the casual game list.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        CasUalGameFragment page = GameTabTest.find(group.getChildFragmentManager(), CasUalGameFragment.class);
        RecyclerView list = page.getView().findViewById(R.id.casual_game_list);
        Waits.until("casual games listed", () -> list.getChildCount() >= 2);
        Intent[] started = new Intent[1];
        // A tap may not start the game yet, so the search repeats; the array cell carries the
        // found intent out of the lambda.
        Waits.until("a tap starts a casual game", () -> (started[0] = tapUntilStarted(list)) != null);
        return started[0];
    }

    /**
     * Depth first: clicks this view if it has a click listener and returns the started intent when
     * it targets CasUalGameRuningActivity, otherwise searches the children in order.
     * getNextStartedActivity removes the intent it returns, so other started intents are dropped
     * along the way.
     */
    private static Intent tapUntilStarted(View view) {
        if (view.hasOnClickListeners()) {
            view.performClick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && CasUalGameRuningActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Intent next = tapUntilStarted(((ViewGroup) view).getChildAt(i));
                if (next != null) {
                    return next;
                }
            }
        }
        return null;
    }

    @Test
    public void aCasualGameWhoseDescriptionHasNoPlayFiguresIsStillListed() throws Exception {
        servers.GameContentServer content = ContentBackend.start();
        // its desc is JSON, without "newlyData"
        org.json.JSONObject plain = new org.json.JSONObject().put("name", "Casual Game 0").put("pkg", "com.casual.game0")
                .put("icon_url", "").put("apk_url", "http://127.0.0.1/files/casual1.apk").put("desc", "{}");
        // Inserted at index 0 and removed in finally, so the other tests sharing the backend never
        // list it.
        content.casualGames.add(0, plain);
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            GameGroupFragment group = GameTabTest.openGameTab(main.get());
            ((ViewPager) group.getView().findViewById(R.id.game_group_pager)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            CasUalGameFragment page = GameTabTest.find(group.getChildFragmentManager(), CasUalGameFragment.class);
            RecyclerView list = page.getView().findViewById(R.id.casual_game_list);
            Waits.until("the game listed", () -> list.getAdapter() != null
                    && ((com.quick.gamebox.game.adapter.CasUalGameAdapter) list.getAdapter()).indexOfPkg("com.casual.game0") >= 0);
        } finally {
            content.casualGames.remove(plain);
        }
    }

    @Test
    public void aPushedGameTheServerDoesNotDescribeShowsTheErrorAndCloses() {
        // a reply without "result" for the pushed package
        ContentBackend.box().seed("casual/com.casual.gone", "{\"message\":{\"code\":200}}");
        Intent push = new Intent().putExtra("jump_flag", "jump_from_push_click").putExtra("push_gameid", "com.casual.gone");
        running = Robolectric.buildActivity(CasUalGameRuningActivity.class, push).setup();
        Waits.until("error toast", () -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
        // Advancing the main looper by 2100 ms passes the delay after which the activity is
        // expected to be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
        assertTrue(running.get().isFinishing());
    }

    @Test
    public void aTappedCasualGameIsDownloadedInstalledAndLaunched() {
        Intent tapped = tapACasualGame();
        // The class loader is set so AppBean can be unparcelled from the extras.
        tapped.setExtrasClassLoader(AppBean.class.getClassLoader());
        String pkg = ((AppBean) tapped.getParcelableExtra("appbean")).getPkg();
        // The device can start the package once the box has it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        ComponentName launcher = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        running = Robolectric.buildActivity(CasUalGameRuningActivity.class, tapped).setup();

        // Not installed: the APK is fetched from the game's apk_url and installed into the box,
        // then, after the ad, the game is started.
        Intent[] launched = new Intent[1];
        android.view.ViewGroup splashAd = running.get().findViewById(R.id.splash_ad_view);
        // Each poll closes any ad shown in the splash container, then checks whether the launcher
        // component has been started.
        Waits.until("game launched", () -> {
            // An ad may come before the game: tapping it closes it.
            if (splashAd.getChildCount() > 0) {
                splashAd.getChildAt(0).performClick();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && launcher.equals(next.getComponent())) {
                launched[0] = next;
            }
            return launched[0] != null;
        });
        assertTrue(com.lorrodex.sdk.c_2.a(pkg));
        // Launching records the package and a non-zero start time in MMKV.
        assertEquals(pkg, MMKV.defaultMMKV().getString("KEY_CASUAL_GAME_PLAY_PKG", null));
        assertTrue(MMKV.defaultMMKV().getLong("KEY_CASUAL_START_TIME", 0) > 0);

        // Back from a game played past the limit: the play time is reported and counts once.
        MMKV.defaultMMKV().putLong("KEY_CASUAL_START_TIME",
                System.currentTimeMillis() - (EveryDayAdController.getPlayDurationSeconds() + 5) * 1000L);
        int counted = EveryDayAdController.getCasualGameTimes();
        // A new intent carrying sourcepkg simulates coming back from the game.
        this.main.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("sourcepkg", pkg));
        // The report is done when the start time is reset to 0 and the casual count has gone up by
        // exactly one; the stored package is cleared as well.
        Waits.until("play time reported", () -> MMKV.defaultMMKV().getLong("KEY_CASUAL_START_TIME", 0) == 0
                && EveryDayAdController.getCasualGameTimes() == counted + 1);
        assertEquals("", MMKV.defaultMMKV().getString("KEY_CASUAL_GAME_PLAY_PKG", null));
    }
}
