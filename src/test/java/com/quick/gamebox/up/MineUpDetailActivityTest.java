/*
 * Robolectric tests for MineUpDetailActivity, the signed-in user's own page. The content server
 * holds the videos and currentUserId, and myVideos counts the videos owned by that id so server
 * state can be compared before and after a delete. Each action goes through chained dialogs: the
 * row or page menu, then its report_tv item, then the dialog_save_quit confirmation. waitFor then
 * polls until the server and the list catch up, and tearDown pauses, stops and destroys whichever
 * page was built.
 */
package com.quick.gamebox.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.tencent.mmkv.MMKV;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import servers.GameBoxServer;
import servers.GameContentServer;

/** My page lists my videos; a video is deleted after a confirmation; the menu logs out. */
@RunWith(RobolectricTestRunner.class)
public class MineUpDetailActivityTest {
    private GameContentServer content;
    /**
     * Kept in a field so tearDown can shut down the page a test built; it stays null if the test
     * built none.
     */
    private ActivityController<MineUpDetailActivity> page;

    @Before
    public void setUp() {
        content = ContentBackend.start();
    }

    @After
    public void tearDown() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    /**
     * Idles the main looper and sleeps 20 ms until the condition holds or ten seconds pass. An
     * interrupt restores the flag and stops waiting, and the final assert names what was awaited.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private int myVideos() {
        int n = 0;
        // The loop runs over a toArray snapshot rather than the live collection the server changes
        // while requests are handled.
        for (JSONObject v : content.videos.toArray(new JSONObject[0])) {
            if (content.currentUserId.equals(v.optString("userId"))) n++;
        }
        return n;
    }

    private static void click(Dialog dialog, int id) {
        dialog.getWindow().getDecorView().findViewById(id).performClick();
    }

    @Test
    public void aConfirmedDeleteRemovesMyVideoFromTheServerAndTheList() throws Exception {
        // newest first: the row on top is the last one added
        content.addVideo("Mine to keep", "http://127.0.0.1/videos/mine2.mp4", content.currentUserId);
        content.addVideo("Mine to delete", "http://127.0.0.1/videos/mine1.mp4", content.currentUserId);
        int mine = myVideos();
        page = Robolectric.buildActivity(MineUpDetailActivity.class).setup();
        RecyclerView list = page.get().findViewById(R.id.list_item_recycler);
        // The expected count is capped at 10. With 12 of my videos the list should hold 10 rows,
        // and with 2 it should hold 2.
        waitFor("my videos", () -> list.getAdapter().getItemCount() == Math.min(mine, 10));
        list.measure(0, 0);
        // A 20000-pixel-tall layout binds every loaded row, so each position has a holder.
        list.layout(0, 0, 1000, 20000);

        // the row's menu, then delete, then the confirmation
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.attention_img).performClick();
        // Each click shows the next dialog, so getLatestDialog returns the menu first and then the
        // confirmation.
        click(ShadowDialog.getLatestDialog(), R.id.report_tv);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_save_quit);

        // The server count must drop by exactly one, and no remaining video may carry the deleted
        // title.
        waitFor("video deleted", () -> myVideos() == mine - 1);
        for (JSONObject v : content.videos.toArray(new JSONObject[0])) {
            assertFalse("Mine to delete".equals(v.optString("title")));
        }
        waitFor("list reloaded", () -> list.getAdapter().getItemCount() == Math.min(mine - 1, 10));
    }

    @Test
    public void deletingMyOnlyVideoEmptiesTheList() throws Exception {
        String me = content.currentUserId;
        // A fresh user id makes the added clip this user's only video. The finally block restores
        // the previous id for the other tests.
        content.currentUserId = "u-one-video-" + System.nanoTime();
        try {
            content.addVideo("My only clip", "http://127.0.0.1/videos/only.mp4", content.currentUserId);
            page = Robolectric.buildActivity(MineUpDetailActivity.class).setup();
            RecyclerView list = page.get().findViewById(R.id.list_item_recycler);
            waitFor("my video", () -> list.getAdapter().getItemCount() == 1);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 20000);

            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.attention_img).performClick();
            click(ShadowDialog.getLatestDialog(), R.id.report_tv);
            click(ShadowDialog.getLatestDialog(), R.id.dialog_save_quit);

            waitFor("video deleted", () -> myVideos() == 0);
            waitFor("list emptied", () -> list.getAdapter().getItemCount() == 0);
            assertEquals(android.view.View.VISIBLE, page.get().findViewById(R.id.empty_view).getVisibility());
        } finally {
            content.currentUserId = me;
        }
    }

    @Test
    public void logOutFromTheMenuClearsTheLoginAndCloses() throws Exception {
        GameBoxServer box = ContentBackend.box();
        MMKV kv = MMKV.defaultMMKV();
        kv.putBoolean("KEY_ISLOGINSUCEESS_CODE", true);
        kv.putString("KEY_LOGINPLATFORM_CODE", "qq");
        kv.putString("KEY_NAME_CODE", "Player One");
        // Logout requests made earlier are counted first, so the check for exactly one more still
        // holds if other tests already logged out against the same box server.
        long before = box.getRequests().stream().filter(r -> "users/logout".equals(r.path)).count();
        page = Robolectric.buildActivity(MineUpDetailActivity.class).setup();

        page.get().findViewById(R.id.more_img).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.report_tv);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_save_quit);

        // The page finishing is the sign that logout ran. After that, the login flag must be false
        // and the name empty.
        waitFor("logged out", () -> page.get().isFinishing());
        assertFalse(kv.getBoolean("KEY_ISLOGINSUCEESS_CODE", true));
        assertEquals("", kv.getString("KEY_NAME_CODE", null));
        assertEquals(before + 1, box.getRequests().stream().filter(r -> "users/logout".equals(r.path)).count());
    }
}
