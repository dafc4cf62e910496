/*
 * Tests BackgroundAudioMixer with a music file supplied by the shadow extractor, filled with 0x10
 * bytes. A decoder doubles each byte, so each music sample is 0x1010. Video PCM buffers are built
 * at chosen timestamps and mixed in place. The asserts show that mix returns -1 outside the
 * input's video range and 512, the buffer's byte count, inside it, where the sum is clamped to the
 * 16-bit range.
 */
package com.pelvalix.recorder.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.util.Pair;

import com.pelvalix.recorder.media.util.MediaBuffer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Background music is mixed into the video's audio only inside its video range; the sum is
 * clamped to 16 bits.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioMixerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    private static MediaBuffer pcm(long timeUs, short value, int samples) {
        // Each sample is stored as a little-endian short, so samples × 2 bytes are written. flip
        // then sets position 0 and the limit to the written length.
        ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort(value);
        }
        data.flip();
        MediaBuffer buffer = new MediaBuffer(data, timeUs);
        // The info size must equal the data length so the mixer treats the whole buffer as
        // samples.
        buffer.info.set(0, data.remaining(), timeUs, 0);
        return buffer;
    }

    @Test
    public void mixesMusicInsideItsVideoRange() throws Exception {
        File music = tmp.newFile("bgm.m4a");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        byte[] encoded = new byte[16384];
        java.util.Arrays.fill(encoded, (byte) 0x10);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()), format, encoded);
        // stand-in decoder: every input byte b becomes the 16-bit sample 0xbbbb
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(512, 1024, (in, out) -> {
                    while (in.hasRemaining() && out.remaining() >= 2) {
                        byte b = in.get();
                        out.put(b);
                        out.put(b);
                    }
                }));

        MixInput input = new MixInput();
        input.path = music.getPath();
        // The music range starts at 0 but is placed at 1 s in the video, so music time 0 lines up
        // with video time 1 s.
        input.musicRange = new Pair<>(0L, 2_000_000L);
        input.videoRange = new Pair<>(1_000_000L, 2_000_000L);
        List<MixInput> inputs = new ArrayList<>();
        inputs.add(input);
        // 44100 Hz mono matches the music track, so samples line up one to one.
        BackgroundAudioMixer mixer = new BackgroundAudioMixer(inputs, 44100, 1);
        assertTrue(mixer.start());

        MediaBuffer before = pcm(500_000L, (short) 1000, 256);
        // A buffer at 0.5 s lies before the video range, so mix returns -1.
        assertEquals(-1, mixer.mix(before, before));

        MediaBuffer inside = pcm(1_200_000L, (short) 1000, 256);
        int mixed = mixer.mix(inside, inside);
        // 256 samples are 512 bytes, all of which received music.
        assertEquals(512, mixed);
        ByteBuffer out = inside.data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1000 + 0x1010, out.getShort(0));
        // Byte offset 510 is the last of the 256 samples, so the whole buffer was mixed.
        assertEquals(1000 + 0x1010, out.getShort(510));

        MediaBuffer loud = pcm(1_300_000L, (short) 32000, 256);
        assertEquals(512, mixer.mix(loud, loud));
        // 32000 + 0x1010 is above 32767, so the sum is clamped to Short.MAX_VALUE rather than
        // wrapping negative.
        assertEquals(Short.MAX_VALUE, loud.data.duplicate().order(ByteOrder.LITTLE_ENDIAN).getShort(0));

        MediaBuffer after = pcm(2_500_000L, (short) 1000, 256);
        // 2.5 s is past the video range's end at 2 s.
        assertEquals(-1, mixer.mix(after, after));
        mixer.release();
    }
}
