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
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.tencent.mmkv.MMKV;
import com.pelvalix.recorder.media.RecordController;
import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.media.VideoFileInfo;
import com.zensavan.media.data.RecordRepository;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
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
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            try {
                Class<?> impl = Class.forName("android.media.projection.IMediaProjection");
                Object service = Proxy.newProxyInstance(impl.getClassLoader(), new Class<?>[]{impl},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE
                                : method.getReturnType() == int.class ? (Object) 0 : null);
                return ReflectionHelpers.callConstructor(MediaProjection.class,
                        ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                        ClassParameter.from(impl, service));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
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
        ReflectionHelpers.setStaticField(com.zensavan.permission.ScreenRecordPermissionManager.class, "registered", false);
        ReflectionHelpers.setStaticField(com.zensavan.RecordService.class, "instance", null);
        ThreadHelper.init();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 80000, 80000);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 80);
        battery.putExtra("scale", 100);
        app.sendStickyBroadcast(battery);
        DurecConfig.getInstance(app).clearFirstRunPrompt();
        MediaRecordParams.getInstance(app).setAudioRecordEnabled(false);
        MediaRecordParams.getInstance(app).setCountdown(0);
        // The screen encoder: a codec stand-in that passes frames through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // The database helper is kept across tests; open it for this test's application.
        RecordRepository.close();
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        // The settings are kept in MMKV across tests: put back their defaults.
        MediaRecordParams.getInstance(app).setEncodeLevel(0);
        MediaRecordParams.getInstance(app).setCprgEnabled(false);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final String[] file = new String[1];

    /** Starts a recording as the float button does, granting the projection through the prompt. */
    private RecordService startRecording() throws Exception {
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
                events.add("stop " + reason);
            }
        });

        service.startRecord();
        settle();
        // Storage, space and battery checks passed: preparing, waiting for the projection.
        assertEquals(2, service.getState());
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        DuRecordPermissionPromptActivity activity =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(events, "start");
        assertEquals(5, service.getState());
        return service;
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
        waitFor(events, "stop 0");
        assertEquals(1, service.getState());

        assertTrue(file[0], file[0].matches(".*/recordSpace/\\d{8}_\\d{6}\\.mp4"));
        File video = new File(file[0]);
        assertTrue(video.length() > 0);
        // The metadata trailer carries the encoder level the video was recorded with.
        assertEquals(DEFAULT_LEVEL, VideoFileInfo.fromFile(video).getRecommendFlag());
        long end = System.currentTimeMillis() + 5000;
        while (RecordRepository.getRecordByPath(file[0]) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotNull(RecordRepository.getRecordByPath(file[0]));
    }

    @Test
    public void ringingPhonePausesAndLowBatteryStopsWithItsReason() throws Exception {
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
        app.sendStickyBroadcast(battery);
        waitFor(events, "stop 7");
        assertEquals(1, service.getState());
    }

    @Test
    public void lowBatteryStopsBeforeAskingForProjection() throws Exception {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 1);
        battery.putExtra("scale", 100);
        app.sendStickyBroadcast(battery);
        RecordService service = RecordService.getInstance(app);
        service.startRecord();
        settle();
        assertEquals(1, service.getState());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
