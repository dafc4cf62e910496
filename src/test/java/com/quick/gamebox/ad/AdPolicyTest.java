/*
 * Checks the ad gating rules under Robolectric with MyApplication: per-slot AdConfig load and show
 * decisions, the splash controller's load result, remote ad id lookup and the daily task counters.
 * Each test starts from a cleared MMKV store with the game switch on and the ad manager set to
 * fill, so every check begins with ads allowed. The tests then turn single switches off through
 * MMKV keys or JSON config strings and assert the decision that follows.
 */
package com.quick.gamebox.ad;

import com.milavia.ad.sdk.FunAdManager;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ShellTestSupport;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AdPolicyTest {

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
        // The game switch is stored on, so in the first test canShow depends only on the ad switch
        // and the interval until the test turns this key off.
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        // Fill is on so loads succeed; the splash test's "loaded" result relies on it.
        FunAdManager.getInstance().setFill(true);
    }

    @Test
    public void canShow_needsGameSwitchAdSwitchAndElapsedInterval() {
        // The test reads 3600 as the show interval in seconds, as the failure message below says;
        // the video-rule test reads the 3 as the count at which a video may show.
        AdConfig config = new AdConfig("policy_slot_a", 3, 3600);
        assertTrue(config.canLoad());
        assertTrue(config.canShow());

        config.setLastShowTime(System.currentTimeMillis());
        assertFalse("inside the 3600 s interval", config.canShow());
        // 3601 s ago is one second past the 3600 s interval, so showing is allowed again.
        config.setLastShowTime(System.currentTimeMillis() - 3601 * 1000L);
        assertTrue(config.canShow());

        // With ad_sw false, load and show are both refused, even though the interval has passed.
        config.applyConfig("{\"ad_sw\":false}");
        assertFalse(config.canLoad());
        assertFalse(config.canShow());

        config.applyConfig("{\"ad_sw\":true}");
        // The game switch gates only showing: load stays allowed while show is refused.
        MMKV.defaultMMKV().encode("key_game_is_open", false);
        assertTrue(config.canLoad());
        assertFalse("no ads while the game switch is off", config.canShow());
    }

    @Test
    public void newUserProtection_blocksLoadForTheConfiguredHours() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Robolectric's package manager shadow sets the first install time to one hour ago.
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - 3600 * 1000L;
        AdConfig config = new AdConfig("policy_slot_b", 3, 0);
        // 24 protection hours against a one-hour-old install blocks loading; 0 hours lifts the
        // protection.
        config.applyConfig("{\"ad_pro_h\":24}");
        assertFalse("installed moments ago", config.canLoad());
        config.applyConfig("{\"ad_pro_h\":0}");
        assertTrue(config.canLoad());
    }

    @Test
    public void videoRule_showsOnlyAtTheThirdCount() {
        AdConfig config = new AdConfig("policy_slot_c", 3, 0);
        // After two shows the video check is false but the after-video rule already passes; the
        // third show makes the count 3 and allows the video.
        config.recordShow();
        config.recordShow();
        assertFalse(config.canShowVideoAd());
        assertTrue(config.canShowAfterVideoRule());
        config.recordShow();
        assertEquals(3, config.getShowTimes());
        assertTrue(config.canShowVideoAd());
    }

    @Test
    public void splashController_loadsStaticAdAndAnswersBlockedLoadWithError() {
        // One-element array, so the anonymous listener can hand its outcome back to the test.
        final String[] result = new String[1];
        com.milavia.ad.sdk.AdLoadListener listener = new com.milavia.ad.sdk.AdLoadListener() {
            @Override
            public void onAdLoaded(String sid) {
                result[0] = "loaded " + sid;
            }

            @Override
            public void onError(String sid) {
                result[0] = "error " + sid;
            }
        };
        // The load is expected to finish synchronously, since the result is asserted right after
        // the call.
        SplashAdController.loadAd(null, listener);
        assertEquals("loaded " + SplashAdController.getStaticAdId(), result[0]);
        assertTrue(SplashAdController.isSplashReady());
        assertTrue(SplashAdController.isCurrentReady());

        SplashAdController.setScene("{\"ad_sw\":false,\"splash_channel\":\"static\"}");
        SplashAdController.loadAd(null, listener);
        // A refused load reports onError, and the test expects "false" as its argument.
        assertEquals("error false", result[0]);
        // The splash config is static, so it is switched back on for the tests that follow.
        SplashAdController.setScene("{\"ad_sw\":true,\"splash_channel\":\"static\"}");
    }

    @Test
    public void idResolver_usesRemoteIdOnlyWhileSwitchIsOn() {
        MMKV.defaultMMKV().encode("SOME_AD", "remote-id");
        // The remote id in MMKV is ignored until id_sw is set.
        assertEquals("local-id", AdIdResolver.resolveAdId("SOME_AD", "local-id"));
        MMKV.defaultMMKV().encode("id_sw", true);
        assertEquals("remote-id", AdIdResolver.resolveAdId("SOME_AD", "local-id"));
    }

    @Test
    public void everyDayTasks_countUpToTheTotalAndStartAgainNextDay() {
        assertEquals(3, EveryDayAdController.getSeeVideoTotal());
        EveryDayAdController.addSeeVideoTimes();
        EveryDayAdController.addSeeVideoTimes();
        assertFalse(EveryDayAdController.isSeeVideoFinished());
        EveryDayAdController.addSeeVideoTimes();
        assertTrue(EveryDayAdController.isSeeVideoFinished());

        EveryDayAdController.recordCloudGameFinished();
        assertEquals(1, EveryDayAdController.getCloudGameTimes());

        // Moves the stored day back one day, or to 2 on the first day of the year, so the
        // controller sees a new day and both counts restart at zero.
        int today = MMKV.defaultMMKV().decodeInt("KEY_TASK_EVERYDAY_DAY_OF_YEAR", -1);
        MMKV.defaultMMKV().encode("KEY_TASK_EVERYDAY_DAY_OF_YEAR", today == 1 ? 2 : today - 1);
        assertEquals(0, EveryDayAdController.getSeeVideoTimes());
        assertEquals(0, EveryDayAdController.getCloudGameTimes());
        assertFalse(EveryDayAdController.isSeeVideoFinished());
    }
}
