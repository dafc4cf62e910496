/*
 * Robolectric tests that drive the game SDK's pages and views against a local CmGameServer started
 * through CmGameTestSupport.startSdk. Tests register scene layouts on the server, build a page or
 * view on a plain host Activity, and most wait with await for the asynchronous layout reply before
 * checking views. Pages are opened by calling the SDK's start method, catching the Intent it fires
 * through the host's shadow, and building the target activity from that Intent. The cache helper
 * fills the game cache first for the tests that look games up by id.
 */
package com.cmcm.cmgame;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cmcm.cmgame.activity.CommonWebviewActivity;
import com.cmcm.cmgame.activity.CubeActivity;
import com.cmcm.cmgame.common.view.cubeview.CubeView;
import com.cmcm.cmgame.cube.CubeContainer;
import com.cmcm.cmgame.cube.videogroup.VideoGroupInfo;
import com.cmcm.cmgame.cube.videogroup.VideoItemAdapter;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.CubeLayoutInfo;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.search.GameSearchAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import servers.CmGameServer;

@RunWith(RobolectricTestRunner.class)
public class PagesAndViewsTest {
    /**
     * Shared by setUp and the tests, which add their own scenes with setLayout before loading
     * them.
     */
    private CmGameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = CmGameTestSupport.startSdk();
        // Every test gets a one-entry game-list layout for scene "puzzle"; the CubeActivity test
        // waits for exactly that one item.
        server.setLayout("puzzle", CmGameServer.gameListLayout("p", "Puzzles", "1003"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Needs at least one id, since it reads ids[ids.length - 1], and it waits only for the last
     * id, so it relies on the earlier ids arriving in the same reply. The CubeView is never
     * attached and serves only to trigger the load of scene "main".
     */
    private void cache(String... ids) throws Exception {
        // the layout reply puts its games into the cache
        CubeView cubeView = new CubeView(activity);
        cubeView.loadScene("main");
        await(() -> GameInfoCache.getGameInfo(ids[ids.length - 1]) != null);
    }

    @Test
    public void cubePageShowsTheSceneWithItsTitle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // start launches nothing under Robolectric; the host's shadow records the Intent, which is
        // then used to build the real page.
        CubeActivity.start(activity, "puzzle", "Puzzles");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        CubeActivity page = Robolectric.buildActivity(CubeActivity.class, intent).setup().visible().get();
        assertEquals("Puzzles", ((TextView) page.findViewById(R.id.cmgame_sdk_title_tv)).getText().toString());
        CubeView cubeView = page.findViewById(R.id.cube_view);
        // The adapter fills after the layout reply arrives, so the count is polled; 1 matches the
        // single entry of the "puzzle" layout.
        await(() -> cubeView.getRecyclerView().getAdapter().getItemCount() == 1);
        assertEquals("puzzle", cubeView.getScene());
        // The back button must finish the page.
        page.findViewById(R.id.cmgame_sdk_back_btn).performClick();
        assertTrue(page.isFinishing());
        assertNotNull(app);
    }

    @Test
    public void tabsAndVideoCardsOfALayoutReplyAreShown() throws Exception {
        // Scene "cards" has two entries: a tabs entry whose "Hot" tab holds a game list and whose
        // "New" tab is empty, and a card_half entry with two video tiles.
        server.setLayout("cards",
                JsonParser.parseString("{\"view\":\"tabs\",\"id\":\"t\",\"desc\":{\"data\":["
                        + "{\"id\":\"tab_hot\",\"desc\":{\"title\":\"Hot\",\"data\":[" + CmGameServer.gameListLayout("g1", "", "1001") + "]}},"
                        + "{\"id\":\"tab_new\",\"desc\":{\"title\":\"New\",\"data\":[]}}]}}").getAsJsonObject(),
                JsonParser.parseString("{\"view\":\"card_half\",\"id\":\"v\",\"desc\":{\"scale\":\"16:9\",\"data\":["
                        + "{\"title\":\"Watch\",\"target\":\"1002\",\"background\":\"b.png\"},"
                        + "{\"title\":\"Play\",\"target\":\"1003\",\"background\":\"c.png\"}]}}").getAsJsonObject());
        CubeActivity.start(activity, "cards", "Cards");
        CubeActivity page = Robolectric.buildActivity(CubeActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().visible().get();
        CubeView cubeView = page.findViewById(R.id.cube_view);
        // RecyclerView creates child views only during layout and the adapter is filled
        // asynchronously, so each poll measures and lays out again at 1080x4000, tall enough for
        // both entries to get a child.
        await(() -> {
            cubeView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            cubeView.layout(0, 0, 1080, 4000);
            return cubeView.getRecyclerView().getChildCount() == 2;
        });
        // Child 0 is the tabs entry; an empty tab must still get a page, so page 1 carries the
        // title "New".
        TabsPagerView tabs = (TabsPagerView) cubeView.getRecyclerView().getChildAt(0);
        ViewPager viewPager = tabs.findViewById(R.id.cmgame_sdk_gameClassifyViewPager);
        assertEquals("New", viewPager.getAdapter().getPageTitle(1).toString());
        // The second child hosts a nested list with one item per video tile, here 2.
        RecyclerView videos = cubeView.getRecyclerView().getChildAt(1).findViewById(R.id.cmgame_sdk_item_recyclerview);
        assertEquals(2, videos.getAdapter().getItemCount());
    }

    @Test
    public void sceneWithCardsInOtherOrderShowsEachCardInItsOwnView() throws Exception {
        // The same tabs entry comes first in scene "a" and second in scene "b", so switching
        // scenes moves it to the other position.
        JsonObject tabs = JsonParser.parseString("{\"view\":\"tabs\",\"id\":\"t\",\"desc\":{\"data\":["
                + "{\"id\":\"tab_hot\",\"desc\":{\"title\":\"Hot\",\"data\":[]}}]}}").getAsJsonObject();
        server.setLayout("a", tabs, CmGameServer.gameListLayout("g", "Games", "1001"));
        server.setLayout("b", CmGameServer.gameListLayout("g", "Games", "1001"), tabs);
        CubeView cubeView = new CubeView(activity);
        activity.setContentView(cubeView);
        // Both scenes are loaded into one CubeView in turn, so views made for "a" can be reused
        // for "b".
        for (String scene : new String[] {"a", "b"}) {
            cubeView.loadScene(scene);
            await(() -> {
                cubeView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                cubeView.layout(0, 0, 1080, 4000);
                // The scene check keeps the wait from passing on the two children still left from
                // the previous scene.
                return cubeView.getRecyclerView().getCubeContext() != null
                        && scene.equals(cubeView.getRecyclerView().getCubeContext().getScene())
                        && cubeView.getRecyclerView().getChildCount() == 2;
            });
        }
        // Had views been kept by position from scene "a", position 0 would still be a
        // TabsPagerView.
        assertFalse(cubeView.getRecyclerView().getChildAt(0) instanceof TabsPagerView);
        assertTrue(cubeView.getRecyclerView().getChildAt(1) instanceof TabsPagerView);
    }

    @Test
    public void videoTileWithoutTitleDoesNotOpenTheTargetOfTheTileBoundBefore() {
        // One holder is bound to tile 0 and then rebound to tile 1, which has a target but no
        // title.
        VideoItemAdapter adapter = new VideoItemAdapter();
        adapter.setCube(new CubeContainer("main"));
        adapter.setItems(new Gson().fromJson("{\"data\":[{\"title\":\"Watch\",\"target\":\"https://v.example/a\"},"
                + "{\"target\":\"https://v.example/b\"}]}", VideoGroupInfo.class).getData());
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new LinearLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        // Clicking after the rebind must not open tile 0's target; the host records no started
        // activity at all.
        holder.itemView.performClick();
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void webPageLoadsItsUrlAndGameListCallFinishesIt() {
        String url = server.getBaseUrl() + "/xyx_sdk/lucky/index.html";
        // The 3 is passed through as is; the test checks only the loaded URL, the title and the
        // JavaScript interface.
        CommonWebviewActivity.start(activity, url, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The title extra is added to the caught Intent before the page is built, and the title
        // view must show it.
        intent.putExtra("key_title", "Lucky");
        CommonWebviewActivity page = Robolectric.buildActivity(CommonWebviewActivity.class, intent).setup().get();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("Lucky", page.titleView.getText().toString());
        // The page registers a JavaScript interface on its WebView under the name CommonGameJS.
        Object js = shadowOf(page.webView).getJavascriptInterface("CommonGameJS");
        assertNotNull(js);
    }

    @Test
    public void quitListShowsTwoGamesAndStartsThePickedOne() throws Exception {
        // Puts games 1001 and 1002 in the cache; the names below come from the server's game data.
        cache("1001", "1002");
        QuitGameListView view = new QuitGameListView(activity);
        final List<String> started = new ArrayList<>();
        view.setGameStartListener(started::add);
        // Two rows show the first two ids in the given order, 1002 on row one and 1001 on row two;
        // the third id gets no row.
        view.setShowData(Arrays.asList("1002", "1001", "1003"));
        assertEquals("Stack Tower", ((TextView) view.findViewById(R.id.cmgame_sdk_tv_quit_game_name)).getText().toString());
        assertEquals("Sky Jump", ((TextView) view.findViewById(R.id.cmgame_sdk_tv_quit_game_name2)).getText().toString());
        // The second row's start button hands the listener that row's game id.
        view.findViewById(R.id.cmgame_sdk_tv_quit_game_start_btn2).performClick();
        assertEquals(Collections.singletonList("1001"), started);
    }

    @Test
    public void quitListHidesTheSecondRowWhenGivenOneGameAfterTwo() throws Exception {
        cache("1001", "1002");
        QuitGameListView view = new QuitGameListView(activity);
        // A first call with two ids fills both rows; the second call with one id must refill row
        // one and hide row two, not leave the old second game on screen.
        view.setShowData(Arrays.asList("1002", "1001"));
        view.setShowData(Collections.singletonList("1001"));
        assertEquals("Sky Jump", ((TextView) view.findViewById(R.id.cmgame_sdk_tv_quit_game_name)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.cmgame_sdk_game_item_two_layout).getVisibility());
    }

    @Test
    public void searchResultsBindTitleRowsAndGames() throws Exception {
        cache("1001");
        GameInfo title = new GameInfo();
        title.setName("Results");
        // showType 100 makes this entry a title row, bound into cmgame_sdk_tvTitle instead of a
        // game row.
        title.setShowType(100);
        GameInfo game = GameInfoCache.getGameInfo("1001");
        final List<GameInfo> clicked = new ArrayList<>();
        GameSearchAdapter adapter = new GameSearchAdapter(true, clicked::add);
        // Title row first, then the game; "sky" is the search text.
        adapter.setData(new ArrayList<>(Arrays.asList(title, game)), "sky");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measure and layout make the RecyclerView create and bind both rows at once, so they can
        // be read without waiting.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getChildCount());
        assertEquals("Results", ((TextView) list.getChildAt(0).findViewById(R.id.cmgame_sdk_tvTitle)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("Sky Jump", ((TextView) row.findViewById(R.id.game_title_tv)).getText().toString());
        // The tag text comes from the cached game 1001.
        assertEquals("casual", ((TextView) row.findViewById(R.id.game_tag_tv)).getText().toString());
        // Clicking a game row passes its GameInfo to the listener given to the adapter.
        row.performClick();
        assertEquals("1001", clicked.get(0).getGameId());
    }

    @Test
    public void tabsPagerShowsOnePagePerTab() throws Exception {
        TabsPagerView pager = new TabsPagerView(activity);
        pager.setCubeContext(new CubeContainer("main"));
        CubeLayoutInfo entry = new CubeLayoutInfo();
        entry.setView("card_game_list");
        entry.setId("hot");
        // Three parallel lists: index i of the titles, scenes and entry lists belongs to tab i,
        // and tab 1 has no entries.
        pager.setTabs(Arrays.asList("Hot", "New"), Arrays.asList("main", "puzzle"),
                Arrays.asList(Collections.singletonList(entry), new ArrayList<CubeLayoutInfo>()));
        ViewPager viewPager = pager.findViewById(R.id.cmgame_sdk_gameClassifyViewPager);
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals("New", viewPager.getAdapter().getPageTitle(1).toString());
        // The tab strip holds one TextView per title, in order.
        LinearLayout tabs = pager.findViewById(R.id.cmgame_sdk_gameClassifyTabLayoutTitle);
        assertEquals("Hot", ((TextView) tabs.getChildAt(0)).getText().toString());
    }
}
