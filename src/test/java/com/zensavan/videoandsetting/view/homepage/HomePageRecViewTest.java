/*
 * Robolectric tests for the home-page record button. setUp resets process-wide statics: the
 * projection grant, the LocalBroadcastManager singleton, the RecordService instance and the
 * last-click time. It also fakes mounted external storage with registered free space, an 80 %
 * battery, a local report server, an AVC encoder that copies input to output, and recording params
 * with audio off and no countdown. The first test clicks the button, answers the screen-capture
 * prompt, waits for the recording view and its timer, then clicks again and expects
 * RecordResultActivity with an mp4 path. The second test checks that the com.zensavan.ui variant
 * follows the recorder only while attached. waitFor polls these conditions while idling the main
 * looper.
 */
package com.zensavan.videoandsetting.view.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pelvalix.recorder.media.RecordController;
import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.tencent.mmkv.MMKV;
import com.zensavan.HomeFragment;
import com.zensavan.R;
import com.zensavan.RecordService;
import com.zensavan.RecordServiceTest;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.MediaRecordParams;
import com.zensavan.media.data.RecordRepository;
import com.zensavan.permission.DuRecordPermissionPromptActivity;
import com.zensavan.permission.ScreenRecordPermissionManager;
import com.zensavan.scene.result.RecordResultActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import servers.AdTrackServer;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordServiceTest.ShadowProjectionManager.class, RecordControllerStartTest.SurfaceInputCodec.class})
public class HomePageRecViewTest {
    private Application app;
    private ActivityController<FragmentActivity> host;
    private AdTrackServer reports;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The button's click events are reported: to 127.0.0.1. The address stays local after the
        // test, for an upload that is still pending then.
        reports = new AdTrackServer().start(0);
        System.setProperty("gamebox.report.url", reports.getUrl());
        MMKV.initialize(app);
        AppContextHolder.init(app);
        // The projection grant and the service are kept for the process: start from none.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultCode", Activity.RESULT_CANCELED);
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "resultData", null);
        ScreenRecordPermissionManager.release();
        // LocalBroadcastManager keeps a static singleton. Clearing it makes the next getInstance
        // bind to this test's application.
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // Reset together with the broadcast manager, so the flag does not refer to a registration
        // made on the discarded instance.
        ReflectionHelpers.setStaticField(ScreenRecordPermissionManager.class, "registered", false);
        ReflectionHelpers.setStaticField(RecordService.class, "instance", null);
        ThreadHelper.init();
        // the double-tap filter keeps the last tap's time across tests, while the clock starts over
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.util.FastClickChecker.class, "lastClickTime", -500L);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        // External storage reports 100000 blocks, with 80000 free and 80000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 80000, 80000);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra("level", 80);
        battery.putExtra("scale", 100);
        // A sticky broadcast at level 80 of scale 100 (80 %). Any later registration for
        // ACTION_BATTERY_CHANGED receives it.
        app.sendStickyBroadcast(battery);
        DurecConfig.getInstance(app).clearFirstRunPrompt();
        MediaRecordParams.getInstance(app).setAudioRecordEnabled(false);
        MediaRecordParams.getInstance(app).setCountdown(0);
        MediaRecordParams.getInstance(app).setEncodeLevel(RecordController.supportedLevels[1]);
        // An AVC encoder for sizes up to 1024x1024 that copies each input buffer to its output, so
        // encoding can run in the test.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        RecordRepository.close();
    }

    @After
    public void tearDown() {
        // The click filter is reset on the way out as well, so the next test also starts with an
        // accepted first tap.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.zensavan.util.FastClickChecker.class, "lastClickTime", -500L);
        if (host != null) {
            host.pause().stop().destroy();
        }
        // the home page starts the recorder's folder watchers: they must not outlive this test's folders
        if (org.robolectric.util.ReflectionHelpers.getStaticField(com.zensavan.media.DirectoryWatcher.class, "instance") != null) {
            com.zensavan.media.DirectoryWatcher.stopAll();
        }
        RecordService service = RecordService.getInstance(app);
        // State 1 is the state the first test expects after stopping. A service left in any other
        // state gets stopRecord before the codecs are cleared.
        if (service.getState() != 1) {
            service.stopRecord();
        }
        ShadowMediaCodec.clearCodecs();
        // MediaRecordParams is obtained through getInstance, so the level set in setUp is put back
        // to 0 here.
        MediaRecordParams.getInstance(app).setEncodeLevel(0);
        ReflectionHelpers.setStaticField(RecordService.class, "instance", null);
        reports.stop();
    }

    // Checks the condition first and returns at once if it already holds. Otherwise it sleeps 20
    // ms and idles the main looper on each pass, for up to 10 s of wall time. The final assert
    // fails if the condition never became true.
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    @Test
    public void recordButtonStartsAndStopsRecordingThenOpensTheResult() throws Exception {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        HomeFragment home = new HomeFragment();
        // commitNow attaches the fragment synchronously, so home.getView() is available on the
        // next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        HomePageRecView button = home.getView().findViewById(R.id.durec_home_recorder_button);
        View idle = button.findViewById(R.id.durec_home_recorder_button_normal);
        View recording = button.findViewById(R.id.durec_home_recorder_button_recording);
        TextView time = button.findViewById(R.id.durec_home_recorder_time);
        assertEquals(View.VISIBLE, idle.getVisibility());

        // Each click comes one second of clock time after the last, so the double-tap filter does
        // not drop it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        // the screen capture is asked for once; granting it starts the recording
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DuRecordPermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        ActivityController<DuRecordPermissionPromptActivity> promptController =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, prompt).setup();
        ShadowActivity shadow = shadowOf(promptController.get());
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        waitFor(() -> recording.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, idle.getVisibility());
        // The timer shows two digits, a colon and two digits.
        assertTrue(time.getText().toString(), time.getText().toString().matches("\\d\\d:\\d\\d"));
        promptController.pause().stop().destroy();

        // Earlier started activities are cleared, so the next peek can only be the result screen.
        shadowOf(app).clearNextStartedActivities();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        waitFor(() -> idle.getVisibility() == View.VISIBLE && shadowOf(app).peekNextStartedActivity() != null);
        Intent result = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordResultActivity.class.getName(), result.getComponent().getClassName());
        String path = result.getStringExtra("path");
        assertNotNull(path);
        // The file sits in recordSpace, named by an 8-digit and a 6-digit group joined by an
        // underscore, with the .mp4 extension.
        assertTrue(path, path.matches(".*/recordSpace/\\d{8}_\\d{6}\\.mp4"));
        assertEquals(1, RecordService.getInstance(app).getState());
    }

    @Test
    public void presenterButtonLeavesTheRecorderWhileDetachedAndRejoinsOnAttach() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ViewGroup content = host.get().findViewById(android.R.id.content);
        // The com.zensavan.ui variant, built directly rather than through HomeFragment.
        com.zensavan.ui.HomePageRecView button = new com.zensavan.ui.HomePageRecView(host.get());
        View recording = button.findViewById(R.id.durec_home_recorder_button_recording);
        content.addView(button);
        // Attached once, then detached before the recorder changes state.
        content.removeView(button);
        // a recording that starts while the button is off screen no longer reaches it
        RecordService.getInstance(app).onStart();
        assertEquals(View.GONE, recording.getVisibility());
        // back on screen it follows the recorder again
        content.addView(button);
        assertEquals(View.VISIBLE, recording.getVisibility());
    }
}
