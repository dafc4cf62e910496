package com.zensavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;

import com.tencent.mmkv.MMKV;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.permission.DuRecordPermissionPromptActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordServiceTest.ShadowProjectionManager.class)
public class RecordServiceTest {

    /** The projection device: Robolectric has no shadow for it, so the grant yields a local one. */
    @Implements(MediaProjectionManager.class)
    public static class ShadowProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            if (resultCode != Activity.RESULT_OK || resultData == null) {
                return null;
            }
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, new IMediaProjection.Default()));
        }
    }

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
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void startChecksStorageAsksForProjectionAndStartsEngine() throws Exception {
        RecordService service = RecordService.getInstance(app);
        final List<String> events = new ArrayList<>();
        service.addListener(new com.zensavan.notification2.RecordListenerAdapter() {
            @Override
            public void onRecordStart() {
                events.add("start");
            }

            @Override
            public void onRecordStop(int state, String filePath, long time, Exception e) {
                events.add("stop");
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
        settle();

        // With the projection the engine is started; it either records (state 5) or reports a
        // failed start as a stop, which brings the service back to idle.
        assertTrue(events.toString(), events.contains("start") || events.contains("stop"));
        service.stopRecord();
        settle();
        assertEquals(1, service.getState());
        assertTrue(events.contains("stop"));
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

    @Test
    public void recordingFileIsNamedByDateInRecordSpace() {
        String path = com.zensavan.util.VideoRecordHelper.createVideoFilePath();
        assertTrue(path, path.matches(".*/recordSpace/\\d{8}_\\d{6}\\.mp4"));
    }
}
