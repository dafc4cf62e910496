/*
 * Tests CmGameSdk's public entry points against the local CmGameServer under Robolectric. They
 * cover init storing the app id and base URL and fetching startup params, and init refusing a
 * config without an app id or host. They also cover login followed by token refresh, two
 * simultaneous logins yielding one server user, starting games by id, and the order of played
 * games. setUp starts the SDK before every test. Most checks poll with await, which runs the main
 * looper until background replies have been delivered.
 */
package com.cmcm.cmgame;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.bean.UserInfoBean;
import com.cmcm.cmgame.activity.H5GameActivity;
import com.cmcm.cmgame.gamedata.GameConfig;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.startup.SdkInitializer;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.JsonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import servers.CmGameServer;

@RunWith(RobolectricTestRunner.class)
public class CmGameSdkTest {
    private CmGameServer server;

    @Before
    public void setUp() throws Exception {
        server = CmGameTestSupport.startSdk();
    }

    @Test
    public void initFillsContextAndFetchesStartupParams() throws Exception {
        // The params are set on the server before a second startSdk so that this init fetches
        // them. They arrive asynchronously, hence the await on SdkInitializer.
        server.setStartupParams("{\"a\":1}");
        CmGameTestSupport.startSdk();
        assertNotNull(AppContext.getContext());
        assertEquals("test-app", AppContext.getAppId());
        assertEquals(server.getBaseUrl(), AppContext.getBaseUrl());
        await(() -> "{\"a\":1}".equals(SdkInitializer.getStartupParams()));
    }

    @Test
    public void initRefusesEmptyAppIdOrHost() {
        // Each config lacks exactly one of the two required fields. init must throw
        // IllegalArgumentException for both, and the fail message names the pair that was wrongly
        // accepted.
        GameConfig noId = new GameConfig();
        noId.setAppHost("h");
        GameConfig noHost = new GameConfig();
        noHost.setAppId("a");
        for (GameConfig config : new GameConfig[]{noId, noHost}) {
            try {
                CmGameSdk.init(RuntimeEnvironment.getApplication(), config, null);
                fail("accepted " + config.getAppId() + "/" + config.getAppHost());
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }

    @Test
    public void accountLogsInThenRefreshesToken() throws Exception {
        // initAccount ignores a call within 5 s of the last one (GameView makes one in other tests)
        Field lastInit = CmGameSdk.class.getDeclaredField("sAccountInitTime");
        // Zeroing the static puts the last account init far in the past, so the initAccount call
        // below is not skipped.
        lastInit.setAccessible(true);
        lastInit.setLong(null, 0);
        // this login is joined by initAccount's and heard first, before its callback starts the refresh
        final String[] loginToken = new String[1];
        // On success the callback stores the token parsed from the user info JSON. On failure it
        // stores an empty string, so the await still ends and the isEmpty check then fails the
        // test.
        AccountManager.getInstance().login((ok, info) ->
                loginToken[0] = ok ? JsonUtils.fromJson(UserInfoBean.class, info).getToken() : "");
        CmGameSdk.initAccount();
        await(() -> loginToken[0] != null);
        assertFalse(loginToken[0].isEmpty());
        // The user id must be positive and be copied into AppContext. Once the refresh lands,
        // AccountManager's token must differ from the one the login returned.
        long uid = AccountManager.getInstance().getUserId();
        assertTrue(uid > 0);
        await(() -> !loginToken[0].equals(AccountManager.getInstance().getToken()));
        assertTrue(AccountManager.getInstance().isLogin());
        assertEquals(uid, AppContext.getUid());
    }

    @Test
    public void loginsAtTheSameTimeMakeOneAccount() throws Exception {
        // Waits out any login still running from setUp, so the user count is read while nothing is
        // in flight.
        await(() -> !AccountManager.getInstance().isLoggingIn());
        int users = server.getUserCount();
        final int[] answers = new int[1];
        // Two logins issued back to back must both be answered, yet they may add only one user on
        // the server.
        AccountManager.getInstance().login((ok, info) -> answers[0]++);
        AccountManager.getInstance().login((ok, info) -> answers[0]++);
        await(() -> answers[0] == 2);
        assertEquals(users + 1, server.getUserCount());
        assertEquals(AccountManager.getInstance().getUserId(), AppContext.getUid());
    }

    @Test
    public void startGameByIdOpensGameScreenOrToastsUnknownId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Game 1001 must open H5GameActivity with its id and a URL under the server's
        // /games/1001/v1/ path. An unknown id opens nothing and shows the not-supported toast
        // instead.
        CmGameSdk.startGameById("1001");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(H5GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("ext_game_id"));
        assertTrue(intent.getStringExtra("ext_url").startsWith(server.getBaseUrl() + "/games/1001/v1/"));

        CmGameSdk.startGameById("no-such-game");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.cmgame_sdk_not_support_game), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queryGamesListsPlayedGamesMostRecentFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Games start in the order 1003 then 1002, and each await also takes the started intent
        // off the queue. queryGames must then list 1002 first, with a last-play time no older than
        // that of 1003.
        CmGameSdk.startGameById("1003");
        await(() -> shadowOf(app).getNextStartedActivity() != null);
        CmGameSdk.startGameById("1002");
        await(() -> shadowOf(app).getNextStartedActivity() != null);
        final List<GameInfo> result = new ArrayList<>();
        CmGameSdk.queryGames(games -> result.addAll(games));
        await(() -> !result.isEmpty());
        assertEquals("1002", result.get(0).getGameId());
        assertEquals("1003", result.get(1).getGameId());
        assertTrue(result.get(0).getLastPlayTime() >= result.get(1).getLastPlayTime());
    }
}
