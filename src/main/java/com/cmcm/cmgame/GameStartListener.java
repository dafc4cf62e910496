package com.cmcm.cmgame;

/**
 * @se::: 游戏开始监听器。
 * @en::: Game start listener.
 */
public interface GameStartListener {
    void onStart(String gameId);
}
