/*
 * Robolectric tests that drive the game tab of the main screen. Before MainActivity is built, each
 * test starts the local content backend and sets the key_game_is_open flag in MMKV. openGameTab
 * drains the main looper and searches the fragment tree for the GameGroupFragment. The tests then
 * post NameHolder events on the default EventBus and read MMKV keys and CacheFlags to check three
 * things: the red dots, the once-a-day limit of the share guide and the one-time VIP tip. find and
 * openGameTab are package-visible so other tests reuse them.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.NameHolder;
import com.quick.gamebox.game.view.tablayout.CustomTabLayout;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cache.flags.CacheFlags;

/** The game tab of MainActivity with its three pages, red dots and share guide. */
@RunWith(RobolectricTestRunner.class)
public class GameTabTest {
    /**
     * Controller of the activity built by open, kept so tearDown can take it through pause, stop
     * and destroy; it stays null in a test that never opens one.
     */
    private ActivityController<MainActivity> main;

    private MainActivity open() {
        // setup() runs the activity through create, start and resume, so its fragments are
        // attached when this returns.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Destroys the activity so its fragments leave the (process-wide) event bus. */
    @After
    public void tearDown() {
        if (main != null) {
            // The lifecycle steps run in their normal order, so each fragment sees pause and stop
            // before destroy.
            main.pause().stop().destroy();
        }
    }


    @Before
    public void setUp() {
        // The backend is started before any activity exists, so requests made while MainActivity
        // is created reach it.
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    /**
     * Depth-first search. Each fragment of this manager is tested in turn, and for an added
     * fragment its child manager is searched before the next sibling. The first instance of type
     * is returned, or null when nothing in the tree matches.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            if (f.isAdded()) {
                T inner = find(f.getChildFragmentManager(), type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    static GameGroupFragment openGameTab(FragmentActivity activity) {
        // Runs the fragment transactions and other work queued on the main looper during setup, so
        // the group fragment is in the tree before the search.
        shadowOf(Looper.getMainLooper()).idle();
        GameGroupFragment group = find(activity.getSupportFragmentManager(), GameGroupFragment.class);
        assertNotNull("game tab is in MainActivity", group);
        return group;
    }

    @Test
    public void gameTabHasThreePagesAndAVisitClearsTheRedDot() {
        MainActivity activity = open();
        GameGroupFragment group = openGameTab(activity);

        ViewPager pager = group.getView().findViewById(R.id.game_group_pager);
        // The pager holds exactly three pages.
        assertEquals(3, pager.getAdapter().getCount());
        CustomTabLayout tabs = group.getView().findViewById(R.id.game_group_title);
        // Tab 1 holds the casual-game red dot and tab 0 the cloud one. On a fresh start the casual
        // dot is expected to show and the cloud dot not.
        View casualDot = tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_text_red);
        View cloudDot = tabs.getTabAt(0).getCustomView().findViewById(R.id.tab_text_red);
        assertEquals(View.VISIBLE, casualDot.getVisibility());
        assertTrue(cloudDot.getVisibility() != View.VISIBLE);
        // the tab strip sits above its pages
        int[] strip = new int[2];
        int[] pages = new int[2];
        tabs.getLocationInWindow(strip);
        pager.getLocationInWindow(pages);
        // The positive-height check keeps a collapsed strip from passing. The strip's bottom edge
        // must not go below the pager's top edge in window coordinates.
        assertTrue(tabs.getHeight() > 0 && strip[1] + tabs.getHeight() <= pages[1]);

        // Selecting page 1 and draining the looper lets the page change run. It hides the casual
        // dot and sets red_point_casual_game, while red_point_smal_game stays unset because that
        // page was never visited.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, casualDot.getVisibility());
        assertTrue(CacheFlags.isSet("red_point_casual_game"));
        assertFalse(CacheFlags.isSet("red_point_smal_game"));
    }

    @Test
    public void shareGuideShowsAtMostThreeTimesOncePerDay() {
        MainActivity activity = open();
        openGameTab(activity);
        MMKV kv = MMKV.defaultMMKV();

        // Counted through the guide's own counter, so a guide added to any activity counts.
        for (int day = 0; day < 5; day++) {
            // Guide count before this round's two posts.
            int before = kv.getInt("share_guide_show_local_count", 0);
            // twice the same day: at most the first may show
            for (int i = 0; i < 2; i++) {
                // The fragment tagged showGuide is removed before each post, so any new showing
                // must add a fresh guide fragment.
                removeGuide(activity);
                // A NameHolder with no package set is the event that makes the app consider
                // showing the guide.
                EventBus.getDefault().post(new NameHolder());
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("at most one showing a day", kv.getInt("share_guide_show_local_count", 0) - before <= 1);
            // a day passes
            kv.putLong("share_guide_show_last_time", kv.getLong("share_guide_show_last_time", 0L) - 25 * 3600000L);
        }
        // Five rounds with at most one showing each end at exactly 3. This proves both the per-day
        // limit and the cap of three, and the have-shown-all flag must then be set.
        assertEquals(3, kv.getInt("share_guide_show_local_count", 0));
        assertTrue(kv.getBoolean("share_guide_have_show_all", false));
    }

    private static void removeGuide(FragmentActivity activity) {
        // commitNow removes the guide synchronously, so it is gone before the next event is
        // posted.
        Fragment guide = activity.getSupportFragmentManager().findFragmentByTag("showGuide");
        if (guide != null) {
            activity.getSupportFragmentManager().beginTransaction().remove(guide).commitNow();
        }
    }
    @Test
    public void afterACloudGameTheVipTipShowsOnceForAReceivedCard() {
        MainActivity activity = open();
        openGameTab(activity);
        MMKV kv = MMKV.defaultMMKV();
        // Starting state: a VIP card has been received and the tip has not been shown yet.
        kv.encode("KEY_RECEIVE_VIP", true);
        kv.encode("KEY_CHEERINGTIPS_DIALOG_SHOW", false);

        for (int i = 0; i < 2; i++) {
            // The latest dialog before the post, kept so a new dialog can be told apart by
            // identity.
            android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            NameHolder ended = new NameHolder();
            ended.setPkg("ClOUDGAME"); // what GameRunningActivity posts when it closes
            EventBus.getDefault().post(ended);
            // Advances the looper clock by 600 ms, so work posted with a delay up to that runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
            android.app.Dialog after = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // First round: a new dialog must show with the acceler_text view of the VIP tip
            // layout, and it is dismissed. Second round: no new dialog, because the show flag is
            // now set.
            if (i == 0) {
                assertTrue("VIP tip shown", after != before && after.isShowing()
                        && after.getWindow().getDecorView().findViewById(R.id.acceler_text) != null);
                after.dismiss();
            } else {
                assertTrue("shown only once", after == before);
            }
        }
        // Showing the tip stored the flag that keeps it from showing again.
        assertTrue(kv.decodeBool("KEY_CHEERINGTIPS_DIALOG_SHOW", false));
    }
}
