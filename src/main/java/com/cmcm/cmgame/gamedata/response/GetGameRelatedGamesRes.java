/*
 * Gson model for a related-games reply: it adds a CmRelatedGameBean list, read from related_games,
 * to the BaseRes envelope. The list is null when the key is absent.
 */
package com.cmcm.cmgame.gamedata.response;

import com.cmcm.cmgame.gamedata.bean.CmRelatedGameBean;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 获取相关游戏列表
 */

public class GetGameRelatedGamesRes extends BaseRes {
    @SerializedName("related_games")
    private List<CmRelatedGameBean> cmRelatedGameList;

    public List<CmRelatedGameBean> getCmRelatedGameInfo() {
        return cmRelatedGameList;
    }

    public void setRelatedGameInfo(List<CmRelatedGameBean> cmRelatedGameList) {
        this.cmRelatedGameList = cmRelatedGameList;
    }
}
