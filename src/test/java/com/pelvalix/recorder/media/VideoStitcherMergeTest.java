/*
 * Drives VideoStitcher end to end under Robolectric. Each test builds a real MP4 through the
 * repairer test helpers, then registers that clip's tracks, duration and codecs with the static
 * shadow extractor, metadata retriever, codec and codec list. It starts a merge and idles the main
 * looper until a stop, error or cancel event arrives. One listener turns every callback into a
 * string, so a test can compare the whole event sequence. The output is then checked by file
 * length, track mimes or decoded sample values, against the byte counts that were fed in.
 */
package com.pelvalix.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Looper;

import com.pelvalix.recorder.media.mp4repair.Mp4RepairerTest;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.videos.merge.functions.MergeTestData;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.utils.MergeDataConverter;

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
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Merge/export of one clip: the stitcher probes it, re-encodes it (or copies it when its stream
 * already fits) and reports start, progress and stop with the output file; a cancelled merge
 * reports cancel and leaves no file. A clip with sound is saved with its audio, at the clip's
 * volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordControllerStartTest.SurfaceInputCodec.class)
public class VideoStitcherMergeTest {

    /**
     * Each test gets a fresh directory, so the fixed names broken.mp4, clip.mp4 and merged.mp4
     * never collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The shadow codec, extractor and codec-list registries are static. Without these resets,
        // tracks and codecs added by one test would still be found by the next.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
        ShadowMediaCodecList.reset();
    }

    /** A real MP4 (10 frames of 320x240 at 25 fps), made by repairing a cut-off recording, and its codecs. */
    private File clip() throws Exception {
        File broken = tmp.newFile("broken.mp4");
        // The clip starts as a cut-off recording, and repairing it yields a playable MP4 at the
        // path the stitcher will open.
        Mp4RepairerTest.writeBrokenRecording(broken, true, new ArrayList<Integer>());
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // A non-null repair error fails the test here, before any merge runs on a bad file.
        assertEquals(null, Mp4RepairerTest.repairFile(broken, clip).error);
        // The shadow extractor does not parse the file, so the track format is declared by hand:
        // AVC at 320x240, 25 fps and 1,000,000 µs long.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[4096]);
        // The retriever's duration of "1000" ms matches the 1 s track duration declared above.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The decoder and encoder both copy each input buffer to the output, in 1024-byte buffers,
        // so samples pass through them unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        return clip;
    }

    /**
     * A real MP4 whose stream (baseline profile, level 3.0, from its parameter sets) an AVC encoder
     * of the device can also write: the merge copies it. Its 4096 bytes of samples reach the file as they are.
     */
    private File fittingClip(String name, String durationMs) throws Exception {
        File broken = tmp.newFile("broken-" + name);
        Mp4RepairerTest.writeBrokenRecording(broken, true, new ArrayList<Integer>());
        File clip = new File(tmp.getRoot(), name);
        assertEquals(null, Mp4RepairerTest.repairFile(broken, clip).error);
        // Unlike clip(), the format comes from the repairer test, whose parameter sets describe
        // the stream that the encoder registered below advertises.
        MediaFormat video = Mp4RepairerTest.videoFormat();
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()), video, new byte[4096]);
        // The duration is a parameter so that savesTheClipAfterAReencodedOne can make this clip
        // the longer source, with "2000" ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel3;
        // One encoder named "avc" is registered, taking surface input at baseline profile and
        // level 3. A source whose stream matches this encoder is copied instead of re-encoded.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build())
                .build());
        return clip;
    }

    /** Adds an AAC track to the clip: 4096 bytes of 16-bit samples of 1000 (the stand-in codecs pass bytes on). */
    public static void addAacTrack(File clip) {
        byte[] aac = new byte[4096];
        // Each byte pair 0xE8, 0x03 read little-endian is 1000. The 4096 bytes therefore hold 2048
        // samples of 1000.
        for (int i = 0; i < aac.length; i += 2) {
            aac[i] = (byte) 0xE8;
            aac[i + 1] = 0x03;
        }
        // The audio track is mono AAC at 44100 Hz. It is added to the same data source as the
        // video track, giving the clip two tracks.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), aac);
    }

    private static VideoStitcher stitcher(final List<String> events) {
        VideoStitcher stitcher = new VideoStitcher();
        // Every callback becomes one string in events. The tests then assert on order and content
        // rather than on callback counts.
        stitcher.setListener(new VideoStitcher.StitchListener() {
            @Override
            public void onStitchStart() {
                events.add("start");
            }

            @Override
            public void onStitchProgressUpdate(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onStitchStop(String finalPath, long durationUs) {
                // Only the file name is kept, so assertions do not depend on the temporary
                // folder's path. durationUs is not recorded.
                events.add("stop " + new File(finalPath).getName());
            }

            @Override
            public void onStitchCancel() {
                events.add("cancel");
            }

            @Override
            public void onStitchError(Exception e) {
                // The exception's text is kept, so a failed merge shows its cause in the assertion
                // message.
                events.add("error " + e);
            }
        });
        return stitcher;
    }

    private static VideoStitcher.StitchConfig config(File clip) {
        VideoStitcher.StitchConfig config = new VideoStitcher.StitchConfig();
        // The list must stay mutable, because savesTheClipAfterAReencodedOne appends a second
        // source to it.
        config.sources = new ArrayList<>();
        config.sources.add(new VideoStitcher.StitchSource<>(clip.getPath(), 0, -1, 1f, 0, null, false, null, null, null));
        return config;
    }

    /** Runs the main looper (where the events arrive) until the task ended. */
    private static void waitForEnd(List<String> events) throws InterruptedException {
        // The deadline is 20 s. If it passes, the method returns without failing, and the caller's
        // assertions report the missing events.
        long end = System.currentTimeMillis() + 20000;
        // Stop and error events carry extra text, so they are matched as substrings of the whole
        // list, while cancel is matched as an exact entry.
        while (System.currentTimeMillis() < end && !events.toString().contains("stop")
                && !events.toString().contains("error") && !events.contains("cancel")) {
            // Queued listener callbacks are only delivered when the test thread idles the main
            // looper. The short sleep gives the stitcher's worker time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void mergesClipAndReportsProgressToStop() throws Exception {
        File clip = clip();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        VideoStitcher stitcher = stitcher(events);
        File dest = new File(tmp.getRoot(), "merged.mp4");
        // A return of 0 means the merge task was accepted. VideoStitcherTest shows the other
        // return codes.
        assertEquals(0, stitcher.startWithConfig(dest.getPath(), config(clip)));

        waitForEnd(events);
        // Only the first and last events are fixed. The number of progress events in between may
        // vary, but 100 must be among them.
        assertEquals("start", events.get(0));
        assertEquals("stop merged.mp4", events.get(events.size() - 1));
        assertTrue(events.contains("progress 100"));
        assertTrue(dest.exists());
    }

    /** Lists the mime of each track the merge adds to its output. */
    @Implements(MediaMuxer.class)
    public static class TrackListingMuxer extends ShadowMediaMuxer {
        /**
         * The list is static because the shadow is created by Robolectric, not by the test. It is
         * synchronized because tracks are added from the stitcher's thread, and it is cleared
         * before each use.
         */
        static final List<String> tracks = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // The native call passes the format as parallel key and value arrays, so the mime is
            // found through the index of KEY_MIME. Delegating to ShadowMediaMuxer keeps its own
            // track handling.
            tracks.add(String.valueOf(values[Arrays.asList(keys).indexOf(MediaFormat.KEY_MIME)]));
            return ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
        }
    }

    @Test
    @Config(shadows = TrackListingMuxer.class)
    public void mergesClipWithSoundWithoutMusicIntoVideoAndAudio() throws Exception {
        File clip = clip();
        addAacTrack(clip);
        // The track list is static, so it is cleared before use to drop tracks listed by any
        // earlier merge.
        TrackListingMuxer.tracks.clear();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        File dest = new File(tmp.getRoot(), "merged.mp4");
        assertEquals(0, stitcher(events).startWithConfig(dest.getPath(), config(clip)));

        waitForEnd(events);
        // With a single clip, exactly one progress event, at 100, falls between start and stop.
        assertEquals("[start, progress 100, stop merged.mp4]", events.toString());
        // The audio track is added to the muxer before the video track, and this order is
        // asserted.
        assertEquals("[audio/mp4a-latm, video/avc]", TrackListingMuxer.tracks.toString());
        // the copied AAC samples are in the file
        assertEquals(4096, dest.length());
    }

    @Test
    public void savesClipAudioAtTheClipVolume() throws Exception {
        // The Robolectric application is put into AppContextHolder before any merge item is built
        // or converted.
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        File clip = clip();
        addAacTrack(clip);
        // The AAC decoder here and the pass-through encoder below both use 4096-byte buffers. The
        // PCM they carry is therefore changed only by the volume the stitcher applies.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        RecordControllerStartTest.addPassThroughAacEncoder(4096);
        // MergeTestData builds a 320x240, 1000 ms video item from the clip. Its audio volume of
        // 0.4 is set on the item, not on a StitchSource.
        MergeItem item = MergeTestData.clip(MergeItem.TYPE_VIDEO, clip.getPath(), 320, 240, 1000);
        item.setAudioVolume(0.4f);
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        File dest = new File(tmp.getRoot(), "merged.mp4");
        // MergeDataConverter turns the merge unit into the stitch config, so the volume reaches
        // the stitcher through the same conversion the app data takes.
        assertEquals(0, stitcher(events).startWithConfig(dest.getPath(),
                MergeDataConverter.convert(MergeTestData.unit(item))));

        waitForEnd(events);
        assertEquals("stop merged.mp4", events.get(events.size() - 1));
        // each sample of 1000 is saved as 400
        ShortBuffer saved = ByteBuffer.wrap(Files.readAllBytes(dest.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // 2048 shorts is exactly the 4096 audio bytes from addAacTrack. Each one must read 1000 ×
        // 0.4 = 400.
        assertEquals(2048, saved.remaining());
        while (saved.hasRemaining()) {
            assertEquals(400, saved.get());
        }
    }

    /** A clip whose stream already fits the output is copied, not re-encoded, and the merge still ends. */
    @Test
    public void copiesFittingClipAndReportsStop() throws Exception {
        // The "1000" ms duration matches the 1 s declared in the track format.
        File clip = fittingClip("fitting.mp4", "1000");
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        File dest = new File(tmp.getRoot(), "merged.mp4");
        assertEquals(0, stitcher(events).startWithConfig(dest.getPath(), config(clip)));

        waitForEnd(events);
        assertEquals("stop merged.mp4", events.get(events.size() - 1));
        // the copied samples are in the file
        assertEquals(4096, dest.length());
    }

    /** A re-encoded clip's end is not the file's end: the copied clip after it is saved too. */
    @Test
    public void savesTheClipAfterAReencodedOne() throws Exception {
        File reencoded = clip();
        // the longer clip sets the output, which its own stream fits
        File copied = fittingClip("fitting.mp4", "2000");
        // The 1000 ms re-encoded clip comes first, and the 2000 ms copied clip is appended after
        // it.
        VideoStitcher.StitchConfig config = config(reencoded);
        config.sources.add(new VideoStitcher.StitchSource<>(copied.getPath(), 0, -1, 1f, 0, null, false, null, null, null));
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        File dest = new File(tmp.getRoot(), "merged.mp4");
        assertEquals(0, stitcher(events).startWithConfig(dest.getPath(), config));

        waitForEnd(events);
        assertEquals("stop merged.mp4", events.get(events.size() - 1));
        // 4096 bytes matches the copied clip's samples, so the second source was written after the
        // first one ended.
        assertEquals(4096, dest.length());
    }

    @Test
    public void cancelEndsWithCancelAndNoFile() throws Exception {
        File clip = clip();
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        VideoStitcher stitcher = stitcher(events);
        File dest = new File(tmp.getRoot(), "merged.mp4");
        // Holding the stitcher keeps its task at its start event until the cancel is in.
        synchronized (stitcher) {
            assertEquals(0, stitcher.startWithConfig(dest.getPath(), config(clip)));
            // Both the start and the cancel happen while the lock is held, so the cancel is in
            // before the task gets past its start event.
            stitcher.cancel();
        }

        waitForEnd(events);
        // Exactly two events are expected: no progress and no stop may slip in before the cancel.
        assertEquals("[start, cancel]", events.toString());
        assertFalse(dest.exists());
    }
}
