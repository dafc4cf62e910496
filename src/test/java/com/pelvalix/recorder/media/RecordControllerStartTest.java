/*
 * Runs RecordController at its default, advanced and stable levels under Robolectric, with shadows
 * in place of device services. Screen keeps each Surface handed to a virtual display and then
 * calls the real framework method through ProjectionReflector; SurfaceInputCodec supplies an
 * encoder input surface and turns end of input into a zero-length end-of-stream buffer.
 * FileWritingRecorder and SampleTimes are enabled only by the tests that name them. Each test
 * registers pass-through codecs, configures the controller, starts it with the projection built by
 * StableRecorderTest, waits on events that recordEvents collects from the record thread, and
 * releases the controller in finally. tearDown clears the static codec, audio and shadow lists,
 * which would otherwise carry into the next test.
 */
package com.pelvalix.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.pelvalix.recorder.media.encode.audio.AudioRecordTaskTest;
import com.pelvalix.recorder.media.encode.layer.item.LayerItem;
import com.pelvalix.recorder.media.encode.layer.item.provider.BitmapProvider;
import com.pelvalix.recorder.media.util.AudioRecordFactory;
import com.pelvalix.recorder.media.util.Size;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Screen recording at its three levels: RecordController starts the screen encoder on its record
 * thread, the file is written once the encoder reports its format, and stop finishes it. At the
 * advanced level the layers are drawn over each screen frame; the stable level records through
 * MediaRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordControllerStartTest.SurfaceInputCodec.class, RecordControllerStartTest.Screen.class})
public class RecordControllerStartTest {

    /** The projection as the system runs it, keeping the Surface each virtual display draws into. */
    @Implements(MediaProjection.class)
    public static class Screen {
        /**
         * Synchronized because the record thread adds to it while the test thread reads it and
         * tearDown clears it.
         */
        static final List<Surface> displaySurfaces = Collections.synchronizedList(new ArrayList<Surface>());

        @RealObject
        private MediaProjection projection;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // Kept before delegating, so a test can draw into exactly the surface the controller
            // gave the display.
            displaySurfaces.add(surface);
            // The @Direct reflector runs the real framework method and skips this shadow, so the
            // call does not loop back into it.
            return reflector(ProjectionReflector.class, projection)
                    .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        }
    }

    /** The MediaRecorder as a device runs it: starting it creates its output file. */
    @Implements(MediaRecorder.class)
    public static class FileWritingRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // The base shadow runs first; the file is then filled with 8192 zero bytes at the path
            // the recorder was given, the length the stable test checks after the rename.
            super.start();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[8192]);
            } catch (IOException e) {
                // start() declares no IOException, so a failed write is rethrown unchecked and
                // fails the test.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The muxer stand-in, keeping the time of each sample written to the file. */
    @Implements(MediaMuxer.class)
    public static class SampleTimes extends ShadowMediaMuxer {
        static final List<Long> writtenUs = Collections.synchronizedList(new ArrayList<Long>());

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer data, int offset, int size,
                                                    long timeUs, int flags) {
            // Recorded before the base shadow writes, so the file still receives every sample.
            writtenUs.add(timeUs);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, data, offset, size, timeUs, flags);
        }
    }

    /** Lists the device's AAC encoder, which passes its input through in buffers of the given size. */
    public static void addPassThroughAacEncoder(int bufferSize) {
        // Lists an encoder named aac that supports AAC at 44100 Hz mono, so a search of the codec
        // list finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build())
                .build());
        // Input and output buffers hold bufferSize bytes, and the callback copies each input
        // buffer to the output unchanged.
        ShadowMediaCodec.addEncoder("aac", new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in)));
    }

    /** Records 720x1280 at 4 Mbit/s and 30 fps, at the given level, to outputPath. */
    private static void configure(RecordController controller, int level, String outputPath) {
        // setSize may adjust the size to the screen's shape, so the tests read getSize() rather
        // than assume 720x1280.
        controller.setEncoderLevel(level);
        controller.setOutputPath(outputPath);
        controller.setSize(720, 1280);
        controller.setBitrate(4000000);
        controller.setFrameRate(30);
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                            Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /** The codec stand-in with the encoder input surface a device codec has. */
    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            // A Surface over a new SurfaceTexture, so the codec hands out a usable input surface.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            // Waits up to 100000 us (100 ms) for a free input buffer and queues it with size 0 and
            // the end-of-stream flag, so end of input on the surface codec arrives like any other
            // end of stream.
            int index = codec.dequeueInputBuffer(100000);
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The codec, codec list and audio source registries are static, so each test's entries are
        // removed here.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
        ShadowAudioRecord.clearSource();
        Screen.displaySurfaces.clear();
        SampleTimes.writtenUs.clear();
    }

    // Set by the listener on the controller's thread and read by the test thread after the finish,
    // hence volatile; it holds the duration in milliseconds passed to onError.
    private static volatile long reportedMs;

    private static RecordController.StatusListener recordEvents(final List<String> events) {
        return new RecordController.StatusListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onError(String path, long duration, Exception e) {
                reportedMs = duration;
                // onError with a null exception marks a normal end and is logged as finished; any
                // exception is logged with its text.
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
        };
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds, then asserts with a message listing every
        // event seen.
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    @Test
    public void defaultLevelRecordsToTheOutputFile() throws Exception {
        // AVC encoder with 1024-byte buffers that passes its input straight through.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File output = new File(tmp.getRoot(), "screen.mp4");
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        controller.setStatusListener(recordEvents(events));
        final List<String> formats = Collections.synchronizedList(new ArrayList<String>());
        // Logs the MIME type, width and encodeDone flag on each call; the assert below expects
        // exactly one call.
        controller.setFormatListener((format, encodeDone) ->
                formats.add(format.getString(MediaFormat.KEY_MIME) + " " + format.getInteger(MediaFormat.KEY_WIDTH) + " " + encodeDone));
        try {
            configure(controller, RecordEngine.ENCODER_DEFAULT, output.getPath());
            // No AudioRecord is passed, so only video is recorded.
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
            // A normal stop shows up as finished from onError, not as stop.
            assertEquals("[start, pause, resume, finished]", events.toString());
            assertTrue(output.exists());
            // the encoder's format was handed out once, at start
            assertEquals("[video/avc " + controller.getSize().getWidth() + " false]", formats.toString());
        } finally {
            // Released even when an assertion fails, so the record thread does not outlive the
            // test.
            controller.release();
        }
    }

    @Test
    public void advanceLevelDrawsLayersOverEachScreenFrame() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        File output = new File(tmp.getRoot(), "advanced.mp4");
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        controller.setStatusListener(recordEvents(events));
        // a layer without a time range, as the recorder's watermark: drawn on every frame
        final List<Size> drawnAt = Collections.synchronizedList(new ArrayList<Size>());
        // Geometry set below: width 0.25 with ratioToScreen set, aspectRatio 2 to match the 8x4
        // bitmap, and centre at (0.8, 0.9).
        LayerItem<BitmapProvider> layer = new LayerItem<>();
        layer.src = new BitmapProvider() {
            @Override
            public Bitmap createBitmap(Size size) {
                // Logs the size asked for on each call; one screen frame must lead to exactly one
                // call at the recording size.
                drawnAt.add(size);
                return Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
            }
        };
        layer.ratioToScreen = true;
        layer.width = 0.25f;
        layer.aspectRatio = 2f;
        layer.centerX = 0.8f;
        layer.centerY = 0.9f;
        try {
            configure(controller, RecordEngine.ENCODER_ADVANCE, output.getPath());
            controller.addEncodeListener(layer);
            controller.startRecord(StableRecorderTest.projection(), null);
            waitFor(events, "start");
            Size size = controller.getSize();

            // the screen draws one frame into the display's surface, the compositor's input
            assertEquals(1, Screen.displaySurfaces.size());
            Surface screen = Screen.displaySurfaces.get(0);
            // Locking the canvas and posting it unchanged sends one frame into the display's
            // surface.
            Canvas canvas = screen.lockCanvas(null);
            screen.unlockCanvasAndPost(canvas);
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 seconds for the record thread to ask the layer for its bitmap.
            while (drawnAt.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(1, drawnAt.size());
            assertEquals(size.getWidth(), drawnAt.get(0).getWidth());
            assertEquals(size.getHeight(), drawnAt.get(0).getHeight());

            controller.stopRecord();
            waitFor(events, "finished");
            // No pause was requested, so only start and finished appear.
            assertEquals("[start, finished]", events.toString());
            assertTrue(output.exists());
        } finally {
            controller.release();
        }
    }

    @Test
    @Config(shadows = FileWritingRecorder.class)
    public void stableLevelRecordsThroughMediaRecorder() throws Exception {
        File output = new File(tmp.getRoot(), "stable.mp4");
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        controller.setStatusListener(recordEvents(events));
        try {
            // No codec is registered in this test; the stable level goes through MediaRecorder
            // alone.
            configure(controller, RecordEngine.ENCODER_STABLE, output.getPath());
            controller.startRecord(StableRecorderTest.projection(), null);
            waitFor(events, "start");
            assertTrue(controller.isRecording());
            controller.stopRecord();
            waitFor(events, "finished");
            assertFalse(controller.isRecording());
            assertEquals("[start, finished]", events.toString());
            // the recorder's temp file became the output
            assertEquals(8192, output.length());
            // The temp file was written into .recording beside the output, and that directory must
            // now be empty.
            assertEquals(0, new File(tmp.getRoot(), ".recording").list().length);
        } finally {
            controller.release();
        }
    }

    @Test
    @Config(shadows = SampleTimes.class)
    public void pausedRecordingKeepsAudioTimesSteady() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        // the device's AAC encoder (passing the PCM through) and a microphone at about real time
        addPassThroughAacEncoder(2048);
        AudioRecordTaskTest.countingMicrophone();
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        controller.setStatusListener(recordEvents(events));
        try {
            configure(controller, RecordEngine.ENCODER_DEFAULT, new File(tmp.getRoot(), "paused.mp4").getPath());
            controller.setMuted(true);
            controller.startRecord(StableRecorderTest.projection(),
                    AudioRecordFactory.createAvailableAudioRecord(44100, 1, 2048, true));
            waitFor(events, "start");
            // About 400 ms before, during and after the pause: roughly 800 ms of recorded audio,
            // some 34 buffers of 23219 us, against the more than 20 asserted below.
            Thread.sleep(400);
            controller.pauseRecording();
            waitFor(events, "pause");
            Thread.sleep(400);
            controller.resumeRecording();
            waitFor(events, "resume");
            Thread.sleep(400);
            controller.stopRecord();
            waitFor(events, "finished");
        } finally {
            controller.release();
        }
        // no screen frame was drawn, so every sample written is audio: 2048 bytes = 23219 us each,
        // with no gap or squeeze at the pause
        List<Long> times = new ArrayList<>(SampleTimes.writtenUs);
        assertTrue(times.toString(), times.size() > 20);
        for (int i = 1; i < times.size(); i++) {
            long delta = times.get(i) - times.get(i - 1);
            // 2048 bytes of 16-bit mono are 1024 samples, and 1024 / 44100 s is 23219.95 us; each
            // step must be at least one buffer (23218 allows rounding) and at most two (46440 us),
            // so a 400 ms jump at the pause or overlapping times would fail.
            assertTrue("delta " + delta + " in " + times, delta >= 23218 && delta <= 2 * 23220);
        }
        // The span from first to last sample time must equal the reported duration, converted from
        // ms to us, within 1 ms, so the reported length leaves out the paused time.
        assertEquals(times.get(times.size() - 1) - times.get(0), reportedMs * 1000, 1000);
    }
}
