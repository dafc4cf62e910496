/*
 * Robolectric tests for the video feed on MainActivity's find tab and the attention feed beside
 * it. Each test builds MainActivity, clicks tab 1, finds the feed's RecyclerView by searching the
 * fragment tree with listOf, and waits on the main looper until rows appear. Clicks on a row's
 * avatar, play, share and follow controls are checked through the next started intent, the latest
 * toast, the adapter's VideoModel items and the requests the box server recorded. setUp turns
 * key_game_is_open on in MMKV, and tearDown shuts MainActivity down if a test built it.
 */
package com.quick.gamebox.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.base.fragmentpager.FragmentViewPager;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.tabfragment.AttentionFragment;
import com.quick.gamebox.tabfragment.FindFragment;
import com.quick.gamebox.up.UpDetailActivity;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** The video feed of the find tab; a row's avatar opens its author, "play" opens its game, share and follow act. */
@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Idles the main looper and sleeps 20 ms between checks, for up to ten seconds. An interrupt
     * propagates to the test, and the final assert names what was awaited.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static Intent nextStarted() {
        // Reading from the application's shadow, rather than one activity's, covers starts made
        // through any context of the app.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void feedRowsOpenTheAuthorAndTheGame() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // the find tab (second, after the game tab)
        ((FragmentViewPager) main.get().findViewById(R.id.fragment_viewpager)).getTabButton(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the lambda passed to waitFor store the found list, since a
        // captured local must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // The fragment may not be attached yet, so the search is repeated on each poll until it
        // finds a list with laid-out children.
        waitFor("video rows", () -> (list[0] = listOf(main.get().getSupportFragmentManager(), FindFragment.class)) != null
                && list[0].getChildCount() > 0);
        VideoModel first = ((VideoListAdapter) list[0].getAdapter()).getItems().get(0);
        View row = list[0].getChildAt(0);
        // Draining the queue here means the next nextStarted call returns the intent the avatar
        // click starts.
        while (nextStarted() != null) {
            // earlier starts (permission prompts) are not ours
        }

        row.findViewById(R.id.userIcon).performClick();
        Intent author = nextStarted();
        assertEquals(UpDetailActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(first.getUserId(), author.getStringExtra("userId"));

        // A game played before is known to the box (MainActivity stores it on return).
        GameInfo game = new GameInfo();
        // gid 77 is an arbitrary marker. Its pkgName matches the first video, and the assertions
        // check that the same gid comes back in the extra.game parcelable of the started game.
        game.gid = 77;
        game.name = "Cloud Game";
        game.pkgName = first.getPackageName();
        GameBoxManager.getInstance(RuntimeEnvironment.getApplication()).updateGameInfo(game);
        row.findViewById(R.id.paly_text).performClick();
        Intent[] play = new Intent[1];
        // The start may come after posted work, so nextStarted is polled until an intent appears,
        // and play[0] keeps it once found.
        waitFor("the game starts", () -> play[0] != null || (play[0] = nextStarted()) != null);
        assertEquals(GameRunningActivity.class.getName(), play[0].getComponent().getClassName());
        assertEquals(77, ((GameInfo) play[0].getParcelableExtra("extra.game")).gid);
    }

    /** The video list of the find tab's page of this type (its pages are all laid out side by side). */
    private static RecyclerView listOf(androidx.fragment.app.FragmentManager fm, Class<?> page) {
        for (androidx.fragment.app.Fragment f : fm.getFragments()) {
            // A fragment of the wanted class with a view yields its list. Any other added fragment
            // is searched through its child fragments, depth first, and fragments not added are
            // skipped. The first list found in fragment order is returned, or null if there is
            // none.
            RecyclerView list = page.isInstance(f) && f.getView() != null ? f.getView().findViewById(R.id.list_item_recycler)
                    : f.isAdded() ? listOf(f.getChildFragmentManager(), page) : null;
            if (list != null) {
                return list;
            }
        }
        return null;
    }
    /**
     * Builds MainActivity into the main field, opens tab 1, and returns the find page's list once
     * it has children.
     */
    private RecyclerView openFeed() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((FragmentViewPager) main.get().findViewById(R.id.fragment_viewpager)).getTabButton(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView[] list = new RecyclerView[1];
        waitFor("video rows", () -> (list[0] = listOf(main.get().getSupportFragmentManager(), FindFragment.class)) != null
                && list[0].getChildCount() > 0);
        return list[0];
    }

    @Test
    public void aRowSharesItsVideoAndFollowsItsAuthor() throws Exception {
        // the newest video, by an author the backend knows
        org.json.JSONObject author = ContentBackend.box().addUser("token-feed-" + System.nanoTime(), "Feed Author");
        String authorId = author.getString("userId");
        servers.GameContentServer content = ContentBackend.start();
        content.users.put(authorId, new org.json.JSONObject().put("userId", authorId).put("userName", "Feed Author")
                .put("avatar", "").put("sex", "1"));
        org.json.JSONObject video = content.addVideo("Feed clip", "http://127.0.0.1/videos/feed.mp4", authorId);
        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            RecyclerView list = openFeed();
            VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
            assertEquals(video.getInt("id"), adapter.getItems().get(0).getId());
            View row = list.getChildAt(0);

            // share: the share panel, then a share to WeChat (not installed here)
            row.findViewById(R.id.more_img).performClick();
            android.app.Dialog share = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            share.getWindow().getDecorView().findViewById(R.id.wx_view).performClick();
            // the thumbnail frame is read off the main thread, the share follows it
            String noWx = RuntimeEnvironment.getApplication().getString(R.string.share_no_wx);
            // String.valueOf turns a missing toast text into "null", so the check stays false
            // instead of throwing before a toast is shown.
            waitFor("the share result", () -> noWx.contentEquals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
            assertEquals(noWx, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

            // follow
            assertEquals(View.VISIBLE, row.findViewById(R.id.attention_text).getVisibility());
            row.findViewById(R.id.attention_text).performClick();
            // The first item must turn followed, and the box server must have recorded
            // users/attention/ followed by the author id.
            waitFor("followed", () -> adapter.getItems().get(0).isFollowed());
            assertEquals("关注成功", com.quick.gamebox.game.Toasts.latest());
            assertTrue(ContentBackend.box().getRequests().stream().anyMatch(q -> ("users/attention/" + authorId).equals(q.path)));
        } finally {
            content.videos.remove(video);
            content.users.remove(authorId);
        }
    }

    @Test
    public void followingASeededCreatorFromTheirPageFillsTheAttentionFeed() throws Exception {
        servers.GameContentServer content = ContentBackend.start(); // creators u1, u2, each with videos
        String token = "token-follower-" + System.nanoTime();
        ContentBackend.box().addUser(token, "Follower"); // signed in, following nobody yet
        // The new user's token is stored under accessToken for this test only; the finally block
        // removes it again.
        MMKV.defaultMMKV().encode("accessToken", token);
        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        openFeed();
        ActivityController<UpDetailActivity> up = Robolectric.buildActivity(UpDetailActivity.class,
                new Intent().putExtra("userId", "u2").putExtra("itempostion", "0")).setup();
        try {
            android.widget.TextView name = up.get().findViewById(R.id.title_name);
            waitFor("the creator's page", () -> "Player Two".contentEquals(name.getText()));
            up.get().findViewById(R.id.attention_view).performClick();
            waitFor("followed", () -> "关注成功".equals(com.quick.gamebox.game.Toasts.latest()));

            // the page tells the attention feed, which now lists the creator's videos and no one else's
            java.util.Set<Integer> theirs = new java.util.HashSet<>();
            // The expected set holds every content-server video owned by u2, read from a toArray
            // snapshot.
            for (org.json.JSONObject v : content.videos.toArray(new org.json.JSONObject[0])) {
                if ("u2".equals(v.optString("userId"))) theirs.add(v.optInt("id"));
            }
            RecyclerView feed = listOf(main.get().getSupportFragmentManager(), AttentionFragment.class);
            java.util.Set<Integer> shown = new java.util.HashSet<>();
            // The set is rebuilt on each poll, so the wait ends only when the attention feed shows
            // exactly u2's video ids, with none missing and none extra.
            waitFor("the followed feed", () -> {
                shown.clear();
                for (VideoModel v : ((VideoListAdapter) feed.getAdapter()).getItems()) shown.add(v.getId());
                return shown.equals(theirs);
            });
            // reloaded, the creator's page still shows the follow
            waitFor("the page shows the follow", () -> up.get().findViewById(R.id.already_view).getVisibility() == View.VISIBLE);
        } finally {
            up.pause().stop().destroy();
            MMKV.defaultMMKV().removeValueForKey("accessToken");
        }
    }
}
