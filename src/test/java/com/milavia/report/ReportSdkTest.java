/*
 * Drives the report SDK against a local AdTrackServer under Robolectric and checks what reaches
 * the server and what stays in the report_event table. setUp clears the static state in
 * ReportDbHelper, AdCounter and ReportManager and points the SDK at the server through a system
 * property, so each test starts from an empty store. Uploads run as delayed work, so tests poll
 * through waitFor while the main looper's clock moves on. The retention test writes the install
 * time straight into the SDK's preferences and calls the alarm receiver by hand.
 */
package com.milavia.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.format.DateUtils;

import com.milavia.report.sdk.ReportConfig;
import com.milavia.report.sdk.ReportSdk;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import servers.AdTrackServer;

/** Events and ad counts stored in the SDK's database and posted once; retention events by alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReportSdkTest {
    private AdTrackServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Static singletons outlive a test, so their state is cleared before this test touches the
        // database, preferences or OAID fields.
        ReportDbHelper.instance = null;
        AdCounter.instance.sp = null;
        ReportManager.oaidReady = false;
        ReportManager.oaid = "";
        server = new AdTrackServer().start(0);
        // Set before any test calls init(), and cleared in tearDown so it does not leak into other
        // test classes.
        System.setProperty("gamebox.report.url", server.getUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        System.clearProperty("gamebox.report.url");
        server.stop();
    }

    private void init() {
        ReportSdk.getInstance().init(app, new ReportConfig.Builder(app).setToken("tk1").setVersionCode(3).build());
    }

    private long rows() {
        return DatabaseUtils.queryNumEntries(ReportDbHelper.getInstance(app).getReadableDatabase(), "report_event");
    }

    /** Lets the report thread's delayed upload run (its delays follow the test clock). */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 seconds of wall time; each round moves the main looper 500 ms on the
        // test clock and sleeps 50 ms so the report thread can run.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void eventsAndAdCountsArePostedOnceAndDeleted() throws Exception {
        init();
        // Two shows and one click for ("feed", "c1") before game_start, so that event must carry
        // ad_s_count 2, ad_c_count 1 and ad_s.feed.c1 equal to 2.
        ReportSdk.getInstance().recordAdShow("feed", "c1");
        ReportSdk.getInstance().recordAdShow("feed", "c1");
        ReportSdk.getInstance().recordAdClick("feed", "c1");
        ReportSdk.getInstance().trackEvent("game_start");

        // A batch must have arrived and every stored row must be gone, meaning posted rows were
        // deleted.
        waitFor(() -> !server.getBatches().isEmpty() && rows() == 0);
        Set<String> keys = new HashSet<>();
        for (JSONArray batch : server.getBatches()) {
            for (int i = 0; i < batch.length(); i++) {
                JSONObject event = batch.getJSONObject(i);
                keys.add(event.getString("key"));
                if (event.getString("key").equals("game_start")) {
                    assertEquals(2, event.getInt("ad_s_count"));
                    assertEquals(1, event.getInt("ad_c_count"));
                    assertEquals(2, event.getJSONObject("ad_s").getJSONObject("feed").getInt("c1"));
                }
            }
        }
        // Only game_start was tracked here, so xh_alive and xh_device must come from init itself.
        assertTrue(keys.toString(), keys.contains("xh_alive") && keys.contains("xh_device") && keys.contains("game_start"));
        String query = server.getQueries().get(0);
        assertTrue(query, query.contains("tk=tk1") && query.contains("plat=android"));

        // Each event is reported once per install.
        ReportSdk.getInstance().trackEvent("game_start");
        assertEquals(0, rows());
    }

    @Test
    public void failedPostKeepsRows() throws Exception {
        // Set before init, so every upload in this test gets a 500 reply.
        server.setStatus(500);
        init();
        ReportSdk.getInstance().trackEvent("kept");
        // Waits until the OAID step is done and at least three rows are stored, so an upload has
        // had its chance to run.
        waitFor(() -> ReportManager.oaidReady && rows() >= 3);
        // Five more seconds of test clock and a short real sleep leave room for a retry; the rows
        // must still be there afterwards and no batch recorded.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Thread.sleep(300);
        assertTrue(server.getBatches().isEmpty());
        assertTrue(rows() >= 3);
    }

    @Test
    public void retentionAlarmReportsMilestonesReached() throws Exception {
        init();
        // Three hours back is past the 2-hour milestone but short of the 4-hour one.
        long threeHoursAgo = System.currentTimeMillis() - 3 * DateUtils.HOUR_IN_MILLIS;
        // commit() writes synchronously, so the receiver below reads the new install time.
        AdCounter.instance.sp.edit().putLong("key_app_install_time", threeHoursAgo).commit();

        new ReportManager.InstallAlarmReceiver().onReceive(app, new Intent("com.milavia.report.sdk.alarm.install"));
        assertTrue(AdCounter.instance.hasEvent("xh_2_hour"));
        assertFalse(AdCounter.instance.hasEvent("xh_4_hour"));

        // The next alarm is set for the 4-hour milestone.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        long trigger = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        // Expected at install time plus 4 hours, one hour from now; the 5000 ms slack covers the
        // gap between computing threeHoursAgo and the receiver scheduling the alarm.
        assertEquals(threeHoursAgo + 4 * DateUtils.HOUR_IN_MILLIS, trigger, 5000);
    }
}
