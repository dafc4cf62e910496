/*
 * Checks that the no-permission ad container in the host activity gets content only when the
 * remote config switch is on. Setup prepares the storage, key-value and overlay state the activity
 * needs, and sets the game-open flag that the ad requires. The test applies a config, builds the
 * activity through openToolsTab, which pumps the main looper until the ad view exists, and then
 * counts the view's children. applyConfig must run before the activity is built, because each case
 * creates a fresh activity that reads the new setting.
 */
package com.zensavan.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.milavia.ad.sdk.FunAdView;
import com.tencent.mmkv.MMKV;
import com.zensavan.HomeFragmentTest;
import com.zensavan.R;
import com.zensavan.RecorderLauncher;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
public class NoPermissionAdControllerTest {
    private Application app;
    /**
     * Holds the most recent activity so tearDown can shut it down; openToolsTab overwrites it each
     * time it is called.
     */
    private ActivityController<HomeFragmentTest.HostActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        // Makes overlay-permission checks report granted.
        ShadowSettings.setCanDrawOverlays(true);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs only after the storage directory exists and is reported as mounted.
        StoragePaths.reset();
        // The ad is shown only while the game box is open.
        MMKV.defaultMMKV().putBoolean("key_game_is_open", true);
    }

    @After
    public void tearDown() {
        // Stays null when a test fails before openToolsTab builds an activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        RecorderLauncher.stopApp(app, "all");
    }

    /** Opens the tools tab without storage permission and returns its no-permission ad view. */
    private FunAdView openToolsTab() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views are inflated.
        controller = Robolectric.buildActivity(HomeFragmentTest.HostActivity.class).setup();
        long end = System.currentTimeMillis() + 10000;
        View root = controller.get().findViewById(android.R.id.content);
        // Each pass runs queued main-thread tasks, then sleeps so background work can progress;
        // after 10 seconds the loop gives up and the assertNotNull below fails.
        while (root.findViewById(R.id.no_permission_ad_view) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        FunAdView adView = root.findViewById(R.id.no_permission_ad_view);
        assertNotNull(adView);
        // One more idle lets tasks posted after the view appeared finish before children are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return adView;
    }

    @Test
    public void noPermissionPageShowsTheAdOnlyWhileItsConfigSwitchIsOn() throws Exception {
        NoPermissionAdController.applyConfig("{\"ad_sw\":false}");
        FunAdView adView = openToolsTab();
        assertEquals(0, adView.getChildCount());
        // Shuts down the first activity before the second is built, since openToolsTab replaces
        // the controller field and tearDown only reaches the newest one.
        controller.pause().stop().destroy();

        NoPermissionAdController.applyConfig("{\"ad_sw\":true}");
        adView = openToolsTab();
        assertEquals(1, adView.getChildCount());
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        assertTrue(adView.isShown());
    }
}
