/*
 * Runs the cloud-game screen under Robolectric against local cloud and player-library servers. It
 * covers a tapped game getting a device and streaming, a network or player-load failure closing
 * the page, a missing game, the recent-games record, the SOCKS relay, and queuing when no device
 * is free. setUp clears the SDK's static singletons and starts fresh servers and an AVC decoder
 * before each test; tearDown destroys any activities still held, then clears the property and
 * codecs and stops both servers. Tests wait by polling through Waits or by advancing the main
 * looper's clock in short wall-clock-bounded loops.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.cloudgame.streaming.R;

import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.dialog.DialogUtils;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.GameData;
import com.quick.gamebox.provider.SocksProvider;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import elvetia.gamebox.GameSessionTest;
import elvetia.gamebox.PlayerLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;


import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import servers.CloudGameServer;
import servers.PlayLibServer;

/** A tapped cloud game gets a device and plays, or queues with its rank; it is recorded as recent; without a game the page closes. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GameSessionTest.ImageOutputCodec.class)
public class GameRunningActivityTest {

    /**
     * Tracks the controller of the test that does not assign running, so tearDown's null checks
     * skip that activity.
     */
    @Rule
    public final OpenedActivities opened = new OpenedActivities();
    /**
     * Replaced by the queue test, which stops it and restarts it with no device; tearDown stops
     * whichever instance is current.
     */
    private CloudGameServer cloud;
    private PlayLibServer playLib;
    /**
     * Set only by tapACloudGame; tapUntilStarted reads started intents from this activity's
     * shadow.
     */
    private ActivityController<MainActivity> main;
    /**
     * Assigned by each test that launches the game page; the first test destroys it itself and
     * sets it back to null.
     */
    private ActivityController<GameRunningActivity> running;

    @Before
    public void setUp() throws Exception {
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        // The cloud SDK keeps its sessions in singletons made with an earlier test's application.
        for (String[] f : new String[][]{{"com.yd.elvetia.gameboxlib.GameBoxManager", "instance"},
                {"elvetia.gamebox.QueueManager", "instance"}, {"elvetia.gamebox.PlaySdkManager", "instance"},
                {"elvetia.gamebox.PlaySdkManager", "player"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // With 1 the launched game is granted a device at once; the queue test restarts it with 0
        // so the game has to wait.
        cloud = GameSessionTest.startCloud(1);
        playLib = new PlayLibServer(PlayerLibrary.bytes()).start(0);
        // The game page loads its player library from this URL, as the unloadable-player test
        // shows by pointing it at a closed port.
        System.setProperty("gamebox.lib.url", playLib.getBaseUrl());
        // The output buffer size is one 720 by 1280 frame at 1.5 bytes per pixel: 720 * 1280 =
        // 921,600, times 3 / 2 gives 1,382,400.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 720 * 1280 * 3 / 2, new GameSessionTest.BlackPictureDecoder()));
    }

    @After
    public void tearDown() {
        // Null when a test never launched the page or already destroyed it.
        if (running != null) {
            running.pause().stop().destroy();
        }
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Clears what setUp added, so the next test's addDecoder and property start from nothing.
        System.clearProperty("gamebox.lib.url");
        ShadowMediaCodec.clearCodecs();
        org.robolectric.shadows.ShadowMediaCodecList.reset();
        // Both servers are stopped only after the activities are destroyed, so no activity still
        // talks to them while they shut down.
        playLib.stop();
        cloud.stop();
    }

    /**
     * Reads device.log from the SDK's log folder. The Waits.until polls treat the missing-file and
     * exception cases as empty text and simply keep waiting.
     */
    private String deviceLog() {
        try {
            File log = new File(GameBoxManager.getInstance(RuntimeEnvironment.getApplication()).getLogFilePath(), "device.log");
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Taps the rows of the cloud grid until one starts GameRunningActivity; returns that intent. */
    private Intent tapACloudGame() {
        // Kept in the field so tearDown destroys it and tapUntilStarted can read its started
        // intents.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        GameGroupFragment group = GameTabTest.openGameTab(main.get());
        GameFragment page = GameTabTest.find(group.getChildFragmentManager(), GameFragment.class);
        RecyclerView grid = page.getView().findViewById(R.id.game_list);
        Waits.until("cloud games in the grid", () -> grid.getChildCount() >= 3);
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = new Intent[1];
        // The whole tree walk is retried until some click in it starts the game page.
        Waits.until("a tap starts a cloud game", () -> (started[0] = tapUntilStarted(grid)) != null);
        return started[0];
    }

    /**
     * Depth-first: a view's own click is tried before its children's. getNextStartedActivity takes
     * the intent off the queue, so intents for other activities are dropped as the walk goes on.
     */
    private Intent tapUntilStarted(View view) {
        if (view.hasOnClickListeners()) {
            view.performClick();
            Intent next = org.robolectric.Shadows.shadowOf(main.get()).getNextStartedActivity();
            if (next != null && GameRunningActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Intent next = tapUntilStarted(((ViewGroup) view).getChildAt(i));
                if (next != null) {
                    return next;
                }
            }
        }
        return null;
    }

    @Test
    public void aTappedCloudGameGetsADevicePlaysInThePlayContainerAndReportsItsPlayTime() throws Exception {
        Intent tapped = tapACloudGame();
        GameInfo game = tapped.getParcelableExtra("extra.game");
        // A real game from the grid carries a positive gid, which the play-time report must later
        // match.
        assertTrue(game.gid > 0);

        running = Robolectric.buildActivity(GameRunningActivity.class, tapped).setup();

        // Device granted (1000), the player library loaded, the stream fragment in play_container.
        Waits.until("device plays", () -> deviceLog().contains("play P1"));
        // The stream fragment sits in the platform FragmentManager, not the support one.
        assertTrue(running.get().getFragmentManager().findFragmentById(R.id.play_container) instanceof PlayFragment);

        // the float menu's stop asks first, then ends the game: the device is released and the
        // session's play time reported
        long end = System.currentTimeMillis() + 10000;
        while (running.get().floatWindow == null && System.currentTimeMillis() < end) {
            // the stream's frames come on the (fake) clock
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue("the stream with its float menu", running.get().floatWindow != null && running.get().floatWindow.isShowing());
        View stop = null;
        // The float menu is its own window added through the WindowManager, so its views are
        // reached from the shadow's list of root views, not from the activity's layout.
        org.robolectric.shadows.ShadowWindowManagerImpl windows = org.robolectric.shadow.api.Shadow.extract(
                running.get().getSystemService(android.content.Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            // Keeps the first root that holds the stop button.
            if (stop == null) {
                stop = root.findViewById(R.id.game_stop);
            }
        }
        stop.performClick();
        // The stop button only opens the exit dialog; confirming it with the save-and-quit button
        // is what ends the game.
        android.app.Dialog quit = DialogUtils.getInstance().getExitDialog();
        quit.getWindow().getDecorView().findViewById(R.id.dialog_save_quit).performClick();
        Waits.until("game closes", () -> running.get().isFinishing());
        // Destroyed here so the release and the report can be awaited; running is nulled so
        // tearDown does not destroy it a second time.
        running.pause().stop().destroy();
        running = null;
        Waits.until("device released", () -> cloud.getPaths().contains("/api/v1/device/disconnect"));
        // The report must be keyed "grt", and its value object must carry this game's gid and a
        // duration.
        Waits.until("play time reported", () -> cloud.getReports().stream().anyMatch(r -> "grt".equals(r.optString("key"))
                && r.optJSONObject("value").optInt("gid") == game.gid && r.optJSONObject("value").has("duration")));
    }

    @Test
    public void anUnreachableCloudServiceShowsTheNetworkToastAndCloses() {
        // Stopped before launch, so every cloud request fails.
        cloud.stop();
        GameInfo game = new GameInfo();
        game.gid = 7;
        game.pkgName = "com.cloud.game7";
        game.iconUrl = "";
        running = Robolectric.buildActivity(GameRunningActivity.class, new Intent().putExtra("extra.game", game)).setup();

        String timeout = RuntimeEnvironment.getApplication().getString(R.string.net_time_out_retry);
        Waits.until("network toast", () -> timeout.equals(Toasts.latest()));
        // the page closes 1 s (of the fake clock) after the toast
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        Waits.until("page closes", () -> running.get().isFinishing());
    }

    @Test
    public void aPlayerThatCannotBeLoadedShowsTheSdkErrorAndCloses() {
        // the player library's server is not reachable (a closed port on this machine)
        System.setProperty("gamebox.lib.url", "http://127.0.0.1:9/");
        GameInfo game = new GameInfo();
        game.gid = 5;
        game.pkgName = "com.cloud.game5";
        game.iconUrl = "";
        running = Robolectric.buildActivity(GameRunningActivity.class, new Intent().putExtra("extra.game", game)).setup();

        String error = RuntimeEnvironment.getApplication().getString(R.string.sdk_init_error);
        Waits.until("sdk error toast", () -> error.equals(Toasts.latest()));
        Waits.until("page closes", () -> running.get().isFinishing());
    }

    @Test
    public void withoutAGameThePageSaysSoAndCloses() {
        // No extra.game: the page toasts, sets its result and finishes within setup, so nothing
        // has to be awaited.
        GameRunningActivity activity = opened.track(Robolectric.buildActivity(GameRunningActivity.class, new Intent()).setup()).get();
        assertEquals("运行错误，请稍后重试", Toasts.latest());
        assertTrue(activity.isFinishing());
        // The page reports RESULT_OK even though it could not run.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aStartedGameIsListedAmongTheRecentGames() {
        Apps stored = new Apps();
        stored.setId(42);
        stored.setName("Cloud Game 42");
        stored.setPkg("com.cloud.game42");
        stored.setType(1);
        // The save runs through Waits.offMain on a worker thread; the lambda returns null only
        // because a value is required.
        Waits.offMain(() -> {
            GameDataDaoManager.getInstance().saveAll(Collections.singletonList(stored));
            return null;
        });
        GameInfo game = new GameInfo();
        game.gid = 42;
        game.name = "Cloud Game 42";
        game.pkgName = "com.cloud.game42";
        game.iconUrl = "";

        running = Robolectric.buildActivity(GameRunningActivity.class, new Intent().putExtra("extra.game", game)).setup();

        // Checked right after setup: starting the page records the package among the recent games
        // synchronously.
        assertTrue(GameManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getRecentGamePkgs().contains("com.cloud.game42"));
        List<GameData> recent = Waits.offMain(() -> GameDataDaoManager.getInstance().getInstalledGameData());
        GameData mine = null;
        for (GameData g : recent) {
            // The rows returned here are Apps, so the cast gives access to the package name.
            if ("com.cloud.game42".equals(((Apps) g).getPkg())) mine = g;
        }
        assertTrue("recent game listed", mine != null);
        // A start time above zero shows the launch stamped the stored row.
        assertTrue(mine.getAppStartTime() > 0);
    }
    @Test
    public void socksProxyForTheCloudDeviceRelaysNothingToThePhoneItself() throws Exception {
        // Port 0 lets the system pick a free port; the socket is bound to loopback so it stands
        // for a service on the phone itself.
        try (ServerSocket phoneService = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            SocksProvider.start(RuntimeEnvironment.getApplication());
            // getIp and getPort take null here and give the address the provider started on.
            try (Socket proxy = new Socket(SocksProvider.getIp(null), SocksProvider.getPort(null))) {
                DataOutputStream out = new DataOutputStream(proxy.getOutputStream());
                // A fixed request sequence follows, and writeShort adds the target port as two
                // big-endian bytes.
                out.write(new byte[]{5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1});
                out.writeShort(phoneService.getLocalPort());
                // Exactly 12 reply bytes are read; readFully throws if the proxy closes before
                // sending them all.
                byte[] replies = new byte[12];
                new DataInputStream(proxy.getInputStream()).readFully(replies);
                // Only the byte at index 3 is checked; it must be 2 for the relay to be refused.
                assertEquals("connection not allowed", 2, replies[3]);
            } finally {
                // Stopped in finally so the provider does not outlive the test even when the
                // assertion fails.
                SocksProvider.stop(null);
            }
        }
    }

    @Test
    public void withNoFreeDeviceTheGameQueuesWithItsRankAcceleratesAndPlaysWhenADeviceFrees() throws Exception {
        cloud.stop();
        // Restarted with no free device, so the game's device request puts it in the queue.
        cloud = GameSessionTest.startCloud(0);
        GameInfo game = new GameInfo();
        game.gid = 3;
        game.name = "Cloud Game 3";
        game.pkgName = "com.cloud.game3";
        game.iconUrl = "";
        running = Robolectric.buildActivity(GameRunningActivity.class, new Intent().putExtra("extra.game", game)).setup();

        android.widget.TextView rank = running.get().findViewById(R.id.ad_wait_queue_notice);
        // The notice text is the wait_queue_time string formatted with rank "1".
        String first = RuntimeEnvironment.getApplication().getString(R.string.wait_queue_time, "1");
        Waits.until("queued at rank 1", () -> first.contentEquals(rank.getText()));
        assertEquals(1, cloud.getQueue().size());

        // after 180 s in the queue the accelerate offer comes; taking it jumps the queue
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(181));
        // The newest dialog at this point is the accelerate offer.
        android.app.Dialog offer = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        offer.getWindow().getDecorView().findViewById(R.id.acceler_text).performClick();
        Waits.until("queue jump asked", () -> cloud.getPaths().contains("/api/v1/play/queue/jump"));

        // Freeing a device lets the next queue poll hand it to this game.
        cloud.addDevice("P7");
        // the queue is polled every 2 s of the (fake) clock
        long end = System.currentTimeMillis() + 10000;
        while (!deviceLog().contains("play P7") && System.currentTimeMillis() < end) {
            // Each pass moves the clock one second, so two passes cover one poll; the 10 s
            // wall-time bound keeps the loop finite.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // Repeated after the loop so a timeout fails with a named wait, not a bare assertion.
        Waits.until("device plays", () -> deviceLog().contains("play P7"));
        // Once the game plays, the cloud's queue must hold no entry.
        assertTrue(cloud.getQueue().isEmpty());
    }
}
