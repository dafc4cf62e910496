package com.quick.gamebox.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.mine.LoginThirdActivity;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import java.io.File;
import java.io.FileOutputStream;

/** Job 10: publishing asks for a login first, then refuses an empty title. */
@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
    private File video;

    @Before
    public void setUp() throws Exception {
        ContentBackend.start();
        video = File.createTempFile("clip", ".mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
    }

    @Test
    public void publishNeedsALoginAndATitle() {
        Intent intent = new Intent().putExtra("publsih_path", video.getAbsolutePath());
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();

        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", false);
        activity.findViewById(R.id.publish_btn).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginThirdActivity.class.getName(), login.getComponent().getClassName());

        MMKV.defaultMMKV().encode("KEY_ISLOGINSUCEESS_CODE", true);
        ((EditText) activity.findViewById(R.id.publish_editText)).setText("");
        activity.findViewById(R.id.publish_btn).performClick();
        assertEquals("标题不能为空，请输入标题", com.quick.gamebox.game.Toasts.latest());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
