/*
 * Tests H5GameActivity opened for game 1001 through CmGameSdk.startGameById, with the started
 * intent driving a Robolectric ActivityController. A game-select listener registered in setUp and
 * cleared in tearDown records the game id and seconds reported on exit. Tests cover the loaded URL
 * and the loading overlay, the overlay returning on refresh, and the JavaScript hooks on pause and
 * resume. They also cover the back-key exit dialog with related games, the play-time report
 * reaching the server, and a second exit soon after not being reported again.
 */
package com.cmcm.cmgame;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cmcm.cmgame.activity.H5GameActivity;
import com.cmcm.cmgame.common.dialog.GameExitDialog;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.related.RelatedGameCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import servers.CmGameServer;

@RunWith(RobolectricTestRunner.class)
public class H5GameActivityTest {
    private CmGameServer server;
    private ActivityController<H5GameActivity> controller;
    private H5GameActivity activity;
    /**
     * Slot 0 holds the game id and slot 1 the seconds, as text, from the latest select callback. A
     * null in slot 0 means no callback since it was last cleared.
     */
    private final String[] selected = new String[2];

    @Before
    public void setUp() throws Exception {
        server = CmGameTestSupport.startSdk();
        CmGameSdk.setGameSelectListener((gameId, seconds) -> {
            selected[0] = gameId;
            selected[1] = Integer.toString(seconds);
        });
        Application app = RuntimeEnvironment.getApplication();
        CmGameSdk.startGameById("1001");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start and resume, so the WebView and its client exist before any test
        // touches them.
        controller = Robolectric.buildActivity(H5GameActivity.class, intent).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        CmGameSdk.clearGameSelectListener();
    }

    private WebView webView() {
        return (WebView) activity.getWebView().getWebView();
    }

    @Test
    public void loadsGameUrlWithTokenAndKeepsOverlayUntilLoaded() throws Exception {
        // The URL must carry a game_token value beginning gt-. The overlay stays visible until
        // onPageFinished is called by hand and 7 s of looper time pass, and by then GameJs is
        // registered.
        await(() -> shadowOf(webView()).getLastLoadedUrl() != null);
        String url = shadowOf(webView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.getBaseUrl() + "/games/1001/v1/index.html?game_token=gt-"));
        View overlay = activity.findViewById(R.id.cmgame_sdk_idLoadding);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, overlay.getVisibility());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("GameJs"));
    }

    @Test
    public void refreshKeepsOverlayUntilTheReloadedPageFinishes() throws Exception {
        await(() -> shadowOf(webView()).getLastLoadedUrl() != null);
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), shadowOf(webView()).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        View overlay = activity.findViewById(R.id.cmgame_sdk_idLoadding);
        assertEquals(View.GONE, overlay.getVisibility());

        // onMoreGamesClick loads the page again. With no new onPageFinished, the overlay is
        // visible again after the same 7 s.
        activity.onMoreGamesClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void resumeAndPauseCallThePageHooks() {
        // Pausing must evaluate onActivityHide on the page. Resuming must evaluate a script that
        // contains notifyPageActivated.
        controller.pause();
        assertEquals("javascript:onActivityHide()", shadowOf(webView()).getLastEvaluatedJavascript());
        controller.resume();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("notifyPageActivated"));
    }

    @Test
    public void backShowsExitPromptWithRelatedGamesAndExitReportsPlayTime() throws Exception {
        // Waits until related games for 1001 and game info for 1003 are cached, then advances 12 s
        // so at least 10 s of play are counted.
        await(() -> RelatedGameCache.getRelatedGames("1001") != null && GameInfoCache.getGameInfo("1003") != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameExitDialog);
        assertTrue(dialog.isShowing());
        // The dialog names two related games. Confirming must finish the activity and pass the
        // seconds played to the listener. A play-time record with the same game id and seconds
        // must then reach the server.
        TextView related = dialog.findViewById(R.id.cmgame_sdk_tv_quit_game_name);
        assertEquals("Stack Tower", related.getText().toString());
        TextView related2 = dialog.findViewById(R.id.cmgame_sdk_tv_quit_game_name2);
        assertEquals("Block Road", related2.getText().toString());
        dialog.findViewById(R.id.cmgame_sdk_exit_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals("1001", selected[0]);
        int seconds = Integer.parseInt(selected[1]);
        assertTrue("played " + seconds, seconds >= 10);
        await(() -> server.getPlayTimes().stream().anyMatch(r -> "1001".equals(r.get("gameid").getAsString())
                && r.get("gametime").getAsInt() == seconds));
    }

    @Test
    public void secondExitWithinFiveSecondsIsNotCountedAgain() throws Exception {
        // The first exit comes after 12 s and is confirmed. The sleep gives its report time to
        // reach the server before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.cmgame_sdk_exit_confirm).performClick();
        await(() -> selected[0] != null);
        Thread.sleep(500);
        int reports = server.getPlayTimes().size();
        // Clearing slot 0 and advancing only 2 s shows whether the second confirmed exit calls the
        // listener again.
        selected[0] = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.cmgame_sdk_exit_confirm).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The second exit produces no listener call and no new server record, and the exit dialog
        // is no longer showing.
        assertEquals(null, selected[0]);
        assertEquals(reports, server.getPlayTimes().size());
        assertFalse(activity.isExitDialogShowing());
    }
}
