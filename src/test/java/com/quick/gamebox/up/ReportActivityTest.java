/*
 * Robolectric test for ReportActivity. Submitting without a reason must leave the page open. A
 * picked reason must be posted to the content server as a tip-off carrying the USERID and VIDEOID
 * extras, followed by the "举报成功" toast and the page finishing.
 */
package com.quick.gamebox.up;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servers.GameContentServer;

/** Pick a reason, submit, "举报成功"; nothing is sent without a reason. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Test
    public void aPickedReasonIsReportedAndConfirmed() throws Exception {
        GameContentServer server = ContentBackend.start();
        int before = server.tipOffs.size();
        Intent intent = new Intent().putExtra("USERID", "u2").putExtra("VIDEOID", "101");
        ReportActivity activity = opened.track(Robolectric.buildActivity(ReportActivity.class, intent).setup()).get();
        ListView reasons = activity.findViewById(R.id.lv);
        TextView submit = activity.findViewById(R.id.sub_text);

        // This first submit, made with nothing picked, must not finish the page; the tip-off count
        // checked later confirms nothing was stored.
        submit.performClick();
        assertFalse(activity.isFinishing());

        // Position 2 of the reason list is picked, and the stored content must be the text at that
        // position.
        reasons.performItemClick(null, 2, 2);
        submit.performClick();
        waitFinish(activity);

        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.tipOffs.size());
        JSONObject report = server.tipOffs.get(server.tipOffs.size() - 1);
        assertEquals("广告软文", report.getString("content"));
        assertEquals("u2", report.getString("userId"));
        assertEquals("101", report.getString("videoId"));
    }

    /**
     * Polls the main looper every 20 ms for up to ten seconds until the page finishes, then fails
     * with a message if it has not. An interrupt ends the wait early.
     */
    private static void waitFinish(ReportActivity activity) {
        long end = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("report confirmed", activity.isFinishing());
    }
}
