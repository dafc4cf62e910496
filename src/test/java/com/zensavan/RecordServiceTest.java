/*
 * Runs RecordService through whole recordings under Robolectric, with shadows for the projection
 * manager and a codec, a pass-through AVC encoder and, in one test, the microphone. Each start
 * goes through the permission prompt activity, whose projection result is fed in by hand. A
 * listener turns start, pause, resume and stop callbacks into strings in events, which helpers
 * poll for while idling the main looper. The checks cover state numbers, stop reasons, the saved
 * MP4 and its database row, triggers from the notification, float menu, phone, screen and battery,
 * the space watchdog, and the microphone and battery prompts. setUp clears process-wide statics
 * left by earlier tests, and tearDown waits for the last save and restores the settings kept in
 * MMKV.
 */
package com.zensavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mmkv.MMKV;
import com.pelvalix.recorder.media.RecordController;
import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.media.VideoFileInfo;
import com.zensavan.media.data.RecordRepository;
import com.zensavan.permission.DialogActivity;
import com.zensavan.permission.DuRecordPermissionPromptActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordServiceTest.ShadowProjectionManager.class, RecordControllerStartTest.SurfaceInputCodec.class})
public class RecordServiceTest {

    /** The projection device: Robolectric has no shadow for it, so the grant yields one whose system side accepts every call. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        /**
         * A result other than RESULT_OK, or missing data, yields no projection, which is how the
         * refused-projection test returns to idle.
         */
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            try {
                Class<?> impl = Class.forName("android.media.projection.IMediaProjection");
                // Dynamic proxy for the IMediaProjection interface, loaded by name: boolean
                // methods answer true, int methods 0, and every other method null.
                Object service = Proxy.newProxyInstance(impl.getClassLoader(), new Class<?>[]{impl},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? (Object) 0 : null);
                // MediaProjection's constructor is called by reflection with the application and
                // the proxy.
                return ReflectionHelpers.callConstructor(MediaProjection.class,
                        ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                        ClassParameter.from(impl, service));
            } catch (ClassNotFoundException e) {
                // A missing interface class is turned into an unchecked failure.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The microphone device: without RECORD_AUDIO granted, a new AudioRecord is not set up. */
    @Implements(AudioRecord.class)
    public static class ShadowMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // A fixed minimum buffer of 4096 bytes, so AudioRecord construction can go on.
            return 4096;
        }

        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                                   int channelIndexMask, int audioFormat, int bufferSize, int[] session,
                                   Parcel attributionSource, long nativeRecord, int maxSharedAudioHistoryMs,
                                   int halInputFlags) {
            // Setup succeeds only while RECORD_AUDIO is granted, so the microphone test must grant
            // it before the helper creates its recorder.
            return RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED ? AudioRecord.SUCCESS : AudioRecord.ERROR;
        }
    }

    /** The engine's default level: screen only, through MediaCodec. */
    private static final int DEFAULT_LEVEL = RecordController.supportedLevels[1];

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        // A grant is kept for the whole process; forget the one an earlier test left behind.
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "resultCode", Activity.RESULT_CANCELED);
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "resultData", null);
        com.zensavan.permission.ScreenRecordPermissionManager.release();
        // Process-wide singletons keep the application of an earlier test; start them afresh.
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // Registered on the fresh LocalBroadcastManager, so only saves made during this test land
        // in saved.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent.getStringExtra("key_video_path"));
            }
        }, new android.content.IntentFilter("com.pelvalix.recorder.action.VIDEO_CREATED"));
        // Clears the manager's registered flag and the service instance, so both are set up again
        // for this application.
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "registered", false);
        ReflectionHelpers.setStaticField(com.zensavan.RecordService.class, "instance", null);
        ThreadHelper.init();
        ShadowSettings.setCanDrawOverlays(true);
        com.zensavan.j.storage.StoragePaths.reset();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // External storage is reported mounted and its directory exists. StatFs reports 100000
        // blocks with 80000 free and available, so the storage and space checks pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 80000, 80000);
        // A sticky battery broadcast at level 80 of scale 100, i.e. 80%, passes the battery check;
        // the low-battery tests resend it at 1 of 100.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 80);
        battery.putExtra("scale", 100);
        app.sendStickyBroadcast(battery);
        DurecConfig.getInstance(app).clearFirstRunPrompt();
        // Audio off and no countdown, so recording starts as soon as the projection is granted.
        MediaRecordParams.getInstance(app).setAudioRecordEnabled(false);
        MediaRecordParams.getInstance(app).setCountdown(0);
        // The screen encoder: a codec stand-in that passes frames through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // The database helper is kept across tests; open it for this test's application.
        RecordRepository.close();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Let the background save of the last video end before the test's files go.
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, and only when the last stop left a file on disk that has not yet been
        // reported saved.
        while (savedExpected && !saved.contains(file[0]) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Stops a recording still running, and the modules the prompt screen launched.
        RecorderLauncher.stopApp(app, "all");
        ShadowLooper.idleMainLooper();
        ShadowMediaCodec.clearCodecs();
        // The settings are kept in MMKV across tests: put back their defaults.
        MediaRecordParams.getInstance(app).setEncodeLevel(0);
        MediaRecordParams.getInstance(app).setCprgEnabled(false);
        MediaRecordParams.getInstance(app).setPrwsoEnabled(false);
        MediaRecordParams.getInstance(app).setAudioRecordEnabled(true);
        MediaRecordParams.getInstance(app).setCountdown(3);
    }

    // Polls for up to 10 s of wall time, idling the main looper each round, then asserts that the
    // event came.
    private static void waitFor(List<String> events, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    // Callback names in arrival order; the list is synchronized because the test thread reads it
    // while callbacks add to it.
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    // Path of the last stopped recording, held in a one-element array so the listener can set it.
    private final String[] file = new String[1];
    /** Videos the recorder saved in the background (database row, media store, new-video mark). */
    private final List<String> saved = Collections.synchronizedList(new ArrayList<String>());
    // Set by the stop callback when the file exists, so tearDown knows to wait for its save.
    private boolean savedExpected;

    /** Starts a recording as the float button does, granting the projection through the prompt. */
    private RecordService startRecording() throws Exception {
        return startRecording(() -> RecordService.getInstance(app).startRecord());
    }

    /** Starts a recording by the given tap, granting the projection through the prompt. */
    private RecordService startRecording(Runnable tap) throws Exception {
        // Uses DEFAULT_LEVEL so the saved file's trailer can be checked against it.
        MediaRecordParams.getInstance(app).setEncodeLevel(DEFAULT_LEVEL);
        RecordService service = RecordService.getInstance(app);
        service.addListener(new com.zensavan.notification2.RecordListenerAdapter() {
            @Override
            public void onRecordStart() {
                events.add("start");
            }

            @Override
            public void onRecordPause() {
                events.add("pause");
            }

            @Override
            public void onRecordResume() {
                events.add("resume");
            }

            @Override
            public void onRecordStop(int reason, String filePath, long time, Exception e) {
                file[0] = filePath;
                savedExpected = filePath != null && new File(filePath).exists();
                events.add("stop " + reason);
            }
        });

        tap.run();
        // The prompt activity's intent is taken from the started-activity queue, and the activity
        // is built by hand below.
        Intent prompt = waitForStarted(DuRecordPermissionPromptActivity.class.getName());
        // Storage, space and battery checks passed: preparing, waiting for the projection.
        assertEquals(2, service.getState());
        DuRecordPermissionPromptActivity activity =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // Answers the projection request the prompt started with RESULT_OK and a non-null intent,
        // so the shadow returns a projection.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(events, "start");
        // State 5 once recording has started; a pause gives 6, and a finished stop gives 1.
        assertEquals(5, service.getState());
        return service;
    }

    // Each round idles 50 ms of test clock and drains the started activities, discarding any not
    // of className, until one matches. After 10 s of wall time it throws instead.
    private Intent waitForStarted(String className) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("not started: " + className);
    }

    @Test
    public void recordsFromProjectionPromptThroughPauseAndResumeToAnMp4WithItsRow() throws Exception {
        RecordService service = startRecording();
        service.pauseRecord();
        waitFor(events, "pause");
        assertEquals(6, service.getState());
        service.resumeRecord();
        waitFor(events, "resume");
        service.stopRecord();
        // Reason 0 is the stop expected after a plain stopRecord.
        waitFor(events, "stop 0");
        assertEquals(1, service.getState());

        // The file lands in a recordSpace folder and is named by eight digits, an underscore and
        // six digits.
        assertTrue(file[0], file[0].matches(".*/recordSpace/\\d{8}_\\d{6}\\.mp4"));
        File video = new File(file[0]);
        assertTrue(video.length() > 0);
        // The metadata trailer carries the encoder level the video was recorded with.
        assertEquals(DEFAULT_LEVEL, VideoFileInfo.fromFile(video).getRecommendFlag());
        // The row is written in the background, so the test polls for it for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (RecordRepository.getRecordByPath(file[0]) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(RecordRepository.getRecordByPath(file[0]));
    }

    @Test
    public void notificationButtonsRecordPauseResumeAndStopThenOpenTheResult() throws Exception {
        RecorderLauncher.launchApp(app, false);
        ShadowLooper.idleMainLooper();
        RecordService service = startRecording(() -> notificationTap("START_RECORD"));
        notificationTap("PAUSE_RECORD");
        waitFor(events, "pause");
        notificationTap("RESUME_RECORD");
        waitFor(events, "resume");
        notificationTap("STOP_RECORD");
        waitFor(events, "stop 0");
        assertEquals(1, service.getState());
        // After the stop, the result screen is started with the saved file's path.
        Intent result = waitForStarted(com.zensavan.scene.result.RecordResultActivity.class.getName());
        assertEquals(file[0], result.getStringExtra("path"));
    }

    private void notificationTap(String button) {
        // Delivers the button's action straight to Receiver, with the notification action prefix.
        new Receiver().onReceive(app, new Intent("com.pelvalix.recorder.notification." + button));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void floatMenuRecordsPausesOpensSettingsAndStops() throws Exception {
        RecorderLauncher.launchFloatWindow(app, false);
        // Lets the float window's delayed work run before the first tap.
        settleWindows();
        RecordService service = startRecording(() -> floatMenuTap(R.id.float_window_record_button_id));
        // A second tap on the record button while recording is expected to pause.
        floatMenuTap(R.id.float_window_record_button_id);
        waitFor(events, "pause");
        shadowOf(app).clearNextStartedActivities();
        // The tools button opens MainActivity on the settings tab; the started-activity queue was
        // cleared first so only that start is found.
        floatMenuTap(R.id.float_window_tools_button_id);
        assertEquals("settings", waitForStarted("com.quick.gamebox.MainActivity").getStringExtra("key_tab"));
        // While recording, the videos button is the stop button.
        floatMenuTap(R.id.float_window_video_button_id);
        waitFor(events, "stop 0");
        assertEquals(1, service.getState());
    }

    private static void settleWindows() {
        // Five rounds of 600 ms, 3 s of test clock in all.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private View shownWindowView(int id) {
        WindowManager wm = app.getSystemService(WindowManager.class);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View v = root.findViewById(id);
            // Only a shown view counts, so hidden copies in other windows are skipped.
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    /** Opens the float button's menu when closed, then taps one of its buttons. */
    private void floatMenuTap(int button) {
        settleWindows();
        if (!com.zensavan.floatingwindow.FloatingWindowManager.getInstance(app).isMenuOpen()) {
            View content = shownWindowView(R.id.durec_float_center_layout_full);
            assertNotNull("no float button", content);
            // The click listener sits on an ancestor of the layout, so the loop climbs until it
            // finds a view with one.
            while (!content.hasOnClickListeners()) {
                content = (View) content.getParent();
            }
            content.performClick();
            settleWindows();
        }
        View view = shownWindowView(button);
        assertNotNull("no menu button", view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringingPhonePausesAndLowBatteryStopsWithItsReason() throws Exception {
        // With setCprgEnabled(true), a ringing call is expected to pause the recording rather than
        // stop it.
        MediaRecordParams.getInstance(app).setCprgEnabled(true);
        RecordService service = startRecording();

        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        app.sendBroadcast(ringing);
        waitFor(events, "pause");
        assertEquals(6, service.getState());

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 1);
        battery.putExtra("scale", 100);
        // Dropping the sticky battery to 1 of 100 while paused is expected to stop with reason 7.
        app.sendStickyBroadcast(battery);
        waitFor(events, "stop 7");
        assertEquals(1, service.getState());
    }

    @Test
    public void screenOffPausesWhenSetAndOtherwiseStopsWithItsReason() throws Exception {
        MediaRecordParams.getInstance(app).setPrwsoEnabled(true);
        RecordService service = startRecording();

        // With setPrwsoEnabled(true), screen off pauses and screen on resumes; once it is set
        // false, screen off stops with reason 5.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(events, "pause");
        assertEquals(6, service.getState());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(events, "resume");
        assertEquals(5, service.getState());

        MediaRecordParams.getInstance(app).setPrwsoEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(events, "stop 5");
        assertEquals(1, service.getState());
    }

    @Test
    public void watchdogStopsWithLowSpaceWhenTheRecordFolderHasNoRoomLeft() throws Exception {
        RecordService service = startRecording();
        // The folder of the video going away leaves no usable space under it; the open file keeps
        // being written where it was moved.
        File folder = new File(service.getSavePath()).getParentFile();
        // The folder is renamed back in finally, so it exists again for cleanup and later tests.
        File away = new File(folder.getPath() + ".away");
        assertTrue(folder.renameTo(away));
        try {
            // The watchdog checks every 5 s; an interrupt shortens its current wait.
            Thread watchdog = ReflectionHelpers.getField(service, "watchdog");
            watchdog.interrupt();
            // Reason 2 is the stop expected when the folder has no room left.
            waitFor(events, "stop 2");
            assertEquals(1, service.getState());
        } finally {
            away.renameTo(folder);
        }
    }

    @Test
    @Config(shadows = ShadowMicrophone.class)
    public void microphoneIsAskedForWhenAudioIsOnAndReleasedWhenTheProjectionIsRefused() throws Exception {
        MediaRecordParams.getInstance(app).setAudioRecordEnabled(true);
        // RECORD_AUDIO starts denied, so startRecord must open the permission activity first.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RecordService service = RecordService.getInstance(app);
        service.startRecord();

        // The system prompt for the microphone, allowed.
        com.zensavan.andpermission.PermissionActivity mic = Robolectric.buildActivity(
                com.zensavan.andpermission.PermissionActivity.class,
                waitForStarted(com.zensavan.andpermission.PermissionActivity.class.getName())).setup().get();
        // Granted in the shadow before the result is delivered, so ShadowMicrophone's setup
        // succeeds when the recorder is made.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mic.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent prompt = waitForStarted(DuRecordPermissionPromptActivity.class.getName());
        // The helper now holds a recorder, and the service waits in state 2 for the projection.
        assertNotNull(com.zensavan.permission.AudioPermissionHelper.getRecorder());
        assertEquals(2, service.getState());

        // No projection: back to idle, and the microphone is let go.
        DuRecordPermissionPromptActivity activity =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // RESULT_CANCELED with null data makes the shadow return no projection.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        long end = System.currentTimeMillis() + 10000;
        while (service.getState() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, service.getState());
        // Back in state 1, the helper must have released its recorder.
        assertEquals(null, com.zensavan.permission.AudioPermissionHelper.getRecorder());
    }

    @Test
    public void lowBatteryStopsBeforeAskingForProjectionAndSaysWhy() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 1);
        battery.putExtra("scale", 100);
        app.sendStickyBroadcast(battery);
        RecordService service = RecordService.getInstance(app);
        service.startRecord();
        // startRecord enters state 2 at once; the battery check then brings it back to 1 without
        // asking for a projection.
        assertEquals(2, service.getState());
        long end = System.currentTimeMillis() + 10000;
        while (service.getState() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, service.getState());
        // The only screen opened is the low-battery prompt, not the projection prompt.
        Intent host = shadowOf(app).getNextStartedActivity();
        assertNotNull(host);
        assertEquals(DialogActivity.class.getName(), host.getComponent().getClassName());
        // No second activity was started.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        DialogActivity prompt = Robolectric.buildActivity(DialogActivity.class, host).setup().get();
        // The dialog host uses the low-battery title as its alias and shows the low-power prompt
        // string.
        assertEquals("低电量提示", prompt.getActivityAlias());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.emoji_message);
        assertEquals(app.getString(R.string.durec_low_power_record_prompt), message.getText().toString());
    }

    @Test
    public void stoppingWithoutARecordingLeavesTheUsersShowTouches() {
        // show_touches is set to 1 before stopping with no recording running, and must still be 1
        // afterwards.
        android.provider.Settings.System.putInt(app.getContentResolver(), "show_touches", 1);
        RecorderLauncher.stopApp(app, "all");
        assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), "show_touches", 0));
    }
}
