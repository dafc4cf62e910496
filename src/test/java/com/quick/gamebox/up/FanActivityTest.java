/*
 * Robolectric tests for FanActivity, which lists the signed-in user's followers or followed users
 * depending on the "type" extra ("fan" or "attention"). Rows come from the backend started by
 * ContentBackend and arrive asynchronously, so each test idles the main looper against a
 * ten-second deadline before asserting. The second test adds a user that both backends know,
 * follows it from its row, and checks the row's state and the request recorded by the box server.
 */
package com.quick.gamebox.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import servers.GameBoxServer;
import servers.GameContentServer;

/** The fans and follows lists of the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FanActivityTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();

    /**
     * Waits until the adapter holds exactly count items or ten seconds pass, idling the main
     * looper between 20 ms sleeps. A timeout or an interrupt returns silently, so callers assert
     * the count themselves afterwards.
     */
    private static void waitFor(RecyclerView list, int count) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (list.getAdapter().getItemCount() == count) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Test
    public void fansListShowsTheFollowersAndFollowsListIsEmpty() {
        ContentBackend.start(); // u2 follows u1 (the signed-in user), u1 follows nobody
        FanActivity fans = opened.track(Robolectric.buildActivity(FanActivity.class, new Intent().putExtra("type", "fan")).setup()).get();
        RecyclerView list = fans.findViewById(R.id.list_item_recycler);
        assertEquals("粉丝", ((TextView) fans.findViewById(R.id.title_name)).getText().toString());
        waitFor(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // measure(0, 0) passes UNSPECIFIED specs, and the 1000 by 2000 layout binds the visible
        // rows, so position 0 has a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name);
        assertEquals("Player Two", name.getText().toString());
        assertEquals(View.GONE, fans.findViewById(R.id.empty_view).getVisibility());

        FanActivity follows = opened.track(Robolectric.buildActivity(FanActivity.class, new Intent().putExtra("type", "attention")).setup()).get();
        long end = System.currentTimeMillis() + 10000;
        View empty = follows.findViewById(R.id.empty_view);
        // The follows list is expected to be empty, so there is no item count to wait for. The
        // loop idles until the empty view shows or the deadline passes.
        while (empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("关注", ((TextView) follows.findViewById(R.id.title_name)).getText().toString());
    }
    @Test
    public void followingAFanFromTheRowMarksItFollowed() throws Exception {
        GameContentServer content = ContentBackend.start();
        GameBoxServer box = ContentBackend.box();
        // a fan both backends know: the box keeps follows, the content server lists fans
        JSONObject fan = box.addUser("token-fan-" + System.nanoTime(), "Fan Three");
        String fanId = fan.getString("userId");
        content.users.put(fanId, new JSONObject().put("userId", fanId).put("userName", "Fan Three").put("avatar", "").put("sex", "1"));
        // Making the fan follow content.currentUserId adds it to the signed-in user's fans next to
        // the existing follower, hence the wait for 2 rows. The finally block removes both
        // entries.
        content.follows.put(fanId, new java.util.ArrayList<>(java.util.Collections.singletonList(content.currentUserId)));
        try {
            FanActivity fans = opened.track(Robolectric.buildActivity(FanActivity.class, new Intent().putExtra("type", "fan")).setup()).get();
            RecyclerView list = fans.findViewById(R.id.list_item_recycler);
            long end = System.currentTimeMillis() + 10000;
            while (list.getAdapter().getItemCount() < 2 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            View row = null;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View r = list.findViewHolderForAdapterPosition(i).itemView;
                // The row is matched by name, not by position. If no row matches, row stays null
                // and the visibility check throws.
                if ("Fan Three".contentEquals(((TextView) r.findViewById(R.id.user_name)).getText())) {
                    row = r;
                }
            }
            assertEquals(View.VISIBLE, row.findViewById(R.id.attention_view).getVisibility());
            row.findViewById(R.id.attention_view).performClick();

            // The deadline set before the row wait is reused, so both waits share one ten-second
            // budget.
            while (!"关注成功".equals(com.quick.gamebox.game.Toasts.latest()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("关注成功", com.quick.gamebox.game.Toasts.latest());
            // After the follow, the list is measured and laid out again and its rows searched
            // anew, since the rows are bound again and the old row view may now hold another
            // position.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            boolean followed = false;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View r = list.findViewHolderForAdapterPosition(i).itemView;
                if ("Fan Three".contentEquals(((TextView) r.findViewById(R.id.user_name)).getText())) {
                    followed = r.findViewById(R.id.already_attention_view).getVisibility() == View.VISIBLE;
                }
            }
            assertTrue(followed);
            // The follow must also reach the box server as a request on users/attention/ followed
            // by the fan's id.
            assertTrue(box.getRequests().stream().anyMatch(q -> ("users/attention/" + fanId).equals(q.path)));
        } finally {
            content.follows.remove(fanId);
            content.users.remove(fanId);
        }
    }
}
