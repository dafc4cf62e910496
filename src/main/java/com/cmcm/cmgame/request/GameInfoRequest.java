/*
 * Posts a list of game ids to the game info endpoint and passes the infos from the reply to the
 * callback. A failure to build the body, a transport failure and an unsuccessful reply all end in
 * onFailure. A successful reply ends in onSuccess.
 */
package com.cmcm.cmgame.request;

import com.cmcm.cmgame.gamedata.bean.GameInfo;
import com.cmcm.cmgame.gamedata.bean.GameInfoWrapper;
import com.cmcm.cmgame.gamedata.response.GetGameInfoRes;
import com.cmcm.cmgame.utils.AppContext;
import com.cmcm.cmgame.utils.HttpUtil;
import com.cmcm.cmgame.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the infos of some game ids.
 */
public class GameInfoRequest {

    public interface Callback {
        void onSuccess(List<GameInfo> result);

        void onFailure();
    }

    /**
     * The body is the common request JSON plus a game_ids array. The base URL is used as returned,
     * with no null check here.
     */
    public static void fetch(List<String> ids, final Callback callback) {
        String body;
        try {
            JSONObject json = new JSONObject(HttpUtil.buildRequestJson());
            json.put("game_ids", new JSONArray(ids));
            body = json.toString();
        } catch (Exception e) {
            // Called on the caller's own thread, and no request is sent.
            callback.onFailure();
            return;
        }
        HttpUtil.postJson(AppContext.getBaseUrl() + "/xyx_sdk/game/info", body, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String content) {
                GetGameInfoRes res = JsonUtils.fromJson(GetGameInfoRes.class, content);
                if (res == null || res.getRespCommon() == null || res.isNotSuccessful()) {
                    callback.onFailure();
                    return;
                }
                List<GameInfo> games = new ArrayList<>();
                // A successful reply without data gives an empty list, not a failure.
                if (res.getData() != null) {
                    for (GameInfoWrapper wrapper : res.getData()) {
                        // Entries with no wrapper or no info are skipped, so the list can be
                        // shorter than the ids asked for. Server order is kept.
                        if (wrapper != null && wrapper.getInfo() != null) {
                            games.add(wrapper.getInfo());
                        }
                    }
                }
                callback.onSuccess(games);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onFailure();
            }
        });
    }
}
