package com.zensavan.scene.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.tencent.mmkv.MMKV;
import com.zensavan.R;
import com.zensavan.permission.DialogActivity;
import com.zensavan.threading.ThreadHelper;
import com.zensavan.util.AppContextHolder;
import com.zensavan.videoandsetting.player.PlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RecordResultActivityTest {

    private Application app;
    private File video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        AppContextHolder.init(app);
        ThreadHelper.init();
        video = new File(app.getFilesDir(), "20261215_120000.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[1024]);
        }
    }

    /** The screen a finished recording opens (RecordNotification / float window on stop). */
    private RecordResultActivity open() {
        RecordResultActivity.start(app, video.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        RecordResultActivity activity = Robolectric.buildActivity(RecordResultActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void resultScreenPlaysTheVideoAndDeletesItAfterConfirming() throws Exception {
        RecordResultActivity activity = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.play_btn).performClick();
        ShadowLooper.idleMainLooper();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = open();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // The confirmation is hosted by DialogActivity, as the screen is already closing.
        Intent host = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), host.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, host).setup();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(video.exists());
        confirm.findViewById(R.id.pos_btn).performClick();
        long end = System.currentTimeMillis() + 5000;
        while (video.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(video.exists());
    }
}
