package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SinglePicturePreviewActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
    }

    @Test
    public void viewImageIntentShowsThePicture() throws Exception {
        File png = new File(app.getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(png), "image/png");
        view.setClass(app, SinglePicturePreviewActivity.class);
        SinglePicturePreviewActivity activity = Robolectric.buildActivity(SinglePicturePreviewActivity.class, view).setup().get();
        View image = activity.findViewById(R.id.durec_preview_image_jpg);
        for (int i = 0; i < 200 && image.getVisibility() != View.VISIBLE && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void nonImageTypeCloses() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x.txt"), "text/plain");
        view.setClass(app, SinglePicturePreviewActivity.class);
        SinglePicturePreviewActivity activity = Robolectric.buildActivity(SinglePicturePreviewActivity.class, view).create().get();
        assertTrue(activity.isFinishing());
    }
}
