package com.cmcm.cmgame;

/**
 * @se::: 游戏更新监听器。
 * @en::: Game update listener.
 */
public interface GameUpdateListener {
    void onUpdate(String gameId,String version);
}
