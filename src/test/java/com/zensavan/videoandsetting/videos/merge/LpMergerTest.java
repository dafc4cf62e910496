package com.zensavan.videoandsetting.videos.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.pelvalix.recorder.media.RecordControllerStartTest;
import com.pelvalix.recorder.media.VideoStitcherMergeTest;
import com.zensavan.videoandsetting.videos.merge.functions.MergeTestData;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeItem;
import com.zensavan.videoandsetting.videos.merge.functions.common.model.MergeUnit;
import com.zensavan.videoandsetting.videos.merge.functions.music.model.MusicSnippetInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

/** LpMerger saves the editor's unit: a clip with music added is kept as a file with its audio. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LpMergerTest.DeviceTimedCodec.class)
public class LpMergerTest {
    private final MergeSaveTest save = new MergeSaveTest();

    /**
     * The codec stand-in with a device codec's timing: its output format comes once it has input,
     * and its last buffer a moment after the end was queued.
     */
    @Implements(MediaCodec.class)
    public static class DeviceTimedCodec extends RecordControllerStartTest.SurfaceInputCodec {
        private volatile boolean fed;

        @Implementation
        protected void native_queueInputBuffer(int index, int offset, int size, long timeUs, int flags) {
            fed = true;
            super.native_queueInputBuffer(index, offset, size, timeUs, flags);
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = fed ? super.native_dequeueOutputBuffer(info, timeoutUs) : MediaCodec.INFO_TRY_AGAIN_LATER;
            if (index >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
            return index;
        }
    }

    @Before
    public void setUp() {
        save.setUp();
    }

    @After
    public void tearDown() {
        save.tearDown();
    }

    @Test
    public void saveWithMusicStopsAndKeepsItsFile() throws Exception {
        String clip = save.clip();
        // the clip's sound outlasts what the codecs hold, so it is still playing when the formats are in
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(clip),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[1 << 18]);
        File song = new File(new File(clip).getParent(), "song.m4a");
        assertTrue(song.createNewFile());
        VideoStitcherMergeTest.addAacTrack(song);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        RecordControllerStartTest.addPassThroughAacEncoder(4096);

        // the editor's add music, then Save
        MergeUnit unit = MergeTestData.unit(MergeTestData.clip(MergeItem.TYPE_VIDEO, clip, 320, 240, 1000));
        MusicSnippetInfo music = new MusicSnippetInfo();
        music.musicPath = song.getPath();
        music.musicEndTime = 1_000;
        music.positionRight = 1_000;
        music.musicVolume = 1f;
        unit.musicInfos.add(music);
        List<String> events = MergeSaveTest.save(new LpMerger(unit, RuntimeEnvironment.getApplication()));

        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("stop "));
        // the file is kept with the clip's (silent) sound, the song's samples of 1000 mixed in
        byte[] saved = Files.readAllBytes(new File(events.get(0).substring(5)).toPath());
        assertTrue(saved.length >= 1 << 18);
        assertEquals(1000, ByteBuffer.wrap(saved).order(ByteOrder.LITTLE_ENDIAN).getShort(0));
    }
}
