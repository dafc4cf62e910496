/*
 * Runs DownloadRequest against a local RecorderFileServer that is started once for the class and
 * whose base URL is also published as a system property. Result records callback events in arrival
 * order, and await polls until a success or failure event arrives, running main-looper tasks
 * between checks. The cases cover a served file written byte for byte with no file left at the
 * ".recf" suffix, a path the server lacks failing without creating the target, and an existing
 * target reported as a success without any request.
 */
package com.zensavan.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zensavan.threading.ThreadHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import servers.RecorderFileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadRequestTest {
    /**
     * Static so it can be shared by the class-level start and stop methods.
     */
    private static RecorderFileServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new RecorderFileServer().start(0);
        System.setProperty("recorder.download.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps the URL from reaching tests that run later in the same JVM.
        System.clearProperty("recorder.download.url");
    }

    /**
     * Progress updates are ignored, so events holds only start, success and failed entries, in
     * order.
     */
    private static class Result implements DownloadCallback {
        final List<String> events = new ArrayList<>();
        String path;
        String error;

        @Override
        public void onDownloadSuccess(String filePath) {
            events.add("success");
            path = filePath;
        }

        @Override
        public void onDownloadFailed(String msg) {
            events.add("failed");
            error = msg;
        }

        @Override
        public void onProgressUpdate(int progress) {
        }

        @Override
        public void onDownloadStart() {
            events.add("start");
        }

        boolean done() {
            return events.contains("success") || events.contains("failed");
        }
    }

    private static void await(Result result) throws InterruptedException {
        // Polls every 25 ms for up to 10 seconds and idles the main looper so callbacks posted
        // there get delivered; a timeout does not fail here, but the assertions that follow do.
        for (long end = System.currentTimeMillis() + 10000; !result.done() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadsIntoTempFileThenRenames() throws Exception {
        ThreadHelper.init();
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps, so bytes cycle through 0 to 127, -128 to -1 and repeat every 256,
            // which makes a shifted or truncated copy show up in the comparison.
            data[i] = (byte) i;
        }
        server.put("/music/bgm.mp3", data);
        File target = new File(folder.getRoot(), "bgm.mp3");
        Result result = new Result();

        new DownloadRequest(server.getBaseUrl() + "music/bgm.mp3", target.getPath(), result).start();
        await(result);

        assertEquals("start", result.events.get(0));
        assertTrue(result.events.contains("success"));
        assertEquals(target.getPath(), result.path);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // No file with the ".recf" suffix may remain next to the target.
        assertFalse(new File(target.getPath() + ".recf").exists());
    }

    @Test
    public void missingFileOnServerFailsAndLeavesNoFile() throws Exception {
        ThreadHelper.init();
        File target = new File(folder.getRoot(), "none.mp3");
        Result result = new Result();

        // No content was registered at this path on the server.
        new DownloadRequest(server.getBaseUrl() + "music/none.mp3", target.getPath(), result).start();
        await(result);

        // The event list is the failure message, so a wrong callback sequence is visible.
        assertTrue(result.events.toString(), result.events.contains("failed"));
        assertFalse(target.exists());
    }

    @Test
    public void existingFileCountsAsDoneWithoutRequest() throws Exception {
        ThreadHelper.init();
        File target = new File(folder.getRoot(), "have.mp3");
        Files.write(target.toPath(), new byte[]{1, 2, 3});
        Result result = new Result();

        // The URL was never registered on the server, so the success check depends on the existing
        // target alone.
        new DownloadRequest(server.getBaseUrl() + "music/unknown.mp3", target.getPath(), result).start();
        // A single idle is used in place of await, so success has to be delivered without waiting
        // on a network round trip.
        ShadowLooper.idleMainLooper();

        assertEquals("success", result.events.get(result.events.size() - 1));
        // The pre-existing three bytes are left unchanged.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));
    }
}
