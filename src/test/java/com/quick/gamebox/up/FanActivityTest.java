package com.quick.gamebox.up;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Job 13: the fans and follows lists of the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class FanActivityTest {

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
        FanActivity fans = Robolectric.buildActivity(FanActivity.class, new Intent().putExtra("type", "fan")).setup().get();
        RecyclerView list = fans.findViewById(R.id.list_item_recycler);
        assertEquals("粉丝", ((TextView) fans.findViewById(R.id.title_name)).getText().toString());
        waitFor(list, 1);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user_name);
        assertEquals("Player Two", name.getText().toString());
        assertEquals(View.GONE, fans.findViewById(R.id.empty_view).getVisibility());

        FanActivity follows = Robolectric.buildActivity(FanActivity.class, new Intent().putExtra("type", "attention")).setup().get();
        long end = System.currentTimeMillis() + 10000;
        View empty = follows.findViewById(R.id.empty_view);
        while (empty.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("关注", ((TextView) follows.findViewById(R.id.title_name)).getText().toString());
    }
}
