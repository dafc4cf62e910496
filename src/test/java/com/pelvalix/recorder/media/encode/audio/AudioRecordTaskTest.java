package com.pelvalix.recorder.media.encode.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.encode.core.MediaEncoder;
import com.pelvalix.recorder.media.util.AudioRecordFactory;
import com.pelvalix.recorder.media.util.MediaBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Microphone capture hands out PCM buffers whose timestamps follow the byte count
 * (44100 Hz mono: 2048 bytes = 23219 us), not the wall clock, and the AAC encoder encodes them
 * with those timestamps.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTaskTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaCodecList.reset();
    }

    /** A microphone giving about real-time reads, each filled with the next byte value. */
    public static void countingMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            byte value;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    // about real time, so the backlog check lets the reads through
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                value++;
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(i, value);
                }
                return sizeInBytes;
            }
        });
    }

    @Test
    public void timestampsComeFromTheByteCount() throws Exception {
        countingMicrophone();
        final List<long[]> received = new ArrayList<>();
        final CountDownLatch enough = new CountDownLatch(6);
        AudioRecordTask task = new AudioRecordTask(44100, 1, new AudioRecordTask.AudioCallback() {
            @Override
            public void onAudioBuffer(AudioRecordTask t, MediaBuffer buffer) {
                synchronized (received) {
                    received.add(new long[]{buffer.timeUs, buffer.data.remaining(), buffer.data.get(0)});
                }
                buffer.release();
                enough.countDown();
            }

            @Override
            public void onError(AudioRecordTask t, Exception e) {
            }
        });
        assertTrue(task.prepare());
        assertEquals(44100, task.getSampleRate());
        assertEquals(1, task.getChannelCount());
        task.start();
        assertTrue(enough.await(10, TimeUnit.SECONDS));
        task.stop();

        synchronized (received) {
            for (int i = 1; i < received.size(); i++) {
                long delta = received.get(i)[0] - received.get(i - 1)[0];
                assertTrue("delta " + delta, Math.abs(delta - 23219) <= 1);
                assertEquals(2048, received.get(i)[1]);
                // consecutive reads, none dropped once capture settled
                assertEquals((byte) (received.get(i - 1)[2] + 1), (byte) received.get(i)[2]);
            }
        }
    }

    /** The device's AAC encoder; this stand-in passes the PCM through. */
    private static void addAacEncoder() {
        String aac = "stand-in.aac.encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(aac).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)).build())
                .build());
        ShadowMediaCodec.addEncoder(aac, new ShadowMediaCodec.CodecConfig(2048, 2048, (in, out) -> out.put(in)));
    }

    @Test
    public void aacEncoderEncodesTheCaptureWithItsTimestamps() throws Exception {
        countingMicrophone();
        addAacEncoder();

        // the microphone as the recorder's audio permission check opens it
        AudioEncoder encoder = new AudioEncoder(AudioRecordFactory.createAvailableAudioRecord(44100, 1, 2048, true));
        final List<long[]> received = new ArrayList<>();
        final List<MediaFormat> formats = new ArrayList<>();
        final CountDownLatch enough = new CountDownLatch(6);
        final CountDownLatch finished = new CountDownLatch(1);
        encoder.setListener(new MediaEncoder.EncoderListener() {
            @Override
            public int onFormatChanged(MediaEncoder e, boolean isAudio, MediaFormat format) {
                synchronized (received) {
                    formats.add(format);
                }
                return 0;
            }

            @Override
            public void onBuffer(MediaEncoder e, boolean isAudio, MediaBuffer buffer) {
                synchronized (received) {
                    if (buffer.info.size > 0) {
                        received.add(new long[]{buffer.timeUs, buffer.data.get(0)});
                        enough.countDown();
                    }
                }
            }

            @Override
            public void onFinished(MediaEncoder e, boolean isAudio) {
                finished.countDown();
            }
        });
        try {
            assertTrue(encoder.prepare());
            assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, encoder.getMediaFormat().getString(MediaFormat.KEY_MIME));
            encoder.start();
            assertTrue(enough.await(10, TimeUnit.SECONDS));
            encoder.stop();
            assertTrue("no end of stream", finished.await(10, TimeUnit.SECONDS));
        } finally {
            encoder.release();
        }

        synchronized (received) {
            assertEquals(1, formats.size());
            for (int i = 1; i < received.size(); i++) {
                long delta = received.get(i)[0] - received.get(i - 1)[0];
                assertTrue("delta " + delta, Math.abs(delta - 23219) <= 1);
                assertEquals((byte) (received.get(i - 1)[1] + 1), (byte) received.get(i)[1]);
            }
        }
    }

    @Test
    public void encoderOnTheSuppliedMicrophoneRecordsAgainAfterARecording() throws Exception {
        countingMicrophone();
        addAacEncoder();
        AudioEncoder encoder = new AudioEncoder(AudioRecordFactory.createAvailableAudioRecord(44100, 1, 2048, true));
        final CountDownLatch[] enough = new CountDownLatch[1];
        final CountDownLatch[] finished = new CountDownLatch[1];
        encoder.setListener(new MediaEncoder.EncoderListener() {
            @Override
            public void onBuffer(MediaEncoder e, boolean isAudio, MediaBuffer buffer) {
                if (buffer.info.size > 0) {
                    enough[0].countDown();
                }
            }

            @Override
            public void onFinished(MediaEncoder e, boolean isAudio) {
                finished[0].countDown();
            }
        });
        try {
            for (int recording = 1; recording <= 2; recording++) {
                enough[0] = new CountDownLatch(3);
                finished[0] = new CountDownLatch(1);
                assertTrue(encoder.prepare());
                assertEquals(44100, encoder.getSampleRate());
                encoder.start();
                assertTrue("recording " + recording, enough[0].await(10, TimeUnit.SECONDS));
                encoder.stop();
                assertTrue(finished[0].await(10, TimeUnit.SECONDS));
            }
        } finally {
            encoder.release();
        }
    }
}
