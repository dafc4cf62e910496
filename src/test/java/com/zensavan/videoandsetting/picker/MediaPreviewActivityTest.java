package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.tencent.mmkv.MMKV;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.picker.fragment.ImagePreviewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
    }

    private String png(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    @Test
    public void pagerShowsThePhotosFromTheCurrentOne() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        photos.add(png("a.png"));
        photos.add(png("b.png"));
        Intent intent = MediaPreview.builder().setPhotos(photos).setCurrentItem(1).getIntent(app);
        MediaPreviewActivity activity = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        ImagePreviewFragment pager = null;
        for (int i = 0; i < 200 && pager == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof ImagePreviewFragment) {
                    pager = (ImagePreviewFragment) f;
                }
            }
        }
        assertNotNull(pager);
        assertFalse(activity.isFinishing());
        ViewPager viewPager = pager.getViewPager();
        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(photos.get(1), pager.getImagePaths().get(pager.getCurrentItem()));
    }
}
