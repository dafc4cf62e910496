/*
 * Checks HomeFragment, the tools tab, hosted in a bare AppCompat activity. The tests cover its
 * two-page pager and tab bar, the settings tab's red dot that follows the overlay permission, and
 * the local broadcasts that switch tabs or enter batch-delete mode. They also cover rebuilding the
 * pages after the fragment's view returns from the back stack, the heads-up guide window, and
 * launching and stopping the recorder modules. Overlay permission is set through ShadowSettings
 * before each test opens the host, and the main looper is idled after each broadcast or
 * transaction so posted work runs before the asserts.
 */
package com.zensavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import com.androidkun.xtablayout.XTabLayout;
import com.tencent.mmkv.MMKV;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /** Stands in for the game box's MainActivity, which shows HomeFragment as its tools tab. */
    public static class HostActivity extends AppCompatActivity {
        /**
         * Kept so tests can reach the fragment and its view after setup.
         */
        HomeFragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so AppCompat views inflate with an AppCompat
            // theme.
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The container needs an id for the fragment transaction to target.
            root.setId(View.generateViewId());
            setContentView(root);
            fragment = new HomeFragment();
            // The tab pager marks its current page visible, which starts the lazy set-up.
            fragment.setUserVisibleHint(true);
            // commitNow attaches the fragment synchronously, so its view exists once setup
            // returns.
            getSupportFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
    }

    private ActivityController<HostActivity> open() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        // Runs work posted during setup before a test looks at the views.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void toolsTabShowsVideosAndSettingsPagesAndSwitchesOnBroadcast() {
        // Overlay permission starts denied, so the red dot is expected on the settings tab.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<HostActivity> controller = open();
        View root = controller.get().fragment.getView();

        ViewPager pager = root.findViewById(R.id.durec_view_pager);
        // Two pages, videos and settings, with one tab each.
        assertEquals(2, pager.getAdapter().getCount());
        XTabLayout tabs = root.findViewById(R.id.durec_home_tab_bar);
        assertEquals(2, tabs.getTabCount());
        // No overlay permission yet: the settings tab carries the red dot.
        View redDot = tabs.getTabAt(1).getCustomView().findViewById(R.id.setting_tab_red_point);
        assertEquals(View.VISIBLE, redDot.getVisibility());

        // key_tab "settings" is expected to select page 1.
        Intent change = new Intent("com.pelvalix.recorder.action.change_home_tab");
        change.putExtra("key_tab", "settings");
        LocalBroadcastManager.getInstance(app).sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());

        // Batch-delete mode of the video list hides the tabs and shows the selection count.
        Intent rec = new Intent("com.duapps.rec.homepage.rec");
        // rec_visible false with a count of 3 puts the list into its batch-delete state.
        rec.putExtra("rec_visible", false);
        rec.putExtra("extra_batch_count", 3);
        LocalBroadcastManager.getInstance(app).sendBroadcast(rec);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.deleteLy).getVisibility());

        ShadowSettings.setCanDrawOverlays(true);
        // The red dot is rechecked on resume, so pausing and resuming after granting the
        // permission hides it.
        controller.pause().resume();
        assertEquals(View.GONE, redDot.getVisibility());
    }

    @Test
    public void toolsTabBuildsItsPagesAgainWhenItsViewComesBackFromTheBackStack() {
        ShadowSettings.setCanDrawOverlays(true);
        HostActivity host = open().get();
        // The container is the fragment view's parent. Replacing its content with an empty
        // fragment on the back stack drops HomeFragment's view, and popping the back stack creates
        // a new one.
        int containerId = ((View) host.fragment.getView().getParent()).getId();
        host.getSupportFragmentManager().beginTransaction()
                .replace(containerId, new Fragment()).addToBackStack(null).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        host.getSupportFragmentManager().popBackStackImmediate();
        ShadowLooper.idleMainLooper();

        ViewPager pager = host.fragment.getView().findViewById(R.id.durec_view_pager);
        // The recreated pager must again have an adapter with both pages.
        assertNotNull(pager.getAdapter());
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void headsUpGuideShowsTheRecordingButtonsAndItsExitButtonClosesIt() {
        ShadowSettings.setCanDrawOverlays(true);
        open();
        // The guide is added as a window through WindowManager, so it is looked for among the
        // shadow window manager's views.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.duapps.rec.notification.guide.heads.up"));
        ShadowLooper.idleMainLooper();

        WindowManager wm = app.getSystemService(WindowManager.class);
        ViewGroup buttons = null;
        // Keeps the last window root that contains the buttons group.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.findViewById(R.id.buttons) != null) {
                buttons = root.findViewById(R.id.buttons);
            }
        }
        assertNotNull(buttons);
        // Four buttons are expected, and the fourth one closes the guide.
        assertEquals(4, buttons.getChildCount());
        buttons.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper();
        // After the close, no window may still hold the buttons group.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            assertNull(root.findViewById(R.id.buttons));
        }
    }

    @Test
    public void launchAndStopRecorderModules() {
        ShadowSettings.setCanDrawOverlays(true);
        RecorderLauncher.stopApp(app, "all");
        // After everything is stopped, isAllNeeded reports true; after a launch it reports false.
        assertTrue(RecorderLauncher.isAllNeeded());

        RecorderLauncher.launchApp(app, false);
        ShadowLooper.idleMainLooper();

        assertFalse(RecorderLauncher.isAllNeeded());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Launching posts notification 201 and binds a service; stopping cancels the notification
        // again.
        assertNotNull(shadowOf(nm).getNotification(201));
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());

        RecorderLauncher.stopApp(app, "all");
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(201));
        assertTrue(RecorderLauncher.isAllNeeded());
    }
}
