package com.zensavan.videoandsetting.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.WaterMark;
import com.zensavan.videoandsetting.provider.entity.MediaEntity;
import com.zensavan.videoandsetting.provider.sqlite.MediaPersistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaPersistenceTest {

    @Before
    public void setUp() {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        // the database is opened in this test's folders, not in an earlier test's
        org.robolectric.util.ReflectionHelpers.setStaticField(MediaPersistence.class, "sDBHelper", null);
    }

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
        assertTrue(MediaPersistence.insert(entity("/rec/a.mp4", true)) > 0);
        MediaEntity read = MediaPersistence.select("/rec/a.mp4");
        assertEquals(1234L, read.getCreateTime());
        assertEquals(5000L, read.getDurationMs());
        assertTrue(MediaPersistence.isHaveWaterMark("/rec/a.mp4"));

        assertEquals(1, MediaPersistence.update("/rec/a.mp4", "/rec/b.mp4"));
        assertNull(MediaPersistence.select("/rec/a.mp4"));
        assertEquals(5000L, MediaPersistence.select("/rec/b.mp4").getDurationMs());

        MediaPersistence.delete("/rec/b.mp4");
        assertNull(MediaPersistence.select("/rec/b.mp4"));
        assertFalse(MediaPersistence.isHaveWaterMark("/rec/b.mp4"));
    }

    @Test
    public void watermarkSitsBottomRightAsFractionOfFrame() {
        WaterMark mark = new WaterMark(16f / 9f);
        assertEquals(0.295f, mark.width, 0.001f);
        assertTrue(mark.centerX > 0.5f && mark.centerX + mark.width / 2 < 1f);
        assertTrue(mark.centerY > 0.5f && mark.centerY + mark.height / 2 < 1f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void watermarkRejectsNonPositiveRatio() {
        new WaterMark(0f);
    }
}
