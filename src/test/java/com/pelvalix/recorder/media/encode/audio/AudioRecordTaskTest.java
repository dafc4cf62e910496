package com.pelvalix.recorder.media.encode.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvalix.recorder.media.util.MediaBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Microphone capture hands out PCM buffers whose timestamps follow the byte count
 * (44100 Hz mono: 2048 bytes = 23219 us), not the wall clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTaskTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void timestampsComeFromTheByteCount() throws Exception {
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
}
