/*
 * Tests AudioVolumePlayer playing a background-music file under Robolectric. A shadow extractor
 * supplies 8192 bytes of AAC data with a 0.5 s duration, and a shadow decoder turns each byte into
 * four PCM bytes. A shadow AudioTrack listener counts the bytes written and records the track's
 * speed at each write. The test checks input checks on setDataSource and setVolume, then prepare
 * and start, waits on a completion latch, and confirms that every decoded byte reached the track
 * at 2x.
 */
package com.pelvalix.recorder.media.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.PlaybackParams;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Background-music preview: a music file is decoded and played to the end at the set speed, which
 * reports completion; bad input is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioVolumePlayerTest.TrackWithParams.class)
public class AudioVolumePlayerTest {

    /** The track stand-in starts with default playback params, as a device track does. */
    @Implements(AudioTrack.class)
    public static class TrackWithParams extends ShadowAudioTrack {
        /**
         * The shadow starts at speed 1 and pitch 1. setPlaybackParams stores the object it is
         * given, so the listener later reads back whatever the player set.
         */
        private PlaybackParams params = new PlaybackParams().setSpeed(1f).setPitch(1f);

        @Implementation
        @Override
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        @Override
        public void setPlaybackParams(PlaybackParams p) {
            params = p;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The codec and extractor shadow registries are static, so they are cleared so this music
        // track and decoder do not carry into other tests.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void playsMusicToCompletion() throws Exception {
        File music = tmp.newFile("bgm.m4a");
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, 500_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()), format, new byte[8192]);
        // a stand-in AAC decoder: each 512-byte input becomes 2048 bytes of PCM
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(512, 2048, (in, out) -> {
                    // A byte is written four times only while at least 4 bytes of output room
                    // remain. A full 512-byte input therefore fills the 2048-byte output exactly.
                    while (in.hasRemaining() && out.remaining() >= 4) {
                        byte b = in.get();
                        for (int i = 0; i < 4; i++) {
                            out.put(b);
                        }
                    }
                }));

        AudioVolumePlayer player = new AudioVolumePlayer();
        final CountDownLatch completed = new CountDownLatch(1);
        final AtomicReference<Exception> error = new AtomicReference<>();
        player.setCompletionListener(p -> completed.countDown());
        player.setErrorListener((p, e) -> error.set(e));
        // A path that does not exist returns false. The real file must then still be accepted.
        assertFalse(player.setDataSource(new File(tmp.getRoot(), "missing.m4a").getPath()));
        assertTrue(player.setDataSource(music.getPath()));
        // 0.5 is accepted, but -1 must throw IllegalArgumentException.
        player.setVolume(0.5f);
        try {
            player.setVolume(-1f);
            fail("negative volume accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The speed is set before prepare, so it has to be carried onto the track the player
        // creates.
        player.setSpeed(2f);
        final List<Float> speeds = Collections.synchronizedList(new ArrayList<Float>());
        final AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, audioFormat) -> {
            speeds.add(track.getPlaybackParams().getSpeed());
            played.addAndGet(data.length);
        };
        // The listener registry is static, so the finally block removes it even when the wait
        // fails.
        ShadowAudioTrack.addAudioDataListener(speaker);
        try {
            assertTrue(player.prepare());
            player.start();
            // The latch is counted down only by the completion listener. The wait is limited to 10
            // s.
            assertTrue("no completion", completed.await(10, TimeUnit.SECONDS));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker);
        }
        assertNull(error.get());
        assertFalse(player.isPlaying());
        // all of the decoded music (8192 bytes in, four PCM bytes each) reached the speaker at 2x
        assertEquals(8192 * 4, played.get());
        // This check ensures the loop below actually checked at least one write.
        assertFalse(speeds.isEmpty());
        for (float speed : speeds) {
            assertEquals(2f, speed, 0f);
        }
        player.release();
    }
}
