/*
 * Checks where record folders go when there are two storage volumes: the emulated external
 * directory, and a removable card registered with the storage manager. The test expects a
 * recordSpace folder on each volume, the card as the save root while it is mounted, and internal
 * storage with an auto record level of 0 once the card unmounts. It then expects a log entry under
 * "rfdo" naming a file deleted after launchApp. setUp and tearDown both reset StoragePaths and
 * restore level 1, so tests that run later see the same defaults.
 */
package com.zensavan.j.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;

import com.tencent.mmkv.MMKV;
import com.zensavan.RecorderLauncher;
import com.zensavan.config.DurecConfig;
import com.zensavan.media.DirectoryWatcher;
import com.zensavan.util.AppContextHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordSpaceTest {
    private Application app;
    private File ext;
    private File sdcard;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        // A removable card as a second volume.
        sdcard = new File(app.getCacheDir().getParentFile(), "sdcard1");
        sdcard.mkdirs();
        ShadowEnvironment.setExternalStorageRemovable(sdcard, true);
        ShadowEnvironment.setExternalStorageState(sdcard, Environment.MEDIA_MOUNTED);
        // Registering the volume with the StorageManager shadow makes the card appear to code that
        // lists volumes; the mount state set above applies to its path.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sdcard, "SD card", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsRemovable(true).build());
        // Roots and the watcher are kept for the process; find this test's roots afresh (each
        // watcher holds a file-system watch service for good, so only this test makes a new one).
        StoragePaths.reset();
        ReflectionHelpers.setStaticField(DirectoryWatcher.class, "instance", null);
        // Stops any modules an earlier test left running before this test launches its own.
        RecorderLauncher.stopApp(app, "all");
        // The card is the save location by default; an earlier test without one switched it off.
        DurecConfig.getInstance(app).setAutoRecordLevel(1);
    }

    @After
    public void tearDown() {
        RecorderLauncher.stopApp(app, "all");
        shadowOf(Looper.getMainLooper()).idle();
        DurecConfig.getInstance(app).setAutoRecordLevel(1);
        StoragePaths.reset();
    }

    @Test
    public void recordFoldersOnEachVolumeWithFreeSpaceAndWatchedDeletions() throws Exception {
        // The expected root list is internal storage first, then the card.
        String internal = new File(ext, "recordSpace").getPath();
        String card = new File(sdcard, "recordSpace").getPath();
        assertEquals(Arrays.asList(internal, card), RecordSpace.VideoEditSpace.getRootPaths());
        // A usable card is the save location; once it is gone, recording falls back to internal
        // storage for good.
        assertEquals(card, RecordSpace.VideoEditSpace.getRootPath());
        assertTrue(new File(card).isDirectory());
        assertTrue(RecordSpace.getUsableSpace() > 0);
        // Unmounting only changes the reported state, and the directory stays on disk, so the
        // fallback must come from the state check.
        ShadowEnvironment.setExternalStorageState(sdcard, Environment.MEDIA_UNMOUNTED);
        assertEquals(internal, RecordSpace.VideoEditSpace.getRootPath());
        assertEquals(0, DurecConfig.getInstance(app).getAutoRecordLevel());
        assertTrue(RecordSpace.getUsableSpace() > 0);

        // The launched modules watch the record folders for deletions.
        ShadowLog.clear();
        RecorderLauncher.launchApp(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Creates a file in the internal record folder and then deletes it; the watcher is
        // expected to log the deletion by name.
        File video = new File(internal, "watched.mp4");
        assertTrue(video.createNewFile());
        assertTrue(video.delete());
        // The deletion is logged asynchronously, so the loop polls the log every 20 ms for up to
        // 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!loggedDeletion("watched.mp4") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(loggedDeletion("watched.mp4"));
    }

    /**
     * Matches entries under tag "rfdo" whose message ends with "path:" followed by the name; for
     * example, "path:watched.mp4" matches the name watched.mp4.
     */
    private static boolean loggedDeletion(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rfdo")) {
            if (item.msg.endsWith("path:" + name)) {
                return true;
            }
        }
        return false;
    }
}
