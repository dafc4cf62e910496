/*
 * Drives MainActivity under Robolectric against the content server that ContentBackend starts, and
 * checks the game tab's two pages: the cloud grid with its rows stored as type 1, the casual list
 * with its rows stored as type 2, and a refresh whose reply lands after the game tabs are switched
 * off. setUp turns the game tabs on in MMKV before any test opens its activity through open(), and
 * tearDown destroys that activity after each test. Stored rows are read from GameDataDaoManager
 * through Waits.offMain, and the on-screen counts come from the RecyclerView adapters.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.holder2.EmptyMarker;
import com.quick.gamebox.game.model.Apps;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import servers.GameContentServer;

/** The cloud game grid and the casual list, from the backend into Room. */
@RunWith(RobolectricTestRunner.class)
public class GameListsTest {
    /**
     * Set by open() and read by tearDown; it stays null in a test that never opens the activity,
     * which is why tearDown checks it.
     */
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

    /**
     * Shared by the whole run, so a test that edits its lists in place must undo the edit before
     * it ends, as the refresh test does in its finally block.
     */
    private GameContentServer server;

    @Before
    public void setUp() {
        server = ContentBackend.start();
        // Written before open() so the activity is built with the game tabs on; the refresh test
        // turns the flag off partway through.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    @Test
    public void cloudListFillsTheGridAndIsStoredAsTypeOne() {
        MainActivity activity = open();
        GameGroupFragment group = GameTabTest.openGameTab(activity);
        GameFragment cloud = GameTabTest.find(group.getChildFragmentManager(), GameFragment.class);
        RecyclerView grid = cloud.getView().findViewById(R.id.game_list);

        Waits.until("cloud games in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 6);
        // At least six type 1 rows must reach Room, the same floor as the grid count above.
        Waits.until("cloud games stored", () -> Waits.offMain(() -> GameDataDaoManager.getInstance().getAppsByType(1)).size() >= 6);
        List<Apps> stored = Waits.offMain(() -> GameDataDaoManager.getInstance().getAppsByType(1));
        // Checks the cloud type field of a stored row, not only the type used to query for it.
        assertEquals(1, stored.get(0).getCloudType());
        // after the cloud list, the casual block is fetched once and stored as type 2
        Waits.until("casual games stored", () -> Waits.offMain(() -> GameDataDaoManager.getInstance().getAppsByType(2)).size() >= 4);
    }

    @Test
    public void aRefreshAnsweredAfterTheGameTabIsGoneLeavesTheOldGridAlone() throws Exception {
        MainActivity activity = open();
        GameGroupFragment group = GameTabTest.openGameTab(activity);
        GameFragment cloud = GameTabTest.find(group.getChildFragmentManager(), GameFragment.class);
        RecyclerView grid = cloud.getView().findViewById(R.id.game_list);
        Waits.until("cloud games in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 6);
        // Snapshots of the grid count and the stored count taken before the refresh: afterwards
        // the stored count must grow and the grid count must not.
        int shown = grid.getAdapter().getItemCount();
        int stored = Waits.offMain(() -> GameDataDaoManager.getInstance().getAppsByType(1)).size();

        // a pull to refresh; before its reply the server turns the game tabs off
        server.cloudGroups.get(0).getJSONArray("apps").put(new JSONObject().put("id", 7).put("name", "Cloud Game 7")
                .put("pkg", "com.cloud.game7").put("logo", "").put("cover", "").put("desc", "A cloud game").put("rate", 4.5).put("type", 1));
        try {
            // The request goes out first, and the flag change and the EmptyMarker post come before
            // its reply; idling the main looper applies them, so the page's view is gone by the
            // assert.
            cloud.onRefresh();
            MMKV.defaultMMKV().encode("key_game_is_open", false);
            EventBus.getDefault().post(new EmptyMarker());
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(cloud.getView());

            // The reply still reaches Room: with game 7 added, there are more type 1 rows than the
            // snapshot.
            Waits.until("the reply stored", () -> Waits.offMain(() -> GameDataDaoManager.getInstance().getAppsByType(1)).size() > stored);
            // time for a rebuild of the page's old grid, had the page still taken the reply
            for (int i = 0; i < 25; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The grid kept from the old view still shows its old count; a rebuild from the reply
            // would have raised it by one.
            assertEquals(shown, grid.getAdapter().getItemCount());
        } finally {
            // Drops the entry at index 6, the position the appended game 7 takes when the group
            // starts with six apps.
            server.cloudGroups.get(0).getJSONArray("apps").remove(6);
        }
    }

    @Test
    public void casualPageListsTheCasualGames() {
        MainActivity activity = open();
        GameGroupFragment group = GameTabTest.openGameTab(activity);
        ViewPager pager = group.getView().findViewById(R.id.game_group_pager);
        // Page 1 of the pager is the casual list; idling the main looper lets the pager build that
        // fragment before it is looked up.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        CasUalGameFragment casual = GameTabTest.find(group.getChildFragmentManager(), CasUalGameFragment.class);
        RecyclerView list = casual.getView().findViewById(R.id.casual_game_list);

        // The list must hold at least as many rows as the server's casual games.
        Waits.until("casual games listed", () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= server.casualGames.size());
        List<Apps> stored = Waits.offMain(() -> GameDataDaoManager.getInstance().getAppsByType(2));
        assertTrue(stored.size() >= 4);
    }
}
