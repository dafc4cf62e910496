package com.cmcm.cmgame;

/**
 * @se::: 游戏错误监听器。
 * @en::: Game error listener.
 */
public interface GameErrorListener {
    void onError(String params);
}
