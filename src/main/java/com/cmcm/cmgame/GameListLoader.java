/*
 * Keeps the ids of recently played games as a JSON array in the SDK preferences, newest first and
 * capped at 20, each with its last play time. recordPlay and the read inside load share the class
 * lock, so a read never sees a half-written list. load then asks GameInfoCache for the full game
 * records and returns them in played order with their play times attached.
 */
package com.cmcm.cmgame;

import com.cmcm.cmgame.bean.PlayGameBean;
import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.JsonUtils;
import com.cmcm.cmgame.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The games played on this device, most recent first, each with its last play time.
 */
public class GameListLoader {
    private static final String KEY = "key_played_games";
    private static final int MAX = 20;

    public static synchronized void recordPlay(String gameId) {
        List<PlayGameBean> played = readPlayed();
        // Walks backwards so removals do not shift indices still to be visited. Every earlier
        // entry of this game is removed, so replaying a game moves it to the front instead of
        // adding a duplicate.
        for (int i = played.size() - 1; i >= 0; i--) {
            if (played.get(i).getGameId().equals(gameId)) {
                played.remove(i);
            }
        }
        PlayGameBean bean = new PlayGameBean();
        bean.setGameId(gameId);
        bean.setLastPlayTime(System.currentTimeMillis());
        played.add(0, bean);
        // Trims from the end, dropping the oldest; e.g. a full list of 20 plus a new game drops
        // the 21st.
        while (played.size() > MAX) {
            played.remove(played.size() - 1);
        }
        PreferenceUtils.putString(KEY, JsonUtils.toJson(played));
    }

    private static List<PlayGameBean> readPlayed() {
        if (AppContext.getContext() == null) {
            // The SDK was never initialised (no app id), so no game was played through it.
            return new ArrayList<>();
        }
        // A missing key parses as an empty array. JSON that cannot be parsed gives null, which the
        // next line handles.
        PlayGameBean[] beans = JsonUtils.fromJson(PlayGameBean[].class, PreferenceUtils.getString(KEY, "[]"));
        // Copied into an ArrayList because Arrays.asList is fixed-size, and recordPlay removes and
        // inserts entries.
        return beans == null ? new ArrayList<PlayGameBean>() : new ArrayList<>(Arrays.asList(beans));
    }

    static void load(final GameInfoCache.GameInfoCallback callback) {
        final List<PlayGameBean> played;
        synchronized (GameListLoader.class) {
            played = readPlayed();
        }
        // With nothing played, answers at once with an empty list and skips the cache lookup.
        if (played.isEmpty()) {
            callback.onGamesLoaded(new ArrayList<GameInfo>());
            return;
        }
        List<String> ids = new ArrayList<>();
        for (PlayGameBean bean : played) {
            ids.add(bean.getGameId());
        }
        GameInfoCache.loadGames(ids, new GameInfoCache.GameInfoCallback() {
            @Override
            public void onGamesLoaded(List<GameInfo> games) {
                List<GameInfo> result = new ArrayList<>();
                // Iterating played rather than games keeps newest-first order, whatever order the
                // cache returns. Ids the cache does not return are left out.
                for (PlayGameBean bean : played) {
                    for (GameInfo game : games) {
                        if (bean.getGameId().equals(game.getGameId())) {
                            game.setLastPlayTime(bean.getLastPlayTime());
                            result.add(game);
                            break;
                        }
                    }
                }
                callback.onGamesLoaded(result);
            }
        });
    }
}
