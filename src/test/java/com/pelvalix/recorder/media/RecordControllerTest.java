/*
 * Checks RecordController's size and encoder-level set-up and StableRecorder's temp file naming on
 * a 2400x1080 dp landscape screen at mdpi, with folders from the TemporaryFolder rule.
 */
package com.pelvalix.recorder.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvalix.recorder.media.params.VideoParamsReader;
import com.pelvalix.recorder.media.util.Size;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Recording set-up: the size follows the screen's aspect ratio in multiples of 16, unknown
 * encoder levels are refused, and the stable recorder's temp name carries the parameters that
 * repair reads back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1080dp-land-mdpi")
public class RecordControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sizeFitsScreenRatioAndLevelsAreChecked() {
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        try {
            controller.setSize(1280, 600);
            Size size = controller.getSize();
            // Both sides are multiples of 16 (84 x 16 and 38 x 16), and 1344/608 is about 2.21,
            // close to the screen's 2400/1080 of about 2.22.
            assertEquals(1344, size.getWidth());
            assertEquals(608, size.getHeight());

            controller.setSize(720, 1280);
            // A portrait request takes the screen ratio turned upright: 1600/720 equals 2400/1080
            // exactly, with 720 = 45 x 16 and 1600 = 100 x 16.
            assertEquals(720, controller.getSize().getWidth());
            assertEquals(1600, controller.getSize().getHeight());

            controller.setEncoderLevel(RecordEngine.ENCODER_STABLE);
            try {
                // Level 5 must be refused with IllegalArgumentException, while the level set just
                // before is accepted.
                controller.setEncoderLevel(5);
                fail("level 5 accepted");
            } catch (IllegalArgumentException expected) {
            }
        } finally {
            controller.release();
        }
    }

    @Test
    public void stableRecorderTempNameCarriesParameters() throws Exception {
        File dir = tmp.newFolder("videos");
        // No projection is needed for prepare(), which only has to return true here.
        StableRecorder recorder = new StableRecorder(null, 720, 1600, 320, 8000000, 30);
        recorder.setOutputPath(new File(dir, "clip.mp4").getPath());
        recorder.setAudioEnabled(true);
        assertTrue(recorder.prepare());

        // tempPath is a private field, read by reflection.
        String tempPath = ReflectionHelpers.getField(recorder, "tempPath");
        File temp = new File(tempPath);
        assertEquals(new File(dir, ".recording"), temp.getParentFile());
        int[] params = VideoParamsReader.readParams(tempPath);
        // The test accepts 30 or 29 as the stored frame rate and checks the rest of the name
        // against it.
        int fps = params[2];
        assertTrue(fps == 30 || fps == 29);
        // Temp name: the output's base name, _basic_vi_, width, height and fps, then _au_ with
        // sample rate and channels, and .rec; readParams returns these five numbers in that order.
        assertEquals("clip_basic_vi_720_1600_" + fps + "_au_44100_1.rec", temp.getName());
        assertArrayEquals(new int[]{720, 1600, fps, 44100, 1}, params);

        // A name without the audio part gives 0 for rate and channels; a name outside the pattern
        // gives null.
        assertArrayEquals(new int[]{1280, 720, 25, 0, 0},
                VideoParamsReader.readParams("/x/.recording/a_basic_vi_1280_720_25.rec"));
        assertNull(VideoParamsReader.readParams("/x/clip.mp4"));
    }
}
