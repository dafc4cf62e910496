/*
 * UI tests for MainActivity's find tab and its strategy subtab, run against ContentBackend and the
 * shell's server. openFindTab starts MainActivity with splashAdIsShow and clicks the second
 * bottom-navigation item. openStrategyTab goes on to the third page of the find pager, and child
 * picks a fragment by type. Feed tests add uniquely titled videos, call the refresh and load-more
 * listeners that SmartRefreshLayout keeps in private fields (read through reflection), and poll
 * the adapter until its items change. The controller field keeps the started activity so tearDown
 * can destroy it.
 */
package com.quick.gamebox.find;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindFeedTest {
    /**
     * Set by openFindTab or by a test; stays null when no MainActivity is started, which tearDown
     * checks.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // the video feeds are answered by the content stand-in behind the shell's server
        ContentBackend.start();
        ShellTestSupport.clearMmkv();
        // The game switch is stored on before MainActivity starts.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    @After
    public void tearDown() {
        // destroyed so it leaves the EventBus
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Linear scan by title: true at the first match, false for an empty adapter.
     */
    private static boolean lists(VideoListAdapter adapter, String title) {
        for (VideoModel video : adapter.getItems()) {
            if (title.equals(video.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void findTab_recommendFeedListsTheNewestVideo() throws Exception {
        // nanoTime keeps the title unique in the backend that all tests share.
        String title = "find-feed-" + System.nanoTime();
        ContentBackend.start().addVideo(title, "http://127.0.0.1:9/v.mp4", "");

        openFindTab();

        RecyclerView list = controller.get().findViewById(R.id.list_item_recycler);
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        assertTrue(ShellTestSupport.waitFor(() -> lists(adapter, title)));

        // Load more twice: each asks for the next page, so no video is listed twice.
        for (int i = 0; i < 25; i++) {
            ContentBackend.start().addVideo(title + "-" + i, "http://127.0.0.1:9/v.mp4", "");
        }
        View parent = list;
        while (!(parent instanceof SmartRefreshLayout)) {
            parent = (View) parent.getParent();
        }
        SmartRefreshLayout refresh = (SmartRefreshLayout) parent;
        ((OnRefreshListener) listener(refresh, "mRefreshListener")).onRefresh(refresh);
        assertTrue(ShellTestSupport.waitFor(() -> lists(adapter, title + "-24") && !lists(adapter, title)));
        for (int page = 2; page <= 3; page++) {
            // The size is read inside the loop, so each page must add items of its own.
            int before = adapter.getItems().size();
            ((OnLoadMoreListener) listener(refresh, "mLoadMoreListener")).onLoadMore(refresh);
            assertTrue(ShellTestSupport.waitFor(() -> adapter.getItems().size() > before));
        }
        assertTrue("page 3 reached", lists(adapter, title));
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (VideoModel video : adapter.getItems()) {
            // Items of type "ad" are exempt; every other item's id must be new to the set.
            assertTrue("listed once: " + video.getTitle(), "ad".equals(video.getType()) || ids.add(video.getId()));
        }
    }

    @Test
    public void findTab_tappedAgainWhileShown_reloadsTheFeed() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("splashAdIsShow", true)).setup();
        // Child 1 of the bottom navigation is the find tab; clicking it again is what the test
        // checks.
        View findTab = ((LinearLayout) controller.get().findViewById(R.id.layout_bottom_navigation)).getChildAt(1);
        findTab.performClick();
        VideoListAdapter adapter = (VideoListAdapter) ((RecyclerView) controller.get().findViewById(R.id.list_item_recycler)).getAdapter();
        assertTrue(ShellTestSupport.waitFor(() -> adapter.getItems().size() > 0));
        String title = "re-tap-" + System.nanoTime();
        ContentBackend.start().addVideo(title, "http://127.0.0.1:9/v.mp4", "");
        servers.GameBoxServer box = ShellTestSupport.server();
        // Counting recommend requests before the second tap proves that the reload sends a new
        // request.
        long before = recommendRequests(box);

        findTab.performClick();
        assertTrue(ShellTestSupport.waitFor(() -> lists(adapter, title) && recommendRequests(box) > before));
    }

    @Test
    public void followTab_loadMoreWhileLoggedOut_asksForTheNextRecommendPage() throws Exception {
        // Videos are added before the tab opens, so the logged-out follow feed can have a further
        // recommend page to load.
        for (int i = 0; i < 25; i++) {
            ContentBackend.start().addVideo("follow-feed-" + i, "http://127.0.0.1:9/v.mp4", "");
        }
        FindGroupFragment find = openFindTab();
        com.quick.gamebox.tabfragment.AttentionFragment follow = child(find.getChildFragmentManager(), com.quick.gamebox.tabfragment.AttentionFragment.class);
        RecyclerView list = follow.getView().findViewById(R.id.list_item_recycler);
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        assertTrue(ShellTestSupport.waitFor(() -> adapter.getItems().size() > 0));

        View parent = list;
        while (!(parent instanceof SmartRefreshLayout)) {
            parent = (View) parent.getParent();
        }
        int before = adapter.getItems().size();
        ((OnLoadMoreListener) listener((SmartRefreshLayout) parent, "mLoadMoreListener")).onLoadMore((SmartRefreshLayout) parent);
        assertTrue(ShellTestSupport.waitFor(() -> adapter.getItems().size() > before));
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (VideoModel video : adapter.getItems()) {
            // Here ads get no exemption: every listed id must be unique.
            assertTrue("listed once: " + video.getTitle(), ids.add(video.getId()));
        }
    }

    /** Starts the main screen and taps the find tab, as a user does. */
    private FindGroupFragment openFindTab() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("splashAdIsShow", true)).setup();
        MainActivity activity = controller.get();
        ((LinearLayout) activity.findViewById(R.id.layout_bottom_navigation)).getChildAt(1).performClick();
        // Idling the main looper runs the pending fragment transactions, so the find fragment is
        // there to look up.
        shadowOf(Looper.getMainLooper()).idle();
        return child(activity.getSupportFragmentManager(), FindGroupFragment.class);
    }

    private SortGroupFragment openStrategyTab() {
        FindGroupFragment find = openFindTab();
        ((ViewPager) find.getView().findViewById(R.id.game_group_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return child(find.getChildFragmentManager(), SortGroupFragment.class);
    }

    @Test
    public void strategyTab_withoutGames_pullAndLoadMoreJustStop() throws Exception {
        // No raiders_game_ids are stored, so refresh and load more must end without adding rows.
        RecommendFragment recommend = child(openStrategyTab().getChildFragmentManager(), RecommendFragment.class);
        SmartRefreshLayout refresh = recommend.getView().findViewById(R.id.refreshLayout);
        ((OnRefreshListener) listener(refresh, "mRefreshListener")).onRefresh(refresh);
        ((OnLoadMoreListener) listener(refresh, "mLoadMoreListener")).onLoadMore(refresh);
        assertEquals(0, ((RecyclerView) recommend.getView().findViewById(R.id.mRv)).getAdapter().getItemCount());
    }

    @Test
    public void strategyTab_retryTappedWhileOnline_keepsOneTabAGame() throws Exception {
        // JSON arrays of game ids and titles in MMKV decide which game tabs the strategy tab
        // builds.
        MMKV.defaultMMKV().encode("raiders_game_ids", "[\"g1\"]");
        MMKV.defaultMMKV().encode("raiders_game_titles", "[\"Game\"]");
        SortGroupFragment strategy = openStrategyTab();
        // The retry view is private, so reflection reaches it in order to click it.
        java.lang.reflect.Field retry = SortGroupFragment.class.getDeclaredField("noNetView");
        retry.setAccessible(true);
        ((View) retry.get(strategy)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager games = strategy.getView().findViewById(R.id.game_group_pager);
        // The test expects one leading tab plus one tab for each stored game id, 1 + 1 = 2.
        assertEquals("推荐 and one tab a game", 2, games.getAdapter().getCount());
    }

    @Test
    public void strategyArticle_withAnImageThatFailsToLoad_isStillShown() throws Exception {
        // The image URL points at port 9 on localhost so that it fails to load; the article text
        // must still reach the WebView.
        String id = ShellTestSupport.server().addArticle("g1", "broken-image",
                "<p>boss tips</p><img src=\"http://127.0.0.1:9/missing.png\">").optString("id");
        RaiderDetialActivity detail = Robolectric.buildActivity(RaiderDetialActivity.class,
                new Intent().putExtra("ARTID", id)).setup().get();
        try {
            WebView page = detail.findViewById(R.id.web_view);
            assertTrue(ShellTestSupport.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null
                    && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("boss tips")));
        } finally {
            // The detail activity is finished even when the assertion fails.
            detail.finish();
        }
    }

    private static long recommendRequests(servers.GameBoxServer box) {
        // Counts every recorded request whose path is exactly videos/recommend.
        return box.getRequests().stream().filter(r -> r.path.equals("videos/recommend")).count();
    }

    /** The listener the page set on its refresh layout (the layout keeps it without a getter). */
    private static Object listener(SmartRefreshLayout layout, String field) throws Exception {
        // The field is looked up on SmartRefreshLayout itself; a missing field throws
        // NoSuchFieldException out of the test.
        java.lang.reflect.Field f = SmartRefreshLayout.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(layout);
    }

    /**
     * Searches only the fragments held directly by this manager and returns the first one of the
     * type; throws AssertionError when none matches.
     */
    private static <T> T child(androidx.fragment.app.FragmentManager manager, Class<T> type) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void strategyTab_listsTheGamesArticles_andOpensOne() throws Exception {
        // A fresh game id keeps this article apart from the others on the server.
        String gameId = "g" + System.nanoTime();
        String title = "strategy-" + gameId;
        ShellTestSupport.server().addArticle(gameId, title, "<p>boss tips</p>");
        MMKV.defaultMMKV().encode("raiders_game_ids", "[\"" + gameId + "\"]");
        MMKV.defaultMMKV().encode("raiders_game_titles", "[\"Game\"]");

        SortGroupFragment strategy = openStrategyTab();
        ViewPager games = strategy.getView().findViewById(R.id.game_group_pager);
        assertEquals("推荐 and one tab a game", 2, games.getAdapter().getCount());
        assertEquals("Game", games.getAdapter().getPageTitle(1));
        RecommendFragment recommend = child(strategy.getChildFragmentManager(), RecommendFragment.class);
        RecyclerView list = recommend.getView().findViewById(R.id.mRv);
        assertTrue(ShellTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1));

        // Measure and layout make the RecyclerView create its view holders; without them the
        // lookup for position 0 returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(title, ((TextView) row.itemView.findViewById(R.id.title_tv)).getText().toString());
        row.itemView.performClick();
        // The row click starts the activity from MainActivity; the detail screen is then built
        // from that same intent.
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RaiderDetialActivity.class.getName(), open.getComponent().getClassName());

        RaiderDetialActivity detail = Robolectric.buildActivity(RaiderDetialActivity.class, open).setup().get();
        try {
            assertTrue(ShellTestSupport.waitFor(() -> title.equals(((TextView) detail.findViewById(R.id.title_tv)).getText().toString())));
            WebView page = detail.findViewById(R.id.web_view);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("boss tips"));
        } finally {
            detail.finish();
        }
    }
}
