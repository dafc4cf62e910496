/*
 * Checks that ad events reach the report server that ShellTestSupport provides. An ad click is
 * recorded first and then an event is reported, both through the EventReporter singleton. The test
 * then advances the main looper in 500 ms steps and polls the server's uploaded batches until its
 * own event appears. The key and the ad code include nanoTime, so events from other tests in the
 * same batches cannot match.
 */
package com.quick.gamebox.report;

import com.quick.gamebox.ShellTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import servers.AdTrackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    /**
     * Walks every batch and returns the first object whose "key" field equals key, or null while
     * it has not been uploaded yet.
     */
    private static JSONObject find(AdTrackServer server, String key) throws Exception {
        for (JSONArray batch : server.getBatches()) {
            for (int i = 0; i < batch.length(); i++) {
                if (key.equals(batch.getJSONObject(i).optString("key"))) {
                    return batch.getJSONObject(i);
                }
            }
        }
        return null;
    }

    @Test
    public void adEvents_reachTheReportSdkWithTheClickedAdsCounted() throws Exception {
        AdTrackServer server = ShellTestSupport.reportServer();
        String key = "shell_event_" + System.nanoTime();
        String adCode = "feed_csj_" + System.nanoTime();
        // an ad click is counted under its network (csj), then an event is stored and uploaded
        EventReporter.getInstance().reportAdClick(adCode);
        EventReporter.getInstance().reportAdEvent(key);

        JSONObject event = null;
        long end = System.currentTimeMillis() + 10000;
        // Ends once the event is found or after 10 s of wall time, whichever comes first.
        while (event == null && System.currentTimeMillis() < end) {
            // the report thread uploads 2 s (of the test clock) after the last event
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // Real sleep so the uploading thread can send while the test clock is held still.
            Thread.sleep(50);
            event = find(server, key);
        }
        assertNotNull("the event reached the report server", event);
        // The one click shows up as a count of 1 under ad_c, csj and then the ad code.
        assertEquals(1, event.getJSONObject("ad_c").getJSONObject("csj").getInt(adCode));
    }
}
