package com.quick.gamebox.game.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quick.gamebox.game.CasUalGameRuningActivity;
import com.quick.gamebox.game.GameRunningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Job 8: a push body of type cloud or casual opens that game 4 s after the click. */
@RunWith(RobolectricTestRunner.class)
public class UmengPushActivityTest {

    private static UmengPushActivity open(String body) {
        Intent intent = new Intent().putExtra("body", body);
        return Robolectric.buildActivity(UmengPushActivity.class, intent).setup().get();
    }

    @Test
    public void cloudAndCasualPushesOpenTheirGameAfterFourSeconds() {
        UmengPushActivity cloud = open("{\"extra\":{\"type\":\"cloud\",\"game_id\":\"7\"}}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("nothing before 4 s", shadowOf(cloud).getNextStartedActivity());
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
}
