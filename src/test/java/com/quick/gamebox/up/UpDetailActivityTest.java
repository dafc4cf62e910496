package com.quick.gamebox.up;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.GameContentServer;

/** Job 12: an author's page shows the author's name, counts and videos. */
@RunWith(RobolectricTestRunner.class)
public class UpDetailActivityTest {

    @Test
    public void authorPageShowsNameCountsAndVideos() throws Exception {
        GameContentServer content = ContentBackend.start();
        JSONObject author = ContentBackend.box().addUser("token-author", "Author A");
        String userId = author.getString("userId");
        content.addVideo("First run", "http://127.0.0.1/videos/a1.mp4", userId);
        content.addVideo("Second run", "http://127.0.0.1/videos/a2.mp4", userId);

        Intent intent = new Intent().putExtra("userId", userId).putExtra("itempostion", "0");
        UpDetailActivity activity = Robolectric.buildActivity(UpDetailActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.title_name);
        RecyclerView videos = activity.findViewById(R.id.list_item_recycler);

        long end = System.currentTimeMillis() + 10000;
        while ((videos.getAdapter().getItemCount() < 2 || !"Author A".contentEquals(title.getText()))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Author A", title.getText().toString());
        assertEquals(2, videos.getAdapter().getItemCount());
        assertEquals("0", ((TextView) activity.findViewById(R.id.fansNum_text)).getText().toString());
    }
}
