/*
 * Tests the SDK's ad handling under Robolectric, with the SDK started on a config whose tt_info
 * gives a game-list interstitial id and a reward video id. Before each test the stored ad config
 * is emptied and AdReporter is reset. AdReporter.getConfig then answers from values that are not
 * the caller's defaults, unless a stored config overrides them. Further tests check how
 * AdLoaderManager chooses a loader from the AdConfig strings and that the game list shows a
 * dialog. They also check that a reward video asked for by H5GameActivity, directly or through the
 * page's GameJs interface on another thread, completes.
 */
package com.cmcm.cmgame;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;

import com.cmcm.cmgame.activity.GameJs;
import com.cmcm.cmgame.activity.H5GameActivity;
import com.cmcm.cmgame.ad.config.AdConfig;
import com.cmcm.cmgame.ad.factory.AdLoaderManager;
import com.cmcm.cmgame.ad.loader.DefaultAdLoader;
import com.cmcm.cmgame.ad.loader.csj.CsjInteractionLoader;
import com.cmcm.cmgame.ad.source.CsjAdSource;
import com.cmcm.cmgame.gamedata.AdConfigCache;
import com.cmcm.cmgame.utils.AdReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * startSdk reads this JSON into GameConfig through Gson. Only the two ad slot ids are set, and
     * the other fields keep whatever Gson leaves for absent keys.
     */
    private static final String CONFIG = "{\"tt_info\":{\"gamelist_express_interaction_id\":\"list-inter\","
            + "\"reward_video_id\":\"reward-1\"}}";

    @Before
    public void setUp() throws Exception {
        CmGameTestSupport.startSdk(CONFIG);
        // An empty stored config followed by reset is the starting state for each test. The tests
        // below reset after every save so the next getConfig sees the newly stored value.
        AdConfigCache.saveAdConfig("");
        AdReporter.reset();
    }

    @Test
    public void adConfigComesFromAssetUnlessStorageHoldsOne() {
        // With nothing stored, the switch reads true and the delay reads 0, although the defaults
        // passed are false and 7. So these answers come from somewhere other than the defaults.
        assertEquals(true, AdReporter.getConfig("", "game_list_interad_switch", false, boolean.class));
        assertEquals(0, (int) AdReporter.getConfig("", "game_reward_ad_delay_ms", 7, int.class));

        // Switches nest under ad_config.default.default.switch. After saving and resetting, the
        // stored 3000 and false win over the opposite defaults, while an absent key still yields
        // its default.
        AdConfigCache.saveAdConfig("{\"ad_config\":{\"default\":{\"default\":{\"switch\":"
                + "{\"game_reward_ad_delay_ms\":3000,\"game_list_interad_switch\":false}}}}}");
        AdReporter.reset();
        assertEquals(3000, (int) AdReporter.getConfig("", "game_reward_ad_delay_ms", 0, int.class));
        assertEquals(false, AdReporter.getConfig("", "game_list_interad_switch", true, boolean.class));
        assertEquals("missing key keeps default", 5, (int) AdReporter.getConfig("", "no_such_key", 5, int.class));

        // An ad_config without the nested path brings back the same answers seen with nothing
        // stored.
        AdConfigCache.saveAdConfig("{\"ad_config\":{}}");
        AdReporter.reset();
        assertEquals(true, AdReporter.getConfig("", "game_list_interad_switch", false, boolean.class));
    }

    @Test
    public void adFactoryPicksLoaderBySourceAndSlot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The AdConfig strings decide the loader, since the same CsjAdSource is passed each time.
        // Only the first source name paired with the first slot name gives CsjInteractionLoader.
        // The same source with the reward slot, or another source with that slot, gives
        // DefaultAdLoader.
        assertTrue(AdLoaderManager.create(activity, new AdConfig("穿山甲", "模板插屏", "x"), new CsjAdSource(), null, null)
                instanceof CsjInteractionLoader);
        assertTrue(AdLoaderManager.create(activity, new AdConfig("穿山甲", "激励视频", "x"), new CsjAdSource(), null, null)
                instanceof DefaultAdLoader);
        assertTrue(AdLoaderManager.create(activity, new AdConfig("优量汇", "模板插屏", "x"), new CsjAdSource(), null, null)
                instanceof DefaultAdLoader);
    }

    @Test
    public void gameListShowsItsInterstitialWhenSwitchedOn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        LinearLayout page = new LinearLayout(activity);
        page.addView(new GameView(activity));
        activity.setContentView(page);
        ((GameView) page.getChildAt(0)).inflate(activity);
        // Inflating the list with the interstitial switch on must end with a dialog showing. await
        // keeps running the main looper while the list and ad load.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rewardVideoAskedByTheGameEndsWithSuccessCallback() throws Exception {
        H5GameActivity activity = openFinishedGame();
        // showRewardAd returns true here. The test then presses the first Button in the dialog's
        // view tree. After the looper runs, the page must have been sent onAdShowSuccess through
        // evaluated JavaScript.
        assertTrue(activity.showRewardAd());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button finish = findButton(dialog.getWindow().getDecorView());
        finish.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) activity.getWebView().getWebView();
        assertEquals("javascript:onAdShowSuccess()", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void rewardVideoAskedFromThePageThreadAnswersThatItShows() throws Exception {
        H5GameActivity activity = openFinishedGame();
        // The GameJs object registered on the WebView is called as page script would call it, from
        // a thread other than main. await keeps the main looper running so work handed to it can
        // finish, and the call must return true.
        GameJs js = (GameJs) shadowOf((WebView) activity.getWebView().getWebView()).getJavascriptInterface("GameJs");
        FutureTask<Boolean> call = new FutureTask<>(js::showRewardAd);
        new Thread(call).start();
        await(call::isDone);
        assertTrue(call.get());
    }

    /**
     * Starts game 1002 through the SDK and builds H5GameActivity from the intent it fires. It then
     * marks the page finished and advances 100 ms of looper time so posted work runs before the
     * reward tests use the activity.
     */
    private static H5GameActivity openFinishedGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CmGameSdk.startGameById("1002");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        H5GameActivity activity = Robolectric.buildActivity(H5GameActivity.class, intent).setup().get();
        activity.setPageFinished(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    /**
     * Depth-first search that returns the first Button in child order, or null when the tree has
     * none.
     */
    private static Button findButton(android.view.View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = findButton(group.getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
