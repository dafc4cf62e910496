/*
 * Tests GameView, the game list, under Robolectric. Before each test the SDK is started and a
 * GameView is inflated full size in a visible activity. The helpers lay the page out at 1080x1920
 * and search the view tree for the GameItemView with a given title, polling until the list has
 * loaded. The tests cover the list contents, and a tap that downloads a game's first zip packet
 * and then opens H5GameActivity. They also cover GameView holding its activity only while on
 * screen, and a network loss and return that logs the account in again.
 */
package com.cmcm.cmgame;

import static com.cmcm.cmgame.CmGameTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cmcm.cmgame.account.AccountManager;
import com.cmcm.cmgame.activity.H5GameActivity;
import com.cmcm.cmgame.bean.IUser;
import com.cmcm.cmgame.common.view.GameItemView;
import com.cmcm.cmgame.common.view.cubeview.CubeView;
import com.cmcm.cmgame.utils.ClickTracker;
import com.cmcm.cmgame.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import servers.CmGameServer;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private CmGameServer server;
    private Activity activity;
    private LinearLayout page;

    @Before
    public void setUp() throws Exception {
        server = CmGameTestSupport.startSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        page = new LinearLayout(activity);
        // -1 is MATCH_PARENT for both sides, so the list takes the whole page once laid out.
        page.addView(new GameView(activity), new LinearLayout.LayoutParams(-1, -1));
        activity.setContentView(page);
        ((GameView) page.getChildAt(0)).inflate(activity);
    }

    /**
     * Depth-first search that returns the first GameItemView whose name TextView shows exactly the
     * given text, or null. contentEquals compares against the CharSequence without converting it
     * to a String first.
     */
    private GameItemView findTile(ViewGroup root, String name) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof GameItemView) {
                TextView title = child.findViewById(R.id.cmgame_sdk_gameNameTv);
                if (name.contentEquals(title.getText())) {
                    return (GameItemView) child;
                }
            }
            if (child instanceof ViewGroup) {
                GameItemView found = findTile((ViewGroup) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each poll measures and lays out the page at a fixed 1080x1920. RecyclerView only creates
     * item views during layout, so without this pass no tile would exist to be found.
     */
    private GameItemView awaitTile(String name) throws Exception {
        final GameItemView[] tile = new GameItemView[1];
        await(() -> {
            page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            page.layout(0, 0, 1080, 1920);
            tile[0] = findTile(page, name);
            return tile[0] != null;
        });
        return tile[0];
    }

    @Test
    public void listShowsGamesOfTheLayoutReply() throws Exception {
        assertTrue(page.getChildAt(0) instanceof ViewGroup);
        CubeView cubeView = page.findViewById(R.id.cmgame_sdk_cube_view);
        assertNotNull(cubeView);
        GameItemView tile = awaitTile("Stack Tower");
        // The tile titled Stack Tower holds game 1002, and the list's adapter has exactly one
        // item. The online count must be digits followed by a fixed suffix.
        assertEquals("1002", tile.getGameInfo().getGameId());
        RecyclerView list = cubeView.getRecyclerView();
        assertEquals(1, list.getAdapter().getItemCount());
        TextView online = tile.findViewById(R.id.cmgame_sdk_onlineNumTv);
        assertTrue(online.getText().toString().matches("\\d+人在玩"));
    }

    @Test
    public void tappingAGameDownloadsItsFirstPacketThenOpensTheGameScreen() throws Exception {
        GameItemView tile = awaitTile("Sky Jump");
        // Registers StatFs block counts for the data directory, so any free-space query made
        // during the download sees room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        int zipsBefore = server.getZipRequests();
        Application app = RuntimeEnvironment.getApplication();
        // Each getNextStartedActivity call removes one intent. This loop empties the queue, so the
        // next intent can only come from this tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop intents of earlier tests
        }
        // a tap within 800 ms of the last one is dropped; Robolectric's clock restarts in every test
        ClickTracker.isFastClick();
        // The first isFastClick call records a click time. Advancing the looper clock by 900 ms
        // then puts the tap outside the 800 ms window.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        tile.performClick();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(H5GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("ext_game_id"));
        // Exactly one zip request is expected. The first packet must be unpacked under the app
        // data directory, where first/1001/v1/index.html appears.
        assertEquals(zipsBefore + 1, server.getZipRequests());
        File index = new File(app.getApplicationInfo().dataDir, "first/1001/v1/index.html");
        assertTrue(index.exists());
    }

    @Test
    public void listInflatedBeforeItIsShownReleasesTheActivityWhenItLeavesTheScreen() {
        // Here inflate runs before the view joins a content view. GameView.getActivity must be
        // this screen once the view is attached, and null after the content is replaced.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().visible().get();
        LinearLayout other = new LinearLayout(screen);
        other.addView(new GameView(screen));
        ((GameView) other.getChildAt(0)).inflate(screen);
        screen.setContentView(other);
        assertSame(screen, GameView.getActivity());
        screen.setContentView(new View(screen));
        assertNull(GameView.getActivity());
    }

    @Test
    public void reconnectAfterNetworkLossInitialisesTheAccountAgain() throws Exception {
        // an account made by inflate (unless debounced) is dropped: only the reconnect may make one
        Thread.sleep(300);
        // Lets any login started during inflate finish before the stored token is emptied.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PreferenceUtils.putString(IUser.TOKEN, "");
        // the state GameView learns from its first network broadcast is kept for the process
        Field known = GameView.class.getDeclaredField("networkAvailable");
        known.setAccessible(true);
        // Clearing the static makes the next broadcast count as the first one seen. A disconnect
        // followed by a connect is then treated as a reconnect.
        known.set(null, null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        // A DISCONNECTED broadcast is sent, then a CONNECTED one. With the token emptied, isLogin
        // can only turn true through a fresh login after the reconnect.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> AccountManager.getInstance().isLogin());
    }
}
