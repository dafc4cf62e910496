package com.quick.gamebox.find;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.ShellTestSupport;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.tencent.mmkv.MMKV;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindFeedTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // the video feeds are answered by the content stand-in behind the shell's server
        ContentBackend.start();
        ShellTestSupport.clearMmkv();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    @After
    public void tearDown() {
        // destroyed so it leaves the EventBus
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static boolean lists(VideoListAdapter adapter, String title) {
        for (VideoModel video : adapter.getItems()) {
            if (title.equals(video.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void findTab_recommendFeedListsTheNewestVideo() throws Exception {
        String title = "find-feed-" + System.nanoTime();
        ContentBackend.start().addVideo(title, "http://127.0.0.1:9/v.mp4", "");

        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("splashAdIsShow", true)).setup();
        MainActivity activity = controller.get();
        ((LinearLayout) activity.findViewById(R.id.layout_bottom_navigation)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = activity.findViewById(R.id.list_item_recycler);
        VideoListAdapter adapter = (VideoListAdapter) list.getAdapter();
        assertTrue(ShellTestSupport.waitFor(() -> lists(adapter, title)));
    }
}
