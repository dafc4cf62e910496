package com.quick.gamebox.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.quick.gamebox.game.dao.GameDataDaoManager;
import com.quick.gamebox.game.model.Apps;
import com.quick.gamebox.game.model.GameData;
import com.tencent.mmkv.MMKV;
import com.yd.elvetia.gameboxlib.GameInfo;

import com.quick.gamebox.MyApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import java.util.Collections;
import java.util.List;

/** Jobs 3 and 15: starting a cloud game records it as recent; without a game the page closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class GameRunningActivityTest {

    @Before
    public void setUp() {
        ContentBackend.start();
        MMKV.defaultMMKV().encode("key_game_is_open", true);
    }

    @Test
    public void withoutAGameThePageSaysSoAndCloses() {
        GameRunningActivity activity = Robolectric.buildActivity(GameRunningActivity.class, new Intent()).setup().get();
        assertEquals("运行错误，请稍后重试", Toasts.latest());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aStartedGameIsListedAmongTheRecentGames() {
        Apps stored = new Apps();
        stored.setId(42);
        stored.setName("Cloud Game 42");
        stored.setPkg("com.cloud.game42");
        stored.setType(1);
        Waits.offMain(() -> {
            GameDataDaoManager.getInstance().saveAll(Collections.singletonList(stored));
            return null;
        });
        GameInfo game = new GameInfo();
        game.gid = 42;
        game.name = "Cloud Game 42";
        game.pkgName = "com.cloud.game42";
        game.iconUrl = "";

        Robolectric.buildActivity(GameRunningActivity.class, new Intent().putExtra("extra.game", game)).setup();

        assertTrue(GameManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getRecentGamePkgs().contains("com.cloud.game42"));
        List<GameData> recent = Waits.offMain(() -> GameDataDaoManager.getInstance().getInstalledGameData());
        GameData mine = null;
        for (GameData g : recent) {
            if ("com.cloud.game42".equals(((Apps) g).getPkg())) mine = g;
        }
        assertTrue("recent game listed", mine != null);
        assertTrue(mine.getAppStartTime() > 0);
    }
}
