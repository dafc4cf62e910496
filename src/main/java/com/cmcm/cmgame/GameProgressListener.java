package com.cmcm.cmgame;

/**
 * @se::: 游戏进度监听器。
 * @en::: Game progress listener.
 */
public interface GameProgressListener {
    void onProgress(String gameId,int event,int duration,String params);
}
