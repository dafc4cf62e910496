package com.zensavan.videoandsetting.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tencent.mmkv.MMKV;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.picker.fragment.OnlineMusicFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        MMKV.initialize(app);
        ThreadHelper.init();
    }

    @Test
    public void onlineTabListsTheBundledCatalogue() throws Exception {
        MusicPickerActivity activity = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        OnlineMusicFragment online = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof OnlineMusicFragment) {
                online = (OnlineMusicFragment) f;
            }
        }
        final OnlineMusicFragment page = online;
        for (int i = 0; i < 100 && (page.getAdapter() == null || page.getAdapter().getItemCount() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the "all" directory holds the three songs of the two categories
        assertEquals(3, page.getAdapter().getItemCount());
    }
}
