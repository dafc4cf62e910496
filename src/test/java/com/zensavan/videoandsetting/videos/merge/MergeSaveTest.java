/*
 * Robolectric tests drive the editor's save path end to end. setUp initialises the app helpers and
 * a mounted, emulated external storage. clip() writes a real MP4 and registers its track, metadata
 * and pass-through AVC codecs with the Robolectric shadows. Each test then either clicks the
 * editor's save button or hands an LpMerger to save(). Both paths wait by idling the main looper
 * and sleeping, then wait for any thread named "StitchTask" to end so no pipeline outlives its
 * test. LpMergerTest reuses setUp, tearDown, clip() and save() through an instance of this class.
 */
package com.zensavan.videoandsetting.videos.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.pelvalix.recorder.media.VideoStitcherMergeTest;
import com.pelvalix.recorder.media.mp4repair.Mp4RepairerTest;
import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.newpicker.data.NewPickerInfo;
import com.zensavan.videoandsetting.videos.merge.functions.MergeTestData;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.LpVideoEditResultActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Save in the editor: LpMerger runs VideoStitcher into VideoEditSpace and the result page opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordControllerStartTest.SurfaceInputCodec.class)
public class MergeSaveTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app context, MMKV and the thread helper are set up before any activity or merger is
        // built, since the editor and merger run on them.
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
        // External storage is created and marked mounted and emulated both globally and for this
        // directory; StoragePaths.reset() comes last so it sees that state.
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        StoragePaths.reset();
    }

    @After
    public void tearDown() {
        // Codec, extractor and codec-list registrations are held by the shadows across tests, so
        // clearing them keeps one test's codecs and tracks out of the next.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
        ShadowMediaCodecList.reset();
    }

    /** A real MP4 (10 frames of 320x240 at 25 fps), as the media tests make it, and its codecs. */
    String clip() throws Exception {
        File dir = app.getExternalFilesDir(null);
        // A broken recording is written and then repaired into clip.mp4; the repair must return no
        // error, so the clip is a real file made by the repair path.
        File broken = new File(dir, "broken.mp4");
        Mp4RepairerTest.writeBrokenRecording(broken, true, new ArrayList<Integer>());
        File clip = new File(dir, "clip.mp4");
        assertEquals(null, Mp4RepairerTest.repairFile(broken, clip).error);
        String path = clip.getAbsolutePath();
        // The extractor shadow is keyed by path and serves a 4096-byte AVC track whose 1,000,000
        // µs duration matches the 1000 ms duration given to the metadata shadow below.
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The AVC decoder and encoder use 1024-byte buffers and copy each input buffer to output
        // unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
        return path;
    }

    @Test
    public void saveMergesClipIntoVideoEditSpaceAndOpensResult() throws Exception {
        String path = clip();
        ArrayList<NewPickerInfo> infos = new ArrayList<>();
        NewPickerInfo info = new NewPickerInfo();
        info.setPath(path);
        info.setMimeType("video/mp4");
        infos.add(info);
        // The editor reads the picked media from the "extra_paths" extra.
        Intent intent = new Intent(app, MergeVideoAndImageActivity.class).putParcelableArrayListExtra("extra_paths", infos);
        MergeVideoAndImageActivity activity = Robolectric.buildActivity(MergeVideoAndImageActivity.class, intent).setup().get();
        // Idling runs the work the activity posted during setup, so the clip list is in place
        // before Save is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.durec_save).performClick();
        Intent result = null;
        // Polls for up to 20 s, idling the main looper each round so callbacks posted from the
        // merge thread run, until the activity starts another activity.
        for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals(LpVideoEditResultActivity.class.getName(), result.getComponent().getClassName());
        String out = result.getStringExtra(LpVideoEditResultActivity.EXTRA_PATH);
        // The output must sit under recordSpace/VideoEditSpace and be named with eight digits, an
        // underscore, six digits and "_edited.mp4".
        assertTrue(out, out.matches(".*/recordSpace/VideoEditSpace/\\d{8}_\\d{6}_edited\\.mp4"));
        assertTrue(new File(out).length() > 0);
        // the stitcher releases its pipeline after reporting the stop: let it finish inside this test
        for (long end = System.currentTimeMillis() + 10000; stitchThreadAlive() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /** Runs LpMerger's save and returns its end events: "stop <path>", "cancel" or "error <e>". */
    static List<String> save(LpMerger merger) throws InterruptedException {
        // The listener can be called from the stitching thread while the test thread checks
        // isEmpty, so the list is synchronized.
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        merger.setOnMergeListener(new LpMerger.DuMergeListener() {
            @Override
            public void onMergeStart() {
            }

            @Override
            public void onMergeStop(String outputPath, boolean ads) {
                // Each event is one string; "stop " is five characters, which is why callers take
                // the path with substring(5).
                events.add("stop " + outputPath);
            }

            @Override
            public void onMergeCancel() {
                events.add("cancel");
            }

            @Override
            public void onUpdateProgress(int progress) {
            }

            @Override
            public void onMergeError(Exception e) {
                events.add("error " + e);
            }
        });
        // After start, the loop idles the main looper for up to 20 s until the first end event
        // arrives.
        merger.start();
        for (long end = System.currentTimeMillis() + 20000; events.isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // It then waits up to 10 s for the "StitchTask" thread to end, so the pipeline is released
        // before tearDown clears the codecs; callers assert there is exactly one event.
        for (long end = System.currentTimeMillis() + 10000; stitchThreadAlive() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        return events;
    }

    @Test
    public void saveKeepsTheAudioOfTheClipAfterAClipAtHalfVolume() throws Exception {
        String path = clip();
        // The clip gets an AAC track whose samples are 1000 (see the assertion below), decoded and
        // re-encoded by pass-through codecs with 4096-byte buffers.
        VideoStitcherMergeTest.addAacTrack(new File(path));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        RecordControllerStartTest.addPassThroughAacEncoder(4096);
        // Two clips of the same file; only the first is set to half volume.
        MergeItem half = MergeTestData.clip(MergeItem.TYPE_VIDEO, path, 320, 240, 1000);
        half.setAudioVolume(0.5f);
        List<String> events = save(new LpMerger(MergeTestData.unit(half, MergeTestData.clip(MergeItem.TYPE_VIDEO, path, 320, 240, 1000)), app));

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("stop "));
        // the file starts with the first clip's samples of 1000 at half volume, then the second clip's
        ShortBuffer saved = ByteBuffer.wrap(Files.readAllBytes(new File(events.get(0).substring(5)).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // A 4096-byte buffer holds 2048 little-endian 16-bit samples, so indexes 0 to 2047 come
        // from the first clip, 1000 × 0.5 = 500, and 2048 to 4095 from the second, still 1000.
        for (int i = 0; i < 4096; i++) {
            assertEquals("sample " + i, i < 2048 ? 500 : 1000, saved.get(i));
        }
    }

    /**
     * Scans every live thread and matches on the name "StitchTask" alone.
     */
    private static boolean stitchThreadAlive() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("StitchTask".equals(t.getName())) {
                return true;
            }
        }
        return false;
    }
}
