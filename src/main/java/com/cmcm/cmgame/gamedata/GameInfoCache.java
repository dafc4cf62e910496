/*
 * Keeps a process-wide, lock-guarded list of game entries unique by game id, and answers lookups
 * with clones of the stored GameInfo rather than the stored objects. loadGames splits the
 * requested ids into cached and uncached ones and collects clones of the cached entries. When some
 * ids are missing, it asks GameInfoRequest for them and appends whatever comes back. All-cached
 * requests call back at once on the calling thread. Requests that need the network call back on
 * the main thread, with the cached subset even when the fetch fails.
 */
package com.cmcm.cmgame.gamedata;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.bean.GameInfoWrapper;
import com.cmcm.cmgame.request.GameInfoRequest;
import com.cmcm.cmgame.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏数据缓存。
 */
public class GameInfoCache {

    /**
     * Guarded by the GameInfoCache class lock in every method that iterates it.
     */
    private static List<GameInfoWrapper> cachedGames = new ArrayList<>();

    public static void addGames(List<GameInfoWrapper> games) {
        if (games == null || games.isEmpty()) {
            return;
        }
        synchronized (GameInfoCache.class) {
            // The first entry with a given id wins and later ones are dropped, including
            // duplicates within the same input; adding [a, b, c] where a and c share id "7" to an
            // empty cache stores [a, b].
            for (GameInfoWrapper game : games) {
                boolean contained = false;
                for (GameInfoWrapper cached : cachedGames) {
                    if (TextUtils.equals(game.getGameId(), cached.getGameId())) {
                        contained = true;
                        break;
                    }
                }
                if (contained == false) {
                    cachedGames.add(game);
                }
            }
        }
    }

    public static GameInfo getGameInfo(String gameId) {
        synchronized (GameInfoCache.class) {
            for (GameInfoWrapper game : cachedGames) {
                if (game == null) {
                    continue;
                }
                if (TextUtils.equals(gameId, game.getGameId())) {
                    return game.getInfo().clone();
                }
            }
        }
        return null;
    }

    public static List<GameInfo> getAllGames() {
        List<GameInfo> ret = new ArrayList<>(cachedGames.size());
        synchronized (GameInfoCache.class) {
            for (GameInfoWrapper game : cachedGames) {
                if (game == null) {
                    continue;
                }
                ret.add(game.getInfo().clone());
            }
        }
        return ret;
    }

    public static void loadGames(final List<String> gamePools, final GameInfoCallback callback) {
        if (!ListUtils.isNotEmpty(gamePools) || callback == null) {
            // param error
            return;
        }

        List<String> unCachedGames = filterUncachedIds(gamePools);
        // Both lists keep the request order and any repeated ids; requesting ["x", "x"] with x
        // cached gives two clones and no network call.
        final List<GameInfo> cached = fetchLocalGames(gamePools);

        if (unCachedGames.size() > 0) {
            fetchRemoteGames(unCachedGames, cached, callback);
        } else {
            callback.onGamesLoaded(cached);
        }
    }

    private static List<GameInfo> fetchLocalGames(List<String> ids) {
        List<GameInfo> result = new ArrayList<>();

        for (String id : ids) {
            GameInfo cached = getGameInfo(id);
            if (cached != null) {
                result.add(cached);
            }
        }

        return result;
    }

    private static List<String> filterUncachedIds(List<String> ids) {
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            boolean cached = false;
            synchronized (GameInfoCache.class) {
                for (GameInfoWrapper wrapper : cachedGames) {
                    if (TextUtils.equals(id, wrapper.getGameId())) {
                        cached = true;
                    }
                }
            }
            if (cached == false) {
                result.add(id);
            }
        }
        return result;
    }

    private static void fetchRemoteGames(List<String> ids, final List<GameInfo> games, final GameInfoCallback cb) {
        GameInfoRequest.fetch(ids, new GameInfoRequest.Callback() {
            @Override
            public void onSuccess(List<GameInfo> result) {
                if (ListUtils.isNotEmpty(result)) {
                    // Fetched games go after the cached ones; when the result is empty, only the
                    // cached subset is delivered.
                    games.addAll(result);
                }
                dispatchToMain(cb, games);
            }

            @Override
            public void onFailure() {
                dispatchToMain(cb, games);
            }
        });
    }

    /**
     * Posting to the main looper makes the remote path always deliver on the UI thread, whichever
     * thread GameInfoRequest calls back on.
     */
    private static void dispatchToMain(final GameInfoCallback cb, final List<GameInfo> games) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onGamesLoaded(games);
            }
        });
    }

    public interface GameInfoCallback {
        void onGamesLoaded(List<GameInfo> games);
    }
}
