package com.cmcm.cmgame;

/**
 * @se::: 游戏事件监听器。
 * @en::: Game event listener.
 */
public interface GameEventListener {
    void onResult(String eventName,String eventParams);
}
