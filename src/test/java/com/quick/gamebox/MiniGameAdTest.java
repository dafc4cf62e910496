package com.quick.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.cmcm.cmgame.CmGameSdk;
import com.cmcm.cmgame.CmGameTestSupport;
import com.cmcm.cmgame.activity.GameJs;
import com.cmcm.cmgame.activity.H5GameActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import servers.CmGameServer;

/** The mini-game SDK as MyApplication starts it: an H5 game's reward ad runs on the app's Pangle slot id. */
@RunWith(RobolectricTestRunner.class)
public class MiniGameAdTest {
    @Rule
    public OpenedActivities opened = new OpenedActivities();

    /**
     * Set before the application starts, as the start profile sets them. The server is the one the SDK's
     * other tests share (started once, left running), since the SDK caches game pages by its address.
     */
    @BeforeClass
    public static void sdkSettings() throws Exception {
        if (CmGameTestSupport.server == null) {
            CmGameTestSupport.server = new CmGameServer().start(0);
        }
        System.setProperty("cmgame.server.url", CmGameTestSupport.server.getBaseUrl());
        System.setProperty("cmgame.appid", "app");
        System.setProperty("cmgame.apphost", CmGameTestSupport.server.getBaseUrl());
    }

    @AfterClass
    public static void clearSdkSettings() {
        System.clearProperty("cmgame.appid");
        System.clearProperty("cmgame.apphost");
    }

    @Test
    public void h5GameRewardAdReachesPangleWithTheAppSlotIdAndRewards() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CmGameSdk.startGameById("1002");
        assertTrue(ShellTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        H5GameActivity game = opened.track(Robolectric.buildActivity(H5GameActivity.class, shadowOf(app).getNextStartedActivity())).setup().get();
        WebView webView = (WebView) game.getWebView().getWebView();
        assertTrue(ShellTestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null));
        // the page's load ends (a Robolectric WebView loads nothing): the game loads its reward ad
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(((GameJs) shadowOf(webView).getJavascriptInterface("GameJs")).showRewardAd());
        Button video = (Button) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ad YOUR_CSJ_REWARD_VIDEO_ID ✓", video.getText().toString());
        video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:onAdShowSuccess()", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
