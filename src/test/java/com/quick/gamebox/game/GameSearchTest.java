package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.quick.gamebox.cloudgame.streaming.R;
import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 7: search over the stored games, the no-data notice, and a result opening its game. */
@RunWith(RobolectricTestRunner.class)
public class GameSearchTest {

    private static Apps app(String name, String pkg, int type) {
        Apps a = new Apps();
        a.setId(pkg.hashCode());
        a.setName(name);
        a.setPkg(pkg);
        a.setType(type);
        return a;
    }

    @Before
    public void seed() {
        ContentBackend.start();
        Waits.offMain(() -> {
            GameDataDaoManager.getInstance().saveAll(Arrays.asList(
                    app("Racing Star", "com.race.star", 1), app("Racing Kart", "com.race.kart", 2), app("Chess", "com.chess", 1)));
            return null;
        });
    }

    @Test
    public void typingShowsMatchesAndAResultOpensItsGame() {
        GameSearchActivity activity = Robolectric.buildActivity(GameSearchActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.search_input);
        RecyclerView results = activity.findViewById(R.id.search_result_list);
        View noData = activity.findViewById(R.id.nodata_notice);

        input.setText("racing");
        Waits.until("two results", () -> results.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_content).getVisibility());

        input.setText("zzz");
        Waits.until("no-data notice", () -> noData.getVisibility() == View.VISIBLE);

        input.setText("chess");
        Waits.until("one result", () -> results.getAdapter().getItemCount() == 1);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 2000);
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GameRunningActivity.class.getName(), started.getComponent().getClassName());
    }
}
