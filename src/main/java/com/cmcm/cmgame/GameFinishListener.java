package com.cmcm.cmgame;

/**
 * @se::: 游戏结束监听器。
 * @en::: Game end listener.
 */
public interface GameFinishListener {
    void onFinish();
}
