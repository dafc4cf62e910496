package com.pelvalix.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen recording at the default level: RecordController starts the screen encoder on its
 * record thread, the file is written once the encoder reports its format, and stop finishes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordControllerStartTest.SurfaceInputCodec.class)
public class RecordControllerStartTest {

    /** The codec stand-in with the encoder input surface a device codec has. */
    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            int index = codec.dequeueInputBuffer(100000);
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    @Test
    public void defaultLevelRecordsToTheOutputFile() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File output = new File(tmp.getRoot(), "screen.mp4");
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        controller.setStatusListener(new RecordController.StatusListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onError(String path, long duration, Exception e) {
                events.add(e == null ? "finished" : "error " + e);
            }

            @Override
            public void onStop() {
                events.add("stop");
            }

            @Override
            public void onPause() {
                events.add("pause");
            }

            @Override
            public void onResume() {
                events.add("resume");
            }
        });
        try {
            controller.setEncoderLevel(RecordEngine.ENCODER_DEFAULT);
            controller.setOutputPath(output.getPath());
            controller.setSize(720, 1280);
            controller.setBitrate(4000000);
            controller.setFrameRate(30);
            controller.startRecord(StableRecorderTest.projection(), null);
            waitFor(events, "start");
            assertTrue(controller.isRecording());
            controller.pauseRecording();
            waitFor(events, "pause");
            controller.resumeRecording();
            waitFor(events, "resume");
            controller.stopRecord();
            waitFor(events, "finished");
            assertFalse(controller.isRecording());
            assertEquals("[start, pause, resume, finished]", events.toString());
            assertTrue(output.exists());
        } finally {
            controller.release();
        }
    }
}
