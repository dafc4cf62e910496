package com.cmcm.cmgame.query;

import com.cmcm.cmgame.gamedata.bean.GameInfo;

import java.util.List;

/** Answer of CmGameSdk.queryGames, on the main thread. */
public interface GameQueryCallback {
    void onQueryFinished(List<GameInfo> games);
}
