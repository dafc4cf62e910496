/*
 * Runs VideoRepairManager.repair end to end on Robolectric: a zero-filled file in the recording
 * folder is given one AVC track through ShadowMediaExtractor and then repaired, while the test
 * idles the main looper until a listener callback reports a path, an error or a cancellation. It
 * then checks that the new file lies in a Repaired folder with a Repaired_ prefix, that the source
 * file is gone and that progress was reported.
 */
package com.zensavan.videoandsetting.videos.repair;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import com.tencent.mmkv.MMKV;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VideoRepairManagerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        // The manager's storage and threads need MMKV and ThreadHelper set up before the first
        // call.
        MMKV.initialize(app);
        ThreadHelper.init();
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        // External storage is marked mounted and emulated, both in general and for this directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        // Reset comes after the storage state is set, so later path lookups start from the mounted
        // storage.
        StoragePaths.reset();
    }

    @Test
    public void playableRecordingIsCopiedToRepairedAndBrokenFileRemoved() throws Exception {
        File recording = new File(Environment.getExternalStorageDirectory(), "recordSpace/.recording");
        recording.mkdirs();
        File broken = new File(recording, "rec_vi_1.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // 8192 zero bytes: the file holds no real video, and its track comes only from the
            // extractor shadow below.
            out.write(new byte[8192]);
        }
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(broken.getAbsolutePath()), video, new byte[16]);

        // One-element arrays let the anonymous listener hand results back to the test thread.
        final String[] done = new String[1];
        final int[] lastProgress = {-1};
        VideoRepairManager.getInstance(app).repair(broken.getAbsolutePath(), false, VideoRepairer.Orientation.NONE,
                new VideoRepairManager.ProgressListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(int progress) {
                        lastProgress[0] = progress;
                    }

                    @Override
                    public void onStop(String newPath) {
                        done[0] = newPath;
                    }

                    @Override
                    public void onError(Exception e) {
                        // An error also becomes a non-null string, so the wait ends and the exists
                        // check below shows the exception text.
                        done[0] = "error:" + e;
                    }

                    @Override
                    public void onCancelled() {
                        done[0] = "cancelled";
                    }
                });
        // Polls for up to 10 s, idling the main looper so posted callbacks run, and sleeps 10 ms
        // between checks.
        for (long end = System.currentTimeMillis() + 10000; done[0] == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(done[0]);
        File repaired = new File(done[0]);
        assertTrue(done[0], repaired.exists());
        assertTrue(repaired.getName(), repaired.getName().startsWith("Repaired_"));
        assertTrue(repaired.getParentFile().getName().equals("Repaired"));
        assertFalse(broken.exists());
        // At least one progress report arrived before the end.
        assertTrue(lastProgress[0] >= 0);
    }
}
