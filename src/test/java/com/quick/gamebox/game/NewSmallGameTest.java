/*
 * Robolectric test of the small-game task. It opens the game tab, switches the pager to page 2 so
 * NewSmallGameFragment is created, then reports plays through onSelected. It checks the play
 * counter in EveryDayAdController, the MMKV finish flag, the count of users/addDays requests
 * recorded by the GameBoxServer, and the sticky NameHolder event.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.holder2.NameHolder;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servers.GameBoxServer;

/** H5 games played past the limit count toward the task, which adds one VIP day once. */
@RunWith(RobolectricTestRunner.class)
public class NewSmallGameTest {
    private ActivityController<MainActivity> main;

    private MainActivity open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Destroys the activity so its fragments leave the (process-wide) event bus. */
    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }


    @Before
    public void setUp() {
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    /**
     * Counts recorded requests whose path is users/addDays. The count taken before the plays is
     * subtracted, so only calls made by this test are measured.
     */
    private static long addDaysCalls(GameBoxServer box) {
        return box.getRequests().stream().filter(r -> "users/addDays".equals(r.path)).count();
    }

    @Test
    public void playsPastTheLimitAddOneVipDayOnce() {
        GameBoxServer box = ContentBackend.box();
        MainActivity activity = open();
        GameGroupFragment group = GameTabTest.openGameTab(activity);
        ViewPager pager = group.getView().findViewById(R.id.game_group_pager);
        // Page 2 holds the small-game fragment. Draining the looper lets it be created and its
        // view inflated.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        NewSmallGameFragment small = GameTabTest.find(group.getChildFragmentManager(), NewSmallGameFragment.class);
        assertNotNull(small.getView());

        long before = addDaysCalls(box);
        // Play limit in seconds. A play of exactly limit seconds must not count; limit + 1 does.
        int limit = EveryDayAdController.getPlayDurationSeconds();
        small.onSelected("g1", limit); // not past the limit: nothing counts
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, EveryDayAdController.getSmallGameTimes());

        // Runs two plays beyond the daily total, so plays after the task is done are shown not to
        // add a second VIP day.
        for (int i = 0; i < EveryDayAdController.getSmallGameTotal() + 2; i++) {
            small.onSelected("g1", limit + 1);
            if (EveryDayAdController.isSmallTooMany()) {
                // Once the count is reached, the reward arrives asynchronously. The loop waits for
                // the finish flag before the next play.
                Waits.until("VIP day added", () -> MMKV.defaultMMKV().getBoolean("KEY_TASK_SMALL_GAME_FINISH_TODAYDAY", false));
            }
        }
        assertTrue(MMKV.defaultMMKV().getBoolean("KEY_TASK_SMALL_GAME_FINISH_TODAYDAY", false));
        // Exactly one users/addDays call in total, however many plays passed the limit.
        assertEquals(1, addDaysCalls(box) - before);
        // The last sticky NameHolder must carry UPDATETASK as its package.
        NameHolder task = EventBus.getDefault().getStickyEvent(NameHolder.class);
        assertEquals("UPDATETASK", task.getPkg());
    }
}
