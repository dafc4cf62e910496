package com.quick.gamebox.tabfragment;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class TaskFragmentTest {

    @Before
    public void setUp() throws Exception {
        ShellTestSupport.server();
        ShellTestSupport.clearMmkv();
        FunAdManager.getInstance().setFill(true);
    }

    private void watchOneVideo(FragmentActivity activity) {
        activity.findViewById(R.id.see_video_view).performClick();
        FunAdView adView = activity.findViewById(R.id.every_day_adview);
        assertEquals("the reward ad is shown", 1, adView.getChildCount());
        adView.getChildAt(0).performClick();
    }

    @Test
    public void videoTask_countsViewsAndGrantsADayWhenDone() throws Exception {
        MMKV.defaultMMKV().encode("KEY_TASK_NEW_WEAL", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TaskFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView times = activity.findViewById(R.id.video_times_text);

        watchOneVideo(activity);
        assertEquals("剩余观看：2次", times.getText().toString());
        assertEquals("成功观看 1 次", ShellTestSupport.latestToastText());

        watchOneVideo(activity);
        watchOneVideo(activity);
        assertEquals("已完成", ((TextView) activity.findViewById(R.id.see_video_btn)).getText().toString());
        assertTrue("the third view adds a VIP day", ShellTestSupport.waitFor(
                () -> MMKV.defaultMMKV().decodeInt("vip_left_day", 0) >= 1));

        activity.findViewById(R.id.see_video_view).performClick();
        assertEquals("今天任务已完成，去看看其他任务吧", ShellTestSupport.latestToastText());
    }
}
