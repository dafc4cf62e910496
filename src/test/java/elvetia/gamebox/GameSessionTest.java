/*
 * Tests the game box SDK's cloud play session against local servers: a CloudGameServer that hands
 * out devices and records API calls and reports, and a PlayLibServer that serves the player
 * library. startSession applies for a device, attaches a play listener and starts play into a
 * FrameLayout of a built Activity; each test then polls the main looper for listener events,
 * callback codes or lines of the device log. Shadow codecs decode to black pictures and give image
 * output, so first picture, sound, recording, quality, messages and reconnection can all run.
 * setUp clears SDK singletons and static settings; tearDown removes codecs, listeners, the key
 * provider, activities and servers.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivitor.playsdk.fragment.PlayFragment;
import com.gc.brivitor.Player;
import com.quick.gamebox.game.hardware.SensorHelper;
import com.yd.elvetia.gameboxlib.APICallback;
import com.yd.elvetia.gameboxlib.DeviceControl;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import org.json.JSONObject;

import servers.CloudGameServer;
import servers.PlayLibServer;

/** A play session on the stand-in device: library loaded, fragment connected, input, quality, messages, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameSessionTest.ImageOutputCodec.class)
public class GameSessionTest {
    /** The codec stand-in hands out its output as a YUV_420_888 image, as a device's decoder does. */
    @Implements(MediaCodec.class)
    public static class ImageOutputCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        /**
         * Wraps the output buffer as a YUV_420_888 MediaImage in I420 layout: for 720x1280 the Y
         * plane is 921600 bytes at offset 0, U is 230400 bytes at 921600 and V is 230400 bytes at
         * 1152000 (5/4 of luma), with row strides width, width/2, width/2 and pixel stride 1.
         */
        @Implementation
        protected Image getImage(boolean input, int index) {
            ByteBuffer frame = getBuffer(input, index);
            MediaFormat format = codec.getOutputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            int luma = width * height;
            ByteBuffer[] planes = {plane(frame, 0, luma), plane(frame, luma, luma / 4), plane(frame, luma * 5 / 4, luma / 4)};
            return new MediaCodec.MediaImage(planes, new int[]{width, width / 2, width / 2}, new int[]{1, 1, 1},
                    width, height, ImageFormat.YUV_420_888, true, 0, 0, 0, null, 0);
        }

        /**
         * duplicate shares the bytes but has its own position and limit, so the frame buffer is
         * left as it was; the limit is set first, because a position past the old limit would
         * throw, and slice makes the plane start at index 0.
         */
        private static ByteBuffer plane(ByteBuffer frame, int offset, int size) {
            ByteBuffer plane = frame.duplicate();
            plane.limit(offset + size).position(offset);
            return plane.slice();
        }
    }

    /** The H.264 decoder stand-in: the device's slices carry no picture data, so each decodes to a black I420 picture. */
    public static class BlackPictureDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int width;
        private int height;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        /**
         * Moves the input position to its limit so the whole input counts as consumed, then writes
         * width*height*3/2 bytes with luma 16 and chroma 128, black in video-range YUV; for
         * 720x1280 that is 1382400 bytes, the decoder's output size in setUp.
         */
        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.position(in.limit());
            byte[] picture = new byte[width * height * 3 / 2];
            Arrays.fill(picture, 0, width * height, (byte) 16);
            Arrays.fill(picture, width * height, picture.length, (byte) 128);
            out.put(picture);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CloudGameServer server;
    private PlayLibServer libServer;
    private Context context;
    /**
     * Listener events as text; callbacks add from other threads while the test thread reads, hence
     * CopyOnWriteArrayList.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<ActivityController<Activity>> activities = new ArrayList<>();
    private final List<Integer> audioBytes = new CopyOnWriteArrayList<>();
    /**
     * Records the length of each AudioTrack write.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> audioBytes.add(data.length);

    /**
     * Sets a static field to null through reflection, dropping a singleton between tests.
     */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** The message service's public modulus, as MessageCodec holds it (e = 65537). */
    private static final BigInteger SERVICE_MODULUS = new BigInteger("D1889DD681CFE66E0D78EF1EADCB952AE2524E07660D859691637524C7E881207E43EDF7E17EB1EDF38941A8A2E4EB18CC4EC18BEEB92ED810654FD0F77177089BB0E058821217849D18071E90CD5300150DC89A019A3B67FA3E74692A206ADBC834A5615719927091C12068DB85BDB70BF55D1095CB5F9C3CD9C9B8ABBC5C49", 16);
    /**
     * Name the provider is registered under, so tearDown can remove it.
     */
    private static final String SERVICE_KEY_PROVIDER = "GameSessionTestServiceKey";

    /**
     * For one test only: the RSA public key built from the service's modulus comes out as a generated key,
     * so that replies made with the generated private key stand for the service's. Other keys are built by
     * the next provider.
     */
    private static class ServiceKeyProvider extends Provider {
        ServiceKeyProvider(PublicKey replacement) {
            super(SERVICE_KEY_PROVIDER, "1", "service key of GameSessionTest");
            // Offers only an RSA KeyFactory; newInstance returns a new spi whatever the param.
            putService(new Service(this, "KeyFactory", "RSA", KeyFactorySpi.class.getName(), null, null) {
                @Override
                public Object newInstance(Object param) {
                    return new KeyFactorySpi() {
                        @Override
                        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
                            if (spec instanceof RSAPublicKeySpec && SERVICE_MODULUS.equals(((RSAPublicKeySpec) spec).getModulus())) {
                                return replacement;
                            }
                            throw new InvalidKeySpecException("not the service key");
                        }

                        @Override
                        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
                            // Private keys and key conversions are refused; this factory only
                            // makes the one public key.
                            throw new InvalidKeySpecException("public key only");
                        }

                        @Override
                        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
                            throw new InvalidKeySpecException("public key only");
                        }

                        @Override
                        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
                            throw new InvalidKeyException("public key only");
                        }
                    };
                }
            });
        }
    }

    /** Starts the cloud stand-in with the given free devices and points the SDK's settings at it. */
    public static CloudGameServer startCloud(int devices) throws Exception {
        CloudGameServer server = new CloudGameServer(null).start(0, devices);
        // The report URL is built from apiBaseUrl, so it must be set second.
        SdkConfig.apiBaseUrl = server.getBaseUrl() + "api/v1";
        SdkConfig.reportUrl = SdkConfig.apiBaseUrl + "/report/android";
        return server;
    }

    @Before
    public void setUp() throws Exception {
        // Each test begins with new GameBoxManager, QueueManager and PlaySdkManager instances and
        // no player.
        reset(GameBoxManager.class, "instance");
        reset(QueueManager.class, "instance");
        reset(PlaySdkManager.class, "instance");
        reset(PlaySdkManager.class, "player");
        // A 180 s connect timeout and 60 s heartbeat stay well past the 15 s waits; bitrate mode
        // and grade go back to their starting values.
        PlaySdkManager.connectTimeoutMs = 180 * 1000L;
        PlaySdkManager.currentBitrateMode = 0;
        PlaySdkManager.gradeLevel = PlaySdkManager.PlayGrade.GRADE_LEVEL_ORDINARY;
        PlaySdkManager.heartbeatIntervalMs = 60 * 1000L;
        // An earlier test's session may have left the stream in another orientation.
        OrientationHelper.setOrientation(Configuration.ORIENTATION_PORTRAIT);
        OrientationHelper.setScreenMode(Configuration.ORIENTATION_PORTRAIT);
        context = RuntimeEnvironment.getApplication();
        server = startCloud(1);
        // The player library is served locally, and its URL reaches the SDK through a system
        // property.
        libServer = new PlayLibServer(PlayerLibrary.bytes()).start(0);
        System.setProperty("gamebox.lib.url", libServer.getBaseUrl());
        // The app's report SDK posts on a delay: it stays pointed at a closed local port.
        System.setProperty("gamebox.report.url", "http://127.0.0.1:9/adtrack");
        // AVC decoder with 1024-byte input buffers and output sized for one 720x1280 I420 picture.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 720 * 1280 * 3 / 2, new BlackPictureDecoder()));
        ShadowAudioTrack.addAudioDataListener(audioListener);
    }

    @After
    public void tearDown() {
        // Removing a provider that was never added does nothing, so only the test that inserts it
        // is affected.
        Security.removeProvider(SERVICE_KEY_PROVIDER);
        for (ActivityController<Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        // Codec registrations and the codec list start empty for the next test.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        System.clearProperty("gamebox.lib.url");
        libServer.stop();
        server.stop();
    }

    /**
     * Polls for up to 15 s; each round runs main-looper work due within 100 ms of its clock, so
     * delayed posts fire, then sleeps 20 ms.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Reads the whole device log on each call; a missing file or a failed read gives an empty
     * string, so waits keep polling.
     */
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

    /**
     * Applies for a device for game 9, waits for the callback, uses its object as the
     * DeviceControl, then starts play into the container; idleSeconds of 0 is what the
     * two-argument form passes.
     */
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
        // The start callback's codes are logged as "start <code>"; the tests wait on 1001 for the
        // first picture and 1011 for release.
        control.startGame(activity, containerId, (APICallback<String>) (msg, code) -> events.add("start " + code));
        return control;
    }

    private Activity activityWithContainer(int id) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activities.add(controller);
        Activity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(id);
        // A 720x1280 container, the picture size the decoder output is sized for.
        activity.setContentView(container, new ViewGroup.LayoutParams(720, 1280));
        return activity;
    }

    @Test
    public void sessionConnectsTakesInputAndStops() throws Exception {
        int containerId = View.generateViewId();
        Activity activity = activityWithContainer(containerId);
        // The identity added here is checked on the server before play.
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
        // The stream: SPS, PPS and size configure the decoder; its first picture is Play Success,
        // after which the device's sound is played.
        waitFor("first frame", () -> events.contains("start 1001"));
        waitFor("sound played", () -> !audioBytes.isEmpty());
        // The first AudioTrack write is 4096 bytes.
        assertEquals(4096, (int) audioBytes.get(0));

        // Touch on the stream goes to the device as a pad touch down.
        GLSurfaceView surface = (GLSurfaceView) ((ViewGroup) fragment.getView()).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        assertTrue(deviceLog(), deviceLog().contains("touch P1 4 1"));
        // A game pad's key goes to the device by its scan code.
        surface.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 304));
        assertTrue(deviceLog(), deviceLog().contains("key P1 1 304"));
        // Sensors: the gyroscope the device asks for goes through SensorHelper as GameRunningActivity
        // attaches it, a location takes eight values, sampled microphone bytes go as audio.
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Shadows.shadowOf(sensors).addSensor(gyro);
        SensorHelper sensorHelper = new SensorHelper(activity);
        sensorHelper.attach(control);
        sensorHelper.onSensorSample(SensorHelper.SAMPLER_GYROSCOPE, 1);
        Shadows.shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[]{1f, 2f, 3f}).setTimestamp(0).build());
        // Released after the event reaches the listeners.
        sensorHelper.release();
        control.sendSensorInputData(201, 0, 8.5f, 47.4f, 400f, 0f, 5f, 0f, 0f, 0f);
        control.sendSensorInputData(211, 0, new byte[640]);
        // The log prints sensor values with two decimals: 1f becomes 1.00.
        assertTrue(deviceLog(), deviceLog().contains("sensor gyro P1 1.00 2.00 3.00"));
        assertTrue(deviceLog(), deviceLog().contains("sensor location P1 8.50 47.40 400.00"));
        // The 640 zero bytes are logged by their length.
        assertTrue(deviceLog(), deviceLog().contains("audio P1 640"));

        // Quality switch and a message for the in-cloud helper.
        control.switchQuality("GRADE_LEVEL_HS");
        assertTrue(deviceLog(), deviceLog().contains("quality P1 2 auto=0"));
        // The log shows the request at once, but gradeLevel changes only after the device
        // confirms, so it is polled.
        waitFor("device confirms the quality", () -> PlaySdkManager.gradeLevel == PlaySdkManager.PlayGrade.GRADE_LEVEL_HS);
        Map<String, String> msg = new HashMap<>();
        msg.put("action_type", "BACKUP");
        control.sendMessageToDevice("com.yun.receive", msg);
        assertTrue(deviceLog(), deviceLog().contains("transparent com.yun.receive/com.baidu.operationsdk.BDGameService 1"));
        // A message the device could not deliver comes back to the app's listener with its code.
        List<Integer> undelivered = new CopyOnWriteArrayList<>();
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onReceiveData(Map<String, String> payload) {
            }

            @Override
            public void onSendFailed(int code) {
                undelivered.add(code);
            }
        });
        // postEventFromNative is private and static; it is called through reflection with the
        // session's player, and the 7 passed here is the code onSendFailed receives.
        Method post = Player.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, PlaySdkManager.getInstance().getPlayer(), 21554, 7, 1, "com.yun.receive/com.baidu.operationsdk.BDGameService");
        waitFor("undelivered message reported", () -> undelivered.contains(7));

        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
        assertTrue(deviceLog(), deviceLog().contains("stop P1"));
        assertTrue(control.isReleased());
        // The server logs the disconnect call when the device is given back.
        waitFor("device given back", () -> server.getPaths().contains("/api/v1/device/disconnect"));
        // The session's play time is reported (grt) with the game id.
        waitFor("play time reported", () -> server.getReports().toString().contains("\"key\":\"grt\""));
        assertTrue(server.getReports().toString().contains("\"gid\":9"));
    }

    /** A reply of the in-cloud helper, signed with the service's private key, as the library delivers it (21553, type 2). */
    private static void helperReply(PrivateKey serviceKey, String resultKey) throws Exception {
        // The reply is 87 bytes with either result key (both are 17 characters), under the
        // 117-byte limit of one 1024-bit PKCS#1 block.
        String json = "{\"pkg\":\"com.yun.receive\",\"action\":\"CUSTOM_DATA\",\"extraData\":{\"" + resultKey + "\":\"ok\"}}";
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, serviceKey);
        JSONObject event = new JSONObject();
        event.put("data", RsaUtil.base64Encode(rsa.doFinal(json.getBytes("UTF-8"))));
        event.put("binder", "com.yun.receive/com.baidu.operationsdk.BDGameService");
        Method post = Player.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, PlaySdkManager.getInstance().getPlayer(), 21553, 2, 0, event.toString());
    }

    @Test
    public void helperRepliesToRevertAndBackupReachTheAppDecoded() throws Exception {
        int containerId = View.generateViewId();
        DeviceControl control = startSession(activityWithContainer(containerId), containerId);
        waitFor("first frame", () -> events.contains("start 1001"));
        List<Map<String, String>> replies = new CopyOnWriteArrayList<>();
        control.registerDataTransferListener(new DeviceControl.DataTransferListener() {
            @Override
            public void onReceiveData(Map<String, String> payload) {
                replies.add(payload);
            }

            @Override
            public void onSendFailed(int code) {
            }
        });
        // The project does not hold the service's private key: here the service's key pair is a generated one.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair service = generator.generateKeyPair();
        // Inserted at position 1 so it is asked before the other providers; tearDown removes it.
        Security.insertProviderAt(new ServiceKeyProvider(service.getPublic()), 1);

        helperReply(service.getPrivate(), "VAL_REVERT_RESULT");
        helperReply(service.getPrivate(), "VAL_BACKUP_RESULT");
        // Replies arrive in the order they were sent: revert first, then backup.
        waitFor("both replies reach the app", () -> replies.size() == 2);
        assertEquals("com.yun.receive", replies.get(0).get("pkg"));
        assertEquals("CUSTOM_DATA", replies.get(0).get("action"));
        assertEquals("ok", replies.get(0).get("VAL_REVERT_RESULT"));
        assertEquals("ok", replies.get(1).get("VAL_BACKUP_RESULT"));
        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
    }

    @Test
    public void playTimeLimitStopsTheDevice() throws Exception {
        // One second of total time ends play soon after it starts.
        server.setTotalTime(1);
        int containerId = View.generateViewId();
        Activity activity = activityWithContainer(containerId);
        startSession(activity, containerId);
        waitFor("device plays", () -> deviceLog().contains("play P1"));
        waitFor("time limit stops it", () -> deviceLog().contains("stop P1"));
    }

    @Test
    public void countdownWarnsOnceTheTimeLeftIsUnderTheThreshold() throws Exception {
        server.setTotalTime(20);
        int containerId = View.generateViewId();
        DeviceControl control = startSession(activityWithContainer(containerId), containerId);
        waitFor("first frame", () -> events.contains("start 1001"));
        // A 30-second warning on a 20-second device: the seconds left are reported at once.
        List<Integer> left = new CopyOnWriteArrayList<>();
        // A 30 s threshold above the 20 s left is crossed at once, so the first report is at most
        // 20.
        control.setTimeCountDownListener(30, left::add);
        waitFor("time left reported", () -> !left.isEmpty());
        assertTrue("left " + left, left.get(0) <= 20);
        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
    }

    @Test
    public void hdChosenAsTheFirstSwitchReachesTheDevice() throws Exception {
        int containerId = View.generateViewId();
        DeviceControl control = startSession(activityWithContainer(containerId), containerId);
        waitFor("first frame", () -> events.contains("start 1001"));
        // The session plays the ordinary grade, so HD is a change.
        control.switchQuality("GRADE_LEVEL_HD");
        // HD is logged as grade 0; the earlier HS switch was logged as 2.
        assertTrue(deviceLog(), deviceLog().contains("quality P1 0 auto=0"));
        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
    }

    @Test
    public void sessionGrantedAfterQueueingPlaysForTheGamesTime() throws Exception {
        // Restarts the server with no free device, so the apply is queued.
        server.stop();
        server = startCloud(0);
        GameInfo game = new GameInfo();
        game.gid = 9;
        game.pkgName = "com.example.game";
        GameBoxManager manager = GameBoxManager.getInstance(context);
        List<Object> applied = new CopyOnWriteArrayList<>();
        // Keeps the object only for code 1003 and otherwise the code itself, so a wrong code fails
        // the cast below.
        manager.applyCloudDevice(game, true, (obj, code) -> applied.add(code == 1003 ? obj : code));
        waitFor("queued", () -> !applied.isEmpty());
        DeviceControl control = (DeviceControl) applied.get(0);
        List<Integer> queue = new CopyOnWriteArrayList<>();
        manager.joinQueue(game, 1, (obj, code) -> queue.add(code));
        waitFor("ranked", () -> queue.contains(1004));
        // Adding device P1 frees one for the queued player, which the queue reports as 1007.
        server.addDevice("P1");
        waitFor("granted", () -> queue.contains(1007));
        manager.exitQueue();
        int containerId = View.generateViewId();
        control.startGame(activityWithContainer(containerId), containerId, (APICallback<String>) (msg, code) -> events.add("start " + code));
        waitFor("first frame", () -> events.contains("start 1001"));
        // The time left is the granted device's (totalTime 3600 s), not the queued reply's none.
        List<Integer> left = new CopyOnWriteArrayList<>();
        control.setTimeCountDownListener(0, left::add);
        waitFor("time left reported", () -> !left.isEmpty());
        // Of the granted 3600 s, more than 3500 are left.
        assertTrue("left " + left, left.get(0) > 3500);
        assertTrue(deviceLog(), !deviceLog().contains("stop P1"));
        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
    }

    @Test
    public void idlePlayerIsAskedAndTheActivityFinishes() throws Exception {
        int containerId = View.generateViewId();
        Activity activity = activityWithContainer(containerId);
        startSession(activity, containerId, 2);
        waitFor("device plays", () -> deviceLog().contains("play P1"));
        waitFor("idle timeout", () -> events.contains("idle 2"));
        // The activity hosting the session is finishing after the idle timeout.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameIsRecordedToMp4() throws Exception {
        // The device's encoders: AVC, fed NV12, gives each picture as one access unit led by its
        // parameter sets (there is no picture content to code); AAC passes its input through.
        byte[] accessUnit = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x80};
        addAvcEncoder(720, 1280, accessUnit);
        // AAC encoder with 4096-byte buffers that copies its input to its output.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        int containerId = View.generateViewId();
        DeviceControl control = startSession(activityWithContainer(containerId), containerId);
        waitFor("first frame", () -> events.contains("start 1001"));

        control.startScreenRecord(tmp.getRoot().getPath(), "game.mp4");
        File file = new File(tmp.getRoot(), "game.mp4");
        // Waits until the file passes 23 + 4096 = 4119 bytes, more than one access unit and one
        // audio buffer.
        waitFor("video and sound written", () -> file.length() > accessUnit.length + 4096);
        control.stopScreenRecord();
        byte[] written = Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so a substring check finds the raw access unit in
        // the file.
        assertTrue(new String(written, "ISO-8859-1").contains(new String(accessUnit, "ISO-8859-1")));
        // A second recording under the same name goes to game-1.mp4.
        control.startScreenRecord(tmp.getRoot().getPath(), "game.mp4");
        File second = new File(tmp.getRoot(), "game-1.mp4");
        waitFor("second recording written", () -> second.length() > 0);
        control.stopScreenRecord();
        control.stopGame();
        waitFor("released", () -> events.contains("start 1011"));
    }

    @Test
    public void videoEncoderStartsAgainAfterStop() throws Exception {
        // A 16x16 encoder; one I420 picture is 16 * 16 * 3 / 2 = 384 bytes.
        addAvcEncoder(16, 16, new byte[]{0, 0, 0, 1, 0x65, (byte) 0x88});
        byte[] picture = new byte[16 * 16 * 3 / 2];
        VideoDecoder source = new VideoDecoder(null, null) {
            @Override
            public byte[] getYUVData() {
                return picture;
            }
        };
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        EncoderCallback callback = new EncoderCallback() {
            @Override
            public void onRawData(byte[] data, long pts) {
                encoded.add(data);
            }

            @Override
            public void onEncodedData(byte[] data, long pts) {
            }

            @Override
            public void onFormatChanged(MediaFormat newFormat) {
            }

            @Override
            public void onInputFormatReady(MediaFormat inputFormat) {
            }
        };
        // The same pool AvEncoder gives its encoders.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(4, 4, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(3));
        VideoEncoder encoder = new VideoEncoder(16, 16);
        try {
            // Four start/stop cycles on one encoder, with callback and source set again each time;
            // the list is cleared so each run must produce its own output.
            for (int run = 1; run <= 4; run++) {
                encoder.setCallback(callback);
                encoder.setFrameSource(source);
                encoder.start(executor);
                waitFor("pictures encoded in run " + run, () -> !encoded.isEmpty());
                encoder.stop();
                encoded.clear();
            }
        } finally {
            // Release and shutdown run even when a wait fails.
            encoder.release();
            executor.shutdownNow();
        }
    }

    /** The device's AVC encoder, fed NV12: it gives the same access unit for each picture. */
    private static void addAvcEncoder(int width, int height, byte[] accessUnit) {
        // The name goes into the codec list with NV12 color format (COLOR_FormatYUV420SemiPlanar)
        // and the given size, and addEncoder binds the same name to a codec config.
        String avcEncoder = "stand-in.avc.encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(avcEncoder).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        // Input buffers hold one NV12 picture; each output is the fixed access unit, which must
        // fit the 64-byte output buffer.
        ShadowMediaCodec.addEncoder(avcEncoder, new ShadowMediaCodec.CodecConfig(width * height * 3 / 2, 64, (in, out) -> {
            in.position(in.limit());
            out.put(accessUnit);
        }));
    }

    /** An event as the player library reports it (its callback into Player). */
    private static void libraryEvent(int event, int status, int flag) throws Exception {
        // onEventII is a private instance method; it is called on the session's player, as the
        // library's own callback would call it.
        Method onEventII = Player.class.getDeclaredMethod("onEventII", int.class, int.class, int.class);
        onEventII.setAccessible(true);
        onEventII.invoke(PlaySdkManager.getInstance().getPlayer(), event, status, flag);
    }

    @Test
    public void aDroppedConnectionReconnectsAndAnUnretryableOneEndsPlay() throws Exception {
        int containerId = View.generateViewId();
        startSession(activityWithContainer(containerId), containerId);
        waitFor("first frame", () -> events.contains("start 1001"));

        // The play connection drops (0x3004, retried): play stops and starts again.
        libraryEvent(0x8400, 0x3004, 0);
        // split with -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces: 3 pieces
        // means "play P1" was logged twice.
        waitFor("reconnected", () -> deviceLog().split("play P1", -1).length == 3);
        assertTrue(deviceLog(), deviceLog().contains("stop P1"));
        // A wrong pad (0x4001) is not retried: play stops and the app gets the status.
        libraryEvent(0x8400, 0x4001, 0);
        // The status is reported as its decimal value: 0x4001 becomes "start 16385".
        waitFor("failure reported", () -> events.contains("start " + 0x4001));
        // Pieces minus one counts the occurrences: exactly two stops, one per dropped connection.
        assertEquals(2, deviceLog().split("stop P1", -1).length - 1);
    }
}
