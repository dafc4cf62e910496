/*
 * Covers the task tab: the daily reward-video task, and the new-user reward, daily sign-in, game
 * trial and invite rows. setUp starts the test server, clears MMKV and turns ad fill on, so each
 * ad view gets a child the test can click. watchOneVideo clicks the video row, asserts the ad view
 * holds exactly one child and clicks it, which the tests treat as one finished view. The first
 * test hosts TaskFragment alone in a FragmentActivity; the second goes through MainActivity's tabs
 * and destroys the activity in a finally block.
 */
package com.quick.gamebox.tabfragment;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.milavia.ad.sdk.FunAdManager;
import com.milavia.ad.sdk.FunAdView;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.MyApplication;
import com.quick.gamebox.ad.SignAdController;
import com.quick.gamebox.cms.InviteConfigManager;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        // Stored before the fragment is added, so it is in place when the fragment first reads its
        // state.
        MMKV.defaultMMKV().encode("KEY_TASK_NEW_WEAL", true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TaskFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView times = activity.findViewById(R.id.video_times_text);

        watchOneVideo(activity);
        // The count goes down by one per view: after one view it reads 2, and the third view marks
        // the task done.
        assertEquals("剩余观看：2次", times.getText().toString());
        assertEquals("成功观看 1 次", ShellTestSupport.latestToastText());

        watchOneVideo(activity);
        watchOneVideo(activity);
        assertEquals("已完成", ((TextView) activity.findViewById(R.id.see_video_btn)).getText().toString());
        // The VIP day is granted asynchronously, so the test waits for vip_left_day to reach at
        // least 1.
        assertTrue("the third view adds a VIP day", ShellTestSupport.waitFor(
                () -> MMKV.defaultMMKV().decodeInt("vip_left_day", 0) >= 1));

        // A fourth click only shows the done toast.
        activity.findViewById(R.id.see_video_view).performClick();
        assertEquals("今天任务已完成，去看看其他任务吧", ShellTestSupport.latestToastText());
    }

    @Test
    public void taskTab_newUserReward_thenDailySignIn_gameTrialAndInvite() throws Exception {
        MMKV.defaultMMKV().encode("key_game_is_open", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("splashAdIsShow", true)).setup();
        try {
            MainActivity activity = controller.get();
            LinearLayout tabs = activity.findViewById(R.id.layout_bottom_navigation);
            // Child 3 is the task tab; its first visit shows the new-user red packet dialog.
            tabs.getChildAt(3).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // first visit: the new-user red packet, its reward ad, then a VIP day
            ShadowDialog.getLatestDialog().findViewById(R.id.red_img).performClick();
            FunAdView newWealAd = activity.findViewById(R.id.new_weal_adview);
            assertEquals(1, newWealAd.getChildCount());
            newWealAd.getChildAt(0).performClick();
            assertEquals("已完成", ((TextView) activity.findViewById(R.id.new_weal_btn)).getText().toString());
            assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().decodeInt("vip_left_day", 0) >= 1));

            // next visit: signed in once today, with one more day
            tabs.getChildAt(4).performClick();
            tabs.getChildAt(3).performClick();
            assertTrue(ShellTestSupport.waitFor(() -> MMKV.defaultMMKV().decodeBool("KEY_TASK_SIGN_STATUS", false)));
            TextView signed = ShadowDialog.getLatestDialog().findViewById(R.id.sign_day);
            // The expected text is built from getAdSuc, so it follows whatever day count the
            // config supplies.
            assertEquals("签到成功 +" + InviteConfigManager.getInstance().getAdSuc() + "天VIP", signed.getText().toString());
            assertTrue(SignAdController.hasSignedToday());

            // a game trial leads to the game tab; invite opens the membership page
            activity.findViewById(R.id.see_cloud_game_view).performClick();
            // The game-trial row switches the main pager back to page 0.
            assertEquals(0, ((ViewPager) activity.findViewById(R.id.fragment_viewpager).findViewById(R.id.view_pager)).getCurrentItem());
            activity.findViewById(R.id.invite_view).performClick();
            assertEquals(MemberActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // In finally so the activity is destroyed even when an assertion above fails.
            controller.pause().stop().destroy();
        }
    }
}
