/*
 * Robolectric tests for UpDetailActivity, opened with a userId extra naming an author the box
 * server knows and whose videos the content server holds. The page loads the name, counts and
 * videos asynchronously, so each test idles the main looper for up to ten seconds before
 * asserting. The second test follows the author, then opens the report page from a video row's
 * menu and checks the extras passed to ReportActivity.
 */
package com.quick.gamebox.up;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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

import servers.GameContentServer;

/** An author's page shows the author's name, counts and videos; follow and report act. */
@RunWith(RobolectricTestRunner.class)
public class UpDetailActivityTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Test
    public void authorPageShowsNameCountsAndVideos() throws Exception {
        GameContentServer content = ContentBackend.start();
        JSONObject author = ContentBackend.box().addUser("token-author", "Author A");
        String userId = author.getString("userId");
        content.addVideo("First run", "http://127.0.0.1/videos/a1.mp4", userId);
        content.addVideo("Second run", "http://127.0.0.1/videos/a2.mp4", userId);

        Intent intent = new Intent().putExtra("userId", userId).putExtra("itempostion", "0");
        UpDetailActivity activity = opened.track(Robolectric.buildActivity(UpDetailActivity.class, intent).setup()).get();
        TextView title = activity.findViewById(R.id.title_name);
        RecyclerView videos = activity.findViewById(R.id.list_item_recycler);

        long end = System.currentTimeMillis() + 10000;
        // The loop waits for both conditions, two video rows and the author's name in the title,
        // before asserting either.
        while ((videos.getAdapter().getItemCount() < 2 || !"Author A".contentEquals(title.getText()))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Author A", title.getText().toString());
        assertEquals(2, videos.getAdapter().getItemCount());
        // The newly added author has no followers yet, so the fan count must read 0.
        assertEquals("0", ((TextView) activity.findViewById(R.id.fansNum_text)).getText().toString());
    }

    @Test
    public void followTheAuthorAndReportOneOfTheVideos() throws Exception {
        GameContentServer content = ContentBackend.start();
        // The nanoTime suffix gives each run a new author, so its fan count starts at 0 and the
        // follow below must bring it to exactly 1.
        JSONObject author = ContentBackend.box().addUser("token-author-" + System.nanoTime(), "Author B");
        String userId = author.getString("userId");
        JSONObject video = content.addVideo("Reported run", "http://127.0.0.1/videos/b1.mp4", userId);
        com.tencent.mmkv.MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        Intent intent = new Intent().putExtra("userId", userId).putExtra("itempostion", "0");
        // The page is built without the rule, so the finally block can shut it down and then
        // remove the added video.
        org.robolectric.android.controller.ActivityController<UpDetailActivity> page =
                Robolectric.buildActivity(UpDetailActivity.class, intent).setup();
        UpDetailActivity activity = page.get();
        try {
            RecyclerView videos = activity.findViewById(R.id.list_item_recycler);
            long end = System.currentTimeMillis() + 10000;
            while (videos.getAdapter().getItemCount() < 1 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            // follow: the backend counts a new fan and the page says so
            activity.findViewById(R.id.attention_view).performClick();
            // The single deadline covers both loading the rows and waiting for the follow toast.
            while (!"关注成功".equals(com.quick.gamebox.game.Toasts.latest()) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("关注成功", com.quick.gamebox.game.Toasts.latest());
            assertEquals(1, ContentBackend.box().findUser(userId).optInt("fansNum"));

            // report: the row's menu, then report, opens the report page for this video
            videos.measure(0, 0);
            videos.layout(0, 0, 1000, 20000);
            videos.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.attention_img).performClick();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.report_tv).performClick();
            // Clicking report_tv must start ReportActivity directly, with the author id and the
            // video id passed as strings.
            Intent report = shadowOf(activity).getNextStartedActivity();
            assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
            assertEquals(userId, report.getStringExtra("USERID"));
            // The id is compared as text: video.getInt("id") + "" turns 101 into "101".
            assertEquals(video.getInt("id") + "", report.getStringExtra("VIDEOID"));
        } finally {
            page.pause().stop().destroy();
            // Removing the video keeps it out of later tests that read the same content server.
            content.videos.remove(video);
        }
    }
}
