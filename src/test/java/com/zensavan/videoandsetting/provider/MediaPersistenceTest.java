/*
 * Exercises the static SQLite helper that keeps per-video records keyed by path: creation time,
 * duration, watermark flag and ad fields. It also tests two neighbours of that helper. One is the
 * local video card loader, which must take the duration from the file itself when the media store
 * has no row and write it into the record. The other is the watermark placement geometry. The
 * helper's cached database object is cleared before each test, so every test opens a database
 * under the current app folders.
 */
package com.zensavan.videoandsetting.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;

import com.tencent.mmkv.MMKV;
import com.zensavan.config.DurecConfig;
import com.zensavan.j.storage.StoragePaths;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.WaterMark;
import com.zensavan.videoandsetting.newpicker.NewMediaPickerTest.FakeMediaProvider;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.entity.VideoInfo;
import com.zensavan.videoandsetting.provider.recovery.RecoveryDBHelper;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;
import com.zensavan.videoandsetting.videos.local.data.CardInfo;
import com.zensavan.videoandsetting.videos.local.data.LocalVideoCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPersistenceTest {

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // the database is opened in this test's folders, not in an earlier test's
        org.robolectric.util.ReflectionHelpers.setStaticField(MediaPersistence.class, "sDBHelper", null);
    }

    /**
     * Fixed creation time 1234 and duration 5000 let reads be compared with exact numbers. The ad
     * name is left at whatever MediaEntity holds by default.
     */
    private static MediaEntity entity(String path, boolean watermark) {
        MediaEntity e = new MediaEntity();
        e.setPath(path);
        e.setCreateTime(1234L);
        e.setDurationMs(5000L);
        e.setWatermark(watermark);
        return e;
    }

    @Test
    public void insertSelectUpdateDelete() {
        // A positive return from insert is taken as success.
        assertTrue(MediaPersistence.insert(entity("/rec/a.mp4", true)) > 0);
        MediaEntity read = MediaPersistence.select("/rec/a.mp4");
        assertEquals(1234L, read.getCreateTime());
        assertEquals(5000L, read.getDurationMs());
        assertTrue(MediaPersistence.isHaveWaterMark("/rec/a.mp4"));

        // update moves the record from one path to another and reports one affected row. The old
        // path then reads as null, while the duration of 5000 follows the record to the new path.
        assertEquals(1, MediaPersistence.update("/rec/a.mp4", "/rec/b.mp4"));
        assertNull(MediaPersistence.select("/rec/a.mp4"));
        assertEquals(5000L, MediaPersistence.select("/rec/b.mp4").getDurationMs());

        MediaPersistence.delete("/rec/b.mp4");
        assertNull(MediaPersistence.select("/rec/b.mp4"));
        // For a path with no record, the watermark lookup answers false.
        assertFalse(MediaPersistence.isHaveWaterMark("/rec/b.mp4"));
    }

    @Test
    public void insertKeepsARowWithoutAdName() {
        MediaEntity e = entity("/rec/c.mp4", false);
        // An explicit null ad name must not stop the row from being stored.
        e.setAdName(null);
        assertTrue(MediaPersistence.insert(e) > 0);
        assertEquals(5000L, MediaPersistence.select("/rec/c.mp4").getDurationMs());
    }

    @Test
    public void localListTakesTheFileDurationWhenTheMediaStoreHasNoRow() throws Exception {
        MMKV.initialize(RuntimeEnvironment.getApplication());
        // DurecConfig and the recovery database helper cache themselves in static fields. Clearing
        // both makes them bind to this test's application and folders.
        org.robolectric.util.ReflectionHelpers.setStaticField(DurecConfig.class, "sInstance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(RecoveryDBHelper.class, "sDBHelper", null);
        File ext = Environment.getExternalStorageDirectory();
        ext.mkdirs();
        // The external directory is reported as mounted emulated storage. StoragePaths.reset then
        // drops any paths computed under an earlier setup, so recordSpace resolves under this
        // directory.
        ShadowEnvironment.setExternalStorageState(ext, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(ext, true);
        StoragePaths.reset();
        File space = new File(ext, "recordSpace");
        space.mkdirs();
        File clip = new File(space, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The 100 zero bytes carry no duration; the only duration available is the one
            // registered on the shadow retriever below.
            out.write(new byte[100]);
        }
        // the media store answers, but has no row for the new recording
        FakeMediaProvider.ROWS.clear();
        // The picker tests' fake provider is registered under the media store authority with its
        // rows emptied. Queries therefore succeed but find nothing.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // The value 4321 ms is tied to this exact path. Seeing it both on the card and in the
        // stored record shows the loader read the file and wrote the result back.
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");

        List<CardInfo> cards = new LocalVideoCard().getData(RuntimeEnvironment.getApplication());
        assertEquals(1, cards.size());
        assertEquals(4321L, ((VideoInfo) cards.get(0).getData()).getDurationMs());
        assertEquals(4321L, MediaPersistence.select(clip.getAbsolutePath()).getDurationMs());
    }

    @Test
    public void watermarkSitsBottomRightAsFractionOfFrame() {
        // A 16:9 frame, a ratio of about 1.778. The mark's width is expected to be 0.295 of the
        // frame width, within 0.001.
        WaterMark mark = new WaterMark(16f / 9f);
        assertEquals(0.295f, mark.width, 0.001f);
        // Positions are fractions of the frame. The centre must lie in the lower-right quarter,
        // and the right and bottom edges (centre plus half the size) must stay below 1.
        assertTrue(mark.centerX > 0.5f && mark.centerX + mark.width / 2 < 1f);
        assertTrue(mark.centerY > 0.5f && mark.centerY + mark.height / 2 < 1f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void watermarkRejectsNonPositiveRatio() {
        // A zero ratio is refused in the constructor with IllegalArgumentException.
        new WaterMark(0f);
    }
}
