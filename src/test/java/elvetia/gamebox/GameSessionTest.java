package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servers.CloudGameServer;
import servers.PlayLibServer;

/** A play session on the stand-in device: library loaded, fragment connected, input, quality, messages, stop. */
@RunWith(RobolectricTestRunner.class)
public class GameSessionTest {
    private CloudGameServer server;
    private PlayLibServer libServer;
    private Context context;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        reset(GameBoxManager.class, "instance");
        reset(QueueManager.class, "instance");
        reset(PlaySdkManager.class, "instance");
        reset(PlaySdkManager.class, "player");
        PlaySdkManager.connectTimeoutMs = 180 * 1000L;
        PlaySdkManager.currentBitrateMode = 0;
        PlaySdkManager.gradeLevel = PlaySdkManager.PlayGrade.GRADE_LEVEL_ORDINARY;
        PlaySdkManager.heartbeatIntervalMs = 60 * 1000L;
        context = RuntimeEnvironment.getApplication();
        server = new CloudGameServer(null).start(0, 1);
        SdkConfig.apiBaseUrl = server.getBaseUrl() + "api/v1";
        SdkConfig.reportUrl = SdkConfig.apiBaseUrl + "/report/android";
        libServer = new PlayLibServer(PlayerLibrary.bytes()).start(0);
        System.setProperty("gamebox.lib.url", libServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty("gamebox.lib.url");
        libServer.stop();
        server.stop();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private String deviceLog() {
        try {
            File log = new File(GameBoxManager.getInstance(context).getLogFilePath(), "device.log");
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
        } catch (Exception e) {
            return "";
        }
    }

    private DeviceControl startSession(Activity activity, int containerId) throws Exception {
        return startSession(activity, containerId, 0);
    }

    private DeviceControl startSession(Activity activity, int containerId, long idleSeconds) throws Exception {
        GameInfo game = new GameInfo();
        game.gid = 9;
        game.pkgName = "com.example.game";
        List<Object> applied = new CopyOnWriteArrayList<>();
        GameBoxManager.getInstance(context).applyCloudDevice(game, true, (obj, code) -> applied.add(obj));
        waitFor("device applied", () -> !applied.isEmpty());
        DeviceControl control = (DeviceControl) applied.get(0);
        control.setPlayListener(new DeviceControl.PlayListener() {
            @Override
            public void onPingUpdate(int ping) {
                events.add("ping " + ping);
            }

            @Override
            public boolean onNoOpsTimeout(int type, long timeout) {
                events.add("idle " + type);
                return false;
            }

            @Override
            public void onScreenChange(int orientation) {
            }
        });
        control.setNoOpsTimeout(idleSeconds, idleSeconds);
        control.startGame(activity, containerId, (APICallback<String>) (msg, code) -> events.add("start " + code));
        return control;
    }

    private static Activity activityWithContainer(int id) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(id);
        activity.setContentView(container, new ViewGroup.LayoutParams(720, 1280));
        return activity;
    }

    @Test
    public void sessionConnectsTakesInputAndStops() throws Exception {
        int containerId = View.generateViewId();
        Activity activity = activityWithContainer(containerId);
        GameBoxManager.getInstance(context).addDeviceMockInfo("androidid", "a1b2");
        DeviceControl control = startSession(activity, containerId);

        // Library checked, downloaded, loaded; PlayFragment in the container; device playing.
        waitFor("device plays", () -> deviceLog().contains("play P1"));
        Fragment fragment = activity.getFragmentManager().findFragmentById(containerId);
        assertTrue(fragment instanceof PlayFragment);
        assertTrue(deviceLog(), deviceLog().contains("login P1 user=0"));
        // The device identity was sent for the pad before play.
        assertEquals("a1b2", server.getBaseInfo("P1").getString("androidid"));
        waitFor("ping reaches the app", () -> events.contains("ping 30"));

        // Touch on the stream goes to the device as a pad touch down.
        GLSurfaceView surface = (GLSurfaceView) ((ViewGroup) fragment.getView()).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertTrue(deviceLog(), deviceLog().contains("touch P1 4 1"));

        // Quality switch and a message for the in-cloud helper.
        control.switchQuality("GRADE_LEVEL_HS");
        assertTrue(deviceLog(), deviceLog().contains("quality P1 2 auto=0"));
        waitFor("device confirms the quality", () -> PlaySdkManager.gradeLevel == PlaySdkManager.PlayGrade.GRADE_LEVEL_HS);
        Map<String, String> msg = new HashMap<>();
        msg.put("action_type", "BACKUP");
        control.sendMessageToDevice("com.yun.receive", msg);
        assertTrue(deviceLog(), deviceLog().contains("transparent com.yun.receive/com.baidu.operationsdk.BDGameService 1"));

        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
        assertTrue(deviceLog(), deviceLog().contains("stop P1"));
        assertTrue(control.isReleased());
        waitFor("device given back", () -> server.getPaths().contains("/api/v1/device/disconnect"));
        // The session's play time is reported (grt) with the game id.
        waitFor("play time reported", () -> server.getReports().toString().contains("\"key\":\"grt\""));
        assertTrue(server.getReports().toString().contains("\"gid\":9"));
    }

    @Test
    public void playTimeLimitStopsTheDevice() throws Exception {
        server.setTotalTime(1);
        int containerId = View.generateViewId();
        Activity activity = activityWithContainer(containerId);
        startSession(activity, containerId);
        waitFor("device plays", () -> deviceLog().contains("play P1"));
        waitFor("time limit stops it", () -> deviceLog().contains("stop P1"));
    }

    @Test
    public void idlePlayerIsAskedAndTheActivityFinishes() throws Exception {
        int containerId = View.generateViewId();
        Activity activity = activityWithContainer(containerId);
        startSession(activity, containerId, 2);
        waitFor("device plays", () -> deviceLog().contains("play P1"));
        waitFor("idle timeout", () -> events.contains("idle 2"));
        assertTrue(activity.isFinishing());
    }
}
