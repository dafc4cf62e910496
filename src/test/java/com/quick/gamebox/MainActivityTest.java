/*
 * Exercises MainActivity under MyApplication against the stub server. Before each test, MMKV is
 * cleared and ad fill is turned on. Each test writes the MMKV flags it needs (consent, games open,
 * game tab), starts the activity through start(), and then checks views, dialogs, toasts, the view
 * pager or the server's request log. Every controller start() builds is recorded, so tearDown can
 * destroy them all. The float held by FloatingView.get() outlives activities, so tearDown also
 * removes it.
 */
package com.quick.gamebox;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.view.floatingview.FloatingMagnetView;
import com.quick.gamebox.view.floatingview.FloatingView;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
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

import servers.GameBoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MainActivityTest {

    /**
     * The controllers built by start(), in order; the last one is the activity that newIntent
     * calls and leaveAndReturn act on.
     */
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
        // The float belongs to the FloatingView singleton, not to an activity, so destroying
        // activities does not remove it; removing it keeps it out of the next test.
        FloatingView.get().remove();
    }

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        // Clearing MMKV removes stored consent, so a test that stores none sees the privacy dialog
        // on start.
        ShellTestSupport.clearMmkv();
        // With fill on, each ad view gets one child, which the ad tests count and click.
        FunAdManager.getInstance().setFill(true);
    }

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        // The controller is added before setup, so tearDown still reaches it if setup throws.
        started.add(controller);
        MainActivity activity = controller.setup().get();
        // Runs the work the activity posted during setup, so tabs and ad layers are in place when
        // start returns.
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

        // Only a newly started activity is counted here, and with this flag it shows five tabs
        // instead of two.
        MMKV.defaultMMKV().encode("open_tab_game", true);
        assertEquals(5, tabCount(start(null)));
    }

    @Test
    public void homeTabs_openedByTheRemoteSwitchWhileShown() throws Exception {
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MainActivity activity = start(null);
        assertEquals(2, tabCount(activity));

        // The server is shared by every test, so the switch is reset in finally; waitFor idles the
        // main looper for up to 5 s because the tabs change only after the request's reply is
        // handled.
        ShellTestSupport.server().setOpenGame(true);
        try {
            com.quick.gamebox.SplashManager.getInstance().requestOpenGame();
            assertTrue(ShellTestSupport.waitFor(() -> tabCount(activity) == 5));
        } finally {
            ShellTestSupport.server().setOpenGame(false);
        }
    }

    @Test
    public void keyTabExtras_selectTheTaskOrToolsTab() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        // splashAdIsShow keeps the entry ad away (see the last test); key_tab set to tab_task is
        // expected to select page 3 of the five.
        MainActivity activity = start(new Intent().putExtra("splashAdIsShow", true).putExtra("key_tab", "tab_task"));
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.view_pager);
        // The task page is checked only after two seconds of looper time, so the selection is made
        // by delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("task tab", 3, pager.getCurrentItem());

        // newIntent goes to the last controller; localVideos leads to page 2 and is also stored
        // under key_extry_type.
        started.get(started.size() - 1).newIntent(new Intent().putExtra("key_tab", "localVideos"));
        assertEquals("tools tab", 2, pager.getCurrentItem());
        assertEquals("localVideos", MMKV.defaultMMKV().decodeString("key_extry_type"));

        // games closed: tools and mine only, so the recorder's entries open tab 0
        MMKV.defaultMMKV().encode("key_game_is_open", false);
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MainActivity closed = start(null);
        androidx.viewpager.widget.ViewPager closedPager = closed.findViewById(R.id.view_pager);
        // The pager is moved off page 0 first, so reading 0 afterwards shows that the settings
        // intent moved it.
        closedPager.setCurrentItem(1);
        started.get(started.size() - 1).newIntent(new Intent().putExtra("key_tab", "settings"));
        assertEquals("tools tab", 0, closedPager.getCurrentItem());
        assertEquals("settings", MMKV.defaultMMKV().decodeString("key_extry_type"));
    }

    @Test
    public void taskTabExtra_selectsTheTaskTabOnce_notOnEveryResume() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(new Intent().putExtra("splashAdIsShow", true).putExtra("key_tab", "tab_task"));
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.view_pager);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(3, pager.getCurrentItem());

        pager.setCurrentItem(0);
        // Leaving with one of the app's own pages on top, then resuming, must not apply the task
        // extra a second time.
        leaveAndReturn(activity.getPackageName(), "com.quick.gamebox.game.GameRunningActivity");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("the tab the user picked stays", 0, pager.getCurrentItem());
    }

    @Test
    public void backPress_firstShowsToast_secondExits() {
        MMKV.defaultMMKV().encode("agree_and_read", true);
        MainActivity activity = start(null);
        // The first back press only shows this toast; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyDialog_onFirstStart_cancelFinishes() {
        // With no stored consent, the privacy dialog is open as soon as start returns.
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
        // Agreeing writes the same agree_and_read key that other tests set up front to skip the
        // dialog.
        assertTrue(MMKV.defaultMMKV().decodeBool("agree_and_read", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void splashAd_shownOnEntry_backIgnoredUntilClosed() {
        // The game-open flag without the splashAdIsShow extra shows the entry ad layer, holding
        // one filled ad.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(null);
        View adLayer = activity.findViewById(R.id.ad_ly);
        FunAdView adView = activity.findViewById(R.id.ad_view);
        assertEquals(View.VISIBLE, adLayer.getVisibility());
        assertEquals(1, adView.getChildCount());

        // While the ad layer is shown, back neither finishes the activity nor hides the layer.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, adLayer.getVisibility());

        // A click on the ad's child view hides the whole layer.
        adView.getChildAt(0).performClick();
        assertEquals(View.GONE, adLayer.getVisibility());
    }

    @Test
    public void floatingRedPacket_afterACloudGame_rewardAdAddsOneVipDay() throws Exception {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(new Intent().putExtra("splashAdIsShow", true));
        // The server's request log spans every test, so only the requests made after this index
        // are counted below.
        int requestsBefore = ShellTestSupport.server().getRequests().size();

        FloatingView.get().remove(); // a float other tests' cloud games left
        // what game/GameRunningActivity posts when a cloud game ends
        NameHolder ended = new NameHolder();
        // The event must carry this exact pkg value, which is the one the cloud-game end posts.
        ended.setPkg("ClOUDGAME");
        EventBus.getDefault().post(ended);
        FloatingMagnetView red = FloatingView.get().getView();
        assertNotNull("the red packet floats over the main screen", red);
        // The float is attached to the activity's content view, not to a window of its own.
        assertSame(activity.findViewById(android.R.id.content), red.getParent());

        red.performClick();
        assertNull("a tap takes the float away", FloatingView.get().getView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping the float opens a dialog; tapping its image shows the reward ad inside
        // red_adview.
        dialog.findViewById(R.id.red_img).performClick();
        FunAdView rewardAd = activity.findViewById(R.id.red_adview);
        assertEquals("the reward ad is shown", 1, rewardAd.getChildCount());
        rewardAd.getChildAt(0).performClick();

        // The VIP day count changes after the reward is handled, so the test polls for up to 5 s.
        assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().decodeInt("vip_left_day", 0) >= 1));
        // The expected toast is built from InviteConfigManager's reward count; latestToastText
        // also reads the app's custom toast view.
        assertEquals("+" + InviteConfigManager.getInstance().getAdSuc() + "天", ShellTestSupport.latestToastText());
        int addDays = 0;
        java.util.List<GameBoxServer.Request> requests = ShellTestSupport.server().getRequests();
        // Each addDays call made since the test began must ask for exactly one day, and exactly
        // one such call is expected.
        for (GameBoxServer.Request request : requests.subList(requestsBefore, requests.size())) {
            if (request.path.equals("users/addDays")) {
                assertEquals("1", request.param("days"));
                addDays++;
            }
        }
        assertEquals(1, addDays);

        // offered once only
        EventBus.getDefault().post(ended);
        assertNull(FloatingView.get().getView());
    }

    /**
     * Fakes the running task list so its top activity is the given component, then stops and
     * restarts the last activity; the tests show the ad returns only when that top lies outside
     * the app's package.
     */
    private void leaveAndReturn(String topPackage, String topClass) {
        ActivityController<MainActivity> controller = started.get(started.size() - 1);
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
        top.topActivity = new android.content.ComponentName(topPackage, topClass);
        shadowOf((android.app.ActivityManager) controller.get().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(top));
        controller.pause().stop();
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashAd_shownAgainOnReturnFromAnotherApp_notFromOwnPage() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(new Intent().putExtra("splashAdIsShow", true));
        View adLayer = activity.findViewById(R.id.ad_ly);
        assertEquals(View.GONE, adLayer.getVisibility());

        // one of the app's own pages on top when the main screen stopped: no ad on return
        leaveAndReturn(activity.getPackageName(), "com.quick.gamebox.game.GameRunningActivity");
        assertEquals(View.GONE, adLayer.getVisibility());

        // A launcher on top counts as leaving the app, so the ad layer is shown again on return.
        leaveAndReturn("com.android.launcher", "com.android.launcher.Launcher");
        assertEquals(View.VISIBLE, adLayer.getVisibility());
        FunAdView adView = activity.findViewById(R.id.ad_view);
        assertEquals(1, adView.getChildCount());
        adView.getChildAt(0).performClick();
        assertEquals(View.GONE, adLayer.getVisibility());
    }

    @Test
    public void splashAd_notShownWhenAlreadyShownBySplash() {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        MainActivity activity = start(new Intent().putExtra("splashAdIsShow", true));
        // When the splash has already shown its ad, the main screen keeps its own ad layer hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_ly).getVisibility());
    }
}
