/*
 * Keeps, per game id, the related-game list the server returns, and makes sure each related game's
 * info is in GameInfoCache. load posts the game id and stores the reply's list. It then asks
 * GameInfoRequest only for the ids the cache lacks and adds the results as wrappers. Every read
 * and write of the map holds the class lock.
 */
package com.cmcm.cmgame.related;

import com.cmcm.cmgame.gamedata.GameInfoCache;
import com.cmcm.cmgame.gamedata.bean.CmRelatedGameBean;
import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.bean.GameInfoWrapper;
import com.cmcm.cmgame.gamedata.response.GetGameRelatedGamesRes;
import com.cmcm.cmgame.request.GameInfoRequest;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Games related to a game, for the exit prompt. Loaded when the game starts; their infos go into
 * GameInfoCache.
 */
public class RelatedGameCache {
    /**
     * Guarded by the class monitor: getRelatedGames is static synchronized, and the writer in load
     * synchronizes on RelatedGameCache.class.
     */
    private static final Map<String, List<CmRelatedGameBean>> RELATED = new HashMap<>();

    public static synchronized List<CmRelatedGameBean> getRelatedGames(String gameId) {
        // Returns null until a load for this id has succeeded.
        return RELATED.get(gameId);
    }

    public static void load(final String gameId) {
        // Without a base URL no request is made and nothing is cached.
        if (AppContext.getBaseUrl() == null) {
            return;
        }
        String body;
        try {
            JSONObject json = new JSONObject(HttpUtil.buildRequestJson());
            json.put("game_id", gameId);
            body = json.toString();
        } catch (Exception e) {
            return;
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/game/related", body, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                GetGameRelatedGamesRes res = JsonUtils.fromJson(GetGameRelatedGamesRes.class, content);
                if (res == null || res.getRespCommon() == null || res.isNotSuccessful()
                        || res.getCmRelatedGameInfo() == null) {
                    return;
                }
                synchronized (RelatedGameCache.class) {
                    // A later successful load for the same id replaces the earlier list.
                    RELATED.put(gameId, res.getCmRelatedGameInfo());
                }
                List<String> missing = new ArrayList<>();
                for (CmRelatedGameBean bean : res.getCmRelatedGameInfo()) {
                    if (GameInfoCache.getGameInfo(bean.getGameId()) == null) {
                        missing.add(bean.getGameId());
                    }
                }
                // When every related game is already cached, no second request is sent.
                if (missing.isEmpty()) {
                    return;
                }
                GameInfoRequest.fetch(missing, new GameInfoRequest.Callback() {
                    @Override
                    public void onSuccess(List<GameInfo> result) {
                        List<GameInfoWrapper> wrappers = new ArrayList<>();
                        for (GameInfo info : result) {
                            GameInfoWrapper wrapper = new GameInfoWrapper();
                            wrapper.setGameId(info.getGameId());
                            wrapper.setInfo(info);
                            wrappers.add(wrapper);
                        }
                        GameInfoCache.addGames(wrappers);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
            }

            // Failures of either request are ignored, and whatever the map held stays.
            @Override
            public void onFailure(Throwable t) {
            }
        });
    }
}
