/*
 * Robolectric tests of UmengPushActivity. Each test builds it with a JSON body extra whose
 * extra.type and extra.game_id choose where to go, advances the main looper clock with idleFor,
 * and reads the next started activity. Idling 3 s and then 2 s more brackets the 4 s delay. cloud
 * opens GameRunningActivity and casual opens CasUalGameRuningActivity, both with push_gameid. An
 * unknown type opens MainActivity. small goes through the cmgame SDK to H5GameActivity, and task
 * starts MainActivity with key_tab set to tab_task.
 */
package com.quick.gamebox.game.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.cmgame.activity.H5GameActivity;
import com.quick.gamebox.MainActivity;
import com.quick.gamebox.OpenedActivities;
import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.ContentBackend;
import com.quick.gamebox.game.GameRunningActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A push body of type cloud, casual or small opens that game 4 s after the click; task opens the task tab. */
@RunWith(RobolectricTestRunner.class)
public class UmengPushActivityTest {

    @Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Before
    public void setUp() {
        // the app's event reports go to 127.0.0.1
        ContentBackend.start();
    }

    /**
     * Puts the JSON under the body extra and hands the built activity to the rule.
     */
    private UmengPushActivity open(String body) {
        Intent intent = new Intent().putExtra("body", body);
        return opened.track(Robolectric.buildActivity(UmengPushActivity.class, intent).setup()).get();
    }

    @Test
    public void cloudAndCasualPushesOpenTheirGameAfterFourSeconds() {
        UmengPushActivity cloud = open("{\"extra\":{\"type\":\"cloud\",\"game_id\":\"7\"}}");
        // idleFor moves the looper's virtual clock. After 3 s nothing may have been started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("nothing before 4 s", shadowOf(cloud).getNextStartedActivity());
        // 2 s more brings the total to 5 s, past the 4 s delay. The intent must carry the game id
        // and jump_from_push_click, and the push activity must be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(cloud).getNextStartedActivity();
        assertEquals(GameRunningActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7", started.getStringExtra("push_gameid"));
        assertEquals("jump_from_push_click", started.getStringExtra("jump_flag"));
        assertTrue(cloud.isFinishing());

        UmengPushActivity casual = open("{\"extra\":{\"type\":\"casual\",\"game_id\":\"com.casual.game1\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        started = shadowOf(casual).getNextStartedActivity();
        assertEquals(CasUalGameRuningActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.casual.game1", started.getStringExtra("push_gameid"));
    }

    @Test
    public void aPushOfAnUnknownTypeOpensTheMainScreenAfterFourSeconds() {
        UmengPushActivity push = open("{\"extra\":{\"type\":\"vip\",\"game_id\":\"7\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent started = shadowOf(push).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void smallPushOpensTheH5GameAndTaskPushOpensTheTaskTab() throws Exception {
        // The H5 game is started through the application rather than the push activity, after the
        // SDK is running. The test waits with CmGameTestSupport.await until an intent appears
        // there.
        com.cmcm.cmgame.CmGameTestSupport.startSdk();
        Application app = RuntimeEnvironment.getApplication();
        UmengPushActivity small = open("{\"extra\":{\"type\":\"small\",\"game_id\":\"1001\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(small.isFinishing());
        com.cmcm.cmgame.CmGameTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(H5GameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        UmengPushActivity task = open("{\"extra\":{\"type\":\"task\"}}");
        // No idling before the read: the task push starts MainActivity without the delay.
        Intent started = shadowOf(task).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tab_task", started.getStringExtra("key_tab"));
    }
}
