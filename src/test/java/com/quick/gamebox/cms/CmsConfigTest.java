/*
 * Feeds channel payloads through CmsFetcher, runs CmsConfigCenter.init and checks that each
 * channel's JSON reaches the MMKV keys, SharedPreferences and controller settings the app reads.
 * Parsing runs on worker threads, so tests poll with ShellTestSupport.waitFor for a marker value
 * before asserting. setUp clears MMKV and the seeded channels; tearDown clears the channels again
 * and resets the static ad controllers, so one test's config does not reach the next. The last
 * test drives ScreenOnReceiver and follows the guide notification's pending intent through
 * ProxyActivity to MainActivity.
 */
package com.quick.gamebox.cms;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.milavia.ad.sdk.AdLoadListener;
import com.milavia.ad.sdk.FunAdManager;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.ad.CasualGameRenderAdController;
import com.quick.gamebox.ad.EveryDayAdController;
import com.quick.gamebox.ad.NewWealAdController;
import com.quick.gamebox.tabfragment.ProxyActivity;
import com.quick.gamebox.utils.ScreenOnReceiver;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dgb.cms.CmsFetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class CmsConfigTest {
    /**
     * The Robolectric application for the current test, taken again in each setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        ShellTestSupport.clearMmkv();
        CmsFetcher.clear();
    }

    /** MyApplication runs CmsConfigCenter.init at every start: seeded channels must not reach the next test's start. */
    @After
    public void tearDown() {
        CmsFetcher.clear();
        // the splash controller's config is static and outlives this test's application: switch it back on
        com.quick.gamebox.ad.SplashAdController.setScene("{\"ad_sw\":true,\"splash_channel\":\"static\"}");
        NewWealAdController.setScene("{}");
        EveryDayAdController.updateConfig("{}");
        CasualGameRenderAdController.updateConfig("{}");
    }

    /**
     * The EVERY_DAY_TASK duration string is the marker that parsing has reached that channel.
     * Other channels may still be parsing when this returns, so callers that need them wait for
     * their own keys as well.
     */
    private void loadAll(String duration) throws InterruptedException {
        CmsConfigCenter.getInstance().init(app);
        // parsing runs on a worker thread
        ShellTestSupport.waitFor(() -> duration.equals(MMKV.defaultMMKV().decodeString("KEY_CMS_TASK_PLAYGAME_DURATION_STR")));
    }

    @Test
    public void channels_areParsedIntoTheValuesTheirReadersUse() throws Exception {
        // A play_game_duration of 0.5 is expected to come back as 30 seconds from
        // getPlayDurationSeconds.
        CmsFetcher.put(CmsChannel.EVERY_DAY_TASK, "{\"video_ad_times\":5,\"play_game_times\":2,\"play_game_duration\":0.5}");
        CmsFetcher.put(CmsChannel.SPLASH_AD, "{\"ad_sw\":false,\"splash_channel\":\"static\"}");
        CmsFetcher.put(CmsChannel.GUIDE_NOTIFY, "{\"switch\":true,\"count\":2,\"interval\":0}");
        CmsFetcher.put(CmsChannel.AK_GUIDE_DIALOG, "{\"switch\":false,\"count\":1,\"interval\":12}");
        loadAll("0.5");
        // The guide channels write to separate SharedPreferences files, so the test waits for both
        // before reading them.
        ShellTestSupport.waitFor(() -> app.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE).contains("guide_notify_count")
                && app.getSharedPreferences("GUIDE_AK_DIALOG", Context.MODE_PRIVATE).contains("guide_akdialog_switch"));

        assertEquals(5, EveryDayAdController.getSeeVideoTotal());
        assertEquals(2, EveryDayAdController.getCloudGameTotal());
        assertEquals(30, EveryDayAdController.getPlayDurationSeconds());

        SharedPreferences notify = app.getSharedPreferences("GUIDE_NOTIFY", Context.MODE_PRIVATE);
        assertTrue(notify.getBoolean("guide_notify_switch", false));
        assertEquals(2, notify.getInt("guide_notify_count", 0));

        // The game switch is on, so the false result can only come from the AK_GUIDE_DIALOG
        // channel's switch.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        assertFalse("switch off from the AK_GUIDE_DIALOG channel", AkGuideDialogManager.shouldShowAkGuide(app));
    }

    @Test
    public void adChannels_switchOffTheNewWealEveryDayAndLaunchCardAds() throws Exception {
        // One "ad off" payload is used for all three ad channels.
        String off = "{\"ad_sw\":false}";
        CmsFetcher.put(CmsChannel.NEW_WEAL_EXCITATION_AD, off);
        CmsFetcher.put(CmsChannel.EVERY_DAY_EXCITATION_AD, off);
        CmsFetcher.put(CmsChannel.LAUNCH_RENDER_AD, off);
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        FunAdManager.getInstance().setFill(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> loads = new ArrayList<>();
        AdLoadListener record = new AdLoadListener() {
            @Override
            public void onAdLoaded(String sid) {
                loads.add("loaded");
            }

            @Override
            public void onError(String sid) {
                loads.add("refused");
            }
        };
        CmsConfigCenter.getInstance().init(app);

        // parsing runs on workers: load again until every channel has been applied
        ShellTestSupport.waitFor(() -> {
            // Each poll starts from an empty list. It passes once the launch card has no ad and
            // the two loads give exactly one callback: the every-day refusal, with no callback
            // from new-weal.
            loads.clear();
            EveryDayAdController.loadAd(activity, record);
            NewWealAdController.loadAd(activity, record);
            return !CasualGameRenderAdController.isAdAvailable() && loads.equals(Collections.singletonList("refused"));
        });
        assertEquals("every-day refuses, new-weal requests nothing", Collections.singletonList("refused"), loads);
        assertFalse("launch card gets no ad rows", CasualGameRenderAdController.isAdAvailable());
    }

    @Test
    public void unknownChannels_keepDefaults() throws Exception {
        // An empty EVERY_DAY_TASK object keeps the defaults: total 3, duration string "1", and 60
        // seconds.
        CmsFetcher.put(CmsChannel.EVERY_DAY_TASK, "{}");
        loadAll("1");
        assertEquals(3, EveryDayAdController.getSeeVideoTotal());
        assertEquals(60, EveryDayAdController.getPlayDurationSeconds());
    }

    @Test
    public void enabledChannelsWithoutTheirData_storeDefaults() throws Exception {
        // These channels are enabled but carry no data of their own; the defaults, 30 and 3, are
        // expected to be stored anyway.
        CmsFetcher.put(CmsChannel.VIDEO_PUBLISH, "{\"enable\":true}");
        CmsFetcher.put(CmsChannel.GAME_AD_CLICK, "{\"enable\":true,\"datas\":{}}");
        CmsFetcher.put(CmsChannel.EVERY_DAY_TASK, "{}");
        loadAll("1");
        assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().containsKey("KEY_VIDEO_PUBLISH_TIMEOUT")
                && MMKV.defaultMMKV().containsKey("KEY_CASUAL_GAME_AD_CLICK_PER")));
        assertEquals(30, MMKV.defaultMMKV().decodeInt("KEY_VIDEO_PUBLISH_TIMEOUT", 0));
        assertEquals(3, MMKV.defaultMMKV().decodeInt("KEY_CASUAL_GAME_AD_CLICK_PER", 0));
    }

    @Test
    public void screenOn_postsGuideNotificationThatOpensMainThroughProxy() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new ScreenOnReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // Notification id 4 is where the test looks for the guide notification; none is posted
        // while the game switch is unset.
        assertNull("nothing while games are closed", shadowOf(manager).getNotification(4));

        MMKV.defaultMMKV().encode("key_game_is_open", true);
        new ScreenOnReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        Notification notification = shadowOf(manager).getNotification(4);
        assertNotNull(notification);
        // The shadow exposes the intent saved in the notification's content PendingIntent.
        ShadowPendingIntent pending = shadowOf(notification.contentIntent);
        Intent open = pending.getSavedIntent();
        assertEquals(ProxyActivity.class.getName(), open.getComponent().getClassName());

        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, open).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // ProxyActivity is expected to start MainActivity and finish itself.
        assertTrue(proxy.isFinishing());
    }
}
