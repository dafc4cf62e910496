/*
 * Seeds three stored games and two CMS hot words, then drives GameSearchActivity through its
 * input, its result list, the no-data notice, the hot list and the search history. seed runs
 * before each test: it starts the shared backend, writes the hot words into the CMS prefs under
 * HOT_SEARCH, and saves the games through the DAO. tearDown removes the hot words again. Result
 * counts come from the list's adapter, and a clicked result is judged by the intent it starts.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.dialog.PrefsStore;
import com.quick.gamebox.game.model.Apps;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search over the stored games, the no-data notice, a result opening its game, hot words and the history. */
@RunWith(RobolectricTestRunner.class)
public class GameSearchTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();

    /**
     * The id is the package's hashCode, so each package gives one fixed id each time seed runs.
     */
    private static Apps app(String name, String pkg, int type) {
        Apps a = new Apps();
        a.setId(pkg.hashCode());
        a.setName(name);
        a.setPkg(pkg);
        a.setType(type);
        return a;
    }

    @Before
    public void seed() throws Exception {
        ContentBackend.start();
        // hot words as the CMS keeps them (icons on 127.0.0.1 only)
        com.quick.gamebox.cms.HotSearchConfig.getInstance();
        org.json.JSONArray hot = new org.json.JSONArray();
        for (String name : new String[]{"Racing Star", "Chess"}) {
            // The package ends in the name's length, giving com.hot.11 for "Racing Star" and
            // com.hot.5 for "Chess"; the type is written as the string "1".
            hot.put(new org.json.JSONObject().put("id", name.hashCode()).put("name", name).put("pkg", "com.hot." + name.length())
                    .put("type", "1").put("logo", ""));
        }
        // commit writes at once, so the hot words are in place before any activity is built.
        com.quick.gamebox.cms.CmsManagerBase.prefs.edit().putString(com.quick.gamebox.cms.CmsChannel.HOT_SEARCH,
                new org.json.JSONObject().put("apps", hot).toString()).commit();
        Waits.offMain(() -> {
            GameDataDaoManager.getInstance().saveAll(Arrays.asList(
                    app("Racing Star", "com.race.star", 1), app("Racing Kart", "com.race.kart", 2), app("Chess", "com.chess", 1)));
            return null;
        });
    }

    @After
    public void tearDown() {
        com.quick.gamebox.cms.CmsManagerBase.prefs.edit().remove(com.quick.gamebox.cms.CmsChannel.HOT_SEARCH).commit();
    }

    @Test
    public void typingShowsMatchesAndAResultOpensItsGame() {
        GameSearchActivity activity = opened.track(Robolectric.buildActivity(GameSearchActivity.class).setup()).get();
        EditText input = activity.findViewById(R.id.search_input);
        RecyclerView results = activity.findViewById(R.id.search_result_list);
        View noData = activity.findViewById(R.id.nodata_notice);

        // The lowercase query finds the capitalised names, so matching ignores case.
        input.setText("racing");
        Waits.until("two results", () -> results.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_content).getVisibility());

        input.setText("zzz");
        Waits.until("no-data notice", () -> noData.getVisibility() == View.VISIBLE);

        input.setText("chess");
        Waits.until("one result", () -> results.getAdapter().getItemCount() == 1);
        // Without a measure and a layout the list has no view holders, and
        // findViewHolderForAdapterPosition would return null.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GameRunningActivity.class.getName(), started.getComponent().getClassName());
    }
    @Test
    public void aSearchWithoutResultShowsTheNoticeInsteadOfEarlierRows() {
        GameSearchActivity activity = opened.track(Robolectric.buildActivity(GameSearchActivity.class).setup()).get();
        EditText input = activity.findViewById(R.id.search_input);
        RecyclerView results = activity.findViewById(R.id.search_result_list);
        android.widget.TextView noData = activity.findViewById(R.id.nodata_notice);
        input.setText("racing");
        Waits.until("two results", () -> results.getAdapter().getItemCount() == 2);

        // Extending a query that had two results to one that has none must empty the list, not
        // leave the earlier rows.
        input.setText("racingzzz");
        Waits.until("no-data notice", noData::isShown);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.search_nodata_notice), noData.getText().toString());
    }
    @Test
    public void hotWordsShowAndAClickedResultLeadsAHistoryOfTwenty() {
        // The same store name and "SEARCH" key the activity reads, filled before the activity is
        // built so it starts with 20 entries.
        PrefsStore store = new PrefsStore(RuntimeEnvironment.getApplication(), "search_content");
        List<String> old = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            old.add("old game " + i);
        }
        store.put("SEARCH", new com.google.gson.Gson().toJson(old));
        GameSearchActivity activity = opened.track(Robolectric.buildActivity(GameSearchActivity.class).setup()).get();
        RecyclerView hot = activity.findViewById(R.id.search_hot_list);
        // One row for each of the two seeded hot words.
        assertEquals(2, hot.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_histroy_group).getVisibility());

        EditText input = activity.findViewById(R.id.search_input);
        RecyclerView results = activity.findViewById(R.id.search_result_list);
        input.setText("racing star");
        Waits.until("one result", () -> results.getAdapter().getItemCount() == 1);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The clicked "Racing Star" goes to the front of a full list of 20: "old game 19" is
        // dropped, and "old game 18" moves to the last slot, index 19.
        List<String> history = store.getList("SEARCH");
        assertEquals(20, history.size());
        assertEquals("Racing Star", history.get(0));
        assertEquals("old game 18", history.get(19));

        // clearing asks first, then empties it
        activity.findViewById(R.id.search_delete_history).performClick();
        // The confirm button of the dialog that asks first; only after it does the history group
        // hide.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.sure_btn).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.search_histroy_group).getVisibility());
        // Cleared history may read back as null or as an empty list; either passes.
        assertTrue(store.getList("SEARCH") == null || store.getList("SEARCH").isEmpty());
    }
}
