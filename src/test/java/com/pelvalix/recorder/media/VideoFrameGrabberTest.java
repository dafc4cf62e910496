/*
 * Tests VideoFrameGrabber against the shadow extractor and codec registries. A track and a
 * pass-through AVC decoder are registered for a temporary file's descriptor, and both the static
 * extractFrame and a grabber instance must then return frames of the expected sizes. A file with
 * no registered track gives null.
 */
package com.pelvalix.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.media.MediaFormat;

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
import java.io.FileInputStream;

/**
 * Video thumbnails: a frame at a time is decoded onto the grabber's surface and captured as a
 * bitmap of the requested size.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoFrameGrabberTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Extractor tracks and codecs sit in static registries, cleared so a later test starts
        // empty.
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void extractsScaledFrame() throws Exception {
        // The file stays empty; its descriptor only keys the track registered below.
        File video = tmp.newFile("clip.mp4");
        try (FileInputStream in = new FileInputStream(video)) {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
            format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
            // A 1920x1080 AVC track lasting 1 s (1_000_000 us) with 4096 bytes of sample data.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(in.getFD()), format, new byte[4096]);
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                    new ShadowMediaCodec.CodecConfig(1024, 1024, (i, o) -> o.put(i)));

            // Time 0, asked at 320x180; the height 180 comes back as 192, the next multiple of 16
            // (12 x 16).
            Bitmap frame = VideoFrameGrabber.extractFrame(in.getFD(), 0, 320, 180);

            assertNotNull(frame);
            // grab sizes are rounded up to multiples of 16
            assertEquals(320, frame.getWidth());
            assertEquals(192, frame.getHeight());

            VideoFrameGrabber grabber = new VideoFrameGrabber();
            try {
                grabber.setSyncOnly(true);
                grabber.setDataSource(in.getFD());
                grabber.setGrabMaxSmallWidth(720);
                // The thumbnail at 500 ms comes back 1280x720: the source's 16:9 shape with its
                // smaller side at 720.
                Bitmap thumb = grabber.getThumbnailAt(500_000L, false);
                assertNotNull(thumb);
                assertEquals(1280, thumb.getWidth());
                assertEquals(720, thumb.getHeight());
            } finally {
                // Released in finally, even when an assert fails.
                grabber.releaseThumbGrabber();
            }
        }
    }

    @Test
    public void unreadableSourceGivesNoFrame() throws Exception {
        File notVideo = tmp.newFile("notes.txt");
        try (FileInputStream in = new FileInputStream(notVideo)) {
            // No track is registered for this descriptor, so extraction gives null instead of
            // throwing.
            assertNull(VideoFrameGrabber.extractFrame(in.getFD(), 0, 320, 180));
        }
    }
}
