/*
 * Tests StableRecorder, the MediaRecorder path, under Robolectric. One test runs start, pause,
 * resume and stop on the main looper's test clock and checks the events, ticks and the rename of
 * the temp file; the other makes MediaRecorder.stop throw and checks that an error takes the place
 * of the stop event and no output appears. projection() builds a MediaProjection around a dynamic
 * proxy of the hidden IMediaProjection interface, and the RecordController tests reuse it. In both
 * tests the temp file is filled by hand after prepare().
 */
package com.pelvalix.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stable recording through MediaRecorder: it records into the temp file, ticks once a second
 * while running and renames the temp file to the output on stop.
 */
@RunWith(RobolectricTestRunner.class)
public class StableRecorderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A projection whose system service side accepts every call. */
    static MediaProjection projection() throws Exception {
        // The interface is hidden from the public SDK, so it is loaded by name.
        Class<?> impl = Class.forName("android.media.projection.IMediaProjection");
        Object service = Proxy.newProxyInstance(impl.getClassLoader(), new Class<?>[]{impl},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return true;
                    } else if (type == int.class) {
                        return 0;
                    }
                    return null;
                });
        // The constructor taking a Context and the service interface is called by reflection.
        MediaProjection projection = ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(impl, service));
        return projection;
    }

    @Test
    public void recordsTicksAndRenamesOnStop() throws Exception {
        File dir = tmp.newFolder("videos");
        File output = new File(dir, "clip.mp4");
        StableRecorder recorder = new StableRecorder(projection(), 720, 1600, 320, 8000000, 30);
        recorder.setOutputPath(output.getPath());
        final List<String> events = new ArrayList<>();
        final List<Long> ticks = new ArrayList<>();
        recorder.setStateListener(new StableRecorder.StateListener() {
            @Override
            public void onStart(StableRecorder r) {
                events.add("start");
            }

            @Override
            public void onError(StableRecorder r, Exception e) {
                events.add("error " + e);
            }

            @Override
            public void onStop(StableRecorder r) {
                events.add("stop");
            }

            @Override
            public void onPause(StableRecorder r) {
                events.add("pause");
            }

            @Override
            public void onResume(StableRecorder r) {
                events.add("resume");
            }

            @Override
            public void onTick(long ms) {
                ticks.add(ms);
            }
        });
        assertTrue(recorder.prepare());
        // the device's MediaRecorder writes the temp file; the stand-in does not
        File temp = new File((String) ReflectionHelpers.getField(recorder, "tempPath"));
        // 8192 bytes make the renamed file recognisable by its length.
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[8192]);
        }

        // idleFor moves the main looper's clock, so the once-a-second ticks run without real
        // waiting: 2.5 s of running gives ticks at 0, 1000 and 2000 ms, the three checked below.
        recorder.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        recorder.pause();
        // Three seconds paused, then 0.5 s more of recording before stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        recorder.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        recorder.stop();

        assertEquals("[start, pause, resume, stop]", events.toString());
        assertEquals(0L, (long) ticks.get(0));
        assertEquals(1000L, (long) ticks.get(1));
        assertEquals(2000L, (long) ticks.get(2));
        assertTrue(output.exists());
        assertEquals(8192, output.length());
        // The rename leaves no temp file behind.
        assertFalse(temp.exists());
    }

    /** A MediaRecorder that got no valid data: stop throws, as the device's does. */
    @Implements(MediaRecorder.class)
    public static class FailingStopRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Thrown on every call, so each stop in this test fails.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = FailingStopRecorder.class)
    public void failedStopReportsAnErrorAndKeepsNoOutput() throws Exception {
        File output = new File(tmp.newFolder("videos"), "clip.mp4");
        StableRecorder recorder = new StableRecorder(projection(), 720, 1600, 320, 8000000, 30);
        recorder.setOutputPath(output.getPath());
        final List<String> events = new ArrayList<>();
        recorder.setStateListener(new StableRecorder.StateListener() {
            public void onStart(StableRecorder r) { events.add("start"); }
            public void onError(StableRecorder r, Exception e) { events.add("error"); }
            public void onStop(StableRecorder r) { events.add("stop"); }
            public void onPause(StableRecorder r) { }
            public void onResume(StableRecorder r) { }
            public void onTick(long ms) { }
        });
        assertTrue(recorder.prepare());
        File temp = new File((String) ReflectionHelpers.getField(recorder, "tempPath"));
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[8192]);
        }
        recorder.start();
        // Stop right after start, with no looper time in between.
        recorder.stop();

        // onError comes in place of onStop, and the output file is never created.
        assertEquals("[start, error]", events.toString());
        assertFalse(output.exists());
    }
}
