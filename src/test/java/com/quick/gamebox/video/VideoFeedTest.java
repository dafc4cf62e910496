package com.quick.gamebox.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.MainActivity;
import com.quick.gamebox.base.fragmentpager.FragmentViewPager;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.game.GameRunningActivity;
import com.quick.gamebox.up.UpDetailActivity;
import com.quick.gamebox.video.adapter.VideoListAdapter;
import com.quick.gamebox.video.events.VideoModel;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.GameBoxManager;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Job 11: the video feed of the find tab; a row's avatar opens its author, "play" opens its game. */
@RunWith(RobolectricTestRunner.class)
public class VideoFeedTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private static Intent nextStarted() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void feedRowsOpenTheAuthorAndTheGame() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // the find tab (second, after the game tab)
        ((FragmentViewPager) main.get().findViewById(R.id.fragment_viewpager)).getTabButton(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView[] list = new RecyclerView[1];
        waitFor("video rows", () -> {
            for (RecyclerView r : all(main.get().getWindow().getDecorView(), R.id.list_item_recycler)) {
                if (r.getAdapter() instanceof VideoListAdapter && r.getChildCount() > 0 && r.isShown()) {
                    list[0] = r;
                }
            }
            return list[0] != null;
        });
        VideoModel first = ((VideoListAdapter) list[0].getAdapter()).getItems().get(0);
        View row = list[0].getChildAt(0);
        while (nextStarted() != null) {
            // earlier starts (permission prompts) are not ours
        }

        row.findViewById(R.id.userIcon).performClick();
        Intent author = nextStarted();
        assertEquals(UpDetailActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(first.getUserId(), author.getStringExtra("userId"));

        // A game played before is known to the box (MainActivity stores it on return).
        GameInfo game = new GameInfo();
        game.gid = 77;
        game.name = "Cloud Game";
        game.pkgName = first.getPackageName();
        GameBoxManager.getInstance(RuntimeEnvironment.getApplication()).updateGameInfo(game);
        row.findViewById(R.id.paly_text).performClick();
        Intent[] play = new Intent[1];
        waitFor("the game starts", () -> play[0] != null || (play[0] = nextStarted()) != null);
        assertEquals(GameRunningActivity.class.getName(), play[0].getComponent().getClassName());
        assertEquals(77, ((GameInfo) play[0].getParcelableExtra("extra.game")).gid);
    }

    private static java.util.List<RecyclerView> all(View view, int id) {
        java.util.List<RecyclerView> found = new java.util.ArrayList<>();
        if (view.getId() == id && view instanceof RecyclerView) {
            found.add((RecyclerView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((android.view.ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
