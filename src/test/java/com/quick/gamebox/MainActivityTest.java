package com.quick.gamebox;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MainActivityTest {

    private final java.util.List<ActivityController<MainActivity>> started = new java.util.ArrayList<>();

    @After
    public void tearDown() {
        // destroyed so they leave the EventBus
        for (ActivityController<MainActivity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // an activity that failed to start
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
        FunAdManager.getInstance().setFill(true);
    }

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        started.add(controller);
        MainActivity activity = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private int tabCount(MainActivity activity) {
        return ((LinearLayout) activity.findViewById(R.id.layout_bottom_navigation)).getChildCount();
    }

    @Test
    public void homeTabs_toolsAndMine_orFiveWhenGamesAreOpen() {
        MMKV.defaultMMKV().encode("agree_and_read", true);
        assertEquals(2, tabCount(start(null)));

        MMKV.defaultMMKV().encode("open_tab_game", true);
        assertEquals(5, tabCount(start(null)));
    }

    @Test
    public void homeTabs_openedByTheRemoteSwitchWhileShown() throws Exception {
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MainActivity activity = start(null);
        assertEquals(2, tabCount(activity));

        ShellTestSupport.server().setOpenGame(true);
        try {
            com.quick.gamebox.SplashManager.getInstance().requestOpenGame();
            assertTrue(ShellTestSupport.waitFor(() -> tabCount(activity) == 5));
        } finally {
            ShellTestSupport.server().setOpenGame(false);
        }
    }

    @Test
    public void backPress_firstShowsToast_secondExits() {
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MainActivity activity = start(null);
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyDialog_onFirstStart_cancelFinishes() {
        MainActivity activity = start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.guide_not_agree).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyDialog_agreeStoresConsent() {
        start(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.guide_agree).performClick();
        assertTrue(MMKV.defaultMMKV().decodeBool("agree_and_read", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void splashAd_shownOnEntry_backIgnoredUntilClosed() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(null);
        View adLayer = activity.findViewById(R.id.ad_ly);
        FunAdView adView = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, adLayer.getVisibility());
        assertEquals(1, adView.getChildCount());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, adLayer.getVisibility());

        adView.getChildAt(0).performClick();
        assertEquals(View.GONE, adLayer.getVisibility());
    }

    @Test
    public void splashAd_notShownWhenAlreadyShownBySplash() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(new Intent().putExtra("splashAdIsShow", true));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_ly).getVisibility());
    }
}
