/*
 * Exercises GameBoxManager end to end against a local CloudGameServer, started through
 * GameSessionTest.startCloud with a chosen number of free devices. The tests cover applying for a
 * device, queueing when none is free, leaving the queue, sending device identity, fetching the
 * player library from a PlayLibServer, and storing game records. Every asynchronous result comes
 * through a Recorder, which keeps each callback code with its object and lets a test block until a
 * given code arrives. Before each test, static singletons are cleared by reflection so that no
 * manager, queue or player carries over; the server is stopped afterwards.
 */
package com.yd.elvetia.gameboxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import elvetia.gamebox.DeviceRequest;
import elvetia.gamebox.GameSessionTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import servers.CloudGameServer;
import servers.PlayLibServer;

/** Device apply, the device queue, device identity and the player library through GameBoxManager. */
@RunWith(RobolectricTestRunner.class)
public class GameBoxManagerTest {
    /**
     * Set by start(). It stays null in tests that never start a server, and tearDown allows for
     * that.
     */
    private CloudGameServer server;
    private Context context;
    /**
     * Game used by every apply and queue call; gid 7 is what the device control must report.
     */
    private GameInfo game;

    /** Collects callback codes and lets a test wait for one. */
    static class Recorder implements APICallback<Object> {
        /**
         * codes and objects grow together inside the synchronized callback, so index i of one list
         * matches index i of the other.
         */
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        final List<Object> objects = new CopyOnWriteArrayList<>();

        @Override
        public synchronized void onAPICallback(Object obj, int code) {
            codes.add(code);
            objects.add(obj);
            // Wakes a thread blocked in await so it rechecks at once instead of after its 100 ms
            // wait.
            notifyAll();
        }

        /**
         * Waits up to 15 s of wall time for the code, asserts that it came, and returns the object
         * of its first occurrence. Because codes stay recorded, awaiting 1005 and then 1006 works
         * whichever arrives first.
         */
        synchronized Object await(int code) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (!codes.contains(code) && System.currentTimeMillis() < end) {
                // The queue polls on a HandlerThread whose delays follow the test clock.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                // wait releases the lock, so callbacks on other threads can add codes during the
                // pause.
                wait(100);
            }
            assertTrue("code " + code + " not in " + codes, codes.contains(code));
            return objects.get(codes.indexOf(code));
        }
    }

    /**
     * Sets a private static field to null by reflection, so the next getInstance builds a fresh
     * object.
     */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private void start(int devices) throws Exception {
        // devices is how many free devices the server starts with; 0 forces the apply into the
        // queue path.
        server = GameSessionTest.startCloud(devices);
    }

    @Before
    public void setUp() throws Exception {
        reset(GameBoxManager.class, "instance");
        reset(elvetia.gamebox.QueueManager.class, "instance");
        reset(elvetia.gamebox.PlaySdkManager.class, "instance");
        reset(elvetia.gamebox.PlaySdkManager.class, "player");
        // The app's report SDK posts on a delay: it stays pointed at a closed local port.
        System.setProperty("gamebox.report.url", "http://127.0.0.1:9/adtrack");
        // Only gid, pkgName and name are set, and the tests compare against these.
        context = RuntimeEnvironment.getApplication();
        game = new GameInfo();
        game.gid = 7;
        game.pkgName = "com.example.game";
        game.name = "Game";
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void applyGivesReadyDeviceControl() throws Exception {
        start(1);
        Recorder recorder = new Recorder();
        GameBoxManager.getInstance(context).applyCloudDevice(game, true, recorder);
        // Code 1000 carries a DeviceControl for the granted device, bound to this game and holding
        // a token.
        DeviceControl control = (DeviceControl) recorder.await(1000);
        assertEquals(7, control.getGameId());
        assertNotNull(control.getDeviceToken());
        // The first request the server saw must be the apply call.
        assertTrue(server.getPaths().get(0).endsWith("/api/v1/device/apply"));
    }

    @Test
    public void applyWithoutDeviceOrQueueFailsWithNoDeviceCode() throws Exception {
        start(0);
        Recorder recorder = new Recorder();
        GameBoxManager.getInstance(context).applyCloudDevice(game, false, recorder);
        // With no free device and queueing not allowed (false), the -1001 callback arrives with a
        // null object.
        assertNull(recorder.await(-1001));
    }

    @Test
    public void applyWithUnreachableServerFailsWithNetworkCode() throws Exception {
        start(1);
        // Stopping the server straight after starting it leaves nothing to connect to, so the
        // apply is expected to fail with -1002.
        server.stop();
        Recorder recorder = new Recorder();
        GameBoxManager.getInstance(context).applyCloudDevice(game, true, recorder);
        recorder.await(-1002);
    }

    @Test
    public void queuePollsRankAcceleratesAndGrantsDevice() throws Exception {
        start(0);
        Recorder apply = new Recorder();
        GameBoxManager manager = GameBoxManager.getInstance(context);
        manager.applyCloudDevice(game, true, apply);
        // With no free device, the apply answers 1003 and still hands back a DeviceControl, which
        // is used once a device is granted.
        DeviceControl control = (DeviceControl) apply.await(1003);

        // While queued, starting fails at once.
        Recorder start = new Recorder();
        control.startGame(null, 1, (APICallback) start);
        start.await(-1008);

        Recorder queue = new Recorder();
        manager.joinQueue(game, 1, queue);
        // Code 1004 carries a QueueRankInfo; the server is expected to place this single user
        // first, with a wait time of 2, and to echo the same game.
        QueueRankInfo rank = (QueueRankInfo) queue.await(1004);
        assertEquals(1, rank.queueRanking);
        assertEquals(2, rank.queueWaitTime);
        assertEquals(game, rank.gameInfo);

        // Acceleration is tried as a VIP member; the test expects codes 1005 and 1006 and a call
        // to the queue jump endpoint.
        manager.setMemberLevel(MemberLevel.VIP);
        manager.accelerateQueue(10);
        queue.await(1005);
        queue.await(1006);
        assertTrue(server.getPaths().contains("/api/v1/play/queue/jump"));

        // Freeing a device on the server lets the queue grant it, reported as 1007, after which
        // the control points at pad P9.
        server.addDevice("P9");
        queue.await(1007);
        assertEquals("P9", control.getDeviceInfo().getPadCode());
        manager.exitQueue();
    }

    @Test
    public void leavingTheQueueReports1008() throws Exception {
        start(0);
        Recorder apply = new Recorder();
        GameBoxManager manager = GameBoxManager.getInstance(context);
        manager.applyCloudDevice(game, true, apply);
        apply.await(1003);
        Recorder queue = new Recorder();
        manager.joinQueue(game, 1, queue);
        queue.await(1004);
        // Exiting reports 1008 on the queue recorder, and the server's queue must then be empty.
        manager.exitQueue();
        queue.await(1008);
        assertTrue(server.getQueue().isEmpty());
    }

    @Test
    public void deviceIdentityIsSentForThePad() throws Exception {
        start(1);
        GameBoxManager manager = GameBoxManager.getInstance(context);
        // Two identity values are added and one removed, so only androidid is left in the map
        // passed to mockDeviceInfo for pad P1. The server must have received androidid and no
        // imei.
        manager.addDeviceMockInfo("imei", "861234");
        manager.addDeviceMockInfo("androidid", "a1b2");
        manager.removeDeviceMockInfo("imei");
        DeviceRequest.mockDeviceInfo(context, "P1", manager.getDeviceMockInfo());
        JSONObject info = server.getBaseInfo("P1");
        assertEquals("a1b2", info.getString("androidid"));
        assertTrue(!info.has("imei"));
    }

    @Test
    public void startGameChecksDownloadsAndUnpacksThePlayerLibrary() throws Exception {
        start(1);
        byte[] lib = "not a shared object".getBytes("UTF-8");
        PlayLibServer libServer = new PlayLibServer(lib).start(0);
        // Points the library download at the local server through a system property, which is
        // cleared again in finally so other tests do not inherit it.
        System.setProperty("gamebox.lib.url", libServer.getBaseUrl());
        try {
            Recorder apply = new Recorder();
            GameBoxManager.getInstance(context).applyCloudDevice(game, true, apply);
            DeviceControl control = (DeviceControl) apply.await(1000);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            Recorder play = new Recorder();
            control.startGame(activity, 1, (APICallback) play);
            // The stand-in bytes are no loadable library, so init fails after the download.
            play.await(-1006);
            assertEquals(1, libServer.getDownloads());
            // Both sides go through JSONObject.toString, so spacing in the raw body does not
            // affect the comparison.
            assertEquals(new JSONObject("{\"originType\":\"132\",\"sdkVersion\":\"2.1.6\"}").toString(),
                    new JSONObject(libServer.getChecks().get(0)).toString());
            File so = new File(context.getDir("BriviTorSdk", 0), "libredfinger_qn.so");
            assertEquals("not a shared object", new String(Files.readAllBytes(so.toPath()), "UTF-8"));
            // 32 is the length of an MD5 digest written in hex.
            assertEquals(32, context.getSharedPreferences("RED_FINGER", 0).getString("libMD5", "").length());
        } finally {
            System.clearProperty("gamebox.lib.url");
            libServer.stop();
        }
    }

    @Test
    public void gamesAreStoredAndQueriedByPackageAndPage() {
        GameBoxManager manager = GameBoxManager.getInstance(context);
        // Games are inserted in gid order 3, 2, 1, with gid 2 on com.b and the other two on com.a.
        for (int gid = 3; gid >= 1; gid--) {
            GameInfo info = new GameInfo();
            info.gid = gid;
            info.pkgName = gid == 2 ? "com.b" : "com.a";
            info.name = "g" + gid;
            manager.updateGameInfo(info);
        }
        assertEquals("g2", manager.queryGame(2).name);
        // Two games share com.a: gids 1 and 3.
        assertEquals(2, manager.queryGames("com.a").size());
        List<GameInfo> page = manager.queryGameList(1, 5);
        // Page 1 of size 5 is expected to hold two of the three games, starting with gid 2, so the
        // result does not follow the insertion order 3, 2, 1.
        assertEquals(2, page.size());
        assertEquals(2, page.get(0).gid);
        // An unknown gid gives null rather than an exception.
        assertNull(manager.queryGame(9));
    }
}
