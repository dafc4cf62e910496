/*
 * Checks the return codes of VideoStitcher.startWithConfig, and the error callback for a file that
 * is not a video. One listener logs start, progress, stop and cancel as strings and collects
 * errors in a separate list. The asserts show these codes: 3 for a null config, 1 for a missing
 * source, 0 when a task starts and 2 while one is still running. Holding the stitcher's monitor
 * keeps the first task from ending between two start calls, and the main looper is idled until the
 * error or cancel is delivered.
 */
package com.pelvalix.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvalix.recorder.media.util.ExceptionUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merge/export start codes and the error path for a source that is not a video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoStitcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static VideoStitcher.StitchConfig config(String path) {
        VideoStitcher.StitchConfig config = new VideoStitcher.StitchConfig();
        config.sources = new ArrayList<>();
        // The single source uses the same argument list as in VideoStitcherMergeTest.
        config.sources.add(new VideoStitcher.StitchSource<>(path, 0, -1, 1f, 0, null, false, null, null, null));
        return config;
    }

    @Test
    public void startCodesAndErrorForNonVideoSource() throws Exception {
        VideoStitcher stitcher = new VideoStitcher();
        final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        stitcher.setListener(new VideoStitcher.StitchListener() {
            @Override
            public void onStitchStart() {
                events.add("start");
            }

            @Override
            public void onStitchProgressUpdate(int progress) {
                events.add("progress");
            }

            @Override
            public void onStitchStop(String finalPath, long durationUs) {
                events.add("stop");
            }

            @Override
            public void onStitchCancel() {
                events.add("cancel");
            }

            @Override
            public void onStitchError(Exception e) {
                errors.add(e);
            }
        });
        String dest = new File(tmp.getRoot(), "out.mp4").getPath();

        // A null config is refused with 3 before any task starts.
        assertEquals(3, stitcher.startWithConfig(dest, null));
        // A source path that does not exist is refused with 1.
        assertEquals(1, stitcher.startWithConfig(dest, config(new File(tmp.getRoot(), "missing.mp4").getPath())));

        // The file has an .mp4 name but holds text. It passes the existence check, so the task
        // itself must report it as unsupported.
        File notVideo = tmp.newFile("notes.mp4");
        try (FileOutputStream out = new FileOutputStream(notVideo)) {
            out.write("plain text".getBytes("UTF-8"));
        }
        // Holding the stitcher keeps its task from reporting the error (and clearing "started") in between.
        synchronized (stitcher) {
            assertEquals(0, stitcher.startWithConfig(dest, config(notVideo.getPath())));
            // The first task is still marked as started, so a second start returns 2.
            assertEquals(2, stitcher.startWithConfig(dest, config(notVideo.getPath())));
        }

        long end = System.currentTimeMillis() + 10000;
        // The loop waits up to 10 s, idling the main looper so the task's error callback is
        // delivered.
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, errors.size());
        // The message argument shows the actual exception if it is of another type.
        assertTrue(String.valueOf(errors.get(0)), errors.get(0) instanceof ExceptionUtil.UnsupportedFileException);
        assertEquals("start", events.get(0));
        // after the error a new start is accepted again
        assertEquals(0, stitcher.startWithConfig(dest, config(notVideo.getPath())));
        stitcher.cancel();
        // the cancelled task still ends on its own thread: wait for its last event
        end = System.currentTimeMillis() + 10000;
        while (errors.size() < 2 && !events.contains("cancel") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Whether the cancelled task ends with its error or with cancel depends on timing, so
        // either one is accepted.
        assertTrue(errors.size() == 2 || events.contains("cancel"));
    }
}
