/*
 * Tests for Mp4Repairer, which turns a recording that holds an ftyp box and an mdat of
 * length-prefixed frames but no moov into an MP4. Each result is checked by reading it back with
 * Mp4Parser. The helpers write the broken file byte by byte and record each sample's expected
 * size. repairFile runs the repairer and blocks on the Result latch until stop, cancel or error.
 * The tests compare the parsed sample table with the written sizes, 40 ms video spacing, keyframe
 * flags and 1024-sample audio spacing, and also cover a box after mdat, a restarted repair, a
 * missing mdat and an unknown brand.
 */
package com.pelvalix.recorder.media.mp4repair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.MediaFormat;

import com.pelvalix.recorder.media.mp4.Mp4Parser;
import com.pelvalix.recorder.media.mp4.box.Mp4Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A recording cut off before its moov box (ftyp + mdat of length-prefixed H.264 frames) is
 * rebuilt into an MP4 that Mp4Parser reads with the right sample table.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp4RepairerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int FRAMES = 10;

    /**
     * Writes one MP4 box: a big-endian 32-bit size that counts the 8 header bytes, the
     * four-character type (writeBytes keeps the low byte of each char), then the payload; a
     * 16-byte payload gives size 24.
     */
    private static void box(DataOutputStream out, String type, byte[] payload) throws IOException {
        out.writeInt(payload.length + 8);
        out.writeBytes(type);
        out.write(payload);
    }

    /** ftyp, then an mdat of FRAMES frames: an IDR every 5 frames, non-IDR slices between. */
    private File brokenRecording(boolean withMdat, List<Integer> sizes) throws IOException {
        File file = tmp.newFile(withMdat ? "broken.mp4" : "nomdat.mp4");
        writeBrokenRecording(file, withMdat, sizes);
        return file;
    }

    /**
     * The ftyp payload is major brand mp42, a zero minor version, then compatible brands isom and
     * mp42. When withMdat is false, a 16-byte free box takes the mdat's place and sizes is left
     * untouched.
     */
    public static void writeBrokenRecording(File file, boolean withMdat, List<Integer> sizes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream ftyp = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(ftyp);
        f.writeBytes("mp42");
        f.writeInt(0);
        f.writeBytes("isommp42");
        box(out, "ftyp", ftyp.toByteArray());
        if (withMdat) {
            ByteArrayOutputStream mdat = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(mdat);
            for (int i = 0; i < FRAMES; i++) {
                // Frame i has a NAL of 20 + i bytes, so every sample size differs and a misplaced
                // offset or size shows up in the checks.
                int nalLength = 20 + i;
                m.writeInt(nalLength);
                // First NAL byte 0x65 on frames 0 and 5 marks the IDR frames the doc comment
                // names, 0x41 the frames between; the rest of each NAL is zeros.
                m.write(i % 5 == 0 ? 0x65 : 0x41);
                m.write(new byte[nalLength - 1]);
                // The expected sample size includes the 4-byte length prefix: frame 3 is 23 + 4 =
                // 27 bytes.
                sizes.add(nalLength + 4);
            }
            box(out, "mdat", mdat.toByteArray());
        } else {
            box(out, "free", new byte[16]);
        }
        // The file is built in memory and written in one go, replacing whatever the temporary file
        // held.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes.toByteArray());
        }
    }

    public static MediaFormat videoFormat() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        // The rebuilt track is checked against this format's 320x240 size and its 25 fps spacing
        // of 40000 us; the csd buffers go along with it.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, (byte) 0xa0}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        return format;
    }

    /**
     * A listener whose latch is released by the first of stop, cancel or error to arrive; dest
     * stays null unless onStop ran, and error stays null unless onError ran.
     */
    public static class Result implements Mp4Repairer.RepairListener {
        final CountDownLatch done = new CountDownLatch(1);
        public String dest;
        public Exception error;
        final List<Integer> progress = new ArrayList<>();

        @Override
        public void onStart(Mp4Repairer r) {
        }

        @Override
        public void onStop(Mp4Repairer r, String dest) {
            this.dest = dest;
            done.countDown();
        }

        @Override
        public void onCancel(Mp4Repairer r) {
            done.countDown();
        }

        @Override
        public void onError(Mp4Repairer r, Exception e) {
            error = e;
            done.countDown();
        }

        /**
         * Synchronized on the Result, as progress values are appended from the repairer's
         * callbacks and read by the test afterwards.
         */
        @Override
        public synchronized void onProgress(Mp4Repairer r, int p) {
            progress.add(p);
        }
    }

    private Result repair(File source, File dest) throws InterruptedException {
        return repairFile(source, dest);
    }

    /** Runs Mp4Repairer on source and waits for its end. */
    public static Result repairFile(File source, File dest) throws InterruptedException {
        Mp4Repairer repairer = new Mp4Repairer();
        Result result = new Result();
        repairer.setListener(result);
        repairer.setSourcePath(source.getPath());
        repairer.setDestPath(dest.getPath());
        repairer.setVideoFormat(videoFormat());
        repairer.start();
        // The wait is bounded at 20 s, so a repair that never ends fails here instead of hanging
        // the test.
        assertTrue("repair did not finish", result.done.await(20, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void rebuildsSampleTableThatMp4ParserReads() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        File broken = brokenRecording(true, sizes);
        File dest = new File(tmp.getRoot(), "fixed.mp4");

        Result result = repair(broken, dest);

        // The error itself is the assertion message, so a failed repair shows its cause.
        assertNull(String.valueOf(result.error), result.error);
        assertNotNull(result.dest);
        Mp4Parser parser = new Mp4Parser();
        parser.open(result.dest);
        Mp4Track video = parser.getVideoTrack();
        assertNotNull(video);
        assertNull(parser.getAudioTrack());
        assertEquals("video/avc", video.format.mimeType);
        assertEquals(320, video.format.width);
        assertEquals(240, video.format.height);
        Mp4Track.SampleBatch samples = video.sampleBatch;
        assertEquals(FRAMES, samples.sampleCount);
        long total = 0;
        for (int i = 0; i < FRAMES; i++) {
            assertEquals(sizes.get(i).intValue(), samples.sizes[i]);
            // 25 fps: one frame every 40 ms
            assertEquals(i * 40000L, samples.timesUs[i]);
            // Flag 1 marks a sync sample: frames 0 and 5, the IDR frames written above.
            assertEquals(i % 5 == 0 ? 1 : 0, samples.flags[i]);
            total += sizes.get(i);
        }
        // Sample sizes 24 to 33 add up to 285 bytes.
        assertEquals(total, samples.totalSize);
        assertEquals(2, samples.syncSampleTimes.length);
        // The second keyframe is frame 5, at 5 × 40000 = 200000 us.
        assertEquals(200000L, samples.syncSampleTimes[1]);
        // each sample's offset points at its length prefix in the rebuilt file
        try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(result.dest, "r")) {
            // Frame 3 in the rebuilt file: its prefix must read 23 and its first NAL byte 0x41.
            raf.seek(samples.offsets[3]);
            assertEquals(sizes.get(3) - 4, raf.readInt());
            assertEquals(0x41, raf.read());
        }
        // At least one progress report of 60 must have reached the listener.
        assertTrue(result.progress.contains(60));
    }

    @Test
    public void boxAfterMdatDoesNotCutTheScan() throws Exception {
        List<Integer> sizes = new ArrayList<>();
        File broken = brokenRecording(true, sizes);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(broken, true))) {
            // Appended after mdat, this free box is the last box in the file, and the scan has to
            // get past it and still find all ten frames.
            box(out, "free", new byte[8]);
        }

        Result result = repair(broken, new File(tmp.getRoot(), "fixed3.mp4"));

        assertNull(String.valueOf(result.error), result.error);
        Mp4Parser parser = new Mp4Parser();
        parser.open(result.dest);
        assertEquals(FRAMES, parser.getVideoTrack().sampleBatch.sampleCount);
    }

    @Test
    public void audioFramesAre1024SamplesApart() throws Exception {
        File broken = tmp.newFile("av.mp4");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(broken))) {
            box(out, "ftyp", "mp42\0\0\0\0isommp42".getBytes("US-ASCII"));
            ByteArrayOutputStream mdat = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(mdat);
            for (int i = 0; i < FRAMES; i++) {
                // Each round writes a 20-byte video NAL with its length prefix, then a raw ADTS
                // frame with no prefix; only frame 0 is IDR.
                m.writeInt(20);
                m.write(i == 0 ? 0x65 : 0x41);
                m.write(new byte[19]);
                // ADTS frame of 100 bytes: AAC-LC, 44100 Hz, stereo
                int len = 100;
                // Each audio frame is 100 bytes in all, the 7 header bytes included, since len - 7
                // zeros follow; len is put into the header by the shifts on it.
                m.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (len >> 11)),
                        (byte) (len >> 3), (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC});
                m.write(new byte[len - 7]);
            }
            box(out, "mdat", mdat.toByteArray());
        }
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // This audio format supplies the 44100 Hz rate that the audio sample times below are
        // checked against.
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        Mp4Repairer repairer = new Mp4Repairer();
        Result result = new Result();
        repairer.setListener(result);
        repairer.setSourcePath(broken.getPath());
        repairer.setDestPath(new File(tmp.getRoot(), "av_fixed.mp4").getPath());
        repairer.setVideoFormat(videoFormat());
        repairer.setAudioFormat(audio);
        repairer.start();
        assertTrue("repair did not finish", result.done.await(20, TimeUnit.SECONDS));

        assertNull(String.valueOf(result.error), result.error);
        Mp4Parser parser = new Mp4Parser();
        parser.open(result.dest);
        Mp4Track.SampleBatch samples = parser.getAudioTrack().sampleBatch;
        assertEquals(FRAMES, samples.sampleCount);
        for (int i = 0; i < FRAMES; i++) {
            // Sample i starts i × 1024 samples in: frame 9 is at 9216 × 1000000 / 44100 ≈ 208979
            // us, and the 50 us slack covers rounding.
            assertEquals(i * 1024 * 1000000L / 44100, samples.timesUs[i], 50);
        }
    }

    @Test
    public void secondStartEndsTheFirstRepairBeforeItsOwnBegins() throws Exception {
        File broken = brokenRecording(true, new ArrayList<Integer>());
        File dest = new File(tmp.getRoot(), "restarted.mp4");
        final CountDownLatch secondStopped = new CountDownLatch(1);
        final CountDownLatch bothEnded = new CountDownLatch(2);
        final List<String> events = new ArrayList<>();
        Mp4Repairer repairer = new Mp4Repairer();
        // An anonymous Result subclass, so progress is still recorded, but every end goes through
        // end(), which counts down bothEnded.
        repairer.setListener(new Result() {
            @Override
            public void onStart(Mp4Repairer r) {
                boolean first;
                synchronized (events) {
                    first = events.isEmpty();
                    events.add("start");
                }
                // the first repair is slow to get going: it holds on until the second one stops,
                // or for two seconds
                try {
                    // Only the first onStart waits; the second gets a zero timeout, so the second
                    // repair goes ahead at once.
                    secondStopped.await(first ? 2 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }

            @Override
            public void onStop(Mp4Repairer r, String dest) {
                end("stop");
                // Counting down after end() lets the first onStart, if still waiting, return once
                // the second repair has stopped.
                secondStopped.countDown();
            }

            @Override
            public void onCancel(Mp4Repairer r) {
                end("cancel");
            }

            @Override
            public void onError(Mp4Repairer r, Exception e) {
                end("error");
            }

            private void end(String event) {
                synchronized (events) {
                    events.add(event);
                }
                bothEnded.countDown();
            }
        });
        repairer.setSourcePath(broken.getPath());
        repairer.setDestPath(dest.getPath());
        repairer.setVideoFormat(videoFormat());
        repairer.start();
        // A second start with the same source and dest, made while the first repair is held in
        // onStart.
        repairer.start();
        assertTrue("repairs did not end", bothEnded.await(20, TimeUnit.SECONDS));

        // The first repair's cancel must not remove the file the second one wrote.
        assertTrue("repaired video is gone", dest.exists());
        Mp4Parser parser = new Mp4Parser();
        parser.open(dest.getPath());
        assertEquals(FRAMES, parser.getVideoTrack().sampleBatch.sampleCount);
        synchronized (events) {
            // the first repair ends cancelled; its end and the second start may come in any order
            java.util.Collections.sort(events);
            // Sorting drops the order, so the check is that there were two starts, one cancel and
            // one stop, and no error.
            assertEquals("[cancel, start, start, stop]", events.toString());
        }
    }

    @Test
    public void fileWithoutMdatFails() throws Exception {
        // The file holds only ftyp and a free box, so there is no mdat to scan.
        File broken = brokenRecording(false, new ArrayList<Integer>());
        File dest = new File(tmp.getRoot(), "fixed2.mp4");

        Result result = repair(broken, dest);

        assertNotNull(result.error);
        // The exact message is compared, so changing the repairer's text breaks this test.
        assertEquals("No mdat box found!!", result.error.getMessage());
        // A failed repair leaves no dest file behind.
        assertTrue(!dest.exists());
    }

    @Test
    public void parserRejectsUnknownBrand() throws Exception {
        File file = tmp.newFile("bad.mp4");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // An ftyp whose brands are abcd and wxyz, which the parser rejects as MP4.
            box(out, "ftyp", "abcd\0\0\0\0wxyz".getBytes("US-ASCII"));
        }
        try {
            new Mp4Parser().open(file.getPath());
            fail("expected Mp4ParseException");
        } catch (Mp4Parser.Mp4ParseException e) {
            // open wraps the reason in Mp4ParseException, with the message on its cause.
            assertEquals("Not a valid mp4 file.", e.getCause().getMessage());
        }
    }
}
