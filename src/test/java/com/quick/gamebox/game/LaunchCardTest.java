/*
 * Robolectric test of the launch card. It saves one game through GameDataDaoManager on a worker
 * thread, opens LaunchAdActivity and waits for the card's name text to fill. It then finds the
 * stored game with that name, taps the card and checks that the started GameRunningActivity intent
 * carries that game's id. The card may pick any stored game, so the test matches by the shown name
 * instead of assuming the saved one.
 */
package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quick.gamebox.LaunchAdActivity;
import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.yd.elvetia.gameboxlib.GameInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/** The launch card shows one of the stored games, and a tap on it starts that game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchCardTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<LaunchAdActivity> card;

    @After
    public void tearDown() {
        if (card != null) {
            card.pause().stop().destroy();
        }
    }

    @Test
    public void theCardShowsAStoredGameAndStartsIt() {
        // The backend runs before the save and before the activity is built.
        ContentBackend.start();
        Apps stored = new Apps();
        stored.setId(51);
        stored.setName("Stored Game 51");
        stored.setPkg("com.cloud.game51");
        stored.setType(1);
        stored.setCover("");
        stored.setLogo("");
        // The save runs off the main thread and waits for it to finish before the card is built.
        Waits.offMain(() -> {
            GameDataDaoManager.getInstance().saveAll(Collections.singletonList(stored));
            return null;
        });

        card = Robolectric.buildActivity(LaunchAdActivity.class).setup();
        TextView name = card.get().findViewById(R.id.text_app_name);
        // The name is filled in later, so the test polls until it is non-empty or the wait times
        // out.
        Waits.until("a stored game on the card", () -> name.getText().length() > 0);
        // one of the stored games, picked at random
        Apps shown = null;
        // The query also runs off the main thread. If several stored games share the shown name,
        // the last one wins.
        for (Apps a : Waits.offMain(() -> GameDataDaoManager.getInstance().getAllApps())) {
            if (a.getName().contentEquals(name.getText())) {
                shown = a;
            }
        }
        card.get().findViewById(R.id.game_content).performClick();

        Intent started = shadowOf(card.get()).getNextStartedActivity();
        assertEquals(GameRunningActivity.class.getName(), started.getComponent().getClassName());
        // The game id travels as the gid of the GameInfo parcelable under extra.game.
        assertEquals(shown.getId(), ((GameInfo) started.getParcelableExtra("extra.game")).gid);
    }
}
