package com.pelvalix.recorder.media.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The metadata trailer of a recording is written after its data and read back; replacing it
 * keeps the video bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDecoratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void trailerRoundTripAndReplace() throws Exception {
        File video = tmp.newFile("rec.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1000]);
        }
        FileDecorator.appendDescription(video, "{\"name\":\"clip é\"}", false);
        assertEquals("{\"name\":\"clip é\"}", FileDecorator.readDescription(video));
        // utf-8 bytes + int length + int flag
        assertEquals(1000 + "{\"name\":\"clip é\"}".getBytes("UTF-8").length + 8, video.length());

        FileDecorator.appendDescription(video, "{\"name\":\"second\"}", true);
        assertEquals("{\"name\":\"second\"}", FileDecorator.readDescription(video));
    }
}
